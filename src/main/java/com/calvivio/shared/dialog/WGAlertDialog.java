/*
 * Builds a notice or confirmation dialog from arguments packed by newInstance and reports button
 * presses to the hosting activity. newInstance stores title, message, dialog type and button style
 * in the fragment's argument bundle, and onCreateDialog reads them back from there. The button
 * style picks yes/no buttons, a lone OK button, or OK/cancel for any other value. Each button
 * calls notifyOk or notifyCancel on the host, which must be an AlertDialogFragmentActivity,
 * passing this fragment and the dialog type so one listener can tell dialogs apart.
 */
package com.calvivio.shared.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.calvivio.shared.activity.AlertDialogFragmentActivity;
import com.calvivio.slay.R;

/**
 * WG Alert Dialog
 * 
 */
public class WGAlertDialog extends DialogFragment {

	/** Creates and returns a new instance of this alert dialog. */
	public static WGAlertDialog newInstance(int title, String message,
			int dialogType, int buttonStyle) {
		WGAlertDialog frag = new WGAlertDialog();
		// The values go into the argument bundle, which the framework restores when it recreates
		// the fragment, so onCreateDialog can rebuild the same dialog.
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("dialogType", dialogType);
		args.putString("dialogMessage", message);
		args.putInt("buttonStyle", buttonStyle);
		frag.setArguments(args);
		return frag;
	}

	/** Constructor */
	public WGAlertDialog() {
	}

	/** Creates the dialog and adds action listeners for the buttons. */
	@Override
	public Dialog onCreateDialog(Bundle unused) {
		String ok = "", cancel = "";

		final int dialogTitle = getArguments().getInt("title");
		final String dialogMessage = getArguments().getString("dialogMessage");
		final int dialogType = getArguments().getInt("dialogType");

		// Every button style uses this same icon.
		int dialogResource = R.drawable.icon;

		// Define the buttons
		switch (getArguments().getInt("buttonStyle")) {
		// Style 1 only relabels the two buttons as yes and no; a press still reports OK or CANCEL.
		case 1:
			ok = getString(R.string.alert_dialog_yes);
			cancel = getString(R.string.alert_dialog_no);
			break;
		// Style 2 builds and returns its own dialog with just a positive button, so notifyCancel
		// is never called for it.
		case 2:
			ok = getString(R.string.alert_dialog_ok);
			AlertDialog ad = new AlertDialog.Builder(getActivity())
					.setIcon(dialogResource).setCancelable(false)
					.setTitle(dialogTitle).setMessage(dialogMessage)
					.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((AlertDialogFragmentActivity) getActivity())
									.notifyOk(WGAlertDialog.this, dialogType);
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							// Returning true for the back key's release consumes it, so the dialog
							// stays up until a button is pressed.
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getAction() == KeyEvent.ACTION_UP) {

								return true;
							}
							return false;
						}
					}).create();
			ad.setCanceledOnTouchOutside(false);
			ad.setCancelable(false);
			return ad;
		// Any other style, including 0, gets OK and cancel labels.
		default:
			ok = getString(R.string.alert_dialog_ok);
			cancel = getString(R.string.alert_dialog_cancel);
			break;
		}

		AlertDialog ad = new AlertDialog.Builder(getActivity())
				.setIcon(dialogResource).setTitle(dialogTitle)
				.setMessage(dialogMessage).setCancelable(false)
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((AlertDialogFragmentActivity) getActivity())
								.notifyCancel(WGAlertDialog.this, dialogType);
					}
				}).setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((AlertDialogFragmentActivity) getActivity()).notifyOk(
								WGAlertDialog.this, dialogType);
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& event.getAction() == KeyEvent.ACTION_UP) {

							return true;
						}
						return false;
					}
				}).create();
		ad.setCanceledOnTouchOutside(false);
		return ad;
	}

}
