/*
 * Checks the island screen under Robolectric: the paged island grids and their page indicator, the
 * page remembered across a relaunch, the help screen reached from both screens, and the settings
 * screen. Each test binds the real DatabaseService first and destroys it afterwards. The screens
 * are read through Host's drawing and page lookup.
 */
package com.calvivio.slay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivio.shared.viewpager.BitmapPageIndicator;
import com.calvivio.slay.state.NameGenerator;
import com.calvivio.slay.view.HelpView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class IslandScreenTest {

	ServiceController<DatabaseService> database;
	ActivityController<IslandActivity> islands;

	@Before
	public void launch() {
		database = Host.bindDatabase();
		islands = Host.launch();
	}

	@After
	public void stopDatabase() {
		database.destroy();
	}

	GridView page(int page) {
		return Host.page(islands.get(), page);
	}

	/** The indicator's pixel at the rim of a page's icon: white only for the selected page. */
	int indicatorRim(int page) {
		Bitmap screen = Host.draw(islands.get());
		View indicator = islands.get().findViewById(R.id.indicator);
		int[] at = new int[2];
		indicator.getLocationInWindow(at);
		// Repeats the layout of BitmapPageIndicator.onDraw for 18 pages: square cells as large as
		// the view allows, centred. For an 800 by 40 indicator, size = min(40, 44.4) = 40 and left
		// = (800 - 720) / 2 = 40, so page 7's cell spans x 320 to 360 and its centre is at x 340.
		float size = Math.min(indicator.getHeight(), indicator.getWidth() / 18f);
		float left = (indicator.getWidth() - size * 18) / 2;
		// y is two pixels below the cell's top, one pixel inside the icon, which onDraw insets by
		// one pixel on each side.
		return screen.getPixel(at[0] + (int) (left + page * size + size / 2), at[1] + (int) ((indicator.getHeight() - size) / 2 + 2));
	}

	@Test
	public void pagesShowTheirNamedIslandsAndTheLastPageComesBack() {
		GridView grid = page(0);
		// page(0) draws the screen and finds the grid of page 0's fragment. Position 0 holds an
		// empty cell and position 1 holds the first island, Abab.
		assertEquals(29, grid.getCount());
		View cell = grid.getChildAt(1);
		assertEquals("Abab", ((TextView) cell.findViewById(R.id.icon_text)).getText().toString());
		assertNotNull(((ImageView) cell.findViewById(R.id.icon_image)).getDrawable());
		assertEquals(View.VISIBLE, cell.getVisibility());
		assertEquals("", ((TextView) grid.getChildAt(0).findViewById(R.id.icon_text)).getText().toString());
		// 18 pages, which matches the 18 cells indicatorRim assumes.
		assertEquals(18, ((ViewPager) islands.get().findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(0xffffffff, indicatorRim(0));

		((BitmapPageIndicator) islands.get().findViewById(R.id.indicator)).setCurrentItem(7);
		Host.idle(0);
		// setCurrentItem on the indicator moves the ViewPager too, so the selected rim moves from
		// page 0 to page 7.
		assertNotEquals(0xffffffff, indicatorRim(0));
		assertEquals(0xffffffff, indicatorRim(7));
		StringBuilder name = new StringBuilder();
		// Page 7's first island has seed 7 * 26 = 182, and its name is generated from that seed.
		NameGenerator.generateName(7 * 26, name);
		assertEquals(name.toString(), ((TextView) page(7).getChildAt(1).findViewById(R.id.icon_text)).getText().toString());

		// After a full teardown, the new island screen opens on page 7 again.
		islands.pause().stop().destroy();
		islands = Host.launch();
		assertEquals(7, ((ViewPager) islands.get().findViewById(R.id.viewpager)).getCurrentItem());

		SlayActivity game = Host.startGame(islands.get(), 7, 1).get();
		// Games from page 7 start at difficulty 3, and this one has seed 182.
		assertEquals("a very hard page", 3, game.getIntent().getIntExtra(SlayActivity.DIFFICULTY_ARG, -1));
		assertEquals(7 * 26, Host.game(game).getSeed());
	}

	@Test
	public void helpOpensFromBothScreens() {
		islands.get().findViewById(R.id.helpButton).performClick();
		Intent help = shadowOf(islands.get()).getNextStartedActivity();
		HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		HelpView view = (HelpView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// The help text mentions castles, and the image view has a background.
		assertTrue(((TextView) view.findViewById(R.id.text)).getText().toString().contains("castle"));
		assertNotNull(view.findViewById(R.id.image).getBackground());

		SlayActivity game = Host.startGame(islands.get(), 0, 1).get();
		game.findViewById(R.id.helpButton).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsOpenWithEveryPreference() {
		islands.get().findViewById(R.id.settingsButton).performClick();
		Intent settings = shadowOf(islands.get()).getNextStartedActivity();
		SlaySettingsActivity screen = Robolectric.buildActivity(SlaySettingsActivity.class, settings).setup().get();
		// Six preferences, and the list shows a row for each; the stored colour scheme defaults to
		// 0.
		assertEquals(6, screen.getPreferenceScreen().getPreferenceCount());
		assertEquals(6, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals(0, new SettingsStore(screen).getColorScheme());
	}
}
