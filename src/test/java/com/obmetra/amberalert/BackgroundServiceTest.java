/*
 * Tests BackgroundService through its start intents, with AppTestBase playing the system's part.
 * The tests cover: an update storing at most twenty alerts per list in date order, the hourly skip
 * and forced runs, one failing feed leaving the others updated, when a new alert notifies and what
 * tapping the notification opens, and the alarm that BootReceiver turns into updates. They also
 * check the wake lock held during an update and how a reschedule arriving meanwhile is handled.
 * Feeds come from StandInServer, whose alerts a test can add.
 */
package com.obmetra.amberalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.PowerManager;

import com.obmetra.amberalert.background.BackgroundService;
import com.obmetra.amberalert.background.BootReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

public class BackgroundServiceTest extends AppTestBase {
	/**
	 * The action carried by the service's reschedule intents. startedService matches on it to skip
	 * other starts.
	 */
	static final String RESCHEDULE = "com.obmetra.podcast.RESCHEDULE";
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Maps a listing title to its stored row id through the list's URL. createLists must run
	 * first, and an unknown title fails with that title as the message.
	 */
	long listId(String title) {
		for (com.googlecode.puddle.data.Podcast p : BaseListPodcasts.getPodcastListing()) {
			if (p.getTitle().equals(title)) {
				return db.findPodcast(p.getUrl());
			}
		}
		throw new AssertionError(title);
	}

	/**
	 * fetchPodcast leaves the cursor on its row, and the finally block closes it even if the
	 * column read throws.
	 */
	String column(long podcastId, String name) {
		Cursor c = db.fetchPodcast(podcastId);
		try {
			return c.getString(c.getColumnIndex(name));
		} finally {
			c.close();
		}
	}

	/** Starts an update the way the app does, and plays the system's part in running it. */
	void update() throws Exception {
		// This only asks for the service start. runService then performs it, because under
		// Robolectric nothing runs a started service on its own.
		BackgroundService.actionUpdatePodcastsNow(app);
		runService(startedService(BackgroundService.ACTION_UPDATE_PODCASTS));
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void updateStoresTheNewestTwentyAlertsOfEveryListAndTellsTheActivity() throws Exception {
		createLists();
		// A live activity lets the test check that the update tells the app about each list.
		Robolectric.buildActivity(AmberAlertActivity.class).setup();
		update();

		long national = listId("U.S. Amber Alerts");
		assertEquals(20, db.getShowCountForPodcast(national));
		Cursor shows = db.fetchAllShowsForPodcast(national);
		// "9999" sorts after any "yyyy-MM-dd HH:mm" string, so the first row passes. Each later
		// row must then be no newer than the one before, because rows come ordered show_date DESC
		// and that form sorts by time.
		String previous = "9999";
		for (shows.moveToFirst(); !shows.isAfterLast(); shows.moveToNext()) {
			String date = shows.getString(shows.getColumnIndex("show_date"));
			assertTrue(date.compareTo(previous) <= 0);
			previous = date;
		}
		shows.close();
		assertEquals("U.S. Amber Alerts", column(national, "title"));
		assertEquals("AMBER Alert: Lily Carter, 7", column(national, "latest_show_title"));
		assertEquals("http://www.missingkids.com/photos/1001.png", column(national, "latest_show_image"));
		assertNotNull(column(national, "last_checked"));
		// Per-list counts follow StandInServer's feeds: California has two alerts and Wyoming
		// none.
		assertEquals(2, db.getShowCountForPodcast(listId("California")));
		assertEquals(0, db.getShowCountForPodcast(listId("Wyoming")));
		// PodcastDetail.g_lastUpdate, cleared in setUp, ends with one entry for each of the 52
		// lists.
		waitFor(() -> PodcastDetail.g_lastUpdate.size() == 52);

		// within the hour nothing is fetched, unless forced; a failing feed leaves the others updated
		long newYork = listId("New York");
		StandInServer.addAlert("NY", "2026-12-16 09:00", "AMBER Alert: Test Child", "Call 1-800-843-5678.",
				"http://www.missingkids.com/alert/2001", "/photos/2001.png");
		// This run falls within the hour of the last one, so nothing is fetched and New York stays
		// at 2 alerts despite the added alert.
		update();
		assertEquals(2, db.getShowCountForPodcast(newYork));
		// Alaska now points at a URL that serves no feed. The forced run must still reach New
		// York, taking it from 2 to 3 alerts and making the new alert its latest.
		db.updatePodcast(listId("Alaska"), null, null, "http://www.missingkids.com/no-such-feed");
		BackgroundService.forceUpdateOnNextRun();
		update();
		assertEquals(3, db.getShowCountForPodcast(newYork));
		assertEquals("AMBER Alert: Test Child", column(newYork, "latest_show_title"));
	}

	@Test
	public void aNewAlertNotifiesAndTheNotificationOpensItsList() throws Exception {
		createLists();
		update();
		// The first update stores the alerts already in the feeds and posts no notification.
		assertTrue(notifications().getAllNotifications().isEmpty());

		Settings settings = Settings.loadSharedPreferences(app);
		// The filter is a comma-separated list of state codes. CA is in it, so the new California
		// alert qualifies.
		settings.setStateFilter("CA,NY");
		settings.saveToSharedPreferences();
		StandInServer.addAlert("CA", "2026-12-16 09:00", "AMBER Alert: Test Child", "Call 1-800-843-5678.",
				"http://www.missingkids.com/alert/2001", "/photos/2001.png");
		BackgroundService.forceUpdateOnNextRun();
		update();

		long california = listId("California");
		assertEquals(1, notifications().size());
		// The notification id is the list's row id cast to int, so each list has at most one
		// notification.
		Notification n = notifications().getNotification((int) california);
		assertEquals("AMBER Alerts for CA", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("AMBER Alert: Test Child", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Tapping replays the saved intent into AmberAlertActivity, which passes the list id on to
		// PodcastDetail.
		Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
		AmberAlertActivity activity = Robolectric.buildActivity(AmberAlertActivity.class, tapped).setup().get();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(PodcastDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(california, detail.getLongExtra("podcastId", -1));
	}

	@Test
	public void noNotificationWhenOffOutsideTheFilterOrWhileAScreenIsShown() throws Exception {
		createLists();
		long california = listId("California");
		String url = column(california, "url");
		Settings settings = Settings.loadSharedPreferences(app);
		// This first update stores California's current alerts, so each later run finds exactly
		// one new alert.
		BackgroundService.updatePodcast(app, settings, db, california, url);

		// "off" disables notifications, "on" uses a filter without CA, and "shown" sets an
		// activity as the app's screen. No case may notify.
		String[][] cases = { { "off", "" }, { "on", "NY,TX" }, { "shown", "" } };
		for (int i = 0; i < cases.length; i++) {
			settings.setEnableNotifications(!cases[i][0].equals("off"));
			settings.setStateFilter(cases[i][1]);
			BackgroundService.setAppActivity(cases[i][0].equals("shown")
					? Robolectric.buildActivity(AmberAlertActivity.class).get() : null);
			// Each case's alert has its own link and a later hour (00, 01, 02), so findShow sees
			// it as new and it becomes the latest.
			StandInServer.addAlert("CA", "2026-12-16 0" + i + ":00", "AMBER Alert: Case " + i, "Call 1-800-843-5678.",
					"http://www.missingkids.com/alert/300" + i, "/photos/300" + i + ".png");
			BackgroundService.updatePodcast(app, settings, db, california, url);
			// The alert was stored, so the missing notification comes from the settings, not from
			// a failed fetch.
			assertEquals("AMBER Alert: Case " + i, column(california, "latest_show_title"));
			assertEquals(cases[i][0], 0, notifications().size());
		}
	}

	@Test
	public void startSetsAnHourlyAlarmThatRunsAnUpdateUnderLocksAndBootSetsItAgain() throws Exception {
		createLists();
		Robolectric.buildActivity(AmberAlertActivity.class).setup();
		PackageManager pm = app.getPackageManager();
		// BootReceiver must be enabled after the activity starts, or BOOT_COMPLETED would not
		// re-arm the alarm.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
		// The activity's start queued a reschedule. Running it sets the alarm.
		runService(startedService(RESCHEDULE));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
		// The alarm's PendingIntent targets BootReceiver, which turns ACTION_UPDATE_PODCASTS into
		// an update start.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BootReceiver.class.getName(), fired.getComponent().getClassName());

		// Sending fires the broadcast, one looper pass delivers it, and the queued update is then
		// run. Texas getting a last_checked shows the update ran.
		alarm.operation.send();
		waitFor(() -> true);
		runService(startedService(BackgroundService.ACTION_UPDATE_PODCASTS));
		assertNotNull(column(listId("Texas"), "last_checked"));

		// an update holds the locks until it ends, and a reschedule meanwhile leaves the service running
		BackgroundService.forceUpdateOnNextRun();
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// California now points at heldFeed, so the update blocks partway through until release
		// opens.
		db.updatePodcast(listId("California"), null, null, heldFeed(asked, release));
		BackgroundService.actionUpdatePodcastsNow(app);
		// The controller is kept so that the later reschedule start, with id 2, reaches this same
		// service instance.
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class,
				startedService(BackgroundService.ACTION_UPDATE_PODCASTS)).create().startCommand(0, 1);
		// Once the request has arrived, the update is in progress, and the wake lock must be held.
		assertTrue(asked.await(20, TimeUnit.SECONDS));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock != null && lock.isHeld());
		BackgroundService.actionReschedule(app, AlarmManager.INTERVAL_HOUR);
		service.withIntent(startedService(RESCHEDULE)).startCommand(0, 2);
		// A reschedule arriving mid-update must not stop the service while the update is still
		// running.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		// Releasing the feed lets the update end. After that, the lock must be released and the
		// service must stop itself.
		release.countDown();
		com.obmetra.amberalert.background.BackgroundServiceAccess.awaitIdle();
		assertFalse(lock.isHeld());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// An interval of -1 cancels the alarm, so no alarm remains scheduled.
		BackgroundService.actionReschedule(app, -1);
		runService(startedService(RESCHEDULE));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// BootReceiver answers BOOT_COMPLETED with a reschedule at DEFAULT_INTERVAL_MILLIS.
		// Running it must bring back the hourly alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> true);
		runService(startedService(RESCHEDULE));
		assertEquals(AlarmManager.INTERVAL_HOUR, alarms.getNextScheduledAlarm().interval);
	}
}
