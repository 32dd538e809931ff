package com.calvivio.shared.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Receives which button closed a dialog, together with the dialog and the dialogType it was shown
 * with.
 */
public interface DialogResultListener {

	/**
	 * Different DialogButton types
	 * 
	 */
	public static enum DialogButton {
		OK, CANCEL
	}

	/**
	 * Called when a dialog button has been clicked
	 * 
	 * @param button
	 * @param dialog
	 * @param dialogType
	 */
	public abstract void onButtonClicked(DialogButton button,
			DialogFragment dialog, int dialogType);

}
