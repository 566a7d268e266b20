/*
 * Adapts the list of search Results to rows showing title and description; positions map
 * one-to-one onto the list, so an item id is its position.
 */
package com.obmetra.amberalert;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import com.obmetra.amberalert.SearchResultActivity.Result;

public class SearchResultRowAdapter extends BaseAdapter
{
	Activity _activity;
	ArrayList<Result> _list;
	
	public SearchResultRowAdapter(Activity activity, ArrayList<Result> list)
	{
		_activity = activity;
		_list = list;
	}
	
	@Override
	public int getCount()
	{
		// Reads the list as given; later changes show only after notifyDataSetChanged or a new
		// adapter.
		return _list.size();
	}

	@Override
	public Object getItem(int index)
	{
		return _list.get(index);
	}

	@Override
	public long getItemId(int index)
	{
		return index;
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent)
	{
		View row;
		// Reuses a recycled row when the ListView offers one; otherwise it inflates
		// search_result_row unattached, because the ListView adds the row itself.
		if (convert != null)
		{
			row = convert;
		}
		else
		{
			LayoutInflater inflater = _activity.getLayoutInflater();
			row = inflater.inflate(R.layout.search_result_row, parent, false);
		}
		
		Result result = _list.get(position);
		TextView tv = (TextView) row.findViewById(R.id.result_title);
		tv.setText(result._strTitle);
		
		tv = (TextView) row.findViewById(R.id.result_descr);
		tv.setText(result._strDescr);

		return row;
	}
}
