/*
 * Turns a list of station maps into list rows: each getView call inflates a fresh row layout and
 * fills it from the map at that position with location, availability text and colour, a price-band
 * label, a tinted star rating, duration and distance, a status icon and up to four plug slots. The
 * numberRows counter is state shared across calls and tracks how far rows have been requested;
 * whenever a position at or past it is drawn, the counter grows by one and, if the context is a
 * MainActivity, that activity is asked to find directions for the position. updateStationsList
 * swaps the whole backing list, which getCount and getView then read.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class LazyAdapter extends BaseAdapter 
{    
    /**
     * Context given to the constructor; it supplies the inflater and string resources, and getView
     * checks whether it is a MainActivity before asking for directions.
     */
    private Context activity;
    private ArrayList<HashMap<String, Object>> data;
    /**
     * Static, so all adapters share one inflater, and each new adapter replaces it with one taken
     * from its own context.
     */
    private static LayoutInflater inflater=null;
    /**
     * Built from the application context, not the activity, so it does not hold on to the
     * activity.
     */
    public ImageLoader imageLoader; 
    /**
     * Grows by one per getView call whose position is at or past it, so it is not always the
     * highest position seen: with 2 here, drawing position 5 makes it 3.
     */
    private int numberRows = 0;
    
    public LazyAdapter(Context context, ArrayList<HashMap<String, Object>> stations) 
    {
        activity = context;
        data=stations;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() 
    {
        return data.size();
    }
    
    public int getNumberView()
    {
    	return numberRows;
    }
    
    public Object getItem(int position) 
    {
        // Returns the position itself, not the station map, so callers must index the list
        // themselves.
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }
    
    public void updateStationsList(ArrayList<HashMap<String, Object>> updatedData)
    {
    	// Only the reference is replaced; rows show the new list the next time the list asks for
    	// views, such as after notifyDataSetChanged.
    	data=updatedData;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Log.i("PosRow", position + " " + numberRows);
        // the first time a row is shown, ask the activity to compute directions for it
        if (position >= numberRows)
        {
        	numberRows = numberRows + 1;
        	
        	if (activity instanceof MainActivity)
        	{
	        	((MainActivity) activity).implementFindDirection(position);
        	}
	
        }
        // A new row is inflated on every call and convertView is not used, so no state carries
        // over from a previously shown row.
        View vi = inflater.inflate(R.layout.list_item, parent, false);
           
        TextView location = vi.findViewById(R.id.location); // place of charge station
        TextView availability = vi.findViewById(R.id.availability); // availability of stations
        TextView duration = vi.findViewById(R.id.duration); // duration to the charging station
        TextView distance = vi.findViewById(R.id.distance); // distance to the charging station
        TextView sep = vi.findViewById(R.id.sep); // separator
        TextView speed = vi.findViewById(R.id.speed); // price range
        ImageView thumb_image = vi.findViewById(R.id.avImage); // image of the station (green/orange/red sign)
        TextView features = vi.findViewById(R.id.features1); // features of station
        RatingBar rate = vi.findViewById(R.id.setRating);
        TextView plugTextView1 = vi.findViewById(R.id.textPlug1);
        TextView plugTextView2 = vi.findViewById(R.id.textPlug2);
        TextView plugTextView3 = vi.findViewById(R.id.textPlug3);
        TextView plugTextView4 = vi.findViewById(R.id.textPlug4);
        ImageView plugImage1 = vi.findViewById(R.id.imagePlug1);
        ImageView plugImage2 = vi.findViewById(R.id.imagePlug2);
        ImageView plugImage3 = vi.findViewById(R.id.imagePlug3);
        ImageView plugImage4 = vi.findViewById(R.id.imagePlug4);
        LinearLayout cornice1 = vi.findViewById(R.id.cornice1);
        LinearLayout cornice2 = vi.findViewById(R.id.cornice2);
        LinearLayout cornice3 = vi.findViewById(R.id.cornice3);
        LinearLayout cornice4 = vi.findViewById(R.id.cornice4);

        HashMap<String, Object> station = data.get(position);
        
        // The symbol is the pound if the default locale's currency is GBP. Otherwise it is the
        // euro if the default time zone id contains "Europe", and the dollar in all other cases.
        // A locale with no region has no currency.
        String currencyCode = "";
        // Currency.getInstance throws IllegalArgumentException for a locale without a region,
        // which leaves the code empty, so the symbol then falls back to the time-zone test.
        try {
            currencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (IllegalArgumentException e) {
        }
        String TIME_ZONE_EUROPE = "Europe";
        String priceRateRange = "";
        
        // Price bands run from 0 to 3; if either bound is missing the label is empty and the text
        // colour stays as the layout sets it.
        if(station.get("priceRateMin") != null && station.get("priceRateMax") != null)  	        
	        if(((Integer)station.get("priceRateMin")).intValue() != ((Integer)station.get("priceRateMax")).intValue())
	        {
	        	// For unequal bounds the label is the lower symbol group, then a dash and the
	        	// upper group; a lower bound of 0 prints "0". With a GBP locale, min 1 and max 3
	        	// give "£-£££" in orange.
	        	if ((Integer)station.get("priceRateMin") == 0)               
	        		priceRateRange="0";	        	
		        else if ((Integer)station.get("priceRateMin") == 1)                  	
			    {	        	
		        	if(currencyCode.contains("GBP"))
		        		priceRateRange = "\u00a3";		        		
			    	else if(TimeZone.getDefault().getID().contains(TIME_ZONE_EUROPE))
			    		priceRateRange = "\u20ac";		    		
					else
						priceRateRange = "$";					
			    }
				else if((Integer)station.get("priceRateMin") == 2)
				{						
		        	if(currencyCode.contains("GBP"))
		        		priceRateRange = "\u00a3\u00a3";		        		
			    	else if(TimeZone.getDefault().getID().contains(TIME_ZONE_EUROPE))
			    		priceRateRange = "\u20ac\u20ac";		    		
					else
						priceRateRange = "$$";										
				}

		        if ((Integer)station.get("priceRateMax") == 1)               
			    {			  
		        	if(currencyCode.contains("GBP"))
		        		priceRateRange = priceRateRange.concat("-\u00a3");	        		
			    	else if(TimeZone.getDefault().getID().contains(TIME_ZONE_EUROPE))
			    		priceRateRange = priceRateRange.concat("-\u20ac");		    		
					else
						priceRateRange = priceRateRange.concat("-$");									
			    	
	    			// An upper band of 1 or 2 is coloured green and band 3 orange.
	    			speed.setTextColor(Color.parseColor("#009F4F"));
			    }
				else if((Integer)station.get("priceRateMax") == 2)
				{						
		        	if(currencyCode.contains("GBP"))
		        		priceRateRange = priceRateRange.concat("-\u00a3\u00a3");		        		
			    	else if(TimeZone.getDefault().getID().contains(TIME_ZONE_EUROPE))
			    		priceRateRange = priceRateRange.concat("-\u20ac\u20ac");		    		
					else
						priceRateRange = priceRateRange.concat("-$$");										
				
				    speed.setTextColor(Color.parseColor("#009F4F"));
				}
		        else if((Integer)station.get("priceRateMax") == 3)
	        	{	        	
		        	if(currencyCode.contains("GBP"))
		        		priceRateRange=priceRateRange.concat("-\u00a3\u00a3\u00a3");		        		
			    	else if(TimeZone.getDefault().getID().contains(TIME_ZONE_EUROPE))
			    		priceRateRange=priceRateRange.concat("-\u20ac\u20ac\u20ac");		    		
					else					
						priceRateRange=priceRateRange.concat("-$$$");										
					
				    speed.setTextColor(Color.parseColor("#FF7F00"));

	        	}	        	
	        }
	        else   //if station.get("priceRateMin") == station.get("priceRateMax")
	        {
	        	// Equal bounds show a single group: band 0 is the localised "free" string in
	        	// green, 1 and 2 are green and 3 is orange.
	        	if((Integer)station.get("priceRateMax") == 0)
		        {	
	        		priceRateRange = activity.getResources().getString(R.string.free);	        		
	        		speed.setTextColor(Color.parseColor("#009F4F"));
		        }
		        else  if((Integer)station.get("priceRateMax") == 1)
		        {
		        	if(currencyCode.contains("GBP"))
		        		priceRateRange = "\u00a3";		        		
			    	else if(TimeZone.getDefault().getID().contains(TIME_ZONE_EUROPE))
			    		priceRateRange = "\u20ac";		    		
					else
						priceRateRange = "$";											
							    	
	        		speed.setTextColor(Color.parseColor("#009F4F"));
		        }
				else if((Integer)station.get("priceRateMax") == 2)
				{					
		        	if(currencyCode.contains("GBP"))
		        		priceRateRange = "\u00a3\u00a3";		        		
			    	else if(TimeZone.getDefault().getID().contains(TIME_ZONE_EUROPE))
			    		priceRateRange = "\u20ac\u20ac";		    		
					else
						priceRateRange = "$$";											
							    	
				    speed.setTextColor(Color.parseColor("#009F4F"));
				}
				else if((Integer)station.get("priceRateMax") == 3)
				{
		        	if(currencyCode.contains("GBP"))
		        		priceRateRange = "\u00a3\u00a3\u00a3";		        		
			    	else if(TimeZone.getDefault().getID().contains(TIME_ZONE_EUROPE))
			    		priceRateRange = "\u20ac\u20ac\u20ac";		    		
					else
						priceRateRange = "$$$";											
							    	
				    speed.setTextColor(Color.parseColor("#FF7F00"));
				}
	        }
        else
		    priceRateRange="";

        // Setting all values in listview
        speed.setText(priceRateRange);
        location.setText(station.get("location").toString());
        availability.setText(station.get("availability").toString());
        availability.setTextColor(Color.parseColor(station.get("color").toString()));        

        // The average is parsed from its string form, so a value that is not a number throws
        // NumberFormatException here.
        float fRate = Float.valueOf(station.get("average").toString());
		// Layer 2 of the progress drawable is the filled-star layer, so only the filled stars are
		// tinted.
		LayerDrawable stars = (LayerDrawable) rate.getProgressDrawable();

		// Tint bands: up to 1 is red, above 1 and below 3 orange, 3 to 4 yellow-green, above 4 up
		// to 5 green. A rating of 2.5 is orange; 0 or anything above 5 keeps the default tint.
		if(fRate > 0 && fRate <= 1)
			DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(2)), Color.parseColor("#FF0000"));
		else if(fRate > 1 && fRate < 3)
			DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(2)), Color.parseColor("#FF7F00"));
		else if(fRate >= 3 && fRate <= 4)
			DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(2)), Color.parseColor("#A2DB00"));
		else if(fRate > 4 && fRate <= 5)
			DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(2)), Color.parseColor("#00B64D"));

		rate.setRating(fRate);
		// All three route fields start hidden, so a station with no duration entry shows neither
		// time nor distance.
		duration.setVisibility(View.INVISIBLE); 
        distance.setVisibility(View.INVISIBLE);
        sep.setVisibility(View.INVISIBLE);
	        
        if (station.get("duration") != null)
        {
        	// "full" and the empty string mean no travel time to show, so only the distance
        	// appears, without the separator.
        	if(!station.get("duration").toString().equals("full") && !station.get("duration").toString().equals(""))
	        {	
	    		duration.setVisibility(View.VISIBLE); 
	            distance.setVisibility(View.VISIBLE);
	            sep.setVisibility(View.VISIBLE);
	    		duration.setText(station.get("duration").toString());
	            distance.setText(station.get("distance").toString());
	        }
        	else
        	{
        		duration.setVisibility(View.INVISIBLE); 
        		distance.setVisibility(View.VISIBLE);
        		sep.setVisibility(View.INVISIBLE);
                distance.setText(station.get("distance").toString());
        	}
        }
		
    	//Setting the correct icon
    	if ((Integer)station.get("image") == R.drawable.icon_unk_map)
    		thumb_image.setImageResource(R.drawable.icon_unknown_circle);
		else if ((Integer)station.get("image") == R.drawable.icon_ava_map)
			thumb_image.setImageResource(R.drawable.icon_ava_circle);
		else if ((Integer)station.get("image") == R.drawable.icon_mai_map)
			thumb_image.setImageResource(R.drawable.icon_man_circle);
		else if ((Integer)station.get("image") == R.drawable.icon_occ_map)
			thumb_image.setImageResource(R.drawable.icon_busy_circle);
		else if ((Integer)station.get("image") == R.drawable.icon_pla_map)
			thumb_image.setImageResource(R.drawable.icon_plan_circle);
		else if ((Integer)station.get("image") == R.drawable.icon_una_map)
			thumb_image.setImageResource(R.drawable.icon_una_circle);
		else if ((Integer)station.get("image") == R.drawable.icon_res_map)
			thumb_image.setImageResource(R.drawable.icon_res_circle);
		else (thumb_image).setImageResource((Integer)station.get("image"));

		// Only visibility is set from the features entry; its text is not written here.
		if(!station.get("features").equals(""))
			features.setVisibility(View.VISIBLE); 		
		else
			features.setVisibility(View.INVISIBLE); 
	        	
		// Slots fill cumulatively: with at least one plug, slots 2 to 4 are first blanked and all
		// four frames reset, then each later test fills one more slot. A count of 3 fills slots 1
		// to 3 and leaves slot 4 blank; a count of 0 leaves the layout's defaults.
		if((Integer)station.get("nplug_image") >= 1)
		{
			plugTextView1.setText(station.get("plug_text1").toString());
			plugImage1.setImageResource((Integer)station.get("plug_image1"));

			cornice1.setBackgroundResource(R.drawable.no_image_bg);
			cornice2.setBackgroundResource(R.drawable.no_image_bg);
			cornice3.setBackgroundResource(R.drawable.no_image_bg);
			cornice4.setBackgroundResource(R.drawable.no_image_bg);
			plugTextView2.setText("");
			plugImage2.setImageResource(R.drawable.no_image);
			plugTextView3.setText("");
			plugImage3.setImageResource(R.drawable.no_image);
			plugTextView4.setText("");
			plugImage4.setImageResource(R.drawable.no_image);
		}
        
		if((Integer)station.get("nplug_image") >= 2)
		{
		    plugTextView2.setText(station.get("plug_text2").toString());		        
			plugImage2.setImageResource((Integer)station.get("plug_image2"));
		}	

		if((Integer)station.get("nplug_image") >= 3)
		{	        
		    plugTextView3.setText(station.get("plug_text3").toString());        
			plugImage3.setImageResource((Integer)station.get("plug_image3"));
		}	        

		if((Integer)station.get("nplug_image") >= 4)
		{
			plugTextView4.setText(station.get("plug_text4").toString());		        
			plugImage4.setImageResource((Integer)station.get("plug_image4"));
		}	     
        return vi;
    }
}
