/*
 * Feeds a Spinner from a cursor of possible responses by copying each row's response text and _id
 * into arrays in the constructor, so the cursor can be closed afterwards. Count, item, id and
 * observer calls are passed to an inner ArrayAdapter built over the _id array, so getItem returns
 * a response id string. getView and getDropDownView inflate the standard spinner layouts. Both
 * fill them through bindView, which shows the response text and tags the row with its id.
 */
package com.drarinor.checklist;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class FlowchartSpinnerAdapter implements SpinnerAdapter
{
    /**
     * One copied cursor row: the display text and the response's _id.
     */
    static class SpinnerItem
    {
    	String response;
    	String _id;
    }
    
    private SpinnerItem[] spinner_item_array = null;
    private String[] responseid_array = null;
    private ArrayAdapter<String> inner_aa = null;
    
	public FlowchartSpinnerAdapter(Context context, int layout, Cursor c)
	{
		int count = c.getCount();
		Log.d("FlowchartSpinnerAdapter", "Inner Startup, building spinner with " + count + " items");
		// Both arrays get the cursor's full count, so getCount matches the cursor even if reading
		// stops early.
		spinner_item_array = new SpinnerItem[count];
		responseid_array = new String[count];
		try
		{
			if(c.moveToFirst())
			{
				int i = 0;
				do
				{
					SpinnerItem insertable = new SpinnerItem();
					insertable.response = c.getString(c.getColumnIndex("response"));
					insertable._id = c.getString(c.getColumnIndex("_id"));
					spinner_item_array[i] = insertable;
					// getItem returns the _id for a position; the shown text comes from
					// spinner_item_array.
					responseid_array[i] = insertable._id;
					i++;
				} while(c.moveToNext());
			}
		}
		catch(Exception ex)
		{
			Log.d("FlowchartSpinnerAdapter", "Died on populating array, got " + ex.getMessage());
		}
		// Configure internal ArrayAdapter
		inner_aa = new ArrayAdapter<String>(context, layout, responseid_array);
		inner_aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.d("FlowchartSpinnerAdapter", "getView for position " + position);
        View v = convertView;
        if(v == null)
        {
            LayoutInflater mInflater = LayoutInflater.from(inner_aa.getContext());
            v = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        bindView(position, v);
        return v;
	}
	
	/**
	 * Fills android.R.id.text1, which both standard spinner layouts contain, with the response
	 * text. The response id is stored on the same TextView under the TAG_SPINNERITEMID key.
	 */
	private void bindView(final int position, View view)
	{
		Log.d("FlowchartSpinnerAdapter", "Binding for position " + position);
		Log.d("FlowchartSpinnerAdapter", "bindView Entering");
		if(view == null)
			Log.d("FlowchartSpinnerAdapter", "bindview Missing view!  Bailing out!");
		if(spinner_item_array == null)
			Log.d("FlowchartSpinnerAdapter", "bindview Missing cursor!  Bailing out!");
		
		TextView spinner_item = (TextView) view.findViewById(android.R.id.text1);
		String response = spinner_item_array[position].response;
		String responseid = spinner_item_array[position]._id;
		spinner_item.setText(response);
		Log.d("FlowchartSpinnerAdapter", "Setting spinner entry to tag responseid " + responseid);
		spinner_item.setTag(R.id.TAG_SPINNERITEMID, responseid);
		Log.d("FlowchartSpinnerAdapter", "bindView Leaving");
	}
	
	@Override
	public int getCount() {
		return inner_aa.getCount();
	}

	@Override
	public Object getItem(int position) {
		return inner_aa.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return inner_aa.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return inner_aa.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return inner_aa.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return inner_aa.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return inner_aa.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		inner_aa.registerDataSetObserver(observer);
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		inner_aa.unregisterDataSetObserver(observer);
	}

	/**
	 * Same as getView, but a recycled convertView is reused and a new one uses the dropdown
	 * layout.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		Log.d("FlowchartSpinnerAdapter", "getView for position " + position);
        View v = convertView;
        if(v == null)
        {
            LayoutInflater mInflater = LayoutInflater.from(inner_aa.getContext());
            v = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        bindView(position, v);
        return v;
	}
}
