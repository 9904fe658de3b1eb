/*
 * Runs the account flows end to end against the backend that the AppRunner rule starts for each
 * test: sign-up and login through Registration, MyAccount's buttons, the Invoice form and the
 * paged transaction lists. Tests reach screens by clicking buttons and then building the started
 * activity with follow or nextStarted. They wait for background replies with waitFor, which keeps
 * running the main looper. Checks read the stored USERDATA preference, the backend's data, the
 * latest toast, and screen texts joined by " | ".
 */
package com.zalmevik.nextcharge;

import static com.zalmevik.nextcharge.AppRunner.account;
import static com.zalmevik.nextcharge.AppRunner.app;
import static com.zalmevik.nextcharge.AppRunner.follow;
import static com.zalmevik.nextcharge.AppRunner.nextStarted;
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
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zalmevik.nextcharge.app.GlobalFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The account: sign up, log in, edit, MyAccount, invoice data and the transaction lists. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A fresh backend for each test means every test starts from the seed data, with driver U1 and
     * no extra charges.
     */
    @Rule public final AppRunner app = new AppRunner();

    @Before
    public void setUp() {
        // The country spinner tells its listener after layout, as on a device, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Cleared after each test so the setting from setUp does not carry into other test classes in
     * the same JVM.
     */
    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void signupFromTheMapShowsEachServerAnswerAndMarksTheUserUnverified() {
        // Waiting for LOGOUT ensures MainActivity's startup has stored a logged-out user before
        // the account button is used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> status().equals("LOGOUT"));
        main.findViewById(R.id.buttonAccount).performClick();
        follow(MyAccount.class).findViewById(R.id.buttonSignup).performClick();
        Registration signup = follow(Registration.class);
        assertTrue(texts(signup.getWindow().getDecorView()).startsWith(app().getString(R.string.sign_in)));

        // Three submissions trace the server's answers: "driver" is the seed user's nickname, and
        // the email that differs from the seed's only in case is still refused.
        send(signup, "driver", "new@example.com");
        waitForToast(R.string.nickname_alreday_in);
        send(signup, "newbie", "DRIVER@example.com");
        waitForToast(R.string.email_already_in);
        send(signup, "newbie", "newbie@example.com");
        waitForToast(R.string.registration_ok);
        // A successful sign-up returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, sets the
        // global refresh flag and stores the user as UNVERIFIED.
        Intent back = nextStarted(MainActivity.class);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(((GlobalVar) app()).getRefresh());
        assertEquals("UNVERIFIED", status());
    }

    @Test
    public void signupRefusesABadNicknameOrEmailThenAFirstSignupWithALongDomainGoesToTheMap() {
        Registration signup = Robolectric.buildActivity(Registration.class, new Intent(app(), Registration.class).putExtra("mode", "signup")).setup().get();
        // A two-letter nickname gets a toast, while a 21-letter one is refused by emptying the
        // nickname field.
        send(signup, "ab", "newbie@example.com");
        assertEquals(app().getString(R.string.nick_not_valid), ShadowToast.getTextOfLatestToast());
        send(signup, "abcdefghijklmnopqrstu", "newbie@example.com");
        assertEquals("", ((EditText) signup.findViewById(R.id.editText1)).getText().toString());
        // An email with no dot after the at-sign is refused, the field is emptied and the button
        // stays enabled, so the form can be sent again.
        send(signup, "newbie", "newbie@example");
        assertEquals(app().getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) signup.findViewById(R.id.editText2)).getText().toString());
        assertTrue(signup.findViewById(R.id.btn_write_popup).isEnabled());
        // No user data is stored yet on this phone.
        send(signup, "newbie", "newbie@example.travel");
        // The six-letter ".travel" domain passes the email check.
        waitForToast(R.string.registration_ok);
        nextStarted(MainActivity.class);
    }

    @Test
    public void aLoggedOutPhoneLogsInFromTheMapsAccountButtonAndAnUnknownEmailIsRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> status().equals("LOGOUT"));
        main.findViewById(R.id.buttonAccount).performClick();
        MyAccount account = follow(MyAccount.class);
        // Logged out, MyAccount hides Transactions and offers Sign up; in login mode Registration
        // hides the nickname field.
        assertEquals(View.GONE, account.findViewById(R.id.buttonTransactions).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.buttonSignup).getVisibility());
        account.findViewById(R.id.buttonLogin).performClick();
        Registration login = follow(Registration.class);
        assertEquals(View.GONE, login.findViewById(R.id.editText1).getVisibility());
        // An unknown email gets alert_registration_required; the seed's email reaches MainActivity
        // and the status becomes LOGGED.
        send(login, "", "nobody@example.com");
        waitForToast(R.string.alert_registration_required);
        send(login, "", "driver@example.com");
        follow(MainActivity.class);
        waitFor(() -> status().equals("LOGGED"));
    }

    @Test
    public void thePushTokenCallStoresTheTokenOnTheServerAndInUserData() throws JSONException {
        account();
        // User id U1 matches the driver that account() logged in, so the server has a record to
        // update as well as the phone's USERDATA.
        new GlobalFunctions.postPushNotifiCationToken(app()).execute(new GlobalFunctions.postPushNotifiCationTokenParams("U1", "token-1"));
        waitFor(() -> userData().contains("token-1"));
        assertEquals("token-1", new JSONObject(userData()).getJSONObject("user").getJSONObject("data").getString("pushNotificationToken"));
        assertEquals("token-1", app.backend.data().getJSONObject("users").getJSONObject("U1").getString("pushNotificationToken"));
    }

    @Test
    public void accountShowsTheUserOpensItsScreensAndEditsTheNickname() throws JSONException {
        MyAccount account = account();
        String shown = texts(account.getWindow().getDecorView());
        // The texts start with nickname, email and the wallet balance, 0 formatted as "0.00 EUR".
        assertTrue(shown, shown.startsWith("driver | driver@example.com | 0.00 EUR | "));
        // open clicks the button and checks the class of the next started activity; the wallet
        // button also passes mode "chargeWallet".
        assertEquals("chargeWallet", open(account, R.id.buttonWallet, AddCardRecharge.class).getStringExtra("mode"));
        open(account, R.id.buttonRfid, ShippingRfidAddress.class);
        open(account, R.id.buttonTransactions, ListTransactions.class);
        open(account, R.id.buttonInvoice, Invoice.class);
        Intent edit = open(account, R.id.buttonEdit, Registration.class);

        // Building from the edit Intent keeps the extras MyAccount set, so the form opens
        // prefilled with the email.
        Registration registration = Robolectric.buildActivity(Registration.class, edit).setup().get();
        assertEquals("driver@example.com", ((EditText) registration.findViewById(R.id.editText2)).getText().toString());
        // Renaming to driver2 returns to the map, saves the name on the server and keeps the user
        // LOGGED.
        send(registration, "driver2", "driver@example.com");
        nextStarted(MainActivity.class);
        assertEquals("driver2", app.backend.data().getJSONObject("users").getJSONObject("U1").getString("nickname"));
        assertEquals("LOGGED", status());
    }

    @Test
    public void invoiceLoadsFillsFromAnItalianVatSavesAndShowsTheSavedData() throws JSONException {
        account().findViewById(R.id.buttonInvoice).performClick();
        Invoice invoice = follow(Invoice.class);
        waitForInvoice(invoice);
        assertEquals("driver@example.com", ((EditText) invoice.findViewById(R.id.editEmail)).getText().toString());
        // The form loads with the user's email, Italy selected, and Save hidden before any field
        // is edited.
        assertEquals("Italy", ((Spinner) invoice.findViewById(R.id.spinnerCountry)).getSelectedItem());
        assertEquals(View.GONE, invoice.findViewById(R.id.buttonSave).getVisibility());

        ((EditText) invoice.findViewById(R.id.editVat)).setText("01234567890");
        // Typing an 11-digit VAT starts a lookup that fills the form asynchronously, so the test
        // waits for the company name; the city label then shows #0EB553 green.
        waitFor(() -> ((EditText) invoice.findViewById(R.id.editCompany)).getText().toString().equals("Example Trasporti S.r.l."));
        assertEquals(Color.parseColor("#0EB553"), ((TextView) invoice.findViewById(R.id.labelCity)).getCurrentTextColor());
        ((Switch) invoice.findViewById(R.id.switchInvoice)).setChecked(true);
        // Save asks for confirmation; the positive button saves and closes the screen, and the
        // server record then holds postCode 20121 and billingInvoice true from the switch.
        invoice.findViewById(R.id.buttonSave).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(invoice::isFinishing);
        JSONObject saved = app.backend.data().getJSONObject("users").getJSONObject("U1").getJSONObject("invoice");
        assertEquals("20121", saved.getString("postCode"));
        assertTrue(saved.getBoolean("billingInvoice"));

        // A second Invoice screen loads the saved city and switch back from the server.
        Invoice again = Robolectric.buildActivity(Invoice.class).setup().get();
        waitForInvoice(again);
        assertEquals("Milano", ((EditText) again.findViewById(R.id.editCity)).getText().toString());
        assertTrue(((Switch) again.findViewById(R.id.switchInvoice)).isChecked());
    }

    @Test
    public void invoiceRefusesAnItalianVatOfWrongLengthOnSave() {
        Invoice invoice = Robolectric.buildActivity(Invoice.class).setup().get();
        waitForInvoice(invoice);
        int[] fields = {R.id.editVat, R.id.editCompany, R.id.editStreet, R.id.editCity, R.id.editPostalCode, R.id.editEmail};
        // The VAT has ten digits, one fewer than the eleven that passed the lookup test.
        String[] values = {"1234567890", "Rossi Srl", "Via Roma 2", "Milano", "20121", "rossi@example.com"};
        for (int i = 0; i < fields.length; i++)
            ((EditText) invoice.findViewById(fields[i])).setText(values[i]);
        // Back with edits asks to save; confirming runs validation, which shows
        // invoice_check_errors, turns only the VAT label red, leaves the five-digit postcode label
        // black and keeps the screen open.
        invoice.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.invoice_check_errors);
        assertEquals(Color.RED, ((TextView) invoice.findViewById(R.id.labelVat)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) invoice.findViewById(R.id.labelPostalCode)).getCurrentTextColor());
        assertFalse(invoice.isFinishing());
    }

    @Test
    @Config(qualifiers = "en")
    public void invoiceOnAPhoneWithNoCountrySavesARegionAndAnEmailWithALongDomain() throws JSONException {
        // The phone's locale ("en") names no country.
        account().findViewById(R.id.buttonInvoice).performClick();
        Invoice invoice = follow(Invoice.class);
        waitForInvoice(invoice);
        Spinner country = invoice.findViewById(R.id.spinnerCountry);
        // Choosing the "Europe" region; idle lets the deferred spinner listener run, which hides
        // the recipient code field.
        country.setSelection(((ArrayAdapter<String>) country.getAdapter()).getPosition("Europe"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, invoice.findViewById(R.id.editCodiceDestinatario).getVisibility());
        int[] fields = {R.id.editVat, R.id.editCompany, R.id.editStreet, R.id.editCity, R.id.editPostalCode, R.id.editEmail};
        String[] values = {"DE123456789", "Weber GmbH", "Hauptstr. 1", "Berlin", "10115", "weber@example.travel"};
        for (int i = 0; i < fields.length; i++)
            ((EditText) invoice.findViewById(fields[i])).setText(values[i]);
        // Save appears once the fields are filled, and the saved country of a region is "".
        assertEquals(View.VISIBLE, invoice.findViewById(R.id.buttonSave).getVisibility());
        invoice.findViewById(R.id.buttonSave).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(invoice::isFinishing);
        assertEquals("", app.backend.data().getJSONObject("users").getJSONObject("U1").getJSONObject("invoice").getString("country"));
    }

    @Test
    public void transactionsLoad25MoreAtTheEndAndARowOpensItsDetails() throws JSONException {
        // Thirty charges exceed the first page of 25, so exactly one more page of 5 is needed.
        addCharges(30);
        account().findViewById(R.id.buttonTransactions).performClick();
        ListTransactions transactions = follow(ListTransactions.class);
        ListView list = transactions.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 25);
        // Selecting row 24 puts the last loaded row in view, and idle lays the list out. The
        // scroll listener is then called directly, since no real scroll happens here.
        list.setSelection(24);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 30);

        // The list is newest first, so position 29 is #5001, the first charge added: the refused
        // card payment shown with payment_ng.
        list.performItemClick(null, 29, 29);
        SingleTransaction single = follow(SingleTransaction.class);
        String shown = texts(single.getWindow().getDecorView());
        assertTrue(shown, shown.contains("#5001 | ") && shown.contains(app().getString(R.string.payment_ng)) && shown.contains("Duomo Fast Hub"));
        // Worked values: 12.5 becomes "12.50 kWh", 3600 s becomes "1 hour", and 600 s with cost 1
        // becomes "10 minutes, 1.00 EUR"; shipping 0 adds no line.
        assertTrue(shown, shown.contains("Energy: 12.50 kWh | Time: 1 hour | Parking: 10 minutes, 1.00 EUR | Receipt (PDF) | "));
        single.findViewById(R.id.linkPDF).performClick();
        // The tap starts an ACTION_VIEW whose data is the PDF URL.
        assertEquals("https://pay.example/r.pdf", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void transactionsScrolledEarlyTwiceOrOnAFailedPageShowEachRowOnce() throws Exception {
        addCharges(30);
        // A row with no station, as a wallet top-up may come.
        app.backend.data().getJSONArray("transactions").getJSONObject(20).put("station", JSONObject.NULL);
        account().findViewById(R.id.buttonTransactions).performClick();
        ListView list = follow(ListTransactions.class).findViewById(R.id.list);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // A stop before the first page has arrived.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 25);
        list.setSelection(24);
        shadowOf(Looper.getMainLooper()).idle();

        // The server fails once: the error shows, and the next stop asks for the same page.
        Object all = app.backend.data().remove("transactions");
        // With the array removed, the request fails and generic_error shows; restoring it lets the
        // next stop retry the same page.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitForToast(R.string.generic_error);
        app.backend.data().put("transactions", all);

        // A second stop while the page loads; the page's rows join the list on the main thread.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // waitForBackground finishes the request without running the main looper, so the count is
        // still 25. After idle it is 30, not 35, so the second stop added nothing.
        app.waitForBackground();
        assertEquals(25, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, list.getAdapter().getCount());
    }

    @Test
    public void refusedStatusListsOnlyTheRefusedPayments() throws JSONException {
        addCharges(3);
        account();
        // Of three charges only the first is refused, so the "paymentRefused" status lists one
        // row.
        ListTransactions refused = Robolectric.buildActivity(ListTransactions.class, new Intent(app(), ListTransactions.class).putExtra("status", "paymentRefused")).setup().get();
        ListView list = refused.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void listChargesShowsTheChargeHistoryWhenStarted() throws JSONException {
        addCharges(2);
        account();
        ListView list = Robolectric.buildActivity(ListCharges.class).setup().get().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        String row = texts(list.getChildAt(0));
        // ListCharges shows the station and renders 3600 seconds as "01:00 h".
        assertTrue(row, row.contains("Station 1001") && row.contains("Time: 01:00 h"));
    }

    @Test
    public void listChargesNewListsTransactionsAndARowOpensItsDetails() throws JSONException {
        // AppRunner does not point gesUserTransactions at the backend, so these ListChargesNew
        // tests set it themselves.
        GlobalConst.gesUserTransactions = app.backend.base() + GlobalConst.apiVersion + "/userTransactions";
        addCharges(2);
        account();
        ListView list = Robolectric.buildActivity(ListChargesNew.class).setup().get().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        // Row 0 is the newest charge, #5002, paid from the wallet.
        assertTrue(texts(list.getChildAt(0)).contains("Wallet"));
        list.performItemClick(null, 0, 0);
        assertTrue(texts(follow(SingleTransaction.class).getWindow().getDecorView()).contains("#5002 | "));
    }

    @Test
    public void listChargesNewLoadsTheNextPageOnceWhenScrollingStopsTwiceAtTheEnd() throws Exception {
        GlobalConst.gesUserTransactions = app.backend.base() + GlobalConst.apiVersion + "/userTransactions";
        addCharges(30);
        account();
        ListView list = Robolectric.buildActivity(ListChargesNew.class).setup().get().findViewById(R.id.list);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // A stop before the first page has arrived.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 25);
        list.setSelection(24);
        shadowOf(Looper.getMainLooper()).idle();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Each stop's token is fetched before any page request goes out.
        app.waitForBackground();
        waitFor(() -> list.getAdapter().getCount() >= 30);
        // A second request's answer would follow within milliseconds.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly 30 rows after the extra wait means the two stops at the end loaded the page
        // once.
        assertEquals(30, list.getAdapter().getCount());
    }

    /**
     * Returns the started Intent, so callers can check its extras or build the screen from it.
     */
    private static Intent open(Activity from, int button, Class<? extends Activity> screen) {
        from.findViewById(button).performClick();
        return nextStarted(screen);
    }

    /**
     * Sets both fields even in login mode, where the nickname field is hidden and ignored by the
     * tests.
     */
    private static void send(Registration registration, String nickname, String email) {
        ((EditText) registration.findViewById(R.id.editText1)).setText(nickname);
        ((EditText) registration.findViewById(R.id.editText2)).setText(email);
        registration.findViewById(R.id.btn_write_popup).performClick();
    }

    /**
     * Compares only the latest toast, so each check must follow the action that shows the toast.
     */
    private static void waitForToast(int message) {
        waitFor(() -> app().getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void waitForInvoice(Invoice invoice) {
        // The view with id spinner is the loading indicator; the tests treat it leaving the
        // VISIBLE state as the data being loaded.
        waitFor(() -> invoice.findViewById(R.id.spinner).getVisibility() != View.VISIBLE);
    }

    /**
     * Returns "" when USERDATA is empty or has no user status, so waitFor keeps polling instead of
     * throwing.
     */
    private static String status() {
        try {
            return new JSONObject(userData()).getJSONObject("user").getString("status");
        } catch (JSONException e) {
            return "";
        }
    }

    /** n charges of the driver (U1), oldest first: the first a refused card payment, the others paid from the wallet. */
    private void addCharges(int n) throws JSONException {
        // Appends to the backend's transaction array; payment ids run 5001 upward, and only the
        // first charge is refused and paid by credit card.
        JSONArray all = app.backend.data().getJSONArray("transactions");
        // The template uses unquoted keys and values, which org.json's lenient parser accepts.
        for (int i = 0; i < n; i++)
            all.put(new JSONObject("{userId:U1,service:chargeNow,currency:EUR,totalEnergy:12.5,totalTime:3600,totalParking:600,totalCost:7.25,"
                    + "totalParkingCost:1,totalShippingCost:0,linkPDF:'https://pay.example/r.pdf',dateTimeStartLocal:'2024-05-01 10:00:00',"
                    + "dateTimeUTC:'2024-05-01T08:00:00Z',idSession:S1,idConnector:A1,station:{stationId:'1001',name:'Duomo Fast Hub',city:Milano}}")
                    .put("idPayTransaction", 5001 + i).put("status", i == 0 ? "refused" : "paid").put("paymentMethod", i == 0 ? "creditCard" : "wallet"));
    }
}
