/*
 * Holds the bitmaps that the game board and the island picker draw. These are eight-frame unit
 * animations for four levels, eight village images, twelve selection overlays, six hexagon tiles
 * picked by colour scheme and texture setting, and per-island preview bitmaps and saved
 * GameSettings read from DatabaseService. loadAllBitmaps fills the board sets, while
 * IslandGridAdapter calls loadIslandBitmaps, loadIslandStates and recycleIslandBitmaps for its
 * page. The array and list getters return the cached fields themselves, so they give null before
 * their loader runs and after onDestroy. Single images such as castle or grave go through
 * getBitmapById on each call.
 */
package com.calvivio.slay.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.calvivio.shared.fragment.BitmapManagerFragment;
import com.calvivio.slay.DatabaseService;
import com.calvivio.slay.R;
import com.calvivio.slay.SettingsStore;
import com.calvivio.slay.SlayApplication;
import com.calvivio.slay.state.GameSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Island bitmaps and states are keyed by SlayApplication.getSeed(index), not by the island
 * index itself. Sprite sets load lazily and stay loaded until onDestroy.
 */
@SuppressLint("UseSparseArrays")
public class SlayBitmapManagerFragment extends BitmapManagerFragment {
	/**
	 * Created by the first loadIslandBitmaps and only grown or pruned after that. It stays null
	 * until then, which getIslandBitmap and recycleIslandBitmaps check.
	 */
	Map<Integer, Bitmap> islandBitmaps;
	/**
	 * The whole map returned by DatabaseService.getIslandStates, fetched once.
	 */
	Map<Integer, GameSettings> islandStates;
	
	/**
	 * Each value is recycled and the map emptied in onDestroy.
	 */
	Map<String, Bitmap> namedBitmaps = new HashMap<String, Bitmap>();
	
	Bitmap backgroundBitmap;
	private ArrayList<Bitmap> hexagonBitmaps;
	private Bitmap[] man1Sprites;
	private Bitmap[] man2Sprites;
	private Bitmap[] man3Sprites;
	private Bitmap[] man4Sprites;
	private Bitmap[] villageSprites;
	private Bitmap[] selectedSprites;
	
	/**
	 * Each level's frames run 0,1,2,3,4,3,2,1, so stepping the frame index from 0 to 7 and
	 * wrapping plays the pose forward and back without a jump. A set is filled only while its
	 * field is null, so repeated calls reuse what is already loaded.
	 */
	private void loadManSprites() {
		if (man1Sprites == null) {
			man1Sprites = new Bitmap[8];
			man1Sprites[0] = getBitmapById(R.drawable.man00);
			man1Sprites[1] = getBitmapById(R.drawable.man01);
			man1Sprites[2] = getBitmapById(R.drawable.man02);
			man1Sprites[3] = getBitmapById(R.drawable.man03);
			man1Sprites[4] = getBitmapById(R.drawable.man04);
			man1Sprites[5] = getBitmapById(R.drawable.man03);
			man1Sprites[6] = getBitmapById(R.drawable.man02);
			man1Sprites[7] = getBitmapById(R.drawable.man01);
		}
		
		if (man2Sprites == null) {
			man2Sprites = new Bitmap[8];
			man2Sprites[0] = getBitmapById(R.drawable.man10);
			man2Sprites[1] = getBitmapById(R.drawable.man11);
			man2Sprites[2] = getBitmapById(R.drawable.man12);
			man2Sprites[3] = getBitmapById(R.drawable.man13);
			man2Sprites[4] = getBitmapById(R.drawable.man14);
			man2Sprites[5] = getBitmapById(R.drawable.man13);
			man2Sprites[6] = getBitmapById(R.drawable.man12);
			man2Sprites[7] = getBitmapById(R.drawable.man11);
		}
		
		if (man3Sprites == null) {
			man3Sprites = new Bitmap[8];
			man3Sprites[0] = getBitmapById(R.drawable.man20);
			man3Sprites[1] = getBitmapById(R.drawable.man21);
			man3Sprites[2] = getBitmapById(R.drawable.man22);
			man3Sprites[3] = getBitmapById(R.drawable.man23);
			man3Sprites[4] = getBitmapById(R.drawable.man24);
			man3Sprites[5] = getBitmapById(R.drawable.man23);
			man3Sprites[6] = getBitmapById(R.drawable.man22);
			man3Sprites[7] = getBitmapById(R.drawable.man21);
		}
		
		if (man4Sprites == null) {
			man4Sprites = new Bitmap[8];
			man4Sprites[0] = getBitmapById(R.drawable.man30);
			man4Sprites[1] = getBitmapById(R.drawable.man31);
			man4Sprites[2] = getBitmapById(R.drawable.man32);
			man4Sprites[3] = getBitmapById(R.drawable.man33);
			man4Sprites[4] = getBitmapById(R.drawable.man34);
			man4Sprites[5] = getBitmapById(R.drawable.man33);
			man4Sprites[6] = getBitmapById(R.drawable.man32);
			man4Sprites[7] = getBitmapById(R.drawable.man31);
		}
	}
	
	/**
	 * Eight distinct images, one for each index 0 to 7, loaded once.
	 */
	private void loadVillageSprites() {
		if (villageSprites == null) {
			villageSprites = new Bitmap[8];
			villageSprites[0] = getBitmapById(R.drawable.village);
			villageSprites[1] = getBitmapById(R.drawable.village1);
			villageSprites[2] = getBitmapById(R.drawable.village2);
			villageSprites[3] = getBitmapById(R.drawable.village3);
			villageSprites[4] = getBitmapById(R.drawable.village4);
			villageSprites[5] = getBitmapById(R.drawable.village5);
			villageSprites[6] = getBitmapById(R.drawable.village6);
			villageSprites[7] = getBitmapById(R.drawable.village7);
		}
		
	}
	
	/**
	 * Indexes 0 to 5 hold selected0 to selected5 and indexes 6 to 11 hold the bw counterparts, so
	 * getSelectedBitmap(8) returns selectedbw2.
	 */
	private void loadSelectedSprites() {
		if (selectedSprites == null) {
			selectedSprites = new Bitmap[12];
			selectedSprites[0] = getBitmapById(R.drawable.selected0);
			selectedSprites[1] = getBitmapById(R.drawable.selected1);
			selectedSprites[2] = getBitmapById(R.drawable.selected2);
			selectedSprites[3] = getBitmapById(R.drawable.selected3);
			selectedSprites[4] = getBitmapById(R.drawable.selected4);
			selectedSprites[5] = getBitmapById(R.drawable.selected5);
			selectedSprites[6] = getBitmapById(R.drawable.selectedbw0);
			selectedSprites[7] = getBitmapById(R.drawable.selectedbw1);
			selectedSprites[8] = getBitmapById(R.drawable.selectedbw2);
			selectedSprites[9] = getBitmapById(R.drawable.selectedbw3);
			selectedSprites[10] = getBitmapById(R.drawable.selectedbw4);
			selectedSprites[11] = getBitmapById(R.drawable.selectedbw5);
		}
	}
	
	/**
	 * Level 1..4 and frame 0..7 only. Any other level returns null. This needs
	 * loadManSprites to have run, or the array access throws.
	 */
	public Bitmap getSprite(int level, int frame) {
		Bitmap sprite = null;
		switch (level) {
			case 1: {
				// A frame outside 0 to 7 throws ArrayIndexOutOfBoundsException rather than
				// returning null.
				sprite = man1Sprites[frame];
				break;
			}
			case 2: {
				sprite = man2Sprites[frame];
				break;
			}
			case 3: {
				sprite = man3Sprites[frame];
				break;
			}
			case 4: {
				sprite = man4Sprites[frame];
				break;
			}
		}
		return sprite;
	}
	
	@Override
	protected void recycleBitmaps() {
		super.recycleBitmaps();
		
	}


	@SuppressLint("UseSparseArrays")
	public void loadIslandBitmaps(int firstIsland, int endIsland, DatabaseService databaseService) {
		// With no service the map stays as it was, and callers then get null bitmaps.
		if (databaseService == null) {
			return;
		}
		if (islandBitmaps == null) {
			islandBitmaps = new HashMap<Integer, Bitmap>();
		}
		// The keys are the seeds for indexes firstIsland to endIsland-1, for example 26 ids for
		// one adapter page.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = firstIsland; i < endIsland; i++) {
			Integer islandId = SlayApplication.getInstance().getSeed(i);
			ids.add(islandId);
		}
		Map<Integer, Bitmap> resultMap = databaseService.getIslandBitmaps(ids);
		// putAll adds new seeds and replaces any entry with the same seed, leaving other pages'
		// entries in place.
		islandBitmaps.putAll(resultMap);
	}
	
	public void loadIslandStates(DatabaseService databaseService) {
		if (databaseService == null) {
			return;
		}
		// States for all islands come in one call, so only the first call with a service fetches
		// them; later calls keep that map.
		if (islandStates == null) {
			islandStates = databaseService.getIslandStates();
		}
	}
	
	/**
	 * Valid only after loadHexagonBitmaps has run, with index 0 to 5 after one load.
	 */
	public Bitmap getHexagonBitmap(int index) {
		return hexagonBitmaps.get(index);
	}
	
	public void loadHexagonBitmaps() {
		// Each call appends six more entries to the existing list. Indexes 0 to 5 show a new set
		// only if clearHexagonBitmaps runs before the reload.
		if (hexagonBitmaps == null) {
			hexagonBitmaps = new ArrayList<Bitmap>();
		}
		
		SettingsStore settingsStore = new SettingsStore(getActivity());
		int colorScheme = settingsStore.getColorScheme();
		boolean textureEnabled = settingsStore.getBoolean("USER_SETTINGS_TEXTURED_HEXAGONS");
		String fileName = null;
		// One tile for each index 0 to 5, with the scheme and texture flag picking the file name.
		// For example, scheme 1 with texture on and i=2 gives hexagon_pastel2.png.
		for (int i = 0; i < 6; i++) {
			switch (colorScheme) {
				case 0: //normal
					if (textureEnabled) {
						fileName = String.format("hexagon%d.png", i);
					} else {
						fileName = String.format("hexagon%dplain.png", i);
					}
					break;
				case 1: //pastel
					if (textureEnabled) {
						fileName = String.format("hexagon_pastel%d.png", i);
					} else {
						fileName = String.format("hexagon_pastel%dplain.png", i);
					}
					break;
				case 2: //rainbow
					if (textureEnabled) {
						fileName = String.format("hexagon_rainbow%d.png", i);
					} else {
						fileName = String.format("hexagon_rainbow%dplain.png", i);
					}
					break;
				case 3: //black and white
					if (textureEnabled) {
						fileName = String.format("hexagon_bw%d.png", i);
					} else {
						fileName = String.format("hexagon_bw%dplain.png", i);
					}
					break;
			}
			hexagonBitmaps.add(getBitmapByName(fileName));
		}
	}

	/**
	 * The range uses the same getSeed keys as loadIslandBitmaps. Removing each entry makes a
	 * later load fetch it again, and recycled bitmaps must not be drawn afterwards.
	 */
	public void recycleIslandBitmaps(int firstIsland, int endIsland) {
		for (int i = firstIsland; i < endIsland; i++) {
			Integer islandId = SlayApplication.getInstance().getSeed(i);
			if (islandBitmaps != null) {
				Bitmap bitmap = islandBitmaps.get(islandId);
				if (bitmap != null) {
					bitmap.recycle();
					islandBitmaps.remove(islandId);
				}
			}
		}
	}
	
	public Bitmap getSelectedBitmap(final int direction) {
		return selectedSprites[direction];
	}

	/**
	 * Loads the board sets. Every loader except loadHexagonBitmaps skips sets that are already
	 * loaded.
	 */
	public void loadAllBitmaps() {
		loadHexagonBitmaps();
		loadManSprites();
		loadSelectedSprites();
		loadVillageSprites();
	}

	public Bitmap getCastleBitmap() {
		return getBitmapById(R.drawable.castle);
	}
	
	/**
	 * Returns the cached array itself for levels 1 to 4, and null for any other level or before
	 * loadManSprites.
	 */
	public Bitmap[] getManSprites(int level) {
		Bitmap[] spriteSet = null;
		switch (level) {
			case 1: {
				spriteSet = man1Sprites;
				break;
			}
			case 2: {
				spriteSet = man2Sprites;
				break;
			}
			case 3: {
				spriteSet = man3Sprites;
				break;
			}
			case 4: {
				spriteSet = man4Sprites;
				break;
			}
		}
		return spriteSet;
	}

	public Bitmap getBackgroundBitmap() {
		return getBitmapById(R.drawable.slay_game_background);
	}

	public Bitmap getIslandBitmap(int islandIndex) {
		if (islandBitmaps == null) {
			return null;
		}
		// The index is turned into its seed, the same key loadIslandBitmaps stored under, so an
		// unloaded or recycled island gives null.
		Integer id = SlayApplication.getInstance().getSeed(islandIndex);
		return islandBitmaps.get(id);
	}

	public Bitmap getShadowBitmap() {
		return getBitmapById(R.drawable.hexagon_shadow);
	}

	public GameSettings getIslandState(int i) {
		if (islandStates == null) {
			return null;
		}

		// Looked up by seed like the bitmaps. Returns null when states are not loaded or the seed
		// has no saved state.
		int islandId = SlayApplication.getInstance().getSeed(i);
		return islandStates.get(islandId);
	}

	public Bitmap getAttackableBitmap() {
		return getBitmapById(R.drawable.attackable);
	}

	public Bitmap[] getVillageSprites() {
		return villageSprites;
	}

	public Bitmap getGraveBitmap() {
		return getBitmapById(R.drawable.grave);
	}

	public Bitmap getSurrenderBitmap() {
		return getBitmapById(R.drawable.surrender);
	}

	public Bitmap getPineBitmap() {
		return getBitmapById(R.drawable.pine);
	}

	public Bitmap getPalmBitmap() {
		return getBitmapById(R.drawable.palm);
	}

	public Bitmap getOiBitmap() {
		return getBitmapById(R.drawable.oi);
	}

	/**
	 * Needs the list created by loadHexagonBitmaps, or this throws NullPointerException.
	 */
	public void clearHexagonBitmaps() {
		hexagonBitmaps.clear();
	}

	public ArrayList<Bitmap> getHexagonBitmaps() {
		return hexagonBitmaps;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The field is cleared after recycling so the same bitmap is not recycled twice.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		
		// Every cached named bitmap is recycled before the map is emptied, so none can be drawn
		// afterwards.
		for (Map.Entry<String, Bitmap> entry : namedBitmaps.entrySet()) {
			entry.getValue().recycle();
		}
		namedBitmaps.clear();
		
		// Each array has its slots nulled before the fields are dropped, so an array a caller got
		// from getManSprites or getVillageSprites holds only nulls afterwards. A later
		// loadAllBitmaps builds fresh arrays, because the fields are null.
		if (man1Sprites != null) {
			for (int i = 0; i < man1Sprites.length; i++) {
				man1Sprites[i] = null;
			}
		}
		if (man2Sprites != null) {
			for (int i = 0; i < man2Sprites.length; i++) {
				man2Sprites[i] = null;
			}
		}
		if (man3Sprites != null) {
			for (int i = 0; i < man3Sprites.length; i++) {
				man3Sprites[i] = null;
			}
		}
		if (man4Sprites != null) {
			for (int i = 0; i < man4Sprites.length; i++) {
				man4Sprites[i] = null;
			}
		}
		if (villageSprites != null) {
			for (int i = 0; i < villageSprites.length; i++) {
				villageSprites[i] = null;
			}
		}
		if (selectedSprites != null) {
			for (int i = 0; i < selectedSprites.length; i++) {
				selectedSprites[i] = null;
			}
		}
		man1Sprites = null;
		man2Sprites = null;
		man3Sprites = null;
		man4Sprites = null;
		villageSprites = null;
		selectedSprites = null;
	}
	
}
