/*
 * Exercises the reservoir-sizing flow under Robolectric: the input form, the result screen with
 * commercial tanks, concrete dimensions and material quantities, the settings screen, the advanced
 * report, and the share and save actions. Some tests enter through the menu tile, fill the form,
 * tap "Calcular" and follow the started intent. Others build the result screen straight from the
 * intent extras the form sends, which skips the form's checks. After each UI action the main
 * looper is idled, because screens post their updates instead of applying them at once. Settings
 * go through a serialized map in the app's "SETTINGS" directory, and saved projects are read back
 * from the "blueprints" data file.
 */
package solvelor.meureservatrio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solvelor.meureservatrio.TestSupport.readObject;
import static solvelor.meureservatrio.TestSupport.text;
import static solvelor.meureservatrio.TestSupport.type;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import io.github.kexanie.library.MathView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reservoir sizing from the menu's Reservatório tile (MainActivity, result, settings). */
@RunWith(RobolectricTestRunner.class)
public class ReservoirTest {
    private static final String APT = "Apartamentos";          // 200 l/dia
    private static final String RES = "Residência de padrão médio"; // 200 l/dia
    /**
     * Text before a commercial tank's capacity on the result screen; the tests append the whole
     * number of litres and "L", as in TANK + "2000L".
     */
    private static final String TANK = "Caixa D`Água - CAP.: ";
    /**
     * Text before a concrete reservoir's capacity, which is printed as a double, as in "20000.0L".
     */
    private static final String CONCRETE = "Reservatório em concreto armado - CAP.: ";
    /**
     * Upper concrete reservoir fields a to f, in the order the tests list their expected texts.
     */
    private static final int[] SUP = {R.id.arrl_tvc_a, R.id.arrl_tvc_b, R.id.arrl_tvc_c, R.id.arrl_tvc_d,
            R.id.arrl_tvc_e, R.id.arrl_tvc_f};
    /**
     * Same six fields for the lower concrete reservoir, shown only when the volume is split.
     */
    private static final int[] INF = {R.id.arrl_tvci_a, R.id.arrl_tvci_b, R.id.arrl_tvci_c, R.id.arrl_tvci_d,
            R.id.arrl_tvci_e, R.id.arrl_tvci_f};
    /**
     * Dimension lines A to E of the upper commercial tank.
     */
    private static final int[] TANK_SUP = {R.id.actm_tv_a, R.id.actm_tv_b, R.id.actm_tv_c, R.id.actm_tv_d, R.id.actm_tv_e};
    private static final int[] TANK_INF = {R.id.actm_tvi_a, R.id.actm_tvi_b, R.id.actm_tvi_c, R.id.actm_tvi_d,
            R.id.actm_tvi_e};
    /**
     * Settings fields in screen order: percentage for the lower reservoir, the height limit saved
     * as "all_height", and days of storage. The order is fixed by the file holding 0.5 and 4.0
     * showing as "50.0" and "4.0".
     */
    private static final int[] SET = {R.id.setres_porcentagem, R.id.setres_bomb, R.id.setres_days};
    /**
     * Upper material quantities in order: concrete volume, steel, cement bags, sand, gravel,
     * water.
     */
    private static final int[] QQ = {R.id.qq_i1, R.id.qq_i2, R.id.qq_i3, R.id.qq_i4, R.id.qq_i5, R.id.qq_i6};
    private static final int[] QQ_INF = {R.id.qq_iinf1, R.id.qq_iinf2, R.id.qq_iinf3, R.id.qq_iinf4, R.id.qq_iinf5,
            R.id.qq_iinf6};

    private Application app;

    @Before
    public void setUp() {
        // Runs the shared reset before each test, so checks on stored files and recorded
        // activities start from the state it leaves.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private static void settle() {
        // Advances the main looper clock by 50 ms, running posted work and short delays. The
        // report's longer delay needs its own idleFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void assertTexts(Activity a, int[] ids, String... expected) {
        // Walks the expected values, not the ids, so passing fewer texts than ids checks only a
        // prefix of the fields.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(a, ids[i]));
        }
    }

    private static void assertVis(Activity a, int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, a.findViewById(id).getVisibility());
        }
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) {
            // The whole text is the failure message, so a miss shows what the screen actually
            // held.
            assertTrue(text, text.contains(part));
        }
    }

    /** Taps the view labelled so (or its clickable parent). */
    private static void tap(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case, so
        // candidates are filtered to an exact match below.
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (label.contentEquals(((TextView) v).getText())) {
                // A non-clickable label passes the click to its direct parent only; no further
                // ancestor is tried.
                View target = v.isClickable() ? v : (View) v.getParent();
                // performClick returns true only when a click listener ran, so a label with no
                // handler on it or its parent fails here.
                assertTrue(target.performClick());
                settle();
                return;
            }
        }
        // Reached when no view's text equals the label exactly.
        throw new AssertionError("no view labelled " + label);
    }

    private static MainActivity openForm() {
        MenuActivity menu = TestSupport.startMenu();
        // Calls the tile's click handler directly with a null view, then follows the intent it
        // started into the form.
        menu.callReservoirScreen(null);
        MainActivity main = TestSupport.follow(menu, MainActivity.class);
        settle();
        return main;
    }

    private static void choose(MainActivity main, String building) {
        Spinner sp = main.findViewById(R.id.actm_sp_residence);
        // Searches the adapter by equality. Index 0 is the placeholder "Selecione a edificação",
        // which can also be chosen this way.
        for (int i = 0; i < sp.getAdapter().getCount(); i++) {
            if (building.equals(sp.getAdapter().getItem(i))) {
                sp.setSelection(i);
                settle();
                return;
            }
        }
        // The failure message is the building name that was not found.
        throw new AssertionError(building);
    }

    private static void fill(MainActivity main, String building, String amount, String units, String height) {
        // The building is chosen first, because changing the selection clears the amount and
        // height fields; typing first would be wiped out.
        choose(main, building);
        type(main, R.id.actm_sp_ammount, amount);
        type(main, R.id.actm_et_qtdund, units);
        type(main, R.id.actm_et_height, height);
    }

    /** Menu tile -> form -> "Calcular" -> result screen. */
    private static ReservoirResultActivity calculate(String building, String amount, String units, String height) {
        MainActivity main = openForm();
        fill(main, building, amount, units, height);
        tap(main, "Calcular");
        return TestSupport.follow(main, ReservoirResultActivity.class);
    }

    /** The result screen started with the extras MainActivity gives it (for the rules). */
    private static ReservoirResultActivity result(String building, double amount, double height, int units) {
        // The extras use the same keys and types the form sends, checked in the first test:
        // doubles for amount and height, an int for units.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReservoirResultActivity.class);
        intent.putExtra("selected_building_type", building);
        intent.putExtra("quantity", amount);
        intent.putExtra("reservoir_altitude", height);
        intent.putExtra("undqtd", units);
        // setup() drives create, start and resume, so the screen has computed its results before
        // the first check.
        ReservoirResultActivity r = Robolectric.buildActivity(ReservoirResultActivity.class, intent).setup().get();
        settle();
        return r;
    }

    private File settingsFile() {
        // Same private directory and file name the settings screen writes, so files written here
        // are what both screens read at start.
        return new File(app.getDir("SETTINGS", 0), "RESERVOIRS");
    }

    private void writeSettings(Map<String, Double> map) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(settingsFile()))) {
            // Serializes a HashMap copy with Java object serialization, the format readObject
            // reads back from this file in the settings test.
            out.writeObject(new HashMap<>(map));
        }
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int button, String toast) {
        // Compares against the most recent toast, so a click that shows none leaves an earlier
        // toast's text to be compared.
        d.getButton(button).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static Intent awaitStarted(Activity a) throws InterruptedException {
        // Each round pairs a real 20 ms sleep with 100 ms of looper time, so work finishing off
        // the main thread can post back and start the chooser. It gives up after 100 rounds.
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("nothing started");
    }

    private static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void formListsTypesAsksTheQuantityAndOpensTheResult() {
        MainActivity main = openForm();
        Spinner sp = main.findViewById(R.id.actm_sp_residence);
        // One placeholder plus 30 building types.
        assertEquals(31, sp.getAdapter().getCount());
        assertEquals("Selecione a edificação", sp.getAdapter().getItem(0));
        List<String> types = new ArrayList<>();
        for (int i = 1; i < 31; i++) {
            types.add((String) sp.getAdapter().getItem(i));
        }
        List<String> sorted = new ArrayList<>(types);
        Collections.sort(sorted);
        // The 30 types must already be in String natural order, which compares UTF-16 code units,
        // so accented letters are not folded.
        assertEquals(sorted, types);
        // The amount row stays hidden until a real building type is selected.
        assertVis(main, View.GONE, R.id.actm_ll_amount);

        // Filled before choosing a type, to show that the selection empties these fields.
        type(main, R.id.actm_sp_ammount, "9");
        type(main, R.id.actm_et_height, "9");
        choose(main, "Cavalariças");
        assertVis(main, View.VISIBLE, R.id.actm_ll_amount);
        // The amount prompt follows the chosen type, here asking for horses.
        assertEquals("Insira a quantidade de cavalos:", text(main, R.id.actm_tv_ammount));
        assertEquals("Quantidade de Cavalariças:", text(main, R.id.actm_tv_desc_qtd));
        assertEquals("", text(main, R.id.actm_sp_ammount));
        assertEquals("", text(main, R.id.actm_et_height));
        // Going back to the placeholder hides the amount row again.
        choose(main, "Selecione a edificação");
        assertVis(main, View.GONE, R.id.actm_ll_amount);

        fill(main, APT, "4", "2", "3.5");
        tap(main, "Calcular");
        ReservoirResultActivity r = TestSupport.follow(main, ReservoirResultActivity.class);
        Bundle extras = r.getIntent().getExtras();
        assertEquals(APT, extras.getString("selected_building_type"));
        // The typed strings reach the result as parsed numbers: "4" and "3.5" as doubles, "2" as
        // an int.
        assertEquals(4.0, extras.getDouble("quantity"), 0);
        assertEquals(3.5, extras.getDouble("reservoir_altitude"), 0);
        assertEquals(2, extras.getInt("undqtd"));

        // The menu recorded open_module/reservoir; the form records calculate/reservoir.
        Map<?, ?> activities = (Map<?, ?>) TestSupport.read("activities");
        // Each recorded activity is a map; only its values are checked, for both "calculate" and
        // "reservoir", whatever keys hold them.
        assertTrue(activities.toString(), activities.values().stream().anyMatch(
                o -> ((Map<?, ?>) o).containsValue("calculate") && ((Map<?, ?>) o).containsValue("reservoir")));
    }

    @Test
    public void resultShowsTanksConcreteAndMaterialsForOneAndTwoTanks() {
        // Small: 200 l/dia x 4 x 2 days x 1 = 1600 L at 3 m (<= 6 m): upper only, smallest fit 2000 L.
        ReservoirResultActivity r = calculate(APT, "4", "1", "3");
        // Per-capita consumption is printed as a double with its unit.
        assertEquals("200.0 l/dia", text(r, R.id.actm_tv_consumption));
        assertEquals(APT, text(r, R.id.actm_tv_type_residence));
        // Population is amount times units, 4 x 1 = 4.0.
        assertEquals("4.0", text(r, R.id.actm_tv_population));
        assertVis(r, View.VISIBLE, R.id.actm_tl_result);
        assertEquals(TANK + "2000L", text(r, R.id.actm_tv_superior_reservoir));
        assertTexts(r, TANK_SUP, "A = 1.1m", "B = 0.9m", "C = 1.89m", "D = 1.88m", "E = 1.55m");
        // At 3 m the lower tank label, the lower concrete group and the lower material group all
        // stay hidden.
        assertVis(r, View.GONE, R.id.actm_tv_label_inferior, R.id.actm_ll_ir_con, R.id.arrl_qtd_inferior);
        // Concrete: a=1, b=1.2, e=1.6/1.2=1.333, c=1.2+2x0.2, d=1+2x0.2, f=0.03+0.10+0.10+0.15+1.333
        assertTexts(r, SUP, "1.00", "1.20", "1.60", "1.40", "1.33", "1.71");
        // e=1.33 -> walls 2x0.2x1.63x1 + 2x0.2x1.63x1.6 = 1.6952, slabs 1.6x1.4x(0.15+0.10) = 0.56,
        // V = 2.2552 m3: steel 80V = 180.42, cement 317V/50 = 14.3, sand 623V/18 = 78.1 (1.4 m3),
        // gravel 579V/18 = 72.5 (1.3 m3), water 184V/18 = 23.1 (415 l).
        assertTexts(r, QQ, "2.26 m³", "180.42 kg", "14 saco(s) de 50kg", "78 latas (1.4 m³)",
                "73 latas (1.3 m³)", "23 latas (415 l)");

        // Large: 200 x 5 x 2 x 3 = 6000 L at 10 m (> 6 m): lower 60 % = 3600 L -> 5000 L,
        // upper 2400 L -> 3000 L.
        r = calculate(RES, "5", "3", "10");
        // Population here is 5 x 3 = 15.0.
        assertEquals("15.0", text(r, R.id.actm_tv_population));
        assertEquals(TANK + "3000L", text(r, R.id.actm_tv_superior_reservoir));
        assertTexts(r, TANK_SUP, "A = 1.49m", "B = 1.21m", "C = 2.28m", "D = 2.22m", "E = 1.72m");
        assertVis(r, View.VISIBLE, R.id.actm_tv_label_inferior);
        assertEquals(TANK + "5000L", text(r, R.id.actm_tv_inferior_reservoir));
        assertTexts(r, TANK_INF, "A = 2.0m", "B = 1.63m", "C = 2.45m", "D = 2.37m", "E = 1.85m");
        // Upper e = 2.4/1.2 = 2.00, f = 0.38+2; lower e = 3.6/1.2 = 3.00, f = 0.38+3.
        assertTexts(r, SUP, "1.00", "1.20", "1.60", "1.40", "2.00", "2.38");
        assertTexts(r, INF, "1.00", "1.20", "1.60", "1.40", "3.00", "3.38");
        // Upper V = 0.4x2.3x(1+1.6) + 0.56 = 2.952; lower V = 0.4x3.3x2.6 + 0.56 = 3.992.
        assertTexts(r, QQ, "2.95 m³", "236.16 kg", "19 saco(s) de 50kg", "102 latas (1.8 m³)",
                "95 latas (1.7 m³)", "30 latas (543 l)");
        // The lower material group appears once the volume is split between two reservoirs.
        assertVis(r, View.VISIBLE, R.id.arrl_qtd_inferior);
        assertTexts(r, QQ_INF, "3.99 m³", "319.36 kg", "25 saco(s) de 50kg", "138 latas (2.5 m³)",
                "128 latas (2.3 m³)", "41 latas (735 l)");
    }

    @Test
    public void editingConcreteDimensionsKeepsTheVolumeAndRecomputesMaterials() {
        ReservoirResultActivity r = calculate(RES, "5", "3", "10"); // upper 2.4 m3, lower 3.6 m3
        // Only a is changed; b stays 1.20 and e is solved from the unchanged 2.4 m³, so the volume
        // is kept.
        type(r, R.id.arrl_tvc_a, "2");
        // e = 2.4/(2x1.2) = 1.00, d = 2+0.4, f = 0.38+1; V = 0.4x1.3x(2+1.6) + 1.6x2.4x0.25 = 2.832
        assertTexts(r, SUP, "2", "1.20", "1.60", "2.40", "1.00", "1.38");
        assertEquals("2.83 m³", text(r, R.id.qq_i1));
        assertEquals("226.56 kg", text(r, R.id.qq_i2));

        type(r, R.id.arrl_tvci_a, "2");
        // ei = 3.6/(2x1.2) = 1.50, fi = 0.38+1.5; V = 0.4x1.8x3.6 + 0.96 = 3.552
        assertTexts(r, INF, "2", "1.20", "1.60", "2.40", "1.50", "1.88");
        assertEquals("3.55 m³", text(r, R.id.qq_iinf1));
        assertEquals("284.16 kg", text(r, R.id.qq_iinf2));
        // Editing the lower reservoir leaves the upper materials at their earlier 2.83 m³.
        assertEquals("2.83 m³", text(r, R.id.qq_i1));
    }

    @Test
    public void reportHeaderShowsAndHidesTheFormulas() {
        ReservoirResultActivity r = calculate(RES, "5", "3", "10");
        MathView report = r.findViewById(R.id.arrl_report);
        ImageView arrow = r.findViewById(R.id.arrl_arrow);
        // The calculation report starts collapsed.
        assertEquals(View.GONE, report.getVisibility());

        tap(r, "Memorial de cálculo detalhado");
        // The first tap shows the progress bar and turns the arrow up before the report appears.
        assertVis(r, View.VISIBLE, R.id.pb);
        assertEquals(android.R.drawable.arrow_up_float, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        // Two seconds of looper time, well past settle's 50 ms, let the delayed rendering finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, report.getVisibility());
        assertVis(r, View.GONE, R.id.pb);
        // Fragments carry MathJax \( \) delimiters, with backslashes doubled in Java. They check
        // the consumption, 2 days, the 6000 L total, the 60 % split and the 3600 L and 2400 L
        // parts.
        assertHas(report.getText(), "Para " + RES + ", tem-se", "\\(C = 200.0 l/dia \\)", "Considerando-se 2.0 dias",
                "\\(V_{total} = 2.0\\times 200.0\\times 5.0\\times 3 = 6000.0 l \\)", "60.0%",
                "\\(V_{inf} = 0.6 \\times 6000.0 = 3600.0 l \\)",
                "V_{total} - V_{inferior} = 6000.0 - 3600.0 = 2400.0 l \\) </p>");

        tap(r, "Memorial de cálculo detalhado");
        // Collapsing also empties the report text and turns the arrow back down.
        assertEquals(View.GONE, report.getVisibility());
        assertEquals("", report.getText());
        assertEquals(android.R.drawable.arrow_down_float, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsAreShownSavedUsedAndRestored() throws Exception {
        MainActivity main = openForm();
        // The settings screen opens from the form's options menu.
        shadowOf(main).clickMenuItem(R.id.rr_redefine);
        SettingResActivity s = TestSupport.follow(main, SettingResActivity.class);
        // Defaults are 60 %, 6 m and 2 days.
        assertTexts(s, SET, "60.0", "6.0", "2.0");
        type(s, R.id.setres_porcentagem, "40");
        type(s, R.id.setres_bomb, "3");
        type(s, R.id.setres_days, "3");
        tap(s, "Salvar");
        assertEquals("Alterações realizadas com sucesso.", lastToast());
        // Saving shows a toast and closes the settings screen.
        assertTrue(s.isFinishing());
        Map<?, ?> saved = (Map<?, ?>) readObject(settingsFile());
        // The percentage is typed as 40 and stored as a fraction; the tolerance allows for 40 /
        // 100 not being exact in binary.
        assertEquals(0.4, (Double) saved.get("percentage"), 1e-12);
        assertEquals(3.0, saved.get("all_height"));
        assertEquals(3.0, saved.get("days"));

        // 200 x 5 x 3 days x 1 = 3000 L at 4 m (> 3 m): lower 40 % = 1200 L -> 1500 L, upper 1800 L -> 2000 L.
        fill(main, APT, "5", "1", "4");
        tap(main, "Calcular");
        ReservoirResultActivity r = TestSupport.follow(main, ReservoirResultActivity.class);
        assertEquals(TANK + "2000L", text(r, R.id.actm_tv_superior_reservoir));
        assertEquals(TANK + "1500L", text(r, R.id.actm_tv_inferior_reservoir));
        // Default thicknesses and spacing still apply: e = 1.8/1.2, f = 0.38+1.5; ei = 1.2/1.2, fi = 0.38+1.
        assertTexts(r, SUP, "1.00", "1.20", "1.60", "1.40", "1.50", "1.88");
        assertTexts(r, INF, "1.00", "1.20", "1.60", "1.40", "1.00", "1.38");
        // The report follows the saved days and percentage.
        assertHas(((MathView) r.findViewById(R.id.arrl_report)).getText(), "Considerando-se 3.0 dias", "40.0%");

        shadowOf(main).clickMenuItem(R.id.rr_redefine);
        s = TestSupport.follow(main, SettingResActivity.class);
        assertTexts(s, SET, "40.0", "3.0", "3.0");
        // Restoring defaults only refills the fields: the screen stays open and the file still
        // holds the saved 3 days.
        tap(s, "Restaurar padrão");
        assertTexts(s, SET, "60.0", "6.0", "2.0");
        assertFalse(s.isFinishing());
        assertEquals(3.0, ((Map<?, ?>) readObject(settingsFile())).get("days"));
    }

    @Test
    public void shareWritesThePngAndOpensTheChooser() throws Exception {
        ReservoirResultActivity r = calculate(APT, "4", "1", "3");
        // Storage permissions are granted up front, so sharing proceeds without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(r).clickMenuItem(R.id.rr_share);
        assertSharedPng(awaitStarted(r));
    }

    private static void assertSharedPng(Intent chooser) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent titled "Dimensionamento".
        assertEquals("Dimensionamento", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The image is written under the external storage "Screenshots" folder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Screenshots"), png.getParentFile());
        assertTrue(png.getName().endsWith(".png"));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(head));
        }
        // The first four bytes must be the PNG file signature, proving an image was actually
        // written.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    @Test
    public void saveUnderANewClient() throws Exception {
        ReservoirResultActivity r = calculate(APT, "4", "1", "3");
        // Saving opens a dialog that asks for a client and a project title.
        shadowOf(r).clickMenuItem(R.id.rr_save);
        AlertDialog save = latestDialog();
        assertTrue(save.isShowing());
        Spinner clients = save.findViewById(R.id.dsr_spinner_group);
        // Before any client exists the spinner holds a single non-client entry; the client added
        // below becomes index 1.
        assertEquals(1, clients.getAdapter().getCount());
        // Confirming with no client picked is refused with a toast.
        press(save, AlertDialog.BUTTON_POSITIVE, "Por favor, selecione um cliente.");

        // This button hides the save dialog and opens the add-client dialog.
        save.findViewById(R.id.dsr_btm).performClick();
        assertFalse(save.isShowing());
        AlertDialog add = latestDialog();
        // An empty client name is refused.
        press(add, AlertDialog.BUTTON_POSITIVE, "Por favor, insira o nome do cliente.");
        ((EditText) add.findViewById(R.id.dag_group_title)).setText("Ana");
        ((EditText) add.findViewById(R.id.dag_group_tel)).setText("3199");
        ((DatePicker) add.findViewById(R.id.dag_group_date)).updateDate(2023, 4, 20);
        press(add, AlertDialog.BUTTON_POSITIVE, "Cliente adicionado com sucesso!");
        // A successful add closes the add dialog, shows the save dialog again and appends the
        // client to the spinner.
        assertTrue(!add.isShowing() && save.isShowing());
        assertEquals(2, clients.getAdapter().getCount());
        assertEquals("Ana", clients.getAdapter().getItem(1));

        save.findViewById(R.id.dsr_btm).performClick();
        add = latestDialog();
        ((EditText) add.findViewById(R.id.dag_group_title)).setText("Ana");
        // A duplicate name is refused and the add dialog stays open.
        press(add, AlertDialog.BUTTON_POSITIVE, "Já existe um cliente com este nome. Por favor, insira um nome diferente.");
        assertTrue(add.isShowing());
        // Cancelling the add dialog returns to the save dialog.
        add.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(save.isShowing());

        clients.setSelection(1);
        // With a client picked, the project title is checked next.
        press(save, AlertDialog.BUTTON_POSITIVE, "Por favor, insira um título do projeto.");
        ((EditText) save.findViewById(R.id.dsr_title)).setText("Casa da Ana");
        press(save, AlertDialog.BUTTON_POSITIVE, "Projeto salvo com sucesso!");
        assertFalse(save.isShowing());

        // Blueprints map each client name to a map holding "$info" and one entry per saved
        // project.
        Map<?, ?> blueprints = (Map<?, ?>) readObject(TestSupport.dataFile("blueprints"));
        assertEquals(1, blueprints.size());
        Map<?, ?> ana = (Map<?, ?>) blueprints.get("Ana");
        assertEquals(2, ana.size());
        List<?> info = (List<?>) ana.get("$info");
        // "$info" holds the phone first, then the chosen date as epoch milliseconds in a String.
        assertEquals("3199", info.get(0));
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(Long.parseLong((String) info.get(1)));
        assertEquals("2023-4-20", picked.get(Calendar.YEAR) + "-" + picked.get(Calendar.MONTH) + "-"
                + picked.get(Calendar.DAY_OF_MONTH));
        // Removing "$info" leaves the saved project as the only value.
        ana.remove("$info");
        List<?> rec = (List<?>) ana.values().iterator().next();
        // Index 2 is the save time in the form dd/MM/yyyy, HH:mm.
        assertTrue(((String) rec.get(2)).matches("\\d\\d/\\d\\d/\\d{4}, \\d\\d:\\d\\d"));
        // A record holds title, "res", the save time, building, amount, height and units, all as
        // strings.
        assertEquals(Arrays.asList("Casa da Ana", "res", rec.get(2), APT, "4.0", "3.0", "1"), rec);
    }

    @Test
    public void formRejectsEachInvalidInputInOrder() {
        MainActivity main = openForm();
        // Rows follow the form's check order: each keeps the earlier fields valid and breaks one
        // more, so its toast is the first failure reached. Decimals count as invalid for amount
        // and units.
        String[][] cases = {
                // building, amount, units, height, toast
                {null, "4", "1", "3", "Por favor, selecione uma categoria de edificação."},
                {APT, "", "1", "3", "Por favor, insira os dados corretamente."},
                {APT, "2.5", "1", "3", "Por favor, insira uma quantidade válida."},
                {APT, "4", "", "3", "Por favor, insira uma quantidade de unidades válida."},
                {APT, "4", "1.5", "3", "Por favor, insira uma quantidade de unidades válida."},
                {APT, "4", "1", "", "Por favor, insira a altura do reservatório em relação à rua."},
                {APT, "4", "1", "abc", "Por favor, insira uma altura de reservatório válida."},
        };
        for (String[] c : cases) {
            // The first row runs on the freshly opened form, so the placeholder is still selected.
            if (c[0] != null) {
                choose(main, c[0]);
            }
            type(main, R.id.actm_sp_ammount, c[1]);
            type(main, R.id.actm_et_qtdund, c[2]);
            type(main, R.id.actm_et_height, c[3]);
            // Clears older toasts so a stale message cannot satisfy the check.
            ShadowToast.reset();
            tap(main, "Calcular");
            assertEquals(c[4], lastToast());
            // A rejected form must not start the result screen.
            assertNull(c[4], shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void tankChoiceTakesTheSmallestFitAndFallsBackToConcrete() {
        // 200 x 5 x 2 = 2000 L exactly at 6 m (not above the 6 m limit): the 2000 L tank, no lower tank.
        ReservoirResultActivity r = result(APT, 5, 6, 1);
        assertEquals(TANK + "2000L", text(r, R.id.actm_tv_superior_reservoir));
        assertVis(r, View.GONE, R.id.actm_tv_label_inferior);
        // Same 2000 L at 6.5 m: lower 1200 L -> 1500 L, upper 800 L -> 1000 L.
        r = result(APT, 5, 6.5, 1);
        assertEquals(TANK + "1000L", text(r, R.id.actm_tv_superior_reservoir));
        assertEquals(TANK + "1500L", text(r, R.id.actm_tv_inferior_reservoir));
        assertVis(r, View.VISIBLE, R.id.actm_tv_label_inferior);
        // 200 x 50 x 2 = 20000 L > 15000 L: concrete only, no commercial dimensions.
        r = result(APT, 50, 3, 1);
        assertEquals(CONCRETE + "20000.0L", text(r, R.id.actm_tv_superior_reservoir));
        // Concrete capacities hide the commercial dimension group.
        assertVis(r, View.GONE, R.id.actm_ll_pm, R.id.actm_tv_label_inferior);
        // 40000 L at 10 m: lower 24000 L and upper 16000 L, both concrete.
        r = result(APT, 50, 10, 2);
        assertEquals(CONCRETE + "16000.0L", text(r, R.id.actm_tv_superior_reservoir));
        assertEquals(CONCRETE + "24000.0L", text(r, R.id.actm_tv_inferior_reservoir));
        assertVis(r, View.GONE, R.id.actm_ll_pm);
        assertVis(r, View.VISIBLE, R.id.actm_tv_label_inferior);
    }

    @Test
    public void concreteRecomputationForEachEditedSide() {
        ReservoirResultActivity r = result(RES, 5, 10, 3); // upper 2.4 m3, lower 3.6 m3, a=1 b=1.2
        type(r, R.id.arrl_tvc_b, "0.5"); // e = 2.4/(1x0.5) = 4.80, c = 0.5+0.4, f = 0.38+4.8
        assertTexts(r, SUP, "1.00", "0.5", "0.90", "1.40", "4.80", "5.18");
        // e is now typed, so a side is solved instead. With a >= b, b takes 2.4 / (1 x 2).
        type(r, R.id.arrl_tvc_e, "2"); // a >= b: b = 2.4/(1x2) = 1.20
        assertTexts(r, SUP, "1.00", "1.20", "1.60", "1.40", "2", "2.38");
        type(r, R.id.arrl_tvc_e, "4"); // a < b: a = 2.4/(1.2x4) = 0.50, d = 0.9
        assertTexts(r, SUP, "0.50", "1.20", "1.60", "0.90", "4", "4.38");
        // Zero and empty values are refused with a toast, and the fields keep their last valid
        // values, as a still at 0.50 shows.
        for (String bad : new String[]{"0", ""}) {
            ShadowToast.reset();
            type(r, R.id.arrl_tvc_e, bad);
            assertEquals("Por favor, insira dimensões válidas.", lastToast());
            assertEquals("0.50", text(r, R.id.arrl_tvc_a));
        }

        // The lower fields start from their own defaults; the upper edits did not touch them.
        type(r, R.id.arrl_tvci_b, "0.5"); // ei = 3.6/(1x0.5) = 7.20, ci = 0.9, fi = 0.38+7.2
        assertTexts(r, INF, "1.00", "0.5", "0.90", "1.40", "7.20", "7.58");
        type(r, R.id.arrl_tvci_e, "2"); // ai >= bi: bi = 3.6/(1x2) = 1.80
        assertTexts(r, INF, "1.00", "1.80", "2.20", "1.40", "2", "2.38");
        type(r, R.id.arrl_tvci_e, "4"); // ai < bi: ai = 3.6/(1.8x4) = 0.50
        assertTexts(r, INF, "0.50", "1.80", "2.20", "0.90", "4", "4.38");
        ShadowToast.reset();
        type(r, R.id.arrl_tvci_e, "0");
        assertEquals("Por favor, insira dimensões válidas.", lastToast());
    }

    @Test
    public void settingsFileIsReadBackByBothScreens() throws Exception {
        // An older file without "days": the settings screen shows 2 days.
        Map<String, Double> old = new HashMap<>();
        // This file has no "days" entry.
        old.put("percentage", 0.5);
        old.put("all_height", 4.0);
        writeSettings(old);
        // Built directly, so the screen shows what it reads from the file written above.
        SettingResActivity s = Robolectric.buildActivity(SettingResActivity.class).setup().get();
        assertTexts(s, SET, "50.0", "4.0", "2.0");
        // The result screen uses the same 50 % and 4 m: 2000 L at 5 m -> lower and upper 1000 L each.
        ReservoirResultActivity r = result(APT, 5, 5, 1);
        // 2000 L at 5 m is above the 4 m limit, and 50 % splits it into two 1000 L tanks.
        assertTexts(r, new int[]{R.id.actm_tv_superior_reservoir, R.id.actm_tv_inferior_reservoir}, TANK + "1000L", TANK + "1000L");

        // A file holding a wall thickness: dw = 0.25 is used, the other thicknesses and I stay default.
        Map<String, Double> full = new HashMap<>(old);
        full.put("days", 1.0);
        // Only the wall thickness is overridden; the other thicknesses and the spacing keep their
        // defaults.
        full.put("dw", 0.25);
        writeSettings(full);
        // 200 x 5 x 1 day = 1000 L at 5 m (> 4 m): lower 500 L, upper 500 L -> 0.5 m3 each.
        r = result(APT, 5, 5, 1);
        assertTexts(r, new int[]{R.id.actm_tv_superior_reservoir, R.id.actm_tv_inferior_reservoir}, TANK + "500L", TANK + "500L");
        // e = max(0.5/1.2, 1) = 1, c = 1.2+0.5, d = 1+0.5, f = 0.03+0.10+0.10+0.15+1
        assertTexts(r, SUP, "1.00", "1.20", "1.70", "1.50", "1.00", "1.38");
    }

    @Test
    public void advancedReportGivesASingleReservoirTheWholeVolume() {
        // No "undqtd" extra is sent; the 1600 L total equals 200 x 4 x 2 with a single unit.
        Intent intent = new Intent(app, AdvancedReportActivity.class);
        intent.putExtra("selected_building_type", APT);
        intent.putExtra("quantity", 4.0);
        intent.putExtra("reservoir_altitude", 3.0);
        AdvancedReportActivity a = Robolectric.buildActivity(AdvancedReportActivity.class, intent).setup().get();
        assertEquals(TANK + "2000L", text(a, R.id.actm_tv_superior_reservoir));
        // At 3 m the whole volume goes to the upper reservoir.
        assertHas(((MathView) a.findViewById(R.id.arrl_report)).getText(), "V_{superior} = V_{total} = 1600.0 l");
    }

    @Test
    public void shareAsksForStorageAndExplainsARefusal() throws Exception {
        ReservoirResultActivity r = calculate(APT, "4", "1", "3");
        shadowOf(r).clickMenuItem(R.id.rr_share);
        // Without a grant, sharing requests storage access with request code 2.
        ShadowActivity.PermissionsRequest asked = shadowOf(r).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        // Only the write permission is requested.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Robolectric records the permission request as a started activity; taking it here lets
        // the later null check see only what follows the refusal.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(r).getNextStartedActivity().getAction());

        // The result is delivered directly, here as a refusal.
        r.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = latestDialog();
        assertTrue(refused.isShowing());
        assertEquals("Para utilizar a função de compartilhamento, conceda as permissões de acesso ao aplicativo.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // A refusal explains itself in a dialog and starts no chooser.
        assertNull(shadowOf(r).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the grant is reported, sharing goes ahead and writes the image.
        r.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSharedPng(awaitStarted(r));
    }
}
