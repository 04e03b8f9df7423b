/*
 * Drives MainActivity under Robolectric and reads the results from the shared static state in G
 * after acting through views, listeners and lifecycle calls. Most tests begin with Fixtures.start,
 * which deletes the picture folder and then launches, so each test starts with no pictures. The
 * tests cover the screen and thumbnail at launch, a refused permission, the camera session across
 * pause and resume, and the flash and sound switches saved in preferences. They also cover the
 * 16:9 and 4:3 size switch, changing cameras, the info screen, the double back press and
 * orientation snapping.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.camera.StandInCamera;

import static net.cyviro.mahaljsp.immersivecameraad.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchBuildsTheScreenWithTheNewestPictureAsThumbnail() throws Exception {
		// Two pictures in solid, different colours, so the thumbnail's colour tells which one was
		// picked: red means 200_rb.jpg, blue means 100_rb.jpg.
		newPhone();
		picture("100_rb.jpg", jpeg(640, 480, Color.BLUE, Color.BLUE));
		picture("200_rb.jpg", jpeg(640, 480, Color.RED, Color.RED));
		// A 1280x720 phone, denser than mdpi.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xhdpi");
		MainActivity activity = HostStart.launch().get();

		// At launch the test expects a fullscreen window, the GL view as the container's first
		// child, camera "0" open, an AdView, and the default icons: flash off, sound on and the
		// red capture button that goes with zero pictures taken.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(G.glSurfaceView, ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0));
		assertNotNull(G.camera.cameraDevice);
		assertEquals("0", G.camera.cameraDevice.getId());
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		assertTrue(shows(activity.imageFlash, R.drawable.flash_off));
		assertTrue(shows(activity.imageSound, R.drawable.sound_on));
		assertTrue(shows(activity.imageCapture, R.drawable.camera_capture_red));
		assertNotNull(activity.mOrientationListener);
		// The newest picture (200) in a circle: red inside, see-through in the corners.
		Bitmap thumbnail = ((BitmapDrawable) G.imagePreview.getDrawable()).getBitmap();
		// The thumbnail is 256 pixels wide, so (128,128) is its centre inside the circle, while
		// (2,2) lies in a corner outside it and must have alpha 0.
		assertEquals(256, thumbnail.getWidth());
		assertTrue(near(thumbnail.getPixel(128, 128), 255, 0, 0));
		assertEquals(0, Color.alpha(thumbnail.getPixel(2, 2)));
		// As the button draws it: the whole circle, see-through corners and the green border.
		Bitmap shown = Bitmap.createBitmap(G.imagePreview.getWidth(), G.imagePreview.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the view into a bitmap checks what is actually shown, not just the drawable. On
		// this xhdpi screen the button is 150 pixels wide, and (1,75) is on its left edge halfway
		// down, where the green border lies.
		G.imagePreview.draw(new Canvas(shown));
		assertEquals(150, shown.getWidth());
		assertEquals(0, Color.alpha(shown.getPixel(2, 2)));
		assertTrue(near(shown.getPixel(1, 75), 0, 255, 0));
	}

	@Test
	public void refusedPermissionExplainsAndExits() {
		newPhone();
		// The activity is built directly, and the test expects it to ask for camera and storage
		// access and to set no container view until the answer comes.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertNull(activity.findViewById(R.id.container));

		// Request code 100 with storage denied. One refusal is enough for the toast and the
		// explaining dialog, even though the camera is granted.
		activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertEquals("No permission", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.permissionInfo), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// A key that reaches the screen, as it does once back has closed the dialog, is left to Android.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The dialog's positive button must end the activity. Idling the main looper lets posted
		// work run before isFinishing is read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void livePreviewFeedsBothTexturesFromOneSession() {
		// The preview request must target both surfaces, so one capture session feeds
		// G.previewTexture[0] and [1], with continuous-picture autofocus.
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();
		CaptureRequest preview = G.camera.previewBuilder.build();
		assertTrue(preview.containsTarget(G.camera.surface[0]));
		assertTrue(preview.containsTarget(G.camera.surface[1]));
		assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) preview.get(CaptureRequest.CONTROL_AF_MODE));
		assertNotNull(G.previewTexture[0]);
		assertNotNull(G.previewTexture[1]);
		// Each shader program id must be above 0, the value glCreateProgram returns on failure.
		for (int program : activity.renderer.shaderProgram) {
			assertTrue(program > 0);
		}
		assertNotNull(activity.renderer.cameraFrame);

		// In the background the camera is closed, and it opens again on return.
		CameraDevice device = G.camera.cameraDevice;
		// Pausing must close the device, so a request on the old device throws
		// IllegalStateException, as camera2 does for a closed CameraDevice. Resuming must open a
		// new device and rebuild the preview with surface 1.
		controller.pause();
		assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
		controller.resume();
		assertNotSame(device, G.camera.cameraDevice);
		assertTrue(G.camera.previewBuilder.build().containsTarget(G.camera.surface[1]));
	}

	@Test
	public void flashSwitchesTheRequestsAndIsReadBackAtNextStart() throws Exception {
		MainActivity activity = start().get();
		// The flash click changes the preview request at once. The capture builder gets its AE
		// mode only once the shot is under way, so the test polls with waitFor.
		activity.findViewById(R.id.imageFlash).performClick();
		assertTrue(shows(activity.imageFlash, R.drawable.flash_on));
		assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) G.camera.previewBuilder.get(CaptureRequest.CONTROL_AE_MODE));
		activity.imageCapture.performClick();
		waitFor(() -> G.camera.captureBuilder.get(CaptureRequest.CONTROL_AE_MODE) != null);
		assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) G.camera.captureBuilder.get(CaptureRequest.CONTROL_AE_MODE));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("flashSwitch", false));

		// Clearing the static flag before a second launch shows that the new activity reads the
		// saved preference back rather than keeping G's old value.
		G.flashSwitch = false;
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(G.flashSwitch);
		assertTrue(shows(next.imageFlash, R.drawable.flash_on));
	}

	@Test
	public void soundSwitchSilencesTheShutter() throws Exception {
		MainActivity activity = start().get();
		// With sound off a shot must not play camera_click, and after switching sound back on the
		// next shot must play it. Checking the same soundPool both ways tests the switch itself,
		// not only its icon.
		activity.findViewById(R.id.imageSound).performClick();
		assertFalse(G.soundSwitch);
		assertTrue(shows(activity.imageSound, R.drawable.sound_off));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("soundSwitch", true));
		activity.imageCapture.performClick();
		assertFalse(shadowOf(G.camera.soundPool).wasResourcePlayed(R.raw.camera_click));

		activity.findViewById(R.id.imageSound).performClick();
		assertTrue(shows(activity.imageSound, R.drawable.sound_on));
		activity.imageCapture.performClick();
		assertTrue(shadowOf(G.camera.soundPool).wasResourcePlayed(R.raw.camera_click));
	}

	@Test
	public void fullScreenSwitchesBetweenTheLargest16To9And4To3Sizes() throws InterruptedException {
		MainActivity activity = start().get();
		// The default is 16:9, with the camera at 3840 wide and the preview at 1920. The GL view
		// is as wide as a 16:9 area of the screen height; for example a 720-pixel height gives 720
		// / 9 * 16 = 1280.
		assertEquals(3840, G.camera.cameraWidth);
		assertEquals(1920, G.previewWidth);
		assertEquals(G.screenHeight / 9 * 16, G.glSurfaceView.getLayoutParams().width);

		// One click switches to 4:3: 4032x3024 for the camera and 1440x1080 for the preview. The
		// view's width is 4/3 of the screen height, centred by an equal start margin; for example
		// a 1280x720 screen gives a width of 720 / 3 * 4 = 960 and a margin of (1280 - 960) / 2 =
		// 160.
		activity.imageFullScreen.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(activity.imageFullScreen, R.drawable.fullscreen1));
		assertEquals(4032, G.camera.cameraWidth);
		assertEquals(3024, G.camera.cameraHeight);
		assertEquals(1440, G.previewWidth);
		assertEquals(1080, G.previewHeight);
		FrameLayout.LayoutParams area = (FrameLayout.LayoutParams) G.glSurfaceView.getLayoutParams();
		assertEquals(G.screenHeight / 3 * 4, area.width);
		assertEquals((G.screenWidth - area.width) / 2, area.getMarginStart());

		// A second click brings back the 16:9 sizes.
		activity.imageFullScreen.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3840, G.camera.cameraWidth);
		assertEquals(G.screenHeight / 9 * 16, G.glSurfaceView.getLayoutParams().width);

		// A camera that cannot configure the session does not leave the switch waiting.
		StandInCamera.refuseSessions = true;
		// setPreview runs on its own thread while sessions are refused. Joining with a 5-second
		// limit and then checking isAlive shows the call returned rather than waiting on a session
		// that never configures.
		Thread change = new Thread(G.camera::setPreview);
		change.start();
		change.join(5000);
		assertFalse(change.isAlive());
	}

	@Test
	public void switchCameraOpensTheOtherOneAndFlipsTheView() {
		MainActivity activity = start().get();
		CameraEngine back = G.camera;
		// G.mMVPMatrix[1] must change sign when the view flips. It is read before the switch and
		// must be non-zero, so that the sign check means something.
		float up = G.mMVPMatrix[1];
		assertNotEquals(0f, up, 0f);

		activity.findViewById(R.id.imgCameraChange).performClick();
		// The old engine's handlerThread must be cleared, and the new engine must open camera "1"
		// with a preview on surface 1. The matrix term must be negated, and the step must go back
		// to zero pictures with the change button enabled again.
		assertNull(back.handlerThread);
		assertEquals(1, G.cameraId);
		assertEquals("1", G.camera.cameraDevice.getId());
		assertTrue(G.camera.previewBuilder.build().containsTarget(G.camera.surface[1]));
		assertEquals(-up, G.mMVPMatrix[1], 1e-6);
		assertEquals(G.OPERATION_STEP_ZERO_PICTURE, G.operationStep);
		assertTrue(activity.imageChangeCamera.isEnabled());
	}

	@Test
	public void openCameraReturnsOnlyOnceTheDeviceHasOpened() {
		MainActivity activity = start().get();
		// A second engine for camera 1 has its handler thread kept busy for 300 ms before the open
		// is asked for. cameraDevice must still be set when openCamera returns, so the call cannot
		// simply return before the open completes.
		CameraEngine engine = new CameraEngine(activity.manager, 1);
		// A camera that is slow to answer: its thread is busy when the open is asked for.
		engine.handler.post(() -> SystemClock.sleep(300));
		engine.openCamera();
		assertNotNull(engine.cameraDevice);
	}

	@Test
	public void infoOpensTheAppInfoScreen() {
		MainActivity activity = start().get();
		// The info click must start InfoActivity. Building that activity from the recorded intent
		// and reading the first two TextViews of its layout checks the app name first and the
		// usage text second.
		activity.findViewById(R.id.imageInfo).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		ViewGroup screen = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(info.getString(R.string.app_name), ((TextView) screen.getChildAt(0)).getText().toString());
		assertEquals(info.getString(R.string.info_usage), ((TextView) screen.getChildAt(1)).getText().toString());
	}

	@Test
	public void backExitsOnlyWhenPressedTwiceWithinASecond() throws InterruptedException {
		MainActivity activity = start().get();
		// The first back press shows the exit toast and does not finish. After 1.1 seconds, past
		// the one-second window, a back press only starts a new window, and the next press within
		// that window finishes the activity.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		Thread.sleep(1100);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotationIsTakenAtRightAnglesOnlyAndTurnsTheIcons() {
		MainActivity activity = start().get();
		// 92 snaps to 90 and starts an animation on the icons. 135 (halfway between right angles)
		// and -1 (OrientationEventListener's unknown orientation) both leave 90 in place, and 355
		// snaps to 0, so snapping wraps past 360.
		activity.mOrientationListener.onOrientationChanged(92);
		assertEquals(90, G.deviceRotation);
		assertNotNull(activity.imageFlash.getAnimation());
		activity.mOrientationListener.onOrientationChanged(135);
		activity.mOrientationListener.onOrientationChanged(-1);
		assertEquals(90, G.deviceRotation);
		activity.mOrientationListener.onOrientationChanged(355);
		assertEquals(0, G.deviceRotation);
	}
}
