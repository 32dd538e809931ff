/*
 * Application singleton that loads the island seeds when the process starts and returns them by
 * island index. instance is set in the constructor, so getInstance returns null only before the
 * application object has been created.
 */
package com.calvivio.slay;

import android.app.Application;

import com.calvivio.slay.state.AssetLoader;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Holds one seed per island, 468 in all, read once at startup from the difficulty.txt asset,
 * one integer per line.
 */
public class SlayApplication extends Application {
	
	
	private int[] seeds = new int[468];
	
	private void loadSeeds() {
		
		InputStream is = AssetLoader.openAsset(this, "difficulty.txt");
		DataInputStream in = new DataInputStream(is);

		// Any read or parse failure, such as a missing line, stops the loop without an error; the
		// remaining entries stay 0.
		try
		{
			for (int i = 0; i < 468; i++)
			{
				String line = in.readLine();
				seeds[i] = Integer.parseInt(line);
			}
		} catch(Exception ex){
		} finally {
			try { in.close(); is.close(); } catch(Exception ex) {}
		}

	}

	static SlayApplication instance;
	
	public SlayApplication() { instance = this; }
	
	public static SlayApplication getInstance() { return instance; }
	
	/**
	 * Returns -1 for any index outside 0 to 467. For example, getSeed(468) returns -1.
	 */
	public int getSeed(int islandIndex) {
		for (int i = 0; i < 468; i++)
		{
			if (i == islandIndex)
			{
				return seeds[i];
			}				
		}
		return -1;
	
}

	@Override
	public void onCreate() {
		super.onCreate();

		// Seeds are loaded before any activity can call getSeed.
		loadSeeds();

	}
}
