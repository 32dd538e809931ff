/*
 * Feeds a grid with one page of 26 islands spread over 29 cells, leaving cells 0, 4 and 25 blank.
 * The constructor fixes the page's island range and builds the labels through NameGenerator. The
 * host must call setBitmapManager and then loadIslands, because getCount stays 0 until loadIslands
 * has run. getView maps each cell to an absolute island index and reads that island's bitmap and
 * saved state from the shared SlayBitmapManagerFragment.
 */
package com.calvivio.slay.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivio.slay.DatabaseService;
import com.calvivio.slay.R;
import com.calvivio.slay.state.NameGenerator;
import com.calvivio.slay.view.IslandGridView;

import java.util.HashMap;

public class IslandGridAdapter extends BaseAdapter {
	HashMap<Integer, Bitmap> cachedBitmaps = new HashMap<Integer, Bitmap>();
	private Context context;
	int page;
	int firstIsland;
	int endIsland;
	LayoutInflater inflater;
	SlayBitmapManagerFragment bitmapManager;
	int baseItemId = 0;
	DisplayMetrics displayMetrics;
	int cellWidth;
	int cellHeight;
	private boolean dataLoaded;
	/**
	 * Sized 29 to match getCount, but the constructor fills only indexes 0 to 25, and getView
	 * never reads 26 to 28.
	 */
	private String[] labels = new String[29];

	int labelIndex = 0;
	
	public IslandGridAdapter(Context context, int page) {
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.page = page;
		// 26 islands per page
		this.firstIsland = page*26;
		// For example, page 2 covers islands 52 to 77, with endIsland 78 exclusive.
		this.endIsland = firstIsland+26;
		// Every item reports the page number as its id.
		baseItemId = page;
		
		StringBuilder builder = new StringBuilder();
		displayMetrics = context.getResources().getDisplayMetrics();
        // 50 dp converted to pixels for the screen density, for example 100 px at density 2.0.
        cellWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
        cellHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
		
		// generate names
		for (int i = firstIsland; i < this.endIsland; i++) {
			NameGenerator.generateName(i, builder);
			labels[labelIndex++] = builder.toString();
			// Emptying the shared builder after each copy keeps each label to its own island's
			// name.
			builder.delete(0, builder.length());
		}
	}
	
	public void refreshIslands() {
		bitmapManager.recycleIslandBitmaps(firstIsland, endIsland);
	}
	
	/**
	 * Needs setBitmapManager first. dataLoaded is set even when databaseService is null; the
	 * manager then returns early, and every cell turns invisible because no bitmap is found.
	 */
	public void loadIslands(DatabaseService databaseService) {
		bitmapManager.loadIslandBitmaps(firstIsland, endIsland, databaseService);
		bitmapManager.loadIslandStates(databaseService);
		dataLoaded = true;
	}

	public void setBitmapManager(SlayBitmapManagerFragment bitmapManager) {
		this.bitmapManager = bitmapManager;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		if (!dataLoaded) {
			return 0;
		}
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return baseItemId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IslandGridView gridView = (IslandGridView) convertView;
		if (gridView == null) {
			// The cross bitmap is set only when a view is first inflated; a reused convertView
			// keeps the one it already has.
			gridView = (IslandGridView) inflater.inflate(R.layout.grid_button_layout, null);
			gridView.setCrossBitmap(bitmapManager.getSurrenderBitmap());
		}

        int labelPosition = 0;
		// A blank cell clears its text, state, image and background, so a reused view that showed
		// an island now shows nothing.
		if (position == 0 || position == 4 || position == 25 || position >= 29) {
			labelPosition = 0;
			
			TextView textView = (TextView) gridView.findViewById(R.id.icon_text);
	        textView.setText("");
	        gridView.setIslandState(null);
	        ImageView imageView = (ImageView) gridView.findViewById(R.id.icon_image);
	        imageView.setImageBitmap(null);
	        gridView.setBackgroundDrawable(null);
		} else {
			gridView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.grid_button_background));
			// Skips the blank cells before this one: cells 1-3 give labels 0-2, cells 5-24 give
			// 3-22, and cells 26-28 give 23-25. For example, cell 10 gives label 8 and island
			// firstIsland+8.
			if (position-4 <= 0) {
				labelPosition = 0 + position-1; // start from zero
			} else {
				if (position<=24) {
					labelPosition = 0 + position-2; // start from zero
				} else if (position >= 29) {
					labelPosition = 0;
				} else {
					labelPosition = 0 + position-3;
				}
			}
	        TextView textView = (TextView) gridView.findViewById(R.id.icon_text);
	        textView.setText(labels[labelPosition]);
	        ImageView imageView = (ImageView) gridView.findViewById(R.id.icon_image);
	        
	        gridView.setIslandIndex(firstIsland+labelPosition);
	        Bitmap bitmap = bitmapManager.getIslandBitmap(firstIsland+labelPosition);
	        // An island with no loaded bitmap hides the whole cell but keeps its place in the
	        // grid.
	        if (bitmap == null) {
	        	gridView.setVisibility(View.INVISIBLE);
	        } else {
	        	gridView.setVisibility(View.VISIBLE);
	        }
	        gridView.setIslandState(bitmapManager.getIslandState(firstIsland+labelPosition));
	        imageView.setImageBitmap(bitmap);
		}
        // use gridView as container
        return gridView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Cells 0, 4 and 25 are the blank cells that getView leaves empty, so they are not enabled
		// as items.
		return !(position == 0 || position == 4 || position == 25 || position == 29);
	}
	
}
