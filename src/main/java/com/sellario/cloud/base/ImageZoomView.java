/*
 * Draws a bitmap scaled and panned by a ZoomState that it observes. Each change notification from
 * the state triggers a redraw, and onDraw reads the state's pan and zoom to pick which part of the
 * bitmap fills the view. Nothing is drawn until both a bitmap and a state are set.
 */
package com.sellario.cloud.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zenbetro.facecapture.ZoomState;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends View implements Observer {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private ZoomState mState;
	private Bitmap mBitmap;
	private float mAspectQuotient;
	private final Rect mSrcRect = new Rect();
	private final Rect mDstRect = new Rect();
	
	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * This is the bitmap's aspect divided by the view's aspect. For example, an 800x400 bitmap in
	 * a 400x400 view gives 2 / 1 = 2. onLayout recomputes it once the view has real sizes.
	 */
	private void updateAspectRatio() {
		if (mBitmap != null) {
            float viewAspectRatio = (float) getWidth() / getHeight();
            float bitmapAspectRatio = (float) mBitmap.getWidth() / mBitmap.getHeight();
            mAspectQuotient = bitmapAspectRatio / viewAspectRatio;
        }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null && mState != null) {
			int vWidth = getWidth();
			int vHeight = getHeight();
			int bWidth = mBitmap.getWidth();
			int bHeight = mBitmap.getHeight();
			
			float panX = mState.getPanX();
			float panY = mState.getPanY();
			
			// Converts the state's zoom into screen pixels per bitmap pixel. A state zoom of 1, a
			// 400 px view and an 800 px bitmap give zoomX 0.5.
			float zoomX = mState.getZoomX(mAspectQuotient) * vWidth / bWidth,
				  zoomY = mState.getZoomY(mAspectQuotient) * vHeight / bHeight;
			
			// Centres the source rectangle on the pan point. With panX 0.5, bitmap 800, view 400
			// and zoomX 0.5, left is 400 - 400 = 0 and right is 0 + 800 = 800.
			mSrcRect.left = (int)(panX * bWidth - vWidth / (zoomX * 2));
			mSrcRect.top = (int)(panY * bHeight - vHeight / (zoomY * 2));
			mSrcRect.right = (int)(mSrcRect.left + vWidth / zoomX);
			mSrcRect.bottom = (int)(mSrcRect.top + vHeight / zoomY);
			
			mDstRect.left = 0;
			mDstRect.top = 0;
			mDstRect.right = vWidth;
			mDstRect.bottom = vHeight;
			
			// A source edge past the bitmap is clamped, and the matching destination edge moves
			// inward by the clipped amount times the zoom, so the image is not stretched. For
			// example, left -100 at zoomX 2 moves the destination left edge by 200.
			if(mSrcRect.left < 0) {
				mDstRect.left += -mSrcRect.left * zoomX;
				mSrcRect.left = 0;
			}
			if(mSrcRect.right > bWidth) {
				mDstRect.right -= (mSrcRect.right - bWidth) * zoomX;
				mSrcRect.right = bWidth;
			}
			if(mSrcRect.top < 0) {
				mDstRect.top += -mSrcRect.top * zoomY;
				mSrcRect.top = 0;
			}
			if(mSrcRect.bottom > bHeight) {
				mDstRect.bottom -= (mSrcRect.bottom - bHeight) * zoomY;
				mSrcRect.bottom = bHeight;
			}

			canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, paint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateAspectRatio();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}
	
	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
        updateAspectRatio();
        invalidate();
	}
	
	/**
	 * state must be non-null, because addObserver is called on it. The old state stops notifying
	 * this view.
	 */
	public void setZoomState(ZoomState state) {
		if(mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		
        invalidate();
	}
}
