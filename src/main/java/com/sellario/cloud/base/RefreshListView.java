/*
 * A ListView with a pull-to-refresh header that is hidden by a negative top padding equal to its
 * measured height. Touch moves change that padding. onScroll reads how much of the header shows
 * and advances headerState, whose meaning depends on refreshStatus. On release, handleRelease
 * picks an outcome for each state: a Handler-driven loop that hides the header, or one that
 * shrinks it to its resting loading position, with the listener fired when a refresh starts. Row 0
 * is the header, so setSelection(1) is used throughout to scroll it out of view.
 */
package com.sellario.cloud.base;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbetro.cloud.social.R;

/**
 * 带下拉刷新的ListView
 */
public class RefreshListView extends ListView implements  
    AbsListView.OnScrollListener{
	
	/**
	 * setPullDownState sets this to 0 and setLoadingState sets it to 2. onScroll and onTouchEvent
	 * also branch on 3, which this class reads but never assigns; the field is public.
	 */
	public int refreshStatus = 0;
	private boolean loadingHeaderShown = false;

	/**
	 * When a pull begins, downY is reset to the latest moveY, so the drag offset counts from where
	 * the header first appeared.
	 */
	private float downY;
	private float moveY;

	/**
	 * Filled by measureView in initHeader. A top padding of -headerHeight hides the header
	 * completely.
	 */
	int headerHeight;
	// header状态 0:隐藏 1:下拉中 2:松手可刷新 5:加载中
	private int headerState = 0;
	private int scrollState;
	/**
	 * The base padding for drags while refreshStatus is 3. onScroll captures the current padding
	 * when such a pull starts.
	 */
	private int restPaddingTop;

	private boolean isTouching = false;
	private boolean isPulling = false;

	private RotateAnimation pullDownAnimation;// 180度箭头向下
	private RotateAnimation rotateBackAnimation;// 180度反向
													
	
    private LinearLayout headerView = null;
    private TextView headerText = null; 
	private ImageView arrowImage = null;
	private ImageView loadingImage = null;
	private ImageView successImage = null;
	
    private OnRefreshListener refreshListener = null;
    
    private boolean arrowFlipped = false;
    
    /**
     * Runs the hide and shrink loops on the looper of the thread that builds the view, one step
     * every 5 ms.
     */
    private Handler handler = new Handler();
    
    public RefreshListView(Context context, AttributeSet attrs) {  
        super(context, attrs);
        initHeader(context);
    } 
    
	/**
	 * Measures the header before it is laid out so that its height is known in initHeader. A
	 * positive layout height is used exactly; otherwise the height is left unspecified so the
	 * header takes its natural size.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// Used when the inflated view has no layout params.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	/**
	 * 将header完全隐藏
	 */
	private void resetHeader() {
		loadingHeaderShown = false;
		isPulling = false;
		headerView.setPadding(headerView.getPaddingLeft(), -headerHeight,  
                headerView.getPaddingRight(), headerView.getPaddingBottom());	
	}
	
	/**
	 * 切换到加载中状态
	 */
	private void setLoadingState() {
		headerText.setText("正在加载");
		arrowImage.clearAnimation();
		arrowImage.setVisibility(View.GONE);
		loadingImage.setVisibility(View.VISIBLE);
		successImage.setVisibility(View.GONE);
		refreshStatus = 2;
		headerState = 5;
	}
	
	/**
	 * 恢复到下拉刷新的初始状态
	 */
	private void setPullDownState() {

		arrowFlipped = false;
		headerText.setText("下拉刷新"); 		
		arrowImage.clearAnimation();
		arrowImage.setVisibility(View.VISIBLE);
		loadingImage.setVisibility(View.GONE);
		successImage.setVisibility(View.GONE);
		refreshStatus = 0;
		headerState = 0;
	}
	
	/**
	 * 返回header的当前状态
	 * @return 1:部分可见 2:完全可见 0:完全不可见
	 */
	private int getCurrentHeaderDisplayState() {  
		// Reads the header's bottom edge relative to the list top. With headerHeight 120, a bottom
		// of 60 gives 1, 120 or more gives 2, and a negative bottom gives 0.
		if (headerView.getBottom() >= 0 && headerView.getBottom() < headerHeight)
			return 1;
        if (headerView.getBottom() >= headerHeight)  
            return 2;   
        else  
            return 0;   
    }  
	
	/**
	 * 释放
	 */
	public void handleRelease() {
		// Called on ACTION_UP. States 0 and 3 just reset. States 1, 4, 7 and 8, where the header
		// is partly shown, start the hide loop. State 6 resets to the pull-down look.
		switch (headerState) {
			case 0:
			case 3:
				resetHeader();
				break;

			// 隐藏Header
			case 1:
			case 4:
			case 7:
			case 8:
				handler.postDelayed(hideHeaderRunnable, 5);
				break;

			// 收缩Header
			case 2:
				// Case 2 has no break, so after loading starts and the listener fires, it
				// continues into case 5 and starts the shrink loop.
				setLoadingState();
				if (refreshListener != null)
					refreshListener.onRefresh();
			case 5:
				handler.postDelayed(shrinkHeaderRunnable, 5);
				break;
			case 6:
				resetHeader();
				setPullDownState();
				headerState = 0;
				break;
		default:
			break;
		}
	}
	
	public void initHeader(Context context) { 
        // The header is inflated without a parent, so its layout params may be null, which
        // measureView allows for.
        headerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.refresh_list_header, null);
        
        addHeaderView(headerView);
		headerText = findViewById(R.id.refresh_list_header_text);
		
		arrowImage = findViewById(R.id.refresh_list_header_pull_down);
		loadingImage = findViewById(R.id.refresh_list_header_loading);
		successImage = findViewById(R.id.refresh_list_header_success);
        
        // Position 0 is the header, so selecting 1 puts the first adapter row at the top.
        setSelection(1);  
        setOnScrollListener(this);
		
        measureView(headerView);  
        headerHeight = headerView.getMeasuredHeight();  
        // Hides the header by pulling it up by its own height.
        headerView.setPadding(headerView.getPaddingLeft(), -headerHeight,  
                headerView.getPaddingRight(), headerView.getPaddingBottom());  
        restPaddingTop = -headerHeight;
        
    	pullDownAnimation = new RotateAnimation(0, 180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		pullDownAnimation.setInterpolator(new LinearInterpolator());
		pullDownAnimation.setDuration(150);
		// setFillAfter keeps the arrow at the end angle after the 150 ms rotation, until
		// clearAnimation is called.
		pullDownAnimation.setFillAfter(true);
		rotateBackAnimation = new RotateAnimation(180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateBackAnimation.setInterpolator(new LinearInterpolator());
		rotateBackAnimation.setDuration(150);
		rotateBackAnimation.setFillAfter(true);
    }

	public void onScroll(AbsListView view, int firstVisibleItem,  
            int visibleItemCount, int totalItemCount) {

		// The header states only change during finger-driven scrolling. onTouchEvent forces this
		// scroll state on the first move if the list still reports idle.
		if(scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			if(refreshStatus == 0) {
				// 下拉
				if (firstVisibleItem == 0) {
					// Partly visible. Coming from state 0, this starts a pull and rebases downY.
					// Coming from state 2, the user has pushed back up, so the state returns to 1
					// and the arrow turns back if it was flipped.
					if(getCurrentHeaderDisplayState() == 1) {
						if(headerState == 0) {
							headerText.setText("下拉刷新");  
							arrowImage.setVisibility(View.VISIBLE);
							loadingImage.setVisibility(View.GONE);
							successImage.setVisibility(View.GONE);
							headerState = 1;
							isPulling = true;
							downY = moveY;
						}
						else if(headerState == 2) {
							headerText.setText("下拉刷新");
							headerState = 1;
							isPulling = true;
						}
						
						if(arrowFlipped) {
							arrowFlipped = false;
							arrowImage.clearAnimation();
							arrowImage.startAnimation(rotateBackAnimation);
						}
					}
					else if(getCurrentHeaderDisplayState() == 2) {
						// Fully visible. The state becomes "release to refresh", and the arrow
						// rotates 180 degrees once on entering that state.
						arrowFlipped = true;
						if(headerState == 1 || headerState == 0) {
							headerState = 2;
							headerText.setText("松手立即刷新");
							arrowImage.clearAnimation();
							arrowImage.startAnimation(pullDownAnimation);
						}
					}
				} else if (firstVisibleItem != 0) {
					// Scrolling rows past the header drops any pull in progress.
					resetHeader();
					headerState = 0;
				}
			}
			else if(refreshStatus == 1) {
				
				if(firstVisibleItem == 0 && getCurrentHeaderDisplayState() == 1) {
					
				}
				else if(firstVisibleItem == 0 && getCurrentHeaderDisplayState() == 2) {
					
				}
			}
			else if(refreshStatus == 2) {
				// The same partial, full and scrolled-away logic applies while loading. State 5
				// means the loading header is fully shown.
				if(firstVisibleItem == 0 && getCurrentHeaderDisplayState() == 1) {
					if(headerState == 3) {
						headerState = 4;
						isPulling = true;
						downY = moveY;
					}
					else if(headerState == 5) {
						headerState = 4;
						isPulling = true;
					}
				}
				else if(firstVisibleItem == 0 && getCurrentHeaderDisplayState() == 2) {
					headerState = 5;
				}
				else if(firstVisibleItem != 0) {
					resetHeader();
					headerState = 3;
				}
			}
			else if(refreshStatus == 3) {		
				if(firstVisibleItem == 0 && getCurrentHeaderDisplayState() == 1) {
					if(headerState == 6) {
						headerState = 7;
						isPulling = true;
						downY = moveY;
						// Keeps the current padding so the drag continues from where the header
						// sits.
						restPaddingTop = headerView.getPaddingTop();
					}
					else if(headerState == 8) {
						headerState = 7;
						isPulling = true;
					}
				}
				else if(firstVisibleItem == 0 && getCurrentHeaderDisplayState() == 2) {
					if(headerState == 6 || headerState == 7) {
						headerState = 8;
					}
				}
				else if(firstVisibleItem != 0) {
					resetHeader();
					headerState = 6;
				}
			}
		}
		
		// 自动滚回去
		if(scrollState == SCROLL_STATE_FLING && firstVisibleItem == 0) {
				// Scrolls the header back out of view after a fling reaches the top.
				setSelection(1);
		}
    }

    @Override  
	public void onScrollStateChanged(AbsListView view, int scrollState) {  
		this.scrollState = scrollState;
    }
    
	Runnable hideHeaderRunnable = new Runnable() {

		@Override
		public void run() {
			// Each step moves the padding a quarter of the way toward -headerHeight, minus one
			// pixel. With headerHeight 100 and padding 20, the next value is -25 + 15 - 1 = -11.
			// The padding is clamped at -headerHeight, and the loop repeats until the header is
			// off-screen or the list has scrolled away.
			if (headerView.getBottom() > 0
					&& getFirstVisiblePosition() == 0) {
                int newPaddingTop = (int) (-headerHeight * 0.25f + headerView.getPaddingTop() * 0.75f) - 1;
                if(newPaddingTop < -headerHeight)
                	newPaddingTop = -headerHeight;
                headerView.setPadding(headerView.getPaddingLeft(),  
                	newPaddingTop,  
                    headerView.getPaddingRight(), headerView.getPaddingBottom());  
                handler.postDelayed(hideHeaderRunnable, 5);  
            } else {  
                resetHeader();
                // Hidden states 0, 3 and 6 are skipped here; every other state scrolls the first
                // row back to the top.
                if(headerState != 0 && headerState != 3 && headerState != 6)
                	setSelection(1);
                // Settles headerState to the hidden value that matches refreshStatus.
                if (refreshStatus == 3) {
					setPullDownState();
				} else if (refreshStatus == 2) {
					headerState = 3;
				} else if (refreshStatus == 0) {
					headerState = 0;
				}
                handler.removeCallbacks(hideHeaderRunnable);
            }
		}
		
	};
	
	Runnable shrinkHeaderRunnable = new Runnable() {

		@Override
		public void run() {
			// Multiplies the padding by 0.75 every 5 ms, so the header eases to exactly fully
			// visible at padding 0. For example, 40, 30, 22, 16 and so on. The int cast takes 1 to
			// 0, so the loop ends once the padding is 1 or less. A negative padding ends it at
			// once.
			if (headerView.getPaddingTop() > 1) {
				int newPaddingTop = (int)(headerView.getPaddingTop() * 0.75f);
				headerView.setPadding(headerView.getPaddingLeft(),  
						newPaddingTop,
						headerView.getPaddingRight(), headerView.getPaddingBottom());  
				handler.postDelayed(shrinkHeaderRunnable, 5);  
            } else { 
            	// While loading, later drags are then measured from padding 0 instead of from
            	// -headerHeight.
            	loadingHeaderShown = true;
                handler.removeCallbacks(shrinkHeaderRunnable);
            }
		}	
	};
    
    @Override
	public boolean onTouchEvent(MotionEvent ev) { 
        switch (ev.getAction()) {  
	        case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				isTouching = true;
				// A new touch stops any running animation loop so that the finger controls the
				// header.
				handler.removeCallbacks(hideHeaderRunnable);
				handler.removeCallbacks(shrinkHeaderRunnable);
	            break;
	        case MotionEvent.ACTION_MOVE: 
	        	moveY = ev.getY();
	        	isTouching = true;
	        	
	            if (scrollState == SCROLL_STATE_IDLE) {
					scrollState = SCROLL_STATE_TOUCH_SCROLL;
				}
				if (isPulling) {
					if (refreshStatus == 0) {
						// The drag moves the header at a quarter of the finger's speed. A 200 px
						// drag with headerHeight 120 gives padding -120 + 50 = -70.
						headerView.setPadding(headerView.getPaddingLeft(),
								-headerHeight
										+ (int) ((moveY - downY) / 4.0f),
								headerView.getPaddingRight(),
								headerView.getPaddingBottom());
					} else if (refreshStatus == 2) {
						if (loadingHeaderShown) {
							headerView.setPadding(headerView.getPaddingLeft(),
									(int) ((moveY - downY) / 4.0f),
									headerView.getPaddingRight(),
									headerView.getPaddingBottom());
						} else {
							headerView.setPadding(headerView.getPaddingLeft(),
									-headerHeight
											+ (int) ((moveY - downY) / 4.0f),
									headerView.getPaddingRight(),
									headerView.getPaddingBottom());
						}
					} else if (refreshStatus == 3) {
						headerView.setPadding(
								headerView.getPaddingLeft(),
								restPaddingTop
										+ (int) ((moveY - downY) / 4.0f),
								headerView.getPaddingRight(),
								headerView.getPaddingBottom());
					}
				}
                break;  
	        case MotionEvent.ACTION_UP:
	        	isTouching = false;
				handleRelease();
	            break;
        }  
        // The event always reaches ListView as well, so the list still scrolls and handles clicks.
        return super.onTouchEvent(ev);  
    } 
    
    
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Hides the header again after the adapter changes.
		setSelection(1);
	}
	
    public void setOnRefreshListener(OnRefreshListener listener) {  
        this.refreshListener = listener;  
    }

    /**
     * 监听下拉刷新的接口
     */
    public interface OnRefreshListener {  
        public void onRefresh();  
    }
}
