/*
 * Stand-in for the phone's cameras under Robolectric, the app's host here (a camera is a device and
 * is not rebuilt). It registers a back camera "0" and a front camera "1" with the characteristics
 * that CameraEngine reads, and holds the JPEG frames that its caller gives it: each still capture
 * aimed at an ImageReader takes the next one (see StandInCaptureSession, StandInImageReader).
 * A test may make the cameras refuse to configure sessions, as a phone does with streams it
 * cannot run together (see StandInCameraDevice).
 */
package standin.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

public class StandInCamera {
	/** JPEG frames, in the order the camera hands them out. */
	public static final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();
	/** Whether the cameras refuse each session that is asked for. */
	public static volatile boolean refuseSessions;

	/** Registers both cameras with the host's CameraManager and drops frames left from before. */
	public static void install() {
		frames.clear();
		refuseSessions = false;
		StandInImageReader.readers.clear();
		CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		shadowOf(manager).addCamera("0", characteristics(10f));
		shadowOf(manager).addCamera("1", characteristics(0f));
	}

	private static CameraCharacteristics characteristics(float minimumFocusDistance) {
		StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
		// 0x21 is the internal JPEG (BLOB) format; sizes of a usual phone camera.
		for (Size size : new Size[]{new Size(3840, 2160), new Size(4032, 3024), new Size(1280, 720), new Size(640, 480), new Size(3024, 3024)}) {
			map.addOutputSize(0x21, size);
		}
		for (Size size : new Size[]{new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 720), new Size(640, 480), new Size(1080, 1080)}) {
			map.addOutputSize(size);
		}
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = shadowOf(characteristics);
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
		shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
				new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
		shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minimumFocusDistance);
		shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4032, 3024));
		return characteristics;
	}
}
