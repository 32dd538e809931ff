/*
 * Hosts one game. It reads the island, difficulty and overwrite flag from a START_GAME intent and
 * records them in SettingsStore as the game currently being played. It loads sixteen sounds and
 * makes sure the bitmap manager and game manager fragments exist. The first time through it also
 * adds a GameViewFragment built from the same values. As a GameEventListener it plays a sound for
 * each event while sound is enabled. Finishing, aborting or pressing Back all go through
 * returnToIsland, which clears the recorded game and reopens the island screen. The game manager's
 * listener is set to this activity only between onResume and onPause.
 */
package com.calvivio.slay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.calvivio.shared.activity.AlertDialogFragmentActivity;
import com.calvivio.slay.fragment.GameManagerFragment;
import com.calvivio.slay.fragment.GameViewFragment;
import com.calvivio.slay.fragment.SlayBitmapManagerFragment;
import com.calvivio.slay.state.GameEventListener;
import com.calvivio.slay.state.SoundPlayer;

public class SlayActivity extends AlertDialogFragmentActivity implements GameActionListener, GameEventListener {

	ProgressDialog progressDialog;
	public static final String START_GAME_ACTIVITY_INTENT = "START_GAME_ACTIVITY";
	/**
	 * These keys name both the launch intent's extras and the GameViewFragment's argument bundle.
	 */
	public static final String ISLAND_INDEX_ARG = "ISLAND_INDEX";
	public static final String DIFFICULTY_ARG = "DIFFICULTY";
	public static final String OVERWRITE_GAME_ARG = "OVERWRITE_GAME";

	

	/**
	 * Sounds are loaded under ids 1 to 16 in onCreate. onGameEvent passes the event number
	 * straight to playSound, so event 9 is the id loaded with the newgame sound.
	 */
	public SoundPlayer soundPlayer = new SoundPlayer();

	SettingsStore settingsStore;
	
	SlayBitmapManagerFragment bitmapManager;
	
	@Override
	public void openSettings() {
		Intent intent = new Intent(SlayActivity.this, SlaySettingsActivity.class);
		startActivity(intent);		
	}
	
	@Override
	public void onGameEvent(int event) {
		// getBoolean defaults to true, so sound plays unless the setting has been turned off.
		if (settingsStore.getBoolean("USER_SETTINGS_SOUND"))
			soundPlayer.playSound(this, event);
		
	}


	@Override
	public void onGameFinished(int selectedIslandIndex, int difficulty) {
		
		returnToIsland();
	}


	@Override
	public void openHelp() {
		Intent intent = new Intent(SlayActivity.this, HelpActivity.class);
		startActivity(intent);		
	}

	@Override
	public void onGameAborted(int islandIndex, int difficulty) {
		returnToIsland();
		
	}

	/**
	 * Resets the recorded game, with -1 standing for no island and no difficulty, before leaving.
	 * It then starts a fresh IslandActivity and finishes this one.
	 */
	public void returnToIsland() {


		settingsStore.setBoolean(SettingsStore.GAME_SETTINGS_CURRENTLY_PLAYING, false);
		settingsStore.setInt(SettingsStore.GAME_CURRENT_DIFFICULTY, -1);
		settingsStore.setInt(SettingsStore.GAME_SETTINGS_ISLAND_INDEX, -1);

		startActivity(new Intent(SlayActivity.this, IslandActivity.class));
		finish();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(this);
		settingsStore = new SettingsStore(this);
	    Intent intent = getIntent();
		
	    // Without the start action these defaults stand: island 0, difficulty 0 and no overwrite.
	    int selectedIslandIndex = 0;
	    int difficulty = 0;
		boolean overwriteGame = false;
		if (START_GAME_ACTIVITY_INTENT.equals(intent.getAction()))
		{
			selectedIslandIndex = intent.getIntExtra(ISLAND_INDEX_ARG, 0);			
			difficulty = intent.getIntExtra(DIFFICULTY_ARG, 0);
			overwriteGame = intent.getBooleanExtra(OVERWRITE_GAME_ARG, false);
			
			// Marks a game as in progress, together with its difficulty and island.
			settingsStore.setBoolean(SettingsStore.GAME_SETTINGS_CURRENTLY_PLAYING, true);
			settingsStore.setInt(SettingsStore.GAME_CURRENT_DIFFICULTY, difficulty);
			settingsStore.setInt(SettingsStore.GAME_SETTINGS_ISLAND_INDEX, selectedIslandIndex);
		}
		
		
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	   
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_DITHER,
		                WindowManager.LayoutParams.FLAG_DITHER);
		
		soundPlayer.loadSound(this, 1, R.raw.down);
		soundPlayer.loadSound(this, 2, R.raw.up);
		soundPlayer.loadSound(this, 3, R.raw.add);
		soundPlayer.loadSound(this, 4, R.raw.oi);
		soundPlayer.loadSound(this, 5, R.raw.kill1);
		soundPlayer.loadSound(this, 6, R.raw.chop);
		soundPlayer.loadSound(this, 7, R.raw.burn);
		soundPlayer.loadSound(this, 8, R.raw.castle);

		soundPlayer.loadSound(this, 9, R.raw.newgame);
		soundPlayer.loadSound(this, 10, R.raw.surrender);
		soundPlayer.loadSound(this, 11, R.raw.victory);

		soundPlayer.loadSound(this, 12, R.raw.undo);
		soundPlayer.loadSound(this, 13, R.raw.undoall);

		soundPlayer.loadSound(this, 14, R.raw.select);
		soundPlayer.loadSound(this, 15, R.raw.computer);
		soundPlayer.loadSound(this, 16, R.raw.march);


		
		FragmentManager fm = this.getSupportFragmentManager();
		// Looked up by tag so that a recreated activity reuses fragments that already exist.
		bitmapManager = (SlayBitmapManagerFragment)fm.findFragmentByTag("BitmapManager");
		GameManagerFragment gameManager = (GameManagerFragment)fm.findFragmentByTag("GameManager");
		GameViewFragment gameView = (GameViewFragment)fm.findFragmentByTag("GameFragment");
		
		if (bitmapManager == null)
		{
			FragmentTransaction transaction = fm.beginTransaction();
			bitmapManager = new SlayBitmapManagerFragment();			
			transaction.add(bitmapManager, "BitmapManager");
			transaction.commit();
		}
		
		if (gameManager == null) {
			FragmentManager supportFragmentManager = this.getSupportFragmentManager();
			gameManager = new GameManagerFragment();
			FragmentTransaction transaction = supportFragmentManager.beginTransaction();
			transaction.add(gameManager, "GameManager");
			transaction.commit();
		}
				
		
		// Only when no GameFragment exists yet, so a recreated activity keeps its game view and
		// does not replay the new-game sound.
		if (gameView == null) {
			gameView = new GameViewFragment();

			Bundle args = new Bundle();
			args.putInt(ISLAND_INDEX_ARG, selectedIslandIndex);
			args.putInt(DIFFICULTY_ARG, difficulty);
			args.putBoolean(OVERWRITE_GAME_ARG, overwriteGame);
			
			gameView.setArguments(args);
			
		    FragmentManager fragmentManager = this.getSupportFragmentManager();
		    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    
		    fragmentTransaction.replace(R.id.main_fragment_container, gameView, "GameFragment");
	    
		    fragmentTransaction.commit();
	    
			// Event 9 plays the newgame sound loaded above.
			this.onGameEvent(9);
		}
		
        // commit() only schedules the transactions, so the fragment container from this layout is
        // in place when they run.
        this.setContentView(R.layout.game);

    
	}
	


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns to the island screen; the key is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	returnToIsland();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onPause() {

		// The listener is cleared here and set again in onResume, so game callbacks reach this
		// activity only while it is resumed.
		GameManagerFragment fragment = (GameManagerFragment) this.getSupportFragmentManager().findFragmentByTag("GameManager");		
		if (fragment != null)
			fragment.setListener(null);
		super.onPause();

	}
	
	@Override
	protected void onResume() {
		super.onResume(); 

		GameManagerFragment fragment = (GameManagerFragment) this.getSupportFragmentManager().findFragmentByTag("GameManager");
		if (fragment != null)
			fragment.setListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Dismissed if showing, so the dialog is not left open once the activity stops.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the loaded sounds before the activity is torn down.
		soundPlayer.release();
		super.onDestroy();
	}

}
