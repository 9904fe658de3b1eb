/*
 * Tests the immediate charge path under Robolectric. openMap builds MainActivity and waits for its
 * static stationsList, chargeAt taps a marker and the sheet's start button to reach ChargeNow and
 * its connectors popup, and pick chooses popup rows and presses the action. Tests then follow the
 * app into Session, SessionsList, MyAccount or Registration and check toasts, view visibility and
 * the backend's JSON. tickUntil moves the main looper on a second at a time for screens that
 * redraw on a clock. hold blocks the AsyncTask queue on a latch so states in the middle of a
 * request can be seen.
 */
package com.zalmevik.nextcharge;

import static android.os.Looper.getMainLooper;
import static com.zalmevik.nextcharge.AppRunner.app;
import static com.zalmevik.nextcharge.AppRunner.checkout;
import static com.zalmevik.nextcharge.AppRunner.coupon;
import static com.zalmevik.nextcharge.AppRunner.follow;
import static com.zalmevik.nextcharge.AppRunner.logIn;
import static com.zalmevik.nextcharge.AppRunner.nextStarted;
import static com.zalmevik.nextcharge.AppRunner.popup;
import static com.zalmevik.nextcharge.AppRunner.press;
import static com.zalmevik.nextcharge.AppRunner.tapMarker;
import static com.zalmevik.nextcharge.AppRunner.texts;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.braintreepayments.api.DropInClient;
import com.zalmevik.nextcharge.app.GlobalFunctions;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Issue 9: a charge from the station sheet's ChargeNow, its payment, Session, SessionsList, Park & Charge. */
@RunWith(RobolectricTestRunner.class)
public class ChargingTest {
    @Rule public final AppRunner app = new AppRunner();
    /**
     * Set by openMap; each call replaces it with a new map.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // The flag is static, so a paid checkout would otherwise carry into the next test.
        DropInClient.paid = false;
    }

    /** The map with the stations loaded (and, after a login, the user's data). */
    private void openMap() {
        // The list is static, so it is emptied first; otherwise the wait below could pass on a
        // list left by an earlier test or map.
        MainActivity.stationsList.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !MainActivity.stationsList.isEmpty());
    }

    /** Taps the station's marker and the sheet's charge button: ChargeNow with its connectors popup. */
    private ChargeNow chargeAt(String station) {
        tapMarker(main, station);
        main.findViewById(R.id.LayoutButtonStart).performClick();
        ChargeNow charge = follow(ChargeNow.class);
        // Lets the popup that ChargeNow opens after a short delay come up before popup() reads it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return charge;
    }

    /** Picks the connectors on those rows of the popup, in turn, and presses the action button. */
    private void pick(int... rows) {
        ListView list = popup().findViewById(R.id.list);
        for (int row : rows)
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        popup().findViewById(R.id.LayoutButtonAction).performClick();
    }

    private Session freeCharge() {
        openMap();
        // Row 0 at this station is a free connector, so the pick leads straight to Session with no
        // payment step.
        chargeAt("Corso Buenos Aires 33, Milano");
        pick(0);
        return follow(Session.class);
    }

    /** Lets the screen's clock run a second at a time (its redraw tick) until the condition holds. */
    private static void tickUntil(BooleanSupplier condition) {
        waitFor(() -> {
            // Each round of waitFor moves the clock one second before it checks.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    private String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** Holds the app's background tasks (they run one at a time) until the latch opens. */
    private static void hold(CountDownLatch go) {
        // execute() puts tasks on AsyncTask's serial executor, so while this one waits every later
        // execute() waits behind it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    // doInBackground cannot throw a checked exception, hence the wrap.
                    throw new RuntimeException(e);
                }
                return null;
            }
        }.execute();
    }

    @Test
    public void freeChargeReachesSessionAndShowsChargingAfterAPoll() {
        Session session = freeCharge();
        waitFor(() -> screen(session).contains("Connect the plug"));
        tickUntil(() -> screen(session).contains("Charging"));
        assertTrue(screen(session).contains("Payment free"));
        assertEquals(View.VISIBLE, session.findViewById(R.id.buttonStop).getVisibility());
    }

    @Test
    public void stopCompletesTheCharge() {
        Session session = freeCharge();
        tickUntil(() -> session.findViewById(R.id.buttonStop).getVisibility() == View.VISIBLE);
        session.findViewById(R.id.buttonStop).performClick();
        // the request goes in the background, the spinner showing until its reply
        CountDownLatch go = new CountDownLatch(1);
        // Held before the dialog is confirmed, so the stop request queues behind the latch and the
        // spinner can be seen mid-request.
        hold(go);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, session.findViewById(R.id.spinner).getVisibility());
        go.countDown();
        waitFor(() -> session.getString(R.string.plug_stopped).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, session.findViewById(R.id.spinner).getVisibility());
        // One more second lets the screen redraw after the stop, to its closing greeting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen(session).contains(session.getString(R.string.mystation_greetings)));
    }

    @Test
    public void aSessionLeftBeforeItsFirstLoadStaysStillUntilItResumes() throws Exception {
        openMap();
        chargeAt("Corso Buenos Aires 33, Milano");
        pick(0);
        CountDownLatch go = new CountDownLatch(1);
        // Held before Session is built, so its first load cannot finish before the pause.
        hold(go);
        ActivityController<Session> controller = Robolectric.buildActivity(Session.class, nextStarted(Session.class)).setup();
        // left before its first load is in: paused, it neither polls nor redraws; resumed, it does
        controller.pause();
        go.countDown();
        app.waitForBackground();
        // After the load is in, six seconds pass on the clock while the screen is paused, and
        // still no state text shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(screen(controller.get()).contains("Connect the plug"));
        controller.resume();
        tickUntil(() -> screen(controller.get()).contains("Charging"));
        controller.pause();
    }

    @Test
    public void walletChargesWithCreditAndSendsOthersToSignUpOrTheirAccount() throws Exception {
        openMap();
        ChargeNow charge = chargeAt("Piazza del Duomo 1, Milano");
        pick(0);
        charge.findViewById(R.id.nextChargeWallet).performClick();
        // Without a login the wallet button opens Registration in signup mode.
        assertEquals("signup", nextStarted(Registration.class).getStringExtra("mode"));

        logIn();
        // Takes the map intent the login started, so the next nextStarted check sees only later
        // intents.
        nextStarted(MainActivity.class);
        openMap();
        charge = chargeAt("Piazza del Duomo 1, Milano");
        pick(0);
        charge.findViewById(R.id.nextChargeWallet).performClick();
        // Logged in but with no credit, the wallet sends the driver to the account screen.
        nextStarted(MyAccount.class);

        // User U1 now has 20 credit in the backend; the map is opened again so the app reloads the
        // user's data.
        app.backend.data().getJSONObject("users").getJSONObject("U1").put("walletCredit", 20);
        openMap();
        charge = chargeAt("Piazza del Duomo 1, Milano");
        pick(0);
        charge.findViewById(R.id.nextChargeWallet).performClick();
        Session session = follow(Session.class);
        tickUntil(() -> screen(session).contains("Wallet | Credit | 20.00 EUR | Cost |"));
    }

    /** Pays with the card through CheckoutActivity, paid or not, and hands its result back to ChargeNow. */
    private void payByCard(ChargeNow charge, boolean paid) {
        charge.findViewById(R.id.buttonCard).performClick();
        checkout(charge, paid);
    }

    @Test
    public void cardCheckoutStartsTheChargeOnlyWhenPaid() {
        openMap();
        ChargeNow charge = chargeAt("Corso Buenos Aires 33, Milano");
        pick(1);
        // Two presses of Next reach the checkout section.
        charge.findViewById(R.id.buttonNext).performClick();
        charge.findViewById(R.id.buttonNext).performClick();
        assertEquals(View.VISIBLE, charge.findViewById(R.id.checkout).getVisibility());

        payByCard(charge, false);
        // An unpaid checkout starts nothing and creates no backend session.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, app.backend.data().optJSONArray("sessions").length());

        payByCard(charge, true);
        // Pre-authorising 25 EUR is above the stand-in's 3-D Secure limit: the server refuses the
        // plain card, and the checkout opens again, for braintree, to verify it.
        assertEquals("braintree", checkout(charge, true).getStringExtra("paymentGateway"));
        // The second, verified checkout leads to Session with a new session id.
        assertTrue(nextStarted(Session.class).getStringExtra("idSession").startsWith("S"));
    }

    @Test
    public void theLastPickedConnectorDecidesThePaymentRoute() {
        openMap();
        ChargeNow charge = chargeAt("Corso Buenos Aires 33, Milano");
        // Rows 0, 2 and 1 are picked in that order. The buttons that show follow row 1, the last
        // one picked, which pays by card and not by coupon.
        pick(0, 2, 1);
        assertEquals(View.VISIBLE, charge.findViewById(R.id.charge_now).getVisibility());
        assertEquals(View.GONE, charge.findViewById(R.id.buttonCoupon).getVisibility());
        assertEquals(View.VISIBLE, charge.findViewById(R.id.buttonCard).getVisibility());
    }

    @Test
    public void theConnectorListsMarkACheckedRow() {
        openMap();
        tapMarker(main, "Ripa di Porta Ticinese 55, Milano");
        // The sheet's plug list and, after chargeAt, ChargeNow's popup each use their own adapter
        // class, and both are checked the same way.
        main.findViewById(R.id.LayoutButtonPlugs).performClick();
        assertTrue(((LazyAdapterConnector) ((ListView) popup().findViewById(R.id.list)).getAdapter()).isChecked(1)[1]);
        chargeAt("Corso Buenos Aires 33, Milano");
        assertTrue(((AdapterConnectorPayment) ((ListView) popup().findViewById(R.id.list)).getAdapter()).isChecked(1)[1]);
    }

    @Test
    public void aWrongCouponIsRefused() {
        openMap();
        ChargeNow charge = chargeAt("Piazza del Duomo 1, Milano");
        pick(1);
        charge.findViewById(R.id.buttonNext).performClick();
        charge.findViewById(R.id.buttonNext).performClick();
        // The code is not registered in the backend.
        coupon(charge.findViewById(R.id.buttonCoupon), "nope 1");
        waitFor(() -> charge.getString(R.string.payment_ng).equals(ShadowToast.getTextOfLatestToast()));
        // A refused coupon leaves ChargeNow open so the driver can try again.
        assertFalse(charge.isFinishing());
    }

    @Test
    public void aConnectorInMaintenanceOrWithoutAPlanIsRefusedAndTheScreenCloses() throws Exception {
        app.addCoupon("TEST10", 10);
        openMap();
        ChargeNow charge = chargeAt("Corso Buenos Aires 33, Milano");
        // Row 2 at this station is the connector in maintenance; the refusal toast comes and the
        // screen closes itself.
        pick(2);
        charge.findViewById(R.id.buttonNext).performClick();
        charge.findViewById(R.id.buttonNext).performClick();
        coupon(charge.findViewById(R.id.buttonCoupon), "TEST10");
        waitFor(charge::isFinishing);
        assertEquals(charge.getString(R.string.station_ng), ShadowToast.getTextOfLatestToast());

        // the Duomo's CCS connector has no reservation plan
        Intent book = new Intent(app(), ChargeNow.class).putExtra("hashmap", MainActivity.stationsList.get(0)).putExtra("type", "reservation");
        ChargeNow booking = Robolectric.buildActivity(ChargeNow.class, book).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        pick(1);
        booking.findViewById(R.id.buttonNext).performClick();
        booking.findViewById(R.id.buttonNext).performClick();
        coupon(booking.findViewById(R.id.buttonCoupon), "TEST10");
        waitFor(booking::isFinishing);
        assertEquals(booking.getString(R.string.plan_not_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConnectorInUseSendsTheUserBackToTheMap() {
        // The first free charge takes B1, so picking it again finds it in use.
        freeCharge();
        ChargeNow charge = chargeAt("Corso Buenos Aires 33, Milano");
        pick(0);
        nextStarted(MainActivity.class);
        assertEquals(charge.getString(R.string.already_reserved), ShadowToast.getTextOfLatestToast());
        assertTrue(charge.isFinishing());
    }

    /** The one row SessionsList shows once its first poll is in. */
    private View row(ActivityController<SessionsList> controller) {
        ListView list = controller.get().findViewById(R.id.list);
        // Waits for exactly one row, the session made earlier in the test.
        waitFor(() -> list.getAdapter().getCount() == 1);
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void sessionsListOpensASessionAndReturnsToTheMapWhenNoneIsLeft() {
        freeCharge();
        ActivityController<SessionsList> controller = Robolectric.buildActivity(SessionsList.class).setup();
        View row = row(controller);
        assertTrue(texts(row).contains("Corso Buenos Aires 33 Milano"));
        row.findViewById(R.id.itemButton).performClick();
        // Paused while Session is in front so the list's poll does not run meanwhile.
        controller.pause();
        Session session = follow(Session.class);
        waitFor(() -> session.findViewById(R.id.buttonStop).getVisibility() == View.VISIBLE);
        session.findViewById(R.id.buttonStop).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Resumed after the stop, the list finds no session left and opens the map; the final
        // pause ends its poll.
        controller.resume();
        nextStarted(MainActivity.class);
        controller.pause();
    }

    @Test
    public void sessionsListWithoutANetworkSaysSo() {
        // With no active network, the list's first poll shows the no-internet toast instead of
        // loading.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<SessionsList> controller = Robolectric.buildActivity(SessionsList.class).setup();
        waitFor(() -> app().getString(R.string.NoInternet).equals(ShadowToast.getTextOfLatestToast()));
        controller.pause();
    }

    @Test
    public void parkAndChargeOpensChargeNowInAutostartNearAStation() {
        // Gives every data source an empty MediaInfo, which Robolectric's ShadowMediaPlayer needs
        // before a source can be set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The list is static, so entries left by earlier tests could hide connectors from
        // autostart.
        GlobalFunctions.arrayConnectorsAutostartToHide.clear();
        openMap();
        tickUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // each connector of the station in range opens one; tariff changes turn autostart off
        Map<Long, Intent> opened = new HashMap<>();
        // Drains every started intent, keyed by connector uid (0 when the extra is absent), so
        // duplicates for one connector collapse into one entry.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            opened.put(i.getLongExtra("uidConnectorAutoStart", 0), i);
        assertEquals(Set.of(100101L, 100102L, 100103L), opened.keySet());
        // The default is true, so false here was sent explicitly for 100102.
        assertFalse(opened.get(100102L).getBooleanExtra("autostart", true));
        Intent intent = opened.get(100101L);
        assertTrue(intent.getBooleanExtra("autostart", false));
        Robolectric.buildActivity(ChargeNow.class, intent).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // In autostart the popup opens on the Park & Charge row for the Type 2 connector.
        assertTrue(texts(popup()).startsWith("Park & Charge | Type 2 | Available"));
    }

    @Test
    public void aBookingIsListedAndItsRowStartsTheCharge() throws Exception {
        app.addCoupon("TEST10", 10);
        openMap();
        // the sheet's "arrive in 15 minutes" booking opens ChargeNow so
        Intent book = new Intent(app(), ChargeNow.class).putExtra("hashmap", MainActivity.stationsList.get(0)).putExtra("type", "reservation");
        ChargeNow charge = Robolectric.buildActivity(ChargeNow.class, book).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        pick(0);
        // The booking at the first station is paid with the coupon, entered in lower case.
        coupon(charge.findViewById(R.id.buttonCoupon), "test10");
        ActivityController<SessionsList> controller = Robolectric.buildActivity(SessionsList.class, nextStarted(SessionsList.class)).setup();
        View row = row(controller);
        assertTrue(texts(row).matches("RESERVED \\| Piazza del Duomo 1 Milano .* mins to begin .*"));
        // The reserved row's button starts the charge and opens Session, which then waits for the
        // plug.
        row.findViewById(R.id.itemButton).performClick();
        controller.pause();
        Session session = follow(Session.class);
        waitFor(() -> screen(session).contains("Connect the plug"));
    }
}
