/*
 * Exercises the photo picker, its preview and the full-screen photo viewer, using PNG files
 * written to the app's external files directory and checking what appears by reading pixels.
 * MediaStoreProvider answers image queries from an in-memory SQLite table that addPhoto fills, so
 * the picker sees exactly the rows a test inserts. The first test goes from the manual identify
 * screen into the picker, selects up to its limit, switches between the date and folder views,
 * previews the selection and hands the chosen paths back; the viewer test checks paging,
 * double-tap zoom and panning against drawings of the window. Pixel checks rely on GraphicsMode
 * NATIVE, under which bitmaps are actually decoded and drawn.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellario.cloud.activity.SelectPhotoActivity;
import com.sellario.cloud.activity.ShowShareBigPhotoActivity;
import com.sellario.cloud.model.IDCard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest extends BackendTestBase {

	/** The device's media store: the images table, queried as MediaStore answers it. */
	public static class MediaStoreProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database that disappears with the provider, so each
			// test's setupContentProvider starts with an empty table.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table images(_id integer primary key, _display_name text, _data text, _size integer, datetaken integer, mime_type text)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The caller's projection, selection and sort order go straight to SQLite and the uri
			// is ignored, so the picker's own filter and ordering decide which rows it gets.
			return db.query("images", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the caller's uri; SQLiteDatabase.insert returns -1 on
			// failure, and that value would be appended unchanged.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static String writeImage(String dir, String name, int width, int... colors) throws Exception {
		// The height is always 100, so a width of 200 gives a 2:1 image; with two colours, the
		// half from width/2 to the right edge is painted in the second.
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), dir + "/" + name);
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888);
		// colors needs at least one element, because the first one is read without a check.
		b.eraseColor(colors[0]);
		if (colors.length > 1) {
			Paint p = new Paint();
			p.setColor(colors[1]);
			new Canvas(b).drawRect(width / 2, 0, width, 100, p);
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	private static String addPhoto(String dir, String name, long taken, String mime, int color) throws Exception {
		// A 100x100 single-colour image is inserted through the content resolver, so the provider
		// must already be registered under MediaStore.AUTHORITY.
		String path = writeImage(dir, name, 100, color);
		ContentValues v = new ContentValues();
		v.put("_display_name", name);
		v.put("_data", path);
		v.put("_size", new File(path).length());
		v.put("datetaken", taken);
		v.put("mime_type", mime);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return path;
	}

	private static long time(int day, int hour) {
		Calendar c = Calendar.getInstance();
		// Seconds are zeroed but Calendar.getInstance keeps the current milliseconds, so only the
		// day and hour order of the photos is reliable.
		c.set(2024, Calendar.MAY, day, hour, 0, 0);
		return c.getTimeInMillis();
	}

	/** The photo cells of one day's row in the grouped list. */
	private static GridView dayGrid(ListView list, int row) {
		return (GridView) list.getChildAt(row).findViewById(R.id.gridview);
	}

	/** The loaded image's middle pixel, 0 while none is shown. */
	private static int pixel(View image) {
		Drawable d = ((ImageView) image).getDrawable();
		// Returns 0 until a bitmap is shown; every colour the tests use is opaque, black included,
		// so a non-zero pixel means an image has loaded.
		if (!(d instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void pickedPhotosGoBackToManualIdentify() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Two photos land on day 2 in Camera, one on day 1 in Screenshots, and a GIF on day 3; the
		// picker shows only the first three, so day 3 never appears.
		String a = addPhoto("DCIM/Camera", "a.png", time(2, 10), "image/png", Color.RED);
		String b = addPhoto("DCIM/Camera", "b.jpg", time(2, 9), "image/jpeg", Color.GREEN);
		addPhoto("Pictures/Screenshots", "c.png", time(1, 9), "image/png", Color.BLUE);
		addPhoto("DCIM/Camera", "d.gif", time(3, 9), "image/gif", Color.BLACK);

		IDCard card = new IDCard();
		card.setName("张三");
		card.setCradnum("460100195001011234");
		card.setContent("{\"ErrorCode\":0,\"CP0100\":\"U0001\"}");
		Activity manual = Robolectric.buildActivity(ManualFaceDetectorActivity.class,
				new Intent().putExtra("requestCount", 2).putExtra("idcard", card)).setup().get();
		manual.findViewById(R.id.ivFace).performClick();
		manual.findViewById(R.id.btn_pick_photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(manual).getNextStartedActivityForResult();
		assertEquals(0x68, pick.requestCode);

		SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, pick.intent).setup().get();
		// Photos load in the background, and the progress bar disappearing marks the list as
		// ready.
		waitFor(() -> picker.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		ListView list = picker.findViewById(R.id.listView);
		// by date, newest first; the gif is not listed
		assertEquals(2, list.getChildCount());
		assertEquals("2024年05月02日", text(list.getChildAt(0), R.id.dateText));
		assertEquals("2024年05月01日", text(list.getChildAt(1), R.id.dateText));
		assertEquals(2, dayGrid(list, 0).getChildCount());
		ImageView first = dayGrid(list, 0).getChildAt(0).findViewById(R.id.image);
		waitFor(() -> Color.RED == pixel(first));
		// Within a day the newest comes first, a.png at hour 10 before b.png at hour 9; after both
		// are selected the limit of two is reached, so the day-1 tap is refused with a toast and
		// its flag stays hidden.
		first.performClick();
		dayGrid(list, 0).getChildAt(1).findViewById(R.id.image).performClick();
		dayGrid(list, 1).getChildAt(0).findViewById(R.id.image).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("您最多只能选择:2张照片", ShadowToast.getTextOfLatestToast());
		assertEquals("确定(2)", text(picker.getWindow().getDecorView(), R.id.okButton));
		assertEquals(View.GONE, dayGrid(list, 1).getChildAt(0).findViewById(R.id.selectFlag).getVisibility());

		// by folder; back returns to the dates
		picker.findViewById(R.id.photoButton).performClick();
		// The folder view has three rows: a recent-photos entry plus one per folder, showing the
		// folder's photo count.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("最近照片", text(list.getChildAt(0), R.id.itemTopic));
		assertEquals("Camera(2)", text(list.getChildAt(1), R.id.itemTopic));
		assertEquals("Screenshots(1)", text(list.getChildAt(2), R.id.itemTopic));
		// back ends in finish() on a device (Robolectric's onBackPressed goes around it)
		picker.finish();
		// Here finish() does not close the picker but leaves the folder list, and the title shows
		// the recent-photos entry again.
		assertFalse(picker.isFinishing());
		assertEquals("最近照片", text(picker.getWindow().getDecorView(), R.id.titleText));

		// the preview pages through the selection
		picker.findViewById(R.id.preView).performClick();
		ViewPager pager = picker.findViewById(R.id.myviewpager);
		// The pager holds one page per selected photo, starting at 1/2, and the next finish()
		// closes only the preview layer.
		waitFor(() -> pager.getChildCount() == 2 && pixel(pager.getChildAt(0)) != 0 && pixel(pager.getChildAt(1)) != 0);
		assertEquals(View.VISIBLE, picker.findViewById(R.id.preLayout).getVisibility());
		assertEquals("1/2", text(picker.getWindow().getDecorView(), R.id.posText));
		picker.finish();
		assertEquals(View.GONE, picker.findViewById(R.id.preLayout).getVisibility());

		// uploadHight sets the hd flag that comes back with the result, and okButton finishes with
		// the picked paths in the order they were selected.
		picker.findViewById(R.id.uploadHight).performClick();
		picker.findViewById(R.id.okButton).performClick();
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertArrayEquals(new String[] {a, b}, result.getStringArrayExtra("photos"));
		assertTrue(result.getBooleanExtra("hd", false));

		// The picker's result is delivered to the manual screen under the original request, and
		// its face view then shows the first pick, the red one.
		shadowOf(manual).receiveResult(pick.intent, Activity.RESULT_OK, result);
		assertEquals(Color.RED, pixel(manual.findViewById(R.id.ivFace)));
	}

	@Test
	public void selectAllTicksTheDaysPhotos() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		addPhoto("DCIM/Camera", "a.png", time(2, 10), "image/png", Color.RED);
		addPhoto("DCIM/Camera", "b.png", time(2, 9), "image/png", Color.GREEN);
		SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class).setup().get();
		waitFor(() -> picker.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		ListView list = picker.findViewById(R.id.listView);
		list.getChildAt(0).findViewById(R.id.selectAllButton).performClick();
		waitFor(() -> true);
		assertEquals("确定(2)", text(picker.getWindow().getDecorView(), R.id.okButton));
		for (int i = 0; i < 2; i++) {
			assertEquals(View.VISIBLE, dayGrid(list, 0).getChildAt(i).findViewById(R.id.selectFlag).getVisibility());
		}
	}

	private static Bitmap shot(View v) {
		// The bitmap matches the view's size, so pixel coordinates equal view coordinates.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static void touch(Activity a, long t, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		// Events go through the activity, so they reach whichever view in the window handles the
		// touch.
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void bigPhotoViewerPagesZoomsAndPans() throws Exception {
		ArrayList<String> images = new ArrayList<>();
		images.add(writeImage("big", "1.png", 200, Color.GREEN));
		images.add(writeImage("big", "2.png", 200, Color.RED, Color.BLUE));
		images.add(writeImage("big", "3.png", 200, Color.GREEN));
		Activity a = Robolectric.buildActivity(ShowShareBigPhotoActivity.class, new Intent()
				.putExtra("images", images).putExtra("current", images.get(1))).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The content root's first child is the pager and its second the position text; the viewer
		// opens on the image passed as current, index 1.
		assertEquals(1, ((ViewPager) root.getChildAt(0)).getCurrentItem());
		assertEquals("2/3", ((TextView) root.getChildAt(1)).getText().toString());

		// the 2:1 image fits the width: a quarter down from the top is outside it
		int w = root.getWidth(), h = root.getHeight();
		assertEquals(Color.BLACK, shot(root).getPixel(w / 4, h / 4));
		long t = SystemClock.uptimeMillis();
		// Two taps 150 ms apart at the centre make a double tap that zooms in; the quarter points
		// then fall inside the image, red on the left half and blue on the right.
		touch(a, t, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		touch(a, t + 50, MotionEvent.ACTION_UP, w / 2, h / 2);
		touch(a, t + 150, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		touch(a, t + 200, MotionEvent.ACTION_UP, w / 2, h / 2);
		Bitmap zoomed = shot(root);
		assertEquals(Color.RED, zoomed.getPixel(w / 4, h / 4));
		assertEquals(Color.BLUE, zoomed.getPixel(w * 3 / 4, h / 4));

		// a drag to the left pans to the right half and does not turn the page
		t += 1000;
		// The drag starts at 7/8 of the width and moves w/12 six times, ending at 7/8 - 1/2 = 3/8;
		// the zoomed image takes the drag, so the left quarter shows blue and the pager stays on
		// item 1.
		touch(a, t, MotionEvent.ACTION_DOWN, w * 7 / 8, h / 2);
		for (int i = 1; i <= 6; i++) {
			touch(a, t + 20 * i, MotionEvent.ACTION_MOVE, w * 7 / 8 - w * i / 12, h / 2);
		}
		touch(a, t + 200, MotionEvent.ACTION_UP, w * 3 / 8, h / 2);
		assertEquals(Color.BLUE, shot(root).getPixel(w / 4, h / 4));
		assertEquals(1, ((ViewPager) root.getChildAt(0)).getCurrentItem());

		// the next page shows the third image
		((ViewPager) root.getChildAt(0)).setCurrentItem(2, false);
		// Idling after a page change without animation lets the counter update to 3/3 and the
		// all-green third image be drawn.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3/3", ((TextView) root.getChildAt(1)).getText().toString());
		assertEquals(Color.GREEN, shot(root).getPixel(w / 2, h / 2));

		a.finish();
		// Finishing the viewer sets RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}
}
