/*
 * Declares a support Fragment subclass with no members of its own.
 */
package com.calvivio.slay.fragment;

import android.support.v4.app.Fragment;

public class IslandSelectionFragment extends Fragment {
}
