/*
 * Drives the main screen under Robolectric. It covers the first run, which adds 52 lists and then
 * updates them; a recreation while that adding is held; removing a list from its context menu; and
 * the title-bar Menu button with the settings and website items. Each test uses AppTestBase's db
 * and its helpers, which run the main looper and play the system's part in service starts.
 */
package com.obmetra.amberalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.obmetra.amberalert.background.BackgroundService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class AmberAlertActivityTest extends AppTestBase {
	@Test
	public void firstRunCreatesListsShowsThemAndStartsAnUpdate() throws Exception {
		AmberAlertActivity activity = launch().get();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Adding Amber Alert Lists...", shadowOf(dialog).getMessage());

		final ListView list = (ListView) activity.findViewById(R.id.list);
		// waitFor idles the main looper until the background adding has filled the adapter with
		// all 52 rows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 52);
		assertEquals(52, db.getPodcastCount());

		// Takes the next update intent that the app started and runs it as the system would, to
		// its end.
		runService(startedService(BackgroundService.ACTION_UPDATE_PODCASTS));
		// Waits until row 0's icon holds a bitmap, which only happens after the update has fetched
		// the list's newest photo.
		waitFor(() -> {
			View row = list.getAdapter().getView(0, null, list);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			return icon.getDrawable() != null && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
		});
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("U.S. Amber Alerts", text(row, R.id.list_podcasts_row_title));
		// last_checked is written in the adapter's "yyyy-MM-dd HH:mm" form, so the pattern checks
		// its shape rather than a fixed time.
		assertTrue(text(row, R.id.list_podcasts_row_last_checked).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("AMBER Alert: Lily Carter, 7", text(row, R.id.list_podcasts_row_latest_show));

		// Lists are inserted in listing order and fetched ordered by _id, so position 5 carries id
		// 6.
		list.performItemClick(row, 5, list.getAdapter().getItemId(5));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(PodcastDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(6L, detail.getLongExtra("podcastId", -1));
	}

	@Test
	public void turningTheScreenWhileTheFirstRunAddsTheListsKeepsThem() throws Exception {
		// The field is static and may still be null if no earlier code created it. It is created
		// here so that a task can be queued before the launch.
		if (AmberAlertActivity._executor == null) {
			AmberAlertActivity._executor = Executors.newScheduledThreadPool(1);
		}
		CountDownLatch release = new CountDownLatch(1);
		// This task holds the executor's thread until release opens, so the lists that the launch
		// queues are still waiting to be added when the activity is recreated.
		AmberAlertActivity._executor.submit(() -> {
			release.await();
			return null;
		});
		// recreate tears down and rebuilds the activity, as turning the screen does.
		launch().recreate();
		release.countDown();
		drainBackgroundWork();
		// Exactly 52 rows means no list was lost or added twice across the recreation.
		assertEquals(52, db.getPodcastCount());
	}

	@Test
	public void removingAListFromItsContextMenuDeletesItAndItsAlerts() throws Exception {
		createLists();
		String alabama = BaseListPodcasts.getPodcastListing().get(1).getUrl();
		long id = db.findPodcast(alabama);
		// Fetches and stores Alabama's feed straight away, giving one alert, so the test can check
		// that removing the list also deletes its alerts.
		BackgroundService.updatePodcast(RuntimeEnvironment.getApplication(),
				Settings.loadSharedPreferences(RuntimeEnvironment.getApplication()), db, id, alabama);
		assertEquals(1, db.getShowCountForPodcast(id));
		AmberAlertActivity activity = launch().get();
		ListView list = (ListView) activity.findViewById(R.id.list);

		// Child 1 is the Alabama row, because the list follows listing order. Robolectric shows
		// the context menu as an AlertDialog, and item 0 removes the list.
		assertTrue(list.getChildAt(1).showContextMenu());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(0);

		assertEquals(51, list.getAdapter().getCount());
		assertNull(db.findPodcast(alabama));
		assertEquals(0, db.getShowCountForPodcast(id));
		assertEquals("Alert list removed", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Counts the views held by the activity's window manager. An open options menu adds one.
	 */
	static int windows(Activity activity) {
		return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().size();
	}

	/** Clicks the title-bar Menu button and tells whether the options menu opened a window. */
	static boolean menuButtonOpens(Activity activity) throws Exception {
		int before = windows(activity);
		activity.findViewById(R.id.menu).performClick();
		// A condition that always holds makes waitFor idle the main looper exactly once.
		waitFor(() -> true);
		return windows(activity) == before + 1;
	}

	@Test
	public void menuButtonTogglesTheOptionsMenuOfSettingsAndWebsite() throws Exception {
		createLists();
		AmberAlertActivity activity = launch().get();
		assertTrue(menuButtonOpens(activity));
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.website));
		// A second click closes the open menu, so no window is added.
		assertFalse(menuButtonOpens(activity));
		PodcastDetail detail = Robolectric.buildActivity(PodcastDetail.class,
				PodcastDetail.createIntent(activity, 1)).setup().get();
		drainBackgroundWork();
		assertTrue(menuButtonOpens(detail));

		shadowOf(activity).clickMenuItem(R.id.settings);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(UserPreferenceActivity.class.getName(), settings.intent.getComponent().getClassName());
		Settings stored = Settings.loadSharedPreferences(activity);
		// The stored filter is changed while the settings screen is open. Even a cancelled result
		// must make the activity reload its settings from preferences.
		stored.setStateFilter("NY");
		stored.saveToSharedPreferences();
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals("NY", activity._settings.getStateFilter());

		shadowOf(activity).clickMenuItem(R.id.website);
		Intent website = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("http://www.missingkids.com", website.getDataString());
	}
}
