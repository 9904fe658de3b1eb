package com.zalmevik.nextcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.braintreepayments.api.DropInClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Backend;

/**
 * Runs the app as Android does, under Robolectric, against the backend stand-in on 127.0.0.1:
 * points the app's own settings (GlobalConst.gesAPI and the hosts map) at it, waits for the app's
 * background work, and follows the activities it starts. A test class holds it as a rule
 * ({@code @Rule public final AppRunner app = new AppRunner();}): the stand-in runs for each test.
 */
public class AppRunner extends ExternalResource {
    Backend backend;
    /** The app's AsyncTasks, one at a time as on a device, kept to this test. */
    private final ThreadPoolExecutor background = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /** Starts the stand-in, points the app at it, and puts the device near its stations. */
    @Override
    protected void before() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // A fresh process has no stations loaded yet.
        MainActivity.stationsList.clear();
        MainActivity.stationsFullList.clear();
        ShadowPausedAsyncTask.overrideExecutor(background);
        backend = Backend.start();
        GlobalConst.gesAPI = backend.base() + GlobalConst.apiVersion + "/";
        new HostEndpointsFunction().hostEndpointsFunction(backend.hosts());
        PlaceAPI.urlAutocomplete = backend.base() + "/maps/api/place/autocomplete/json?input=";
    }

    @Override
    protected void after() {
        backend.stop();
        // Work the test left running ends here, not in the next test (a screen that still polls
        // is given up after a few seconds).
        waitFor(() -> background.getActiveCount() == 0 && background.getQueue().isEmpty(), 5000);
    }

    /**
     * Waits, without running the main looper, until the app's background tasks queued so far have
     * run (they run in turn); their results still wait on the main looper.
     */
    void waitForBackground() throws Exception {
        background.submit(() -> { }).get(15, TimeUnit.SECONDS);
    }

    /** Gives the stand-in a coupon with that credit: its seed holds none that pays. */
    void addCoupon(String code, double credit) throws JSONException {
        backend.data().getJSONObject("coupons").put(code, new JSONObject().put("credit", credit).put("currency", "EUR"));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    static void waitFor(BooleanSupplier condition) {
        if (!waitFor(condition, 15000))
            fail("timed out");
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** The next activity the app started, waited for and checked against the expected class. */
    static Intent nextStarted(Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Creates, starts and resumes the next activity the app started, as Android would. */
    static <T extends Activity> T follow(Class<T> expected) {
        return Robolectric.buildActivity(expected, nextStarted(expected)).setup().get();
    }

    /** The texts a screen shows, in view order. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static String show(Activity activity) {
        String line = activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView());
        System.out.println(line);
        return line;
    }

    /** Logs in as the seed's driver through Registration's login mode, which then starts MainActivity. */
    static void logIn() {
        Registration login = Robolectric.buildActivity(Registration.class, new Intent(app(), Registration.class).putExtra("mode", "login")).setup().get();
        ((EditText) login.findViewById(R.id.editText2)).setText("driver@example.com");
        login.findViewById(R.id.btn_write_popup).performClick();
    }

    /** Logs in, then opens MyAccount from the map once the map holds the user. */
    static MyAccount account() {
        logIn();
        MainActivity main = follow(MainActivity.class);
        waitFor(() -> userData().contains("driver@example.com"));
        main.findViewById(R.id.buttonAccount).performClick();
        return follow(MyAccount.class);
    }

    static String userData() {
        return PreferenceManager.getDefaultSharedPreferences(app()).getString("USERDATA", "");
    }

    /** The screen's map, once it shows markers. */
    static GoogleMap map(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers())
            if (m.getTitle().equals(title))
                return m;
        throw new AssertionError(title);
    }

    /** Taps the marker with that title on the screen's map. */
    static void tapMarker(FragmentActivity activity, String title) {
        GoogleMap map = map(activity);
        map.clickMarker(marker(map, title));
    }

    /** Runs the CheckoutActivity the screen started for result, paid or not, and hands its result back: the request. */
    static Intent checkout(Activity screen, boolean paid) {
        DropInClient.paid = paid;
        Intent request = nextStarted(CheckoutActivity.class);
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, request).setup().get();
        waitFor(checkout::isFinishing);
        shadowOf(screen).receiveResult(request, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        return request;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the latest dialog; the dialog hands the tap on through the main looper. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enters the code in the dialog the coupon button opens, and confirms it. */
    static void coupon(View button, String code) {
        button.performClick();
        ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static View popup() {
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    /** An app that handles the action (and scheme), as a phone has. */
    static void install(String action, String scheme) {
        ComponentName app = new ComponentName("other.app", "other.app." + action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** A camera and a camera app on the device. */
    static void installCamera() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        install(MediaStore.ACTION_IMAGE_CAPTURE, null);
    }
}
