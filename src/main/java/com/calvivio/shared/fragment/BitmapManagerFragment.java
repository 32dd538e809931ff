package com.calvivio.shared.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calvivio.slay.state.BitmapLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Caches decoded bitmaps by resource id and by asset name. The fragment is retained across
 * configuration changes, so the caches outlive each activity instance. Everything cached is
 * recycled in onDestroy.
 */
public class BitmapManagerFragment extends Fragment {

	protected Map<String, Bitmap> bitmapsByName;
	HashMap<Integer, Bitmap> bitmapsById;

	/**
	 * Returns the bitmap for a resource id, decoding and caching it on first use.
	 * 
	 * @param resourceId
	 * @return the bitmap
	 */
	public Bitmap getBitmapById(int resourceId) {
		// The maps are created lazily, and recycleBitmaps sets them back to null, so they are
		// rebuilt on next use.
		if (bitmapsById == null)
			bitmapsById = new HashMap<Integer, Bitmap>();
		Bitmap bitmap = bitmapsById.get(resourceId);
		if (bitmap == null) {
			bitmap = BitmapLoader.decodeResource(getActivity(), resourceId);
			bitmapsById.put(resourceId, bitmap);
		}
		return bitmap;
	}

	/**
	 * Returns the bitmap for an asset name, decoding and caching it on first use.
	 * 
	 * @param assetName
	 * @return the bitmap, or null if it could not be decoded
	 */
	public Bitmap getBitmapByName(String assetName) {
		if (bitmapsByName == null)
			bitmapsByName = new HashMap<String, Bitmap>();
		Bitmap bitmap = bitmapsByName.get(assetName);
		if (bitmap == null) {
			try {
				bitmap = BitmapLoader.decodeAsset(getActivity(), assetName);
			} catch (Exception e) {
				// A failed decode returns null without caching, so the next call tries again.
				return bitmap;
			}
			try {
				bitmapsByName.put(assetName, bitmap);
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	/** Recycles and drops all cached bitmaps. */
	protected void recycleBitmaps() {
		if (bitmapsById != null) {
			Iterator<Entry<Integer, Bitmap>> iter = bitmapsById.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Entry<Integer, Bitmap> entry = iter.next();
				// Every caller shares the same cached Bitmap, so recycling here invalidates
				// bitmaps handed out earlier.
				entry.getValue().recycle();
			}

			bitmapsById.clear();
			bitmapsById = null;
		}

		if (bitmapsByName != null) {
			Iterator<Entry<String, Bitmap>> iter = bitmapsByName.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Entry<String, Bitmap> entry = iter.next();
				entry.getValue().recycle();
			}

			bitmapsByName.clear();
			bitmapsByName = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		recycleBitmaps();
	}

}
