/*
 * Binds each review row to a freshly inflated list_item_review: reviewer name, date, text and a
 * star rating whose tint follows its value. The rating string is parsed to a float. One of four
 * tint bands is applied to the third layer of the bar's progress drawable, and the bar is then set
 * to that value.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapterReview extends BaseAdapter {
	
	private Activity activity;
	private ArrayList<HashMap<String, Object>> data;
	private static LayoutInflater inflater=null;
	
	public LazyAdapterReview(Activity a, ArrayList<HashMap<String, Object>> d) {
	    activity = a;
	    data=d;
	    inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
	    return data.size();
	}

	public Object getItem(int position) {
	    return position;
	}

	public long getItemId(int position) {
	    return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

	     // Ignores convertView and inflates every time, so a tint applied for one row cannot reach
	     // another through a recycled view.
	     View vi= inflater.inflate(R.layout.list_item_review, null);
	    
	    TextView user = vi.findViewById(R.id.name); 
	    TextView date = vi.findViewById(R.id.date); 
	    TextView review = vi.findViewById(R.id.review);
	    RatingBar rating = vi.findViewById(R.id.setRating);
	    
	    HashMap<String, Object> row = data.get(position);

	    user.setText(row.get("name").toString());
	    date.setText(row.get("dataTime").toString());
	    review.setText(row.get("review").toString());
	    
        // Float.valueOf throws NumberFormatException when rating is not numeric, which fails the
        // whole getView call.
        float rateValue = Float.valueOf(row.get("rating").toString());
    
        LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();

        // The bands are (0,1], (1,3), [3,4] and (4,5]: 2.9 takes the second tint, 3.0 and 4.0 the
        // third, 4.5 the fourth. Zero, negatives and values above 5 leave the layer's own tint.
        if(rateValue > 0.0 && rateValue <= 1.0) {
    
	        // Wraps layer index 2 so DrawableCompat can tint it. The cast above throws
	        // ClassCastException if the bar's progress drawable is not a LayerDrawable.
	        Drawable drawable = DrawableCompat.wrap(stars.getDrawable(2));
	        DrawableCompat.setTint(drawable, Color.parseColor("#FF0000"));
        }
        else if(rateValue > 1.0 && rateValue < 3.0) {
        	Drawable drawable = DrawableCompat.wrap(stars.getDrawable(2));
	        DrawableCompat.setTint(drawable, Color.parseColor("#FF7F00"));
        }
        else if(rateValue >= 3.0 && rateValue <= 4.0) {
        	Drawable drawable = DrawableCompat.wrap(stars.getDrawable(2));
	        DrawableCompat.setTint(drawable, Color.parseColor("#A2DB00"));
        }
        else if(rateValue > 4.0 && rateValue <= 5.0) {
        	
        	Drawable drawable = DrawableCompat.wrap(stars.getDrawable(2));
	        DrawableCompat.setTint(drawable, Color.parseColor("#00B64D"));
        }
	    rating.setRating(rateValue);
	    
	    return vi;
	}
}
