package com.calvivio.shared.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Creates a sprite from a <tt>Bitmap</tt>
 * 
 */
public class Sprite {

	/**
	 * Size of the frame
	 */
	protected int width, height;

	/**
	 * Position on screen
	 */
	protected int posX, posY;

	/**
	 * Whether visible or not
	 */
	protected boolean visible;

	/**
	 * Current rotation angle
	 */
	protected float rotation;

	/**
	 * Resource id and image
	 */
	protected int resourceId;
	protected Bitmap bitmap;

	/**
	 * Constructor
	 */
	public Sprite() {
		initialize(null, 0, 0, false);
	}

	public Sprite(Bitmap bitmap, int posX, int posY) {
		initialize(bitmap, posX, posY, true);
	}

	public void initialize(Bitmap bitmap, int posX, int posY, boolean visible) {

		this.posX = posX;
		this.posY = posY;
		if (bitmap != null) {
			this.bitmap = bitmap;
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		else {
			this.bitmap = null;
			// Without a bitmap the frame size is -1 by -1.
			width = -1;
			height = -1;
		}
		this.visible = visible;
		resourceId = -1;
		rotation = 0f;
	}

	public void draw(Canvas canvas) {
		if (visible) {
			canvas.save();
			// Rotation pivots on the frame centre. For example, a 40x20 frame at (100,50) turns
			// about (120,60).
			canvas.rotate(rotation, posX + width / 2, posY + height / 2);
			canvas.drawBitmap(bitmap, posX, posY, null);
			// Restoring drops the rotation so later drawing on this canvas is not rotated.
			canvas.restore();
		}
	}
}
