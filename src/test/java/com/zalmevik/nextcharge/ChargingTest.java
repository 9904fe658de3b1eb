package com.zalmevik.nextcharge;

import static android.os.Looper.getMainLooper;
import static com.zalmevik.nextcharge.AppRunner.app;
import static com.zalmevik.nextcharge.AppRunner.follow;
import static com.zalmevik.nextcharge.AppRunner.nextStarted;
import static com.zalmevik.nextcharge.AppRunner.texts;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.braintreepayments.api.DropInClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.zalmevik.nextcharge.app.GlobalFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.Backend;

/** Issue 9: a charge from the station sheet's ChargeNow, its payment, Session, SessionsList, Park & Charge. */
@RunWith(RobolectricTestRunner.class)
public class ChargingTest {
    private Backend backend;
    private MainActivity main;

    @Before
    public void setUp() {
        backend = AppRunner.start();
    }

    @After
    public void tearDown() {
        DropInClient.paid = false;
        backend.stop();
    }

    /** The map with the stations loaded (and, after a login, the user's data). */
    private void openMap() {
        MainActivity.stationsList.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !MainActivity.stationsList.isEmpty());
    }

    private void logIn() {
        Registration r = Robolectric.buildActivity(Registration.class, new Intent(app(), Registration.class).putExtra("mode", "login")).setup().get();
        ((EditText) r.findViewById(R.id.editText2)).setText("driver@example.com");
        r.findViewById(R.id.btn_write_popup).performClick();
        nextStarted(MainActivity.class);
    }

    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    /** Taps the station's marker and the sheet's charge button: ChargeNow with its connectors popup. */
    private ChargeNow chargeAt(String station) {
        GoogleMap map = map();
        for (Marker m : map.getMarkers())
            if (m.getTitle().equals(station))
                map.clickMarker(m);
        main.findViewById(R.id.LayoutButtonStart).performClick();
        ChargeNow charge = follow(ChargeNow.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return charge;
    }

    private View popup() {
        return shadowOf(app()).getLatestPopupWindow().getContentView();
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
        chargeAt("Corso Buenos Aires 33, Milano");
        pick(0);
        return follow(Session.class);
    }

    /** Lets the screen's clock run a second at a time (its redraw tick) until the condition holds. */
    private static void tickUntil(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    private String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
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
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(session.getString(R.string.plug_stopped), ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen(session).contains(session.getString(R.string.mystation_greetings)));
    }

    @Test
    public void walletChargesWithCreditAndSendsOthersToSignUpOrTheirAccount() throws Exception {
        openMap();
        ChargeNow charge = chargeAt("Piazza del Duomo 1, Milano");
        pick(0);
        charge.findViewById(R.id.nextChargeWallet).performClick();
        assertEquals("signup", nextStarted(Registration.class).getStringExtra("mode"));

        logIn();
        openMap();
        charge = chargeAt("Piazza del Duomo 1, Milano");
        pick(0);
        charge.findViewById(R.id.nextChargeWallet).performClick();
        nextStarted(MyAccount.class);

        backend.data().getJSONObject("users").getJSONObject("U1").put("walletCredit", 20);
        openMap();
        charge = chargeAt("Piazza del Duomo 1, Milano");
        pick(0);
        charge.findViewById(R.id.nextChargeWallet).performClick();
        Session session = follow(Session.class);
        tickUntil(() -> screen(session).contains("Wallet | Credit | 20.00 EUR | Cost |"));
    }

    /** Pays with the card through CheckoutActivity and hands its result back to ChargeNow. */
    private void payByCard(ChargeNow charge) {
        charge.findViewById(R.id.buttonCard).performClick();
        checkout(charge);
    }

    /** Runs the checkout the screen started and hands its result back, as Android does. */
    private Intent checkout(ChargeNow charge) {
        Intent request = nextStarted(CheckoutActivity.class);
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, request).setup().get();
        waitFor(checkout::isFinishing);
        shadowOf(charge).receiveResult(request, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        return request;
    }

    @Test
    public void cardCheckoutStartsTheChargeOnlyWhenPaid() {
        openMap();
        ChargeNow charge = chargeAt("Corso Buenos Aires 33, Milano");
        pick(1);
        charge.findViewById(R.id.buttonNext).performClick();
        charge.findViewById(R.id.buttonNext).performClick();
        assertEquals(View.VISIBLE, charge.findViewById(R.id.checkout).getVisibility());

        payByCard(charge);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, backend.data().optJSONArray("sessions").length());

        DropInClient.paid = true;
        payByCard(charge);
        // Pre-authorising 25 EUR is above the stand-in's 3-D Secure limit: the server refuses the
        // plain card, and the checkout opens again, for braintree, to verify it.
        assertEquals("braintree", checkout(charge).getStringExtra("paymentGateway"));
        assertTrue(nextStarted(Session.class).getStringExtra("idSession").startsWith("S"));
    }

    @Test
    public void theLastPickedConnectorDecidesThePaymentRoute() {
        openMap();
        ChargeNow charge = chargeAt("Corso Buenos Aires 33, Milano");
        pick(0, 2, 1);
        assertEquals(View.VISIBLE, charge.findViewById(R.id.charge_now).getVisibility());
        assertEquals(View.GONE, charge.findViewById(R.id.buttonCoupon).getVisibility());
        assertEquals(View.VISIBLE, charge.findViewById(R.id.buttonCard).getVisibility());
    }

    /** Enters the code in the coupon dialog and starts with it. */
    private void coupon(ChargeNow charge, String code) {
        charge.findViewById(R.id.buttonCoupon).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aWrongCouponIsRefused() {
        openMap();
        ChargeNow charge = chargeAt("Piazza del Duomo 1, Milano");
        pick(1);
        charge.findViewById(R.id.buttonNext).performClick();
        charge.findViewById(R.id.buttonNext).performClick();
        coupon(charge, "nope 1");
        waitFor(() -> charge.getString(R.string.payment_ng).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(charge.isFinishing());
    }

    @Test
    public void aConnectorInUseSendsTheUserBackToTheMap() {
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
        controller.pause();
        Session session = follow(Session.class);
        waitFor(() -> session.findViewById(R.id.buttonStop).getVisibility() == View.VISIBLE);
        session.findViewById(R.id.buttonStop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        controller.resume();
        nextStarted(MainActivity.class);
        controller.pause();
    }

    @Test
    public void parkAndChargeOpensChargeNowInAutostartNearAStation() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        GlobalFunctions.arrayConnectorsAutostartToHide.clear();
        openMap();
        tickUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // each connector of the station in range opens one; tariff changes turn autostart off
        Map<Long, Intent> opened = new HashMap<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            opened.put(i.getLongExtra("uidConnectorAutoStart", 0), i);
        assertEquals(Set.of(100101L, 100102L, 100103L), opened.keySet());
        assertFalse(opened.get(100102L).getBooleanExtra("autostart", true));
        Intent intent = opened.get(100101L);
        assertTrue(intent.getBooleanExtra("autostart", false));
        Robolectric.buildActivity(ChargeNow.class, intent).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(texts(popup()).startsWith("Park & Charge | Type 2 | Available"));
    }

    @Test
    public void aBookingIsListedAndItsRowStartsTheCharge() {
        openMap();
        // the sheet's "arrive in 15 minutes" booking opens ChargeNow so
        Intent book = new Intent(app(), ChargeNow.class).putExtra("hashmap", MainActivity.stationsList.get(0)).putExtra("type", "reservation");
        ChargeNow charge = Robolectric.buildActivity(ChargeNow.class, book).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        pick(0);
        coupon(charge, "welcome10");
        ActivityController<SessionsList> controller = Robolectric.buildActivity(SessionsList.class, nextStarted(SessionsList.class)).setup();
        View row = row(controller);
        assertTrue(texts(row).matches("RESERVED \\| Piazza del Duomo 1 Milano .* mins to begin .*"));
        row.findViewById(R.id.itemButton).performClick();
        controller.pause();
        Session session = follow(Session.class);
        waitFor(() -> screen(session).contains("Connect the plug"));
    }
}
