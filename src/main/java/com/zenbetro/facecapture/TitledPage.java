/*
 * Builds a ViewPager whose adapter makes one ZoomPage per image position, keeps the live pages in
 * a list, and releases each page's image when the pager drops it or when the controller is
 * destroyed. Page changes reach showPosition, which rewrites the "n/total" title. Inside a page,
 * onTouch passes every event to a ScaleGestureDetector and, when no pinch is in progress, to a
 * GestureDetector. Both detectors change one ZoomState, which the page's ImageZoomView is given,
 * and then call notifyObservers.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellario.cloud.base.ImageZoomView;

import java.util.ArrayList;

/**
 * Full-screen pager over images (file paths or http URLs), opened at the current one, with
 * "n/total" as its title. Each image shows in an ImageZoomView: a pinch or a double tap zooms, a
 * drag pans the zoomed image. While an image is zoomed the pager does not turn the page.
 */
public class TitledPage extends PageController {
	/**
	 * Upper bound for pinch zoom: onScale clamps the zoom to [1, 8]. Double tap only switches
	 * between 1 and 2, so it stays inside this range.
	 */
	private static final float MAX_ZOOM = 8f;

	/**
	 * Raw list: each entry becomes its String.valueOf text before loading, and indexOf matches the
	 * current image by equals.
	 */
	private final ArrayList images;
	private final ViewPager pager;
	/**
	 * Pages the adapter has built and not yet destroyed; destroyItem removes them and onDestroy
	 * releases whatever is left.
	 */
	private final ArrayList<ZoomPage> pages = new ArrayList<ZoomPage>();

	public TitledPage(Activity activity, ArrayList images, String current) {
		super(activity);
		this.images = images;
		// The cast requires the inherited content view to be a RelativeLayout.
		RelativeLayout root = (RelativeLayout) contentView;
		root.setBackgroundColor(Color.BLACK);
		pager = new ViewPager(activity);
		// The pager goes in before the title, so the later-added title is drawn on top of the
		// images.
		root.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		titleText = new TextView(activity);
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(16);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// 16 dp converted to pixels: at density 2.0 the margin is 32 px.
		lp.topMargin = (int) (16 * activity.getResources().getDisplayMetrics().density);
		root.addView(titleText, lp);

		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// The count is read from the list on each call, so it follows the list's current
				// size.
				return TitledPage.this.images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ZoomPage rather than a view, so the pager's view is
				// matched against the page's view.
				return view == ((ZoomPage) object).view;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Every call builds a new page and starts a new load, so a page scrolled out and
				// back in loads its image again.
				ZoomPage page = new ZoomPage(String.valueOf(TitledPage.this.images.get(position)));
				pages.add(page);
				container.addView(page.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				ZoomPage page = (ZoomPage) object;
				container.removeView(page.view);
				// Removing the page before releasing it keeps onDestroy from releasing it a second
				// time.
				pages.remove(page);
				page.release();
			}
		});
		// onPageSelected covers page changes made by the user after construction.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPosition(position);
			}
		});
		// indexOf gives -1 when current is not in the list. Math.max turns that into 0, so with
		// three images and an unknown current the pager opens at the first image with the title
		// "1/3".
		int index = Math.max(images.indexOf(current), 0);
		// When index is 0 the pager is already on that item and onPageSelected is not called, so
		// the next line sets the first title itself.
		pager.setCurrentItem(index, false);
		showPosition(index);
	}

	private void showPosition(int position) {
		// Positions start at 0, so the second of five images shows "2/5".
		setTitle((position + 1) + "/" + images.size());
	}

	/** Drops the images of the pages the pager still holds. */
	@Override
	public void onDestroy() {
		// release does not touch the pages list, so iterating while releasing is fine. The list is
		// cleared only afterwards.
		for (ZoomPage page : pages) {
			page.release();
		}
		pages.clear();
	}

	/**
	 * One image of the pager: its view, its zoom state and the gestures that change that state.
	 */
	private class ZoomPage implements View.OnTouchListener, BitmapCallback {
		/**
		 * The view is given this page's state, and release removes the state's observers.
		 */
		final ImageZoomView view;
		final ZoomState state = new ZoomState();
		/**
		 * Stays null until a load succeeds; panBy then falls back to an aspect quotient of 1.
		 */
		Bitmap bitmap;
		final GestureDetector gestureDetector;
		final ScaleGestureDetector scaleDetector;

		ZoomPage(String image) {
			view = new ImageZoomView(activity, null);
			view.setZoomState(state);
			view.setOnTouchListener(this);
			gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					// Reports each down as handled, so the detector carries on to recognise taps
					// and scrolls for that gesture.
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// A toggle. Any zoom above 1, including one reached by pinching (say 1.5),
					// goes back to fit with the pan centred. At fit, a double tap zooms to 2
					// around the current pan point.
					if (state.getZoom() > 1f) {
						state.setZoom(1f);
						state.setPanX(0.5f);
						state.setPanY(0.5f);
					} else {
						state.setZoom(2f);
					}
					// The setters only mark the state changed; without this call the view is not
					// notified and does not redraw.
					state.notifyObservers();
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// At zoom 1 a drag is ignored here, and onTouch does not hold the pager back,
					// so the pager turns the page instead.
					if (state.getZoom() > 1f) {
						panBy(distanceX, distanceY);
					}
					return true;
				}
			});
			scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// The scale factor is relative to the previous scale event, so the zoom
					// accumulates. At 2 with factor 1.1 it becomes 2.2; 7.5 × 1.2 = 9 is clamped
					// to 8; 1 × 0.9 is clamped to 1.
					float zoom = state.getZoom() * detector.getScaleFactor();
					state.setZoom(Math.max(1f, Math.min(zoom, MAX_ZOOM)));
					state.notifyObservers();
					return true;
				}
			});

			// Only http and https strings go through NetworkHelper, which reports back to
			// onBitmapLoaded on this page. Every other string is treated as a local path.
			if (image.startsWith("http://") || image.startsWith("https://")) {
				NetworkHelper.getInstance().loadBitmap(image, true, 0, this);
			} else {
				if (image.startsWith("file://")) {
					image = image.substring("file://".length());
				}
				// A local image is decoded synchronously while the pager instantiates the page. A
				// file that cannot be decoded yields null, which takes the toast branch.
				onBitmapLoaded(BitmapFactory.decodeFile(image), image);
			}
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, String url) {
			// On failure the bitmap stays null and the view shows no image.
			if (bitmap == null) {
				showToast("图片加载失败");
				return;
			}
			this.bitmap = bitmap;
			view.setImage(bitmap);
		}

		/**
		 * Moves the pan by a drag of dx, dy screen pixels, keeping the view centre on the image.
		 */
		void panBy(float dx, float dy) {
			// Image aspect ratio over view aspect ratio: a 1000x500 image (2.0) in a 500x1000 view
			// (0.5) gives 4. Then getZoomX returns zoom and getZoomY returns zoom / 4.
			float aspectQuotient = 1f;
			if (bitmap != null) {
				aspectQuotient = ((float) bitmap.getWidth() / bitmap.getHeight())
						/ ((float) view.getWidth() / view.getHeight());
			}
			// Converts the drag from pixels into a fraction of the image. In a 500 px wide view
			// with an effective x zoom of 2, a 100 px drag moves panX by 100 / (500 × 2) = 0.1.
			float panX = state.getPanX() + dx / (view.getWidth() * state.getZoomX(aspectQuotient));
			float panY = state.getPanY() + dy / (view.getHeight() * state.getZoomY(aspectQuotient));
			// Clamping to [0, 1] keeps the point at the view centre inside the image.
			state.setPanX(Math.max(0f, Math.min(panX, 1f)));
			state.setPanY(Math.max(0f, Math.min(panY, 1f)));
			state.notifyObservers();
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A zoomed image or a second finger keeps the gesture here instead of turning the page.
			if (state.getZoom() > 1f || event.getPointerCount() > 1) {
				// This keeps the pager from taking over horizontal moves for the rest of the
				// current gesture.
				pager.requestDisallowInterceptTouchEvent(true);
			}
			// Every event goes to the scale detector first. The gesture detector is skipped during
			// a pinch, so two fingers neither pan nor count as a double tap.
			scaleDetector.onTouchEvent(event);
			if (!scaleDetector.isInProgress()) {
				gestureDetector.onTouchEvent(event);
			}
			// Consuming every event keeps the whole gesture coming to this view.
			return true;
		}

		void release() {
			// The state stops notifying the view, and both references to the bitmap are dropped.
			state.deleteObservers();
			view.setImage(null);
			bitmap = null;
		}
	}
}
