/*
 * Receives integer event ids, such as those GameManagerFragment reports.
 */
package com.calvivio.slay.state;

public interface GameEventListener {

	public void onGameEvent(int eventId);
	
}
