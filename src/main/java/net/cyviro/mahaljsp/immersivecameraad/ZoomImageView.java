package net.cyviro.mahaljsp.immersivecameraad;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture is pinched to zoom, from its fitted size up to 4 times, and dragged
 * while zoomed. At the fitted size a one-finger swipe is left to the ViewPager.
 */
public class ZoomImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private float scale = 1f;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector dragDetector;

	public ZoomImageView(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (scale == 1f) {
					// Zooming starts from the fitted picture.
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
				scale = newScale;
				if (scale == 1f) {
					setScaleType(ScaleType.FIT_CENTER);
				} else {
					setImageMatrix(matrix);
				}
				return true;
			}
		});
		dragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scale > 1f) {
					matrix.postTranslate(-distanceX, -distanceY);
					setImageMatrix(matrix);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		dragDetector.onTouchEvent(event);
		// The pager may take the gesture only at the fitted size and with one finger.
		getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
		return true;
	}
}
