package com.googlecode.puddle.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores the alert lists ("podcasts") and their alerts ("shows") in SQLite. Each instance holds
 * its own connection, so an activity and the service's worker thread may each have one open.
 */
public class PuddleDbAdapter {
	private static final String DATABASE_NAME = "puddle.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_PODCASTS = "podcasts";
	private static final String TABLE_SHOWS = "shows";

	/**
	 * Dates are stored in this form, which sorts by time and reads well in a row.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * Newest alert first; alerts with the same date keep their feed order.
	 */
	private static final String ORDER_NEWEST_FIRST = "show_date DESC, _id ASC";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PODCASTS
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT, url TEXT,"
					+ " last_checked TEXT, latest_show_title TEXT, latest_show_image TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SHOWS
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, podcast_id INTEGER NOT NULL, title TEXT,"
					+ " description TEXT, url TEXT, show_date TEXT, image_url TEXT, download_state TEXT,"
					+ " show_played INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// only one version so far
		}
	}

	private final Context _context;
	private DatabaseHelper _dbHelper;
	private SQLiteDatabase _db;

	public PuddleDbAdapter(Context context) {
		_context = context;
	}

	public PuddleDbAdapter open() {
		_dbHelper = new DatabaseHelper(_context);
		_db = _dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		_dbHelper.close();
	}

	static String formatDate(Date date) {
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	private static String[] args(Object... values) {
		String[] output = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			output[i] = String.valueOf(values[i]);
		}
		return output;
	}

	private Long findId(String table, String selection, String... selectionArgs) {
		Cursor c = _db.query(table, new String[] { "_id" }, selection, selectionArgs, null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}

	private Cursor fetchById(String table, long id) {
		Cursor c = _db.query(table, null, "_id=?", args(id), null, null, null);
		c.moveToFirst();
		return c;
	}

	public long createPodcast(String title, String description, String url) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("description", description);
		values.put("url", url);
		return _db.insert(TABLE_PODCASTS, null, values);
	}

	public Long findPodcast(String url) {
		return findId(TABLE_PODCASTS, "url=?", url);
	}

	/**
	 * A null value leaves that column as stored.
	 */
	public boolean updatePodcast(long id, String title, String description, String url) {
		ContentValues values = new ContentValues();
		if (title != null)
			values.put("title", title);
		if (description != null)
			values.put("description", description);
		if (url != null)
			values.put("url", url);
		return values.size() > 0 && _db.update(TABLE_PODCASTS, values, "_id=?", args(id)) > 0;
	}

	public int getPodcastCount() {
		return (int) DatabaseUtils.longForQuery(_db, "SELECT COUNT(*) FROM " + TABLE_PODCASTS, null);
	}

	public boolean deletePodcast(long id) {
		return _db.delete(TABLE_PODCASTS, "_id=?", args(id)) > 0;
	}

	public boolean deletePodcastShows(long podcastId) {
		return _db.delete(TABLE_SHOWS, "podcast_id=?", args(podcastId)) > 0;
	}

	/**
	 * The lists in the order they were added.
	 */
	public Cursor fetchAllPodcasts() {
		return _db.query(TABLE_PODCASTS, null, null, null, null, null, "_id");
	}

	/**
	 * Comes back on its first row.
	 */
	public Cursor fetchPodcast(long id) {
		return fetchById(TABLE_PODCASTS, id);
	}

	/**
	 * Comes back on its first row, or null when the alert is gone, for example removed by an
	 * update since the list was shown.
	 */
	public Cursor fetchShow(long id) {
		Cursor c = fetchById(TABLE_SHOWS, id);
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		return c;
	}

	public Long findShow(long podcastId, String link) {
		return findId(TABLE_SHOWS, "podcast_id=? AND url=?", args(podcastId, link));
	}

	/**
	 * Returns the new id, or -1 on failure.
	 */
	public long addShow(long podcastId, String title, String description, String link, Date date,
			String enclosure, String downloadState) {
		ContentValues values = new ContentValues();
		values.put("podcast_id", podcastId);
		values.put("title", title);
		values.put("description", description);
		values.put("url", link);
		values.put("show_date", formatDate(date));
		values.put("image_url", enclosure);
		values.put("download_state", downloadState);
		return _db.insert(TABLE_SHOWS, null, values);
	}

	public int getShowCountForPodcast(long podcastId) {
		return (int) DatabaseUtils.longForQuery(_db, "SELECT COUNT(*) FROM " + TABLE_SHOWS + " WHERE podcast_id=?",
				args(podcastId));
	}

	/**
	 * A list's alerts, newest first.
	 */
	public Cursor fetchAllShowsForPodcast(long podcastId) {
		return _db.query(TABLE_SHOWS, null, "podcast_id=?", args(podcastId), null, null, ORDER_NEWEST_FIRST);
	}

	/**
	 * Keeps the newest max alerts of the list and deletes the rest.
	 */
	public void deleteOldShows(long podcastId, int max) {
		_db.execSQL("DELETE FROM " + TABLE_SHOWS + " WHERE podcast_id=? AND _id NOT IN (SELECT _id FROM "
				+ TABLE_SHOWS + " WHERE podcast_id=? ORDER BY " + ORDER_NEWEST_FIRST + " LIMIT ?)",
				new Object[] { podcastId, podcastId, max });
	}

	/**
	 * Copies the newest alert's title and photo into the list, and stamps it as checked now.
	 */
	public void updateLatestShow(long podcastId) {
		ContentValues values = new ContentValues();
		values.put("last_checked", formatDate(new Date()));
		Cursor c = _db.query(TABLE_SHOWS, new String[] { "title", "image_url" }, "podcast_id=?", args(podcastId),
				null, null, ORDER_NEWEST_FIRST, "1");
		try {
			if (c.moveToFirst()) {
				values.put("latest_show_title", c.getString(0));
				values.put("latest_show_image", c.getString(1));
			}
		} finally {
			c.close();
		}
		_db.update(TABLE_PODCASTS, values, "_id=?", args(podcastId));
	}

	public void updateShowPlayed(long showId) {
		ContentValues values = new ContentValues();
		values.put("show_played", 1);
		_db.update(TABLE_SHOWS, values, "_id=?", args(showId));
	}
}
