/*
 * Shows a page in a WebView with the app icon in the title bar. The page is either the bundled
 * help page or a URL passed in the starting Intent under the title and url extras. Static helpers
 * build those Intents, and onCreate reads them, shows a loading dialog and installs a
 * WebViewClient whose finish and error callbacks dismiss it. Zoom support is checked once by
 * reflection, and the result decides between built-in zoom controls and the older zoom widget
 * placed in the zoom container. The last created WebView is kept in a static field so clearCache
 * can reach it from elsewhere.
 */
package com.obmetra.amberalert;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.Method;

public class WebHelpActivity extends Activity {
	public static final String EXTRA_KEY_TITLE = "title";
	public static final String EXTRA_KEY_URL = "url";
	public static final String TAG = WebHelpActivity.class.getSimpleName();
	
	/**
	 * Starts the activity with no extras, so onCreate falls back to the bundled help page and
	 * appends the version number to the title.
	 */
	public static void showAboutActivity(Context context) {
		Intent i = new Intent(context, WebHelpActivity.class);
		context.startActivity(i);
	}

	/**
	 * A null title keeps the activity's own title, and a null URL behaves like showAboutActivity.
	 */
	public static void showUrlActivity(Context context, String strTitle, String strUrl) {
		Intent i = new Intent(context, WebHelpActivity.class);
		i.putExtra(EXTRA_KEY_TITLE, strTitle);
		i.putExtra(EXTRA_KEY_URL, strUrl);
		context.startActivity(i);
	}
	
	/**
	 * Cache for the reflective lookup; the flag marks it as done, because a null method is also a
	 * valid cached result.
	 */
	static Method g_methodSetBuiltInZoomControls = null;
	static boolean g_checkedSetBuiltInZoomControls = false;
	static Method getMethodSetBuiltInZoomControls() {
		if(!g_checkedSetBuiltInZoomControls) {	
			// Set before the lookup so that a failed lookup is not retried on later calls.
			g_checkedSetBuiltInZoomControls = true;
			try {
				g_methodSetBuiltInZoomControls = WebSettings.class.getMethod("setBuiltInZoomControls", boolean.class);
			}
			catch(Exception e) {
			}
		}
		return(g_methodSetBuiltInZoomControls);
	}

	/**
	 * True exactly when WebSettings has a public setBuiltInZoomControls(boolean); the cache above
	 * makes this choice once per process.
	 */
	public static boolean useBuiltinZoom() {
		boolean output = false;
		try {
			Method m = getMethodSetBuiltInZoomControls();
			if(m != null) {
				output = true;
			}
			else {
				output = false;
			}
		}
		catch(Exception e) {}
		return(output);
	}

	public static void setBuiltInZoomControls(WebView viewContent, boolean value) {
		try {
			Method m = getMethodSetBuiltInZoomControls();
			// When the method was not found, m is null, the call throws, and the exception is only
			// logged.
			m.invoke(viewContent.getSettings(), value);
		}
		catch(Exception e) {
			Log.e(TAG, "setBuiltInZoomControls", e);
		}
	}
	
	
	
	
	
	/**
	 * Id shared by showDialog, dismissDialog and onCreateDialog for the progress dialog.
	 */
	static final int DIALOG_LOADING = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.main_help);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

        String strTitle = getIntent().getStringExtra(EXTRA_KEY_TITLE);
        if(strTitle != null) {
           setTitle(strTitle);
        }

        WebView viewContent = (WebView) findViewById(R.id.help_content);
        // Replaced on each onCreate, so clearCache acts on the most recently created help view.
        _lastWebView = viewContent;

		WebSettings settings = viewContent.getSettings();
		settings.setDefaultFontSize(16);
		
        // Shown before the client is set and the load starts; the client callbacks below are what
        // dismiss it.
        showDialog(DIALOG_LOADING);

        viewContent.setWebViewClient(new WebViewClient() {
        	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		boolean output = false;
        		if(url.startsWith("link://")) {
        			final String s = "link://";
					String s2 = url.replace(s, "http://");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s2));
					startActivity(intent);
					output = true;
        		}
				return(output);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// dismissDialog throws if the dialog is not showing, for instance on a second
				// callback, so errors here are swallowed.
				try {
					dismissDialog(DIALOG_LOADING);
					if(useBuiltinZoom()) {
						WebView viewContent = (WebView) findViewById(R.id.help_content);
						viewContent.invokeZoomPicker();
					}
				}
				catch(Exception e) {}
			}

			public void onPageFinished(WebView view, String url) {
				try {
					dismissDialog(DIALOG_LOADING);
					// With built-in zoom, the picker is opened once the page is ready so that the
					// zoom controls appear.
					if(useBuiltinZoom()) {
						WebView viewContent = (WebView) findViewById(R.id.help_content);
						viewContent.invokeZoomPicker();
					}
				}
				catch(Exception e) {}
			}
		} );

        ViewGroup zoom = (ViewGroup) findViewById(R.id.zoom);
        // Without built-in zoom, the WebView's own zoom widget is added to the zoom container.
        if(!useBuiltinZoom()) {
			zoom.addView(viewContent.getZoomControls());
        }
         
        
        String strUrl = getIntent().getStringExtra(EXTRA_KEY_URL);
        // No URL means the bundled help page: the title gets the version number and the old-style
        // zoom container is hidden.
        if(strUrl == null) {
    		setTitle(getTitle() + " (v" + Settings.getVersionNumber(this) + ")");
        	strUrl = "file:///android_asset/main_help.html";
            if(!useBuiltinZoom()) {
	            zoom.setVisibility(View.GONE);
            }
        }
        else {
        	// External pages start at 50 percent scale, with built-in zoom turned on when it is
        	// available.
        	setBuiltInZoomControls(viewContent, true);
        	viewContent.setInitialScale(50);
        }
        
		viewContent.getSettings().setJavaScriptEnabled(true);
        viewContent.loadUrl(strUrl);
	}
	
	static WebView _lastWebView;
	/**
	 * Does nothing until a help activity has been created; errors are logged, not thrown.
	 */
	public static void clearCache() {
		if(_lastWebView != null) {
			try {
				_lastWebView.clearCache(true);
			}
			catch(Exception e) {
				Log.e(TAG, "failed to clear webview cache", e);
			}
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		if (id == DIALOG_LOADING) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
			// Cancelling with back hides the spinner while the page keeps loading, and then shows
			// the zoom picker.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
		        	WebView viewContent = (WebView) findViewById(R.id.help_content);
					viewContent.invokeZoomPicker();
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_help_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean output = false;

		switch (item.getItemId()) {
			case R.id.print:
			    WebView viewContent = (WebView) findViewById(R.id.help_content);
			    // The original URL is the one first requested, not any redirect target.
			    String strUrl = viewContent.getOriginalUrl();
			    PrintUtils.queueHtmlUrlForPrinting(this, strUrl);
				output = true;
				break;

			default:
				output = super.onOptionsItemSelected(item);
				break;
		}
	
		return output;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Dismissed before state is saved so the managed dialog is not recreated after a
			// restart; it throws when not showing, hence the empty catch.
			dismissDialog(DIALOG_LOADING);
		}
		catch(Exception e) {}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			WebView view = (WebView) findViewById(R.id.help_content);
			boolean canGoBack = view.canGoBack();
			if (canGoBack) {
				Toast t = Toast.makeText(this, "Going back...", Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				
				// JavaScript is turned off before going back and stays off for the rest of this
				// activity.
				view.getSettings().setJavaScriptEnabled(false);
				view.goBack();
				return (true);
			} else {
				// no page history left, close the activity
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
