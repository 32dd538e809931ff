/*
 * Wraps the default shared preferences. Int reads default to 0, boolean reads to true and string
 * reads to the empty string, and every setter commits at once.
 */
package com.calvivio.slay;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsStore
{
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	public static final String GAME_SETTINGS_CURRENTLY_PLAYING = "GAME_SETTINGS_CURRENTLY_PLAYING";

	public static final String GAME_SETTINGS_ISLAND_INDEX = "GAME_SETTINGS_ISLAND_INDEX";

	public static final String GAME_CURRENT_DIFFICULTY = "GAME_CURRENT_DIFFICULTY";

	
	public static final String KEY_SETTINGS_LAST_VIEWED_ISLAND_PAGE = "KEY_SETTINGS_LAST_VIEWED_ISLAND_PAGE";


	/**
	 * The scheme is stored as a string. An unset value gives 0; otherwise it is parsed, so "2"
	 * gives 2.
	 */
	public int getColorScheme() {
		String val = this.getString("USER_SETTINGS_COLOR_SCHEME");
		if (val.isEmpty())
			return 0;
		return Integer.valueOf(val);
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}
	
	public void setLastViewedPage(int page) {
		setInt(KEY_SETTINGS_LAST_VIEWED_ISLAND_PAGE, page);
	}
	
	public void setInt(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void setBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();

	}
	
	public int getLastViewedPage() {
		return getInt(KEY_SETTINGS_LAST_VIEWED_ISLAND_PAGE);
	}
	
	public boolean getBoolean(String key)
	{
		// Defaults to true, so an unset flag such as the sound setting counts as on.
		return prefs.getBoolean(key, true);
	}
	
	public String getString(String key)
	{
		return prefs.getString(key, "");
	}
	
	public SettingsStore(Context context)
	{
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.editor = prefs.edit();
	}
}
