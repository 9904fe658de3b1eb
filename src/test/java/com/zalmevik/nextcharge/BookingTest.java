/*
 * Drives the booking screens under Robolectric, using AppRunner's static helpers to log in, tap
 * map markers, take the intents the app starts and read the text of views. The private helpers
 * build on each other. book opens the station sheet's booking dialog, and planSlot carries it
 * through the calendar to the BookingList intent. slots builds BookingList and waits for its list,
 * and firstSession reads the first row of the SessionsList that a booking opens. Tests then check
 * intent extras, drawn row texts and the JSON held in app.backend, which a test may edit before a
 * screen loads.
 */
package com.zalmevik.nextcharge;

import static com.zalmevik.nextcharge.AppRunner.app;
import static com.zalmevik.nextcharge.AppRunner.coupon;
import static com.zalmevik.nextcharge.AppRunner.dialog;
import static com.zalmevik.nextcharge.AppRunner.follow;
import static com.zalmevik.nextcharge.AppRunner.logIn;
import static com.zalmevik.nextcharge.AppRunner.nextStarted;
import static com.zalmevik.nextcharge.AppRunner.popup;
import static com.zalmevik.nextcharge.AppRunner.press;
import static com.zalmevik.nextcharge.AppRunner.show;
import static com.zalmevik.nextcharge.AppRunner.tapMarker;
import static com.zalmevik.nextcharge.AppRunner.texts;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reservations (issue 10): book a connector now from the station sheet, or plan a slot through
 * MyCalendarActivity, BookingList and BookNow, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
    /**
     * Computed once, from the local clock, when the class loads. LocalDate prints in ISO
     * yyyy-MM-dd form, so TOMORROW + " 10:00:00" matches the date-time strings in the extras and
     * in the backend.
     */
    private static final LocalDate TOMORROW = LocalDate.now().plusDays(1);
    @Rule public final AppRunner app = new AppRunner();

    /** Logged in as the seed's driver, the map opened and the sheet's Book pressed on that station. */
    private static void book(String station) {
        logIn();
        // The map the login leads to, so the marker tap runs on a live MainActivity rather than on
        // an intent.
        MainActivity main = follow(MainActivity.class);
        tapMarker(main, station);
        main.findViewById(R.id.LayoutButtonBook).performClick();
    }

    /** The sheet's "Plan a slot" and that day confirmed in the calendar: the BookingList intent. */
    private static Intent planSlot(LocalDate day) {
        book("Piazza Duca d'Aosta 1, Milano");
        // Position 1 of the booking dialog's list is the slot planner; position 0 books at once,
        // as the first test does.
        dialog().getListView().performItemClick(null, 1, 1);
        MyCalendarActivity calendar = follow(MyCalendarActivity.class);
        ((DatePicker) calendar.findViewById(R.id.calendar)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        calendar.findViewById(R.id.buttonNext).performClick();
        // Returns the intent rather than a built screen, so a test can change the backend data or
        // swap fields before BookingList is created.
        return nextStarted(BookingList.class);
    }

    private static BookingList slots(Intent intent) {
        BookingList list = Robolectric.buildActivity(BookingList.class, intent).setup().get();
        // setup() runs create, start and resume; the list only turns visible once its load is in,
        // so rows read earlier would be empty.
        waitFor(() -> list.myList.getVisibility() == View.VISIBLE);
        return list;
    }

    private static String row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row. As the expected strings show,
        // texts puts " | " after each text in it.
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** The first row of the SessionsList the app opened, which is then paused (ending its poll). */
    private static String firstSession() {
        // Built from the exact intent the app started, so the screen gets the extras the booking
        // flow gave it.
        ActivityController<SessionsList> screen = Robolectric.buildActivity(SessionsList.class, nextStarted(SessionsList.class)).setup();
        ListView list = screen.get().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        String row = row(list, 0);
        screen.pause();
        return row;
    }

    @Test
    public void bookNowReservesAConnectorAndSessionsListShowsItsExpiry() throws JSONException {
        // The code is registered as TEST10 but entered below as "test10", and the booking still
        // has to show as reserved.
        app.addCoupon("TEST10", 10);
        book("Piazza del Duomo 1, Milano");
        dialog().getListView().performItemClick(null, 0, 0);
        Intent intent = nextStarted(ChargeNow.class);
        assertEquals("reservation", intent.getStringExtra("type"));
        ChargeNow charge = Robolectric.buildActivity(ChargeNow.class, intent).setup().get();
        // Lets the main looper run 100 ms so ChargeNow's connectors popup is up before popup()
        // looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((ListView) popup().findViewById(R.id.list)).performItemClick(null, 0, 0);
        popup().findViewById(R.id.LayoutButtonAction).performClick();
        // A1 takes wallet and coupon for reservations (wallet alone for a charge).
        assertEquals(View.VISIBLE, charge.findViewById(R.id.buttonCoupon).getVisibility());
        assertEquals(View.GONE, charge.findViewById(R.id.buttonCard).getVisibility());
        coupon(charge.findViewById(R.id.buttonCoupon), "test10");

        String row = firstSession();
        // (?s) lets .* cross the row's line breaks. 1[45] accepts 14 or 15 minutes, because the
        // expiry countdown may already have dropped below 15 when the row is drawn.
        assertTrue(row, row.matches("(?s)RESERVED \\| Piazza del Duomo 1 .*Tap start within 1[45] mins to begin \\| Start \\| .*"));
    }

    @Test
    public void theCalendarOpensBookingListWithTheStationAndTheDay() {
        // The station travels as a serialized HashMap under "hashmap", hence the unchecked cast.
        HashMap<String, Object> station = (HashMap<String, Object>) planSlot(TOMORROW).getSerializableExtra("hashmap");
        assertEquals(TOMORROW.toString(), station.get("date"));
        assertEquals("NXC-MI-1003", station.get("chargeBoxIdentity"));
    }

    @Test
    public void bookingListShowsTheDaysSlotsAndAnAvailableOneOpensBookNow() {
        BookingList list = slots(planSlot(TOMORROW));
        // Row 2 of the day, on the default data, is the 10:00 to 11:00 slot, and it is free.
        assertEquals("10:00 AM | 11:00 AM | Available | ", row(list.myList, 2));
        list.myList.performItemClick(null, 2, 2);
        AlertDialog confirm = dialog();
        // The confirm dialog lays the start time out on its own line, followed by the "End" label.
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("10:00 AM\nEnd\n"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HashMap<String, Object> slot = (HashMap<String, Object>) nextStarted(BookNow.class).getSerializableExtra("hashmap");
        // Slot times are sent in 24-hour form after the ISO day, not in the AM/PM form the list
        // shows.
        assertEquals(TOMORROW + " 10:00:00", slot.get("dateStart"));
        assertEquals(TOMORROW + " 11:00:00", slot.get("dateEnd"));
        assertEquals("NXC-MI-1003", slot.get("chargeBoxIdentity"));
        // Only the string form of the connectors' status is checked, and it must carry connector
        // uid 100301.
        assertTrue(slot.get("status_connectors").toString().contains("100301"));
    }

    @Test
    public void bookNowBooksTheSlotWithACouponAndItShowsAsAReservation() throws Exception {
        app.addCoupon("TEST10", 10);
        BookingList list = slots(planSlot(TOMORROW));
        list.myList.performItemClick(null, 2, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        BookNow book = follow(BookNow.class);
        ListView connectors = book.findViewById(R.id.list);
        // The booking fee and the 15-minute limit come from the station's connector data in the
        // backend.
        assertTrue(row(connectors, 0).endsWith("Connector C1 | 150 kW | - | DC | Booking: 2.00 € | Time limit: 15 mins | "));
        connectors.performItemClick(null, 0, 0);
        // The wallet of the seed driver holds 0.00 €, so only the coupon can pay here.
        assertTrue(show(book).endsWith("Time limit: 15 mins | Wallet | 0.00 € | Coupon | Exit | "));
        coupon(book.findViewById(R.id.buttonCoupon), "TEST10");

        String row = firstSession();
        assertTrue(row, row.matches("(?s)RESERVED \\| Piazza Duca d'Aosta 1 .*Start .*10:00 AM\nEnd .*11:00 AM.*"));
        // The booking is the backend's only session, so index 0 is the one just made.
        JSONObject session = app.backend.data().getJSONArray("sessions").getJSONObject(0);
        // A planned slot is stored with chargeSet "reservationStartToStop", and its start is the
        // slot's start.
        assertEquals("reservationStartToStop", session.getString("chargeSet"));
        assertEquals(TOMORROW + " 10:00:00", session.getString("dateTimeStart"));
    }

    @Test
    public void aDayWithNoSlotsShowsTheNoHoursText() {
        // The stand-in books up to 30 days ahead.
        BookingList list = slots(planSlot(LocalDate.now().plusDays(60)));
        // The day is beyond the booking window, so the list is empty and the hour prompt is
        // replaced by this text.
        assertEquals("No hours available on this day", list.select_hour.getText().toString());
        assertEquals(0, list.myList.getAdapter().getCount());
        list.onBackPressed();
    }

    @Test
    public void aSlotThatIsNotAvailableIgnoresTheTap() throws Exception {
        Intent intent = planSlot(TOMORROW);
        // Station index 2 is the Duca d'Aosta site that planSlot picked. Its connectors are
        // changed after the intent exists but before BookingList loads, so the load reads
        // "maintenance".
        JSONArray connectors = app.backend.data().getJSONArray("stations").getJSONObject(2).getJSONArray("connectors");
        for (int i = 0; i < connectors.length(); i++)
            connectors.getJSONObject(i).put("status", "maintenance");
        BookingList list = slots(intent);
        assertEquals("10:00 AM | 11:00 AM | Maintenance | ", row(list.myList, 2));
        list.myList.performItemClick(null, 2, 2);
        // getLatestDialog is still the booking dialog that planSlot closed; a confirm dialog
        // opened by the tap would be the latest one and would be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        list.onBackPressed();
    }

    @Test
    public void bookingListClosedEndsItsTimer() {
        // The controller is kept so the screen can be taken through pause, stop and destroy below.
        ActivityController<BookingList> screen = Robolectric.buildActivity(BookingList.class, planSlot(TOMORROW)).setup();
        waitFor(() -> screen.get().myList.getVisibility() == View.VISIBLE);
        screen.pause().stop().destroy();
        // a cancelled timer: no three-minute task is left to open the map
        assertThrows(IllegalStateException.class, () -> screen.get().timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    /** A booking as getSessions lists it: reserved, of that reservation type, from that start. */
    private static JSONObject booking(String type, String start) throws JSONException {
        // expiryTime is 600 and the stop time equals the start. Only the reservation type and the
        // start string differ between the rows a test builds.
        return new JSONObject().put("reservation", new JSONObject().put("type", type).put("status", "reserved"))
                .put("remoteStart", "none").put("idSession", "S1").put("street", "Piazza del Duomo 1").put("city", "Milano").put("relatedFacilityLinks", "")
                .put("latitude", "45.4641").put("longitude", "9.1919").put("connectorName", "A1").put("power", 22.0).put("current", "AC")
                .put("connectorImage", "type_2").put("expiryTime", 600).put("dateTimeStart", start).put("dateTimeStop", start)
                .put("paymentDetails", new JSONObject().put("paymentMethod", "coupon").put("cost", 2).put("currency", "EUR"));
    }

    @Test
    public void aPlannedSlotShowsItsDateAsSentAndNoStartButtonInARecycledRow() throws JSONException {
        // a booking to start, then a slot whose start is not in the app's pattern, drawn into its recycled row
        ((GlobalVar) app()).setSessionsArray(new JSONObject().put("sessions", new JSONArray()
                .put(booking("toStop", "")).put(booking("startToStop", "2026-12-19T10:00"))));
        // Only create() runs, and the list is drawn from the sessions array just set on GlobalVar.
        ListView list = Robolectric.buildActivity(SessionsList.class).create().get().findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.LayoutButtonStart).getVisibility());
        // The first row's view is passed back as convertView, so the adapter must hide the Start
        // button that it showed before on that same view.
        row = list.getAdapter().getView(1, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.LayoutButtonStart).getVisibility());
        assertTrue(texts(row), texts(row).contains("Start 2026-12-19T10:00"));
    }

    @Test
    public void bookingListReturnsToTheMapAfterThreeMinutes() throws Exception {
        // An array, because the anonymous Timer below can only write to a variable it captures
        // through an effectively final reference.
        long[] delay = new long[1];
        ActivityController<BookingList> screen = Robolectric.buildActivity(BookingList.class, planSlot(TOMORROW));
        // The app's Timer, with its three minutes shortened to none.
        Field timer = BookingList.class.getDeclaredField("timer");
        timer.setAccessible(true);
        timer.set(screen.get(), new Timer() {
            @Override
            public void schedule(TimerTask task, long ms) {
                delay[0] = ms;
                // Records the requested delay and runs the task at once, so the three-minute wait
                // takes no time.
                super.schedule(task, 0);
            }
        });
        screen.setup();
        nextStarted(MainActivity.class);
        // 180000 ms is three minutes.
        assertEquals(180000, delay[0]);
        // The task both opens the map and finishes this screen; the list must also have loaded by
        // then.
        waitFor(() -> screen.get().isFinishing() && screen.get().myList.getVisibility() == View.VISIBLE);
        // The GlobalVar refresh flag is set on the way back to the map.
        assertTrue(((GlobalVar) app()).getRefresh());
    }
}
