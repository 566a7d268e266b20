/*
 * Feeds a list of podcast rows from a cursor, showing each row's title, last check, latest show
 * title and latest show image. Images are requested from the shared ImageLoader. When one finishes
 * loading, notifyImageLoadDone redraws the list on the activity's UI thread so getView runs again
 * and can pick the image up. The cursor is replaced through setCursor and is never closed here, so
 * its owner must release it.
 */
package com.obmetra.amberalert;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.amberalert.image_loader.ImageLoadCallback;
import com.obmetra.amberalert.image_loader.ImageLoader;

public class PodcastRowAdapter extends BaseAdapter implements ImageLoadCallback
{
    private static final String LOG_TAG = PodcastRowAdapter.class
            .getSimpleName();

    /**
     * Repositioned by each getItem, getItemId and getView call, so no call depends on where the
     * previous one left it.
     */
    Cursor _cursor;
    Activity _activity;
    
    public PodcastRowAdapter(Activity activity, Cursor cursor)
    {
        _activity = activity;
        _cursor = cursor;
    }

    /**
     * Only swaps the reference; the list redraws after the caller calls notifyDataSetChanged.
     */
    public void setCursor(Cursor cursor)
    {
        _cursor = cursor;
    }
    
    @Override
    public int getCount()
    {
        return _cursor.getCount();
    }

    /**
     * Returns the row's _id as a Long, or null when the position or column can't be read.
     */
    @Override
    public Object getItem(int index)
    {
        Long l = null;
        try
        {
            _cursor.moveToPosition(index);
            l = _cursor.getLong(_cursor
                    .getColumnIndex("_id"));
        }
        catch (Exception e)
        {
        }

        return l;
    }

    /**
     * Same lookup as getItem, with -1 standing for a failed read.
     */
    @Override
    public long getItemId(int index)
    {
        long l = -1;

        try
        {
            _cursor.moveToPosition(index);
            l = _cursor.getLong(_cursor
                    .getColumnIndex("_id"));
        }
        catch (Exception e)
        {
        }

        return l;
    }

    @Override
    public View getView(int position, View convertView,
            ViewGroup parent)
    {
        final View row;

        // A recycled row keeps its views, and each field is overwritten below.
        if (convertView != null)
            row = convertView;
        else
        {
            row = _activity
                    .getLayoutInflater().inflate(
                            R.layout.list_podcasts_row,
                            parent, false);
        }

        try
        {
            _cursor.moveToPosition(position);

            String strTitle = _cursor
                    .getString(_cursor
                            .getColumnIndex("title"));

            String strLastChecked = _cursor.getString(_cursor.getColumnIndex("last_checked"));

            String strLatestShow = _cursor.getString(_cursor.getColumnIndex("latest_show_title"));
            
            String strIcon = _cursor
                    .getString(_cursor.getColumnIndex("latest_show_image"));
            
            Bitmap bitmapIcon = null;
            // Rows without an image URL skip the loader and show no image.
            if( strIcon != null )
            {
                bitmapIcon = ImageLoader.getSingleton().getImageOrLoadAsync(strIcon, this);
            }

            TextView textView = (TextView) row
                    .findViewById(R.id.list_podcasts_row_title);
            textView.setText(strTitle);
            
            textView = (TextView) row
                    .findViewById(R.id.list_podcasts_row_last_checked);
            textView.setText(strLastChecked);

            textView = (TextView) row
                    .findViewById(R.id.list_podcasts_row_latest_show);
            textView.setText(strLatestShow);
            
            ImageView imageView = (ImageView) row.findViewById(R.id.icon);
            // A null bitmap clears the view, so a recycled row does not keep another row's image.
            imageView.setImageBitmap(bitmapIcon);
        }
        catch (Exception e)
        {
            // A failure leaves the row partly filled, possibly with a recycled row's old values,
            // and the list goes on drawing.
            Log.d(LOG_TAG, "podcast row adapter exceptioned: "+e,e);
        }

        return row;
    }

    /**
     * A failed load is ignored. Any loaded image redraws every visible row, since the callback
     * does not say which row it belongs to.
     */
    @Override
    public void notifyImageLoadDone(Bitmap image)
    {
        if( image != null )
        {
            _activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyDataSetChanged();
                }
            });
        }
    }
}
