package com.obmetra.amberalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebHelpActivityTest extends AppTestBase {
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/**
	 * Takes the intent the caller last started and builds the help activity from it. So each show
	 * call must be followed by exactly one start.
	 */
	static WebHelpActivity start(Activity caller) {
		return Robolectric.buildActivity(WebHelpActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
	}

	@Test
	public void helpScreenLoadsTheBundledPageOrAUrlFollowsLinksPrintsAndGoesBack() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		WebHelpActivity.showAboutActivity(caller);
		WebHelpActivity about = start(caller);
		WebView view = (WebView) about.findViewById(R.id.help_content);
		assertEquals("file:///android_asset/main_help.html", shadowOf(view).getLastLoadedUrl());
		// The title must end with the app version in parentheses.
		assertTrue(about.getTitle().toString().endsWith(" (v1.0)"));

		// Calls the web view client directly, as a tapped link would. The "link" scheme is
		// expected to become "http" in a VIEW intent.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "link://www.missingkids.com");
		Intent link = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.missingkids.com", link.getDataString());
		about.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(about.isFinishing());

		WebHelpActivity.showUrlActivity(caller, "More Information", "http://www.missingkids.com/alert/1001");
		WebHelpActivity page = start(caller);
		view = (WebView) page.findViewById(R.id.help_content);
		assertEquals("More Information", page.getTitle().toString());
		assertEquals("http://www.missingkids.com/alert/1001", shadowOf(view).getLastLoadedUrl());

		// Printing sends the page URL as intent data to the printer package, not the page's HTML.
		shadowOf(page).clickMenuItem(R.id.print);
		Intent print = shadowOf(page).getNextStartedActivity();
		assertEquals(PrintUtils.SEND2PRINTER_PACKAGE, print.getPackage());
		assertEquals("http://www.missingkids.com/alert/1001", print.getDataString());

		ShadowWebView shadow = shadowOf(view);
		// With back history faked, Back must call goBack once and leave the activity open.
		shadow.setCanGoBack(true);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals("Going back...", ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
	}
}
