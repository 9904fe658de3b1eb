/*
 * Drives the app's smaller screens with Robolectric: the first-launch warning that SplashActivity
 * leads to, links and NFC tags that reach MainActivity, push extras, the store and tariff web
 * pages, and the rating prompt that depends on launch counts. Each test builds real activities
 * with Robolectric.buildActivity. It then reads what those activities started, showed or stored,
 * through Robolectric shadows and the default or named SharedPreferences. The AppRunner rule
 * supplies helpers such as follow, press and nextStarted, and MainActivityTest supplies open and
 * sheet for the link cases.
 */
package com.zalmevik.nextcharge;

import static com.zalmevik.nextcharge.AppRunner.app;
import static com.zalmevik.nextcharge.AppRunner.follow;
import static com.zalmevik.nextcharge.AppRunner.nextStarted;
import static com.zalmevik.nextcharge.AppRunner.press;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Issue 13: Warning, the Splash arrivals, Menu, Store, Tariff and AppRater, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    /**
     * JUnit runs this rule around each test; the static helpers imported from AppRunner above are
     * used alongside it.
     */
    @Rule public final AppRunner app = new AppRunner();

    /** The next activity the app started, whatever it is. */
    private static Intent next() {
        // A one-slot array lets the lambda hand back the intent it polled, since a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the started queue, so the poll keeps the
        // exact intent that ended the wait instead of reading the queue a second time.
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void theWarningsAgreeStoresTheAcceptanceAndOpensTheMapAndLaterLaunchesSkipIt() {
        // On a fresh launch the splash screen hands over to Warning, whose dialog is not
        // cancelable, so back and outside touches do not dismiss it.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Warning warning = follow(Warning.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        press(DialogInterface.BUTTON_POSITIVE);
        // Agreeing stores "YES" under ACCEPT in the default preferences, and the second launch
        // below depends on that value.
        assertEquals("YES", PreferenceManager.getDefaultSharedPreferences(app()).getString("ACCEPT", null));
        // Masking with the flag keeps the check true whatever other flags the map intent carries.
        assertTrue((nextStarted(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(warning.isFinishing());

        // With ACCEPT now stored, a new launch goes to MainActivity without passing through
        // Warning.
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextStarted(MainActivity.class);
    }

    @Test
    public void aQrLinkAndAnNfcTagCarryingTheSameStationReachTheSameSheet() {
        // The station id travels in the evseid query parameter; the extra from parameter must not
        // change which station opens.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gesnextcharge://qr?evseid=IT*NXC*E1001*2&from=sticker"));
        assertEquals(MainActivityTest.DUOMO, MainActivityTest.sheet(MainActivityTest.open(link).get()));

        // A text record holding the same id as the link's evseid must open the same sheet, so both
        // entry points resolve to one station.
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "IT*NXC*E1001*2"));
        Intent touch = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{tag});
        assertEquals(MainActivityTest.DUOMO, MainActivityTest.sheet(MainActivityTest.open(touch).get()));
    }

    @Test
    public void otherLinksOpenAsWebLinksAndPushesShowTheirAction() {
        MainActivityTest.open(new Intent(Intent.ACTION_VIEW, Uri.parse("gesnextcharge://www.example.com/help")));
        Intent web = next();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.example.com/help", web.getDataString());

        // Extras named action and data, in the shape a push brings them, produce a dialog whose
        // message is the action text.
        MainActivityTest.open(new Intent().putExtra("action", "Charge complete").putExtra("data", "{\"idSession\":\"S1001\"}"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Charge complete", message.getText().toString());
    }

    @Test
    public void aQrLinkWithNoStationAndALinkWithAStrayPercentOpenOnlyTheMap() {
        // Two links that must start nothing: a qr link without evseid, and a web link whose query
        // ends in a percent sign with no two hex digits after it, which is not a valid escape.
        for (String link : new String[]{"gesnextcharge://qr?from=sticker", "gesnextcharge://www.example.com/help?off=50%"}) {
            MainActivityTest.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            // Null means MainActivity started no other activity, so only the map is left showing.
            assertNull(shadowOf(app()).getNextStartedActivity());
        }
    }

    @Test
    public void menuStoreAndTariffWorkWhenStarted() {
        // Menu needs no extras and must not finish itself once started.
        assertFalse(Robolectric.buildActivity(Menu.class).setup().get().isFinishing());

        Store store = Robolectric.buildActivity(Store.class, new Intent().putExtra("urlStore", "https://shop.example/store?c=1")).setup().get();
        WebView page = store.findViewById(R.id.webView);
        // Store keeps the given query and appends its own parameters, so ?c=1 becomes
        // ?c=1&lang=en&userId=generate.
        assertEquals("https://shop.example/store?c=1&lang=en&userId=generate", shadowOf(page).getLastLoadedUrl());
        // An image of the page that fails to load leaves the page as it is.
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://shop.example/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The resource-level error callback for that image must neither replace the page nor show
        // a toast.
        shadowOf(page).getWebViewClient().onReceivedError(page, image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        });
        assertEquals("https://shop.example/store?c=1&lang=en&userId=generate", shadowOf(page).getLastLoadedUrl());
        assertEquals(0, ShadowToast.shownToastCount());
        // The older callback reports a failure of the page itself, so the client loads about:blank
        // and shows the NoInternet toast.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", "https://shop.example/store");
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertEquals(store.getString(R.string.NoInternet), ShadowToast.getTextOfLatestToast());

        Tariff tariff = Robolectric.buildActivity(Tariff.class, new Intent().putExtra("urlTariff", "https://cpo.example/tariff.pdf?v=2")).setup().get();
        page = tariff.findViewById(R.id.webView);
        // The PDF opens inside a document viewer, and its own URL is passed unencoded, so its v=2
        // and the added lang=en both end up in the viewer's query.
        assertEquals("https://docs.google.com/viewer?url=https://cpo.example/tariff.pdf?v=2&lang=en", shadowOf(page).getLastLoadedUrl());
        // Returning true means the client handled the link itself, and the last loaded URL shows
        // it was opened in the same WebView.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://cpo.example/terms"));
        assertEquals("https://cpo.example/terms", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theRateDialogComesAfterSevenLaunchesAndThreeDaysAndItsButtonsDoWhatTheySay() {
        // The rater keeps its counters in its own preferences file, apart from the default
        // preferences that hold ACCEPT.
        SharedPreferences rater = app().getSharedPreferences("apprater", 0);
        // fourDaysAgo is past the three-day wait named in the test; the two-day-old date used next
        // is not.
        long day = 24 * 3600 * 1000L, fourDaysAgo = System.currentTimeMillis() - 4 * day;
        // Each launch adds one to launch_count, so 6 stored plus this launch makes seven, but a
        // first launch only two days back keeps the prompt away.
        rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * day).commit();
        // The newest dialog before these launches; if either launch showed the prompt, the
        // assertSame below fails.
        Dialog none = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Old enough this time, but 5 plus this launch makes only six.
        rater.edit().putLong("launch_count", 5).putLong("date_firstlaunch", fourDaysAgo).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(none, ShadowDialog.getLatestDialog());

        // This launch raises the count from six to seven with the date still four days back, so
        // the prompt appears.
        Robolectric.buildActivity(MainActivity.class).setup();
        press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button resets both counters to 0, which restarts the wait from scratch.
        assertEquals(0, rater.getLong("launch_count", -1));
        assertEquals(0, rater.getLong("date_firstlaunch", -1));

        rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch", fourDaysAgo).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the app's store listing through a market URI and sets
        // dontshowagain.
        assertEquals("market://details?id=com.zalmevik.nextcharge", next().getDataString());
        assertTrue(rater.getBoolean("dontshowagain", false));

        rater.edit().putBoolean("dontshowagain", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The negative button also sets dontshowagain, so the following launch shows no new
        // dialog.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rater.getBoolean("dontshowagain", false));
        Dialog last = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(last, ShadowDialog.getLatestDialog());

        // A phone with no app for the store link: Rate still closes the prompt for good.
        shadowOf(app()).checkActivities(true);
        // checkActivities(true) makes starting an activity that nothing resolves throw, so the
        // store link fails here, and the flag must be set anyway.
        rater.edit().putBoolean("dontshowagain", false).putLong("launch_count", 6).putLong("date_firstlaunch", fourDaysAgo).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rater.getBoolean("dontshowagain", false));
    }
}
