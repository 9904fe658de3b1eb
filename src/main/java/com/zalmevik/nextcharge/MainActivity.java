/*
 * onCreate wires the views and starts GetUserData, which refreshes the hosts, sessions and
 * USERDATA, rebuilds the filter query and then runs GetStations. GetStations fetches the filtered
 * stations and the full set around the same centre from two URLs, then rebuilds the list adapter,
 * the markers and the Park & Charge timer. The station lists, the sheet behaviour and the device
 * position are static, so other screens read and change them. onResume reloads according to the
 * GlobalVar refresh and fromFilter flags. Launch and new intents go through handleArrival.
 */
package com.zalmevik.nextcharge;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalmevik.nextcharge.app.GlobalFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The map of stations, and the place where the app's screens meet: the station sheet lives in its
 * bottom sheet, and links, tags, pushes and new photos arrive here.
 */
public class MainActivity extends FragmentActivity implements OnMapReadyCallback {

    /** Last known position of the device; null until one is known. */
    public static Location networkLocation;
    /** The stations that pass the filters, and the whole set around the same centre. */
    public static ArrayList<HashMap<String, Object>> stationsList = new ArrayList<>();
    /**
     * Unfiltered. The Park & Charge check scans it, and new photos and reviews are copied into it.
     */
    public static ArrayList<HashMap<String, Object>> stationsFullList = new ArrayList<>();
    /**
     * Assigned in onCreate, so it is null until the first MainActivity has been created.
     */
    public static BottomSheetBehavior<View> bottomSheetBehavior;

    /** The station query built from the "settings" filters, and where it is centred. */
    private static String stationsQuery = "";
    /**
     * Null until a position, a search or a station lookup sets it. centreQuery then sends no
     * coordinates.
     */
    private static LatLng centre;

    /**
     * The live instance that the static runnable reports to. onDestroy clears it only if it still
     * points at the activity being destroyed, so a newer instance stays registered.
     */
    private static MainActivity parkAndChargeActivity;
    /**
     * Bound to the main looper, so the check runs on the UI thread.
     */
    private static final Handler parkAndChargeHandler = new Handler(Looper.getMainLooper());
    /**
     * Merges the connectors of every station in the full list into one array. A station whose
     * connectors string does not parse is skipped.
     */
    private static final Runnable parkAndChargeCheck = () -> {
        JSONArray connectors = new JSONArray();
        for (HashMap<String, Object> station : stationsFullList) {
            try {
                JSONArray stationConnectors = new JSONArray(String.valueOf(station.get("connectors")));
                for (int i = 0; i < stationConnectors.length(); i++)
                    connectors.put(stationConnectors.getJSONObject(i));
            } catch (JSONException ignored) {
            }
        }
        // The check is skipped when no activity is alive.
        if (parkAndChargeActivity != null)
            GlobalFunctions.checkParkAndCharge(parkAndChargeActivity, connectors);
    };

    private GoogleMap mMap;
    /**
     * Links each marker to its station map for marker clicks. showMarkers rebuilds it.
     */
    private final HashMap<Marker, HashMap<String, Object>> markerStations = new HashMap<>();
    private LazyAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private StationDetailFragment stationDetail;
    private Button buttonSessions;
    private Button buttonFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Registered first, so the check that GetStations schedules always finds this activity.
        parkAndChargeActivity = this;

        progressBar = findViewById(R.id.spinner);
        listView = findViewById(R.id.list);
        stationDetail = (StationDetailFragment) getFragmentManager().findFragmentById(R.id.station_detail);
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // Hideable has to be on before the sheet can start in the hidden state.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Once the user has opened the sheet, its expand hint is no longer needed.
                if (newState == BottomSheetBehavior.STATE_EXPANDED)
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("FIRSTUSE", "0").apply();
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // Backed by the shared static list; GetStations later swaps in a fresh adapter over the
        // same list.
        adapter = new LazyAdapter(this, stationsList);
        listView.setAdapter(adapter);
        // The position indexes stationsList, the list the adapter shows.
        listView.setOnItemClickListener((parent, view, position, id) -> showStation(stationsList.get(position)));

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        AutoCompleteTextView search = findViewById(R.id.search);
        search.setAdapter(new PlacesAutoCompleteAdapter(this, android.R.layout.simple_list_item_1));
        // The suggestion text is geocoded by searchPlace.
        search.setOnItemClickListener((parent, view, position, id) -> searchPlace((String) parent.getItemAtPosition(position)));

        Button buttonList = findViewById(R.id.buttonList);
        buttonList.setOnClickListener(v -> {
            GlobalVar gv = (GlobalVar) getApplication();
            // The flag lives in GlobalVar, so the list visibility is shared across activity
            // instances.
            gv.setListViewShow(!gv.getListViewShow());
            listView.setVisibility(gv.getListViewShow() ? View.VISIBLE : View.GONE);
        });
        buttonFilters = findViewById(R.id.buttonFilters);
        buttonFilters.setOnClickListener(v -> {
            ((GlobalVar) getApplication()).setFromFilter(true);
            startActivity(new Intent(this, FilterApp.class));
        });
        findViewById(R.id.buttonAccount).setOnClickListener(v -> startActivity(new Intent(this, MyAccount.class)));
        buttonSessions = findViewById(R.id.buttonSessions);
        buttonSessions.setOnClickListener(v -> startActivity(new Intent(this, SessionsList.class)));
        findViewById(R.id.buttonAddStation).setOnClickListener(v -> {
            Intent intent = new Intent(this, InsertStation.class);
            // May be null when no position is known yet.
            intent.putExtra("myLocation", networkLocation);
            startActivity(intent);
        });

        // The answer arrives in onRequestPermissionsResult. Until it is granted, readLocation
        // below finds nothing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        readLocation();
        generateStringUrl(this);
        AppRater.app_launched(this);
        // GlobalVar starts with refresh set: this load is that refresh, so the first resume skips it.
        ((GlobalVar) getApplication()).setRefresh(false);
        // Starts the chain that ends with the first GetStations.
        new GetUserData().execute();
        // Handles a QR code, tag, link, push or photo that launched the activity.
        handleArrival(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns the newest intent, whose extras handleArrival then
        // removes once handled.
        setIntent(intent);
        handleArrival(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalVar gv = (GlobalVar) getApplication();
        // Filters that differ from the defaults are shown in orange, as the filter screen does.
        buttonFilters.setTextColor(gv.getFilterDefault() ? Color.BLACK : Color.parseColor("#FF7F00"));
        // Returning from the filters, or a screen that changed stations or user, reloads the map.
        if (gv.getRefresh() || gv.getFromFilter()) {
            // refresh reloads the user first, which then loads the stations, while a return from
            // the filters loads the stations only. Both flags are cleared before the work starts,
            // so the next resume does not reload again.
            boolean reloadUser = gv.getRefresh();
            gv.setRefresh(false);
            gv.setFromFilter(false);
            if (reloadUser)
                new GetUserData().execute();
            else
                new GetStations().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once permission is granted, the position is read, the query rebuilt and the stations
        // reloaded around the new centre.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            readLocation();
            generateStringUrl(this);
            new GetStations().execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending Park & Charge check before this instance goes away.
        removeParkAndChargeHandler();
        if (parkAndChargeActivity == this)
            parkAndChargeActivity = null;
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Returning true consumes the click, so the map shows no default info window or camera
        // move. The station sheet opens instead.
        mMap.setOnMarkerClickListener(marker -> {
            if (markerStations.get(marker) != null)
                showStation(markerStations.get(marker));
            return true;
        });
        applyMapSettings();
        // Moves to a centre that was known before the map was ready.
        if (centre != null)
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(centre).zoom(13).build()));
        // Draws stations that were loaded before the map was ready.
        showMarkers();
    }

    private void readLocation() {
        Location location = LocationUtil.getLastKnownLocation(this);
        // With no fix, the previous position and centre are kept.
        if (location != null) {
            networkLocation = location;
            centre = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Builds the station query from the "settings" filter rows (fixed positions, see
     * SplashActivity.generateData) and mirrors the filters into USERDATA's user.data.settings,
     * which FilterApp uploads with saveSettings.
     */
    @SuppressWarnings("unchecked")
    public static void generateStringUrl(Context context) {
        // "settings" holds a serialized ArrayList of Model. When it is missing or unreadable,
        // stationsQuery stays empty and USERDATA is left untouched.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Object obj = SerializeObject.stringToObject(prefs.getString("settings", ""));
        stationsQuery = "";
        if (!(obj instanceof ArrayList))
            return;
        ArrayList<Model> settings = (ArrayList<Model>) obj;
        JSONObject filters = new JSONObject();
        try {
            // Rows are read at fixed indexes. A shorter list throws IndexOutOfBoundsException,
            // which is caught, and stationsQuery is left empty because it is only assigned after
            // the loop below.
            Model price = settings.get(2);
            // Only the checked levels are kept. For example, price0 and price2 checked gives
            // "0,2".
            filters.put("price", join(new String[]{"0", "1", "2", "3"}, new Boolean[]{price.getPrice0(), price.getPrice1(), price.getPrice2(), price.getPrice3()}));
            filters.put("power", settings.get(4).getPower());
            filters.put("provider", settings.get(9).getTitle());
            filters.put("highway", settings.get(10).getCounter() ? 1 : 0);
            filters.put("hotels", settings.get(11).getCounter() ? 1 : 0);
            filters.put("restaurants", settings.get(12).getCounter() ? 1 : 0);
            filters.put("evType", join(new String[]{"car", "bike"}, new Boolean[]{settings.get(14).getCounter(), settings.get(15).getCounter()}));
            filters.put("smartphone", settings.get(17).getCounter() ? 1 : 0);
            filters.put("status", join(new String[]{"available", "occupied", "maintenance", "planning", "operational"},
                    new Boolean[]{settings.get(19).getCounter(), settings.get(20).getCounter(), settings.get(21).getCounter(), settings.get(22).getCounter(), settings.get(23).getCounter()}));
            filters.put("access", join(new String[]{"public", "private", "plug_share"}, new Boolean[]{settings.get(25).getCounter(), settings.get(26).getCounter(), settings.get(27).getCounter()}));
            String[] standards = {"type_1", "type_2", "type_3a", "type_3c", "type_tesla_hpwc_r", "type_tesla_hpwc_s", "type_chademo", "type_combo_1",
                    "type_combo_2", "type_schuko", "type_nema_5_15", "type_nema_14_50", "type_uk_dom", "type_au_dom", "type_ind_monophase", "type_ind_threephase"};
            Boolean[] connectors = new Boolean[standards.length];
            // Rows 29 to 44 map one to one onto the 16 standards above.
            for (int i = 0; i < standards.length; i++)
                connectors[i] = settings.get(29 + i).getCounter();
            filters.put("connectors", join(standards, connectors));

            StringBuilder query = new StringBuilder();
            for (java.util.Iterator<String> keys = filters.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is URL-encoded, so "0,2" is sent as "0%2C2".
                query.append("&").append(key).append("=").append(Uri.encode(filters.getString(key)));
            }
            // Each pair starts with "&", so the query can be appended right after centreQuery's
            // userId.
            stationsQuery = query.toString();

            // When USERDATA is missing, a logged-out skeleton is used so that the filters have a
            // place to go. A stored USERDATA without user.data throws, which is caught after the
            // query has already been set.
            JSONObject userData = new JSONObject(prefs.getString("USERDATA", "{\"user\":{\"status\":\"LOGOUT\",\"data\":{}}}"));
            userData.getJSONObject("user").getJSONObject("data").put("settings", filters);
            prefs.edit().putString("USERDATA", userData.toString()).apply();
        } catch (JSONException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the values whose flag is TRUE, in order; null counts as unchecked. For example, {car,
     * bike} with {false, true} gives "bike", and with no flags set the result is "".
     */
    private static String join(String[] values, Boolean[] allowed) {
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            if (Boolean.TRUE.equals(allowed[i]))
                csv.append(csv.length() > 0 ? "," : "").append(values[i]);
        return csv.toString();
    }

    private String centreQuery() {
        String uid = PreferenceManager.getDefaultSharedPreferences(this).getString("UID", "");
        // For example, centre 45.1, 9.2 and UID "u1" give "lat=45.1&lng=9.2&userId=u1". Without a
        // centre the result is just "userId=u1".
        return (centre != null ? "lat=" + centre.latitude + "&lng=" + centre.longitude + "&" : "") + "userId=" + uid;
    }

    /** Applies the map-type and traffic rows of the filters to the map. */
    @SuppressWarnings("unchecked")
    private void applyMapSettings() {
        Object obj = SerializeObject.stringToObject(PreferenceManager.getDefaultSharedPreferences(this).getString("settings", ""));
        // Rows 6 and 7 need at least 8 entries. When the map is not ready yet, onMapReady calls
        // this again.
        if (mMap == null || !(obj instanceof ArrayList) || ((ArrayList<Model>) obj).size() < 8)
            return;
        ArrayList<Model> settings = (ArrayList<Model>) obj;
        int type = settings.get(6).getMap();
        // 1 gives satellite, 2 gives hybrid, and any other value gives the normal map.
        mMap.setMapType(type == 1 ? GoogleMap.MAP_TYPE_SATELLITE : type == 2 ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
        ((GlobalVar) getApplication()).setTypeMapNormal(type == 0);
        mMap.setTrafficEnabled(settings.get(7).getCounter());
    }

    /** The user's data, then the stations: USERDATA is the whole reply, its hosts set the URLs. */
    private class GetUserData extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Runs on the background thread, and the hosts are applied before the sessions call
            // that follows.
            JSONObject userData = GlobalFunctions.serviceApi(MainActivity.this, "getUserData", new HashMap<>());
            if (userData != null && userData.optJSONObject("hosts") != null)
                new HostEndpointsFunction().hostEndpointsFunction(userData.optJSONObject("hosts"));
            JSONObject sessions = GlobalFunctions.serviceApi(MainActivity.this, "getSessions", null);
            // Sessions are stored only when a reply arrived.
            if (sessions != null)
                ((GlobalVar) getApplication()).setSessionsArray(sessions);
            return userData;
        }

        @Override
        protected void onPostExecute(JSONObject userData) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // The whole reply replaces USERDATA only when it contains a user; otherwise the old
            // one is kept.
            if (userData != null && userData.optJSONObject("user") != null)
                prefs.edit().putString("USERDATA", userData.toString()).apply();
            JSONObject sessions = ((GlobalVar) getApplication()).getSessionsArray();
            // Missing counts read as 0. For example, one active session and no reservations store
            // CHARGE "1" and BOOK "0" and show the sessions button.
            int charging = sessions.optInt("sessionsActive"), booked = sessions.optInt("reservationsActive");
            prefs.edit().putString("CHARGE", charging > 0 ? "1" : "0").putString("BOOK", booked > 0 ? "1" : "0").apply();
            buttonSessions.setVisibility(charging + booked > 0 ? View.VISIBLE : View.GONE);
            // Rebuilt after USERDATA is replaced, so the filters are mirrored into the new copy.
            generateStringUrl(MainActivity.this);
            new GetStations().execute();
        }
    }

    private class GetStations extends AsyncTask<Void, Void, JSONObject[]> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject[] doInBackground(Void... voids) {
            JSONParser parser = new JSONParser();
            // The filtered list and the unfiltered full list are fetched one after the other; only
            // the first carries the filter query.
            return new JSONObject[]{
                    parser.getJSONFromUrl(GlobalConst.gesApiGetStations + centreQuery() + stationsQuery),
                    parser.getJSONFromUrl(GlobalConst.gesApiGetFullStations + centreQuery())};
        }

        @Override
        protected void onPostExecute(JSONObject[] result) {
            progressBar.setVisibility(View.GONE);
            // If either request fails, the previous lists and markers stay as they were.
            if (result[0] == null || result[1] == null) {
                Toast.makeText(MainActivity.this, R.string.NoInternet, Toast.LENGTH_LONG).show();
                return;
            }
            stationsList.clear();
            stationsList.addAll(toStations(result[0].optJSONArray("stations")));
            stationsFullList.clear();
            stationsFullList.addAll(toStations(result[1].optJSONArray("stations")));
            // A new adapter is set over the refreshed shared list.
            adapter = new LazyAdapter(MainActivity.this, stationsList);
            listView.setAdapter(adapter);
            applyMapSettings();
            showMarkers();
            // Restarts the Park & Charge timer on the new full list.
            setParkAndChargeHandler();
        }
    }

    private ArrayList<HashMap<String, Object>> toStations(JSONArray stations) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        // A null array gives an empty list, and an entry that throws is skipped without dropping
        // the others.
        for (int i = 0; stations != null && i < stations.length(); i++) {
            try {
                list.add(toStation(stations.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /** One station of the server, as the map that the list, the sheet and the screens read. */
    private HashMap<String, Object> toStation(JSONObject s) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        // Missing keys become "".
        for (String key : new String[]{"stationId", "chargeBoxIdentity", "address", "city", "country", "provider", "provider_logo", "hours", "price",
                "phone", "description", "email", "website", "access_station", "evType", "average"})
            map.put(key, s.optString(key));
        map.put("location", s.optString("address") + ", " + s.optString("city"));
        // getDouble throws when lat or lng is missing, which drops the station in toStations and
        // shows a generic error in GetStationByEvseid.
        map.put("lat", s.getDouble("lat"));
        map.put("lng", s.getDouble("lng"));
        map.put("userId", PreferenceManager.getDefaultSharedPreferences(this).getString("UID", ""));
        // Uses 0.0 when the device position is unknown.
        map.put("latitude", networkLocation != null ? networkLocation.getLatitude() : 0.0);
        map.put("longitude", networkLocation != null ? networkLocation.getLongitude() : 0.0);
        map.put("favorite", s.optBoolean("favorite"));
        map.put("nextchargeNetwork", s.optInt("nextchargeNetwork"));
        map.put("priceRateMin", s.optInt("priceRateMin"));
        map.put("priceRateMax", s.optInt("priceRateMax"));
        JSONArray features = s.optJSONArray("features");
        StringBuilder featureList = new StringBuilder();
        for (int i = 0; features != null && i < features.length(); i++)
            featureList.append(i > 0 ? "," : "").append(features.getString(i));
        map.put("features", featureList.toString());
        JSONArray reviews = s.optJSONArray("reviews");
        // The default keeps the reply's shape: an empty review list followed by an average of "0".
        // The count is the length of the first element.
        map.put("reviews", reviews != null ? reviews.toString() : "[[],{\"average\":\"0\"}]");
        map.put("number_reviews", reviews != null ? reviews.getJSONArray(0).length() : 0);
        JSONArray photos = s.optJSONArray("photos");
        map.put("photos", photos != null ? photos.toString() : "[]");
        map.put("number_photos", photos != null ? photos.length() : 0);
        Object links = s.opt("relatedFacilityLinks");
        // A JSON array or object is kept as its JSON text.
        map.put("relatedFacilityLinks", links == null ? "" : links.toString());

        String status = s.optString("status");
        String[] statuses = {"available", "occupied", "maintenance", "planning", "unavailable", "reserved"};
        int[] icons = {R.drawable.icon_ava_map, R.drawable.icon_occ_map, R.drawable.icon_mai_map, R.drawable.icon_pla_map, R.drawable.icon_una_map, R.drawable.icon_res_map};
        int[] words = {R.string.available, R.string.occupied, R.string.maintenance, R.string.planning, R.string.unavailable, R.string.reserved};
        String[] colors = {"#0EB553", "#FF7F00", "#663300", "#970097", "#FF0000", "#007FFF"};
        // The defaults apply to a missing or unknown status.
        map.put("image", R.drawable.icon_unk_map);
        map.put("availability", getString(R.string.operational));
        map.put("color", "#808080");
        for (int i = 0; i < statuses.length; i++) {
            if (statuses[i].equals(status)) {
                map.put("image", icons[i]);
                map.put("availability", getString(words[i]));
                map.put("color", colors[i]);
            }
        }

        JSONArray connectors = s.optJSONArray("connectors");
        map.put("connectors", connectors != null ? connectors.toString() : "[]");
        // Collects the distinct standards in first-seen order. For example, type_2, type_2,
        // type_chademo gives two entries.
        ArrayList<String> standards = new ArrayList<>();
        for (int i = 0; connectors != null && i < connectors.length(); i++) {
            String standard = connectors.getJSONObject(i).optString("standard");
            if (!standards.contains(standard))
                standards.add(standard);
        }
        // plug_image lists every distinct standard, while only the first 4 get their own text and
        // image keys.
        map.put("plug_image", android.text.TextUtils.join(",", standards));
        map.put("nplug_image", Math.min(standards.size(), 4));
        for (int i = 0; i < standards.size() && i < 4; i++) {
            int text = getResources().getIdentifier(standards.get(i), "string", getPackageName());
            int image = getResources().getIdentifier("plug_" + standards.get(i), "drawable", getPackageName());
            // Falls back to the raw standard name for the text and to the unknown-plug image.
            map.put("plug_text" + (i + 1), text != 0 ? getString(text) : standards.get(i));
            map.put("plug_image" + (i + 1), image != 0 ? image : R.drawable.plug_type_unknown);
        }

        // When the position is known, this is the straight-line distance with no duration yet;
        // implementFindDirection can later replace both with road values. "full" marks that there
        // is no position.
        if (networkLocation != null) {
            Location station = new Location("station");
            station.setLatitude(s.getDouble("lat"));
            station.setLongitude(s.getDouble("lng"));
            map.put("distance", formatDistance(networkLocation.distanceTo(station)));
            map.put("duration", "");
        } else {
            map.put("distance", "");
            map.put("duration", "full");
        }
        return map;
    }

    private String formatDistance(float meters) {
        // 1609.34 metres per mile. For example, 2414 m shows as "1.5 mi" or "2.4 km".
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("unit", "km").equals("miles"))
            return String.format(Locale.US, "%.1f mi", meters / 1609.34f);
        return String.format(Locale.US, "%.1f km", meters / 1000f);
    }

    private void showMarkers() {
        if (mMap == null)
            return;
        // The old markers are removed from the map before the map of markers is cleared.
        for (Marker marker : markerStations.keySet())
            marker.remove();
        markerStations.clear();
        for (HashMap<String, Object> station : stationsList) {
            // The casts rely on toStation storing lat and lng as Double and image as Integer.
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng((Double) station.get("lat"), (Double) station.get("lng")))
                    .icon(BitmapDescriptorFactory.fromResource((Integer) station.get("image")))
                    .title(station.get("location").toString()));
            markerStations.put(marker, station);
        }
    }

    /** Opens the bottom sheet on that station. */
    private void showStation(HashMap<String, Object> station) {
        // The fragment is filled before the sheet is expanded.
        stationDetail.updateData(station);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /** A QR link or NFC tag (evseid), a link (url), a push (message) or a new photo (newphoto). */
    @SuppressWarnings("unchecked")
    private void handleArrival(Intent intent) {
        String evseid = intent.getStringExtra("evseid");
        // Only an intent that also carries typeCode is treated as a station code.
        if (evseid != null && intent.getStringExtra("typeCode") != null) {
            // The QR link passes "evseid=<id>[&...]", the NFC tag the bare id.
            if (evseid.startsWith("evseid="))
                evseid = evseid.substring("evseid=".length());
            // For example, "evseid=A1&src=qr" becomes "A1".
            if (evseid.contains("&"))
                evseid = evseid.substring(0, evseid.indexOf("&"));
            new GetStationByEvseid().execute(evseid);
            // Removed so that the same intent, kept by setIntent, is not handled twice.
            intent.removeExtra("evseid");
        }
        String url = intent.getStringExtra("url");
        if (url != null) {
            intent.removeExtra("url");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.startsWith("http") ? url : "http://" + url)));
        }
        String message = intent.getStringExtra("message");
        if (message != null) {
            intent.removeExtra("message");
            try {
                // The push payload must be JSON with an "action" field; if it is not, no dialog is
                // shown.
                new MaterialAlertDialogBuilder(this)
                        .setMessage(new JSONObject(message).getString("action"))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        HashMap<String, Object> newPhoto = (HashMap<String, Object>) intent.getSerializableExtra("newphoto");
        if (newPhoto != null) {
            intent.removeExtra("newphoto");
            // Replaces every entry with the same stationId in both lists, then redraws the markers
            // and opens the sheet on the new map.
            for (ArrayList<HashMap<String, Object>> list : new ArrayList[]{stationsList, stationsFullList})
                for (int i = 0; i < list.size(); i++)
                    if (list.get(i).get("stationId").equals(newPhoto.get("stationId")))
                        list.set(i, newPhoto);
            showMarkers();
            showStation(newPhoto);
        }
    }

    private class GetStationByEvseid extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... evseid) {
            HashMap<String, String> params = new HashMap<>();
            params.put("evseid", evseid[0]);
            return GlobalFunctions.serviceApi(MainActivity.this, "getStation", params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                if (result != null && result.optString("status").equals("OK")) {
                    HashMap<String, Object> station = toStation(result.getJSONObject("station"));
                    // Moving the centre means the next GetStations loads around this station.
                    centre = new LatLng((Double) station.get("lat"), (Double) station.get("lng"));
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(centre).zoom(16).build()));
                    showStation(station);
                } else
                    Toast.makeText(MainActivity.this, R.string.station_ng, Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                Toast.makeText(MainActivity.this, R.string.generic_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Moves the map to a place the user picked from the suggestions, and loads its stations. */
    private void searchPlace(String place) {
        // Geocoding runs off the UI thread because the lookup can block.
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... voids) {
                try {
                    List<Address> found = new Geocoder(MainActivity.this).getFromLocationName(place, 1);
                    return found == null || found.isEmpty() ? null : found.get(0);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Address address) {
                if (address == null) {
                    Toast.makeText(MainActivity.this, R.string.no_location_found, Toast.LENGTH_LONG).show();
                    return;
                }
                centre = new LatLng(address.getLatitude(), address.getLongitude());
                if (mMap != null)
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(centre).zoom(13).build()));
                // Reloads both lists around the new centre.
                new GetStations().execute();
            }
        }.execute();
    }

    /** Route distance and duration from the user to the station on that row of the list. */
    void implementFindDirection(int position) {
        // Needs a known position and a row that still exists.
        if (networkLocation == null || position >= stationsList.size())
            return;
        HashMap<String, Object> station = stationsList.get(position);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    // A batch with one calculateRoute query from the device to the station, as
                    // "lat,lng:lat,lng".
                    JSONObject batch = new JSONObject().put("batchItems", new JSONArray().put(new JSONObject().put("query",
                            "/calculateRoute/" + networkLocation.getLatitude() + "," + networkLocation.getLongitude() + ":"
                                    + station.get("lat") + "," + station.get("lng") + "/json?travelMode=car")));
                    HttpURLConnection connection = (HttpURLConnection) new URL(GlobalConst.hostAPIAndroidTomTom).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(batch.toString().getBytes("UTF-8"));
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    Utils.CopyStream(connection.getInputStream(), body);
                    // Takes the summary of the first route of the first batch item. Any missing
                    // level returns null, and the row is left unchanged.
                    return new JSONObject(body.toString("UTF-8")).getJSONArray("batchItems").getJSONObject(0)
                            .getJSONObject("response").getJSONArray("routes").getJSONObject(0).getJSONObject("summary");
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject summary) {
                if (summary == null)
                    return;
                // The road length uses the same unit setting as the straight-line distance.
                station.put("distance", formatDistance(summary.optInt("lengthInMeters")));
                station.put("duration", GlobalFunctions.secondsToTime(MainActivity.this, summary.optInt("travelTimeInSeconds")).trim());
                // The station map belongs to stationsList, so the redrawn rows show the new
                // values.
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /** Carries a new review average and count into the station lists and the markers' stations. */
    static void updateHashmapReview(HashMap<String, Object> item) {
        // Every entry with the same stationId in either list gets the three review keys.
        for (ArrayList<HashMap<String, Object>> list : new ArrayList[]{stationsList, stationsFullList})
            for (HashMap<String, Object> station : list)
                if (station.get("stationId").equals(item.get("stationId")))
                    for (String key : new String[]{"reviews", "average", "number_reviews"})
                        station.put(key, item.get(key));
    }

    /** Runs the Park & Charge check on the loaded connectors every 10 seconds. */
    public static void setParkAndChargeHandler() {
        // Removing first keeps at most one check pending.
        parkAndChargeHandler.removeCallbacks(parkAndChargeCheck);
        parkAndChargeHandler.postDelayed(parkAndChargeCheck, 10000);
    }

    public static void removeParkAndChargeHandler() {
        // Called from onDestroy to drop any pending check.
        parkAndChargeHandler.removeCallbacks(parkAndChargeCheck);
    }
}
