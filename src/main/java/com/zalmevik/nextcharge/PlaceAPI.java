package com.zalmevik.nextcharge;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Place-name suggestions from a place autocomplete service. Runs on the filter's worker thread.
 */
public class PlaceAPI {

    /** The autocomplete service; the typed text is appended. */
    public static String urlAutocomplete = "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=";

    /** The suggested descriptions; empty, never null, when there are none. */
    public ArrayList<String> autocomplete(String input) {
        ArrayList<String> resultList = new ArrayList<>();
        JSONObject json = new JSONParser().getJSONFromUrl(urlAutocomplete + Uri.encode(input));
        JSONArray predictions = json == null ? null : json.optJSONArray("predictions");
        for (int i = 0; predictions != null && i < predictions.length(); i++) {
            resultList.add(predictions.optJSONObject(i).optString("description"));
        }
        return resultList;
    }
}
