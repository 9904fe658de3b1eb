/*
 * Binds each hour-slot row to list_item_2 from the row's map by fixed keys: availability text in
 * the row's colour, start and stop times, and an availability image. Recycled rows are reused, and
 * every view is set on each call, so nothing from a previous position carries over.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapterHour extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, Object>> data;
	/**
	 * Static, so shared by all instances and replaced by each constructor call.
	 */
	private static LayoutInflater inflater=null;
	
	public LazyAdapterHour(Activity a, ArrayList<HashMap<String, Object>> d) {
	    activity = a;
	    data=d;
	    inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
	    return data.size();
	}

	/**
	 * Returns the position, not the row map.
	 */
	public Object getItem(int position) {
	    return position;
	}

	public long getItemId(int position) {
	    return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    
	    View vi=convertView;
	    
	    if(convertView==null)
	        vi = inflater.inflate(R.layout.list_item_2, null);

	    TextView availability = vi.findViewById(R.id.availability); 
	    TextView dataTimeStart = vi.findViewById(R.id.StartHour);
	    TextView dataTimeEnd = vi.findViewById(R.id.StopHour);
	    ImageView image = vi.findViewById(R.id.avImage);
	    
	    HashMap<String, Object> row = data.get(position);
	   
	    availability.setText(row.get("availability").toString());
	    // parseColor throws IllegalArgumentException on an unaccepted colour string, and the image
	    // value must be an Integer resource id or the cast throws.
	    availability.setTextColor(Color.parseColor(row.get("color").toString()));
	    
	    dataTimeStart.setText(row.get("data_time_start").toString());
	    dataTimeEnd.setText(row.get("data_time_end").toString());
	    image.setImageResource((Integer) row.get("image"));
	    
	    
	    return vi;
	}
}
