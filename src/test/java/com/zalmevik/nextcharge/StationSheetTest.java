/*
 * Tests the station sheet that MainActivity shows in its bottom sheet after a marker tap, and each
 * action on it: details, favourites, reviews, photos, connectors, edit and delete, and intents
 * handed to other apps. setUp starts MainActivity once per test and waits for its static station
 * list. open taps a marker and takes the sheet view from the fragment with id station_detail,
 * which text and the other helpers then read. tap respects a disabled view and then idles the main
 * looper, while toastAfter and dialog wait for results that arrive after a network reply. Some
 * tests set GlobalConst.gesAPI to an unreachable local port so that the next request fails.
 */
package com.zalmevik.nextcharge;

import static com.zalmevik.nextcharge.AppRunner.app;
import static com.zalmevik.nextcharge.AppRunner.dialog;
import static com.zalmevik.nextcharge.AppRunner.follow;
import static com.zalmevik.nextcharge.AppRunner.install;
import static com.zalmevik.nextcharge.AppRunner.installCamera;
import static com.zalmevik.nextcharge.AppRunner.nextStarted;
import static com.zalmevik.nextcharge.AppRunner.popup;
import static com.zalmevik.nextcharge.AppRunner.press;
import static com.zalmevik.nextcharge.AppRunner.tapMarker;
import static com.zalmevik.nextcharge.AppRunner.texts;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * The station sheet (StationDetailFragment) as MainActivity hosts it in its bottom sheet: a tap on
 * a marker opens it, and each of its actions runs against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StationSheetTest {
    /**
     * JUnit runs this rule around each test; app.backend is read below to check what the server
     * stored.
     */
    @Rule public final AppRunner app = new AppRunner();
    /**
     * Kept so tests can pause and resume the same MainActivity or deliver a new intent to it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The view of the detail fragment for the station opened last; each call to open replaces it.
     */
    private View sheet;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Markers exist only once the stations have loaded, so every tap waits for this.
        waitFor(() -> !MainActivity.stationsList.isEmpty());
    }

    /** Taps the station's marker on the map. */
    private void open(String name) {
        tapMarker(main, name);
        // The fragment is looked up after the tap, from the platform fragment manager, so the view
        // belongs to the station just opened.
        sheet = main.getFragmentManager().findFragmentById(R.id.station_detail).getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user's tap: a disabled view ignores it. */
    private static void tap(View root, int id) {
        View view = root.findViewById(id);
        // performClick runs the listener even on a disabled view, so this check keeps the tap to
        // what a user could do.
        if (view.isEnabled())
            view.performClick();
        // Idles even when the tap was skipped, so posted work is always flushed before the next
        // check.
        idle();
    }

    private String text(int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void choose(int item) {
        // Picks the item-th row of the list dialog, with position and id both item, for example 0
        // for the first navigation choice.
        dialog().getListView().performItemClick(null, item, item);
        idle();
    }

    /** The texts of every row of a popup's list. */
    private static String rows(AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        // Each row is built through getView with no recycled view, so every adapter row is
        // covered, not only those laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.append(texts(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    private Intent started() {
        // Idling first puts activities started by posted work into the queue; the result is null
        // when nothing was started.
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static String toastAfter(Runnable action) {
        // Resetting first keeps an older toast from ending the wait; the wait then covers toasts
        // shown after a network reply.
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private static int drawable(View root, int id) {
        // getCreatedFromResId gives the resource id the drawable was inflated from, so it can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void withCamera() {
        installCamera();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** CameraCapture's return to the map with the station, as Android delivers it to the singleTop map. */
    private void backFromCapture() {
        // newIntent delivers the return intent to the MainActivity already running, as singleTop
        // would, so the sheet view read afterwards stays the same.
        Intent back = nextStarted(MainActivity.class);
        assertEquals(app().getString(R.string.photo_sent), ShadowToast.getTextOfLatestToast());
        controller.newIntent(back);
        idle();
    }

    @Test
    public void sheetShowsTheStation() {
        open("Piazza del Duomo 1, Milano");
        // texts joins every text with " | "; the price band's currency symbols, whichever of $, €
        // or £ is used, become ¤ so the expected string stays fixed.
        assertEquals("Piazza del Duomo 1, Milano | Available | 0.0 km | 4.0 | ¤¤-¤¤¤ | Type: Public access | Type 2 | CCS Combo 2 | CHAdeMO | Directions | 3 | "
                + "Connectors | Charge | Book | 1 | Photos | 2 | Reviews | Fast charging hub in the cathedral square car park. | 24/7 | "
                + "Pay by card | +39 02 0000001 | ", texts(sheet).replaceAll("[$€£]", "¤"));
        // Delta 0 demands exactly 4.0, the same figure the text row shows.
        assertEquals(4.0f, ((RatingBar) sheet.findViewById(R.id.setRating)).getRating(), 0);
        assertEquals(R.drawable.plug_type_combo_2, drawable(sheet, R.id.imagePlug2));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.networkImage).getVisibility());
        ImageView logo = sheet.findViewById(R.id.LogoImage);
        // Picasso hands a loaded image over after a short delay on its own clock.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });

        // This station has no network logo and no price: both images become INVISIBLE, keeping
        // their space, and the rating reads 0.0.
        open("Corso di Porta Romana 120, Milano");
        assertEquals("Corso di Porta Romana 120, Milano | Available | 1.8 km | 0.0 | Free | Type: Private access | Hotel Romana | UK domestic | "
                + "AU domestic | Ind. 1-phase | Directions | 3 | Connectors | Photos | Reviews | For hotel guests | Free | +39 02 0000005 | ",
                texts(sheet));
        assertEquals(View.INVISIBLE, logo.getVisibility());
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.networkImage).getVisibility());
    }

    @Test
    public void favouriteFollowsTheServersAnswer() throws Exception {
        open("Piazza del Duomo 1, Milano");
        // The toast and the filled icon come only after the server accepts the change.
        assertEquals(app().getString(R.string.station_added_in_favorites), toastAfter(() -> tap(sheet, R.id.buttonFavorite)));
        assertEquals(R.drawable.favorite_full, drawable(sheet, R.id.buttonFavorite));
        String uid = PreferenceManager.getDefaultSharedPreferences(app()).getString("UID", "");
        // The server's favourites for this user's UID now hold station 1001.
        assertEquals("[\"1001\"]", app.backend.data().getJSONObject("users").getJSONObject(uid).getJSONArray("favorites").toString());

        assertEquals(app().getString(R.string.station_removed_from_favorites), toastAfter(() -> tap(sheet, R.id.buttonFavorite)));
        assertEquals(R.drawable.button_favorite_add, drawable(sheet, R.id.buttonFavorite));

        // Port 1 on loopback makes the request fail, so the error toast appears and the icon stays
        // as it was.
        GlobalConst.gesAPI = "http://127.0.0.1:1/";
        assertEquals(app().getString(R.string.generic_error), toastAfter(() -> tap(sheet, R.id.buttonFavorite)));
        assertEquals(R.drawable.button_favorite_add, drawable(sheet, R.id.buttonFavorite));
    }

    @Test
    public void reviewsListAndSendUpdateTheSheetAndTheStationLists() {
        open("Piazza del Duomo 1, Milano");
        tap(sheet, R.id.totalButtonReview);
        View list = popup();
        // The list popup shows the existing reviews, one row per review with its author first.
        String reviews = rows(list.findViewById(R.id.list));
        assertTrue(reviews, reviews.startsWith("Marta | ") && reviews.contains("Busy at lunchtime."));

        // The send button in the list popup opens the review form as a new popup.
        tap(list, R.id.btn_send_popup);
        View form = popup();
        ((EditText) form.findViewById(R.id.editReview)).setText("Good and quick.");
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(5);
        assertEquals(app().getString(R.string.review_added), toastAfter(() -> tap(form, R.id.btn_send_popup)));
        // The count goes from 2 to 3 and the average to 4.3, consistent with two earlier ratings
        // averaging 4.0 plus this 5: (4 + 4 + 5) / 3 = 4.33.
        assertEquals("3 4.3", text(R.id.textReview) + " " + text(R.id.average));
        // The full list is updated too; if 1001 were missing, the loop would assert nothing.
        for (HashMap<String, Object> station : MainActivity.stationsFullList)
            if (station.get("stationId").equals("1001"))
                assertEquals(3, station.get("number_reviews"));

        GlobalConst.gesAPI = "http://127.0.0.1:1/";
        tap(sheet, R.id.totalButtonReview);
        tap(popup(), R.id.btn_send_popup);
        View again = popup();
        ((EditText) again.findViewById(R.id.editReview)).setText("Changed my mind.");
        ((RatingBar) again.findViewById(R.id.ratingBar)).setRating(2);
        // A failed send shows toast_fault and leaves the count at 3.
        assertEquals(app().getString(R.string.toast_fault), toastAfter(() -> tap(again, R.id.btn_send_popup)));
        assertEquals("3", text(R.id.textReview));
    }

    @Test
    public void reviewFormNeedsFiveCharactersAndItsOwnRating() {
        open("Corso Buenos Aires 33, Milano");
        tap(sheet, R.id.totalButtonReview);
        // This station has no reviews, so the count opens a dialog first, and its positive button
        // leads to the form.
        press(DialogInterface.BUTTON_POSITIVE);
        View form = popup();
        EditText review = form.findViewById(R.id.editReview);
        review.setText("Fine place");
        // Enough text but no rating yet, so the alert shows.
        tap(form, R.id.btn_send_popup);
        assertEquals(app().getString(R.string.alert_review), message());
        press(DialogInterface.BUTTON_POSITIVE);
        review.setText("Fine");
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(4);
        // A rating but only four characters, one short of five, so the alert shows again.
        tap(form, R.id.btn_send_popup);
        assertEquals(app().getString(R.string.alert_review), message());
        press(DialogInterface.BUTTON_POSITIVE);
        review.setText("Fine place");
        assertEquals(app().getString(R.string.review_added), toastAfter(() -> tap(form, R.id.btn_send_popup)));
        // Text and rating both valid, so the first review is stored and the count reads 1.
        assertEquals("1", text(R.id.textReview));

        // A new form starts without the last form's rating.
        open("Corso di Porta Romana 120, Milano");
        tap(sheet, R.id.totalButtonReview);
        press(DialogInterface.BUTTON_POSITIVE);
        View next = popup();
        ((EditText) next.findViewById(R.id.editReview)).setText("Quiet garage");
        // Resetting makes the message read below come from the dialog this send raises, not from
        // the earlier alert.
        ShadowDialog.reset();
        tap(next, R.id.btn_send_popup);
        assertEquals(app().getString(R.string.alert_review), message());
    }

    @Test
    public void photosOpenInTheZoomScreen() {
        // Without a camera, a station without photos disables the button; the next one's photos still open.
        open("Corso Buenos Aires 33, Milano");
        // Opening a second station after the first shows that a disabled button on one sheet does
        // not carry over to the next.
        open("Piazza del Duomo 1, Milano");
        tap(sheet, R.id.totalButtonPhoto);
        tap(popup(), R.id.singleImageStation);
        // With one photo the popup shows it alone; its tap starts ZoomImage with urls built from
        // gesGetPhotos, the station id and the file name.
        HashMap<?, ?> single = (HashMap<?, ?>) nextStarted(ZoomImage.class).getSerializableExtra("hashmap");
        assertEquals(GlobalConst.gesGetPhotos + "1001/duomo1.jpg", ((String[]) single.get("urls"))[0]);

        open("Piazza Duca d'Aosta 1, Milano");
        tap(sheet, R.id.totalButtonPhoto);
        AdapterView<?> grid = popup().findViewById(R.id.gridview);
        // Two photos fill the grid; item 1 is the second, and the zoom counter reads one-based as
        // "2 / 2".
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        ZoomImage zoom = follow(ZoomImage.class);
        TextView counter = zoom.findViewById(R.id.numberPhoto);
        assertEquals("2 / 2", counter.getText().toString());
        // The date is formatted from the photo's stored time; the next test shows an unparseable
        // value is shown unchanged.
        assertTrue(((TextView) zoom.findViewById(R.id.dateText)).getText().toString().startsWith("5/21/24"));
        androidx.viewpager.widget.ViewPager pager = zoom.findViewById(R.id.view_pager);
        // Moving the pager updates the counter, here back to "1 / 2".
        pager.setCurrentItem(0);
        assertEquals("1 / 2", counter.getText().toString());

        ImageView[] photo = new ImageView[1];
        waitFor(() -> {
            // The page whose ImageView uses the MATRIX scale type is the zoomable photo; the loop
            // waits until the pager has laid it out.
            for (int i = 0; i < pager.getChildCount(); i++)
                if (((ImageView) pager.getChildAt(i)).getScaleType() == ImageView.ScaleType.MATRIX)
                    photo[0] = (ImageView) pager.getChildAt(i);
            return photo[0] != null;
        });
        // A down and an up at the same point 50 ms apart make a single tap on the photo.
        photo[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        photo[0].dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 2, 2, 0));
        // A second of looper time lets any delayed tap handling run before the map is started with
        // CLEAR_TOP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, nextStarted(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void libraryPhotoAsksAnUnregisteredUserToSignUp() throws Exception {
        withCamera();
        open("Corso Buenos Aires 33, Milano");
        tap(sheet, R.id.totalButtonPhoto);
        // For a station without photos the first dialog leads on; in the second, negative picks
        // the library, and this logged-out user is then offered signup.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("signup", nextStarted(Registration.class).getStringExtra("mode"));
    }

    @Test
    public void cameraPhotoIsUploadedAndShownOnTheSheet() throws Exception {
        withCamera();
        open("Corso Buenos Aires 33, Milano");
        tap(sheet, R.id.totalButtonPhoto);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        CameraCapture capture = follow(CameraCapture.class);
        // CameraCapture starts the system capture with an output URI in the same provider path
        // that SendStation uses.
        Intent shot = shadowOf(capture).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.zalmevik.nextcharge.provider/files/station.jpg", output.toString());
        // The JPEG is written to the file named by the URI's last segment, standing in for the
        // camera's output.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", new File(capture.getExternalFilesDir(null), output.getLastPathSegment()));
        shadowOf(capture).receiveResult(shot, Activity.RESULT_OK, null);
        backFromCapture();
        assertEquals("1", text(R.id.textPhoto));
        // The upload lands on stored station 1, and the sheet's count becomes 1 once the map
        // receives the return intent.
        assertEquals(1, app.backend.data().getJSONArray("stations").getJSONObject(1).getJSONArray("photos").length());
    }

    @Test
    public void libraryPhotoOfALoggedInUserIsUploadedAndOutlivesARotation() throws Exception {
        withCamera();
        // A LOGGED user with a nickname may pick from the library, so no signup is offered.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("USERDATA", "{\"user\":{\"status\":\"LOGGED\",\"data\":{\"nickname\":\"driver\"}}}").commit();
        open("Piazza del Duomo 1, Milano");
        tap(sheet, R.id.totalButtonPhoto);
        // This station has one photo, so its popup offers a send button that starts the add.
        tap(popup(), R.id.btn_send_popup);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The started intent is built into a real CameraCapture here, since nothing runs it
        // automatically.
        ActivityController<CameraCapture> screen = Robolectric.buildActivity(CameraCapture.class, nextStarted(CameraCapture.class)).setup();
        Intent pick = shadowOf(screen.get()).getNextStartedActivity();
        // The started intent wraps a GET_CONTENT request in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = new File(app().getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(20, 12, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // The picked picture comes back as a file URI in the cache directory.
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A rotation: the recreated screen opens no picker again and keeps the picture.
        screen.recreate();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        // Submit uploads the kept picture, and the sheet's photo count goes from 1 to 2.
        tap(screen.get().getWindow().getDecorView(), R.id.buttonSubmit);
        backFromCapture();
        assertEquals("2", text(R.id.textPhoto));
    }

    @Test
    public void aPhotoDateThatDoesNotParseIsShownAsItIs() throws Exception {
        // Stored station 2 gets a photo time in a form the app's date parsing does not accept.
        app.backend.data().getJSONArray("stations").getJSONObject(2).getJSONArray("photos").getJSONObject(0).put("dataTime", "2024-05-20");
        ((GlobalVar) app()).setRefresh(true);
        controller.pause().resume();
        waitFor(() -> MainActivity.stationsList.stream().anyMatch(s -> String.valueOf(s.get("photos")).contains("2024-05-20\"")));
        open("Piazza Duca d'Aosta 1, Milano");
        tap(sheet, R.id.totalButtonPhoto);
        ((AdapterView<?>) popup().findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        ZoomImage zoom = follow(ZoomImage.class);
        TextView date = zoom.findViewById(R.id.dateText);
        assertEquals("2024-05-20", date.getText().toString());
        androidx.viewpager.widget.ViewPager pager = zoom.findViewById(R.id.view_pager);
        // Paging away and back sets the date again, and it is still shown unchanged.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        assertEquals("2024-05-20", date.getText().toString());
    }

    @Test
    public void connectorPopupShowsStatusPowerAndTariffAndChargeNowStationsOpenChargeNow() {
        open("Ripa di Porta Ticinese 55, Milano");
        tap(sheet, R.id.LayoutButtonPlugs);
        View connectors = popup();
        String rows = rows(connectors.findViewById(R.id.list));
        // Each connector row gives name, status, id, power and current; the tariff lines follow
        // only for the connector that has one.
        assertEquals("Schuko | Planning | Connector CP*1004*1 | 3.7 kW | - | AC | Start: 1.00 € | 0.30 €/kWh | 0.02 €/min | "
                + "NEMA 5-15 | Planning | Connector CP*1004*2 | 1.8 kW | - | AC | ", rows);
        // The parking note and its per-minute price close the popup.
        assertTrue(texts(connectors), texts(connectors).endsWith("Parking is charged after 2 hours | 0.10 €/min | "));

        open("Piazza del Duomo 1, Milano");
        tap(sheet, R.id.LayoutButtonPlugs);
        // For this station the connectors button starts ChargeNow with type chargenow instead of
        // opening the popup.
        assertEquals("chargenow", nextStarted(ChargeNow.class).getStringExtra("type"));
        // Brings MainActivity back to resumed after ChargeNow was started, before the next tap.
        controller.pause().resume();
        tap(sheet, R.id.LayoutButtonStart);
        // The start button hands ChargeNow the station's map, identified by stationId 1001.
        assertEquals("1001", ((HashMap<?, ?>) nextStarted(ChargeNow.class).getSerializableExtra("hashmap")).get("stationId"));
    }

    @Test
    public void modifyOpensTheEditorOrWritesTheDeleteMail() throws Exception {
        // A handler for mailto is installed so the mail intents resolve.
        install(Intent.ACTION_SENDTO, "mailto");
        open("Piazza del Duomo 1, Milano");
        tap(sheet, R.id.buttonUpdateStation);
        tap(popup(), R.id.LayoutButtonUpdate);
        // The update row opens InsertStation with the station's map.
        assertEquals("1001", ((HashMap<?, ?>) nextStarted(InsertStation.class).getSerializableExtra("hashmap")).get("stationId"));

        tap(sheet, R.id.buttonUpdateStation);
        tap(popup(), R.id.LayoutButtonDelete);
        // The delete row sends a mail through a wrapping intent held in EXTRA_INTENT.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@voltspot.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String uid = PreferenceManager.getDefaultSharedPreferences(app()).getString("UID", "").toUpperCase();
        // The subject carries the upper-cased UID and the station's share link.
        assertEquals("VoltSpot delete station - " + uid + " - https://voltspot.example/map?lang=en&station=1001",
                email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void outwardIntentsCarryTheStationsData() throws Exception {
        install(Intent.ACTION_SENDTO, "mailto");
        open("Piazza del Duomo 1, Milano");
        tap(sheet, R.id.LayoutButtonDirections);
        choose(0);
        Intent maps = started();
        // Choice 0 is a navigation URI with latitude and longitude, addressed to the maps app's
        // package.
        assertEquals("google.navigation:q=45.4642,9.19", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        tap(sheet, R.id.LayoutButtonDirections);
        choose(1);
        // Choice 1 is a web navigation link with the same coordinates and a zoom of 10.
        assertEquals("https://waze.com/ul?ll=45.4642,9.19&z=10&navigate=yes", started().getDataString());
        tap(sheet, R.id.textPhone);
        Intent dial = started();
        // The phone number keeps its spaces in the tel URI.
        assertEquals(Intent.ACTION_DIAL + " tel:+39 02 0000001", dial.getAction() + " " + dial.getDataString());
        tap(sheet, R.id.buttonSite);
        assertEquals("http://voltgrid.example/duomo", started().getDataString());
        tap(sheet, R.id.buttonMail);
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("duomo@voltgrid.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(sheet, R.id.buttonShare);
        assertEquals("https://voltspot.example/map?lang=en&station=1001",
                ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        tap(sheet, R.id.buttonTripadvisor);
        choose(0);
        // Choice 0 of the travel button opens hotels in the station's city.
        assertEquals("https://travel.example/milano/hotels?lang=en", started().getDataString());

        open("Corso Buenos Aires 33, Milano");
        tap(sheet, R.id.buttonTripadvisor);
        choose(1);
        // Choice 1 opens nearby restaurants by this station's coordinates, 45.478 and 9.21.
        assertEquals("https://www.tripadvisor.com/MobileNearbyRestaurants?j=distLow&latitude=45.478&longitude=9.21", started().getDataString());
    }
}
