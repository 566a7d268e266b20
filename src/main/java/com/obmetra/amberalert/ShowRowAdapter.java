/*
 * Backs a list of shows with a database Cursor, reading each row's title, date, description,
 * played flag and image URL by column name. Icons come from the shared ImageLoader, with this
 * adapter as the load callback. A successful load posts notifyDataSetChanged to the UI thread, so
 * the visible rows are rebuilt and ask the loader again. setCursor only swaps the data source, so
 * the list refreshes only after a later notification.
 */
package com.obmetra.amberalert;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.amberalert.image_loader.ImageLoadCallback;
import com.obmetra.amberalert.image_loader.ImageLoader;

public class ShowRowAdapter extends BaseAdapter implements ImageLoadCallback
{
	private static final String LOG_TAG = ShowRowAdapter.class.getSimpleName();
	
	PodcastDetail _activity;
	Cursor _cursor;
	
	public ShowRowAdapter(PodcastDetail activity, Cursor cursor)
	{
		_activity = activity;
		_cursor = cursor;
	}
	
	public void setCursor(Cursor cursor)
	{
		_cursor = cursor;
	}
	
	@Override
	public int getCount()
	{
		return _cursor.getCount();
	}

	@Override
	public Object getItem(int index)
	{
		// Returns the row's _ID as a Long, or null if reading it fails.
		Long lId = null;
		try
		{
			_cursor.moveToPosition(index);
			lId = _cursor.getLong(_cursor.getColumnIndex(BaseColumns._ID));
		} catch (Exception e) {}
		return lId;
	}

	@Override
	public long getItemId(int index)
	{
		// Same lookup as getItem, but returns -1 when the read fails.
		long lId = -1;
		try
		{
			_cursor.moveToPosition(index);
			lId = _cursor.getLong(_cursor.getColumnIndex(BaseColumns._ID));
		} catch (Exception e) {}
		return lId;
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent)
	{
		View row;
		
		// Reuse the view or inflate it
		if (convert != null)
		{
			row = convert;
		}
		else
		{
			LayoutInflater inflater = _activity.getLayoutInflater();
			row = inflater.inflate(R.layout.list_show_row, parent, false);
		}
		
		// Copy the result into the view
		try
		{
			// Each call repositions the shared cursor, so the reads must follow this move
			// directly.
			_cursor.moveToPosition(position);

			String strTitle = _cursor.getString(_cursor.getColumnIndex("title"));
			String strDate = _cursor.getString(_cursor.getColumnIndex("show_date"));
			String strDescr = _cursor.getString(_cursor.getColumnIndex("description"));
			// A show_played value above zero counts as played; unplayed rows show the new_icon
			// marker.
			boolean bPlayed = _cursor.getInt(_cursor.getColumnIndex("show_played")) > 0;
			String strIcon = _cursor.getString(_cursor.getColumnIndex("image_url"));

			// Use the cached icon, or load it in the background and refresh when done
			Bitmap bitmapIcon = null;
			if (strIcon != null)
			{
				bitmapIcon = ImageLoader.getSingleton().getImageOrLoadAsync(strIcon, this);
			}

			TextView tv = (TextView) row.findViewById(R.id.list_show_row_title);
			tv.setText(strTitle);

			tv = (TextView) row.findViewById(R.id.list_show_row_date);
			tv.setText(strDate);
			tv = (TextView) row.findViewById(R.id.list_show_row_descr);
			tv.setText(strDescr);

			ImageView iv = (ImageView) row.findViewById(R.id.new_icon);
			iv.setVisibility(bPlayed ? View.INVISIBLE : View.VISIBLE);

			iv = (ImageView) row.findViewById(R.id.icon);
			// A null bitmap clears the view, so a recycled row does not keep another show's icon.
			iv.setImageBitmap(bitmapIcon);

		} catch (Exception e)
		{
			// A failure leaves the row partly filled and is only logged, so one bad row does not
			// stop the list from drawing.
			Log.d(LOG_TAG, "show row adapter exceptioned: " + e, e);
		}

		return row;
	}

	@Override
	public void notifyImageLoadDone(Bitmap image)
	{
		// A null image triggers no refresh. runOnUiThread runs at once on the UI thread and
		// otherwise queues the refresh there.
		if (image != null)
		{
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					notifyDataSetChanged();
				}});
		}
	}
}
