/*
 * Tests adding and updating a station through InsertStation and then SendStation, with the
 * platform Geocoder shadowed by Places so address lookups answer from a fixed list. A flow starts
 * from MainActivity's add button, from the sheet's update action, or directly with a myLocation
 * extra through addForm. InsertStation fills its address field from the geocoder and SendStation
 * takes that street; sending writes to the rule's backend, which the tests read back as JSON.
 * setUp clears the place list and FileProvider's cached roots before each test, so neither places
 * nor file paths carry over from an earlier test.
 */
package com.zalmevik.nextcharge;

import static android.os.Looper.getMainLooper;
import static com.zalmevik.nextcharge.AppRunner.app;
import static com.zalmevik.nextcharge.AppRunner.follow;
import static com.zalmevik.nextcharge.AppRunner.installCamera;
import static com.zalmevik.nextcharge.AppRunner.map;
import static com.zalmevik.nextcharge.AppRunner.nextStarted;
import static com.zalmevik.nextcharge.AppRunner.popup;
import static com.zalmevik.nextcharge.AppRunner.tapMarker;
import static com.zalmevik.nextcharge.AppRunner.texts;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/** Issue 6: add or update a station, InsertStation then SendStation, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StationEditTest.Places.class)
public class StationEditTest {
    /**
     * JUnit runs this rule around each test, and app.backend is read below to check what was sent.
     */
    @Rule public final AppRunner app = new AppRunner();

    /**
     * The platform geocoder, answering from a list of places. ShadowGeocoder keeps its results per
     * Geocoder object (the app makes a new one for each lookup), and on SDK 35 it does not serve the
     * blocking getFromLocationName the app calls; a failed lookup would reach the web fallback.
     */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static so that every Geocoder the app creates sees the same places; setUp empties it
         * before each test.
         */
        static final List<Address> known = new ArrayList<>();
        /** Whether a lookup, which may wait on the network, ran on the main thread. */
        static boolean onMainThread;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so calls to Geocoder.isPresent() succeed.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // The |= keeps the flag true once any reverse lookup has run on the main thread, so a
            // single such call is enough to fail the check.
            onMainThread |= Looper.myLooper() == getMainLooper();
            List<Address> out = new ArrayList<>();
            // Coordinates must equal exactly what add stored: 45.4642,9.19 finds "here", a value a
            // hair different finds nothing; max is not applied.
            for (Address a : known)
                if (a.getLatitude() == lat && a.getLongitude() == lng)
                    out.add(a);
            return out;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> out = new ArrayList<>();
            for (Address a : known)
                if (a.getFeatureName().equals(name))
                    out.add(a);
            return out;
        }

        /**
         * Each place is in Milano, so the address field shows the thoroughfare and then the city,
         * for example "Piazza del Duomo Milano", the text the tests wait for.
         */
        static void add(String name, String street, double lat, double lng) {
            Address a = new Address(Locale.ITALY);
            a.setFeatureName(name);
            a.setThoroughfare(street);
            a.setLocality("Milano");
            a.setCountryCode("IT");
            a.setLatitude(lat);
            a.setLongitude(lng);
            known.add(a);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Both fields are static, so they are reset here to keep one test's places and main-thread
        // flag out of the next.
        Places.known.clear();
        Places.onMainThread = false;
        // FileProvider keeps its roots in a static map, from an earlier test's files directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void addStationFromTheMapWithAPhotoIsHeldAndServed() throws Exception {
        // Three places: "here" matches the starting location, "Via Torino 5" is the address typed
        // later, and "there" is the point the marker is dragged to.
        Places.add("here", "Piazza del Duomo", 45.4642, 9.19);
        Places.add("Via Torino 5", "Via Torino", 45.461, 9.185);
        Places.add("there", "Via Manzoni", 45.47, 9.195);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The final check reads this static list, so it must be loaded before the add flow starts.
        waitFor(() -> !MainActivity.stationsList.isEmpty());
        main.get().findViewById(R.id.buttonAddStation).performClick();
        InsertStation insert = follow(InsertStation.class);
        EditText field = insert.findViewById(R.id.address);
        // A reverse lookup of the starting point fills the field; the wait is needed because the
        // lookup runs off the main thread, as the next assertion requires.
        waitFor(() -> field.getText().toString().equals("Piazza del Duomo Milano"));
        assertFalse(Places.onMainThread);
        GoogleMap map = map(insert);
        // The map's single marker holds the position that is sent with the station.
        Marker marker = map.getMarkers().get(0);
        field.setText("Via Torino 5");
        // Enter in the address field runs a forward lookup; the marker moves to the found place,
        // 45.461,9.185, and the field shows its street and city.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> field.getText().toString().equals("Via Torino Milano"));
        assertEquals("45.461,9.185", marker.getPosition().latitude + "," + marker.getPosition().longitude);
        // Dragging runs a reverse lookup of 45.47,9.195, which is the Via Manzoni place.
        map.dragMarker(marker, new LatLng(45.47, 9.195));
        waitFor(() -> field.getText().toString().equals("Via Manzoni Milano"));
        insert.findViewById(R.id.buttonNext).performClick();

        // Granting the permission up front lets the camera choice start the capture without a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        installCamera();
        SendStation send = follow(SendStation.class);
        // SendStation takes the thoroughfare of the last lookup, without the city.
        assertEquals("Via Manzoni", ((EditText) send.findViewById(R.id.editTextStreet)).getText().toString());
        send.findViewById(R.id.buttonPhoto).performClick();
        // In the photo dialog the positive button chooses the camera; the library tests below use
        // the negative one.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult capture = shadowOf(send).getNextStartedActivityForResult();
        // The capture writes to station.jpg in the external files directory, which the
        // FileProvider exposes under the files path.
        File photo = new File(send.getExternalFilesDir(null), "station.jpg");
        assertEquals(Uri.parse("content://com.zalmevik.nextcharge.provider/files/station.jpg"), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Plays the camera's part: a real 64x48 JPEG is written to that file before RESULT_OK
        // arrives with no data, as a capture with EXTRA_OUTPUT returns.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(send).receiveResult(capture.intent, Activity.RESULT_OK, null);

        fill(send, "Spot Power");
        // These two boxes end up as the type_2 and type_combo_2 standards on the stored station.
        send.findViewById(R.id.checkBox2).performClick();
        send.findViewById(R.id.checkBox9).performClick();
        send.findViewById(R.id.buttonSend).performClick();
        AlertDialog done = dialog();
        assertTrue(texts(done.getWindow().getDecorView()).contains(send.getString(R.string.station_sent)));
        // OK on the success dialog finishes SendStation.
        click(done, DialogInterface.BUTTON_POSITIVE);
        assertTrue(send.isFinishing());
        JSONObject st = station("Spot Power");
        // Joining the fields lets one assertion show every mismatch at once: street, city, the
        // dragged marker's coordinates, the connector standards and the uploaded photo's server
        // filename.
        assertEquals("Via Manzoni|Milano|45.47|9.195|[\"type_2\",\"type_combo_2\"]|photo1.jpg", st.getString("address") + "|" + st.getString("city")
                + "|" + st.getDouble("lat") + "|" + st.getDouble("lng") + "|" + standards(st) + "|" + st.getJSONArray("photos").getJSONObject(0).getString("filename"));
        // The test relies on pause and resume to make MainActivity fetch its stations again, so
        // the new provider appears in the static list.
        main.pause().resume();
        waitFor(() -> MainActivity.stationsList.stream().anyMatch(s -> "Spot Power".equals(s.get("provider"))));
    }

    @Test
    public void updateStationFromTheSheetKeepsItsAddress() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !MainActivity.stationsList.isEmpty());
        tapMarker(main, "Corso Buenos Aires 33, Milano");
        main.findViewById(R.id.buttonUpdateStation).performClick();
        // The update row opens InsertStation with the station, and its marker starts at the stored
        // 45.478,9.21 rather than at a geocoded point.
        popup().findViewById(R.id.LayoutButtonUpdate).performClick();
        InsertStation insert = follow(InsertStation.class);
        LatLng at = map(insert).getMarkers().get(0).getPosition();
        assertEquals("45.478,9.21", at.latitude + "," + at.longitude);
        insert.findViewById(R.id.buttonNext).performClick();
        SendStation send = follow(SendStation.class);
        // In update mode the photo section is hidden.
        assertEquals(View.GONE, send.findViewById(R.id.layoutPhoto).getVisibility());
        ((EditText) send.findViewById(R.id.editTextHours)).setText("07:00-23:00");
        send.findViewById(R.id.checkBox7).performClick();
        send.findViewById(R.id.buttonSend).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(send.getString(R.string.station_update)));
        // Index 1 of the backend's stations is the Corso Buenos Aires station opened above; its
        // address, city and price stay as they were while hours and connectors change.
        JSONObject st = app.backend.data().getJSONArray("stations").getJSONObject(1);
        assertEquals("Corso Buenos Aires 33|Milano|07:00-23:00|Free on B1|[\"type_2\",\"type_combo_1\",\"type_1\",\"type_chademo\"]",
                st.getString("address") + "|" + st.getString("city") + "|" + st.getString("hours") + "|" + st.getString("price") + "|" + standards(st));
    }

    @Test
    public void aMissingFieldShowsItsAlertAndSendsNothing() throws Exception {
        // LOGOUT is stored as the user's status, so the user counts as logged out.
        SendStation send = addForm("LOGOUT");
        fill(send, "Spot Power");
        ((EditText) send.findViewById(R.id.editTextDescription)).setText("Ok!");
        send.findViewById(R.id.checkBox1).performClick();
        send.findViewById(R.id.buttonSend).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(send.getString(R.string.alert_send_station_body)));
        // Null means the backend holds no station from this provider, so nothing was sent.
        assertNull(station("Spot Power"));
    }

    @Test
    public void moreThanFourConnectorsShowsItsAlertUntilOneIsUnchecked() throws Exception {
        SendStation send = addForm("LOGOUT");
        fill(send, "Spot Power");
        // Five boxes are one more than the form accepts; the alert and the successful send after
        // unchecking one show four is the limit.
        for (int id : new int[]{R.id.checkBox1, R.id.checkBox2, R.id.checkBox7, R.id.checkBox9, R.id.checkBox10})
            send.findViewById(id).performClick();
        send.findViewById(R.id.buttonSend).performClick();
        AlertDialog alert = dialog();
        assertTrue(texts(alert.getWindow().getDecorView()).contains(send.getString(R.string.alert_send_station_connector)));
        click(alert, DialogInterface.BUTTON_POSITIVE);
        // A second click on checkBox1 clears it, leaving four connectors.
        send.findViewById(R.id.checkBox1).performClick();
        send.findViewById(R.id.buttonSend).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(send.getString(R.string.station_sent)));
        assertEquals("[\"type_2\",\"type_chademo\",\"type_combo_2\",\"type_schuko\"]", standards(station("Spot Power")).toString());
    }

    @Test
    public void photoLoggedOutAsksCameraLeaveAndOffersRegistrationForTheLibrary() throws Exception {
        installCamera();
        SendStation send = addForm("LOGOUT");
        send.findViewById(R.id.buttonPhoto).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The camera choice asks for the camera permission first, because it was not granted here.
        assertEquals(Manifest.permission.CAMERA, shadowOf(send).getLastRequestedPermission().requestedPermissions[0]);
        // Calls the result callback directly with a denial, as the system dialog would deliver it.
        send.onRequestPermissionsResult(111, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial, the activity waiting for a result is a permission request, not a
        // capture.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(send).peekNextStartedActivityForResult().intent.getAction());
        send.findViewById(R.id.buttonPhoto).performClick();
        // The negative button picks the library; for a logged-out user a second dialog follows,
        // and its positive button opens Registration in signup mode.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("signup", nextStarted(Registration.class).getStringExtra("mode"));
    }

    @Test
    public void aFormOpensWithNoUserStoredYet() {
        SendStation send = addForm(null);
        // With no USERDATA stored the form still opens and takes the street from the lookup.
        assertEquals("Piazza del Duomo", ((EditText) send.findViewById(R.id.editTextStreet)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a phone does: no file, no picture
    public void aLibraryPictureWithNoFilePathIsSentThroughItsUri() throws Exception {
        SendStation send = addForm("LOGGED");
        send.findViewById(R.id.buttonPhoto).performClick();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // A picture from a provider that names no file, as cloud and recent-photo pickers give.
        Uri picture = Uri.parse("content://com.example.photos/picture/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The resolver serves the JPEG bytes for this URI, the only way to read a picture that has
        // no file path.
        shadowOf(send.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // Answers the picker request that the library choice started, with the picture's URI as
        // the result data.
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
        fill(send, "Spot Power");
        send.findViewById(R.id.checkBox2).performClick();
        send.findViewById(R.id.buttonSend).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(send.getString(R.string.station_sent)));
        // One stored photo shows the picture was read and uploaded through its URI.
        assertEquals(1, station("Spot Power").getJSONArray("photos").length());
    }

    /** SendStation in add mode for a user of that stored status (none: nothing stored), reached as MainActivity's add button starts InsertStation. */
    private SendStation addForm(String status) {
        // The stored JSON holds only user.status; with a null status nothing is written and
        // USERDATA stays absent.
        if (status != null)
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("USERDATA", "{\"user\":{\"status\":\"" + status + "\"}}").commit();
        Places.add("here", "Piazza del Duomo", 45.4642, 9.19);
        // These coordinates equal those of "here" exactly, which the exact-match reverse lookup
        // needs.
        Location here = new Location("network");
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        InsertStation insert = Robolectric.buildActivity(InsertStation.class, new Intent(app(), InsertStation.class).putExtra("myLocation", here)).setup().get();
        EditText field = insert.findViewById(R.id.address);
        // The address fills asynchronously, so Next is pressed only after the lookup has landed.
        waitFor(() -> field.getText().toString().equals("Piazza del Duomo Milano"));
        insert.findViewById(R.id.buttonNext).performClick();
        return follow(SendStation.class);
    }

    private static void fill(SendStation send, String provider) {
        // Sets four fields by index: the provider varies, while hours, description and cost are
        // fixed and valid.
        int[] ids = {R.id.editTextProvider, R.id.editTextHours, R.id.editTextDescription, R.id.editTextCost};
        String[] texts = {provider, "24/7", "Two posts in the courtyard", "0.40 EUR/kWh"};
        for (int i = 0; i < ids.length; i++)
            ((EditText) send.findViewById(ids[i])).setText(texts[i]);
    }

    private static AlertDialog dialog() {
        // Both conditions are needed so an older, dismissed dialog, or one that is not an
        // AlertDialog, is never returned.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs work the click posted, such as the next dialog or a started
        // activity, before the test checks.
        shadowOf(getMainLooper()).idle();
    }

    private JSONObject station(String provider) throws Exception {
        // A linear search that returns the first station with that provider, or null when there is
        // none, which aMissingField relies on.
        JSONArray all = app.backend.data().getJSONArray("stations");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("provider").equals(provider))
                return all.getJSONObject(i);
        return null;
    }

    private static JSONArray standards(JSONObject station) throws Exception {
        // Standards are collected in stored order, so the assertions also check the order of the
        // connectors.
        JSONArray out = new JSONArray(), connectors = station.getJSONArray("connectors");
        for (int i = 0; i < connectors.length(); i++)
            out.put(connectors.getJSONObject(i).getString("standard"));
        return out;
    }
}
