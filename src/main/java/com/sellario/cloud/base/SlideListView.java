/*
 * A ListView whose rows can be swiped sideways by scrolling the content of the touched row view.
 * menuState decides which directions are allowed. The touched row's negated paddings give how far
 * it may open. On ACTION_DOWN the row and its limits are recorded. Moves past the touch slop that
 * are mostly horizontal start a slide, and lifting the finger lets settleSlide open or close the
 * row through a Scroller that computeScroll drives.
 */
package com.sellario.cloud.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Scroller;

public class SlideListView extends ListView {
	/**
	 * These constants are used as the argument to setMenuState.
	 */
	public static  int STATE_LEFT = 1;//左滑
	public static  int STATE_RIGHT = 2;//右滑
	public static  int STATE_BOTH = 3;//左右滑
	public static  int STATE_NONE = 0;//不能滑动
	
	private int menuState = STATE_NONE;//默认不能滑动
	private Scroller scroller;
	private int downX, downY;
	private int touchSlop; //最小滑动距离
	/**
	 * Set on ACTION_DOWN from the touched row, as the negated left and right padding. A row with
	 * paddingRight -200 can open 200 px.
	 */
	private int leftLimit = 0, rightLimit = 0;
	private int touchPosition;//点击的position
	private View slideView;
	private boolean isSliding = false;
	private boolean isAnimating = false;

	public SlideListView(Context context) {
		this(context,null);
	}

	public SlideListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	//手指抬起时触发
	private void settleSlide(){
		//直接返回，不能滑动
		if(menuState == STATE_NONE){
			return;
		}

		// A row opens once it passes half its limit; otherwise it slides back. With rightLimit
		// 200, a scrollX of 120 opens the row, while 80 resets it.
		if(slideView.getScrollX() > 0 && (menuState == STATE_BOTH || menuState == STATE_RIGHT)){
			if(slideView.getScrollX() >= rightLimit / 2){
				openRightMenu();
			}
			else resetSlide();
		}
		else if(slideView.getScrollX() < 0 && (menuState == STATE_BOTH || menuState == STATE_LEFT)){
			if(slideView.getScrollX() <= -leftLimit / 2){
				openLeftMenu();
			}
			else resetSlide();
		}
		else resetSlide();
	}

	private void openLeftMenu(){
		isAnimating = true;
		// The target scrollX is -leftLimit. The duration is one millisecond per pixel, so with
		// leftLimit 120 and scrollX -80 the row moves 40 px in 40 ms.
		int dx = leftLimit + slideView.getScrollX();
		scroller.startScroll(slideView.getScrollX(), 0, -dx, 0, Math.abs(dx));
		postInvalidate();
	}
	private void openRightMenu(){
		isAnimating = true;
		int dx = rightLimit - slideView.getScrollX();
		scroller.startScroll(slideView.getScrollX(), 0, dx, 0, Math.abs(dx));
		postInvalidate();
	}

	private void resetSlide(){
		// After an open, isAnimating stays true until this runs, so the next ACTION_DOWN on an
		// open row closes it and consumes the touch.
		isAnimating = false;
		scroller.startScroll(slideView.getScrollX(), 0, -slideView.getScrollX(), 0, Math.abs(slideView.getScrollX()));
		postInvalidate();
	}

	/**
	 * 复位当前滑动的条目
	 */
	public void collapseItem(){
		if(slideView != null)
			resetSlide();
	}

	public void setMenuState(int state){
		menuState = state;
	}


	/**
	 * Applies the Scroller's position to the swiped row, not to the list. It posts further frames
	 * until the scroll is finished.
	 */
	@Override
	public void computeScroll() {
		if(scroller.computeScrollOffset()){
			slideView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int x = (int) ev.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			System.out.println("touch-->down");

			if(menuState == STATE_NONE)
				return super.onTouchEvent(ev);
			
			//菜单打开或动画中时点击先复位
			if(isAnimating){
				resetSlide();
				return false;
			}

			if(!scroller.isFinished())
				return false;
			
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			// A touch outside any row leaves slideView unchanged.
			touchPosition = pointToPosition(downX, downY);
			if(touchPosition == ListView.INVALID_POSITION)//点击超出item部分
				return super.onTouchEvent(ev);
			//获取slide view
			slideView = this.getChildAt(touchPosition - getFirstVisiblePosition());

			//设置左右滑动的范围
			if(menuState == STATE_BOTH){
				leftLimit = -slideView.getPaddingLeft();
				rightLimit = -slideView.getPaddingRight();
			}
			else if(menuState == STATE_LEFT){
				leftLimit = -slideView.getPaddingLeft();
			}
			else if(menuState == STATE_RIGHT){
				rightLimit = -slideView.getPaddingRight();
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			System.out.println("touch-->move");

			if(!isSliding)
				if(touchPosition != ListView.INVALID_POSITION)
					if(Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getY() - downY) < touchSlop) {//达到判定最小值
						int dx = downX - x;
						if((dx > 0 && (menuState == STATE_BOTH || menuState == STATE_RIGHT)) 
								|| (dx < 0 && (menuState == STATE_BOTH || menuState == STATE_LEFT)))
							isSliding = true;
						else isSliding = false;
						//构建一个cancel事件并交给自身处理
						MotionEvent cancelEvent = MotionEvent.obtain(ev);
						// The event is re-sent as ACTION_CANCEL and goes through this method's
						// default branch to ListView, which clears the press and pending click on
						// the row.
						cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
								(ev.getActionIndex()<< MotionEvent.ACTION_POINTER_INDEX_SHIFT));
						onTouchEvent(cancelEvent);
						cancelEvent.recycle();
					}
			
			if (isSliding) {
				// Stops parents from taking the gesture. Returning true keeps the list from
				// scrolling vertically.
				requestDisallowInterceptTouchEvent(true);
				int dx = downX - x;
				if((dx < 0 && (menuState == STATE_BOTH || menuState == STATE_LEFT))
							|| (dx > 0 && (menuState == STATE_BOTH || menuState == STATE_RIGHT)))
						slideView.scrollTo(dx, 0);
					else slideView.scrollTo(0, 0);
				
				return true;
			}

		// When not sliding, ACTION_MOVE falls through to here. This body does nothing in that case
		// because isSliding is false, and the event goes on to ListView.
		case MotionEvent.ACTION_UP:
			
			System.out.println("touch-->up");
			//手指抬起更新外部滑块状态
			if(isSliding){
				isSliding = false;
				settleSlide();
			}
			break;
		default:
			break;
		}
		
		return super.onTouchEvent(ev);
	}
}
