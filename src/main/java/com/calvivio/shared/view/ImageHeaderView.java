package com.calvivio.shared.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

/**
 * Draws a header bitmap stretched to the full width and 100 dp tall. Optional title and subtitle
 * bitmaps are drawn centred at their natural size.
 */
public class ImageHeaderView extends LinearLayout {

	Bitmap headerBitmap;
	Bitmap titleBitmap;
	Bitmap subtitleBitmap;

	Rect headerRect;
	Rect titleRect;
	Rect subtitleRect;

	RectF headerDest = new RectF();
	RectF titleDest = new RectF();
	RectF subtitleDest = new RectF();

	float headerHeight;

	/**
	 * @param context
	 * @param attrs
	 */
	public ImageHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDimensions(context);
	}

	/**
	 * @param context
	 */
	public ImageHeaderView(Context context) {
		super(context);
		initDimensions(context);
	}

	/**
	 * @param bm
	 * @return the bounds of the whole bitmap
	 */
	private Rect toBounds(Bitmap bm) {
		return new Rect(0, 0, bm.getWidth(), bm.getHeight());
	}

	/**
	 * @param context
	 */
	private void initDimensions(Context context) {

		// A LinearLayout skips onDraw unless told otherwise, and the bitmaps are drawn there.
		setWillNotDraw(false);

		// 100 dp converted to pixels, e.g. 200 px at density 2.0.
		headerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, context
				.getResources().getDisplayMetrics());

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// setHeaderBitmap must be called before the first draw, since the header is drawn
		// unconditionally.
		canvas.drawBitmap(headerBitmap, headerRect, headerDest, null);
		if (titleBitmap != null)
			canvas.drawBitmap(titleBitmap, titleRect, titleDest, null);
		if (subtitleBitmap != null)
			canvas.drawBitmap(subtitleBitmap, subtitleRect, subtitleDest, null);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		headerDest.set(0f, 0f, getWidth(), headerHeight);

		if (titleBitmap != null) {
			int w = titleBitmap.getWidth();
			int h = titleBitmap.getHeight();
			// Centres the title. A 300 px title in a 1000 px view starts at x=350.
			int x = (getWidth() - w) / 2;

			titleDest.set(x, 0f, x + w, h);

			// The optional subtitle overlaps the title's bottom by 10 px: a 60 px title puts its
			// top at 50.
			if (subtitleBitmap != null) {
				int w2 = subtitleBitmap.getWidth();
				int h2 = subtitleBitmap.getHeight();
				int x2 = (getWidth() - w2) / 2;
				subtitleDest.set(x2, h - 10, x2 + w2, h - 10 + h2);
			}

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	/**
	 * @param headerBitmap
	 *            the headerBitmap to set
	 */
	public void setHeaderBitmap(Bitmap headerBitmap) {
		this.headerBitmap = headerBitmap;
		this.headerRect = toBounds(headerBitmap);
	}

	/**
	 * @param subtitleBitmap
	 *            the subtitleBitmap to set
	 */
	public void setHeaderSubtitleBitmap(Bitmap subtitleBitmap) {
		this.subtitleBitmap = subtitleBitmap;
		this.subtitleRect = toBounds(subtitleBitmap);
	}

	/**
	 * @param titleBitmap
	 *            the titleBitmap to set
	 */
	public void setHeaderTitleBitmap(Bitmap titleBitmap) {
		this.titleBitmap = titleBitmap;
		this.titleRect = toBounds(titleBitmap);
	}

}
