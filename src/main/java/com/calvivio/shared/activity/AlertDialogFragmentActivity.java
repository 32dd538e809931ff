package com.calvivio.shared.activity;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.calvivio.shared.dialog.DialogResultListener;
import com.calvivio.shared.dialog.WGAlertDialog;

/**
 * Base class for activities launching Alert Dialogs
 * 
 */
public abstract class AlertDialogFragmentActivity extends FragmentActivity {

	/**
	 * Must be set through setListener before any dialog button is pressed. notifyOk and
	 * notifyCancel call it directly.
	 */
	DialogResultListener listener;

	/**
	 * Method to launch the Alert Dialog box
	 * 
	 * @param title
	 * @param message
	 * @param dialogType
	 * @param buttonStyle
	 */
	public void showAlertDialog(int title, String message, int dialogType,
			int buttonStyle) {
		DialogFragment newFragment = WGAlertDialog.newInstance(title, message,
				dialogType, buttonStyle);
		// The dialog reports its buttons back by casting its activity to this class, so only
		// subclasses can host it.
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Implementation of the Cancel method in the alert dialog
	 * 
	 * @param dialog
	 * @param dialogType
	 */
	public void notifyCancel(DialogFragment dialog, int dialogType) {
		// Reports CANCEL with the dialogType passed when the dialog was shown.
		listener.onButtonClicked(DialogResultListener.DialogButton.CANCEL, dialog, dialogType);
	}

	public void setListener(DialogResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Implementation of the Okay method in the alert dialog box
	 * 
	 * @param dialog
	 * @param dialogType
	 */
	public void notifyOk(DialogFragment dialog, int dialogType) {
		listener.onButtonClicked(DialogResultListener.DialogButton.OK, dialog, dialogType);
	}

}
