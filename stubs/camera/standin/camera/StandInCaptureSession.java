/*
 * Stand-in for a camera capture session under Robolectric (part of the camera stand-in, see
 * StandInCamera). Each capture and each repeating request is answered, on the request's handler,
 * with a partial result that does not yet hold the focus state and then a completed result in
 * which the focus has locked; a request aimed at an ImageReader's surface also hands that reader
 * the next JPEG frame.
 */
package standin.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {
	@RealObject
	private CameraCaptureSessionImpl session;

	@Implementation
	@Override
	protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
		return answer(request, callback, handler);
	}

	@Implementation
	@Override
	protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
		return answer(request, callback, handler);
	}

	@Implementation
	protected void stopRepeating() {
	}

	private int answer(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
		TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
				.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
				.build();
		TotalCaptureResult partial = TotalCaptureResultBuilder.newBuilder().build();
		handler.post(() -> {
			callback.onCaptureProgressed(session, request, partial);
			callback.onCaptureCompleted(session, request, result);
		});
		for (Surface target : request.getTargets()) {
			StandInImageReader.deliver(target);
		}
		return 1;
	}
}
