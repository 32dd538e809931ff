package com.calvivio.shared.viewpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page icons under a ViewPager whose adapter is a ViewPagerAdapter: the selected icon for
 * the page shown, the plain one for the others.
 */
public class BitmapPageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private int currentPage;
	private RectF iconRect = new RectF();

	public BitmapPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null)
			return;
		ViewPagerAdapter<?> adapter = (ViewPagerAdapter<?>) viewPager.getAdapter();
		int count = adapter.getCount();
		// Square cells side by side, centred, as wide as the height allows.
		float size = Math.min(getHeight(), (float) getWidth() / count);
		float left = (getWidth() - size * count) / 2;
		for (int i = 0; i < count; i++) {
			Bitmap icon = adapter.getPageIcon(i, i == currentPage);
			iconRect.set(left + i * size + 1, (getHeight() - size) / 2 + 1, left + (i + 1) * size - 1, (getHeight() + size) / 2 - 1);
			canvas.drawBitmap(icon, null, iconRect, null);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
