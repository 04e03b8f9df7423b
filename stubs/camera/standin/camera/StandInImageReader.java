/*
 * Stand-in for the JPEG output of the camera under Robolectric (part of the camera stand-in, see
 * StandInCamera). The host's ImageReader hands out no JPEG plane, so a reader that a capture is
 * aimed at gets the next frame of StandInCamera.frames: its listener is told as the native side
 * would tell it, and acquireNextImage returns that frame as one JPEG plane.
 */
package standin.camera;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class StandInImageReader extends ShadowNativeImageReader {
	/** Each reader by the surface that the app aims its requests at. */
	static final Map<Surface, ImageReader> readers = new ConcurrentHashMap<>();
	@RealObject
	private ImageReader reader;
	private volatile byte[] frame;

	@Implementation
	@Override
	protected Surface getSurface() {
		Surface surface = super.getSurface();
		readers.put(surface, reader);
		return surface;
	}

	@Implementation
	protected Image acquireNextImage() {
		byte[] jpeg = frame;
		frame = null;
		return jpeg == null ? null : new JpegImage(jpeg, reader.getWidth(), reader.getHeight());
	}

	static void deliver(Surface target) {
		ImageReader reader = readers.get(target);
		byte[] jpeg = reader == null ? null : StandInCamera.frames.poll();
		if (jpeg != null) {
			((StandInImageReader) Shadow.extract(reader)).frame = jpeg;
			ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
					ClassParameter.from(Object.class, new WeakReference<>(reader)));
		}
	}

	private static class JpegImage extends Image {
		private final Plane plane;
		private final int width, height;
		private final long timestamp = SystemClock.elapsedRealtimeNanos();

		JpegImage(byte[] jpeg, int width, int height) {
			this.width = width;
			this.height = height;
			ByteBuffer buffer = ByteBuffer.wrap(jpeg);
			plane = new Plane() {
				@Override
				public int getRowStride() {
					return 0;
				}

				@Override
				public int getPixelStride() {
					return 0;
				}

				@Override
				public ByteBuffer getBuffer() {
					return buffer;
				}
			};
		}

		@Override
		public int getFormat() {
			return ImageFormat.JPEG;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public int getTransform() {
			return 0;
		}

		@Override
		public int getScalingMode() {
			return 0;
		}

		@Override
		public Plane[] getPlanes() {
			return new Plane[]{plane};
		}

		@Override
		public void close() {
		}
	}
}
