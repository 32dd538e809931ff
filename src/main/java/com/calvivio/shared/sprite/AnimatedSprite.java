package com.calvivio.shared.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Sprite that draws one of several pre-cut frames. Without a frames array it falls back to drawing
 * the single bitmap as a plain Sprite.
 */
public class AnimatedSprite extends Sprite {

	/**
	 * Frame index
	 */
	protected int frameIndex;

	/**
	 * Number of frames in the animation
	 */
	protected int frameCount;

	/**
	 * Animation play state
	 */
	protected boolean playing;

	/**
	 * Play continuously or not
	 */
	boolean looping = true;

	/*
	 * Whether the animation is paused
	 */
	boolean paused = false;

	/**
	 * Tick count
	 */
	protected int tick;

	/**
	 * The array of bitmaps to animate
	 */
	protected Bitmap[] frames;

	public AnimatedSprite(Bitmap staticFrame, int posX, int posY) {
		super(staticFrame, posX, posY);
	}

	/**
	 * Pass in a set of pre-cut frames
	 * 
	 * @param frames
	 * @param width
	 *            frame width
	 * @param height
	 *            frame height
	 * @param frameCount
	 * @param speed
	 */
	public AnimatedSprite(Bitmap[] frames, int width, int height, int frameCount,
			int speed) {
		// super() leaves the size at -1 by -1 and the sprite hidden. Width, height and visible are
		// set below and override those defaults.
		super();
		this.width = width;
		this.height = height;
		this.frameCount = frameCount;
		this.frames = frames;
		frameIndex = 0;
		this.playing = false;
		this.visible = true;
	}

	/**
	 * Pass in a set of pre-cut frames at a given position
	 * 
	 * @param x
	 * @param y
	 * @param frames
	 * @param width
	 *            frame width
	 * @param height
	 *            frame height
	 * @param frameCount
	 * @param speed
	 */
	public AnimatedSprite(int x, int y, Bitmap[] frames, int width, int height,
			int frameCount, int speed) {
		this(frames, width, height, frameCount, speed);
		this.posX = x;
		this.posY = y;
	}

	public void advanceFrame() {
		if (playing && frameCount > 1) {
			frameIndex++;
			// loop back to frame 1
			if (frameIndex > frameCount - 1) {
				// Wrapping goes to 1, not 0, so frame 0 shows only after start or stop. With 4
				// frames the order is 0,1,2,3,1,2,3.
				frameIndex = 1;
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (frames == null) {
			super.draw(canvas);
			return;
		}
		if (this.visible) {
			canvas.save();
			// frameIndex must stay below frames.length. advanceFrame keeps it below frameCount, so
			// frameCount must not exceed the array length.
			canvas.drawBitmap(frames[this.frameIndex], posX, posY, null);
			canvas.restore();
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public void start() {
		// Both start and stop rewind to frame 0 and tick 0.
		frameIndex = 0;
		tick = 0;
		playing = true;
	}

	public void stop() {
		frameIndex = 0;
		tick = 0;
		playing = false;
	}

}
