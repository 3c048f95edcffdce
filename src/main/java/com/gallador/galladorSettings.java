/*
 * Shows the gallador_settings screen, saving its values in the preferences file that
 * galladorWallpaper names.
 */
package com.gallador;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The wallpaper's settings screen: the sound switch audioEnable, stored where the engine listens.
public class galladorSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before inflating so the preferences bind to that file.
		getPreferenceManager().setSharedPreferencesName(galladorWallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.gallador_settings);
	}
}
