package com.calvivio.slay.state;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {
	
	/**
	 * Shared by all calls; only decodeResource passes these options.
	 */
	private static BitmapFactory.Options decodeOptions;
	
	static {
		decodeOptions = new BitmapFactory.Options();
		// Asks for 16-bit ARGB_4444 pixels, half the memory of ARGB_8888, at the cost of colour
		// depth.
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
	}
	
	/**
	 * Decodes a bitmap from a resource stream.
	 * 
	 * @param context
	 *            the context, may be
	 *            <code>null</code> to silently return <code>null</code>.
	 * @param resId
	 *            the resource ID.
	 * @return the decoded bitmap or <code>null</code>.
	 */
	public static Bitmap decodeResource(final Context context, final int resId) {
		Bitmap r = null;
		if (null != context) {
			final InputStream is = context.getResources().openRawResource(resId);
			try {
				r = BitmapFactory.decodeStream(is, null, decodeOptions);
			} finally {
				try {
					is.close();
				} catch (final IOException e) {
				}
			}
		}
		return r;
	}
	
	/**
	 * context must not be null here, unlike in decodeResource; this call decodes with default
	 * options.
	 */
	public static Bitmap decodeAsset(Context context, String asset) throws IOException {
		final InputStream is = context.getAssets().open(asset);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}
	
}
