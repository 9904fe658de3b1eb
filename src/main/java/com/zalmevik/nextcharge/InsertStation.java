/*
 * Lets the user pick a station position on a map, either for a new station or for one passed in as
 * a "hashmap" extra, and forwards that point with its address to SendStation. onCreate sets the
 * starting marker and user positions, starts a background reverse lookup of the user's own
 * address, and wires up the address field and the Next button. onMapReady then adds a draggable
 * marker. Dropping the marker, pressing Enter in the address field, or pressing Next after an edit
 * each runs a GeoCode task, and the static revgeocode flag picks a forward (text to point) or
 * reverse (point to text) lookup. Both directions try the platform Geocoder first and fall back to
 * the Google Geocoding web API. They share the static latitude/longitude and the address, city and
 * country fields.
 */
package com.zalmevik.nextcharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate hands the map back to onMapReady.
 */
public class InsertStation extends FragmentActivity implements OnMapReadyCallback {

    public static ArrayList<Model> setting;

    private EditText findAddress;
    private Button buttonNext;

    /**
     * Static like the other position fields, so they are shared by every instance of this activity
     * and keep their values after it finishes.
     */
    private static Location myLocation;
    /**
     * Where the marker is first placed; in new-station mode it is the very same Location object as
     * myLocation.
     */
    private static Location locationMarker;
    /**
     * Station point, set from the marker start, drags and lookups, and sent as entries 3 and 4 of
     * "data".
     */
    private static double latitude;
    private static double longitude;
    private static double myLatitude;
    private static double myLongitude;
    /**
     * Text given to the forward lookup by the Enter key and Next handlers.
     */
    private static String newLocation;
    /**
     * True makes GeoCode look up newLocation as an address; false makes it reverse-geocode
     * latitude/longitude.
     */
    private static boolean revgeocode;
    /**
     * Street, city and country code of the station point, sent as entries 0 to 2 of "data".
     */
    private String address = "";
    private String city = "";
    private String country = "";
    // Written by the lookup that onCreate starts off the UI thread.
    private volatile String myAddress;
    private volatile String myCity;

    /**
     * User position as text, sent as entries 5 and 6 of "data".
     */
    private String myLatS;
    private String myLngS;

    /**
     * Set by every edit of the address field, including edits made by code, so each setText must
     * be followed by a reset to false; while it is true, Next geocodes instead of sending.
     */
    private boolean textChanged = false;
    /**
     * Marks that Next was pressed on unresolved text and must be clicked again once GeoCode
     * finishes.
     */
    private boolean postButtonNext = false;

    private GoogleMap mMap;

    private SupportMapFragment mMapFragment;

    /**
     * Runs one lookup off the UI thread behind a progress dialog, then shows the result in the
     * address field and moves the marker and camera. An AsyncTask runs only once, so callers
     * create a new one for each lookup.
     */
    class GeoCode extends AsyncTask<String, String, String> {

        public InsertStation applicationContext;

        /**
         * Built with the activity as its context when the task object is created.
         */
        private ProgressDialog dialog = new ProgressDialog(InsertStation.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.search));
            // Not cancelable, so the user cannot dismiss it with Back before the lookup ends.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // revgeocode is read on the worker thread after the caller set it; both lookups store
            // their results in the activity's fields, so nothing is returned.
            if(revgeocode){
                getLocationFromAddress(newLocation);
            }
            else{
                getLocationAddress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if(dialog.isShowing()){
                dialog.dismiss();
            }

            // Both calls fire the TextWatcher, which is why textChanged is reset only after them.
            findAddress.setText("");
            findAddress.append(address + " " + city);
            textChanged = false;
            // Before the map is ready there is no marker yet: setUpMapIfNeeded places it at
            // locationMarker, so the found position waits there.
            if(mMap == null){
                // In new-station mode locationMarker is the same object as myLocation, so these
                // setters move both.
                locationMarker.setLatitude(latitude);
                locationMarker.setLongitude(longitude);
            }
            else{
                // markerStation exists once setUpMapIfNeeded has run, which happens in the same
                // call that sets mMap.
                markerStation.setPosition(new LatLng(latitude, longitude));

                LatLng position = new LatLng(latitude, longitude);
                // Zoom 17 is the same close view used when the marker is first placed.
                CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(17).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            // Repeat the pending "next" click once the typed address has been resolved
            if(postButtonNext){
                // The Handler is bound to the UI thread running onPostExecute. When it fires two
                // seconds later, textChanged is false, so the click takes the sending branch with
                // the resolved point.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonNext.performClick();
                        postButtonNext = false;
                    }
                }, 2000);
            }
        }
    }

    private Marker markerStation;

    /**
     * Station details sent as entries 9 to 20 of "data", in the order listed at the putExtra call;
     * update is "1" for an existing station and "0" for a new one.
     */
    private static String update = "0";
    private static String provider = "";
    private static String hours = "";
    private static String description = "";
    private static String price = "";
    private static String phone = "";
    private static String email = "";
    private static String website = "";
    private static String access = "";
    private static String connectors = "";
    private static String stationId = "";
    private static String evType = "";

    /**
     * The station being updated, read from the "hashmap" extra; null means a new station, and each
     * handler checks it to pick its mode.
     */
    private HashMap<String, Object> item;

    /**
     * Chooses update or new mode from the "hashmap" extra, fixes the starting marker and user
     * positions, starts the user address lookup, and installs the field and button listeners. The
     * map itself arrives later through onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
        setContentView(R.layout.insert_station);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Asynchronous: onMapReady runs only after onCreate returns, so the marker is set up
        // later.
        mapFragment.getMapAsync(this);

        // Unchecked cast; a missing extra gives null and selects new-station mode.
        item = (HashMap<String, Object>) getIntent().getSerializableExtra("hashmap");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findAddress = findViewById(R.id.address);
        revgeocode = false;
        buttonNext = findViewById(R.id.buttonNext);
        findAddress.setVisibility(View.VISIBLE);

        if(item!=null){ /* -------- OPEN DETAIL UPDATE STATION ------ */
            TextView title = findViewById(R.id.title);
            title.setText(R.string.update_station);
            // "lat"/"lng" hold the saved station point and "latitude"/"longitude" the user's
            // position. Each is parsed from its text form, so a missing key or non-numeric text
            // throws here.
            String latitudeStation = item.get("lat").toString();
            String longitudeStation = item.get("lng").toString();
            double latitudeSaved = Double.parseDouble(latitudeStation);
            double longitudeSaved = Double.parseDouble(longitudeStation);
            myLatS = item.get("latitude").toString();
            myLngS = item.get("longitude").toString();
            myLatitude = Double.parseDouble(myLatS);
            myLongitude = Double.parseDouble(myLngS);
            myLocation = new Location("myLocation");
            locationMarker = new Location("locationMarker");
            locationMarker.setLatitude(latitudeSaved);
            locationMarker.setLongitude(longitudeSaved);
            locationMarker.setTime(new Date().getTime());
            myLocation.setLatitude(myLatitude);
            myLocation.setLongitude(myLongitude);
            myLocation.setTime(new Date().getTime());

            address = item.get("address").toString().trim();
            city = item.get("city").toString().trim();
            country =  item.get("country").toString();
            findAddress.setText("");

            if(address != "" || city != ""){
                findAddress.append(address + " " + city);
            }
            // Reset after filling the field, since the append above counts as an edit.
            textChanged = false;

            if(myLocation != null){
                // Until the map is ready, the station point equals the user's position;
                // setUpMapIfNeeded then replaces it with the saved station point.
                latitude = myLocation.getLatitude();
                longitude = myLocation.getLongitude();
            }
        }
        else
        {
            // Check if location is loaded
            myLocation = getIntent().getParcelableExtra("myLocation");
            // With no position passed in, the map starts at the device's country: its display name
            // in the default locale is forward-geocoded synchronously on the UI thread.
            if(myLocation == null){
                String place = Locale.getDefault().getDisplayCountry();

                Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
                try {
                    List<Address> addresses = geoCoder.getFromLocationName(
                            place,
                            1);

                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        myLocation = new Location("myLocation");
                        myLocation.setLatitude(address.getLatitude());
                        myLocation.setLongitude(address.getLongitude());
                    }
                    else{
                        // No match and a failed lookup both fall back to latitude 0, longitude 0.
                        myLocation = new Location("myLocation");
                        myLocation.setLatitude(0.0);
                        myLocation.setLongitude(0.0);
                        myLocation.setTime(new Date().getTime());
                    }
                } catch (IOException ex) {
                    myLocation = new Location("myLocation");
                    myLocation.setLatitude(0.0);
                    myLocation.setLongitude(0.0);
                    myLocation.setTime(new Date().getTime());
                }
            }

            // The same object, not a copy, so later changes to locationMarker also change
            // myLocation.
            locationMarker = myLocation;
            myLatitude = myLocation.getLatitude();
            myLongitude = myLocation.getLongitude();
            // String.valueOf keeps the full double text, e.g. 45.5 becomes "45.5".
            myLatS = String.valueOf(myLatitude);
            myLngS = String.valueOf(myLongitude);
        }

        // Fills myAddress and myCity, which are sent to SendStation as entries 7 and 8 of "data".
        // The lookup may wait on the network, so it runs off the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                getMyLocationAddress();
            }
        });

        // Hide keyboard
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hidden here as well as through the soft input mode set above.
        imm.hideSoftInputFromWindow(findAddress.getWindowToken(), 0);

        findAddress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Hide keyboard
                    imm.hideSoftInputFromWindow(findAddress.getWindowToken(), 0);

                    // Checked before each Enter search; with no connection a toast is shown and
                    // the key is still consumed.
                    if(CheckNetwork.isInternetAvailable(InsertStation.this))
                    {
                        newLocation = findAddress.getText().toString();
                        // Returning false passes the key event on unhandled, so nothing is
                        // searched for an empty or one-space field.
                        if(newLocation.equals("") || newLocation.equals(" ")) { return false; }

                        // Forward lookup of the typed text; unlike the Next handler, this does not
                        // press Next again afterwards.
                        revgeocode = true;
                        GeoCode geo = new GeoCode();
                        geo.applicationContext = InsertStation.this;
                        geo.execute();
                    }
                    else
                    {
                        Toast.makeText(InsertStation.this, R.string.NoInternet, Toast.LENGTH_LONG).show();
                    }

                    return true;
                }
                return false;
            }
        });

        findAddress.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Fires for changes made by code too, such as the setText and append in
                // GeoCode.onPostExecute.
                textChanged = true;
            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
            public void onTextChanged(CharSequence s, int start,int before, int count) {}
        });

        buttonNext.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) {

                // An edited field is geocoded before anything is sent; the send happens on the
                // delayed re-click from onPostExecute.
                if(textChanged)
                {
                    newLocation = findAddress.getText().toString();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findAddress.getWindowToken(), 0);

                    if(!newLocation.equals("") && !newLocation.equals(" ")) {
                        revgeocode = true;
                        GeoCode geo = new GeoCode();
                        geo.applicationContext = InsertStation.this;
                        geo.execute();

                        // Acted on when this GeoCode finishes. When the text is empty or a single
                        // space, no lookup starts and Next stays where it is.
                        postButtonNext = true;
                    }
                }
                else
                {
                    // Sends the current point and details to SendStation and finishes, so this
                    // screen is removed from the back stack.
                    Intent intent = new Intent(InsertStation.this, SendStation.class);

                    // latitude/longitude hold the last marker drop, lookup result or map-setup
                    // position.
                    final String lat = String.valueOf(latitude);
                    final String lng = String.valueOf(longitude);

                    // Update mode copies each detail from item; every key must be present, or
                    // toString throws.
                    if (item != null)
                    {
                        update = "1";
                        provider = item.get("provider").toString();
                        hours = item.get("hours").toString();
                        description = item.get("description").toString();
                        price = item.get("price").toString();
                        phone = item.get("phone").toString();
                        email = item.get("email").toString();
                        website = item.get("website").toString();
                        access = item.get("access_station").toString();
                        connectors = item.get("plug_image").toString();
                        stationId = item.get("stationId").toString();
                        evType = item.get("evType").toString();
                    }
                    else
                    {
                        // Only update is reassigned here; the other static details keep whatever
                        // values they last held.
                        update = "0";
                    }

                    // 21 entries in a fixed order: address, city, country, lat, lng, user lat,
                    // user lng, user address, user city, update, then provider through evType.
                    intent.putExtra("data", new String[]{address, city, country, lat, lng , myLatS, myLngS, myAddress, myCity, update,
                            provider, hours, description, price, phone, email, website, access, stationId, connectors, evType});

                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes the screen without passing anything on.
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first, because setUpMapIfNeeded and GeoCode.onPostExecute both check mMap for
        // null.
        mMap = googleMap;
        setUpMapIfNeeded();
    }

    /**
     * Configures the map, places the draggable station marker and moves the camera to it, then
     * hooks marker drops to reverse lookups. In new-station mode it also starts the first reverse
     * lookup.
     */
    private void setUpMapIfNeeded() {
        // Only configure the map once it is available.
        if (mMap != null) {
            UiSettings uiSettings = mMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setCompassEnabled(false);
            // Every gesture is turned on first, then rotate and tilt are switched off.
            uiSettings.setAllGesturesEnabled(true);
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setTiltGesturesEnabled(false);
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);

            // setMyLocationEnabled needs the fine location permission, so the user's own position
            // layer is turned on only when that permission is granted.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }

            // An app-wide setting chooses between normal and hybrid tiles.
            if(((GlobalVar) InsertStation.this.getApplication()).getTypeMapNormal()){
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }else{
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }

            if(locationMarker != null){

                String title;

                if(item != null){
                    title = getString(R.string.updatestation_title);
                }
                else{
                    title = getString(R.string.newstation_title);
                }

                // Draggable, so the user can move it; the drag listener below handles the drop.
                markerStation = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(locationMarker.getLatitude(), locationMarker.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_new_map))
                        .title(title)
                        .snippet(getString(R.string.newstation_snippet))
                        .draggable(true));
                markerStation.showInfoWindow();

                // The marker's start becomes the station point; in update mode this replaces the
                // user position set in onCreate.
                latitude = locationMarker.getLatitude();
                longitude = locationMarker.getLongitude();

                LatLng position = new LatLng(latitude, longitude);
                CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(17).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
            else{
                // Forward-geocodes the default locale's country code synchronously on this thread.
                // On a match latitude/longitude point there; otherwise the marker goes to their
                // current values.
                String actualCountry = Locale.getDefault().getCountry();
                getLocationFromAddress(actualCountry);

                markerStation = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_new_map))
                        .title(getString(R.string.newstation_title))
                        .snippet(getString(R.string.newstation_snippet))
                        .draggable(true));
                markerStation.showInfoWindow();
            }

            mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                    marker.hideInfoWindow();
                }

                @Override
                public void onMarkerDrag(Marker marker) { }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    marker.showInfoWindow();
                    LatLng currentPosition = marker.getPosition();

                    // On a drop, the station point is taken from the marker and reverse-geocoded,
                    // which rewrites the address field through GeoCode.
                    latitude = currentPosition.latitude;
                    longitude = currentPosition.longitude;

                    // Reset so the task reverse-geocodes even if an earlier search set the flag to
                    // true.
                    revgeocode = false;
                    GeoCode geo = new GeoCode();
                    geo.applicationContext = InsertStation.this;
                    geo.execute();
                }
            });

            // New stations get their address filled from the starting point. revgeocode picks the
            // direction, and it is false here unless a search has already set it.
            if(item == null){
                GeoCode geo = new GeoCode();
                geo.applicationContext = InsertStation.this;
                geo.execute();
            }
        }
    }

    /* ------- API GEOCODE -------  */

    public void getLocationAddress(){

        // Reverse-geocodes latitude/longitude into address, city and country. It uses the platform
        // Geocoder and falls back to the web API when that Geocoder is absent or throws
        // IOException. It blocks on the network, and callers run it in GeoCode's background step
        // or inside getLocationFromAddress.
        boolean geocoderFailed = false;

        if(Geocoder.isPresent())
        {
            Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
            try {
                // Only the best match is requested.
                List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    this.address = address.getThoroughfare();
                    this.city = address.getLocality();
                    this.country = address.getCountryCode();

                    // Missing parts become empty strings, so the field does not show "null".
                    if(this.address == null){ this.address = ""; }
                    if(this.city == null){ this.city = ""; }
                    if(this.country == null){ this.country = ""; }
                }
                else{
                    // With no match, country keeps its previous value.
                    this.address = "";
                    this.city = "";
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // The platform lookup failed, so the web fallback is needed.
                geocoderFailed = true;
            }
        }

        if(geocoderFailed || !Geocoder.isPresent())
        {
            // Web fallback; the point is sent as plain double text, e.g. latlng=45.5,9.2.
            String url = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng="+String.valueOf(latitude)+","+String.valueOf(longitude);
            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.getJSONFromUrl(url);

            if(json != null)
            {
                try {
                    String status = json.getString("status");

                    // On a quota error both fields are cleared and the rest of the reply is
                    // ignored.
                    if(status.equals("OVER_QUERY_LIMIT"))
                    {
                        this.address = "";
                        this.city = "";
                        return;
                    }

                    String t_address = "";
                    String t_city = "";
                    JSONArray ja = json.getJSONArray("results");
                    // An empty results array throws JSONException here, which clears both fields
                    // below.
                    JSONObject jo = ja.getJSONObject(0);
                    JSONArray components = jo.getJSONArray("address_components");

                    for (int i=0; i < components.length(); i++) {
                        JSONObject component = components.getJSONObject(i);
                        // getString renders the types array as its compact JSON text, so each
                        // check matches the whole list exactly and in order.
                        String address_type = component.getString("types");

                        // Worked case: components street_number, route, locality give the street
                        // from route and the city from locality, and the loop then stops. A route
                        // listed after the city component is never read.
                        if(address_type.equals("[\"route\"]")) {
                            t_address = component.getString("long_name");
                        }
                        if(address_type.equals("[\"locality\",\"political\"]")){
                            t_city = component.getString("long_name");
                            break;
                        }
                        // When no locality comes first, the first admin level 3 or level 2 area
                        // gives the city by its short name.
                        if(address_type.equals("[\"administrative_area_level_3\",\"political\"]")){
                            t_city = component.getString("short_name");
                            break;
                        }
                        if(address_type.equals("[\"administrative_area_level_2\",\"political\"]")){
                            t_city = component.getString("short_name");
                            break;
                        }
                    }

                    // country is not set on this path, so it keeps its previous value.
                    this.address = t_address;
                    this.city = t_city;

                } catch (JSONException e) {
                    this.address = "";
                    this.city = "";
                }
            }
            else
            {
                this.address = "";
                this.city = "";
            }
        }
    }

    /**
     * Sets latitude/longitude from a free-text address, and refreshes address and city by
     * reverse-geocoding the found point.
     */
    public void getLocationFromAddress(String addressString){

        boolean geocoderFailed = false;

        if(Geocoder.isPresent())
        {
            Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
            try {
                List<Address> addresses = geoCoder.getFromLocationName(
                        addressString,
                        1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    latitude = address.getLatitude();
                    longitude = address.getLongitude();

                    getLocationAddress();
                }
                else{
                    // No match leaves latitude/longitude unchanged, so the marker stays where it
                    // is, and the field shows the not-found message.
                    this.address = getString(R.string.no_location_found);
                    this.city = "";
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                geocoderFailed = true;
            }
        }

        if(geocoderFailed || !Geocoder.isPresent())
        {
            try {
                // Encodes spaces and other characters for the query string; if encoding fails, the
                // raw text is used.
                addressString = URLEncoder.encode(addressString, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The language parameter is read from a string resource, so replies follow the app's
            // current translation.
            String url = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&language="+getString(R.string.language)+"&address="+addressString;
            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.getJSONFromUrl(url);

            if(json != null)
            {
                try {
                    String status = json.getString("status");

                    if(status.equals("OVER_QUERY_LIMIT"))
                    {
                        this.address = "";
                        this.city = "";
                        return;
                    }

                    JSONArray ja = json.getJSONArray("results");
                    // An empty results array throws here and clears both fields.
                    JSONObject jo = ja.getJSONObject(0);
                    JSONObject geometry = jo.getJSONObject("geometry");
                    JSONObject location = geometry.getJSONObject("location");

                    // As on the Geocoder path, address and city are refreshed from the found point.
                    latitude = location.getDouble("lat");
                    longitude = location.getDouble("lng");

                    getLocationAddress();

                } catch (JSONException e) {
                    this.address = "";
                    this.city = "";
                }
            }
            else
            {
                this.address = "";
                this.city = "";
            }
        }
    }

    /**
     * Reverse-geocodes the user's position (myLatitude/myLongitude) into myAddress and myCity. It
     * is started from onCreate and runs off the UI thread. The Geocoder may return null for
     * either field, and they are passed on as is.
     */
    public void getMyLocationAddress(){

        boolean geocoderFailed = false;

        if(Geocoder.isPresent())
        {
            Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
            try {
                // Uses the user's position, not the station point, and writes only myAddress and
                // myCity, which no GeoCode lookup touches.
                List<Address> addresses = geoCoder.getFromLocation(myLatitude, myLongitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    myAddress = address.getThoroughfare();
                    myCity = address.getLocality();
                }
                else{
                    // No match gives empty strings rather than null.
                    myAddress = "";
                    myCity = "";
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                geocoderFailed = true;
            }
        }

        if(geocoderFailed || !Geocoder.isPresent())
        {
            // The same web fallback and component parsing as getLocationAddress, applied to the
            // user's position.
            String url = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng="+String.valueOf(myLatitude)+","+String.valueOf(myLongitude);
            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.getJSONFromUrl(url);

            if(json != null)
            {
                try {
                    String status = json.getString("status");

                    if(status.equals("OVER_QUERY_LIMIT"))
                    {
                        myAddress = "";
                        myCity = "";
                        return;
                    }

                    String t_address = "";
                    String t_city = "";
                    JSONArray ja = json.getJSONArray("results");
                    JSONObject jo = ja.getJSONObject(0);
                    JSONArray components = jo.getJSONArray("address_components");

                    // As in getLocationAddress, the loop stops at the first locality or admin area
                    // component, and only routes before it are read.
                    for (int i=0; i < components.length(); i++) {
                        JSONObject component = components.getJSONObject(i);
                        String address_type = component.getString("types");

                        if(address_type.equals("[\"route\"]")) {
                            t_address = component.getString("long_name");
                        }
                        if(address_type.equals("[\"locality\",\"political\"]")){
                            t_city = component.getString("long_name");
                            break;
                        }
                        if(address_type.equals("[\"administrative_area_level_3\",\"political\"]")){
                            t_city = component.getString("short_name");
                            break;
                        }
                        if(address_type.equals("[\"administrative_area_level_2\",\"political\"]")){
                            t_city = component.getString("short_name");
                            break;
                        }
                    }

                    myAddress = t_address;
                    myCity = t_city;

                } catch (JSONException e) {
                    myAddress = "";
                    myCity = "";
                }
            }
            else
            {
                myAddress = "";
                myCity = "";
            }
        }
    }

}
