/*
 * Shows the notification and state-filter preferences from user_preferences, seeded from Settings
 * rather than from the widgets' own storage. The state filter is normalised as it is edited:
 * trimmed, upper-cased, and turned into the empty string when blank or containing ALL, with the
 * title showing the current value. Values reach Settings only when the back key is pressed, where
 * saveSettings copies both widgets into Settings and commits.
 */
package com.obmetra.amberalert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

public class UserPreferenceActivity extends PreferenceActivity
{
	private static final String PREFERENCE_ENABLE_NOTIFICATIONS = "general_enable_notifications";
	private static final String PREFERENCE_STATE_FILTER = "general_state_filter";

	private CheckBoxPreference _prefEnableNotifications;
	private EditTextPreference _prefStateFilter;

	public static Intent createIntent(Context context)
	{
		Intent i = new Intent(context, UserPreferenceActivity.class);
		return i;
	}
	
	private Settings _settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.user_preferences);
		
		// Settings reads its own preferences file, so the widgets below are set from it
		// explicitly.
		_settings = Settings.loadSharedPreferences(this);

		_prefEnableNotifications = (CheckBoxPreference) findPreference(PREFERENCE_ENABLE_NOTIFICATIONS);
		_prefEnableNotifications.setChecked(_settings.getEnableNotifications());

		_prefStateFilter = (EditTextPreference) findPreference(PREFERENCE_STATE_FILTER);
		updateStateFilterTitle(_settings.getStateFilter());
		_prefStateFilter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue)
			{
				// For example " ca " becomes "CA", while "all states" becomes "ALL STATES" and
				// then "", which means no filter.
				String strStateFilter = ((String)newValue).trim().toUpperCase();
				if (strStateFilter.length() == 0 || strStateFilter.contains("ALL")) strStateFilter = "";
				updateStateFilterTitle(strStateFilter);
				// The normalised text is set above; true would store the raw input over it.
				return false;
			}});
	}
	
	void updateStateFilterTitle(String strStateFilter)
	{
		_prefStateFilter.setText(strStateFilter);
		// An empty filter is shown as ALL, so the title ends in "(ALL)" or, for example, "(CA)".
		String s = strStateFilter.length() == 0 ? "ALL" : strStateFilter;
		String strTitle = getResources().getString(R.string.general_state_filter_title) + " (" + s + ")";
		_prefStateFilter.setTitle(strTitle);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	private void saveSettings()
	{
		_settings.setEnableNotifications(_prefEnableNotifications.isChecked());
		// Trims and upper-cases again, so the stored value matches what the change listener
		// produces.
		_settings.setStateFilter(_prefStateFilter.getText().trim().toUpperCase());
		_settings.saveToSharedPreferences();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Settings are saved only on back; leaving the screen any other way keeps the values
		// stored earlier.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			saveSettings();
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
}
