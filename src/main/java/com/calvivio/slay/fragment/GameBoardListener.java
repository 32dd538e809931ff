package com.calvivio.slay.fragment;

/**
 * Board-to-host callbacks; canUndo and getTurnCount are queries rather than notifications.
 */
public interface GameBoardListener {

	void onPlayerSelected(int player);
	void onIslandHovered(int index);
	void onIslandDeselected(int islandID);
	void onRangeSelected(int xFrom, int yTo);
	
	void onGameStarted();
	void onGameEnded();
	void onUndo();
	
	boolean canUndo();
	void onTurnEnded();
	int getTurnCount();
	
}
