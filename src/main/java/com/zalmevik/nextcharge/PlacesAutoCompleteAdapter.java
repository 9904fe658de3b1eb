package com.zalmevik.nextcharge;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

/** Suggests place names from {@link PlaceAPI} as the user types. */

class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * Replaced on the UI thread as each filtering pass is published. getCount and getItem read
     * this list rather than the ArrayAdapter's own storage.
     */
    ArrayList<String> resultList;

    Context mContext;
    int mResource;

    PlaceAPI mPlaceAPI = new PlaceAPI();

    public PlacesAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
        mResource = resource;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<String> places;
                // A null constraint, as when the text is cleared, gives an empty list without
                // calling the place service.
                if (constraint != null) {

                    // Retrieve the autocomplete results.
                    places = mPlaceAPI.autocomplete(constraint.toString());

                } else {
                    places = new ArrayList<>();
                }

                // Assign the data to the FilterResults
                filterResults.values = places;
                filterResults.count = places.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                resultList = (ArrayList<String>) results.values;
                // With no results the data set is invalidated instead of just marked as changed.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }
}
