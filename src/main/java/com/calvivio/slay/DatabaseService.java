/*
 * Keeps one SQLite helper open for the service's lifetime, opened in onCreate and closed in
 * onDestroy, and routes loads and saves through a GameStore built on it. saveGame writes the game,
 * then the island state when one is given, then a thumbnail drawn from the board's land hexes. The
 * load methods look entries up by seed.
 */
package com.calvivio.slay;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.calvivio.slay.Game.Game;
import com.calvivio.slay.Game.Useful;
import com.calvivio.slay.save.GameState;
import com.calvivio.slay.state.GameSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Owns the SlayPersistance database and hands itself to bound clients through DatabaseBinder.
 * Games, island states and thumbnails are all keyed by the island's seed.
 */
public class DatabaseService extends Service {

	/**
	 * Three tables, each carrying ISLAND_INDEX beside its payload; the helper receives them
	 * together with version 1.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE GAME_STATE (ISLAND_INDEX INTEGER, GAME_DAY INTEGER, GAME_DATA BLOB)",
		"CREATE TABLE ISLAND_STATE (ISLAND_INDEX INTEGER, ISLAND_BYTES BLOB)",
		"CREATE TABLE THUMBNAIL_STATE (ISLAND_INDEX INTEGER, BITMAP_BYES BLOB)" };

	SlayDatabaseHelper helper;
	GameStore store;

	@Override
	public void onCreate() {
		super.onCreate();
		helper = new SlayDatabaseHelper(this, "SlayPersistance", null, 1, SCHEMA);
		// prepare and open run before GameStore is built, so the store is handed a helper that has
		// already been opened.
		helper.prepare();
		helper.open();
		store = new GameStore(this, helper);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new DatabaseBinder(this);
	}

	@Override
	public void onDestroy() {
		helper.close();
		super.onDestroy();
	}

	public Map<Integer, Bitmap> getIslandBitmaps(ArrayList<Integer> ids) {
		return store.loadThumbnails(ids);
	}

	public HashMap<Integer, GameSettings> getIslandStates() {
		return store.loadIslandStates();
	}

	public Game loadGame(int seed) {
		return store.loadGame("GAME_STATE", seed);
	}

	/**
	 * Loads every island state and picks one. HashMap.get gives null when no state was saved for
	 * this seed, as the database test expects for seed 42.
	 */
	public GameSettings loadSettings(int seed) {
		return store.loadIslandStates().get(seed);
	}

	/**
	 * The thumbnail is the board's land hexes, one hexagon bitmap per owner, scaled to a 50dp grid
	 * cell.
	 */
	public void saveGame(int seed, Game game, GameSettings settings, ArrayList<Bitmap> hexagonBitmaps, DisplayMetrics metrics) {
		store.saveGame("GAME_STATE", new GameState(game));
		// A null settings skips the island state, so only the game and the thumbnail are saved.
		if (settings != null)
			store.saveIslandState("ISLAND_STATE", settings);

		Bitmap board = Bitmap.createBitmap(1280, 1138, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(board);
		Point point = new Point();
		for (int i = 0; i < 840; i++) {
			if (game.getHexType(i) != 0) {
				Useful.hexToPoint(i, point);
				// hexagonBitmaps is indexed by owner, so it needs an entry for each owner number
				// on the board; the database test passes six.
				canvas.drawBitmap(hexagonBitmaps.get(game.getHexOwner(i)), point.x, point.y, null);
			}
		}
		// 50dp converted to pixels: at density 2.0, cell is 100. The 1280 by 1138 board is
		// squeezed into that square, not cropped.
		int cell = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metrics);
		store.saveThumbnail("THUMBNAIL_STATE", seed, Bitmap.createScaledBitmap(board, cell, cell, true));
		// Only the scaled copy is stored, so the full-size board's pixels are released here.
		board.recycle();
	}
}
