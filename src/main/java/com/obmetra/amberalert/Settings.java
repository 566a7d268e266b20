/*
 * Holds three user settings (last podcast id, notifications switch and state filter) in memory,
 * backed by a SharedPreferences file. The constructor loads the fields through the static getters,
 * which supply the defaults of -1, true and the empty string. The instance setters change only the
 * fields, and nothing is persisted until saveToSharedPreferences writes all three at once. The
 * static getters can also read a single value straight from the preferences without building an
 * instance.
 */
package com.obmetra.amberalert;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Settings
{
	public static final String SHARED_PREFS_NAME = "SharedPrefs";
	
	public static final String LOG_TAG = Settings.class.getSimpleName();
	
	static final String UNKNOWN_VERSION = "?";
	
	private static final String KEY_LAST_PODCAST = "last_podcast";
	private static final String KEY_ENABLE_NOTIFICATIONS = "enable_notifications";
	private static final String KEY_STATE_FILTER = "state_filter";
	
	//////////////////
	// Settings
	SharedPreferences _prefs;
	
	long _lLastPodcast;
	boolean _bEnableNotifications;
	String _strStateFilter;

	//////////////////
	// End of Settings
	
	Settings(SharedPreferences prefs)
	{
		_prefs = prefs;
		reloadSettings();
	}
	
	/**
	 * Rereads all three values, which discards any setter changes not yet saved.
	 */
	public void reloadSettings()
	{
		_lLastPodcast = getLastPodcast(_prefs);
		_bEnableNotifications = getEnableNotifications(_prefs);
		_strStateFilter = getStateFilter(_prefs);
	}
	
	public static Settings loadSharedPreferences(Context context)
	{
		// The file is named after this class and opened with MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences(Settings.class.getSimpleName(), Context.MODE_PRIVATE);
		Settings output = new Settings(prefs);
		return output;
	}
	
	public static long getLastPodcast(SharedPreferences prefs)
	{
		// Returns -1 when the key has never been written.
		long output = prefs.getLong(KEY_LAST_PODCAST, -1);
		return output;
	}
	public long getLastPodcast()
	{
		return _lLastPodcast;
	}
	public void setLastPodcast(long value)
	{
		_lLastPodcast = value;
	}
		
	public static boolean getEnableNotifications(SharedPreferences prefs)
	{
		boolean output = prefs.getBoolean(KEY_ENABLE_NOTIFICATIONS, true);
		return output;
	}
	public boolean getEnableNotifications()
	{
		return _bEnableNotifications;
	}
	public void setEnableNotifications(boolean value)
	{
		_bEnableNotifications = value;
	}
		
	public static String getStateFilter(SharedPreferences prefs)
	{
		// An empty string means no filter; UserPreferenceActivity stores "" for ALL.
		String output = prefs.getString(KEY_STATE_FILTER, "");
		return output;
	}
	public String getStateFilter()
	{
		return _strStateFilter;
	}
	public void setStateFilter(String value)
	{
		_strStateFilter = value;
	}

	public void saveToSharedPreferences()
	{
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putLong(KEY_LAST_PODCAST, _lLastPodcast);
		editor.putBoolean(KEY_ENABLE_NOTIFICATIONS, _bEnableNotifications);
		editor.putString(KEY_STATE_FILTER, _strStateFilter);
		// commit writes synchronously on the calling thread.
		editor.commit();	
	}

	public static String getVersionNumber(Activity activity)
	{
		// Stays "?" when the package lookup fails.
		String version = UNKNOWN_VERSION;
		try
		{
		    PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		    version = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(LOG_TAG, "Package name not found", e);
		}
		
		return version;
	}
}
