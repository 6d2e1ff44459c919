/*
 * Keeps one Matrix that a pinch scales about the gesture's focus and that a later drag translates;
 * setInitMatrix resets the matrix and the zooming flag. Touches get this handling only while
 * isZoomable is set; otherwise ImageView's default applies.
 */
package tw.com.garrazo.fff;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-screen picture. While zoomable, a pinch zooms it and a drag moves the zoomed picture;
 * setInitMatrix puts it back to the fitted position.
 */
public class TouchImageView extends ImageView {
	/** Set by ScaledImageLoader once the picture itself, not the placeholder, is shown. */
	boolean isLoaded;
	boolean isZoomable;
	private boolean zooming;
	/**
	 * Owned by this view and applied with setImageMatrix after each change. It only takes effect
	 * under ScaleType.MATRIX, which setInitMatrix sets.
	 */
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				zooming = true;
				return true;
			}
		});
	}

	public void setZoomable(boolean zoomable) {
		isZoomable = zoomable;
	}

	/** True from the first pinch until setInitMatrix. */
	public boolean isZooming() {
		return zooming;
	}

	public void setInitMatrix(Matrix initMatrix) {
		setScaleType(ScaleType.MATRIX);
		matrix.set(initMatrix);
		zooming = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isZoomable)
			return super.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		// A drag moves the picture only after a pinch has begun and never during one, so a picture
		// that was never zoomed stays where it is.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zooming && !scaleDetector.isInProgress()) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			setImageMatrix(matrix);
		}
		// Recorded on every event, including the down, so each move's delta is measured from the
		// event before it.
		lastX = event.getX();
		lastY = event.getY();
		// While zoomable, every event is consumed, so the detector receives the whole gesture.
		return true;
	}
}
