/*
 * Shows one podcast row from PuddleDbAdapter, with its title, description and list of shows, and
 * lets the user open, share, print or dial from a show. onCreate reads the podcast id from the
 * intent and queues updatePodcast on a static one-thread executor. updatePodcast refreshes the
 * feed through BackgroundService only when more than 30 seconds have passed for that podcast, then
 * posts fillData to the UI thread. The static g_lastUpdate map keeps that throttle across
 * instances. BackgroundService also reports finished updates through serviceUpdatedPodcast while
 * this screen is registered, between onResume and onPause.
 */
package com.obmetra.amberalert;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.googlecode.puddle.ViewShow;
import com.googlecode.puddle.data.PuddleDbAdapter;
import com.obmetra.amberalert.background.BackgroundListenerForActivity;
import com.obmetra.amberalert.background.BackgroundService;
import com.obmetra.androidutils.KeyboardUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PodcastDetail extends Activity implements BackgroundListenerForActivity
{
    public static final String LOG_TAG = PodcastDetail.class
                                               .getSimpleName();

    /**
     * Intent extra key; when the extra is missing the podcast id becomes -1.
     */
    private static final String EXTRA_PODCAST_ID = "podcastId";

    /**
     * Request codes that onActivityResult tells apart.
     */
    private static final int ACTIVITY_VIEW_SHOW = 0;
    private static final int ACTIVITY_SETTINGS  = 1;

    /**
     * The only dialog id onCreateDialog builds.
     */
    public static final int   DIALOG_LOADING = 1;

    private PuddleDbAdapter      podcastDb;
    private long                 podcast;
    private ListView           showList;
    private TextView titleTextView;
    private TextView descriptionTextView;

    /**
     * Set in onResume and onPause and read by the runnable updatePodcast posts, which leaves the
     * views alone while the screen is paused.
     */
    volatile boolean           bIsPaused;

    /**
     * Created by the first fillData and reused afterwards, with its cursor swapped.
     */
    ShowRowAdapter _rowAdapter;
    Settings                 _settings;

    /**
     * Shared by every instance and created by the first onCreate. With one worker thread, tasks
     * run one at a time in submission order, which onDestroy relies on.
     */
    static ScheduledExecutorService _executor;
    /**
     * Podcast id to the System.currentTimeMillis time of its last update, whether started here or
     * reported by the service. Being static, the 30-second throttle holds when the screen is
     * recreated.
     */
    static ConcurrentHashMap<Long, Long> g_lastUpdate = new ConcurrentHashMap<Long, Long>();
    
    /**
     * Builds the intent this screen expects; podcastId selects the podcast row shown.
     */
    public static Intent createIntent(Context context, long podcastId)
    {
        Intent i = new Intent(context, PodcastDetail.class);
        i.putExtra(EXTRA_PODCAST_ID, podcastId);

        return i;
    }

    /**
     * Matches one digit, then three, three and four digits joined by hyphens, such as
     * 1-555-123-4567; a number written as 555-123-4567 or with spaces does not match.
     */
    static final Pattern                PATTERN_PHONE  = Pattern
            .compile("\\d-\\d{3}-\\d{3}-\\d{4}");

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.podcast_detail);

        ImageButton btnBack = (ImageButton) findViewById(R.id.back);
        btnBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        ImageButton btnMenu = (ImageButton) findViewById(R.id.menu);
        btnMenu.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                KeyboardUtils.toggleDefaultOptionsMenu(PodcastDetail.this);
            }
        });
        
        BackgroundService.cancelNotifications(this);

        showList = (ListView) findViewById(R.id.list);
        View emptyView = findViewById(R.id.empty);
        showList.setEmptyView(emptyView);
        // The inflated items are handled in onContextItemSelected.
        showList.setOnCreateContextMenuListener(new OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenuInfo menuInfo)
            {
                getMenuInflater().inflate(
                        R.menu.episode_row_option, menu);
            }
        });

        titleTextView = (TextView) findViewById(R.id.podcast_title);
        descriptionTextView = (TextView) findViewById(R.id.description);

        _settings = Settings.loadSharedPreferences(this);

        podcastDb = new PuddleDbAdapter(this);
        podcastDb.open();

        // -1 when the extra is missing, which matches no podcast row in updatePodcast.
        podcast = getIntent().getLongExtra(EXTRA_PODCAST_ID, -1);

        // The id comes from the adapter's getItemId and is used as the show's database id.
        showList
                .setOnItemClickListener(new OnItemClickListener()
                {
                    @Override
                    public void onItemClick(
                            AdapterView<?> adapterView,
                            View view, int pos, long id)
                    {
                        launchInWebView(id);
                    }
                });

        // Created once per process; later instances reuse the same thread.
        if( _executor == null )
        {
            _executor = Executors.newScheduledThreadPool(1, new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    Thread output = new Thread(r);
                    output.setName(PodcastDetail.class.getSimpleName() + ".backgroundThread");
                    
                    return output;
                }
            });
        }

        // The loading dialog appears only while the podcast has no stored shows; the runnable
        // posted at the end of updatePodcast dismisses it.
        if (podcastDb.getShowCountForPodcast(podcast) < 1)
            showDialog(DIALOG_LOADING);

        // Queued rather than run here, which keeps the update off the UI thread.
        _executor.submit(new Runnable()
        {
           @Override
           public void run()
           {
               updatePodcast();
           }
        });

        AdView mAdView = (AdView) findViewById(R.id.ad);
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("YOUR_TEST_DEVICE_ID");
        AdRequest adRequest = builder.build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Opens the show's url column in WebHelpActivity titled "More Information"; nothing happens
     * when the show row isn't found.
     */
    void launchInWebView(long id)
    {
        Cursor c = podcastDb.fetchShow(id);
        if (c != null && c.getCount() > 0)
        {
            String url = c.getString(c.getColumnIndex("url"));
            c.close();

            WebHelpActivity.showUrlActivity(this,"More Information",url);
        }
    }

    /**
     * Hands the show's URL to any app that can view it, with a MIME type picked from the URL's
     * ending, and marks the show played only once an app was started.
     */
    public void launchEpisodeWebsite(long id)
    {
        Cursor c = podcastDb.fetchShow(id);
        if (c != null && c.getCount() > 0)
        {
            String url = c.getString(c
                    .getColumnIndex("url"));

            c.close();

            Toast t = Toast.makeText(this,
                    R.string.launching_show, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();

            Intent intent = new Intent(Intent.ACTION_VIEW);

            String type = "text/html";
            
            Uri data = Uri.parse(url);

            // The suffix is checked without a dot: ".../clip.mp4" becomes video/mp4, while
            // "page.html" or "a.mp3?x=1" falls back to text/html.
            if (url.endsWith("mp3"))
                type = "audio/mp3";
            else if (url.endsWith("mp4"))
                type = "video/mp4";
            else if (url.endsWith("m4v"))
                type = "video/x-m4v";

            intent.setDataAndType(data, type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try
            {
                startActivity(intent);

                // Reached only when startActivity did not throw.
                podcastDb.updateShowPlayed(id);
            }
            catch (Exception e)
            {
                // startActivity throws when no app handles this data and type; the show then stays
                // unplayed.
                t = Toast.makeText(this, R.string.could_not_play,
                        Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        }
    }

    /**
     * menuInfo.id is the long-pressed row's adapter id, used as the show id. Returns true for the
     * three handled items and defers to the superclass for any other item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean output = true;
        
        AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId())
        {
        case R.id.email_row:
        {
            long episodeId = menuInfo.id;

            Cursor c = podcastDb.fetchShow(episodeId);
            if (c != null && c.getCount() > 0)
            {
                String strTitle = c.getString(c
                        .getColumnIndex("title"));
                String strDate = c
                        .getString(c
                                .getColumnIndex("show_date"));
                String strDescr = c
                        .getString(c
                                .getColumnIndex("description"));
                String strUrl = c.getString(c
                        .getColumnIndex("url"));

                c.close();
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The subject is the show title; the body stacks date, description and URL with a
                // blank line between each.
                String emailBody = strDate+"\n\n"+strDescr+"\n\n"+strUrl+"\n";

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                startActivity(sendIntent);
            }
        }
            break;

        case R.id.print_row:
        {
            // Without the printing app PrintUtils checks for, the user is sent to its store page
            // and nothing is printed.
            if (!PrintUtils.isSend2PrinterInstalled(this))
                PrintUtils.launchMarketPageForSend2Printer(this);
            else
            {
                long episodeId = menuInfo.id;

                Cursor c = podcastDb.fetchShow(episodeId);
                if (c != null && c.getCount() > 0)
                {
                    String strTitle = c.getString(c
                            .getColumnIndex("title"));
                    String strDate = c
                            .getString(c
                                    .getColumnIndex("show_date"));
                    String strDescr = c
                            .getString(c
                                    .getColumnIndex("description"));
                    String strUrl = c.getString(c
                            .getColumnIndex("url"));
                    String strImageUrl = c.getString(c
                            .getColumnIndex("image_url"));

                    c.close();

                    // Page layout: title as h2, date as h3, the optional image, the description,
                    // then the URL as a link.
                    StringBuilder buf = new StringBuilder();
                    buf.append("<html><body>");

                    buf.append("<h2>").append(strTitle).append("</h2>");
                    buf.append("<h3>").append(strDate).append("</h3>");
                    // The image paragraph is added only when image_url is not null.
                    if (strImageUrl != null)
                        buf.append("<p><img src=\"").append(strImageUrl)
                                .append("\"></p>");
                    buf.append("<p>").append(strDescr).append("</p>");
                    buf.append("<p><a href=\"").append(strUrl).append("\">")
                            .append(strUrl).append("</a></p>");

                    buf.append("</body></html>");

                    PrintUtils.queueHtmlForPrinting(this, buf.toString());
                }
            }
        }
            break;

        case R.id.call_police:
        {
            long episodeId = menuInfo.id;

            Cursor c = podcastDb.fetchShow(episodeId);
            if (c != null && c.getCount() > 0)
            {
                String strDescr = c
                        .getString(c
                                .getColumnIndex("description"));

                c.close();
                
                // Only the first match in the description is used; with no match, nothing happens.
                Matcher m = PATTERN_PHONE.matcher(strDescr);
                if (m.find())
                {
                    String strPhone = m.group();
                    
                    // ACTION_DIAL opens the dialer with the number filled in and leaves placing
                    // the call to the user.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+strPhone));
                    startActivity(intent);
                }
            }
        }
        break;
            
        default:
            output = super.onContextItemSelected(item);
        }
        
        return output;
    }

    /**
     * Registers this screen with BackgroundService so serviceUpdatedPodcast can reach it, then
     * reloads the views, which picks up changes made while it was hidden.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        bIsPaused = false;
        BackgroundService.setAppActivity(this);

        fillData();
    }

    /**
     * Unregisters from BackgroundService and saves this podcast as the last one viewed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        
        bIsPaused = true;
        BackgroundService.setAppActivity(null);
        _settings.setLastPodcast(podcast);
        _settings.saveToSharedPreferences();
    }
    
    @Override
    protected void onDestroy()
    {
        // Closed on the executor, after an update that this screen queued there is done with it.
        _executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                podcastDb.close();
            }
        });

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_options, menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean output = true;

        switch (item.getItemId())
        {
        case R.id.settings:
            // The result returns to onActivityResult as ACTIVITY_SETTINGS, which reloads the
            // settings.
            Intent i = UserPreferenceActivity
                    .createIntent(this);
            startActivityForResult(i,
                    ACTIVITY_SETTINGS);
            break;
        case R.id.website:
            Intent intent = new Intent(
                    Intent.ACTION_VIEW, Uri
                            .parse("http://www.missingkids.com"));
            startActivity(intent);
        break;

        default:
            output = super.onOptionsItemSelected(item);
        }

        return output;
    }

    /**
     * Builds the indeterminate progress dialog for DIALOG_LOADING, which the user may cancel with
     * back; any other id yields null.
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case DIALOG_LOADING:

            ProgressDialog pd = new ProgressDialog(
                    this);
            pd.setTitle("Updating");
            pd.setMessage("Downloading alerts...");
            pd.setIndeterminate(true);
            pd.setCancelable(true);

            dialog = pd;
            break;
        }

        return dialog;
    }

    /**
     * Opens ViewShow for the given show id; its result returns as ACTIVITY_VIEW_SHOW and is
     * ignored.
     */
    protected void viewShow(long id)
    {
        Intent i = new Intent(this, ViewShow.class);
        i.putExtra("show", id);
        startActivityForResult(i, ACTIVITY_VIEW_SHOW);
    }

    /**
     * Reloads title, description and show list from the database on the UI thread, from onResume
     * and from runnables that updatePodcast and serviceUpdatedPodcast post.
     */
    private void fillData()
    {
        Cursor c = podcastDb.fetchPodcast(podcast);
        
        final String title = c.getString(c
                .getColumnIndex("title"));
        
        titleTextView.setText(title);
        
        String description = c.getString(c
                .getColumnIndex("description"));
        
        descriptionTextView.setText(description);
        
        c.close();
        
        Cursor shows = podcastDb
                .fetchAllShowsForPodcast(podcast);
        // The activity deactivates, requeries and closes this cursor along with its own lifecycle.
        startManagingCursor(shows);

        if (_rowAdapter == null)
        {
            _rowAdapter = new ShowRowAdapter(
                    this, shows);
            showList.setAdapter(_rowAdapter);
        }
        else
        {
            // The replaced cursor is released here rather than kept until the screen ends.
            stopManagingCursor(_rowAdapter._cursor);
            _rowAdapter._cursor.close();
            _rowAdapter.setCursor(shows);
            _rowAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only ACTIVITY_SETTINGS causes work: the settings object rereads its stored values.
     */
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent intent)
    {
        switch (requestCode)
        {
        case ACTIVITY_VIEW_SHOW:
            break;

        case ACTIVITY_SETTINGS:
            _settings.reloadSettings();
            break;
            
        default:
            super.onActivityResult(requestCode, resultCode,
                    intent);
        }
    }

    /**
     * Runs on the executor thread. Fetches only when more than 30000 ms have passed since the
     * recorded update: with a recorded time of 80000 and now 100000 the gap is 20000 and nothing
     * is fetched, while a podcast never updated reads as 0 and qualifies. The recorded time is the
     * one taken before the update ran.
     */
    protected void updatePodcast()
    {
        long lNow = System.currentTimeMillis();
        Long lLast = g_lastUpdate.get(podcast);
        if( lLast == null )
            lLast = 0L;
        
        // Final because the posted runnable below reads it.
        final boolean bUpdate = (lNow-lLast) > 30000; // Update at most every half
                                                      // minute
        
        if( bUpdate )
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setProgressBarIndeterminateVisibility(true);
                }
            });
            
            // With no row for the id, such as -1 from a missing extra, nothing is fetched and no
            // time is recorded.
            Cursor c = podcastDb.fetchPodcast(podcast);
            if (c.getCount() > 0)
            {
                final String url = c.getString(c
                        .getColumnIndex("url"));

                Log.i(LOG_TAG, "Updating podcast at URL: " + url);
                BackgroundService.updatePodcast(this, _settings, podcastDb, podcast, url);
                
                g_lastUpdate.put(podcast, lNow);
            }
            c.close();
        }
        
        // Always posted, even when throttled, so the loading dialog shown in onCreate still gets
        // dismissed, also while paused, and the list shows an update that an earlier instance of
        // this screen finished.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dismissDialog(DIALOG_LOADING);
                }
                catch (Exception e)
                {
                }

                // While paused the views are left alone; fillData in onResume brings them up to
                // date.
                if (!bIsPaused)
                {
                    fillData();

                    // The toast announces only a fetch made by this call, not a throttled pass.
                    if( bUpdate )
                    {
                        Toast t = Toast.makeText(PodcastDetail.this,
                                R.string.podcast_updated, Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }

                    setProgressBarIndeterminateVisibility(false);
                }
            }
        });
    }

    /**
     * Called by BackgroundService for each podcast it updated; only an update of this screen's
     * podcast is acted on. It stamps the throttle, so updatePodcast skips a fetch within the next
     * 30 seconds, then reloads the views on the UI thread.
     */
    @Override
    public void serviceUpdatedPodcast(long podcastId)
    {
        if( podcast == podcastId )
        {
            staticServiceUpdatedPodcast(podcastId);
            
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    fillData();

                    Toast t = Toast.makeText(PodcastDetail.this, R.string.podcast_updated,
                            Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            });
        }
    }

    /**
     * Stamps podcastId with the current time; being static, it can be called without an instance
     * of this screen.
     */
    public static void staticServiceUpdatedPodcast(long podcastId)
    {
        long lNow = System.currentTimeMillis();
        g_lastUpdate.put(podcastId, lNow);
    }
    
}
