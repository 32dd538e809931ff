/*
 * Settings screen that shows the shared header with the settings title and subtitle images, then
 * the preferences from R.xml.settings. PreferenceActivity stores these in the default shared
 * preferences, which SettingsStore reads.
 */
package com.calvivio.slay;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.calvivio.shared.view.ImageHeaderView;
import com.calvivio.slay.state.BitmapLoader;

public class SlaySettingsActivity extends PreferenceActivity {
    /** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);

        
		ImageHeaderView headerView = (ImageHeaderView)this.findViewById(R.id.header_view);
		headerView.setHeaderBitmap(BitmapLoader.decodeResource(this, R.drawable.slay_header));
		headerView.setHeaderTitleBitmap(BitmapLoader.decodeResource(this, R.drawable.settings_title));
		headerView.setHeaderSubtitleBitmap(BitmapLoader.decodeResource(this, R.drawable.tab_back));

        // Loaded after the header is set up, below it in the settings_screen layout.
        addPreferencesFromResource(R.xml.settings);


    }
}
