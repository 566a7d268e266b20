/*
 * Checks PuddleDbAdapter through the db field inherited from AppTestBase. It covers keeping only a
 * list's newest shows by date, the list's latest-show columns, and how BaseListPodcasts.addPodcast
 * merges URLs that differ only by a trailing slash. Shows are inserted out of date order, and one
 * has no date, so the result cannot follow insertion order.
 */
package com.obmetra.amberalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.googlecode.puddle.data.Podcast;

import org.junit.Test;

import java.util.Date;

public class PuddleDbAdapterTest extends AppTestBase {
	/**
	 * One hour in milliseconds, used to date shows relative to now.
	 */
	static final long HOUR = 3600000L;

	@Test
	public void newestMeansNewestByDateWhateverTheOrderOfInsertion() throws Exception {
		long list = db.createPodcast("Test", null, "http://www.missingkids.com/feed");
		long now = System.currentTimeMillis();
		db.addShow(list, "two hours old", null, "l2", new Date(now - 2 * HOUR), "p2", "NA");
		db.addShow(list, "no date", null, "l0", null, "p0", "NA");
		db.addShow(list, "three hours old", null, "l3", new Date(now - 3 * HOUR), "p3", "NA");
		db.addShow(list, "one hour old", null, "l1", new Date(now - HOUR), "p1", "NA");

		// Keeping 2 of the 4 shows must leave the one- and two-hour-old ones. The three-hour-old
		// and undated shows go, and findShow for link "l0" returning null confirms the undated one
		// was removed.
		db.deleteOldShows(list, 2);
		db.updateLatestShow(list);
		// Shows come back newest first, so the one-hour-old show leads.
		Cursor shows = db.fetchAllShowsForPodcast(list);
		assertEquals(2, shows.getCount());
		shows.moveToFirst();
		assertEquals("one hour old", shows.getString(shows.getColumnIndex("title")));
		shows.moveToNext();
		assertEquals("two hours old", shows.getString(shows.getColumnIndex("title")));
		shows.close();
		Cursor podcast = db.fetchPodcast(list);
		assertEquals("one hour old", podcast.getString(podcast.getColumnIndex("latest_show_title")));
		assertEquals("p1", podcast.getString(podcast.getColumnIndex("latest_show_image")));
		podcast.close();
		assertNull(db.findShow(list, "l0"));
	}

	@Test
	public void addingAListTrimsTheSlashAndUpdatesTheListWithThatUrl() throws Exception {
		// addPodcast here needs only db, so the other constructor arguments are null.
		BaseListPodcasts lists = new BaseListPodcasts(null, null, null, db, null);
		Podcast first = new Podcast();
		first.setTitle("Old name");
		first.setUrl("http://www.missingkids.com/feed/");
		long id = lists.addPodcast(first);

		Podcast again = new Podcast();
		again.setTitle("New name");
		again.setUrl("http://www.missingkids.com/feed");
		// Same id returned and one list in total: the second URL, without its slash, matched the
		// first. The row took the new title and the trimmed URL.
		assertEquals(id, lists.addPodcast(again));
		assertEquals(1, db.getPodcastCount());
		Cursor c = db.fetchPodcast(id);
		assertEquals("New name", c.getString(c.getColumnIndex("title")));
		assertEquals("http://www.missingkids.com/feed", c.getString(c.getColumnIndex("url")));
		c.close();
	}
}
