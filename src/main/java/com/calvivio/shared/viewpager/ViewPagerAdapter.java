/*
 * Supplies a FragmentPagerAdapter whose page count is the number of plain page icons added. It
 * builds a GridViewFragment for each page position on demand and keeps every fragment it builds,
 * so callers can reach their views.
 */
package com.calvivio.shared.viewpager;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calvivio.slay.fragment.GridViewFragment;

import java.util.ArrayList;

/**
 * One island grid page per page icon; page n shows islands n*26 to n*26+25. T is the adapter type
 * of the grids on the pages.
 */
public class ViewPagerAdapter<T> extends FragmentPagerAdapter {

	private ArrayList<Bitmap> pageIcons = new ArrayList<Bitmap>();
	private ArrayList<Bitmap> selectedPageIcons = new ArrayList<Bitmap>();
	private ArrayList<GridViewFragment> fragments = new ArrayList<GridViewFragment>();

	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addPageIcon(Bitmap icon) {
		pageIcons.add(icon);
	}

	public void addSelectedPageIcon(Bitmap icon) {
		selectedPageIcons.add(icon);
	}

	/**
	 * Plain and selected icons are matched by index. selectedPageIcons needs an entry for every
	 * position that can be selected, or get throws IndexOutOfBoundsException.
	 */
	public Bitmap getPageIcon(int position, boolean selected) {
		return selected ? selectedPageIcons.get(position) : pageIcons.get(position);
	}

	public ArrayList<GridViewFragment> getFragments() {
		return fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// Each call appends to the list, and nothing in this class removes from it, so it may hold
		// several fragments for one position.
		GridViewFragment fragment = GridViewFragment.newInstance(position);
		fragments.add(fragment);
		return fragment;
	}

	@Override
	public int getCount() {
		return pageIcons.size();
	}
}
