/*
 * Drives the app end to end under Robolectric. Each test binds the real DatabaseService, launches
 * the island screen, taps the first island on page 0 and works on the SlayActivity game it opens
 * through touches, button clicks, dialog answers and preference changes. Helpers read the board
 * through the hexes array, where the armies field serves as the owner index. Several tests write
 * to that array directly to set up a position before acting. The main looper is advanced by hand
 * through Host.idle, so timed work such as computer turns runs only when a test idles.
 */
package com.calvivio.slay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivio.slay.Game.Game;
import com.calvivio.slay.Game.HexagonModel;
import com.calvivio.slay.Game.Useful;
import com.calvivio.slay.view.IslandGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Plays island "Abab" (page 0, first cell, seed 0) from the island screen, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

	/**
	 * Kept so stopDatabase can destroy the service after each test, which closes its database
	 * helper.
	 */
	ServiceController<DatabaseService> database;
	/**
	 * Reassigned by backToIslands when the island screen is launched again.
	 */
	ActivityController<IslandActivity> islands;
	ActivityController<SlayActivity> play;
	SlayActivity screen;
	Game game;
	HexagonModel[] hexes;

	@Before
	public void startIsland() {
		// Bound before launching, so that any bindService made by the screens receives this
		// service's binder.
		database = Host.bindDatabase();
		islands = Host.launch();
		// Page 0, grid position 1: position 0 is an empty cell and position 1 holds Abab.
		play = Host.startGame(islands.get(), 0, 1);
		screen = play.get();
		game = Host.game(screen);
		hexes = game.getHexes();
	}

	@After
	public void stopDatabase() {
		database.destroy();
	}

	/** The capital of the human's largest territory. */
	int largestCapital() {
		// Among player 0's type 5 hexes, keeps the one with the highest column. Ties keep the
		// lower index, and the result is -1 if player 0 has none.
		int best = -1;
		for (int i = 0; i < 840; i++)
			if (hexes[i].armies == 0 && hexes[i].type == 5 && (best < 0 || hexes[i].column > hexes[best].column))
				best = i;
		return best;
	}

	/** A hex of the capital's territory that is free land, or an undefended enemy hex beside it. */
	int hexNear(int capital, boolean enemy) {
		// The index range leaves 35 entries at each end, which keeps i + offset inside the
		// 840-entry array for offsets no larger than 35. The method returns the first neighbour n
		// of any hex i on the capital's row that is type 1 and not the capital. With enemy set, n
		// must have a non-zero owner and not be defended; otherwise n must lie on the capital's
		// row as well.
		for (int i = 35; i < 805; i++) {
			for (int d = 0; d < 7; d++) {
				int n = i + Game.neighborOffsets[d];
				if (hexes[i].row == hexes[capital].row && hexes[n].type == 1 && n != capital
						&& (enemy ? hexes[n].armies != 0 && !defended(n) : hexes[n].row == hexes[capital].row))
					return n;
			}
		}
		return -1;
	}

	/**
	 * Looks through the seven entries of Game.neighborOffsets for a same-owner hex of type 5, 8 or
	 * 10 and up, which the rules tests treat as capitals, castles and men. hexNear skips any hex
	 * this reports as defended.
	 */
	boolean defended(int hex) {
		for (int d = 0; d < 7; d++) {
			HexagonModel n = hexes[hex + Game.neighborOffsets[d]];
			if (n.armies == hexes[hex].armies && (n.type == 5 || n.type == 8 || n.type >= 10))
				return true;
		}
		return false;
	}

	void buy(boolean castle) {
		View buy = screen.findViewById(R.id.buyView);
		// The buy bar is hit halfway down, at a quarter of its width for a man and at three
		// quarters for a castle; on a bar 800 px wide these are x = 200 and x = 600. A hold time
		// of zero makes the touch a tap.
		Host.touch(buy, buy.getWidth() * (castle ? 3 : 1) / 4, buy.getHeight() / 2, 0);
	}

	void click(int id) {
		// Idling runs whatever the click posted to the main looper before the test goes on.
		screen.findViewById(id).performClick();
		Host.idle(0);
	}

	/** Gives every land hex to player 0 but the listed hexes, which go to player 1. */
	void share(int... enemy) {
		// binarySearch needs enemy sorted in ascending order. Water (type 0) is skipped and trees
		// (types 3 and 4) keep their type. Every other land hex, capitals and men included,
		// becomes type 1 before rebuildTerritories recomputes the territories.
		for (int i = 0; i < 840; i++) {
			if (hexes[i].type == 0)
				continue;
			hexes[i].armies = Arrays.binarySearch(enemy, i) >= 0 ? 1 : 0;
			if (hexes[i].type != 3 && hexes[i].type != 4)
				hexes[i].type = 1;
		}
		game.rebuildTerritories();
	}

	int[] snapshot(Game of) {
		// Types fill entries 0 to 839 and owners fill entries 840 to 1679, so one Arrays.equals
		// compares both; coins and pending actions are not included.
		int[] state = new int[1680];
		for (int i = 0; i < 840; i++) {
			state[i] = of.getHexType(i);
			state[840 + i] = of.getHexOwner(i);
		}
		return state;
	}

	int screenPixel(int hex) {
		Bitmap drawn = Host.draw(screen);
		ImageView board = (ImageView) screen.findViewById(R.id.zoomview);
		Point point = Useful.hexToPoint(hex, new Point());
		// (21, 19) is added to the hex's point as in Host.touchHex, whose comment gives it as the
		// hex centre. The board's image matrix maps it to view coordinates, and the window
		// location turns those into a pixel of the full-screen drawing.
		float[] xy = { point.x + 21, point.y + 19 };
		new Matrix(board.getImageMatrix()).mapPoints(xy);
		int[] at = new int[2];
		board.getLocationInWindow(at);
		return drawn.getPixel(at[0] + (int) xy[0], at[1] + (int) xy[1]);
	}

	/** Leaves the game screen as Android does after it finishes, and opens the island screen it started. */
	IslandActivity backToIslands() {
		// The game screen is expected to have started the island screen itself. The test then
		// tears the game down and launches a fresh island screen, as the launcher would.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(IslandActivity.class.getName(), next.getComponent().getClassName());
		play.pause().stop().destroy();
		islands = Host.launch();
		// Drawing lays the screen out, so the grid cells exist when callers read them.
		Host.draw(islands.get());
		return islands.get();
	}

	IslandGridView firstIsland(IslandActivity screen) {
		// Child 1 of page 0's grid is the Abab cell.
		return (IslandGridView) Host.page(screen, 0).getChildAt(1);
	}

	@Test
	public void tappingAnIslandStartsItsGame() {
		// Abab sits on page 0, so the intent carries island index 0 and difficulty 0, which the
		// map shows as Very Easy.
		assertEquals(0, screen.getIntent().getIntExtra(SlayActivity.ISLAND_INDEX_ARG, -1));
		assertEquals(0, screen.getIntent().getIntExtra(SlayActivity.DIFFICULTY_ARG, -1));
		assertEquals(0, game.getSeed());
		// armies holds the owner here, and a new island is expected to give land to all six
		// players, 0 to 5.
		boolean[] owners = new boolean[6];
		for (int i = 0; i < 840; i++)
			if (hexes[i].type != 0)
				owners[hexes[i].armies] = true;
		assertTrue(Arrays.toString(owners), owners[0] && owners[1] && owners[2] && owners[3] && owners[4] && owners[5]);
		View map = screen.findViewById(R.id.mapView);
		assertEquals(View.VISIBLE, map.getVisibility());
		// leftText and rightText are private fields of the map view, read by reflection.
		assertEquals("Abab", ReflectionHelpers.getField(map, "leftText").toString());
		assertEquals("Very Easy", ReflectionHelpers.getField(map, "rightText"));
		assertEquals("Turn 1", ((TextView) screen.findViewById(R.id.turnView)).getText().toString());
		// Selecting one of the human's capitals brings up the buy bar.
		Host.touchHex(screen, largestCapital(), 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.buyView).getVisibility());
	}

	@Test
	public void aHumanTurnBuysPlacesMergesCapturesAndUndoes() {
		int capital = largestCapital();
		int land = hexNear(capital, false);
		int enemy = hexNear(capital, true);
		int[] turnStart = snapshot(game);
		Host.touchHex(screen, capital, 0);
		// The coins are set on the capital hex's territoryId after selecting, and the assertions
		// read them back live. From 50, each man costs 10 and the castle costs 15, giving 40, then
		// 30, then 15.
		hexes[capital].territoryId = 50;

		buy(false);
		// The level 1 man takes the enemy hex, which becomes owner 0 and type 10.
		Host.touchHex(screen, enemy, 0);
		assertEquals(0, hexes[enemy].armies);
		assertEquals(10, hexes[enemy].type);
		assertEquals(40, game.getSelectedCoins());

		buy(false);
		Host.touchHex(screen, enemy, 0);
		assertEquals("two men merge into a level 2 man", 11, hexes[enemy].type);

		buy(true);
		Host.touchHex(screen, land, 0);
		// The castle goes on the capital row's free land as type 8.
		assertEquals(8, hexes[land].type);
		assertEquals(15, game.getSelectedCoins());

		// Undo takes back only the last placement and returns the castle to hand as the pending
		// action.
		click(R.id.undoButton);
		assertEquals(1, hexes[land].type);
		assertEquals("the castle is back in hand", 8, game.getPendingAction());

		// Undo all returns the type and owner of every hex to turnStart, which was taken before
		// any purchase.
		click(R.id.undoAllButton);
		assertTrue(Arrays.equals(turnStart, snapshot(game)));
	}

	@Test
	public void endingTheTurnWarnsThenLetsTheComputerPlayersMove() {
		// A one-element array lets the anonymous Canvas count calls, because a local int could not
		// be changed from inside it. Both drawText overloads are counted.
		int[] labels = new int[1];
		View button = screen.findViewById(R.id.endTurnButton);
		button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				labels[0]++;
			}

			@Override
			public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
				labels[0]++;
			}
		});
		assertEquals("the button's label is drawn once", 1, labels[0]);
		click(R.id.endTurnButton);
		// The click only raises the warning dialog; confirming it passes the turn.
		Host.answerDialog(screen, DialogInterface.BUTTON_POSITIVE);
		assertNotEquals(0, game.getCurrentPlayer());
		// Allows up to 100 idles of 100 ms, ten seconds of looper time, for the computer players
		// to finish. The loop stops as soon as player 0 is back.
		for (int i = 0; i < 100 && game.getCurrentPlayer() != 0; i++)
			Host.idle(100);
		assertEquals(0, game.getCurrentPlayer());
		// Round 1 is shown as Turn 2, where the label read Turn 1 before the turn ended.
		assertEquals(1, game.getRound());
		assertEquals("Turn 2", ((TextView) screen.findViewById(R.id.turnView)).getText().toString());
	}

	@Test
	public void takingTheLastHexWinsAndAWonIslandAsksBeforeReplaying() {
		int capital = largestCapital();
		// The enemy hex is found before share, which then leaves it as player 1's only hex.
		int enemy = hexNear(capital, true);
		share(enemy);
		Host.touchHex(screen, capital, 0);
		// The coins go on the capital the game selected after share rebuilt the territories. 10 is
		// the price of exactly one man.
		hexes[game.getSelectedCapital()].territoryId = 10;
		buy(false);
		Host.touchHex(screen, enemy, 0);
		// Taking player 1's last hex ends the game at once.
		assertTrue(game.isGameOver());
		Host.answerDialog(screen, DialogInterface.BUTTON_POSITIVE);

		IslandActivity after = backToIslands();
		TextView turns = (TextView) firstIsland(after).findViewById(R.id.day_view);
		assertEquals(View.VISIBLE, turns.getVisibility());
		// After a first-turn win, the cell's day_view is visible and reads 1.
		assertEquals("1", turns.getText().toString());

		// Tapping a won island first asks for confirmation, so no activity starts until the dialog
		// is answered.
		after.onItemClick(null, firstIsland(after), 1, 0);
		assertNull(shadowOf(after).getNextStartedActivity());
		Host.answerDialog(after, DialogInterface.BUTTON_POSITIVE);
		Intent replay = shadowOf(after).getNextStartedActivity();
		// The replay intent tells SlayActivity to overwrite the saved game, and the game it opens
		// is ongoing again.
		assertTrue(replay.getBooleanExtra(SlayActivity.OVERWRITE_GAME_ARG, false));
		assertTrue(Host.game(Host.openGame(replay).get()).isOngoing());
	}

	@Test
	public void theComputerPlayersSurrenderWhenFarBehind() {
		int capital = largestCapital();
		// With player 1 reduced to one hex, confirming the end of the turn ends the game with the
		// human as winner, with no timed idling.
		share(hexNear(capital, true));
		click(R.id.endTurnButton);
		Host.answerDialog(screen, DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isGameOver());
		assertTrue(Host.manager(screen).getGameWon());
		Host.answerDialog(screen, DialogInterface.BUTTON_POSITIVE);
		// A won island shows its day count on the island screen.
		assertEquals(View.VISIBLE, firstIsland(backToIslands()).findViewById(R.id.day_view).getVisibility());
	}

	@Test
	public void losingTheIslandShowsTheGrave() {
		int capital = largestCapital();
		int own = hexNear(capital, false);
		// 840 less the two hexes the human keeps. n counts the entries actually filled, and the
		// indices go in ascending order, as share requires.
		int[] rest = new int[838];
		int n = 0;
		for (int i = 0; i < 840; i++)
			if (i != capital && i != own)
				rest[n++] = i;
		share(Arrays.copyOf(rest, n));
		// Each of player 1's capitals gets 200 coins.
		for (HexagonModel hex : hexes)
			if (hex.type == 5 && hex.armies == 1)
				hex.territoryId = 200;
		click(R.id.endTurnButton);
		// Allows up to 400 idles of 100 ms, forty seconds of looper time, for the game to end.
		for (int i = 0; i < 400 && game.isOngoing(); i++)
			Host.idle(100);
		assertFalse(game.isOngoing());
		// The game has ended without the human winning.
		assertFalse(Host.manager(screen).getGameWon());
		Host.answerDialog(screen, DialogInterface.BUTTON_POSITIVE);
		View cross = firstIsland(backToIslands()).findViewById(R.id.cross_view);
		assertEquals(View.VISIBLE, cross.getVisibility());
	}

	@Test
	public void surrenderingLeavesTheIslandMarked() {
		// Once confirmed, surrendering ends the game at once. The island cell then shows the
		// cross, and its state records the surrender.
		click(R.id.surrenderButton);
		Host.answerDialog(screen, DialogInterface.BUTTON_POSITIVE);
		assertFalse(game.isOngoing());
		IslandGridView island = firstIsland(backToIslands());
		assertEquals(View.VISIBLE, island.findViewById(R.id.cross_view).getVisibility());
		assertTrue(island.getIslandState().isSurrendered());
	}

	@Test
	public void aGameLeftWithTheBackKeyIsSavedAndResumed() {
		int capital = largestCapital();
		int enemy = hexNear(capital, true);
		Host.touchHex(screen, capital, 0);
		// 10 coins pay for the one man used to capture enemy.
		hexes[capital].territoryId = 10;
		buy(false);
		Host.touchHex(screen, enemy, 0);
		int[] left = snapshot(game);
		// Taken from the first island screen before the game was left, so the later thumbnail can
		// be shown to differ from it.
		Bitmap placeholder = firstIslandThumbnail(islands.get());

		// The back key is expected to save the game and start the island screen, which
		// backToIslands checks.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		IslandActivity after = backToIslands();
		Bitmap thumbnail = firstIslandThumbnail(after);
		assertFalse(thumbnail.sameAs(placeholder));
		// The thumbnail is 50dp square, as drawn by DatabaseService.saveGame, which the assertion
		// expects to be 50 px at the test's density.
		assertEquals(50, thumbnail.getWidth());

		// Opening the same island again must restore the board as it was left, capture included.
		Game resumed = Host.game(Host.startGame(after, 0, 1).get());
		assertTrue(Arrays.equals(left, snapshot(resumed)));
	}

	Bitmap firstIslandThumbnail(IslandActivity screen) {
		Host.draw(screen);
		Drawable image = ((ImageView) firstIsland(screen).findViewById(R.id.icon_image)).getDrawable();
		return ((BitmapDrawable) image).getBitmap();
	}

	@Test
	public void aRecreatedGameScreenKeepsItsGame() {
		Host.touchHex(screen, largestCapital(), 0);
		int[] before = snapshot(game);
		// recreate destroys and rebuilds the activity as on a configuration change; the board and
		// the seed must survive it.
		play.recreate();
		Host.idle(0);
		Host.draw(play.get());
		assertTrue(Arrays.equals(before, snapshot(Host.game(play.get()))));
		assertEquals(game.getSeed(), Host.game(play.get()).getSeed());
	}

	@Test
	public void soundsFollowTheSoundSettingAndTheFirstTurnShowsTips() {
		// soundPool is a private field of the screen's soundPlayer, read by reflection so its
		// shadow can report which resources were played.
		SoundPool sounds = ReflectionHelpers.getField(screen.soundPlayer, "soundPool");
		int capital = largestCapital();
		hexes[capital].territoryId = 10;
		Host.touchHex(screen, capital, 0);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.select));
		// On the first turn, a popup of tips is expected to be showing.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		shadowOf(sounds).clearPlayed();
		// The sound setting is changed mid-game and must take effect without restarting the
		// screen. The buy and capture play neither down nor computer, and undo plays undo once
		// sound is back on.
		preferences().putBoolean("USER_SETTINGS_SOUND", false).commit();
		buy(false);
		Host.touchHex(screen, hexNear(capital, true), 0);
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.down) || shadowOf(sounds).wasResourcePlayed(R.raw.computer));
		preferences().putBoolean("USER_SETTINGS_SOUND", true).commit();
		click(R.id.undoButton);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.undo));
	}

	SharedPreferences.Editor preferences() {
		return PreferenceManager.getDefaultSharedPreferences(screen).edit();
	}

	@Test
	public void colourSchemeAndTexturedHexagonsChangeTheBoard() {
		// Finds the first hex in index order that is type 1 and owned by player 1.
		int enemy = -1;
		for (int i = 0; i < 840 && enemy < 0; i++)
			if (hexes[i].type == 1 && hexes[i].armies == 1)
				enemy = i;
		// Under the default settings, that hex is drawn with a strong red component.
		assertTrue(Color.red(screenPixel(enemy)) > 150);
		click(R.id.settingsButton);
		assertEquals(SlaySettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Colour scheme 3 without textured hexagons is expected to draw player 1's land black.
		// Pausing and resuming lets the screen pick up the new preferences.
		preferences().putString("USER_SETTINGS_COLOR_SCHEME", "3").putBoolean("USER_SETTINGS_TEXTURED_HEXAGONS", false).commit();
		play.pause().resume();
		Host.idle(0);
		assertEquals(Color.BLACK, screenPixel(enemy));
	}

	@Test
	public void highlightedMovesMarkTheCapturableHexes() {
		int capital = largestCapital();
		int enemy = hexNear(capital, true);
		// 20 coins.
		hexes[capital].territoryId = 20;
		Host.touchHex(screen, capital, 0);
		buy(false);
		Host.idle(100);
		// With available moves highlighted, the capturable enemy hex is drawn in #ff1744. Turning
		// the preference off removes that colour at the next redraw.
		assertEquals(Color.parseColor("#ff1744"), screenPixel(enemy));
		preferences().putBoolean("USER_SETTINGS_HIGHLIGHT_AVAILABLE_MOVES", false).commit();
		Host.idle(100);
		assertNotEquals(Color.parseColor("#ff1744"), screenPixel(enemy));
	}

	@Test
	public void holdToMarchGathersTheTerritorysMen() {
		// share runs first, so the capital and coins come from the territories it rebuilds.
		share(hexNear(largestCapital(), true));
		Host.touchHex(screen, largestCapital(), 0);
		int capital = game.getSelectedCapital();
		int land = hexNear(capital, false);
		// far starts at land and ends as the type 1 hex on the capital's row whose index lies
		// furthest from the capital's index.
		int far = land;
		for (int i = 0; i < 840; i++)
			if (hexes[i].type == 1 && hexes[i].row == hexes[capital].row && Math.abs(i - capital) > Math.abs(far - capital))
				far = i;
		hexes[capital].territoryId = 10;
		buy(false);
		Host.touchHex(screen, land, 0);
		// With hold to march off, a 400 ms press on far leaves the man on land. With it on, the
		// same press moves him from land to far.
		preferences().putBoolean("USER_SETTINGS_HOLD_TO_MARCH", false).commit();
		Host.touchHex(screen, far, 400);
		assertEquals(10, hexes[land].type);
		preferences().putBoolean("USER_SETTINGS_HOLD_TO_MARCH", true).commit();
		Host.touchHex(screen, far, 400);
		assertEquals(1, hexes[land].type);
		assertEquals(10, hexes[far].type);
	}

	@Test
	public void withoutTheEndTurnWarningTheTurnEndsAtOnce() {
		preferences().putBoolean("USER_SETTINGS_SHOW_END_TURN_WARNING", false).commit();
		click(R.id.endTurnButton);
		// Without the warning, no dialog fragment is added and another player's turn has already
		// begun.
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertNotEquals(0, game.getCurrentPlayer());
	}
}
