/*
 * Shows the app's preference screen from the settings XML and records itself as the active
 * context. When the enable_ping preference is on, the show_ads checkbox is disabled so it cannot
 * be changed here.
 */
package com.bravatra.eljay.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.R;

public class Settings extends PreferenceActivity {
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ElJayState.activeContext = this;
		addPreferencesFromResource(R.xml.settings);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (settings.getBoolean("enable_ping", false)) {
			CheckBoxPreference showAds = (CheckBoxPreference) findPreference("show_ads");
			showAds.setEnabled(false);
		}
	}
    
}
