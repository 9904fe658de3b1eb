/*
 * Tests the map screen, MainActivity, opened the way the app opens it: open clears the static
 * station lists, marks the warning as accepted, runs SplashActivity and builds MainActivity from
 * the intent the splash started. The tests then read the map's markers, the list adapter, the
 * station sheet and the intents started from the map, waiting with AppRunner.waitFor for work that
 * finishes off the test thread. MainActivity keeps its station lists, sheet behaviour and
 * networkLocation in static fields shared across tests, so open resets the lists before each
 * launch. Other tests cover a geocoder shadow, the token handshake retry against a local
 * HttpServer, a new-photo intent, the refresh flag and the ten-second park-and-charge check.
 */
package com.zalmevik.nextcharge;

import static com.zalmevik.nextcharge.AppRunner.app;
import static com.zalmevik.nextcharge.AppRunner.map;
import static com.zalmevik.nextcharge.AppRunner.marker;
import static com.zalmevik.nextcharge.AppRunner.nextStarted;
import static com.zalmevik.nextcharge.AppRunner.tapMarker;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.sun.net.httpserver.HttpServer;
import com.zalmevik.nextcharge.app.GlobalFunctions;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 4: the map screen, opened as the app opens it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final AppRunner app = new AppRunner();

    /** Launches the app from SplashActivity with this intent (null: the launcher's) in a fresh process, Warning agreed. */
    static ActivityController<MainActivity> open(Intent launch) {
        // Static lists outlive an activity, so they are cleared here; otherwise a previous test's
        // stations would add to this test's counts.
        MainActivity.stationsList.clear();
        MainActivity.stationsFullList.clear();
        // commit writes the value synchronously, so it is stored before the splash reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ACCEPT", "YES").commit();
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Building MainActivity from the splash's own intent keeps any extras the splash passes.
        return Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
    }

    /** The heading of the station sheet, once the sheet has opened. */
    static String sheet(MainActivity main) {
        // The sheet starts hidden; once it has moved, a second of main-looper time passes before
        // the sheet must be fully expanded.
        waitFor(() -> MainActivity.bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, MainActivity.bottomSheetBehavior.getState());
        // The heading is the station's address, which is also its marker title in the constants
        // below.
        return ((TextView) main.findViewById(R.id.textAddress)).getText().toString();
    }

    /**
     * Station addresses used both as marker titles and as sheet headings.
     */
    static final String DUOMO = "Piazza del Duomo 1, Milano", BUENOS_AIRES = "Corso Buenos Aires 33, Milano",
            RIPA = "Ripa di Porta Ticinese 55, Milano";

    @Test
    public void openLoadsTheUserThenShowsTheStationsByAvailabilityOnTheMapAndInTheList() throws Exception {
        // The station list is reached only through the hosts that getUserData sends.
        GlobalConst.gesApiGetStations = "http://127.0.0.1:9/v1_19/getstations?";
        MainActivity main = open(null).get();
        GoogleMap map = map(main);
        assertEquals(6, map.getMarkers().size());
        // Icons follow availability: the Duomo station shows the available icon and the Ripa
        // station shows the other icon asserted here.
        assertEquals(R.drawable.icon_ava_map, marker(map, DUOMO).getIcon().resourceId);
        assertEquals(R.drawable.icon_pla_map, marker(map, RIPA).getIcon().resourceId);
        assertEquals(6, MainActivity.stationsFullList.size());
        JSONObject user = new JSONObject(PreferenceManager.getDefaultSharedPreferences(main).getString("USERDATA", ""));
        // Before any login the stored user has status LOGOUT, and the answer also carries
        // services.
        assertEquals("LOGOUT", user.getJSONObject("user").getString("status"));
        assertTrue(user.has("services"));

        main.findViewById(R.id.buttonList).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.list).getVisibility());
        // The list shows the same six stations as the map.
        assertEquals(6, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void aMarkerOrAListRowOpensItsStationInTheSheet() {
        MainActivity main = open(null).get();
        tapMarker(main, DUOMO);
        assertEquals(DUOMO, sheet(main));

        main.findViewById(R.id.buttonList).performClick();
        // List row 1 is the Ripa station, so a click there opens its sheet.
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(1);
        assertEquals(RIPA, sheet(main));
    }

    @Test
    public void listRowsGetTheRouteDurationFromTheRoutingService() {
        MainActivity main = open(null).get();
        map(main);
        main.findViewById(R.id.buttonList).performClick();
        ListView list = main.findViewById(R.id.list);
        // The durations arrive after the rows are drawn, so the test waits until row 1 has a child
        // beyond the first and its duration text is non-empty.
        waitFor(() -> list.getChildCount() > 1 && ((TextView) list.getChildAt(1).findViewById(R.id.duration)).length() > 0);
        TextView duration = list.getChildAt(1).findViewById(R.id.duration);
        assertEquals("2 minutes", duration.getText().toString());
        assertEquals(View.VISIBLE, duration.getVisibility());
    }

    /** The platform geocoder (Play services on a phone), which knows one place. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address place = new Address(Locale.ITALY);
            place.setLatitude(45.478);
            place.setLongitude(9.21);
            // Only the exact BUENOS_AIRES string finds a place, at 45.478, 9.21; any other name
            // gets an empty list, and the max argument is not used.
            return name.equals(BUENOS_AIRES) ? List.of(place) : List.of();
        }
    }

    @Test
    @Config(shadows = Geocoding.class)
    public void aPlacePickedFromTheSuggestionsMovesTheMapThere() {
        MainActivity main = open(null).get();
        GoogleMap map = map(main);
        AutoCompleteTextView search = main.findViewById(R.id.search);
        search.requestFocus();
        search.setText("buenos");
        PlacesAutoCompleteAdapter places = (PlacesAutoCompleteAdapter) search.getAdapter();
        // Typing starts the adapter's filtering off the main thread, so the test waits for results
        // before it touches the drop-down.
        waitFor(() -> places.resultList != null && places.getCount() > 0);
        // The filter shows the drop-down itself only in a visible window, which Robolectric's is not.
        search.showDropDown();
        // The popup is read from AutoCompleteTextView's private mPopup field to reach its list
        // view.
        ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
        dropDown.performItemClick(places.getView(0, null, dropDown), 0, 0);
        assertEquals(BUENOS_AIRES, search.getText().toString());
        // The camera must end exactly on the coordinates the geocoder shadow returns for that
        // address.
        waitFor(() -> map.getCameraPosition().target.latitude == 45.478 && map.getCameraPosition().target.longitude == 9.21);
    }

    @Test
    public void aServerThatKeepsRefusingTheTokenGetsOneMoreHandshakeAndTheCallerItsAnswer() throws Exception {
        AtomicInteger handshakes = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build gesAPI.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", x -> {
            // Any path ending in userAuth counts as a handshake and gets a token; every other call
            // is answered UNAUTHORIZED.
            boolean auth = x.getRequestURI().getPath().endsWith("userAuth");
            if (auth)
                handshakes.incrementAndGet();
            byte[] out = (auth ? "{\"token\":\"t\",\"timestamp\":\"1\",\"publicKey\":\"k\"}" : "{\"status\":\"UNAUTHORIZED\"}").getBytes();
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        refusing.start();
        try {
            GlobalConst.gesAPI = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/";
            assertEquals("UNAUTHORIZED", GlobalFunctions.serviceApi(app(), "getUserData", new HashMap<>()).getString("status"));
            // One first handshake plus one retry: after the second refusal serviceApi returns the
            // refusal to the caller instead of trying again.
            assertEquals(2, handshakes.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            refusing.stop(0);
        }
    }

    @Test
    public void aNewPhotoUpdatesTheStationAndItsSheetAndARefreshReloadsTheStations() {
        ActivityController<MainActivity> main = open(null);
        GoogleMap map = map(main.get());
        // A copy of the first station with two photos, sent to the running map as a newphoto
        // extra.
        HashMap<String, Object> station = new HashMap<>(MainActivity.stationsList.get(0));
        station.put("number_photos", 2);
        main.newIntent(new Intent(app(), MainActivity.class).putExtra("newphoto", station));
        assertEquals(DUOMO, sheet(main.get()));
        assertEquals("2", ((TextView) main.get().findViewById(R.id.textPhoto)).getText().toString());
        // The full list entry with stationId 1001 must also show the new count, which ties the
        // Duomo station to that id.
        for (HashMap<String, Object> s : MainActivity.stationsFullList)
            if (s.get("stationId").equals("1001"))
                assertEquals(2, s.get("number_photos"));

        // Once the refresh flag is set, a pause and resume reloads the stations; the wait ends
        // when markers exist and the old Marker object is gone.
        Marker before = map.getMarkers().get(0);
        ((GlobalVar) app()).setRefresh(true);
        main.pause().resume();
        waitFor(() -> !map.getMarkers().isEmpty() && !map.getMarkers().contains(before));
    }

    @Test
    public void theScreensWithNoOtherCallerOpenFromTheMap() throws Exception {
        // Creates a charge session before the app opens, which is why the sessions button can
        // become visible on the map.
        HashMap<String, String> charge = new HashMap<>();
        charge.put("chargeSet", "chargeNow");
        charge.put("uidConnector", "100201");
        assertEquals("SET", GlobalFunctions.serviceApi(app(), "getNewChargeSession", charge).getString("status"));
        MainActivity main = open(null).get();
        map(main);
        // One launch through open counts once in the apprater preferences.
        assertEquals(1, app().getSharedPreferences("apprater", 0).getLong("launch_count", 0));

        waitFor(() -> main.findViewById(R.id.buttonSessions).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.buttonSessions).performClick();
        nextStarted(SessionsList.class);
        main.findViewById(R.id.buttonFilters).performClick();
        nextStarted(FilterApp.class);
        // Opening the filters from the map sets GlobalVar's from-filter flag.
        assertTrue(((GlobalVar) app()).getFromFilter());
        main.findViewById(R.id.buttonAddStation).performClick();
        // The add-station screen receives the current location; its latitude must be exactly
        // 45.4642.
        assertEquals(45.4642, ((Location) nextStarted(InsertStation.class).getParcelableExtra("myLocation")).getLatitude(), 0);
        main.findViewById(R.id.buttonAccount).performClick();
        nextStarted(MyAccount.class);
    }

    @Test
    public void parkAndChargeChecksEveryTenSecondsAndOpensChargeNowAtAStation() {
        // Robolectric plays only sounds it is told of: the park & charge alert is one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MainActivity main = open(null).get();
        map(main);
        // Keeps a copy of the location at the station, then moves the current one to latitude
        // 45.47; after ten seconds nothing has been started.
        Location atStation = new Location(MainActivity.networkLocation);
        MainActivity.networkLocation.setLatitude(45.47);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Back at the station, the next ten-second check starts ChargeNow.
        MainActivity.networkLocation = atStation;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Each connector of the station in range opens ChargeNow; the first one starts charging by itself.
        Intent charge = nextStarted(ChargeNow.class);
        // Skips the started ChargeNow intents until the one for connector 100101.
        while (charge.getLongExtra("uidConnectorAutoStart", 0) != 100101)
            charge = nextStarted(ChargeNow.class);
        assertTrue(charge.getBooleanExtra("autostart", false));
    }

    @Test
    public void closingTheMapStopsTheParkAndChargeCheck() {
        ActivityController<MainActivity> main = open(null);
        map(main.get());
        // Destroys the map, then lets 11 seconds pass, longer than the ten-second period; no
        // activity may start.
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
