package com.calvivio.slay.fragment;

/**
 * Notified with the id of each game event, such as 16 when units march.
 */
public interface IslandSelectionListener {
    public void onGameEvent(int eventId);
}
