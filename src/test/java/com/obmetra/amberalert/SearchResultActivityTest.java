/*
 * Checks SearchResultActivity against the served search page. A keyword search shows dialog 1
 * while it loads, then lists each match with title and description. Tapping a row finishes the
 * activity with a Result holding that entry's URL and title. A keyword with no match shows the
 * empty view and an adapter with zero rows.
 */
package com.obmetra.amberalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SearchResultActivityTest extends AppTestBase {
	/**
	 * Builds the activity from createIntent and asserts that dialog id 1 is showing right after
	 * setup, before any results arrive.
	 */
	static SearchResultActivity search(String keyword) throws Exception {
		SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class,
				SearchResultActivity.createIntent(RuntimeEnvironment.getApplication(), keyword)).setup().get();
		assertEquals(1, (int) shadowOf(activity).getLastShownDialogId());
		return activity;
	}

	@Test
	public void searchListsTheMatchesAndReturnsThePickedOne() throws Exception {
		// The upper-case "SAFETY" still matches "Child Safety Weekly", so the match ignores case.
		SearchResultActivity activity = search("SAFETY");
		final ListView list = (ListView) activity.findViewById(R.id.list);
		// The adapter is set only once results arrive, so the test polls until it exists.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Child Safety Weekly", text(row, R.id.result_title));
		// The description shows a plain "&", so entities in the page are decoded.
		assertEquals("Safety & rescue tips for parents", text(row, R.id.result_descr));

		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		SearchResultActivity.Result result = (SearchResultActivity.Result) shadowOf(activity).getResultIntent()
				.getSerializableExtra(SearchResultActivity.RESULT_KEY);
		assertEquals("http://my.podcast.com/feeds/child-safety.xml", result._strUrl);
		assertEquals("Child Safety Weekly", result._strTitle);
		assertTrue(activity.isFinishing());

		SearchResultActivity none = search("no such keyword");
		// Draining background work is enough here, because only the empty view and a zero count
		// are checked.
		drainBackgroundWork();
		assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
		assertEquals(0, ((ListView) none.findViewById(R.id.list)).getAdapter().getCount());
	}
}
