/*
 * Main screen. It lists alert podcasts from a PuddleDbAdapter through a BaseListPodcasts helper,
 * opens a detail screen when a row is tapped, and deletes a podcast from the row's context menu.
 * onCreate opens the database and creates a single-thread executor shared across instances. On a
 * first run with an empty database, onCreate also queues demo-list creation behind a loading
 * dialog. onResume and onPause register and clear this activity with BackgroundService and set the
 * paused flag. onDestroy queues the database close on the same executor.
 */
package com.obmetra.amberalert;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.googlecode.puddle.data.PuddleDbAdapter;
import com.obmetra.amberalert.background.BackgroundListenerForActivity;
import com.obmetra.amberalert.background.BackgroundService;
import com.obmetra.androidutils.KeyboardUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class AmberAlertActivity extends Activity  implements PauseableInterface, BackgroundListenerForActivity {

	/**
	 * Static, so every instance of this screen shares it. It has one thread, so submitted tasks
	 * run one at a time in submission order.
	 */
	static ScheduledExecutorService _executor;
	private static final String LOG_TAG = AmberAlertActivity.class
			.getSimpleName();

	private static final String EXTRA_PODCAST_ID = "podcastId";

	private static final int ACTIVITY_ADD_PODCAST = 0;

	private static final int ACTIVITY_SETTINGS = 1;

	/**
	 * onCreate reads the extra back and, when it is not -1, starts PodcastDetail for that id right
	 * away.
	 */
	public static Intent createIntent(Context context, long podcastId) {
		Intent i = new Intent(context, AmberAlertActivity.class);
		i.setAction(""+podcastId);// just to make the Intent unique in the OS
		i.putExtra(EXTRA_PODCAST_ID, podcastId);
		return i;
	}

	BaseListPodcasts _baseImpl;
	ListView _listView;
	PuddleDbAdapter _podcastDb;
	/**
	 * Set on the UI thread in onResume and onPause and read through isPaused. It is volatile so
	 * reads from other threads see the latest value.
	 */
	volatile boolean bIsPaused;

	Settings _settings;
	/**
	 * Computed once, when the class loads, from the external storage directory.
	 */
	public static final String IMPORT_EXPORT_FILEPATH = Environment
			.getExternalStorageDirectory()
			+ "/" + "podcasts.xml";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hardware volume keys change media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Make the full activity a hidden title view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.amberalert);

		// Capture a menu button in the Title Bar and make a menu available
		final ImageButton btnMenu = (ImageButton) findViewById(R.id.menu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				KeyboardUtils.toggleDefaultOptionsMenu(AmberAlertActivity.this);
			}
		});

		_settings = Settings.loadSharedPreferences(this);
		_podcastDb = new PuddleDbAdapter(this);
		_podcastDb.open();

		// Only the first instance creates the executor; later instances reuse the static one.
		if (null == _executor) {
			_executor = Executors.newScheduledThreadPool(1,
					new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread output = new Thread(r);
							output.setName(AmberAlertActivity.class
									.getSimpleName() + ".backgroundThread");
							return output;
						}
					});
		}

		// Clears pending notifications and turns the background services on whenever this screen
		// is created.
		BackgroundService.cancelNotifications(this);
		BackgroundService.setServicesEnabled(this, true);

		_listView = (ListView) findViewById(R.id.list);
		
		View emptyView = findViewById(R.id.empty);
		_listView.setEmptyView(emptyView);

		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				Log.d(LOG_TAG, "Opening podcast at position " + position
						+ " with id " + id);
				Intent i = PodcastDetail.createIntent(AmberAlertActivity.this,
						id);
				// This request code has no case in onActivityResult, so its result goes to the
				// superclass.
				startActivityForResult(i, BaseListPodcasts.ACTIVITY_PODCAST_DETAIL);
			}
		});
		_listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				getMenuInflater().inflate(R.menu.podcast_row_option, menu);
			}
		});

		// The helper shares this screen's database adapter and executor, so its work runs on the
		// same single thread.
		_baseImpl = new BaseListPodcasts(_settings, this, _listView,
				_podcastDb, _executor);

		// Demo lists are created only when the database is empty and the preference flag was never
		// set.
		if (_podcastDb.getPodcastCount() < 1) {

			// First-run flag
			SharedPreferences prefs = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
					
			boolean bDemoPodcastsCreated = prefs.getBoolean("demoPodcastsCreated", false);							

			// if I have not create the demo pods
			if (!bDemoPodcastsCreated) {

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("demoPodcastsCreated", true);
				// The flag is committed before the work is queued, so creation is not attempted
				// again even if it fails.
				editor.commit();

				showDialog(BaseListPodcasts.DIALOG_LOADING);
				setProgressBarIndeterminateVisibility(true);
				// Runs on the executor thread, not the UI thread.
				_executor.submit(new Runnable() {
					public void run() {
						_baseImpl.createPodcasts();
					}
				});
			}
		} else {

			// onCreate runs on the UI thread, so this runnable runs at once. Opening the requested
			// podcast happens only when the database already has podcasts.
			runOnUiThread(new Runnable() {
				public void run() {

					long podcastId = getIntent().getLongExtra(EXTRA_PODCAST_ID,
							-1);
					if (podcastId != -1) {
						Intent i = PodcastDetail.createIntent(
								AmberAlertActivity.this, podcastId);
						AmberAlertActivity.this.startActivityForResult(i,
								BaseListPodcasts.ACTIVITY_PODCAST_DETAIL);
					}

				}
			});
		}
	}

	@Override
	public boolean isPaused() {
		return bIsPaused;
	}

	@Override
	public void onResume() {
		super.onResume();
		bIsPaused = false;
		BackgroundService.setAppActivity(this);
		// Reloads the list on every resume, so changes made on other screens show up.
		_baseImpl.fillData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		bIsPaused = true;
		// Clears the registration made in onResume.
		BackgroundService.setAppActivity(null);
		WebHelpActivity.clearCache();
	}

	@Override
	protected void onDestroy() {
		// Closed on the executor, after the lists that this screen queued there are added.
		_executor.submit(new Runnable() {
			public void run() {
				_podcastDb.close();
			}
		});
		super.onDestroy();
	}

	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_options, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Set only for items this screen does not handle, which then go to the superclass.
		boolean bSuper = false;
		switch (item.getItemId()) {
		case R.id.settings: {
			Intent i = UserPreferenceActivity.createIntent(this);
			startActivityForResult(i, ACTIVITY_SETTINGS);
			break;
		}
		case R.id.website:{
			// Opens the site in whatever app handles ACTION_VIEW for the URL.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.missingkids.com"));
			startActivity(intent);
		}
			break;
			default:
			bSuper = true;
			break;
		}
		if (bSuper) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}

	}

	public boolean onContextItemSelected(MenuItem item) {
		// The context menu is attached to the list view, so the menu info carries the row's id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {

		case R.id.remove_podcast: {
			long podcastId = info.id;
			// The podcast's shows are deleted before the podcast itself, both by the row's id.
			_podcastDb.deletePodcastShows(podcastId);
			_podcastDb.deletePodcast(podcastId);

			_baseImpl.fillData();
			Toast t = Toast.makeText(this, R.string.podcast_removed,
					Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();

		}
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case BaseListPodcasts.DIALOG_LOADING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setTitle("Updating");
				progressDialog.setMessage("Adding Amber Alert Lists...");
				progressDialog.setIndeterminate(true);
				// The dialog is cancelable, so the user can dismiss it while the demo lists are
				// still being created.
				progressDialog.setCancelable(true);
				dialog = progressDialog;
				break;

		}

		if (null == dialog) {
			// Ids this screen does not build fall back to the superclass.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
			case ACTIVITY_ADD_PODCAST:
				if (resultCode == RESULT_OK) {
					Toast t = Toast.makeText(this, R.string.podcast_added,
							Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
				break;
			case ACTIVITY_SETTINGS:
				// Reloads settings after the settings screen returns, whatever its result code.
				_settings.reloadSettings();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}

	}

	/**
	 * The work goes through runOnUiThread, so the caller's thread does not matter. It updates the
	 * detail screen through a static call, then refreshes the list.
	 */
	public void serviceUpdatedPodcast(final long podcastId) {
		runOnUiThread(new Runnable() {
			public void run() {
				PodcastDetail.staticServiceUpdatedPodcast(podcastId);
				_baseImpl.fillData();
			}
		});
	}
}
