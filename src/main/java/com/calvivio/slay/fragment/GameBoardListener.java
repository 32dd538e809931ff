package com.calvivio.slay.fragment;

/**
 * Board-to-host callbacks; areTipsEnabled and getTipType are queries rather than notifications.
 */
public interface GameBoardListener {

	void onPendingActionChanged(int pendingAction);
	void onShowTip(int type);
	void onMoveBlocked(int hex);
	void onGameOver(int winner, int round);
	
	void onHumanTurn();
	void onGameLoaded();
	void showBuyWindow();
	
	boolean areTipsEnabled();
	void onTurnEnded();
	int getTipType();
	
}
