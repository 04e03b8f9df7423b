/*
 * Takes pictures through MainActivity using frames queued in StandInCamera.frames, one per shot in
 * order, and checks the files written in G.dir under G.saveFileName plus a suffix. The suffixes
 * are _L and _R for the two shots, _rb for the red-blue mix and _VR for the pair side by side.
 * G.operationStep is polled with waitFor because shots complete on the app's other threads, and
 * the renderer's onDrawFrame is called by hand to see the picture frame appear and go. Touch focus
 * is also checked: the region sent to the camera, the focus sound and the hiding of the focus
 * frame.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.camera.StandInCamera;

import static net.cyviro.mahaljsp.immersivecameraad.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TakePictureTest {
	/**
	 * All the channels of the two colours differ, so each saved file shows which shot it came
	 * from, and the mix shows which channel came from which shot.
	 */
	static final int LEFT = Color.rgb(200, 10, 30), RIGHT = Color.rgb(20, 150, 100);

	private static Bitmap saved(String suffix) {
		return BitmapFactory.decodeFile(new File(G.dir, G.saveFileName + suffix).getPath());
	}

	@Test
	public void twoShotsSaveLeftRightRedBlueAndVr() throws Exception {
		MainActivity activity = start().get();
		// At 270 degrees, a landscape angle, the _VR file is expected to be saved; the upright
		// front-camera test gets none.
		activity.mOrientationListener.onOrientationChanged(270);
		StandInCamera.frames.add(jpeg(640, 480, LEFT, LEFT));
		StandInCamera.frames.add(jpeg(640, 480, RIGHT, RIGHT));

		// After the first shot the test expects the click sound, a red _L file, a blue capture
		// button, a hidden camera-change button and surface 0 gone from the preview request.
		activity.imageCapture.performClick();
		waitFor(() -> G.operationStep == G.OPERATION_STEP_ONE_PICTURE);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(G.camera.soundPool).wasResourcePlayed(R.raw.camera_click));
		assertTrue(near(saved("_L.jpg").getPixel(320, 240), 200, 10, 30));
		assertTrue(shows(activity.imageCapture, R.drawable.camera_capture_blue));
		assertEquals(View.INVISIBLE, activity.imageChangeCamera.getVisibility());
		assertFalse(G.camera.previewBuilder.build().containsTarget(G.camera.surface[0]));
		activity.renderer.onDrawFrame(null);

		// Volume up also takes the shot, and onKeyDown must return true here because the key is
		// used.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		waitFor(() -> G.operationStep == G.OPERATION_STEP_FINISHED);
		assertTrue(near(saved("_R.jpg").getPixel(320, 240), 20, 150, 100));
		// Red from the left shot, green and blue from the right one. Robolectric keeps bitmap
		// memory as BGRA where a device has RGBA, so red and blue are only known as a pair here.
		int rb = saved("_rb.jpg").getPixel(320, 240);
		assertTrue(near(rb, 200, 150, 100) || near(rb, 100, 150, 200));
		// The VR picture is 640 x 240, holding the left shot around (160,120) and the right shot
		// around (480,120).
		Bitmap vr = saved("_VR.jpg");
		assertEquals(640, vr.getWidth());
		assertEquals(240, vr.getHeight());
		assertTrue(near(vr.getPixel(160, 120), 200, 10, 30));
		assertTrue(near(vr.getPixel(480, 120), 20, 150, 100));
		// After the second shot the button turns white, surface 0 is back in the preview, and the
		// thumbnail has a bitmap.
		assertTrue(shows(activity.imageCapture, R.drawable.camera_capture_white));
		assertTrue(G.camera.previewBuilder.build().containsTarget(G.camera.surface[0]));
		assertNotNull(((BitmapDrawable) G.imagePreview.getDrawable()).getBitmap());

		// A draw after both shots creates pictureFrame. The next click resets the step to zero
		// pictures with the red button, and the following draw drops the frame.
		activity.renderer.onDrawFrame(null);
		assertNotNull(activity.renderer.pictureFrame);
		activity.imageCapture.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(G.OPERATION_STEP_ZERO_PICTURE, G.operationStep);
		assertTrue(shows(activity.imageCapture, R.drawable.camera_capture_red));
		activity.renderer.onDrawFrame(null);
		assertNull(activity.renderer.pictureFrame);
	}

	@Test
	public void frontCameraFlipsItsShotsAndUprightGivesNoVr() throws Exception {
		MainActivity activity = start().get();
		// Camera 1 at rotation 0. Each frame has LEFT on top and RIGHT below, so a flipped file
		// has RIGHT at row 100 and LEFT at row 380.
		activity.imageChangeCamera.performClick();
		StandInCamera.frames.add(jpeg(640, 480, LEFT, RIGHT));
		StandInCamera.frames.add(jpeg(640, 480, LEFT, RIGHT));
		activity.imageCapture.performClick();
		waitFor(() -> G.operationStep == G.OPERATION_STEP_ONE_PICTURE);
		activity.imageCapture.performClick();
		waitFor(() -> G.operationStep == G.OPERATION_STEP_FINISHED);
		// At rotation 0 camera 1 saves its shots upside down.
		assertTrue(near(saved("_L.jpg").getPixel(320, 100), 20, 150, 100));
		assertTrue(near(saved("_R.jpg").getPixel(320, 380), 200, 10, 30));
		assertTrue(new File(G.dir, G.saveFileName + "_rb.jpg").exists());
		assertFalse(new File(G.dir, G.saveFileName + "_VR.jpg").exists());
	}

	@Test
	public void touchFocusesOnTheTouchedPointAndShowsTheFrameForAWhile() throws Exception {
		MainActivity activity = start().get();
		// The centre touch must play camera_focus and set a 100-wide AF region whose left edge is
		// the touch scaled into the 4032 width, minus 100. For example, 640 on a 1280-wide view
		// gives (640 * 4032 - 100) / 1280 = 2015.
		int width = G.glSurfaceView.getWidth(), height = G.glSurfaceView.getHeight();
		touch(width / 2, height / 2);
		waitFor(() -> shadowOf(G.camera.soundPool).wasResourcePlayed(R.raw.camera_focus));
		Rect area = G.camera.previewBuilder.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect();
		// In the sensor's active array, 4032x3024.
		assertEquals((width / 2 * 4032 - 100) / width, area.left);
		assertEquals((height / 2 * 3024 - 100) / height, area.top);
		assertEquals(100, area.width());
		assertEquals(View.VISIBLE, activity.imageFocus.getVisibility());
		// The frame hides after its delay, and autofocus then returns to continuous picture.
		waitFor(() -> activity.imageFocus.getVisibility() == View.INVISIBLE);
		waitFor(() -> G.camera.previewBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

		// Near the corner the square stays inside the array.
		touch(width - 1, height - 1);
		waitFor(() -> G.camera.previewBuilder.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect().right == 4032);
		assertEquals(3024, G.camera.previewBuilder.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect().bottom);
		waitFor(() -> activity.imageFocus.getVisibility() == View.INVISIBLE);

		// Once both pictures are taken a touch does not focus.
		G.operationStep = G.OPERATION_STEP_FINISHED;
		touch(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, activity.imageFocus.getVisibility());
	}

	/**
	 * Sends only ACTION_DOWN at (x, y) to the GL view, with no up, and idles the looper so the
	 * app's answer runs.
	 */
	private static void touch(int x, int y) {
		long now = SystemClock.uptimeMillis();
		G.glSurfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
