package com.calvivio.slay.fragment;

/**
 * Notified with the new selection value whenever it changes.
 */
public interface IslandSelectionListener {
    public void onSelectionChanged(int selection);
}
