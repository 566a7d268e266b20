/*
 * Checks UserPreferenceActivity against stored Settings. The screen must show the saved
 * notification flag and state filter, normalise a typed filter in the preference title, and write
 * both values back when Back is pressed. Each check calls reloadSettings on the same Settings
 * object, so it sees what the activity saved rather than fields set earlier in the test.
 */
package com.obmetra.amberalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UserPreferenceActivityTest extends AppTestBase {
	/** Opens the state filter's dialog, types the value and presses OK. */
	static void typeStateFilter(UserPreferenceActivity activity, String value) {
		// Position 2 of the preference list is the state filter. Its dialog holds an EditText with
		// id android.R.id.edit.
		shadowOf(activity.getListView()).performItemClick(2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted by the OK click before the caller reads the title.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsShowTheStoredValuesNormaliseTheFilterAndAreSavedOnBack() throws Exception {
		Settings stored = Settings.loadSharedPreferences(RuntimeEnvironment.getApplication());
		stored.setEnableNotifications(false);
		stored.setStateFilter("NY");
		stored.saveToSharedPreferences();

		UserPreferenceActivity activity = Robolectric.buildActivity(UserPreferenceActivity.class).setup().get();
		CheckBoxPreference notifications = (CheckBoxPreference) activity.findPreference("general_enable_notifications");
		Preference filter = activity.findPreference("general_state_filter");
		assertFalse(notifications.isChecked());
		assertEquals("State filter (NY)", filter.getTitle());

		// " ca " is trimmed and upper-cased, giving "CA" both in the title and in storage.
		typeStateFilter(activity, " ca ");
		assertEquals("State filter (CA)", filter.getTitle());
		notifications.setChecked(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		stored.reloadSettings();
		assertEquals("CA", stored.getStateFilter());
		assertTrue(stored.getEnableNotifications());

		// "all" shows as "ALL" in the title but is stored as an empty string.
		typeStateFilter(activity, "all");
		assertEquals("State filter (ALL)", filter.getTitle());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		stored.reloadSettings();
		assertEquals("", stored.getStateFilter());
	}
}
