/*
 * Drives the filter screen, FilterApp, opened from the map's filters button. Each change is
 * checked in three places: the serialized Model list under the "settings" preference, the settings
 * object inside the stored USERDATA JSON, and GlobalVar's filter-default flag. The helpers below
 * draw a row from the list adapter and then click, type into or slide its widgets. Further tests
 * follow the back button's save to the backend and the map's markers, check how SplashActivity
 * treats a stored list, and check the price signs under a language with no region.
 */
package com.zalmevik.nextcharge;

import static com.zalmevik.nextcharge.AppRunner.app;
import static com.zalmevik.nextcharge.AppRunner.follow;
import static com.zalmevik.nextcharge.AppRunner.map;
import static com.zalmevik.nextcharge.AppRunner.nextStarted;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.button.MaterialButton;
import com.warkiz.widget.IndicatorSeekBar;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Issue 7: the filters, through FilterApp and the map as the app opens them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
    @Rule public final AppRunner app = new AppRunner();
    /**
     * Read once per test instance; every helper below reads and writes through this same
     * preferences object.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    private final GlobalVar gv = (GlobalVar) app();

    private static FilterApp filters(ActivityController<MainActivity> main) {
        // The click only starts FilterApp from the map; follow returns the started FilterApp, and
        // every helper then acts on that instance.
        main.get().findViewById(R.id.buttonFilters).performClick();
        return follow(FilterApp.class);
    }

    /** Row i of the filter list, as its adapter draws it. */
    private static View row(FilterApp filters, int i) {
        ListView list = filters.findViewById(R.id.list);
        // Passing no recycled view asks the adapter to inflate a new row each call, so the row
        // reflects the model as it is now and its widgets carry the adapter's listeners.
        return list.getAdapter().getView(i, null, list);
    }

    private static void toggle(FilterApp filters, int i) {
        row(filters, i).findViewById(R.id.toggle).performClick();
    }

    /** Slides the power bar to a tick and lets go. */
    private static void power(FilterApp filters, int tick) {
        // Row 4 is the power row; its seek bar is looked up on a freshly drawn row.
        IndicatorSeekBar bar = row(filters, 4).findViewById(R.id.seekBarDiscrete);
        bar.setProgress(tick);
        // After setProgress the helper calls the listener's onStopTrackingTouch itself, as a
        // lifted finger would, and the tests read the stored power only after this call.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Model> stored() {
        // The Model list is kept as one string, and SerializeObject.stringToObject turns it back
        // into the list.
        return (ArrayList<Model>) SerializeObject.stringToObject(prefs.getString("settings", ""));
    }

    /** The filters as the map's query and saveSettings carry them (USERDATA user.data.settings). */
    private JSONObject query() throws Exception {
        // The filters sit three objects deep in USERDATA, under user, then data, then settings.
        return new JSONObject(prefs.getString("USERDATA", "")).getJSONObject("user").getJSONObject("data").getJSONObject("settings");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theFilterScreenListsTheFortyFiveRowsOfTheSettings() {
        // Pins the default time zone for this test and restores it in finally, so later tests see
        // the original.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try {
            FilterApp f = filters(MainActivityTest.open(null));
            // There are 45 rows in all: row 0 is the reset button, row 2 the four price boxes, row
            // 4 the power bar, row 28 the connectors header and row 30 the Type 2 connector.
            assertEquals(45, ((ListView) f.findViewById(R.id.list)).getAdapter().getCount());
            MaterialButton reset = row(f, 0).findViewById(R.id.reset);
            assertTrue(reset.isChecked());
            assertEquals(f.getString(R.string.default_settings_enabled), reset.getText().toString());
            assertEquals(f.getString(R.string.connectors), text(row(f, 28), R.id.header));
            View price = row(f, 2);
            assertEquals("€€€", text(price, R.id.item_title_price3));
            assertTrue(((CheckBox) price.findViewById(R.id.checkPrice0)).isChecked());
            IndicatorSeekBar bar = row(f, 4).findViewById(R.id.seekBarDiscrete);
            // A maximum of 9 gives ten ticks, 0 to 9, one for each kilowatt value in
            // eachPowerTickStoresItsKilowatts; tick 0 reads "≥ 0 kW".
            assertEquals(9, bar.getMax());
            assertEquals("≥ 0 kW", bar.getIndicatorText());
            assertTrue(((MaterialButton) row(f, 6).findViewById(R.id.standard)).isChecked());
            assertFalse(((CompoundButton) row(f, 7).findViewById(R.id.toggle)).isChecked());
            assertEquals(f.getString(R.string.type_2), text(row(f, 30), R.id.item_title));
            assertTrue(((CompoundButton) row(f, 30).findViewById(R.id.toggle)).isChecked());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void eachChangeIsStoredAndQueriedAndKeepsTheDefaultFlagAndTheResetRestoresTheDefaults() throws Exception {
        FilterApp f = filters(MainActivityTest.open(null));
        ((EditText) row(f, 9).findViewById(R.id.editProvider)).setText("Volt Grid");
        assertEquals("VoltGrid", stored().get(9).getTitle());
        assertEquals("VoltGrid", query().getString("provider"));
        // Any change that leaves the defaults clears the filter-default flag.
        assertFalse(gv.getFilterDefault());

        ((EditText) row(f, 9).findViewById(R.id.editProvider)).setText("");
        toggle(f, 30);
        assertFalse(stored().get(30).getCounter());
        // The connectors value is a comma-joined list of connector keys, so turning row 30 off
        // drops "type_2" from it.
        assertFalse(List.of(query().getString("connectors").split(",")).contains("type_2"));
        ((CheckBox) row(f, 2).findViewById(R.id.checkPrice3)).performClick();
        // The price value lists the indices of the checked price boxes, so unchecking the fourth
        // leaves "0,1,2".
        assertEquals("0,1,2", query().getString("price"));
        toggle(f, 30);
        // Turning Type 2 back on still leaves the fourth price unchecked, so the filters still
        // differ from the defaults and the flag stays false.
        assertFalse(gv.getFilterDefault());
        MaterialButton reset = row(f, 0).findViewById(R.id.reset);
        // While the filters differ from the defaults, the reset button shows the disabled label.
        assertEquals(f.getString(R.string.default_settings_disabled), reset.getText().toString());

        // The reset puts back row 0's counter, the fourth price and the flag, and the query
        // carries all four prices again.
        reset.performClick();
        assertTrue(stored().get(0).getCounter());
        assertTrue(stored().get(2).getPrice3());
        assertTrue(gv.getFilterDefault());
        assertEquals("0,1,2,3", query().getString("price"));
    }

    @Test
    public void eachPowerTickStoresItsKilowatts() throws Exception {
        FilterApp f = filters(MainActivityTest.open(null));
        // The kilowatts for each tick, indexed by tick; for example tick 7 stores 100 kW.
        int[] kw = {0, 7, 20, 30, 43, 50, 75, 100, 150, 300};
        // Counting down from tick 9 makes the last step tick 0, which is back at the default, so
        // the flag must be true on that step only.
        for (int tick = 9; tick >= 0; tick--) {
            power(f, tick);
            assertEquals(kw[tick], stored().get(4).getPower());
            assertEquals(kw[tick], query().getInt("power"));
            assertEquals(tick == 0, gv.getFilterDefault());
            assertEquals("≥ " + kw[tick] + " kW", ((IndicatorSeekBar) row(f, 4).findViewById(R.id.seekBarDiscrete)).getIndicatorText());
        }
    }

    @Test
    public void backSavesTheFiltersAndTheMapShowsOnlyTheStationsThatPassThem() throws Exception {
        ActivityController<MainActivity> main = MainActivityTest.open(null);
        GoogleMap map = map(main.get());
        FilterApp f = filters(main);
        // Pausing and stopping the map puts it in the state it has while FilterApp covers it.
        main.pause().stop();
        // Flips every connector row from 29 through 44 except row 30; the backend then holds
        // "type_2" as the only connector.
        for (int i = 29; i <= 44; i++)
            if (i != 30)
                toggle(f, i);
        // Tick 7 is 100 kW in the kilowatt table above.
        power(f, 7);
        // The back button saves the filters and finishes the screen; the test waits until
        // FilterApp is finishing before it reads the backend.
        f.findViewById(R.id.buttonBackward).performClick();
        waitFor(f::isFinishing);

        // The backend keys devices by the stored UID; the device names its account, and the
        // settings live under users/<account>.
        JSONObject device = app.backend.data().getJSONObject("devices").getJSONObject(prefs.getString("UID", ""));
        JSONObject saved = app.backend.data().getJSONObject("users").getJSONObject(device.getString("account")).getJSONObject("settings");
        assertEquals("type_2", saved.getString("connectors"));
        assertEquals(100, saved.getInt("power"));
        main.restart().resume();
        // After the restart only the Buenos Aires station passes both filters, so one marker
        // remains, while stationsFullList still holds all six stations.
        waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getTitle().equals(MainActivityTest.BUENOS_AIRES));
        assertEquals(6, MainActivity.stationsFullList.size());
    }

    @Test
    public void theSplashKeepsStoredFiltersAndRewritesAShortList() {
        // Marks the warning as accepted, which MainActivityTest.open also does before running the
        // splash.
        prefs.edit().putString("ACCEPT", "YES").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The first launch has written the default list, which stored() reads back on the next
        // line.
        nextStarted(MainActivity.class);
        ArrayList<Model> settings = stored();
        settings.get(4).setPower(50);
        prefs.edit().putString("settings", SerializeObject.objectToString(settings)).commit();
        // A stored list of full length survives a second splash unchanged: the 50 kW stays, and
        // because it differs from the defaults the flag is false.
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextStarted(MainActivity.class);
        assertEquals(50, stored().get(4).getPower());
        assertFalse(gv.getFilterDefault());

        // Removing one row leaves 44; the splash replaces such a short list with the 45 default
        // rows, so the power returns to 0.
        settings.remove(44);
        prefs.edit().putString("settings", SerializeObject.objectToString(settings)).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextStarted(MainActivity.class);
        assertEquals(45, stored().size());
        assertEquals(0, stored().get(4).getPower());

        // A fresh process (no list read yet) whose stored list is empty.
        ReflectionHelpers.setStaticField(SplashActivity.class, "settings", null);
        prefs.edit().putString("settings", "").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextStarted(MainActivity.class);
        // An empty stored string also yields a full list of 45 rows.
        assertEquals(45, stored().size());
    }

    @Test
    public void aLanguageWithNoRegionShowsThePricesInTheMapsListAndTheFilters() {
        Locale locale = Locale.getDefault();
        // A language with no region; the original locale is restored in finally.
        Locale.setDefault(new Locale("it"));
        try {
            ActivityController<MainActivity> main = MainActivityTest.open(null);
            map(main.get());
            ListView list = main.get().findViewById(R.id.list);
            // Row 1 is the station priced 1 to 1: one sign, as the filters' first price.
            String sign = text(list.getAdapter().getView(1, null, list), R.id.speed);
            // The price sign in row 1 of the map's list must match the first price title in the
            // filter screen's row 2.
            assertEquals(text(row(filters(main), 2), R.id.item_title_price1), sign);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
