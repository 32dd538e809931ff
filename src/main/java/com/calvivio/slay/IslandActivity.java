/*
 * Lists islands on pages grouped by difficulty and starts a game when an island is tapped.
 * onCreate sets up the header images and the settings and help buttons. It adds the bitmap manager
 * and game manager fragments unless they already exist under their tags, and gives the pager 18
 * page icons: two for each of the first three levels and twelve for the hardest. A tap on an
 * island either asks first, when that island was already won, or goes straight to startIslandGame.
 * startIslandGame turns the current page into a difficulty and launches SlayActivity, then closes
 * this screen. The last viewed page is saved to SettingsStore in onPause and read back in onCreate
 * and onResume.
 */
package com.calvivio.slay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.calvivio.shared.activity.AlertDialogFragmentActivity;
import com.calvivio.shared.dialog.DialogResultListener;
import com.calvivio.shared.view.ImageHeaderView;
import com.calvivio.shared.viewpager.BitmapPageIndicator;
import com.calvivio.shared.viewpager.ViewPagerAdapter;
import com.calvivio.slay.fragment.GameManagerFragment;
import com.calvivio.slay.fragment.GridViewFragment;
import com.calvivio.slay.fragment.IslandGridAdapter;
import com.calvivio.slay.fragment.SlayBitmapManagerFragment;
import com.calvivio.slay.state.BitmapLoader;
import com.calvivio.slay.state.GameSettings;
import com.calvivio.slay.view.IslandGridView;

import java.util.ArrayList;

public class IslandActivity extends AlertDialogFragmentActivity
	implements AdapterView.OnItemClickListener, DialogResultListener
{
	/**
	 * Request code sent with the replay dialog; onButtonClicked acts only on a result carrying
	 * this code.
	 */
	private static final int OVERWRITE_GAME_REQ_ID = 2001;
	ArrayList<GridViewFragment> savedFragments;
	ViewPager viewPager;
	
	GameManagerFragment gameManager;
	
	ImageHeaderView headerView;

	ViewPagerAdapter<IslandGridAdapter> pagerAdapter;
	/**
	 * Set in onItemClick before the dialog opens, so onButtonClicked can later start the island
	 * that was tapped.
	 */
	int selectedIsland;
	/**
	 * Indices 0 to 3 hold the plain icons for the four levels, easiest first, and 4 to 7 hold the
	 * selected icons in the same order.
	 */
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	int currentPage;
	/**
	 * Passes the choice to SlayActivity through the intent extras it reads in onCreate. This
	 * screen then finishes; SlayActivity comes back by starting a new IslandActivity.
	 */
	private void startGame(int selectedIslandIndex, int difficulty, boolean overwrite) {

		Intent intent = new Intent(IslandActivity.this, SlayActivity.class);
		intent.setAction(SlayActivity.START_GAME_ACTIVITY_INTENT);
		intent.putExtra(SlayActivity.ISLAND_INDEX_ARG, selectedIslandIndex);
		intent.putExtra(SlayActivity.DIFFICULTY_ARG, difficulty);
		intent.putExtra(SlayActivity.OVERWRITE_GAME_ARG, overwrite);
		startActivity(intent);
		IslandActivity.this.finish();
	}
	private void startIslandGame(int selectedIslandIndex, boolean overwrite) {
		int difficulty;
		// two pager pages per difficulty level, all later pages are the hardest
		switch (viewPager.getCurrentItem()) 
		{
		case 0 : case 1 : difficulty = 0; break;
		case 2 : case 3 : difficulty = 1; break;
		case 4 : case 5 : difficulty = 2; break;
		// Pages 6 to 17, the twelve added by the loop in onCreate, all map to 3. For example, page
		// 5 gives 2 and page 6 gives 3.
		default: difficulty = 3; break;
		}		
		startGame(selectedIslandIndex, difficulty, overwrite);
	}
	@Override
	public void onButtonClicked(DialogButton result, DialogFragment sourceDialog,
			int requestCode) {
		// Only OK on the replay dialog starts the game, with overwrite set to true. Any other
		// button leaves the user on this screen.
		if (requestCode == OVERWRITE_GAME_REQ_ID && DialogButton.OK.equals(result))
		{
			startIslandGame(selectedIsland, true);
		}
			
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.island_selector);

		headerView = (ImageHeaderView) findViewById(R.id.header_view);
		headerView.setHeaderBitmap(BitmapLoader.decodeResource(this, R.drawable.slay_header));
		headerView.setHeaderTitleBitmap(BitmapLoader.decodeResource(this, R.drawable.slay_title));
		headerView.setHeaderSubtitleBitmap(BitmapLoader.decodeResource(this, R.drawable.tap_island));
		
		ImageButton settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IslandActivity.this, SlaySettingsActivity.class);
				startActivity(intent);
			}
		});

		ImageButton helpButton = (ImageButton) findViewById(R.id.helpButton);
		helpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IslandActivity.this, HelpActivity.class);
				startActivity(intent);
			}
		});
		

		FragmentManager fm = this.getSupportFragmentManager();
		// Fragments are looked up by tag, so after the activity is recreated the existing ones are
		// reused instead of being added again.
		SlayBitmapManagerFragment bitmapManager = (SlayBitmapManagerFragment)fm.findFragmentByTag("BitmapManager");
		
		if (bitmapManager == null)
		{
			FragmentTransaction transaction = fm.beginTransaction();
			bitmapManager = new SlayBitmapManagerFragment();			
			transaction.add(bitmapManager, "BitmapManager");
			transaction.commit();
		}
		
		gameManager = (GameManagerFragment)fm.findFragmentByTag("GameManager");
		if (gameManager == null) {
			gameManager = new GameManagerFragment();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(gameManager, "GameManager");
			transaction.commit();
		}
		
		
	    pagerAdapter = new ViewPagerAdapter<IslandGridAdapter>(getSupportFragmentManager());
		
	    bitmaps.add(0, BitmapLoader.decodeResource(this, R.drawable.very_easy));
		bitmaps.add(1, BitmapLoader.decodeResource(this, R.drawable.easy));
		bitmaps.add(2, BitmapLoader.decodeResource(this, R.drawable.hard));
		bitmaps.add(3, BitmapLoader.decodeResource(this, R.drawable.very_hard));
		bitmaps.add(4, BitmapLoader.decodeResource(this, R.drawable.very_easy_selected));
		bitmaps.add(5, BitmapLoader.decodeResource(this, R.drawable.easy_selected));
		bitmaps.add(6, BitmapLoader.decodeResource(this, R.drawable.hard_selected));		
		bitmaps.add(7, BitmapLoader.decodeResource(this, R.drawable.very_hard_selected));		

		// The first six page icons, two per level, must match the page-to-difficulty mapping in
		// startIslandGame.
		pagerAdapter.addPageIcon(bitmaps.get(0));
		pagerAdapter.addPageIcon(bitmaps.get(0));
		pagerAdapter.addPageIcon(bitmaps.get(1));
		pagerAdapter.addPageIcon(bitmaps.get(1));
		pagerAdapter.addPageIcon(bitmaps.get(2));
		pagerAdapter.addPageIcon(bitmaps.get(2));
		
		pagerAdapter.addSelectedPageIcon(bitmaps.get(4));
		pagerAdapter.addSelectedPageIcon(bitmaps.get(4));
		pagerAdapter.addSelectedPageIcon(bitmaps.get(5));
		pagerAdapter.addSelectedPageIcon(bitmaps.get(5));
		pagerAdapter.addSelectedPageIcon(bitmaps.get(6));
		pagerAdapter.addSelectedPageIcon(bitmaps.get(6));
		// Runs 12 times, for i from 6 to 17, giving pages 6 to 17 the hardest level's icons and
		// bringing the total to 18 pages.
		for (int i = 6; i < 18; i++)
		{
			pagerAdapter.addPageIcon(bitmaps.get(3));
			pagerAdapter.addSelectedPageIcon(bitmaps.get(7));
		}
		

	    viewPager = (ViewPager)this.findViewById(R.id.viewpager);
	    
	    currentPage = new SettingsStore(this).getLastViewedPage();

        BitmapPageIndicator iconPageIndicator = (BitmapPageIndicator) this.findViewById(R.id.indicator);
        
        viewPager.setAdapter(pagerAdapter);    
        iconPageIndicator.setViewPager(viewPager);
        // Moves to the last viewed page only after the indicator has been bound to the pager.
        iconPageIndicator.setCurrentItem(currentPage);


	}
	

	@Override
	public void onItemClick(AdapterView<?> parentView, View clickedView, int pos,
			long id) {
	
		IslandGridView islandGridView = (IslandGridView) clickedView;
		selectedIsland = islandGridView.getIslandIndex();

		
		GameSettings islandState = islandGridView.getIslandState();
		
		// Only an island that is both finished and won asks before replaying; the dialog reports
		// the high score as a number of turns.
		if (islandState != null && islandState.isFinished() && islandState.isWon())
		{
			String details = "You completed this island in " + 
					islandState.getHighScore() + " turns.  Would you like to try to beat your score?";
			showAlertDialog(R.string.overwrite_game, details, OVERWRITE_GAME_REQ_ID, 1);
		}
		else
		{
			// A finished but lost island restarts with overwrite and no prompt. An unfinished
			// island, or one with no state, starts without overwrite.
			boolean overwrite = (islandState != null && islandState.isFinished());
	
			startIslandGame(selectedIsland, overwrite);
		}
	}
	
	@Override
	protected void onPause() { 
		super.onPause();
		// Saves the page so the next onCreate or onResume reopens it.
		new SettingsStore(this).setLastViewedPage(viewPager.getCurrentItem());
		// Paired with setListener(this) in onResume.
		setListener(null);
		savedFragments = pagerAdapter.getFragments();
	}

	@Override
	protected void onResume() { 
		super.onResume();
		
		setListener(this);
		FragmentManager fm = this.getSupportFragmentManager();
		// The same tag check as in onCreate, in case the bitmap manager fragment is missing when
		// the activity resumes.
		SlayBitmapManagerFragment bitmapManager = (SlayBitmapManagerFragment)fm.findFragmentByTag("BitmapManager");
		
		if (bitmapManager == null)
		{
			FragmentTransaction transaction = fm.beginTransaction();
			bitmapManager = new SlayBitmapManagerFragment();			
			transaction.add(bitmapManager, "BitmapManager");
			transaction.commit();
		}		
		currentPage = new SettingsStore(this).getLastViewedPage();
	}


}
