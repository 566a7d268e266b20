/*
 * Seeds the app's database with a built-in list of alert feeds and binds the stored feeds to a
 * ListView on behalf of a host Activity. createPodcasts runs every listed feed through addPodcast,
 * which updates or inserts by normalized URL. It then posts its UI work with runOnUiThread, so it
 * can be called from a worker thread: it dismisses the loading dialog, hides the title progress
 * spinner and, unless the activity reports it is paused, calls fillData and asks BackgroundService
 * for an immediate update. The host activity must implement PauseableInterface, because that
 * posted step casts it. startLastPodcastDetailActivity reopens the detail screen for the feed id
 * kept in Settings.
 */
package com.obmetra.amberalert;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.widget.ListView;

import com.googlecode.puddle.data.Podcast;
import com.googlecode.puddle.data.PuddleDbAdapter;
import com.obmetra.amberalert.background.BackgroundService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class BaseListPodcasts
{
	/**
	 * Id of the managed loading dialog that createPodcasts dismisses once seeding ends.
	 */
	public static final int DIALOG_LOADING = 9001;
	/**
	 * Request code for startActivityForResult when opening the detail screen, so the host
	 * activity's result handler can tell this result apart.
	 */
	public static final int ACTIVITY_PODCAST_DETAIL = 9001;
	/**
	 * Built once at class load by appending the file name to the external storage root returned by
	 * Environment.
	 */
	public static final String IMPORT_EXPORT_FILEPATH = Environment.getExternalStorageDirectory() + "/amber.xml";
	
	/**
	 * Host activity that supplies cursor management, managed dialogs, the UI thread and the
	 * PauseableInterface check.
	 */
	Activity _activity;
	ListView _listView;
	PuddleDbAdapter _podcastDb;
	/**
	 * Null until the first fillData call; after that the same adapter stays attached and only its
	 * cursor is swapped.
	 */
	PodcastRowAdapter _rowAdapter;
	ScheduledExecutorService _executor;
	/**
	 * Read by startLastPodcastDetailActivity for the id of the last viewed feed.
	 */
	Settings _settings;
	private static final String LOG_TAG = BaseListPodcasts.class.getSimpleName();

	/**
	 * Only stores the references; no query runs and no adapter is attached until fillData is
	 * called.
	 */
	public BaseListPodcasts(Settings settings, Activity activity, ListView listView, PuddleDbAdapter podcastDb, ScheduledExecutorService executor)
	{
		_settings = settings;
		_activity = activity;
		_listView = listView;
		_podcastDb = podcastDb;
		_executor = executor;
	}
	
    /**
     * Runs a fresh query for all podcasts on every call. It touches the ListView, so callers off
     * the UI thread must post to it, as createPodcasts does.
     */
    public void fillData()
    {
        // Get all of the rows from the database and create the item list
        Log.d(LOG_TAG, "Filling podcast list with data");
        Cursor podcastsCursor = _podcastDb.fetchAllPodcasts();
        // Ties the new cursor to the activity lifecycle, so Android deactivates and requeries it
        // as the activity stops and restarts.
        _activity.startManagingCursor(podcastsCursor);
 
        // The first call creates and attaches the adapter. Later calls reuse it so the ListView
        // keeps the same adapter object.
        if( _rowAdapter == null )
        {
        	_rowAdapter = new PodcastRowAdapter(_activity, podcastsCursor);
        	_listView.setAdapter(_rowAdapter);
        }
        else
        {
        	// Hands the new cursor to the existing adapter; notifyDataSetChanged then makes the
        	// list redraw from it.
        	_rowAdapter.setCursor(podcastsCursor);
        	_rowAdapter.notifyDataSetChanged();
        }
    }

	public long addPodcast(Podcast podcast)
	{
		// remove a trailing / to normalize URLs; otherwise we will wind up with duplicates.
		if( podcast.getUrl().endsWith("/") )
			podcast.setUrl(podcast.getUrl().substring(0,podcast.getUrl().length()-1));

		long id;
		Long lID;

		// A null result is taken to mean no stored row has this URL.
		lID = _podcastDb.findPodcast(podcast.getUrl());

		if (lID != null)
		{
			Log.i(LOG_TAG, "podcast already exists: " + podcast.getTitle());
			// An existing row gets the incoming title, description and URL written over it, so
			// rerunning the seed refreshes rows instead of adding copies.
			_podcastDb.updatePodcast(lID, podcast.getTitle(), podcast.getDescription(), podcast.getUrl());
			id = lID;
		}
		else
		{
			Log.i(LOG_TAG, "adding podcast: " + podcast.getTitle());
			// Inserts a new row; its id becomes the return value.
			id = _podcastDb.createPodcast(podcast.getTitle(), podcast.getDescription(), podcast.getUrl());
		}
		
		return id;
	}

	/**
	 * Seeds the database from getPodcastListing, then finishes on the UI thread.
	 */
	public void createPodcasts()
	{
		List<Podcast> podcasts = getPodcastListing();
	
		if( podcasts != null )
		{
			for( Podcast p : podcasts )
			{
				// Each feed gets its own try, so one failing insert is logged and the loop goes on
				// to the next feed.
				try
				{
					addPodcast(p);
				}
				catch( Exception e )
				{
					Log.w(LOG_TAG, "failed to add podcast: " + p.getTitle(), e);
				}
			}
	
			// Dialogs, the progress indicator and the ListView must be touched on the UI thread,
			// so this step is posted there.
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// dismissDialog throws when no dialog with this id is being managed.
					// Swallowing that lets the spinner and list refresh still happen.
					try
					{
						_activity.dismissDialog(DIALOG_LOADING);
					}
					catch( Exception e )
					{
						// do nothing;
					}
	
					_activity.setProgressBarIndeterminateVisibility(false);
	
					// Throws ClassCastException if the host activity does not implement
					// PauseableInterface.
					PauseableInterface pauseable = (PauseableInterface)_activity;
						
					// A paused activity skips both the list refresh and the immediate update
					// request.
					if( !pauseable.isPaused() )
					{
						fillData();
	
						// update the alerts right away!
						BackgroundService.actionUpdatePodcastsNow(_activity);
					}
				}
			});
		}
	}
	
    /**
     * Builds a new list on each call and does not touch the database. Every entry carries only a
     * title and a URL; the description is never set here.
     */
    public static List<Podcast> getPodcastListing()
    {
    	ArrayList<Podcast> output = new ArrayList<Podcast>();
    	
    	Podcast p;
    	


		{
	// A new Podcast per block, so the returned list holds distinct objects even though the
	// variable p is reused.
	p = new Podcast();
	p.setTitle("U.S. Amber Alerts");
	// The first entry has no state parameter, unlike the per-state entries that follow.
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Alabama");
	// Per-state URLs differ only in the two-letter state query value; addPodcast later uses the
	// whole URL as the key.
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=AL");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Alaska");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=AK");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Arizona");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=AZ");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Arkansas");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=AR");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("California");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=CA");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Colorado");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=CO");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Connecticut");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=CT");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Delaware");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=DE");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Connecticut");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=CT");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("District of Columbia");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=DC");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Florida");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=FL");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Georgia");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=GA");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Hawaii");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=HI");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Idaho");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=ID");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Illinois");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=IL");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Indiana");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=IN");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Iowa");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=IA");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Kansas");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=KS");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Kentucky");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=KY");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Louisiana");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=LA");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Maine");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=ME");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Maryland");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=MD");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Massachusetts");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=MA");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Michigan");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=MI");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Minnesota");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=MN");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Mississippi");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=MS");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Missouri");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=MO");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Montana");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=MT");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Nebraska");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=NE");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Nevada");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=NV");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("New Hampshire");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=NH");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("New Jersey");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=NJ");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("New Mexico");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=NM");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("New York");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=NY");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("North Carolina");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=NC");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("North Dakota");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=ND");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Ohio");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=OH");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Oklahoma");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=OK");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Oregon");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=OR");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Pennsylvania");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=PA");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Rhode Island");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=RI");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("South Carolina");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=SC");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("South Dakota");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=SD");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Pennsylvania");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=PA");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Tennessee");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=TN");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Texas");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=TX");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Utah");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=UT");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Vermont");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=VT");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Virginia");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=VA");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Washington");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=WA");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("West Virginia");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=WV");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Wisconsin");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=WI");
	output.add(p);

		}

		{
	p = new Podcast();
	p.setTitle("Wyoming");
	p.setUrl("http://www.missingkids.com/missingkids/servlet/XmlServlet?act=rss&LanguageCountry=en_US&orgPrefix=NCMC&state=WY");
	output.add(p);

		}
		
		// Returns the mutable list itself; addPodcast may rewrite URLs on these objects.
		return output;
    }

	/**
	 * A negative stored id means there is no last feed, and then nothing is started. For example,
	 * -1 skips the intent entirely.
	 */
	public void startLastPodcastDetailActivity()
	{
		long id = _settings.getLastPodcast();
		
		if( id >= 0 )
		{
			// The intent carries the feed id so the detail screen opens on that feed.
			Intent i = PodcastDetail.createIntent(_activity, id);
			_activity.startActivityForResult(i, ACTIVITY_PODCAST_DETAIL);
		}
	}
}
