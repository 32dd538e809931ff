package com.calvivio.slay;

import android.app.Activity;
import android.os.Bundle;

import com.calvivio.slay.view.HelpView;

/**
 * Shows how the game is played, opened from the island and game screens.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HelpView helpView = new HelpView(this);
		helpView.setImage(R.drawable.slay_title);
		helpView.setText(getString(R.string.help_text));
		setContentView(helpView);
	}
}
