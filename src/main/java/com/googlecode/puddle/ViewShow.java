/*
 * Shows one stored alert, picked by the long extra "show", in three text views. The extra, the
 * adapter's connection and the cursor are all read and closed inside onCreate, so nothing stays
 * open after the screen is built.
 */
package com.googlecode.puddle;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.googlecode.puddle.data.PuddleDbAdapter;
import com.obmetra.amberalert.R;

/**
 * Shows one alert, whose id comes in the extra "show": its title, description and link.
 */
public class ViewShow extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.view_show);

		PuddleDbAdapter db = new PuddleDbAdapter(this);
		db.open();
		// A missing extra gives -1, which no AUTOINCREMENT id matches, so fetchShow returns null
		// and the views keep their layout text. A cursor that is returned is already on its first
		// row.
		Cursor c = db.fetchShow(getIntent().getLongExtra("show", -1));
		if (c != null) {
			((TextView) findViewById(R.id.ViewShowTitle)).setText(c.getString(c.getColumnIndex("title")));
			((TextView) findViewById(R.id.ViewShowDescription)).setText(c.getString(c.getColumnIndex("description")));
			((TextView) findViewById(R.id.ViewShowUrl)).setText(c.getString(c.getColumnIndex("url")));
			c.close();
		}
		db.close();
	}
}
