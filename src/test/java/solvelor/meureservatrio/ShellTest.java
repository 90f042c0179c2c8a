/*
 * Robolectric tests that drive the app's menu screen and the screens around it through their UI,
 * checking what the user sees (dialogs, toasts, lock icons, notifications, started intents) and
 * what is written to the data read back with TestSupport.read. Each test starts from
 * TestSupport.reset, a signed-out FirebaseAuth and no topic subscriptions, then usually launches
 * the menu with TestSupport.startMenu and acts through the helpers tap, nav and press. The helpers
 * read Robolectric's shared shadow state (latest dialog, latest toast, next started activity), so
 * each assertion must follow the action that produced it. State carried across launches within one
 * test lives in the "rate_this_app" and "prefs" SharedPreferences.
 */
package solvelor.meureservatrio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solvelor.meureservatrio.TestSupport.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.os.Looper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** The menu and the screens around it (survey, settings, info, contact, push messages). */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Store URI that both the limit dialog's "Baixar" and the reminder's PRO button must open; the
     * rate dialog opens the app's own package page instead.
     */
    private static final String STORE = "market://details?id=solvelor.hydro";
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, written with a long literal so
     * expressions like first - 3 * DAY are computed in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Application context used for SharedPreferences and for the expected string resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Reset comes first so the sign-in and topic clean-up below act on the shared state this
        // test will see.
        TestSupport.reset();
        // The sign-in and push stand-ins live for the whole run: start each test signed out, with no topics.
        Field user = FirebaseAuth.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(FirebaseAuth.getInstance(), null);
        // Unsubscribing from every current topic means topic assertions only see subscriptions
        // made during this test.
        for (String t : topics()) FirebaseMessaging.getInstance().unsubscribeFromTopic(t);
    }

    /**
     * Reads the subscriptions held by the messaging singleton at the moment of the call.
     */
    private static Set<String> topics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    /**
     * Depth-first search that returns the first TextView (buttons and toggles included) whose text
     * equals the label exactly; children are visited in order, so with duplicate labels the
     * earliest one wins, and null means no match.
     */
    private static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view labelled text, as a person would, and lets the replies arrive. */
    private static void tap(Activity a, String text) {
        // Searches only the activity's own window, so labels inside dialogs, which have their own
        // windows, are not found here.
        View v = byText(a.getWindow().getDecorView(), text);
        assertNotNull("no view labelled " + text, v);
        // performClick returns true only when a click listener is attached, so this also proves
        // the view is wired up.
        assertTrue(v.performClick());
        // Runs the work the click posted, such as database replies, before the caller asserts.
        TestSupport.idle();
    }

    /** Lets the drawer's slide run: the frames it needs come from drawing the window while time passes. */
    private static void settle(Activity a) {
        // An offscreen bitmap gives the decor view something to draw into, because the drawer's
        // animation advances only on draw passes.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // 40 steps of 50 ms advance the main looper by 2,000 ms in total, drawing after each step
        // so the slide can finish.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Picks a drawer item as the NavigationView hands it to the menu. */
    private static boolean nav(MenuActivity menu, int id) {
        // Looks the item up in the NavigationView's own menu and calls the listener directly, as
        // the view would on a tap.
        return menu.onNavigationItemSelected(((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().findItem(id));
    }

    /**
     * Gathers every stored report under "activities"; returns an empty list when nothing has been
     * recorded yet.
     */
    private static List<Map<?, ?>> reports() {
        List<Map<?, ?>> list = new ArrayList<>();
        Map<?, ?> all = (Map<?, ?>) TestSupport.read("activities");
        // The order of the list follows the map's iteration order, which assertLastReport treats
        // as the order in which reports were recorded.
        if (all != null) for (Object r : all.values()) list.add((Map<?, ?>) r);
        return list;
    }

    private static void assertLastReport(String action, String module) {
        List<Map<?, ?>> list = reports();
        // With no reports, get(-1) throws, so callers must expect at least one report.
        Map<?, ?> r = list.get(list.size() - 1);
        assertEquals(action, r.get("action"));
        assertEquals(module, r.get("module"));
        // Every report must carry the test device id, proving the report is tied to the device.
        assertEquals(TestSupport.DEVICE_ID, r.get("deviceId"));
    }

    private static void assertStarted(Activity from, Class<?> cls) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls check
        // successive starts in order, and a null means nothing more was started.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
    }

    private static void assertStartedStore(Activity from, String uri) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(uri, i.getDataString());
    }

    private static AlertDialog latestAlert() {
        // Returns null when no AlertDialog has been shown in this test, which lets tests assert
        // that a dialog did not appear.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int which) {
        // Clicks the button and then idles, so writes and starts triggered by the dialog are done
        // before the caller asserts.
        d.getButton(which).performClick();
        TestSupport.idle();
    }

    private static String title(Dialog d) {
        // Reads the title view itself rather than the title that was set on the builder, so a
        // title changed after the dialog is shown (as when the survey is sending) is seen.
        return ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    private SharedPreferences rate() {
        // The preferences that hold the rate dialog's state, including install_date.
        return app.getSharedPreferences("rate_this_app", Context.MODE_PRIVATE);
    }

    private static NotificationManager notifications(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the data payload of a push; goal is left out entirely when null, so the service sees
     * no goal key rather than an empty one.
     */
    private static void push(MessagingService s, String goal, String type) {
        Map<String, String> data = new HashMap<>();
        if (goal != null) data.put("goal", goal);
        data.put("title", "Novidade");
        data.put("message", "Texto <b>novo</b>");
        data.put("type", type);
        data.put("payload", "p1");
        // Fixed send time in milliseconds, which MessageReceiver formats as the message date.
        data.put("time", "1577934000000");
        s.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void startSignsInReadsTheCountsShowsTheLocksAndSubscribes() {
        // Server counts: fossa 0 and cisterna -2 are spent; dc 1 left; water 0; calha missing (counts as 3).
        TestSupport.putCount("fossa", 0);
        TestSupport.putCount("cisterna", -2);
        TestSupport.putCount("dc", 1);
        TestSupport.putCount("water", 0);
        MenuActivity menu = TestSupport.startMenu();

        // setUp signed out, so a user here shows that starting the menu signs in.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertLastReport("open_module", "menu");
        // A count of zero or below shows the tile's lock: fossa 0, cisterna -2 and water 0 are
        // locked, while dc 1 and a missing calha are not.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.lock_fos).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.lock_cis).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.lock_wat).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.lock_dc).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.lock_cal).getVisibility());
        // Starting the menu subscribes to both the "mkt" and "ceng" topics.
        assertTrue(topics().contains("mkt"));
        assertTrue(topics().contains("ceng"));
    }

    @Test
    public void freeTilesRecordTheirModuleAndOpenIt() {
        MenuActivity menu = TestSupport.startMenu();
        // Free tiles open their screen at once, with no reminder or count check, and record which
        // module was opened.
        tap(menu, "Reservatório");
        assertLastReport("open_module", "reservoir");
        assertStarted(menu, MainActivity.class);
        tap(menu, "Caixa de gordura");
        assertLastReport("open_module", "grease_trap");
        assertStarted(menu, GreaseTrapActivity.class);
        tap(menu, "Ramal de esgoto");
        assertLastReport("open_module", "tube");
        assertStarted(menu, TubeActivity.class);
    }

    @Test
    public void countedTilesWithCountsLeftRemindThenRecordAndOpen() {
        String[][] tiles = {
                {"Água fria", "water", "cold_water"}, {"Fossa séptica", "fossa", "fossa"},
                {"Calha", "calha", "calha"}, {"Cisterna", "cisterna", "cisterna"},
                {"Tubo de queda", "dc", "downcomer"}};
        Class<?>[] screens = {CouldWaterActivity.class, FossaActivity.class, CalhaActivity.class,
                CisternaActivity.class, DownComerActivity.class};
        // Every counted tile gets a count of 2, which is above zero, so each takes the reminder
        // path instead of the limit dialog.
        for (String[] t : tiles) TestSupport.putCount(t[1], 2);
        MenuActivity menu = TestSupport.startMenu();
        for (int i = 0; i < tiles.length; i++) {
            tap(menu, tiles[i][0]);
            // The waiting toast appears while the count is being read, before the reminder dialog.
            assertEquals("Por favor, aguarde...", ShadowToast.getTextOfLatestToast());
            AlertDialog d = latestAlert();
            assertEquals("Lembre-se...", shadowOf(d).getTitle().toString());
            // Only confirming the reminder records the module and starts its screen.
            press(d, DialogInterface.BUTTON_POSITIVE);
            assertLastReport("open_module", tiles[i][2]);
            assertStarted(menu, screens[i]);
        }
    }

    @Test
    public void theCountDecidesBetweenReminderLimitAndNothing() {
        MenuActivity menu = TestSupport.startMenu();
        int before = reports().size();

        // No record for the device: the tile opens nothing (and all locks stay hidden).
        tap(menu, "Fossa séptica");
        assertNull(latestAlert());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(before, reports().size());
        assertEquals(View.GONE, menu.findViewById(R.id.lock_fos).getVisibility());

        // Count 0: "Limite atingido", whose "Baixar" opens the PRO store page and records nothing.
        TestSupport.putCount("fossa", 0);
        tap(menu, "Fossa séptica");
        AlertDialog limit = latestAlert();
        assertEquals("Limite atingido", shadowOf(limit).getTitle().toString());
        assertEquals("Baixar", limit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The store start is the only effect, since the report count stays at its earlier value.
        press(limit, DialogInterface.BUTTON_POSITIVE);
        assertStartedStore(menu, STORE);
        assertEquals(before, reports().size());
        // Reading the zero count also shows the lock on the tile.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.lock_fos).getVisibility());

        // Count 1 on calha: the reminder's "Baixar versão PRO" records the download for calha.
        TestSupport.putCount("calha", 1);
        tap(menu, "Calha");
        AlertDialog reminder = latestAlert();
        // A new dialog must appear, so the calha tile did not just leave the earlier limit dialog
        // as the latest one.
        assertNotSame(limit, reminder);
        assertEquals("Baixar versão PRO", reminder.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(reminder, DialogInterface.BUTTON_NEGATIVE);
        assertLastReport("open_download_pro_version", "calha");
        assertStartedStore(menu, STORE);
        // The download button starts only the store page; the calha screen is not opened as well.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void drawerAndBottomItemsOpenTheirScreensAndTheDrawerFollowsHomeAndBack() {
        MenuActivity menu = TestSupport.startMenu();
        int[] items = {R.id.nav_data, R.id.nav_hire, R.id.nav_about, R.id.nav_settings, R.id.nav_privacy, R.id.nav_faq};
        Class<?>[] screens = {MyGroupsActivity.class, ContactEngineer.class, AboutActivity.class,
                SettingActivity.class, PrivacyActivity.class, FAQActivity.class};
        // items and screens are parallel arrays: item i must start screen i.
        for (int i = 0; i < items.length; i++) {
            assertTrue(nav(menu, items[i]));
            assertStarted(menu, screens[i]);
        }
        BottomNavigationView bnv = menu.findViewById(R.id.ml_bnv);
        int[] bottom = {R.id.bn_faq, R.id.bn_data, R.id.bn_info};
        Class<?>[] bottomScreens = {FAQActivity.class, MyGroupsActivity.class, AboutActivity.class};
        for (int i = 0; i < bottom.length; i++) {
            // The bottom bar's items are clicked as views, so they go through the bar's own
            // listener.
            assertTrue(bnv.findViewById(bottom[i]).performClick());
            assertStarted(menu, bottomScreens[i]);
        }

        DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
        // The home button opens the drawer instead of navigating up.
        assertTrue(menu.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // The drawer counts as open only once its slide has run, which needs the frames that
        // settle supplies.
        settle(menu);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The toggle listens to the drawer, so its icon has turned into the arrow.
        assertEquals(1f, menu.mDrawerToggle.getDrawerArrowDrawable().getProgress(), 0.001f);

        // The first back press closes the open drawer instead of finishing; only the second one
        // finishes the menu.
        menu.onBackPressed();
        settle(menu);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(menu.isFinishing());
        assertEquals(0f, menu.mDrawerToggle.getDrawerArrowDrawable().getProgress(), 0.001f);
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void rateDialogComesAtTheFifthLaunchAfterTwoDaysAndNoStopsIt() {
        // The first launch writes install_date, which the test then moves back in time.
        TestSupport.startMenu();
        // Days are moved back from the first launch's date, on the stand-in's own clock.
        long first = rate().getLong("install_date", 0);
        // commit writes synchronously, so the next startMenu sees an install date three days
        // earlier.
        rate().edit().putLong("install_date", first - 3 * DAY).commit();
        // Launches 2 to 4 are past two days but under five launches, so no rate dialog is shown.
        for (int launch = 2; launch <= 4; launch++) TestSupport.startMenu();
        assertNull(latestAlert());

        TestSupport.startMenu(); // 5th launch, 3 days on: 5 >= 5 and 3 >= 2
        AlertDialog d = latestAlert();
        assertNotNull(d);
        assertEquals(app.getString(R.string.title_rate), shadowOf(d).getTitle().toString());
        assertEquals(app.getString(R.string.desc_rate), shadowOf(d).getMessage().toString());
        assertEquals(app.getString(R.string.now_rate), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.no_rate), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(app.getString(R.string.late_rate), d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Choosing "no" stops the dialog for good: the next launch shows nothing new, so the
        // latest alert is still this one.
        press(d, DialogInterface.BUTTON_NEGATIVE);

        TestSupport.startMenu();
        assertSame(d, latestAlert());
    }

    @Test
    public void rateDialogWaitsForTwoDaysAndYesOpensTheStoreAndStopsIt() {
        TestSupport.startMenu();
        long first = rate().getLong("install_date", 0);
        // Two days minus one minute (172,800,000 - 60,000 ms) is just short, so even with five
        // launches the dialog stays away.
        rate().edit().putLong("install_date", first - 2 * DAY + 60_000).commit();
        for (int launch = 2; launch <= 5; launch++) TestSupport.startMenu();
        assertNull(latestAlert()); // 5 launches but a minute short of 2 days

        // Moving install_date one minute past two days makes the sixth launch show the dialog;
        // both the launch count and the elapsed time must meet their limits.
        rate().edit().putLong("install_date", first - 2 * DAY - 60_000).commit();
        MenuActivity menu = TestSupport.startMenu();
        AlertDialog d = latestAlert();
        assertNotNull(d);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // "Yes" opens the app's own store page, and the next launch shows no new dialog, so this
        // also stops it.
        assertStartedStore(menu, "market://details?id=solvelor.meureservatrio");

        TestSupport.startMenu();
        assertSame(d, latestAlert());
    }

    @Test
    public void surveyComesAtTheFifthStartAndAValidFormIsStoredOnce() {
        // Starts 1 to 4 show no dialog of any kind, as ShadowDialog tracks every dialog.
        for (int start = 1; start <= 4; start++) TestSupport.startMenu();
        assertNull(ShadowDialog.getLatestDialog());

        TestSupport.startMenu();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Bem-vindo ao Hydro!", title(d));
        // Roles sorted after the prompt: Ajudante, Armador, Carpinteiro, Eletricista, Encanador, Encarregado,
        // Engenheiro (7), ...; how: prompt, Facebook, Google Play (2), ...
        ((Spinner) d.findViewById(R.id.dw_spinner_degree)).setSelection(7);
        ((Spinner) d.findViewById(R.id.dw_spinner_how)).setSelection(2);
        ((EditText) d.findViewById(R.id.dw_email)).setText("ana@obra.com");
        ((EditText) d.findViewById(R.id.dw_suggestion)).setText("Mais normas");
        ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // While the write is pending, the dialog stays open with its title changed; idling lets
        // the write finish and the dialog close.
        assertEquals("Enviando informações...", title(d));
        TestSupport.idle();

        assertFalse(d.isShowing());
        assertEquals("Obrigado!", ShadowToast.getTextOfLatestToast());
        // The answers are stored under the device id, so each device has at most one survey
        // record.
        Map<?, ?> q = (Map<?, ?>) TestSupport.read("questionaries/" + TestSupport.DEVICE_ID);
        assertEquals("Engenheiro", q.get("degree"));
        assertEquals("Google Play", q.get("how"));
        assertEquals("ana@obra.com", q.get("email"));
        assertEquals("Mais normas", q.get("suggestion"));
        assertEquals(TestSupport.DEVICE_ID, q.get("deviceId"));
        // The stored record is marked as coming from the free version.
        assertEquals("free", q.get("version"));

        TestSupport.startMenu();
        // A sixth start shows no new dialog, so a survey that was sent is not asked again.
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void surveyKeepsTheDialogOnEachInvalidAnswer() {
        // Setting the start counter to 4 makes the next start the fifth, skipping four separate
        // launches.
        app.getSharedPreferences("prefs", 0).edit().putInt("run", 4).commit(); // as after four starts
        TestSupport.startMenu();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        Button send = d.getButton(DialogInterface.BUTTON_POSITIVE);
        Spinner degree = d.findViewById(R.id.dw_spinner_degree);
        Spinner how = d.findViewById(R.id.dw_spinner_how);
        EditText email = d.findViewById(R.id.dw_email);

        // The checks run in the order role, how, e-mail, and each click stops at the first one
        // that fails.
        send.performClick();
        assertEquals("Por favor, selecione a sua função.", ShadowToast.getTextOfLatestToast());
        // Index 1 is the first real option after the prompt at index 0.
        degree.setSelection(1);
        send.performClick();
        assertEquals("Por favor, selecione uma opção de como você conheceu o Hydro.", ShadowToast.getTextOfLatestToast());
        how.setSelection(1);
        // One address lacks a dot after the at sign and the other lacks the at sign; both are
        // rejected.
        for (String bad : new String[]{"ana@obra", "ana.obra.com"}) {
            // Resetting the toasts before each try makes sure the toast checked is a new one and
            // not the last try's identical text.
            ShadowToast.reset();
            email.setText(bad);
            send.performClick();
            assertEquals(bad, "Por favor, insira um e-mail válido.", ShadowToast.getTextOfLatestToast());
        }
        // Even after idling, the dialog stays open and nothing has been written.
        TestSupport.idle();
        assertTrue(d.isShowing());
        assertNull(TestSupport.read("questionaries"));

        // An empty e-mail is allowed.
        email.setText("");
        send.performClick();
        TestSupport.idle();
        assertEquals("", ((Map<?, ?>) TestSupport.read("questionaries/" + TestSupport.DEVICE_ID)).get("email"));
        assertFalse(d.isShowing());
    }

    @Test
    public void settingsTogglesSaveThePreferenceAndFollowTheTopic() {
        MenuActivity menu = TestSupport.startMenu();
        nav(menu, R.id.nav_settings);
        SettingActivity settings = TestSupport.follow(menu, SettingActivity.class);
        assertLastReport("open_module", "settings");
        SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
        ToggleButton ninfo = settings.findViewById(R.id.se_ninfo), upd = settings.findViewById(R.id.se_upd);
        // Both toggles start checked, and both topics are subscribed when the settings screen
        // opens.
        assertTrue(ninfo.isChecked() && upd.isChecked());
        assertTrue(topics().contains("ninfo") && topics().contains("upd"));

        // Each click flips the saved preference and the topic subscription together.
        ninfo.performClick();
        assertFalse(prefs.getBoolean("ninfo", true));
        assertFalse(topics().contains("ninfo"));
        upd.performClick();
        assertFalse(prefs.getBoolean("upd", true));
        assertFalse(topics().contains("upd"));
        ninfo.performClick();
        assertTrue(prefs.getBoolean("ninfo", false));
        assertTrue(topics().contains("ninfo"));

        // Opened again, the screen shows what was saved.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((ToggleButton) again.findViewById(R.id.se_ninfo)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.se_upd)).isChecked());
    }

    @Test
    public void aboutFaqAndPrivacyOpenAndRecordTheirVisit() {
        MenuActivity menu = TestSupport.startMenu();
        nav(menu, R.id.nav_about);
        TestSupport.follow(menu, AboutActivity.class);
        assertLastReport("open_module", "about");

        nav(menu, R.id.nav_faq);
        FAQActivity faq = TestSupport.follow(menu, FAQActivity.class);
        // For the FAQ only the action is checked, not the module name.
        assertEquals("open_module", reports().get(reports().size() - 1).get("action"));
        String text = ((TextView) faq.findViewById(R.id.faq_text)).getText().toString();
        assertTrue(text.startsWith("Quais os parâmetros adotados"));
        assertTrue(text.contains("NBR 8160/1999"));

        nav(menu, R.id.nav_privacy);
        PrivacyActivity privacy = TestSupport.follow(menu, PrivacyActivity.class);
        assertLastReport("open_module", "privacy_policy");
        assertEquals("https://www.freeprivacypolicy.com/privacy/view/d15459b1b4fb08ce6608a6f95e7b8ea2",
                shadowOf((WebView) privacy.findViewById(R.id.pl_webview)).getLastLoadedUrl());
    }

    @Test
    public void contactFormStoresTheRequestAndLeaves() {
        MenuActivity menu = TestSupport.startMenu();
        nav(menu, R.id.nav_hire);
        ContactEngineer ce = TestSupport.follow(menu, ContactEngineer.class);
        assertLastReport("open_module", "contact_engineer");
        type(ce, R.id.cel_name, "Ana Souza");
        type(ce, R.id.cel_email, "ana@obra.com");
        type(ce, R.id.cel_phone, "11987654321");
        type(ce, R.id.cel_details, "Projeto de casa");
        // Sending writes the request under a generated key, and the record repeats that key in its
        // "key" field.
        tap(ce, "Enviar");

        Map<?, ?> requests = (Map<?, ?>) TestSupport.read("requests");
        assertEquals(1, requests.size());
        Map.Entry<?, ?> e = requests.entrySet().iterator().next();
        Map<?, ?> r = (Map<?, ?>) e.getValue();
        assertEquals(e.getKey(), r.get("key"));
        assertEquals("Ana Souza", r.get("name"));
        assertEquals("ana@obra.com", r.get("email"));
        assertEquals("11987654321", r.get("phone"));
        assertEquals("Projeto de casa", r.get("details"));
        // New requests start out unanswered.
        assertEquals(false, r.get("answered"));
        // The progress bar is hidden again once the write completes.
        assertEquals(View.GONE, ce.findViewById(R.id.cel_pb).getVisibility());

        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Contato enviado", title(d));
        // Confirming the success dialog finishes the contact screen.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(ce.isFinishing());
    }

    @Test
    public void contactFormStopsAtEachCheckWithItsToastAndFocus() {
        // Built on its own, without the menu, since only the form checks are tested.
        ContactEngineer ce = Robolectric.buildActivity(ContactEngineer.class).setup().get();
        TestSupport.idle();
        // {field, text that fails its check, text that passes}; checked in this order.
        Object[][] checks = {
                {R.id.cel_name, "AnaSouza", "Ana Souza", "Por favor, insira o seu nome completo."},
                {R.id.cel_email, "ana@obra", "ana@obra.com", "Por favor, insira o seu e-mail."},
                {R.id.cel_phone, "1234567", "12345678", "Por favor, insira um telefone válido."},
                {R.id.cel_details, "casa", "uma casa", "Por favor, insira maiores detalhes."}};
        // Each row puts in a failing value, checks the toast and that focus moved to that field,
        // then puts in a passing value so only the next row's check can fail; for example, a
        // 7-digit phone fails and an 8-digit one passes.
        for (Object[] c : checks) {
            int id = (Integer) c[0];
            type(ce, id, (String) c[1]);
            // The send handler is called directly with a null view.
            ce.openmail(null);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertTrue(ce.findViewById(id).isFocused());
            type(ce, id, (String) c[2]);
        }
        // No request is written while any check fails; once all pass, a single call writes it.
        assertNull(TestSupport.read("requests"));
        ce.openmail(null);
        TestSupport.idle();
        assertNotNull(TestSupport.read("requests"));
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheMenuAndTheMessage() throws Exception {
        // setupService creates the service and runs its onCreate before any message is handled.
        MessagingService service = Robolectric.setupService(MessagingService.class);
        push(service, null, "ninfo");

        // The notification is posted with its message type as the tag and 1 as the id.
        Notification n = shadowOf(notifications(service)).getNotification("ninfo", 1);
        assertNotNull(n);
        assertEquals("Novidade", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The HTML in the message is turned into plain text, so the bold tags disappear from both
        // the short and the expanded text.
        assertEquals("Texto novo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Texto novo", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        PendingIntent pi = n.contentIntent;
        assertTrue(shadowOf(pi).isActivityIntent());
        Intent[] intents = shadowOf(pi).getSavedIntents();
        // Two intents: the menu sits under the message screen, so backing out of the message lands
        // on the menu.
        assertEquals(2, intents.length);
        assertEquals(MenuActivity.class.getName(), intents[0].getComponent().getClassName());
        assertEquals(MessageReceiver.class.getName(), intents[1].getComponent().getClassName());

        TimeZone zone = TimeZone.getDefault();
        // Fixing the zone at UTC makes the formatted date independent of the machine; finally
        // restores it so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            MessageReceiver mr = Robolectric.buildActivity(MessageReceiver.class, intents[1]).setup().get();
            assertEquals("Novidade", ((TextView) mr.findViewById(R.id.mr_title)).getText().toString());
            assertEquals("Texto novo", ((TextView) mr.findViewById(R.id.mr_message)).getText().toString());
            // 1577934000000 ms = 1577836800 s (2020-01-01 00:00 UTC) + 86400 + 3*3600
            assertEquals("02/01/2020 03:00", ((TextView) mr.findViewById(R.id.mr_date)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }

        // A message of another type gets an intent of its own, and opening one leaves the other
        push(service, null, "upd");
        PendingIntent upd = shadowOf(notifications(service)).getNotification("upd", 1).contentIntent;
        // Each notification's intent keeps its own type extra; posting "upd" did not overwrite the
        // extras of the "ninfo" intent.
        assertEquals("upd", shadowOf(upd).getSavedIntents()[1].getStringExtra("type"));
        assertEquals("ninfo", shadowOf(pi).getSavedIntents()[1].getStringExtra("type"));
        pi.send();
        // Sending one notification's intent leaves the other notification's intent usable.
        assertFalse(shadowOf(upd).isCanceled());
    }

    @Test
    public void pushSkipsProMessagesAndTypesSwitchedOffInSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((ToggleButton) settings.findViewById(R.id.se_upd)).performClick(); // updates off
        MessagingService service = Robolectric.setupService(MessagingService.class);

        // A message whose goal is the PRO version is skipped, and so is an "upd" message while
        // updates are off, so nothing is posted.
        push(service, "Hydro PRO", "ninfo");
        push(service, null, "upd");
        assertEquals(0, shadowOf(notifications(service)).size());

        // A goal matching this version, of a type still switched on, produces exactly one
        // notification.
        push(service, "Hydro", "ninfo");
        assertEquals(1, shadowOf(notifications(service)).size());
        assertNotNull(shadowOf(notifications(service)).getNotification("ninfo", 1));
    }
}
