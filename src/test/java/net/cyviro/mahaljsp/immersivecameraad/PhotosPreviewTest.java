/*
 * Checks the gallery opened from the main screen's thumbnail: which files it lists and in what
 * order, how a large picture is sampled down, and pinch zoom with swipe hand-off in ZoomImageView.
 * It also checks delete with confirmation and refresh, and the info dialog. openGallery clicks
 * G.imagePreview, takes the intent that MainActivity started for a result and builds PhotosPreview
 * from it, so the gallery reads the same folder the test filled. Touches are built with
 * MotionEvent.obtain and dispatched to the views, and the main looper is idled wherever the app
 * answers through posted work.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static net.cyviro.mahaljsp.immersivecameraad.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotosPreviewTest {
	private static PhotosPreview openGallery(MainActivity main) {
		G.imagePreview.performClick();
		// The gallery is started for a result, and the delete test replays that result with
		// receiveResult to refresh the main thumbnail.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PhotosPreview.class, intent).setup().get();
	}

	/**
	 * control is the index of a button in the gallery's bottom bar: 0 deletes and 1 shows info.
	 * Each opens a dialog, which is returned.
	 */
	private static AlertDialog click(PhotosPreview gallery, int control) {
		((ViewGroup) gallery.findViewById(R.id.preview_buttom)).getChildAt(control).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void galleryOpensOnlyWithPicturesAndShowsThemNewestFirst() throws Exception {
		MainActivity empty = start().get();
		// With no folder getFileList gives null, and the thumbnail click must start nothing.
		assertNull(G.getFileList());
		G.imagePreview.performClick();
		assertNull(shadowOf(empty).getNextStartedActivityForResult());

		// Six files, but the expected count is 4. Page 0 must be the 3900-wide red 200_L rather
		// than the later-named 64-wide 300_L.JPG or a blue picture, which shows that .txt and .JPG
		// are not listed and that the newest name comes first.
		picture("010_rb.jpg", jpeg(640, 480, Color.BLUE, Color.BLUE));
		picture("020_rb.jpg", jpeg(640, 480, Color.BLUE, Color.BLUE));
		picture("100_rb.jpg", jpeg(640, 480, Color.BLUE, Color.BLUE));
		picture("200_L.jpg", jpeg(3900, 100, Color.RED, Color.RED));
		picture("300_L.JPG", jpeg(64, 48, Color.RED, Color.RED));
		picture("400.txt", new byte[1]);
		PhotosPreview gallery = openGallery(HostStart.launch().get());
		assertEquals(4, gallery.adapter.getCount());
		// Only the shown page and its neighbour hold a decoded picture.
		assertEquals(2, gallery.viewPager.getChildCount());
		ZoomImageView page = gallery.viewPager.findViewWithTag(0);
		// The page's picture arrives later, so waitFor idles the looper until the drawable is set.
		waitFor(() -> page.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
		// A red pixel at (10,10) confirms this is 200_L. Its width of 1950 follows from 3900 / 2 =
		// 1950, which is still over 1920, whereas 3900 / 4 = 975 is not.
		assertTrue(near(shown.getPixel(10, 10), 255, 0, 0));
		// Sampled down by the first power of two whose longer side is still over 1920.
		assertEquals(1950, shown.getWidth());

		// Spreading the fingers from 100 to 300 apart must raise the x scale above the fitted one
		// and switch the view to MATRIX.
		float fitted = scaleOf(page);
		pinch(page, 100, 300);
		assertEquals(ImageView.ScaleType.MATRIX, page.getScaleType());
		assertTrue(scaleOf(page) > fitted);
		// While zoomed, the view stops the pager from intercepting, so the swipe stays on page 0.
		swipe(gallery.viewPager);
		assertEquals(0, gallery.viewPager.getCurrentItem());
		// Pinching from 400 back to 100 clamps the scale at 1 and restores FIT_CENTER, after which
		// the same swipe must reach page 1.
		pinch(page, 400, 100);
		assertEquals(ImageView.ScaleType.FIT_CENTER, page.getScaleType());
		swipe(gallery.viewPager);
		assertEquals(1, gallery.viewPager.getCurrentItem());
	}

	@Test
	public void deleteAsksFirstThenRefreshesAndClosesWithTheLastPicture() throws Exception {
		// Page 0 shows the newer red picture. Cancelling keeps it, and confirming deletes only it,
		// leaving one page.
		newPhone();
		File older = picture("100_rb.jpg", jpeg(640, 480, Color.BLUE, Color.BLUE));
		File newer = picture("200_rb.jpg", jpeg(640, 480, Color.RED, Color.RED));
		MainActivity main = HostStart.launch().get();
		PhotosPreview gallery = openGallery(main);

		click(gallery, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(newer.exists());
		click(gallery, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(newer.exists());
		assertTrue(older.exists());
		assertEquals(1, gallery.adapter.getCount());

		// Replaying the gallery's result must refresh the thumbnail to the remaining blue picture.
		shadowOf(main).receiveResult(new Intent(main, PhotosPreview.class), Activity.RESULT_OK, null);
		Bitmap thumbnail = ((BitmapDrawable) G.imagePreview.getDrawable()).getBitmap();
		assertTrue(near(thumbnail.getPixel(128, 128), 0, 0, 255));

		// Deleting the last picture must close the gallery.
		click(gallery, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(older.exists());
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void infoTellsNameSizeResolutionAndFolder() throws Exception {
		newPhone();
		// Padding the JPEG to 2,500,000 bytes must show as 2.50MB, which is bytes divided by
		// 1,000,000 with two decimals. The padding leaves the decoded 640 x 480 unchanged.
		picture("200_rb.jpg", Arrays.copyOf(jpeg(640, 480, Color.RED, Color.RED), 2_500_000));
		PhotosPreview gallery = openGallery(HostStart.launch().get());
		AlertDialog dialog = click(gallery, 1);
		String info = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		assertTrue(info, info.contains("200_rb.jpg"));
		assertTrue(info, info.contains("2.50MB"));
		assertTrue(info, info.contains("640 x 480"));
		assertTrue(info, info.contains(Environment.getExternalStorageDirectory() + "/DCIM/3DCamera"));
	}

	private static float scaleOf(ImageView view) {
		// values[0] is the matrix's x scale, which is the picture's zoom when there is no
		// rotation.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[0];
	}

	/** Two fingers that move from fromSpan to toSpan apart. */
	private static void pinch(View view, int fromSpan, int toSpan) {
		// Finger 0 stays at x 200. Finger 1 starts fromSpan to its right and is lifted before
		// finger 0. Its pointer index is packed into the action with ACTION_POINTER_INDEX_SHIFT,
		// so its down and up belong to pointer 1.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 200));
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 200 + fromSpan));
		for (int step = 1; step <= 4; step++) {
			// Four moves 20 ms apart. For fromSpan 100 and toSpan 300, finger 1 goes from x 300 to
			// 350, 400, 450 and 500.
			view.dispatchTouchEvent(event(down + step * 20, MotionEvent.ACTION_MOVE, 200, 200 + fromSpan + (toSpan - fromSpan) * step / 4));
		}
		view.dispatchTouchEvent(event(down + 100, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 200 + toSpan));
		view.dispatchTouchEvent(event(down + 100, MotionEvent.ACTION_UP, 200));
	}

	/** One finger drawn across nearly the whole page, right to left. */
	private static void swipe(View pager) {
		// Six events 20 ms apart, moving left from 10 pixels inside the right edge. For example a
		// width of 480 gives x = 470, 378, 286, 194, 102 and 10.
		long down = SystemClock.uptimeMillis();
		for (int step = 0; step <= 5; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pager.dispatchTouchEvent(event(down + step * 20, action, pager.getWidth() - 10 - step * (pager.getWidth() - 20) / 5));
		}
		// Idling lets the pager settle on its new page before getCurrentItem is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds one pointer per x given, with ids numbered from 0 and every pointer at y 150. time is
	 * used as both the down time and the event time.
	 */
	private static MotionEvent event(long time, int action, int... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 150;
		}
		return MotionEvent.obtain(time, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
