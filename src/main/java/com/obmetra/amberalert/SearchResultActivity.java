/*
 * Runs a keyword search against a remote podcast search page, scrapes the matching entries out of
 * the returned HTML into Result objects, and lets the user pick one, which goes back to the caller
 * as the activity result. onCreate reads the keyword from the launching Intent, shows an
 * indeterminate progress dialog and submits doSearch() to an executor shared across instances.
 * That background run stores the list in _searchResults and posts fillData() to the UI thread
 * unless the activity is paused. onResume also calls fillData(), so results that arrive while
 * paused appear when the activity returns. Tapping a row returns the chosen Result under
 * RESULT_KEY with RESULT_OK and finishes.
 */
package com.obmetra.amberalert;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class SearchResultActivity extends Activity implements PauseableInterface
{
	private static final String LOG_TAG = SearchResultActivity.class.getSimpleName();
	static final String INPUT_KEY_KEYWORD = "keyword";
	public static final String RESULT_KEY = "result";
	
	private static final int DIALOG_SEARCHING = 1;
	
	/**
	 * Builds the launch Intent, with the keyword as an extra under INPUT_KEY_KEYWORD that onCreate
	 * reads back. Start it for a result to receive the chosen Result.
	 */
	public static Intent createIntent(Context packageContext, String strKeyword)
	{
		Intent i = new Intent(packageContext, SearchResultActivity.class);
		i.putExtra(INPUT_KEY_KEYWORD, strKeyword);
		return i;
	}
	
	/**
	 * Static, so the first instance creates it and later instances reuse it; its single worker
	 * thread runs searches one after another.
	 */
	static ScheduledExecutorService _executor = null;
	/**
	 * Written on the UI thread in onPause and onResume and read by the posted runnable; volatile
	 * keeps the latest value visible across threads.
	 */
	volatile boolean bIsPaused;
	ListView _listView;
	/**
	 * Null until a search finishes, set from the worker thread, and still null after a failed
	 * request.
	 */
	ArrayList<Result> _searchResults;
	String strKeyword;
	
	/**
	 * Applied as the client's connection timeout; READ_TIMEOUT becomes the per-request socket
	 * timeout.
	 */
	static final Integer CONN_TIMEOUT = new Integer(8000);		// milliseconds
	static final Integer READ_TIMEOUT = new Integer(15000);		// milliseconds
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// requestWindowFeature must come before setContentView, and setFeatureDrawableResource
		// after it, for the left icon to take effect.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.search_result);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.rss);
		
		strKeyword = getIntent().getStringExtra(INPUT_KEY_KEYWORD);
		
		/////////////
		// Initialize executor
		if (_executor == null)
		{
			// The factory only names the thread so it can be recognised in logs and thread dumps.
			_executor = Executors.newScheduledThreadPool(1, new ThreadFactory()
			{
				@Override
				public Thread newThread(Runnable r)
				{
					Thread thread = new Thread(r);
					thread.setName(SearchResultActivity.class.getSimpleName() + ".backgroundThread");
					return thread;
				}
			});
		}
		/////////////
		
		/////////////
		// Initialize List View
		_listView = (ListView) findViewById(R.id.list);
		View emptyView = findViewById(R.id.empty);
		_listView.setEmptyView(emptyView);
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// position indexes _searchResults directly, because SearchResultRowAdapter is
				// built over this same list.
				Result r = _searchResults.get(position);
				Intent i = new Intent();
				// Result is Serializable, which lets it travel as an Intent extra.
				i.putExtra(RESULT_KEY, r);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		/////////////
		
		showDialog(DIALOG_SEARCHING);
		// The blocking network request runs off the UI thread; the progress dialog shown just
		// before is dismissed when doSearch ends.
		_executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				doSearch();
			}
		});
	}
	
	public boolean isPaused()
	{
		return bIsPaused;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		bIsPaused = false;
		
		// Also shows results that arrived while paused, since the posted fill is skipped in that
		// state.
		fillData();
	}
	
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		bIsPaused = true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;
		if (id == DIALOG_SEARCHING)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			d = dialog;
			dialog.setTitle("Searching");
			dialog.setMessage("Searching for podcast...");
			dialog.setIndeterminate(true);
			// Lets back dismiss the dialog, but the search itself keeps running.
			dialog.setCancelable(true);
		}
		else
		{
			d = super.onCreateDialog(id);
		}
		return d;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does nothing until results exist; each call builds a fresh adapter over the current list.
	 */
	public void fillData()
	{
		if (_searchResults != null)
		{
			Log.d(LOG_TAG, "Filling search results");
			SearchResultRowAdapter adapter = new SearchResultRowAdapter(this, _searchResults);
			_listView.setAdapter(adapter);
		}
	}

	/**
	 * Runs on the executor thread. It performs the blocking search, then posts the list refresh to
	 * the UI thread and skips it while paused so that onResume fills the list later.
	 */
	protected void doSearch()
	{
		_searchResults = doSearch(strKeyword);
		
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if (!isPaused()) fillData();
			}
		});
		
		dismissDialog(DIALOG_SEARCHING);
	}
	
	/**
	 * The parser sets these public fields directly: _strUrl holds the first feedMe argument, and
	 * _strDescr is already entity-decoded.
	 */
	public static class Result implements Serializable
	{
		public String _strTitle, _strDescr, _strUrl;
	}
	
	/**
	 * Returns null when the request throws or gives no response, and otherwise a list that may be
	 * empty, so callers must handle both.
	 */
	public static ArrayList<Result> doSearch(String strKeyword)
	{
		ArrayList<Result> output = null;
		
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONN_TIMEOUT);

		try
		{
			// URL-encoding as UTF-8 keeps spaces and symbols intact in the query string.
			String strSearch = strKeyword != null ? URLEncoder.encode(strKeyword, "UTF-8") : strKeyword;
			String strUrl = "http://my.podcast.com/_service/search_sphinx1.php?q=" + strSearch;

			HttpGet httpGet = new HttpGet(strUrl);
			// The socket timeout bounds the wait for data after the connection is made.
			httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT);	// timeout waiting for data
			HttpResponse response = httpClient.execute(httpGet);
			if (response != null)
			{
				String strHtml = HttpUtils.getResponseAsString(response.getEntity().getContent(), 
						response.getEntity().getContentLength());

				output = new ArrayList<SearchResultActivity.Result>();
				// Walks forward through the HTML: each feedMe marker starts one entry, and iStart
				// always moves past the marker, so the loop ends when no marker remains.
				int iStart = 0;
				while (true)
				{
					String strFind = "javascript:feedMe('";
					iStart = strHtml.indexOf(strFind, iStart);
					if (iStart < 0) break;
					iStart += strFind.length();
					
					strFind = "','";
					int iEnd = strHtml.indexOf(strFind, iStart);
					strUrl = strHtml.substring(iStart, iEnd);
					
					// Entries whose first argument starts with "/" are skipped, and the search
					// resumes just past their marker.
					if (!strUrl.startsWith("/"))
					{
						// Steps over the second, third and fourth quoted arguments; for example
						// feedMe('u','b','c','d','T' yields url u and title T.
						iStart = iEnd + strFind.length();
						iEnd = strHtml.indexOf(strFind, iStart);
						iStart = iEnd + strFind.length();
						iEnd = strHtml.indexOf(strFind, iStart);
						iStart = iEnd + strFind.length();
						iStart = strHtml.indexOf(strFind, iStart) + strFind.length();
						
						// The title runs from the start of the fifth argument to the next single
						// quote.
						strFind = "'";
						iEnd = strHtml.indexOf(strFind, iStart);
						String strTitle = strHtml.substring(iStart, iEnd);
						iStart = iEnd + strFind.length();

						// The description is the text of the next smallFont span after the title.
						strFind = "class='smallFont'>";
						iStart = strHtml.indexOf(strFind, iStart) + strFind.length();
						strFind = "</span>";
						iEnd = strHtml.indexOf(strFind, iStart);
						String strDescr = strHtml.substring(iStart, iEnd);
						iStart = iEnd + strFind.length();							
						
						Result r = new Result();
						r._strTitle = strTitle;
						// Only the description is entity-decoded; the title is stored as found.
						r._strDescr = Entities.HTML40.unescape(strDescr);
						r._strUrl = strUrl;
						Log.d(LOG_TAG, strUrl);
						
						output.add(r);
					}
				}
			}
			else
			{
				Log.e(LOG_TAG, "no response to podcast search");
			}

		} catch (Exception e)
		{
			Log.e(LOG_TAG, "failed to get podcast search", e);
		}
		// Reached whether or not the try succeeded, so the client's connections are released on
		// both paths.
		httpClient.getConnectionManager().shutdown();
		
		return output;
	}
}
