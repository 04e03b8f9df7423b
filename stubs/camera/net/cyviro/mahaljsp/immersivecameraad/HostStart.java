/*
 * The app's start here, under Robolectric, its host: what Android does when the app is launched on
 * a phone whose cameras are the stand-in of standin.camera. Both permissions are granted,
 * MainActivity is created and resumed, and the renderer is called as the GL thread would call it,
 * so that the camera opens and the preview runs. Run: mvn -q test -Dtest=HostStart
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import standin.camera.StandInCamera;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostStart {
	/** The phone's shared storage: the public DCIM folder and the storage root lie in it, as on a device. */
	public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

	/** A phone held in landscape, with the stand-in cameras, and the app's process new. */
	public static void preparePhone() {
		StandInCamera.install();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD.toPath());
		RuntimeEnvironment.setQualifiers("+land");
		G.cameraId = 0;
		G.fullScreen = true;
		G.deviceRotation = 0;
	}

	/** Launches MainActivity with both permissions granted and draws the first preview frame. */
	public static ActivityController<MainActivity> launch() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		RendererCreator renderer = controller.get().renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, G.screenWidth, G.screenHeight);
		renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void run() {
		preparePhone();
		launch();
		File[] pictures = G.getFileList();
		System.out.printf("%s runs on camera %d: preview %dx%d, pictures %dx%d, display area %dx%d, %d pictures in %s%n",
				G.app.getString(R.string.app_name), G.cameraId, G.previewWidth, G.previewHeight,
				G.camera.cameraWidth, G.camera.cameraHeight, G.glSurfaceView.getLayoutParams().width,
				G.glSurfaceView.getLayoutParams().height, pictures == null ? 0 : pictures.length, G.dir);
	}
}
