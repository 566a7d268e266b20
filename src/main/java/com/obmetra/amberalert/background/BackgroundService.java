/*
 * Background service that refreshes all stored podcast feeds and manages the repeating alarm that
 * triggers those refreshes. Callers send Intents through actionReschedule or
 * actionUpdatePodcastsNow, and onStart either sets the alarm or queues an update on a single
 * low-priority worker thread kept in static state across service instances. A static counter,
 * guarded by synchronized static methods, holds a Wi-Fi lock and a partial wake lock while any
 * update is queued or running, and stops the service once the count drops to zero. Each feed is
 * read, its new shows are stored and old ones trimmed, and a notification is posted for a new
 * newest show when no activity is registered.
 */
package com.obmetra.amberalert.background;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.googlecode.puddle.data.Podcast;
import com.googlecode.puddle.data.PuddleDbAdapter;
import com.googlecode.puddle.data.Show;
import com.googlecode.puddle.reader.PodcastFeedReader;
import com.obmetra.amberalert.AmberAlertActivity;
import com.obmetra.amberalert.AppConstants;
import com.obmetra.amberalert.R;
import com.obmetra.amberalert.Settings;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackgroundService extends Service {
	public static final String LOG_TAG = BackgroundService.class.getSimpleName();

	public static final String ACTION_UPDATE_PODCASTS = "com.obmetra.podcast.UPDATE_PODCASTS";
	
	private static final String ACTION_RESCHEDULE = "com.obmetra.podcast.RESCHEDULE";
	private static final String EXTRA_INTERVAL_MILLIS = "intervalMillis";
	public static final long DEFAULT_INTERVAL_MILLIS = AlarmManager.INTERVAL_HOUR;
	/**
	 * Single-thread executor shared by all service instances, so updates run one after another in
	 * arrival order.
	 */
	static ExecutorService _executor;
	/**
	 * Number of updates queued or running; the locks are held and the service kept alive while it
	 * is above zero.
	 */
	static int _runnableCount = 0;
	static WifiManager.WifiLock _wifiLock;
	static PowerManager.WakeLock _wakeLock;

	/**
	 * When set, updatePodcasts calls it back after each updated podcast if it implements
	 * BackgroundListenerForActivity, and new-show notifications are suppressed.
	 */
	static Activity _appActivity;
	
	public static void setAppActivity(Activity appActivity) {
		_appActivity = appActivity;
	}

	public static void actionReschedule(Context context, long intervalMillis) {
		Intent i = new Intent();
		i.setClass(context, BackgroundService.class);
		i.setAction(ACTION_RESCHEDULE);
		i.putExtra(EXTRA_INTERVAL_MILLIS, intervalMillis);
		context.startService(i);
	}

	public static void actionUpdatePodcastsNow(Context context) {
		Intent i = new Intent();
		i.setClass(context, BackgroundService.class);
		i.setAction(ACTION_UPDATE_PODCASTS);
		context.startService(i);
	}

	
	
	/**
	 * Locks are taken only on the 0-to-1 transition, so two queued updates share one pair of
	 * locks; each call must be matched by one postRunnable.
	 */
	static synchronized void preStart(Context context) {
		if(_runnableCount == 0 && _wakeLock == null) {
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			_wifiLock = wifiMgr.createWifiLock("wifilock");
			_wifiLock.acquire();
			
			PowerManager pwrManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			_wakeLock = pwrManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BackgroundService.class.getSimpleName());
			_wakeLock.acquire();
		}
		_runnableCount++;
	}
	
	static synchronized void postRunnable(Service service) {
		// The guard keeps the count from going negative on an unmatched call.
		if(_runnableCount > 0) {
			_runnableCount--;
		}
		if(_runnableCount == 0 && _wakeLock != null) {
			_wifiLock.release();
			_wifiLock = null;

			_wakeLock.release();
			_wakeLock = null;
		}
		
		stopIfOk(service);
	}

	static synchronized void stopIfOk(Service service) {
		// A reschedule request stops the service at once unless updates are still pending, in
		// which case the last postRunnable stops it.
		if(_runnableCount == 0) {
			service.stopSelf();
		}
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "service created");
		
		// allow one runnable at a time
		if(_executor == null || _executor.isShutdown() || _executor.isTerminated()) {
			_executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread output = new Thread(r);
					output.setName(BackgroundService.class.getSimpleName() + ".backgroundThread");
					
					// run at the lowest priority
					output.setPriority(Thread.MIN_PRIORITY);
					return output;
				}
			});
		}
	}


	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Nothing is done for a null Intent.
		if(intent != null) {
			Log.d(LOG_TAG, "service started");

			try {
    			if (ACTION_RESCHEDULE.equals(intent.getAction())) {
    				// A missing extra falls back to one hour.
    				long lIntervalMillis = intent.getLongExtra(EXTRA_INTERVAL_MILLIS,
    						DEFAULT_INTERVAL_MILLIS);
    				reschedule(lIntervalMillis);
    				stopIfOk(this);
    			}
    			else if (ACTION_UPDATE_PODCASTS.equals(intent.getAction())) {
    				// preStart counts the update and takes the locks before it is queued.
    				// postRunnable runs after updatePodcasts, so the locks and the service outlast
    				// the update.
    				preStart(this);
    				_executor.submit(new Runnable() {
    					public void run() {
    						updatePodcasts();
    						postRunnable(BackgroundService.this);
    					}
    				});
    			}
			}
    		catch(Exception e) {
    			Log.e(LOG_TAG, "service onStart exceptioned", e);
    		}
		}
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "service stopped");
		
		// don't terminate thread pool, the worker thread is reused between service
		// invocations
		super.onDestroy();
	}

	void reschedule(long lIntervalMillis) {
		// service to call at reoccuring interval, if so configured
		Intent i = new Intent();
		i.setClass(this, BootReceiver.class);
		i.setAction(ACTION_UPDATE_PODCASTS);
		// Request code 0 with the same Intent yields a matching PendingIntent, which is what lets
		// the cancel branch remove an alarm set earlier.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// A value of -1 cancels the alarm; any other value fires the broadcast now and then about
		// once per interval, waking the device.
		if (lIntervalMillis == -1) {
			alarmMgr.cancel(pi);
		} else {
			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
					lIntervalMillis, pi);
		}
	}

	void updatePodcasts() {
		long lNow = System.currentTimeMillis();
		// Updates run at most once an hour: if g_lastUpdate is T, a call at T plus 30 minutes does
		// nothing and a call at T plus 60 minutes runs.
		if (lNow - g_lastUpdate >= AlarmManager.INTERVAL_HOUR) {
			Settings settings = Settings.loadSharedPreferences(this);
			PuddleDbAdapter podcastDb = new PuddleDbAdapter(this);
			podcastDb.open();
			Cursor c = podcastDb.fetchAllPodcasts();
			try {
				// Loops until the position passes the last row; an empty cursor skips the loop.
				for (c.moveToFirst(); c.getPosition() < c.getCount(); c.moveToNext()) {
					long podcastId = c.getLong(c.getColumnIndex("_id"));
					String strUrl = c.getString(c.getColumnIndex("url"));
					Podcast p = updatePodcast(this, settings, podcastDb, podcastId, strUrl);
					if(p == null) {
						// A failed feed zeroes the timestamp, so g_lastUpdate becomes 0 and the
						// next call retries every feed without waiting an hour.
						lNow = 0;
					}
					
					if(p != null && _appActivity != null && _appActivity instanceof BackgroundListenerForActivity) {
						try {
							((BackgroundListenerForActivity) _appActivity).serviceUpdatedPodcast(podcastId);
						}
						catch(Exception e) {}
					}
				}

				g_lastUpdate = lNow;
			} finally {
				c.close();
			}
			podcastDb.close();
		}
	}

	static long g_lastUpdate = 0;
	/**
	 * Zeroing the timestamp makes the next updatePodcasts pass the one-hour check.
	 */
	public static void forceUpdateOnNextRun() {
		g_lastUpdate = 0;
	}
	
	public static final int NOTIF_NEW_PODCAST_BASE = 10000;
	public static Podcast updatePodcast(Context context, Settings settings, PuddleDbAdapter podcastDb, long podcastId,
			String strUrl) {
		Podcast p = null;
		try {
			boolean bInStateFilter = true;
			// With a filter set, the last two characters of the URL are searched for in it: a URL
			// ending in TX with filter CA,TX matches, and an empty or null filter matches every
			// URL.
			if(settings.getStateFilter() != null && settings.getStateFilter().length() > 0) {
				String strState = strUrl.substring(strUrl.length() - 2);
				bInStateFilter = settings.getStateFilter().contains(strState);
			}
			p = PodcastFeedReader.readPodcastFromUrl(strUrl);
			podcastDb.updatePodcast(podcastId, null, p.getDescription(), p.getUrl());
			if (p != null) {
				int iPrevShowCount = podcastDb.getShowCountForPodcast(podcastId);
				List<Show> shows = p.getShows();
				// Only the first MAX_SHOWS_PER_PODCAST entries of the feed are considered, and
				// shows already stored under the same link are skipped.
				int iMax = Math.min(shows.size(), AppConstants.MAX_SHOWS_PER_PODCAST);
				for (int i = 0; i < iMax; i++) {
					try {
						Show s = shows.get(i);
						Long lShowId = podcastDb.findShow(podcastId, s.getUrlLink());
						if (lShowId == null) {
							lShowId = podcastDb.addShow(podcastId, s.getTitle(), s.getDescription(), s.getUrlLink(), s.getDate(),
									s.getUrlEnclosure(), Show.DOWNLOAD.NA.toString());
							
							// Notifies only for a new first entry of a podcast that already had
							// shows, so the first fetch of a feed posts nothing, and only while no
							// activity is registered.
							if(iPrevShowCount > 0 && i == 0 && lShowId >= 0
									&& _appActivity == null
									&& settings.getEnableNotifications()
									&& bInStateFilter
									) {
								showNotification(context, podcastId, p, s);
							}
						}
					} catch (Exception e) {
						// A failing show is logged and the loop moves on to the next one.
						Log.w(LOG_TAG, "failed to update podcast " + strUrl + ", show " + i, e);
					}
				}

				// cleanup old shows that we're no longer monitoring
				podcastDb.deleteOldShows(podcastId, AppConstants.MAX_SHOWS_PER_PODCAST);
				
				podcastDb.updateLatestShow(podcastId);
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "failed to update podcast " + strUrl, e);
		}
		
		// Null when the feed could not be read, which updatePodcasts treats as a reason to retry.
		return(p);
	}
	
	public static void cancelNotifications(Context context) {
		NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifMgr.cancelAll();
	}

	public static void setServicesEnabled(Context context, boolean enable) {
		// Component states are set through the package manager, and DONT_KILL_APP keeps the
		// running process alive while they change.
		PackageManager pm = context.getPackageManager();
		
		// cancel the alarm while the service is still enabled
		if(!enable && pm.getComponentEnabledSetting(new ComponentName(context, BackgroundService.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			// The request goes through startService, which needs the component enabled, so this
			// must run before the disable below.
			BackgroundService.actionReschedule(context, -1);
		}
		
		pm.setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
				enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		
		pm.setComponentEnabledSetting(new ComponentName(context, BackgroundService.class),
				enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		// schedule the alarm once the service is enabled
		if(enable
			&& pm.getComponentEnabledSetting(new ComponentName(context, BackgroundService.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
			) {
			BackgroundService.actionReschedule(context, DEFAULT_INTERVAL_MILLIS);
		}
	}

	static void showNotification(Context context, long podcastId, Podcast p, Show show) {
		NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = new Notification(R.drawable.icon, p.getTitle(), System.currentTimeMillis());

		// Tapping the notification opens the main activity for this podcast.
		Intent i = AmberAlertActivity.createIntent(context, podcastId);
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
	
		 notif.setLatestEventInfo(context, p.getTitle(), show.getTitle(), pi);
		// The podcast id is the notification id, so a later alert for the same podcast replaces
		// the earlier one.
		notifMgr.notify((int) podcastId, notif);
	}

	
}
