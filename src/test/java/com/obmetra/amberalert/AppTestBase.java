package com.obmetra.amberalert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.googlecode.puddle.data.Podcast;
import com.googlecode.puddle.data.PuddleDbAdapter;
import com.obmetra.amberalert.background.BackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import standin.StandInServer;

/**
 * Starts the stand-in server, clears the app's static state left by an earlier test, and plays the
 * system's part where a test needs it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected PuddleDbAdapter db;

	@Before
	public void setUpApp() throws Exception {
		StandInServer.start();
		BackgroundService.forceUpdateOnNextRun();
		BackgroundService.setAppActivity(null);
		PodcastDetail.g_lastUpdate.clear();
		db = new PuddleDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/** Lets the background work that a test started end before the next test. */
	@After
	public void drainBackgroundWork() throws Exception {
		for (ExecutorService executor : new ExecutorService[] { AmberAlertActivity._executor, PodcastDetail._executor,
				SearchResultActivity._executor }) {
			if (executor != null) {
				executor.submit(() -> null).get();
			}
		}
		com.obmetra.amberalert.background.BackgroundServiceAccess.awaitIdle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Serves one feed request on this machine with a one-alert channel, counting down asked when
	 * the request has come and answering once release opens. Returns the feed's URL.
	 */
	static String heldFeed(final CountDownLatch asked, final CountDownLatch release) throws Exception {
		final ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (ServerSocket ss = server; Socket s = ss.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				}
				asked.countDown();
				release.await();
				s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n<rss version=\"2.0\"><channel><title>Held</title>"
						+ "<item><title>AMBER Alert: Held Child</title><link>http://www.missingkids.com/alert/5001</link>"
						+ "<pubDate>Wed, 16 Dec 2026 09:00:00 +0000</pubDate></item></channel></rss>")
						.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		return "http://localhost:" + server.getLocalPort() + "/feed?state=CA";
	}

	/** Starts the main screen the way the launcher does. */
	static ActivityController<AmberAlertActivity> launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obmetra.amberalert");
		return Robolectric.buildActivity(AmberAlertActivity.class, launcher).setup();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Creates the 52 lists as the first run does, without its screen. */
	protected void createLists() {
		BaseListPodcasts lists = new BaseListPodcasts(null, null, null, db, null);
		for (Podcast p : BaseListPodcasts.getPodcastListing()) {
			lists.addPodcast(p);
		}
	}

	/** The next service intent with this action that the app started, skipping others. */
	public static Intent startedService(String action) {
		Intent output;
		do {
			output = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!action.equals(output.getAction()));
		return output;
	}

	/** Runs one service start, as the system would for an intent the app started, to its end. */
	public static void runService(Intent intent) throws Exception {
		Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
		com.obmetra.amberalert.background.BackgroundServiceAccess.awaitIdle();
	}
}
