package com.calvivio.shared.view;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Receives gestures from ZoomableImageView. Tap and long-press points are already mapped from view
 * to image coordinates through the current matrix.
 */
public interface TouchCallback {

	/**
	 * Called when the image matrix has been panned, zoomed or remeasured
	 */
	public void onTransformChanged();

	/**
	 * @param v
	 * @param e
	 * @param x
	 *            tap x in image coordinates
	 * @param y
	 *            tap y in image coordinates
	 */
	public void onTap(View v, MotionEvent e, float x, float y);

	/**
	 * @param v
	 * @param downImagePoint
	 *            press point in image coordinates
	 * @return whether the long press was handled
	 */
	public boolean onLongPress(View v, PointF downImagePoint);

	/**
	 * Called when a touch starts
	 */
	public void onTouchDown();

	/**
	 * Called when a touch ends
	 */
	public void onTouchUp();

}
