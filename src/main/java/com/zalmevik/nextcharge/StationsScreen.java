/*
 * Lists the stations near the car on the car host. The constructor starts GetStations at once.
 * Until its onPostExecute fills places, onGetTemplate returns a loading template, and invalidate
 * then makes the host ask for the template again with rows. Each row pushes StartScreen for its
 * PlaceInfo, and the action strip pushes SessionsListScreen.
 */
package com.zalmevik.nextcharge;

import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The car's root screen: the stations near the car, from the same getstations call as the map. A
 * row opens StartScreen for that station; the action strip opens the charge sessions.
 */
public class StationsScreen extends Screen {
    /**
     * null means the request is still running. After any result, failed ones included, it holds a
     * list, which may be empty.
     */
    private ArrayList<PlaceInfo> places;

    public StationsScreen(@NonNull CarContext carContext) {
        super(carContext);
        new GetStations().execute();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ListTemplate.Builder template = new ListTemplate.Builder()
                .setTitle(getCarContext().getString(R.string.car_stations))
                .setHeaderAction(Action.APP_ICON)
                .setActionStrip(new ActionStrip.Builder().addAction(new Action.Builder()
                        .setTitle(getCarContext().getString(R.string.pushnotifications_my_charge_sessions))
                        .setOnClickListener(() -> getScreenManager().push(SessionsListScreen.create(getCarContext())))
                        .build()).build());
        // While places is null no rows exist, so the template shows only the loading state.
        if (places == null)
            return template.setLoading(true).build();
        ItemList.Builder list = new ItemList.Builder();
        // Each lambda captures its own loop variable, so a tap opens the station of that row.
        for (PlaceInfo place : places)
            list.addItem(new Row.Builder()
                    .setTitle(place.getName())
                    .addText(place.getAddressStation())
                    .setOnClickListener(() -> getScreenManager().push(StartScreen.create(getCarContext(), place)))
                    .build());
        return template.setSingleList(list.build()).build();
    }

    private class GetStations extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            // The car's location is optional; without it, the query carries only userId.
            Location car = LocationUtil.getLastKnownLocation(getCarContext());
            String uid = PreferenceManager.getDefaultSharedPreferences(getCarContext()).getString("UID", "");
            // For example, lat 45.4642, lng 9.19 and uid U1 append
            // "lat=45.4642&lng=9.19&userId=U1" to the base URL.
            return new JSONParser().getJSONFromUrl(GlobalConst.gesApiGetStations
                    + (car != null ? "lat=" + car.getLatitude() + "&lng=" + car.getLongitude() + "&" : "") + "userId=" + uid);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result shows the toast but does not return, so places still becomes an empty
            // list and the loading state ends.
            if (result == null)
                CarToast.makeText(getCarContext(), getCarContext().getString(R.string.NoInternet), CarToast.LENGTH_LONG).show();
            JSONArray stations = result == null ? null : result.optJSONArray("stations");
            places = new ArrayList<>();
            // The stations != null check in the loop condition also covers a result without a
            // "stations" array.
            for (int i = 0; stations != null && i < stations.length(); i++) {
                JSONObject s = stations.optJSONObject(i);
                Location location = new Location("station");
                location.setLatitude(s.optDouble("lat"));
                location.setLongitude(s.optDouble("lng"));
                // Missing fields become "" through optString and NaN through optDouble, so one
                // incomplete station still produces a row.
                places.add(new PlaceInfo(s.optString("stationId"), s.optString("status"), s.optString("name"), location,
                        s.optString("address") + " " + s.optString("city"), s));
            }
            // Asks the host to call onGetTemplate again, now with places set.
            invalidate();
        }
    }
}
