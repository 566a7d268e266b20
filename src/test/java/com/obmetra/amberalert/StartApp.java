package com.obmetra.amberalert;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

/**
 * The app's start, with Robolectric as its host: launches AmberAlertActivity from the launcher
 * intent, runs the service intents that the app starts, and prints the main screen's lists.
 * Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		AmberAlertActivity activity = launch().get();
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
			System.out.println(text(row, R.id.list_podcasts_row_title) + " | "
					+ text(row, R.id.list_podcasts_row_last_checked) + " | "
					+ text(row, R.id.list_podcasts_row_latest_show));
		}
	}
}
