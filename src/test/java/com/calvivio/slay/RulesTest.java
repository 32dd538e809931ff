/*
 * Exercises the game rules directly on Game, with no screen, and makes one round trip through
 * DatabaseService. The rules covered are captures, merging men, castles, trees, income, upkeep,
 * bankruptcy, undo, victory claims, island generation and island names. Most tests start from
 * board(), which clears a new island to water, lays out the six hexes, rebuilds territories and
 * selects territory A, whose capital holds 50 coins. The assertion messages read hex types as 5
 * for a capital, 8 for a castle, 10 to 13 for men of levels 1 to 4, 3 and 4 for trees, and 9 for a
 * grave.
 */
package com.calvivio.slay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.calvivio.slay.Game.Game;
import com.calvivio.slay.Game.HexagonModel;
import com.calvivio.slay.Game.Useful;
import com.calvivio.slay.state.GameSettings;
import com.calvivio.slay.state.NameGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

/**
 * The rules the jobs rest on, on a small board: territory A of player 0 at hexes 360, 395, 430 and
 * territory B of player 1 beside it at 378, 413, 448.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * One Game per test, since JUnit builds a new instance of the class for each test method.
	 */
	Game game = new Game();
	HexagonModel[] hexes;

	void board() {
		game.newGame(0, 0);
		hexes = game.getHexes();
		for (HexagonModel hex : hexes)
			hex.type = 0;
		for (int hex : new int[] { 360, 395, 430, 378, 413, 448 }) {
			hexes[hex].type = 1;
			// 360, 395 and 430 leave remainder 10 when divided by 35 and go to player 0. 378, 413
			// and 448 leave 28 and go to player 1.
			hexes[hex].armies = hex % 35 < 18 ? 0 : 1;
		}
		game.rebuildTerritories();
		// Set after rebuildTerritories, which makes 395 a capital. Its territoryId is the coin
		// count the selected territory spends.
		hexes[395].territoryId = 50;
		game.trySelectTerritory(360, -1);
	}

	@Test
	public void aManCapturesOnlyWhatHeIsStrongerThan() {
		board();
		assertEquals(5, hexes[395].type);
		assertEquals(5, hexes[413].type);
		// raiseLevel puts a level 1 man in hand for 10 coins.
		game.raiseLevel();
		assertFalse("a capital beside it defends at level 1", game.isValidAttackTarget(378));
		game.onHexClicked(378, -1);
		assertEquals(1, hexes[378].armies);
		// A second raiseLevel lifts him to level 2, and after the capture 50 - 20 = 30 coins
		// remain.
		game.raiseLevel();
		assertTrue(game.isValidAttackTarget(378));
		game.onHexClicked(378, -1);
		assertEquals(0, hexes[378].armies);
		assertEquals(11, hexes[378].type);
		assertEquals(30, game.getSelectedCoins());
	}

	@Test
	public void menMergeUpToLevelFourClearTreesAndCastlesGoOnOwnFreeLand() {
		board();
		// 100 coins, and 360 holds a level 3 man.
		hexes[395].territoryId = 100;
		hexes[360].type = 12;
		// Three raiseLevel calls put a level 3 man in hand as pending action 12. Adding him to the
		// level 3 man on 360 would pass level 4.
		game.raiseLevel();
		game.raiseLevel();
		game.raiseLevel();
		game.onHexClicked(360, -1);
		assertEquals("level 3 on level 3 is refused", 12, hexes[360].type);
		assertEquals(12, game.getPendingAction());
		// The level 1 man on 360 plus the level 3 man in hand make level 4.
		hexes[360].type = 10;
		game.onHexClicked(360, -1);
		assertEquals(13, hexes[360].type);

		game.buyCastle();
		// A castle can't go on player 1's hex 378, only on the player's own free land at 430.
		game.onHexClicked(378, -1);
		assertEquals(1, hexes[378].type);
		game.onHexClicked(430, -1);
		assertEquals(8, hexes[430].type);
		assertEquals(100 - 30 - 15, game.getSelectedCoins());

		hexes[360].type = 3;
		game.raiseLevel();
		game.onHexClicked(360, -1);
		assertEquals("a man clears a tree", 10, hexes[360].type);
		assertTrue("and has moved", hexes[360].highlighted);
	}

	@Test
	public void incomeUpkeepAndBankruptcy() {
		board();
		// Income is counted from zero coins, so the result is income less upkeep alone.
		hexes[395].territoryId = 0;
		hexes[360].type = 10;
		game.collectIncome();
		assertEquals("three hexes less a level 1 man's upkeep", 1, hexes[395].territoryId);
		hexes[360].type = 12;
		// The territory's 1 coin plus its income can't pay for a level 3 man. He becomes a grave
		// on 360, and the coins fall to 0.
		game.collectIncome();
		assertEquals(9, hexes[360].type);
		assertEquals(0, hexes[395].territoryId);

		game.refreshHexStates();
		assertEquals("a grave by the sea grows a palm", 4, hexes[360].type);
		hexes[430].type = 3;
		hexes[413].type = 3;
		// 448 becomes player 0's free land, and rebuildTerritories is needed because its owner
		// changed.
		hexes[448].armies = 0;
		hexes[448].type = 1;
		game.rebuildTerritories();
		game.refreshHexStates();
		assertEquals("free land between two pines grows one", 3, hexes[448].type);
	}

	@Test
	public void undoAndUndoAllReturnToEarlierStates() {
		board();
		// The checkpoint is the state restoreCheckpoint (undo all) returns to, while saveUndoState
		// records the single step that undo goes back to.
		game.saveCheckpoint();
		game.saveUndoState();
		game.raiseLevel();
		game.onHexClicked(430, -1);
		assertEquals(10, hexes[430].type);
		game.undo();
		assertEquals(1, game.getHexType(430));
		// The undone man is back in hand as pending action 10. Placing him on 360 and then undoing
		// all returns 360, the hand and the 50 coins.
		assertEquals(10, game.getPendingAction());
		game.onHexClicked(360, -1);
		game.restoreCheckpoint();
		assertEquals(1, game.getHexType(360));
		assertEquals(0, game.getPendingAction());
		assertEquals(50, game.getSelectedCoins());
		game.raiseLevel();
		game.onHexClicked(430, -1);
		game.restoreCheckpoint();
		assertEquals("the checkpoint holds for a second undo all", 1, game.getHexType(430));
		assertEquals(50, game.getSelectedCoins());
	}

	@Test
	public void aLargeSeedsNameFollowsItsSeed() {
		StringBuilder name = new StringBuilder();
		NameGenerator.generateName(218753, name);
		// The product is 2,147,498,201, above Integer.MAX_VALUE, so the expected name follows the
		// full product rather than a 32-bit wrap of it.
		assertEquals("218753 * 9817 ends in 1, the second vowel", "Re", name.substring(0, 2));
	}

	@Test
	public void victoryCanBeClaimedOnlyWithMoreThanThreeTimesTheLand() {
		board();
		assertFalse(game.canClaimVictory());
		// Six more land hexes for player 0 give 9 against player 1's 3, exactly three times as
		// many, which is not enough. A tenth hex at 115 passes that.
		for (int hex : new int[] { 325, 290, 255, 220, 185, 150 }) {
			hexes[hex].type = 1;
			hexes[hex].armies = 0;
		}
		assertFalse("9 hexes against 3", game.canClaimVictory());
		hexes[115].type = 1;
		hexes[115].armies = 0;
		assertTrue("10 hexes against 3", game.canClaimVictory());
		assertFalse(game.isGameOver());
		// Winning is claimed here, which ends the game.
		game.conquerAll(0);
		assertTrue(game.isGameOver());
		assertFalse(game.isOngoing());
	}

	@Test
	public void islandsGrowWithTheirSeedAndAreRingedByWater() {
		int[] land = new int[2];
		// Seeds 0 and 400 map to land[0] and land[1] through seed / 400.
		for (int seed : new int[] { 0, 400 }) {
			Game island = new Game();
			island.newGame(seed, 0);
			for (int i = 0; i < 840; i++) {
				if (island.getHexType(i) == 0)
					continue;
				land[seed / 400]++;
				// For both seeds, all land lies on rows 1 to 22, and every owner is in 0 to 5.
				assertTrue(Useful.getRow(i) > 0 && Useful.getRow(i) < 23);
				assertTrue(island.getHexOwner(i) >= 0 && island.getHexOwner(i) < 6);
			}
		}
		// Seed 0 has at least 160 land hexes, and seed 400 has more.
		assertTrue(land[0] >= 160 && land[0] < land[1]);
	}

	@Test
	public void theDatabaseServiceSavesAndLoadsGamesStatesAndThumbnails() {
		// Host.bindDatabase points DatabasePaths at the test machine's database folder and creates
		// the service.
		ServiceController<DatabaseService> controller = Host.bindDatabase();
		DatabaseService service = controller.get();
		// Nothing is saved for seed 42 yet, so both loads return null.
		assertNull(service.loadGame(42));
		assertNull(service.loadSettings(42));

		game.newGame(42, 1);
		game.startGame();
		game.setRound(5);
		GameSettings record = new GameSettings();
		record.setSeed(42);
		record.setHighScore(9);
		// Six 42 by 38 bitmaps, one for each owner index 0 to 5, because saveGame looks them up by
		// owner. Only owner 0's bitmap is red.
		ArrayList<Bitmap> colours = new ArrayList<Bitmap>();
		for (int owner = 0; owner < 6; owner++)
			colours.add(Bitmap.createBitmap(42, 38, Bitmap.Config.ARGB_8888));
		colours.get(0).eraseColor(Color.RED);
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		service.saveGame(42, game, record, colours, metrics);
		// Saving again with high score 7 replaces the first save: the loaded state has 7, and each
		// table holds one row.
		record.setHighScore(7);
		service.saveGame(42, game, record, colours, metrics);

		Game loaded = service.loadGame(42);
		assertEquals(42, loaded.getSeed());
		assertEquals(5, loaded.getRound());
		for (int i = 0; i < 840; i++) {
			assertEquals(game.getHexType(i), loaded.getHexType(i));
			assertEquals(game.getHexOwner(i), loaded.getHexOwner(i));
		}
		assertEquals(7, service.loadSettings(42).getHighScore());
		assertEquals(1, DatabaseUtils.queryNumEntries(service.helper.getDatabase(), "ISLAND_STATE"));
		assertEquals(1, DatabaseUtils.queryNumEntries(service.helper.getDatabase(), "GAME_STATE"));

		ArrayList<Integer> key = new ArrayList<Integer>();
		key.add(42);
		Bitmap thumbnail = service.getIslandBitmaps(key).get(42);
		// The thumbnail is 50dp wide, which is 50 px at the test's density.
		assertEquals(50, thumbnail.getWidth());
		boolean red = false;
		for (int x = 0; x < 50; x++)
			for (int y = 0; y < 50; y++)
				red |= Color.red(thumbnail.getPixel(x, y)) > 100;
		assertTrue("the human's land shows in the thumbnail", red);
		// Destroying the service closes its database helper.
		controller.destroy();
	}
}
