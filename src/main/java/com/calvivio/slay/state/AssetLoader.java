/*
 * Opens an asset by name, returning null when the name is not among the root asset entries or any
 * error occurs.
 */
package com.calvivio.slay.state;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.Arrays;

public class AssetLoader{
    public static InputStream openAsset(Context c, String path){
        InputStream is = null;
		AssetManager am = c.getAssets();
		try
		{
			String[] list = am.list("");
			// binarySearch needs the sorted order.
			Arrays.sort(list);
			if(Arrays.binarySearch(list, path) >= 0){
				is = am.open(path);
			}
			
		}
		catch (Exception e) {}
		return is;
    }
}
