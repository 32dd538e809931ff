/*
 * Callbacks a game screen uses to open settings or help and to report a game finished or aborted.
 */
package com.calvivio.slay;

public interface GameActionListener
{
	void openSettings();
	void onGameFinished(int selectedIslandIndex, int difficulty);
	void openHelp();
	void onGameAborted(int islandIndex, int difficulty);

}
