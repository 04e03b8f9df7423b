/*
 * Stand-in for an opened camera under Robolectric (part of the camera stand-in, see StandInCamera).
 * A session is configured as the host's camera configures it, unless StandInCamera.refuseSessions
 * is set: then the session's callback is told, on its handler, that configuration failed.
 */
package standin.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class StandInCameraDevice extends ShadowCameraDeviceImpl {
	@Implementation
	@Override
	protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
			throws CameraAccessException {
		if (!StandInCamera.refuseSessions) {
			super.createCaptureSession(outputs, callback, handler);
			return;
		}
		CameraCaptureSession session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
		handler.post(() -> callback.onConfigureFailed(session));
	}
}
