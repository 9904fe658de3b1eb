/*
 * Runs the car screens the way a car host would, with androidx.car.app's testing classes. setUp
 * finds the POI car service that the manifest declares for this package, creates its session on a
 * TestCarContext and pushes the first screen, moving the lifecycle to CREATED and then RESUMED;
 * tearDown moves it to DESTROYED. Helpers read what the host received. shown() takes the last
 * template, but only if the top screen sent it; rows() and pane() flatten it into " | " strings;
 * tap() sends a click and waits. Tests pick rows by their title's start and check toasts, the
 * screen stack and pane text.
 */
package com.zalmevik.nextcharge;

import static com.zalmevik.nextcharge.AppRunner.app;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.util.Pair;

import androidx.car.app.CarAppService;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The car screens as the car host runs them: the service the manifest declares, its session on a
 * test car, its first screen pushed and resumed; the host's taps are parked ones.
 */
@RunWith(RobolectricTestRunner.class)
public class CarTest {
    @Rule public final AppRunner app = new AppRunner();
    /**
     * Created anew in setUp for each test; the lifecycle and screen-manager helpers read it.
     */
    private TestCarContext car;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        ((GlobalVar) app()).setSessionsArray(new JSONObject());
        car = TestCarContext.createCarContext(app());
        // The service is found through the manifest's intent filter (car app service action, POI
        // category, this package) rather than by class name. If it is not declared, the null
        // ResolveInfo fails at serviceInfo.
        ResolveInfo declared = app().getPackageManager().resolveService(new Intent(CarAppService.SERVICE_INTERFACE)
                .addCategory(CarAppService.CATEGORY_POI_APP).setPackage(app().getPackageName()), 0);
        // The class named in the manifest is loaded by reflection; the cast to
        // Class<CarAppService> is unchecked, hence the suppression.
        CarAppService service = Robolectric.setupService((Class<CarAppService>) Class.forName(declared.serviceInfo.name));
        androidx.car.app.Session session = new SessionController(service.onCreateSession(), car, new Intent()).getSession();
        // CREATED before the push and RESUMED after it, so the first screen is created and then
        // resumed as on a host.
        lifecycle().setCurrentState(Lifecycle.State.CREATED);
        screens().push(session.onCreateScreen(new Intent()));
        lifecycle().setCurrentState(Lifecycle.State.RESUMED);
    }

    @After
    public void tearDown() {
        lifecycle().setCurrentState(Lifecycle.State.DESTROYED);
    }

    private LifecycleRegistry lifecycle() {
        return car.getLifecycleOwner().getRegistry();
    }

    private TestScreenManager screens() {
        return car.getCarService(TestScreenManager.class);
    }

    /** The template the host last got, if the screen on top gave it. */
    private Template shown() {
        List<Pair<Screen, Template>> all = car.getCarService(TestAppManager.class).getTemplatesReturned();
        // Returns null when nothing was sent yet or the last template came from a screen that is
        // no longer on top. This keeps a just-pushed screen from being read through the template
        // of the screen below it.
        return all.isEmpty() || all.get(all.size() - 1).first != screens().getTop() ? null : all.get(all.size() - 1).second;
    }

    private List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        // A loading ListTemplate has no single list, so rows() then gives an empty list. Every
        // item is cast to Row, so any other item type would throw.
        if (shown() instanceof ListTemplate && ((ListTemplate) shown()).getSingleList() != null)
            for (Item item : ((ListTemplate) shown()).getSingleList().getItems())
                rows.add((Row) item);
        return rows;
    }

    private static String text(Row row) {
        // Title first, then each text line after " | ", the form all the row assertions use.
        StringBuilder out = new StringBuilder(row.getTitle().toString());
        for (Object t : row.getTexts())
            out.append(" | ").append(t);
        return out.toString();
    }

    private Row row(String title) {
        // Waits until a matching row exists, then reads the rows again. Matching is by prefix, and
        // the first match wins.
        waitFor(() -> rows().stream().anyMatch(r -> text(r).startsWith(title)));
        return rows().stream().filter(r -> text(r).startsWith(title)).findFirst().get();
    }

    /** The rows of the pane shown, or "" while it loads. */
    private String pane() {
        // A loading pane counts as empty, so a wait on its text keeps going until the data is in.
        if (!(shown() instanceof PaneTemplate) || ((PaneTemplate) shown()).getPane().isLoading())
            return "";
        StringBuilder out = new StringBuilder();
        for (Row r : ((PaneTemplate) shown()).getPane().getRows())
            out.append(text(r)).append(" / ");
        return out.toString();
    }

    private void tap(OnClickDelegate click) {
        // OnDoneCallback's methods have default bodies that do nothing, so an empty instance
        // serves as the host's callback.
        click.sendClick(new OnDoneCallback() {
        });
        // The condition is already true, so this only gives waitFor's own round a chance to run
        // after the click.
        waitFor(() -> true);
    }

    private void openSessions() {
        // The first action on the root list's action strip opens the sessions.
        tap(((ListTemplate) shown()).getActionStrip().getActions().get(0).getOnClickDelegate());
        assertTrue(screens().getScreensPushed().get(screens().getScreensPushed().size() - 1) instanceof SessionsListScreen);
    }

    private String lastToast() {
        List<CharSequence> toasts = car.getCarService(TestAppManager.class).getToastsShown();
        // Gives "" when no toast was shown, so the equality checks in waits stay false instead of
        // throwing.
        return toasts.isEmpty() ? "" : toasts.get(toasts.size() - 1).toString();
    }

    /** Taps a station, then one of its connectors; the toast shows and the connectors close. */
    private void startCharge(String station, String connector, int toast) {
        tap(row(station).getOnClickDelegate());
        assertTrue(screens().getTop() instanceof StartScreen);
        tap(row(connector).getOnClickDelegate());
        // Both must hold: the toast for that string resource, and the stations list back on top
        // once the connectors screen has closed.
        waitFor(() -> lastToast().equals(app().getString(toast)) && screens().getTop() instanceof StationsScreen);
    }

    @Test
    public void rootListsTheStationsNearTheCarAndOpensTheSessions() {
        // Waits for the root list to load before its rows are counted.
        row("Duomo Fast Hub");
        // Nearest first: without the car's position the stand-in keeps its own order (Buenos Aires second).
        assertEquals(6, rows().size());
        assertEquals("Navigli Planned Site | Ripa di Porta Ticinese 55 Milano", text(rows().get(1)));

        // Nothing active: the sessions list closes after its first poll.
        openSessions();
        waitFor(() -> screens().getTop() instanceof StationsScreen);
    }

    @Test
    public void aRowListsTheConnectorsAndAParkedTapStartsAWalletCharge() {
        tap(row("Duomo Fast Hub").getOnClickDelegate());
        Row a1 = row("ID: A1");
        // A1 is 22 kW AC, Type 2, and available in the default data.
        assertEquals("ID: A1 | 22 kW - AC Type 2 | Available", text(a1));
        assertEquals(R.drawable.plug_type_2, a1.getImage().getIcon().getResId());
        // The plug image takes the Type 2 drawable, tinted green for an available connector.
        assertEquals(CarColor.GREEN, a1.getImage().getTint());
        // The new device's wallet is empty.
        tap(a1.getOnClickDelegate());
        // The attempt ends on a toast and a return to the stations list; no charge starts.
        waitFor(() -> lastToast().equals(app().getString(R.string.not_enough_credit)) && screens().getTop() instanceof StationsScreen);

        // B1 skips payment: the wallet charge is set.
        startCharge("Buenos Aires Curbside", "ID: B1", R.string.chargenow_made);
    }

    @Test
    public void theSessionsListOpensTheSessionWhichChargesAndStops() throws Exception {
        startCharge("Buenos Aires Curbside", "ID: B1", R.string.chargenow_made);
        openSessions();
        Row session = row("Corso Buenos Aires 33 Milano");
        // The subtitle pairs the connector id with the session's first state, waiting for the
        // plug.
        assertEquals("Corso Buenos Aires 33 Milano | 11.0 kW - AC Type 2 | ID B1 - Connect the plug", text(session));
        tap(session.getOnClickDelegate());
        assertTrue(screens().getTop() instanceof SessionScreen);
        // Only two screens are on the stack once the session opens.
        assertEquals(2, screens().getStackSize());

        // The pane stays "" while loading, so this waits for the first loaded pane with the
        // charging title.
        waitFor(() -> pane().startsWith(app().getString(R.string.mystation_title_charging)));
        assertTrue(pane().contains("Connector B1 | AC 11 kW"));

        // The car app sent to the background and back, then only paused: the screen polls again.
        lifecycle().setCurrentState(Lifecycle.State.CREATED);
        lifecycle().setCurrentState(Lifecycle.State.RESUMED);
        lifecycle().setCurrentState(Lifecycle.State.STARTED);
        lifecycle().setCurrentState(Lifecycle.State.RESUMED);
        // the polls sent before the pause are in: only a later one can see the stop
        app.waitForBackground();
        // The pane's first action stops the charge.
        tap(((PaneTemplate) shown()).getPane().getActions().get(0).getOnClickDelegate());
        waitFor(() -> lastToast().equals(app().getString(R.string.plug_stopped)));
        waitFor(() -> pane().startsWith(app().getString(R.string.mystation_title_termineted)));
        // The finished pane reports the energy delivered.
        assertTrue(pane().contains("kWh"));
    }

    @Test
    public void aConnectorTypeWithNoIconShowsTheUnknownPlug() throws Exception {
        // B1 of a type newer than the app
        app.backend.data().getJSONArray("stations").getJSONObject(1).getJSONArray("connectors").getJSONObject(0).put("standard", "type_new");
        startCharge("Buenos Aires Curbside", "ID: B1", R.string.chargenow_made);
        openSessions();
        Row session = row("Corso Buenos Aires 33 Milano");
        assertEquals(R.drawable.plug_type_unknown, session.getImage().getIcon().getResId());
        tap(session.getOnClickDelegate());
        waitFor(() -> !pane().isEmpty());
        // The session pane's first row falls back to the same unknown-plug icon.
        assertEquals(R.drawable.plug_type_unknown, ((PaneTemplate) shown()).getPane().getRows().get(0).getImage().getIcon().getResId());

        JSONObject place = new JSONObject().put("connectors", new JSONArray().put(new JSONObject().put("idConnector", "N1").put("standard", "type_new")));
        // A StartScreen is pushed directly with a place that has a single connector of that type,
        // so its rows come from this JSON and not from the backend.
        screens().push(StartScreen.create(car, new PlaceInfo("9", "", "New site", new Location("station"), "Via Nuova 1 Milano", place)));
        assertEquals(R.drawable.plug_type_unknown, row("ID: N1").getImage().getIcon().getResId());
    }

    @Test
    public void aPlaceWithNoConnectorsListsNone() {
        // The place JSON has no "connectors" key at all.
        screens().push(StartScreen.create(car, new PlaceInfo("9", "", "New site", new Location("station"), "Via Nuova 1 Milano", new JSONObject())));
        // A plain list template still comes back, with no rows, rather than a loading one.
        assertTrue(shown() instanceof ListTemplate);
        assertTrue(rows().isEmpty());
    }
}
