package com.calvivio.slay.state;

import android.graphics.Canvas;
import android.graphics.Paint;

public class TextRenderer {
	/**
	 * Draws a text string aligned to the specified coordinates.
	 * 
	 * @param canvas
	 *            the canvas, must not be <code>null</code>.
	 * @param p
	 *            the paint to use for drawing.
	 * @param align
	 *            the alignment flags: 1 makes the text end at x, otherwise 2
	 *            centres it on x; 16 moves it down by the text size,
	 *            otherwise 8 moves it down by half the text size.
	 * @param x
	 *            the x coordinate.
	 * @param y
	 *            the y coordinate.
	 * @param text
	 *            the text.
	 */
	public static void drawAligned(final Canvas canvas, final Paint p,
			final int align, float x, float y, final String text) {
		canvas.save();
		// Starts at minus the full width, which flag 1 keeps, so the text ends at x; e.g. width 40
		// moves x by -40.
		float xoffset = -p.measureText(text);
		if ((align & 1) == 1) {
		} else if ((align & 2) == 2) {
			// Flag 2 halves the shift, so width 40 moves x by -20 and the text is centred on x.
			xoffset /= 2;

		} else {
			// Neither flag is set, so the text starts at x.
			xoffset = 0;
		}

		x += xoffset;

		float yoffset = 0;
		// Flag 16 wins over flag 8 when both are set.
		if ((align & 16) == 16) {
			yoffset += p.getTextSize();

		} else if ((align & 8) == 8) {
			yoffset += p.getTextSize() / 2;

		}
		y += yoffset;

		canvas.drawText(text, x, y, p);
		canvas.restore();
	}
}
