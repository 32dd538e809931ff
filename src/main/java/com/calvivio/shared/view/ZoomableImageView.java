package com.calvivio.shared.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Image view that can be panned and pinch-zoomed
 * 
 */
public class ZoomableImageView extends ImageView implements
		View.OnLongClickListener {

	Context context;
	Matrix imageMatrix = new Matrix();
	/**
	 * 0 means idle, 1 one-finger drag, 2 pinch. Panning happens only in mode 1.
	 */
	int touchMode = 0;
	PointF lastTouch = new PointF();
	PointF downPoint = new PointF();
	PointF downImagePoint = new PointF();
	/**
	 * minScale is recomputed in every onMeasure so the image covers the view. maxScale can be
	 * changed with setMaxZoom.
	 */
	float minScale = 1.0f;
	float maxScale = 4.0f;
	float saveScale = 1.0f;
	/**
	 * Slack is the view size minus the scaled image size. It is negative when the image is larger
	 * than the view.
	 */
	float slackX, slackY;

	float viewWidth, viewHeight, imageWidth, imageHeight;
	private float scaledWidth, scaledHeight;

	float matrixValues[];

	private TouchCallback touchListener;

	ScaleGestureDetector scaleDetector;

	/**
	 * Constructor for image view
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Constructor for image view
	 * 
	 * @param context
	 * @param attrs
	 */
	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Constructor for image view
	 * 
	 * @param context
	 */
	public ZoomableImageView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Initialize
	 * 
	 * @param context
	 */
	private void init(Context context) {

		super.setClickable(true);
		this.context = context;
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// Replaced by setScale in onMeasure, so this only matters before the first measure.
		imageMatrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(imageMatrix);
		setScaleType(ScaleType.MATRIX);
	}

	Handler handler;
	Runnable longPressRunnable;
	int pendingY;
	int pendingX;

	/**
	 * Start timer to trigger Long Hold detection
	 */
	private void startLongPressTimer() {
		handler = new Handler();
		longPressRunnable = new Runnable() {
			public void run() {
				if (touchListener != null)
					touchListener.onLongPress(ZoomableImageView.this,
							downImagePoint);
			}
		};
		// Fires onLongPress 300 ms after the press unless a long drag, a pan, a pinch or the
		// release cancels it first.
		handler.postDelayed(longPressRunnable, 300);

	}

	/**
	 * Refresh view - calls view invalidation - onDraw gets called automatically
	 */
	public void refresh() {
		this.invalidate();
	}

	/**
	 * Get image matrix
	 * 
	 * @return the image matrix
	 */
	public Matrix getImageMatrixValue() {
		return this.imageMatrix;
	}

	/**
	 * @return the current scale
	 */
	public float getSaveScale() {
		return saveScale;
	}

	/**
	 * @return horizontal scroll offset in image coordinates
	 */
	public float getScrolledX() {
		// Scroll relative to the centred position, in image pixels. With scaledWidth 2000,
		// viewWidth 1000, translation -700 and scale 2: -(1000-500-700)/2 = 100.
		float v = -(scaledWidth / 2f - viewWidth / 2f + getx()) / saveScale;
		return v;
	}

	/**
	 * @return vertical scroll offset in image coordinates
	 */
	public float getScrolledY() {
		float scrollY = -(scaledHeight / 2f - viewHeight / 2f + gety())
				/ saveScale;
		return scrollY;
	}

	/**
	 * returns current x scale component of image matrix
	 * 
	 * @return float the x scale of image matrix
	 */
	public float getZoomX() {
		// These getters overwrite the shared matrixValues array, so values read from it earlier
		// must be re-read after calling one.
		imageMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	/**
	 * returns current y scale component of image matrix
	 * 
	 * @return float the y component of image matrix
	 */
	public float getZoomY() {
		imageMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_Y];
	}

	/**
	 * returns current x translation component of image Matrix
	 * 
	 * @return float the x component of image matrix
	 */
	public float getx() {
		imageMatrix.getValues(matrixValues);
		float transX = matrixValues[Matrix.MTRANS_X];
		return transX;
	}

	/**
	 * returns current y translation component of image Matrix
	 * 
	 * @return float the y component of image matrix
	 */
	public float gety() {
		imageMatrix.getValues(matrixValues);
		float transy = matrixValues[Matrix.MTRANS_Y];
		return transy;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public boolean onLongClick(View v) {

		if (touchListener != null)
			touchListener.onLongPress(v, downImagePoint);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Smallest scale at which the image fills the view on both axes. A 1000x500 view with a
		// 500x500 image gives 2.0. Before a bitmap is set the image size is 0, so minScale is kept.
		if (imageWidth > 0 && imageHeight > 0)
			minScale = Math.max(viewWidth / imageWidth,
					viewHeight / imageHeight);

		if (saveScale < minScale) {
			saveScale = minScale;
		}

		// setScale discards any pan, so each measure re-centres the image at saveScale.
		imageMatrix.setScale(saveScale, saveScale);

		setImageMatrix(imageMatrix);

		scaledWidth = imageWidth * saveScale;
		scaledHeight = imageHeight * saveScale;

		slackY = viewHeight - scaledHeight;
		slackX = viewWidth - scaledWidth;

		float dy = slackY / 2f;
		// Half the slack on each side centres the image.
		float dx = slackX / 2f;

		imageMatrix.postTranslate(dx, dy);

		setImageMatrix(imageMatrix);

		if (touchListener != null) {
			touchListener.onTransformChanged();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		scaleDetector.onTouchEvent(event);

		imageMatrix.getValues(matrixValues);

		// Maps the touch from view to image coordinates by undoing the translation and then the
		// scale.
		float curImageX = (event.getX() - matrixValues[Matrix.MTRANS_X])
				/ matrixValues[Matrix.MSCALE_X];

		float curImageY = (event.getY() - matrixValues[Matrix.MTRANS_Y])
				/ matrixValues[Matrix.MSCALE_Y];

		PointF curr = new PointF(event.getX(), event.getY());
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:

			if (touchListener != null)
				touchListener.onTouchDown();

			lastTouch.set(event.getX(), event.getY());
			downImagePoint.set(curImageX, curImageY);

			downPoint.set(lastTouch);
			touchMode = 1;

			// A timer still pending from an earlier press is kept rather than stacked.
			if (longPressRunnable == null)
				startLongPressTimer();

			break;

		case MotionEvent.ACTION_MOVE:

			if (touchMode == 1) {

				// Both distances are from the press point, not the last event. A drag that stays
				// within 2 px of it on both axes returns early below.
				int stdDeltaX = (int) Math.abs(curr.x - downPoint.x);
				int stdDeltaY = (int) Math.abs(curr.y - downPoint.y);

				// A long press is cancelled here only when movement exceeds 76 px on both axes.
				if (stdDeltaX > 76 && stdDeltaY > 76) {
					handler.removeCallbacks(longPressRunnable);
					longPressRunnable = null;
				}
				// Ignore small movements
				if (stdDeltaX < 2 && stdDeltaY < 2)
					return false;

				// Keep the image edges from moving inside the view
				float deltaX = curr.x - lastTouch.x;
				float deltaY = curr.y - lastTouch.y;
				boolean blockedX;
				if (deltaX < 0f) {
					blockedX = matrixValues[Matrix.MTRANS_X] + scaledWidth
							+ deltaX < viewWidth;
				} else {
					blockedX = (matrixValues[Matrix.MTRANS_X] + deltaX > 0.0f);
				}
				// A blocked axis drops the whole step, not just the overshoot, so the image can
				// stop short of the edge.
				if (blockedX) {
					deltaX = 0f;
				}
				boolean blockedY;
				if (deltaY < 0f) {
					blockedY = matrixValues[Matrix.MTRANS_Y] + scaledHeight
							+ deltaY < viewHeight;
				} else {
					blockedY = (matrixValues[Matrix.MTRANS_Y] + deltaY > 0f);
				}
				if (blockedY) {
					deltaY = 0f;
				}
				// Panning on any open axis also cancels the long press. lastTouch advances only
				// here, so a fully blocked drag keeps measuring from the same point.
				if (!blockedX || !blockedY) {

					handler.removeCallbacks(longPressRunnable);
					longPressRunnable = null;

					imageMatrix.postTranslate(deltaX, deltaY);
					lastTouch.set(curr.x, curr.y);
					if (touchListener != null) {
						touchListener.onTransformChanged();
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (touchListener != null)
				touchListener.onTouchUp();

			handler.removeCallbacks(longPressRunnable);
			longPressRunnable = null;
			handler = null;
			int stdDeltaX = (int) Math.abs(curr.x - downPoint.x);
			int stdDeltaY = (int) Math.abs(curr.y - downPoint.y);
			// A release within 15 px of the press point on both axes counts as a tap, reported in
			// image coordinates.
			if (stdDeltaX < 15 && stdDeltaY < 15) {

				if (touchListener != null)
					touchListener.onTap(this, event, curImageX, curImageY);
				performClick();
				pendingX = 0;
				pendingY = 0;
			}
			break;

		// A cancelled gesture, e.g. taken by a parent, drops its pending long press.
		case MotionEvent.ACTION_CANCEL:
			if (handler != null)
				handler.removeCallbacks(longPressRunnable);
			longPressRunnable = null;
			break;

		// getAction is compared unmasked, so this matches only when the pointer with index 0 goes
		// up. Dragging then stays off until the next ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = 0;
			break;
		}

		setImageMatrix(imageMatrix);
		invalidate();
		return super.onTouchEvent(event);
	}

	/**
	 * @param gameEngineController
	 */
	public void setExternalTouchListener(TouchCallback gameEngineController) {
		this.touchListener = gameEngineController;
	}

	@Override
	public void setImageBitmap(Bitmap bmp) {
		super.setImageBitmap(bmp);
		// A null bitmap keeps the previous image size.
		if (bmp != null) {
			imageWidth = bmp.getWidth();
			imageHeight = bmp.getHeight();
		}
	}

	/**
	 * Pinch zoom listener
	 * 
	 */
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			float scaleFactor = detector.getScaleFactor();
			float newScale = saveScale * scaleFactor;

			// Only zoom while staying strictly between the scale limits
			if (newScale > minScale && newScale < maxScale) {

				// scaledWidth, scaledHeight and saveScale follow each applied factor so the edge
				// checks and scroll getters stay consistent with the matrix.
				scaledWidth *= scaleFactor;
				scaledHeight *= scaleFactor;

				slackY = viewHeight - scaledHeight;
				slackX = viewWidth - scaledWidth;

				// Scaling about the focus keeps the point between the fingers fixed on screen.
				imageMatrix.postScale(scaleFactor, scaleFactor,
						detector.getFocusX(), detector.getFocusY());

				saveScale *= scaleFactor;

				if (touchListener != null) {
					touchListener.onTransformChanged();
				}
			}

			// Get image left, right, top and bottom
			imageMatrix.getValues(matrixValues);

			float currentTransX = matrixValues[Matrix.MTRANS_X];
			float currentTransY = matrixValues[Matrix.MTRANS_Y];

			float right = currentTransX + scaledWidth;
			float bottom = currentTransY + scaledHeight;
			float left = currentTransX;
			float top = currentTransY;

			// Only when shrinking, an edge pulled inside the view snaps back to the view border,
			// right and bottom first. A right edge at 900 in a 1000 px view shifts by 100.
			if (scaleFactor < 1f) {
				if (right < viewWidth)
					imageMatrix.postTranslate(viewWidth - right, 0f);
				else if (left > 0)
					imageMatrix.postTranslate(-left, 0);
				if (bottom < viewHeight)
					imageMatrix.postTranslate(0f, viewHeight - bottom);
				else if (top > 0)
					imageMatrix.postTranslate(0f, -top);
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// A pinch cancels a pending long press and switches off one-finger dragging.
			if (longPressRunnable != null) {
				handler.removeCallbacks(longPressRunnable);
				longPressRunnable = null;
			}
			touchMode = 2;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
		}
	}

	/**
	 * @param saveScale
	 */
	public void setSaveScale(float saveScale) {
		// Applied to the matrix only at the next onMeasure, which raises it to minScale if it is
		// lower.
		this.saveScale = saveScale;
	}

	/**
	 * @param f
	 *            the maximum scale
	 */
	public void setMaxZoom(float f) {
		this.maxScale = f;
	}

}
