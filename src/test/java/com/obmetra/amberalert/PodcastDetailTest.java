/*
 * Drives the PodcastDetail screen for list id 6 under Robolectric, using helpers inherited from
 * AppTestBase such as createLists, drainBackgroundWork and text. The tests cover the first load
 * with its loading dialog and toast, and the new-alert icon that clears after the alert is opened.
 * They also cover the 30-second refresh limit kept in PodcastDetail.g_lastUpdate, a recreation
 * during a held load, the row's tap and context-menu actions, and the single-alert ViewShow
 * screen. Each test builds the activity, waits for background work, then reads rows through the
 * list adapter.
 */
package com.obmetra.amberalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import com.googlecode.puddle.ViewShow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

public class PodcastDetailTest extends AppTestBase {
	/**
	 * Id of the list every test opens. Its description, asserted in the first test, shows it holds
	 * the alerts for "CA".
	 */
	static final long CALIFORNIA = 6;

	/**
	 * Builds a fresh detail screen for list 6 and drains background work, so the list is filled
	 * before it returns.
	 */
	ActivityController<PodcastDetail> open() throws Exception {
		ActivityController<PodcastDetail> controller = Robolectric.buildActivity(PodcastDetail.class,
				PodcastDetail.createIntent(RuntimeEnvironment.getApplication(), CALIFORNIA)).setup();
		drainBackgroundWork();
		return controller;
	}

	@Test
	public void detailShowsTheListAndItsAlertsRefreshingAtMostEveryThirtySeconds() throws Exception {
		createLists();
		ActivityController<PodcastDetail> controller = Robolectric.buildActivity(PodcastDetail.class,
				PodcastDetail.createIntent(RuntimeEnvironment.getApplication(), CALIFORNIA)).setup();
		PodcastDetail detail = controller.get();
		// Checked before background work is drained, while the first fetch is still pending.
		assertEquals(PodcastDetail.DIALOG_LOADING, (int) shadowOf(detail).getLastShownDialogId());
		drainBackgroundWork();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Alerts updated", ShadowToast.getTextOfLatestToast());
		assertEquals("California", text(detail, R.id.podcast_title));
		assertEquals("Current AMBER alerts in CA", text(detail, R.id.description));

		ListView list = (ListView) detail.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the newest alert. A null convert view makes getView build a fresh row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("AMBER Alert: Lily Carter, 7", text(row, R.id.list_show_row_title));
		// Only a prefix of the date text is compared, so the exact day and time format are not
		// fixed.
		assertTrue(text(row, R.id.list_show_row_date).startsWith("2026-12-1"));
		assertTrue(text(row, R.id.list_show_row_descr).contains("Fresno"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.new_icon).getVisibility());

		long alert = list.getAdapter().getItemId(0);
		// Opening the alert's website marks it as seen. After pause and resume, the row's new icon
		// must be INVISIBLE.
		detail.launchEpisodeWebsite(alert);
		Intent website = shadowOf(detail).getNextStartedActivity();
		assertEquals("http://www.missingkids.com/alert/1001", website.getDataString());
		controller.pause().resume();
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.new_icon).getVisibility());

		// a new alert is fetched when the screen opens again after 30 s, not before
		StandInServer.addAlert("CA", "2026-12-16 09:00", "AMBER Alert: Test Child", "Call 1-800-843-5678.",
				"http://www.missingkids.com/alert/2001", "/photos/2001.png");
		// Opened within 30 s of the last update, the screen shows no loading dialog and still 2
		// rows, so no fetch took place.
		PodcastDetail again = open().get();
		list = (ListView) again.findViewById(R.id.list);
		assertNull(shadowOf(again).getLastShownDialogId());
		assertEquals(2, list.getAdapter().getCount());
		// Setting the last update 31 s back puts it past the 30-second limit. The next opening
		// then fetches and shows the third alert.
		PodcastDetail.g_lastUpdate.put(CALIFORNIA, System.currentTimeMillis() - 31000);
		list = (ListView) open().get().findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());

		// Back finishes the screen. startLastPodcastDetailActivity, built on the settings loaded
		// from shared preferences, must then start the detail screen for list 6 through its
		// "podcastId" extra.
		detail.findViewById(R.id.back).performClick();
		assertTrue(detail.isFinishing());
		controller.pause();
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		new BaseListPodcasts(Settings.loadSharedPreferences(main), main, null, db, null)
				.startLastPodcastDetailActivity();
		assertEquals(CALIFORNIA, shadowOf(main).getNextStartedActivity().getLongExtra("podcastId", -1));
	}

	@Test
	public void turningTheScreenDuringTheFirstLoadKeepsAndShowsItsAlerts() throws Exception {
		createLists();
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The list's feed becomes heldFeed(asked, release). The test waits on asked, recreates the
		// activity, and only then counts down release, so the recreation falls inside the first
		// load.
		db.updatePodcast(CALIFORNIA, null, null, heldFeed(asked, release));
		ActivityController<PodcastDetail> controller = Robolectric.buildActivity(PodcastDetail.class,
				PodcastDetail.createIntent(RuntimeEnvironment.getApplication(), CALIFORNIA)).setup();
		assertTrue(asked.await(20, TimeUnit.SECONDS));
		controller.recreate();
		release.countDown();
		drainBackgroundWork();
		// Exactly one stored alert and one row means the load survived the recreation without
		// running twice. The new instance shows the result and closes the loading dialog.
		assertEquals(1, db.getShowCountForPodcast(CALIFORNIA));
		ListView list = (ListView) controller.get().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Long-presses the alert row and picks the context menu item at this position. */
	static void chooseFromContextMenu(ListView list, int item) {
		// Child 0 is the first visible row. Its context menu appears as an AlertDialog, and items
		// are picked by position.
		list.getChildAt(0).showContextMenu();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void alertActionsOpenItsPageEmailPrintAndDialThePolice() throws Exception {
		createLists();
		PodcastDetail detail = open().get();
		ListView list = (ListView) detail.findViewById(R.id.list);
		// A plain tap opens WebHelpActivity titled "More Information" on the alert's link.
		shadowOf(list).performItemClick(0);
		Intent page = shadowOf(detail).getNextStartedActivity();
		assertEquals(WebHelpActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("More Information", page.getStringExtra(WebHelpActivity.EXTRA_KEY_TITLE));
		assertEquals("http://www.missingkids.com/alert/1001", page.getStringExtra(WebHelpActivity.EXTRA_KEY_URL));

		chooseFromContextMenu(list, 0);
		Intent email = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("text/plain", email.getType());
		assertEquals("AMBER Alert: Lily Carter, 7", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nhttp://www.missingkids.com/alert/1001\n"));

		// Item 1 is print. With no printer package installed, it opens the market page. After a
		// PackageInfo for that package is installed, the same choice targets it with the alert as
		// HTML.
		chooseFromContextMenu(list, 1);
		assertEquals("market://details?id=com.obmetra.send2printer",
				shadowOf(detail).getNextStartedActivity().getDataString());
		PackageInfo printer = new PackageInfo();
		printer.packageName = "com.obmetra.send2printer";
		shadowOf(detail.getPackageManager()).installPackage(printer);
		chooseFromContextMenu(list, 1);
		Intent print = shadowOf(detail).getNextStartedActivity();
		assertEquals("com.obmetra.send2printer", print.getPackage());
		assertTrue(print.getStringExtra(Intent.EXTRA_TEXT).contains("<h2>AMBER Alert: Lily Carter, 7</h2>"));

		// Item 2 dials the phone number expected from the alert's text.
		chooseFromContextMenu(list, 2);
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:1-800-843-5678", dial.getDataString());
		// The alerts are replaced with one whose description holds no number, and onResume reloads
		// the list. The dial choice must then start nothing.
		db.deletePodcastShows(CALIFORNIA);
		db.addShow(CALIFORNIA, "No number", "Call the local police.", "http://www.missingkids.com/alert/4001",
				null, null, "NA");
		detail.onResume();
		chooseFromContextMenu(list, 2);
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void viewShowShowsOneAlert() throws Exception {
		createLists();
		PodcastDetail detail = open().get();
		// Row 1 is the second-newest alert.
		long alert = ((ListView) detail.findViewById(R.id.list)).getAdapter().getItemId(1);
		detail.viewShow(alert);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		ViewShow view = Robolectric.buildActivity(ViewShow.class, intent).setup().get();
		assertEquals("AMBER Alert: Noah Kim, 9", text(view, R.id.ViewShowTitle));
		assertTrue(text(view, R.id.ViewShowDescription).contains("San Jose"));
		assertEquals("http://www.missingkids.com/alert/1005", text(view, R.id.ViewShowUrl));
	}
}
