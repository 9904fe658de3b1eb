package com.zalmevik.nextcharge;

import static android.os.Looper.getMainLooper;
import static com.zalmevik.nextcharge.AppRunner.account;
import static com.zalmevik.nextcharge.AppRunner.app;
import static com.zalmevik.nextcharge.AppRunner.checkout;
import static com.zalmevik.nextcharge.AppRunner.dialog;
import static com.zalmevik.nextcharge.AppRunner.follow;
import static com.zalmevik.nextcharge.AppRunner.press;
import static com.zalmevik.nextcharge.AppRunner.texts;
import static com.zalmevik.nextcharge.AppRunner.userData;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.braintreepayments.api.DropInClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Wallet top-up and RFID card order, from MyAccount, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    @Rule public final AppRunner app = new AppRunner();

    /**
     * paid is a static field, so a value set in one test would otherwise carry into the next test
     * run in the same JVM.
     */
    @After
    public void tearDown() {
        DropInClient.paid = false;
    }

    /**
     * data() hands back the backend's own object, so this is the live record of the seed's driver
     * U1: reads see server-side changes, and puts such as rfidCard in a test change what the
     * server answers.
     */
    private JSONObject driver() throws Exception {
        return app.backend.data().getJSONObject("users").getJSONObject("U1");
    }

    /**
     * setProgress alone never fires onStopTrackingTouch, so the listener the activity registered
     * is called by hand, as when a finger lifts. position is the bar's step, not an amount: step 4
     * shows 50.00 € and step 2 shows 20.00 € below.
     */
    private static void slide(Activity a, int position) {
        SeekBar bar = a.findViewById(R.id.seekBar);
        bar.setProgress(position);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Buttons extend TextView, so this also reads the shipping buttons' labels.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void paidTopUpCreditsTheWallet() throws Exception {
        account().findViewById(R.id.buttonWallet).performClick();
        AddCardRecharge a = follow(AddCardRecharge.class);
        // No amount has been chosen yet, so Pay starts disabled.
        assertFalse(a.findViewById(R.id.buttonPay).isEnabled());
        slide(a, 4);
        a.findViewById(R.id.buttonPay).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Selected credit: 50.00 €"));
        press(DialogInterface.BUTTON_POSITIVE);
        checkout(a, true);
        // Above the stand-in's 3-D Secure limit the server refuses the plain card, and the
        // checkout opens again, for braintree, to verify it.
        assertEquals(0.0, driver().getDouble("walletCredit"), 0);
        // The second checkout's request carries the gateway named for the verification pass.
        assertEquals("braintree", checkout(a, true).getStringExtra("paymentGateway"));
        follow(MainActivity.class);
        assertEquals("Wallet topped up", ShadowToast.getTextOfLatestToast());
        // userData() is the app's own stored copy; it must agree with the server on both the
        // formatted credit and the expiry.
        JSONObject data = new JSONObject(userData()).getJSONObject("user").getJSONObject("data");
        assertEquals("50.00", data.getString("walletCredit"));
        assertEquals(driver().getString("walletDateTimeExpire"), data.getString("walletDateTimeExpire"));
        assertEquals(50.0, driver().getDouble("walletCredit"), 0);
    }

    @Test
    public void unpaidTopUpCreditsNothing() throws Exception {
        account().findViewById(R.id.buttonWallet).performClick();
        AddCardRecharge a = follow(AddCardRecharge.class);
        // Step 5 is a different amount from the paid test; the outcome is driven only by the
        // failed checkout.
        slide(a, 5);
        a.findViewById(R.id.buttonPay).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        checkout(a, false);
        // Lets queued main-thread work finish, so a late finish() or backend call would be caught
        // by the asserts below.
        shadowOf(getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertEquals(0.0, driver().getDouble("walletCredit"), 0);
        // A refused payment must leave no transaction record at all, not just an unchanged credit.
        assertEquals(0, app.backend.data().getJSONArray("transactions").length());
    }

    /** MyAccount → ShippingRfidAddress with the address typed in; Next is pressed once. */
    private ShippingRfidAddress address(String street) {
        account().findViewById(R.id.buttonRfid).performClick();
        ShippingRfidAddress s = follow(ShippingRfidAddress.class);
        // ids and values are paired by index. The phone field is left empty.
        int[] ids = {R.id.editTextName, R.id.editTextSurname, R.id.editTextStreet, R.id.editTextCity, R.id.editTextZip};
        String[] values = {"Anna", "Bianchi", street, "Milano", "20121"};
        for (int i = 0; i < ids.length; i++)
            ((EditText) s.findViewById(ids[i])).setText(values[i]);
        assertEquals(View.VISIBLE, s.findViewById(R.id.buttonNext).getVisibility());
        s.findViewById(R.id.buttonNext).performClick();
        return s;
    }

    @Test
    public void streetWithoutNumberIsAskedForARefusedAddressShowsAnErrorThenTheShippingOptionsOpen() throws Exception {
        // The street has no number, so the screen stops at a prompt.
        ShippingRfidAddress s = address("Via Roma");
        AlertDialog alert = dialog();
        assertTrue(texts(alert.getWindow().getDecorView()).contains("Add the street number"));
        // Dismissing the prompt must send nothing: the user record still has no shippingAddress.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(driver().has("shippingAddress"));
        ((EditText) s.findViewById(R.id.editTextStreet)).append(" 5");
        ((EditText) s.findViewById(R.id.editTextCity)).setText("  ");
        // With a city of only spaces the request fails, the error toast appears and the screen
        // stays open for a retry.
        s.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> "Something went wrong, try again".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) s.findViewById(R.id.editTextCity)).setText("Milano");
        s.findViewById(R.id.buttonNext).performClick();
        AddCardRecharge a = follow(AddCardRecharge.class);
        // The street saved is the text after the append, "Via Roma" plus " 5".
        assertEquals("Via Roma 5", driver().getJSONObject("shippingAddress").getString("address"));
        assertEquals("Standard", text(a, R.id.buttonShipping0));
        assertEquals("Priority", text(a, R.id.buttonShipping1));
        assertEquals(View.GONE, a.findViewById(R.id.buttonShipping2).getVisibility());
        assertEquals("Delivery in 5 days", text(a, R.id.deliveryTimeText));
        // No credit is chosen, so the total is just the Standard shipping cost, 5.00 €.
        assertEquals("5.00 €", text(a, R.id.totalCostText));
    }

    @Test
    public void aClearedPhoneOfTheSavedAddressIsSentAndSavedEmpty() throws Exception {
        // The string uses the relaxed syntax org.json accepts (bare keys, single quotes). commit()
        // writes it before the screen reads it to prefill the form.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("CardShippingAddress",
                "{name:Anna,surname:Bianchi,street:'Via Roma 5',city:Milano,zip:'20121',phone:'3331234567'}").commit();
        account().findViewById(R.id.buttonRfid).performClick();
        ShippingRfidAddress s = follow(ShippingRfidAddress.class);
        ((EditText) s.findViewById(R.id.editTextPhone)).setText("");
        s.findViewById(R.id.buttonNext).performClick();
        follow(AddCardRecharge.class);
        // The cleared phone must reach the server as an empty string, not be dropped, and the
        // saved preference must be updated the same way.
        assertEquals("", driver().getJSONObject("shippingAddress").getString("phone"));
        assertEquals("", new JSONObject(PreferenceManager.getDefaultSharedPreferences(app()).getString("CardShippingAddress", "")).getString("phone"));
    }

    @Test
    public void cardWithCreditAboveTheMinimumShipsFreeAndIsPaidThroughCheckout() throws Exception {
        // Changes the server's record before the flow starts.
        driver().put("rfidCard", 1);
        address("Via Roma 5");
        AddCardRecharge a = follow(AddCardRecharge.class);
        assertFalse(a.findViewById(R.id.buttonPay).isEnabled());
        slide(a, 2);
        CharSequence shipping = ((TextView) a.findViewById(R.id.shippingCostText)).getText();
        assertEquals("5.00 € (Free)", shipping.toString());
        // The range 0–7 covers the struck-through "5.00 €", so exactly one strikethrough span must
        // overlap it.
        assertEquals(1, ((Spanned) shipping).getSpans(0, 7, StrikethroughSpan.class).length);
        // 20.00 € credit + 0 shipping = 20.00 €.
        assertEquals("20.00 €", text(a, R.id.totalCostText));
        a.findViewById(R.id.buttonShipping1).performClick();
        assertEquals("12.00 €", text(a, R.id.shippingCostText));
        // Priority is not free: 20.00 + 12.00 = 32.00 €.
        assertEquals("32.00 €", text(a, R.id.totalCostText));
        // Switches back so that the order is placed with standard shipping.
        a.findViewById(R.id.buttonShipping0).performClick();
        a.findViewById(R.id.buttonPay).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        checkout(a, true);
        follow(MainActivity.class);
        assertEquals("standard", app.backend.data().getJSONArray("cardOrders").getJSONObject(0).getString("shippingMethod"));
        assertEquals(20.0, driver().getDouble("walletCredit"), 0);
        assertEquals(0, new JSONObject(userData()).getJSONObject("user").getJSONObject("data").getInt("rfidCard"));
    }

    @Test
    public void cardWithoutCreditPaysShippingThroughCheckoutOrIsOrderedAtOnceWhenFree() throws Exception {
        // Adds a free third option to the backend's list before the screen loads it.
        app.backend.data().getJSONArray("shippingOptions").put(new JSONObject("{type:'pickup',cost:0,deliveryTime:'7'}"));
        address("Via Roma 5");
        AddCardRecharge a = follow(AddCardRecharge.class);
        a.findViewById(R.id.buttonPay).performClick();
        // peek leaves the request in place for checkout() to answer. With no credit, the amount is
        // "0.00" and standard is the default method.
        Intent request = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals("0.00", request.getStringExtra("amount"));
        assertEquals("standard", request.getStringExtra("shippingMethod"));
        checkout(a, false);
        assertEquals("pickup", text(a, R.id.buttonShipping2));
        // The third button, hidden in the earlier test, now shows the added option.
        a.findViewById(R.id.buttonShipping2).performClick();
        assertEquals("0.00 €", text(a, R.id.totalCostText));
        // With a 0.00 € total, Pay orders at once: MainActivity follows with no checkout.
        a.findViewById(R.id.buttonPay).performClick();
        follow(MainActivity.class);
        assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
        assertEquals("pickup", app.backend.data().getJSONArray("cardOrders").getJSONObject(0).getString("shippingMethod"));
        assertEquals(1, app.backend.data().getJSONArray("cardOrders").length());
        // The refused standard attempt left no order and no transaction; only the free pickup
        // order exists.
        assertEquals(0, app.backend.data().getJSONArray("transactions").length());
    }
}
