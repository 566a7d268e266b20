package com.obmetra.amberalert;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as its host: launches AmberAlertActivity from the launcher
 * intent, runs the service intents that the app starts, and prints the main screen's lists.
 * Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obmetra.amberalert");
		AmberAlertActivity activity = Robolectric.buildActivity(AmberAlertActivity.class, launcher).setup().get();
		drainBackgroundWork();
		for (Intent service; (service = shadowOf(activity).getNextStartedService()) != null;) {
			runService(service);
		}
		drainBackgroundWork();

		ListView list = (ListView) activity.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		System.out.println("Amber Alerts: " + adapter.getCount() + " lists (title | last checked | latest alert)");
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			System.out.println(AmberAlertActivityTest.text(row, R.id.list_podcasts_row_title) + " | "
					+ AmberAlertActivityTest.text(row, R.id.list_podcasts_row_last_checked) + " | "
					+ AmberAlertActivityTest.text(row, R.id.list_podcasts_row_latest_show));
		}
	}
}
