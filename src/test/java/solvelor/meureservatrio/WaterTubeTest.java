/*
 * Drives the cold water, sewer branch and downcomer forms and their result screens through
 * Robolectric. Forms pass devices and quantities to results as "<sep>"-terminated strings plus an
 * optional isTall flag. Tests either go through the menu or build result screens directly from
 * such extras to check sizing at table limits and in the hydraulic method. Counted screens
 * decrement a per-device count in the database before showing. Other tests check the import
 * dialog, reading the serialized "blueprints" file, and share and save, which write a screenshot
 * and a new client record.
 */
package solvelor.meureservatrio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solvelor.meureservatrio.TestSupport.awaitShown;
import static solvelor.meureservatrio.TestSupport.readObject;
import static solvelor.meureservatrio.TestSupport.text;
import static solvelor.meureservatrio.TestSupport.type;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

/** Cold water, sewer branch and downcomer sizing, their forms, import, share and save. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class WaterTubeTest {
    /**
     * Terminates every entry in the devices and qtds extras; one device is "Bidê<sep>" and two
     * quantities are "1<sep>1<sep>".
     */
    private static final String SEP = "<sep>";
    private static final String VALID = "Por favor, insira uma quantidade válida.";

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void addSpinnerAppendsRowsWhoseQuantityIdIsTheSpinnerIdPlusOne() {
        // The same checks run on each of the three forms, which share the add-row layout.
        for (Class<? extends Activity> cls : Arrays.asList(
                CouldWaterActivity.class, TubeActivity.class, DownComerActivity.class)) {
            Activity a = Robolectric.buildActivity(cls).setup().get();
            // Twelve added rows make the content taller than the 640dp-high screen, so the scroll
            // check below can pass.
            for (int i = 0; i < 12; i++) click(a, "+ Adicionar aparelho");
            // Added rows use plain ids: row r's spinner is 2r and its quantity field is 2r+1,
            // starting at "1" on the placeholder.
            for (int row = 0; row < 2; row++) {
                Spinner sp = (Spinner) a.findViewById(2 * row);
                assertEquals("Selecione o aparelho", sp.getSelectedItem());
                // 16 cold-water devices, 18 sewer devices, each after the placeholder
                assertEquals(cls == CouldWaterActivity.class ? 17 : 19, sp.getAdapter().getCount());
                assertEquals("1", ((EditText) a.findViewById(2 * row + 1)).getText().toString());
            }
            // Advances the looper's clock so the scroll the add button schedules has run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertTrue(cls.getSimpleName(), ((ScrollView) a.findViewById(R.id.scroll)).getScrollY() > 0);
        }
    }

    @Test
    public void coldWaterFromTheTileSizesTheFeedAndCountsDown() {
        // A count must exist for the "Lembre-se..." reminder that openCounted taps through; the
        // result then writes 3 − 1.
        TestSupport.putCount("water", 3);
        CouldWaterActivity cw = TestSupport.openCounted("water", CouldWaterActivity.class);
        choose(cw, R.id.cwm_sp_residence, "Lavatório");
        type(cw, R.id.cwm_et_qtd, "2");
        click(cw, "+ Adicionar aparelho");
        // Id 0 is the spinner of the first added row.
        choose(cw, 0, "Chuveiro elétrico");
        click(cw, "Calcular");
        // The calculate report is written when Calcular is pressed, before the result screen is
        // built.
        assertTrue(reports().contains("calculate/cold_water"));

        ColdWaterResultActivity r = TestSupport.follow(cw, ColdWaterResultActivity.class);
        // The result stays hidden until its work off the main thread is done, so wait before
        // reading texts.
        awaitShown(r, R.id.trl_scrollview);
        assertEquals(View.GONE, r.findViewById(R.id.pb).getVisibility());
        String devices = text(r, R.id.trl_tv_devices);
        assertTrue(devices, devices.contains("- Lavatório (2)") && devices.contains("- Chuveiro elétrico (1)"));
        assertEquals("Ábaco de Luneta", text(r, R.id.trl_tv_method));
        // flow 0.15·2 + 0.10·1 = 0.4; weight 0.30·2 + 0.10·1 = 0.7 < 1.1 -> 20 mm / 1/2"
        assertEquals("0.4 l/s", text(r, R.id.trl_tv_flow));
        assertEquals("20 mm - PVC Soldável ou\n1/2\" - PVC Roscável", text(r, R.id.trl_res));
        assertEquals(2, count("water")); // 3 - 1
    }

    @Test
    public void sewerBranchFromTheTileGivesTheUhcSizing() {
        // No count is put here: the sewer branch tile leads straight to its form, without the
        // reminder dialog.
        MenuActivity menu = TestSupport.startMenu();
        menu.callTubeScreen(null);
        TubeActivity t = TestSupport.follow(menu, TubeActivity.class);
        choose(t, R.id.tm_sp_residence, "Bacia sanitária");
        type(t, R.id.tm_et_qtd, "1");
        click(t, "Calcular");
        assertTrue(reports().contains("calculate/tube"));

        // Not awaited, because this result's texts are read as soon as it is set up.
        TubeResultActivity r = TestSupport.follow(t, TubeResultActivity.class);
        assertTrue(text(r, R.id.trl_tv_devices).contains("- Bacia sanitária (1)"));
        // UHC 6: DN 40 (3) and 50 (6) are not above it, 75 (20) is; raised to the bacia's minimum 100
        assertEquals("Método Unidades Hunter de Contribuição (UHC)", text(r, R.id.trl_tv_method));
        assertEquals("1.7 l/s", text(r, R.id.trl_tv_flow));
        assertEquals("0.17 l/s", text(r, R.id.trl_tv_sflow));
        assertEquals("1%", text(r, R.id.trl_tv_slope));
        assertEquals("DN recomendado: 100 mm", text(r, R.id.trl_res));
    }

    @Test
    public void downcomerFromTheTileUsesTheFloorsTableAndCountsDown() {
        TestSupport.putCount("dc", 3);
        DownComerActivity d = TestSupport.openCounted("dc", DownComerActivity.class);
        // Less than three floors is the default, and the two buttons exclude each other.
        assertTrue(((RadioButton) d.findViewById(R.id.dcl_btm_less_3)).isChecked());
        d.findViewById(R.id.dcl_btm_more_3).performClick();
        assertFalse(((RadioButton) d.findViewById(R.id.dcl_btm_less_3)).isChecked());
        choose(d, R.id.dcl_sp_residence, "Bidê");
        type(d, R.id.dcl_et_qtd, "4");
        click(d, "Calcular");
        assertTrue(reports().contains("calculate/downcomer"));

        DownComerResultActivity r = TestSupport.follow(d, DownComerResultActivity.class);
        awaitShown(r, R.id.dcrl_scrollview);
        assertEquals(View.GONE, r.findViewById(R.id.dcrl_pb).getVisibility());
        // The isTall choice from the form reaches the result and selects the taller table.
        assertEquals("Mais de 3 pavimentos", text(r, R.id.dcrl_tv_type_residence));
        assertTrue(text(r, R.id.dcrl_tv_devices).contains("- Bidê (4)"));
        // UHC 1·4 = 4 < 8 (DN 40 of the taller table); flow 0.4·4 = 1.60, 10 % = 0.16
        assertEquals("Método Unidades Hunter de Contribuição (UHC)", text(r, R.id.dcrl_tv_method));
        assertEquals("1.60 l/s", text(r, R.id.dcrl_tv_flow));
        assertEquals("0.16 l/s", text(r, R.id.dcrl_tv_sflow));
        assertEquals("DN recomendado: 40 mm", text(r, R.id.dcrl_res));
        assertEquals(2, count("dc"));
    }

    @Test
    public void importAddsTheSavedSewerBranchRowsToBothForms() throws Exception {
        // Same shape as the saved map: client name, then record key, then record list. A "$info"
        // key holds the client's phone first.
        HashMap<String, HashMap<String, ArrayList<String>>> clients = new HashMap<>();
        clients.put("Bruno", client());
        HashMap<String, ArrayList<String>> ana = client();
        // A sewer branch record is title, module code "tes", timestamp, devices, then quantities.
        ana.put("1700000000001", list("Casa", "tes", "14/11/2023, 22:15",
                "Bidê<sep>Tanque de lavar roupas<sep>", "2<sep>1<sep>"));
        // A downcomer record has "true" (isTall) before the quantities. Both forms list only "tes"
        // records, so this one never appears.
        ana.put("1700000000002", list("Prédio", "dc", "14/11/2023, 22:16", "Bidê<sep>", "true", "4<sep>"));
        clients.put("Ana", ana);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(TestSupport.dataFile("blueprints")))) {
            out.writeObject(clients); // as the app's save writes it
        }

        Object[][] forms = {
                {TubeActivity.class, R.id.tm_sp_residence, R.id.tm_et_qtd, TubeResultActivity.class},
                {DownComerActivity.class, R.id.dcl_sp_residence, R.id.dcl_et_qtd, DownComerResultActivity.class}};
        for (Object[] f : forms) {
            Activity a = Robolectric.buildActivity((Class<? extends Activity>) f[0]).setup().get();
            shadowOf(a).clickMenuItem(R.id.dc_import);
            TestSupport.idle();
            // The import menu item shows its dialog, which holds the group and project spinners.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            Spinner groups = dialog.findViewById(R.id.dlgi_spinner_group);
            Spinner projects = dialog.findViewById(R.id.dlgi_spinner_project);
            assertEquals(Arrays.asList("Selecione um grupo", "Ana", "Bruno"), items(groups));
            // Pressing Importar with no group or project chosen only toasts.
            ok(dialog, "Importar");
            assertEquals("Por favor, selecione um grupo e um projeto.", ShadowToast.getTextOfLatestToast());
            // Position 1 is the first client after the placeholder, the one with records.
            groups.setSelection(1);
            TestSupport.idle();
            assertEquals(Arrays.asList("Selecione o projeto", "Casa"), items(projects)); // "tes" only
            projects.setSelection(1);
            ok(dialog, "Importar");
            // A complete choice closes the dialog.
            assertFalse(dialog.isShowing());

            assertNotNull(find(a.getWindow().getDecorView(), "Projeto importado: Casa"));
            String[][] rows = {{"Bidê", "2"}, {"Tanque de lavar roupas", "1"}};
            for (int i = 0; i < 2; i++) {
                // Imported rows take ids 0 to 3 in the same 2r/2r+1 scheme as added rows.
                Spinner sp = (Spinner) a.findViewById(2 * i);
                EditText qty = (EditText) a.findViewById(2 * i + 1);
                assertEquals(rows[i][0], sp.getSelectedItem());
                assertEquals(rows[i][1], qty.getText().toString());
                // Imported rows are disabled, so only the main row can still change.
                assertFalse(sp.isEnabled() || qty.isEnabled());
            }
            // The main row is filled in on top of the imported rows, so the result sums all three
            // devices.
            choose(a, (Integer) f[1], "Bacia sanitária");
            type(a, (Integer) f[2], "1");
            click(a, "Calcular");
            Activity r = TestSupport.follow(a, (Class<? extends Activity>) f[3]);
            if (r instanceof DownComerResultActivity) awaitShown(r, R.id.dcrl_scrollview);
            // UHC 6 + 1·2 + 3·1 = 11 -> 75 in both tables, raised to the bacia's 100;
            // flow 1.7 + 0.4·2 + 0.25 = 2.75
            int res = r instanceof TubeResultActivity ? R.id.trl_res : R.id.dcrl_res;
            int flow = r instanceof TubeResultActivity ? R.id.trl_tv_flow : R.id.dcrl_tv_flow;
            assertEquals("DN recomendado: 100 mm", text(r, res));
            assertEquals("2.75 l/s", text(r, flow));
        }
    }

    @Test
    public void eachResultSharesAScreenshotAndSavesUnderANewClient() throws Exception {
        // The share action writes its screenshot to external storage, which needs these
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each row gives the result class, devices, quantities, isTall (null when the screen takes
        // none) and the module code saved in the record.
        Object[][] screens = {
                {ColdWaterResultActivity.class, "Lavatório<sep>", "2<sep>", null, "cdw"},
                {TubeResultActivity.class, "Bidê<sep>", "2<sep>", null, "tes"},
                {DownComerResultActivity.class, "Bidê<sep>", "4<sep>", true, "dc"}};
        for (Object[] s : screens) {
            Activity a = result((Class<? extends Activity>) s[0], (String) s[1], (String) s[2], (Boolean) s[3]);
            shadowOf(a).clickMenuItem(R.id.rr_share);
            Intent chooser = null; // drawn after 100 ms, posted from a thread of its own
            // Each try advances the looper by 50 ms and sleeps 10 ms of real time, so the thread
            // that posts the chooser can run; it gives up after 300 tries.
            for (int i = 0; i < 300 && chooser == null; i++, Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                chooser = shadowOf(a).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The stream URI's path gives the PNG, which must sit in the external Screenshots
            // folder and be non-empty.
            File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            assertEquals(new File(Environment.getExternalStorageDirectory(), "Screenshots"), png.getParentFile());
            assertTrue(png.getName().endsWith(".png") && png.length() > 0);

            shadowOf(a).clickMenuItem(R.id.rr_save);
            TestSupport.idle();
            AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
            // Checks run in order: first a missing title, then a missing group.
            ok(save, "Salvar");
            assertEquals("Por favor, insira um título do projeto.", ShadowToast.getTextOfLatestToast());
            ((EditText) save.findViewById(R.id.dsr_title)).setText("Casa");
            ok(save, "Salvar");
            assertEquals("Por favor, selecione um grupo.", ShadowToast.getTextOfLatestToast());

            // Each screen saves under its own new client, so that client's only record can be
            // taken below with iterator().next().
            String name = "Cliente " + s[4];
            // Opens the add-client dialog, whose Criar leaves the save dialog open with the new
            // client in its spinner.
            save.findViewById(R.id.dsr_btm).performClick();
            TestSupport.idle();
            AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) add.findViewById(R.id.dag_group_title)).setText(name);
            ((EditText) add.findViewById(R.id.dag_group_tel)).setText("71 9999-0000");
            ok(add, "Criar");
            assertTrue(save.isShowing());
            Spinner clients = save.findViewById(R.id.dsr_spinner_group);
            clients.setSelection(items(clients).indexOf(name));
            ok(save, "Salvar");
            assertEquals("Projeto salvo com sucesso!", ShadowToast.getTextOfLatestToast());

            Map<String, List<String>> saved = readBlueprints().get(name);
            // Removing "$info" leaves only the project records in the map.
            assertEquals("71 9999-0000", saved.remove("$info").get(0));
            List<String> record = saved.values().iterator().next();
            // The timestamp is taken from the record itself, since it is the time of saving.
            // Downcomer records carry "true" before the quantities.
            List<String> expected = s[3] == null
                    ? Arrays.asList("Casa", (String) s[4], record.get(2), (String) s[1], (String) s[2])
                    : Arrays.asList("Casa", "dc", record.get(2), (String) s[1], "true", (String) s[2]);
            assertEquals(expected, record);
        }
    }

    @Test
    public void coldWaterWeightTableAtItsLimits() {
        // weights: banheira 1.0, bidê 0.1, bebedouro 0.1; [0,1.1) 20, [1.1,3.5) 25, [3.5,18) 32,
        // [18,44) 40, [44,100] 50
        String b = "Banheira de residência (misturador)<sep>";
        // Bathtubs weigh 1.0, so the weight is n. "1<sep>1" with a bidê gives 1.1, which already
        // maps to 25, so each lower bound is inclusive. Three tubs plus five drinking fountains
        // give 3 + 0.5 = 3.5, which maps to 32.
        Object[][] cases = {{b, "1", "20", "1/2\""}, {b + "Bidê<sep>", "1<sep>1", "25", "3/4\""}, // 1.1
                {b, "3", "25", "3/4\""}, {b + "Bebedouro<sep>", "3<sep>5", "32", "1\""}, // 3.5
                {b, "17", "32", "1\""}, {b, "18", "40", "1.1/4\""}, {b, "43", "40", "1.1/4\""},
                {b, "44", "50", "1.1/2\""}, {b, "100", "50", "1.1/2\""}};
        for (Object[] c : cases) {
            Activity r = result(ColdWaterResultActivity.class, (String) c[0], c[1] + SEP, null);
            assertEquals(c[2] + " mm - PVC Soldável ou\n" + c[3] + " - PVC Roscável", text(r, R.id.trl_res));
        }
        // A weight of 101 exceeds the table, so the screen shows a dialog instead of a size and
        // leaves the result text empty.
        Activity r = result(ColdWaterResultActivity.class, b, "101<sep>", null); // 101 > 100
        AlertDialog ops = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ops.findViewById(android.R.id.message)).getText().toString()
                .startsWith("O conduto necessita de um dimensionamento mais complexo"));
        assertEquals("", text(r, R.id.trl_res));
        // The negative button opens ContactEngineer and finishes the result screen.
        press(ops, DialogInterface.BUTTON_NEGATIVE, "Falar com engenheiro");
        assertEquals(ContactEngineer.class.getName(),
                shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        assertTrue(r.isFinishing());
    }

    @Test
    public void sewerBranchUhcTableAtItsLimits() {
        // bidê: UHC 1, minimum DN 40; DN 40 < 3, 50 < 6, 75 < 20, 100 < 160 (strictly)
        Object[][] cases = {{2, 40, "2%"}, {3, 50, "2%"}, {5, 50, "2%"}, {6, 75, "2%"}, {19, 75, "2%"},
                {20, 100, "1%"}, {159, 100, "1%"}};
        // Each bidê counts UHC 1, so the quantity is the UHC. For example, 20 is not below 20, so
        // 75 is skipped and 100 is chosen, with the 1% slope that DN 100 gets.
        for (Object[] c : cases) {
            Activity r = result(TubeResultActivity.class, "Bidê<sep>", c[0] + SEP, null);
            assertEquals("Método Unidades Hunter de Contribuição (UHC)", text(r, R.id.trl_tv_method));
            assertEquals("DN recomendado: " + c[1] + " mm", text(r, R.id.trl_res));
            assertEquals(c[2], text(r, R.id.trl_tv_slope));
        }
    }

    @Test
    public void sewerBranchHydraulicMethodOnBothSlopes() throws Exception {
        // qe = Σ flow·round(n/10); D = 0.013^.375·qe^.375 / (s^.1875·6.644) m, first at s = 2 %.
        // 20 banheiras (UHC 40, so the screen itself uses the table): qe 0.9·2 = 1.8,
        // D(2 %) = 76.7 > 75, D(1 %) = 87.3 -> 100. This pass used to loop forever, so it is run
        // on a thread of its own first, where a relapse fails instead of hanging the build.
        final TubeResultActivity t = result(TubeResultActivity.class, "Banheira de residência<sep>", "20<sep>", null);
        // hydraulicMethod runs on a separate daemon thread with a 20-second limit, so a pass that
        // never returns fails with TimeoutException and the leftover thread does not keep the JVM
        // alive.
        FutureTask<Integer> pass = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() {
                return t.hydraulicMethod();
            }
        });
        Thread worker = new Thread(pass);
        worker.setDaemon(true);
        worker.start();
        assertEquals(Integer.valueOf(100), pass.get(20, TimeUnit.SECONDS));
        // hydraulicMethod also leaves the shown flow in total_flow: qe 1.8 divided by 0.1 gives
        // 18.0.
        assertEquals(18.0, t.total_flow, 1e-9); // 1.8 / 0.1

        // From UHC 160 on the screen uses it: 40 chuveiros coletivos (UHC 160): qe 0.2·4 = 0.8,
        // D(2 %) = 56.6 mm <= 75 -> 75 at 2 %. 100 of them: qe 2.0, D(2 %) = 79.8, D(1 %) = 90.8
        // -> 100 at 1 %. 160 bidês: qe 0.4·16 = 6.4, D(1 %) = 140.5 -> 150. Flow shown: qe / 0.1.
        Object[][] cases = {{"Chuveiro coletivo", 40, "8.0 l/s", "0.80 l/s", "2%", 75},
                {"Chuveiro coletivo", 100, "20.0 l/s", "2.00 l/s", "1%", 100},
                {"Bidê", 160, "64.0 l/s", "6.40 l/s", "1%", 150}};
        // Each case has UHC 160 or more, so the screen labels the method Hidráulico.
        for (Object[] c : cases) {
            Activity r = result(TubeResultActivity.class, c[0] + SEP, c[1] + SEP, null);
            assertEquals("Método Hidráulico", text(r, R.id.trl_tv_method));
            assertEquals(c[2], text(r, R.id.trl_tv_flow));
            assertEquals(c[3], text(r, R.id.trl_tv_sflow));
            assertEquals(c[4], text(r, R.id.trl_tv_slope));
            assertEquals("DN recomendado: " + c[5] + " mm", text(r, R.id.trl_res));
        }
        // 300 bacias: qe 1.7·30 = 51, D(1 %) = 305.9 >= 300: no DN fits, asks to split the branch
        Activity r = result(TubeResultActivity.class, "Bacia sanitária<sep>", "300<sep>", null);
        // The dialog's OK finishes the result screen instead of showing a size.
        assertSplitDialog(r, "com um único ramal");
    }

    @Test
    public void downcomerTablesByFloorsAndHydraulicMethod() {
        // bidê UHC 1; up to 3 floors: 40 < 4, 50 < 10, ..., 300 < 6000; taller: 40 < 8, 50 < 24, ...,
        // 300 < 8400. From the top limit on, Dt = 0.013^(3/8)·Qe^(3/8) / (1/3)^(5/8) · 0.116 m with
        // Qe = Σ flow·round(n/10): 1500 chuveiros coletivos (UHC 6000) Qe 30 -> 161.9 mm -> 200;
        // 2100 of them (8400, taller) Qe 42 -> 183.7 mm -> 200. Flows are Σ flow·n and 10 % of it.
        Object[][] cases = {{"Bidê", 3, false, 40, "UHC"}, {"Bidê", 4, false, 50, "UHC"},
                {"Bidê", 8, true, 50, "UHC"}, {"Bidê", 5999, false, 300, "UHC"}, {"Bidê", 8399, true, 300, "UHC"},
                {"Chuveiro coletivo", 1500, false, 200, "300.00 l/s"},
                {"Chuveiro coletivo", 2100, true, 200, "420.00 l/s"}};
        for (Object[] c : cases) {
            // isTall comes from the case, choosing between the two floor tables.
            Activity r = result(DownComerResultActivity.class, c[0] + SEP, c[1] + SEP, (Boolean) c[2]);
            // The quantity is the message, so a failing case is named. Three bidês are below 4, so
            // 40; four give 50; eight are not below 8 in the taller table, so 50.
            assertEquals(c[1] + "", "DN recomendado: " + c[3] + " mm", text(r, R.id.dcrl_res));
            if (c[4].equals("UHC")) {
                assertEquals("Método Unidades Hunter de Contribuição (UHC)", text(r, R.id.dcrl_tv_method));
            } else {
                assertEquals("Método Hidráulico", text(r, R.id.dcrl_tv_method));
                assertEquals(c[4], text(r, R.id.dcrl_tv_flow));
            }
        }
        // 1000 bacias (UHC 6000): Qe 1.7·100 = 170 -> Dt 310 mm >= 300, asks to split
        Activity r = result(DownComerResultActivity.class, "Bacia sanitária<sep>", "1000<sep>", false);
        assertSplitDialog(r, "com um único tubo de queda");
    }

    @Test
    public void eachFormRefusesBadQuantitiesAndEmptyDevicesAndSkipsPlaceholderRows() {
        Object[][] forms = {
                {CouldWaterActivity.class, R.id.cwm_sp_residence, R.id.cwm_et_qtd, ""},
                {TubeActivity.class, R.id.tm_sp_residence, R.id.tm_et_qtd, " sanitário"},
                {DownComerActivity.class, R.id.dcl_sp_residence, R.id.dcl_et_qtd, " sanitário"}};
        for (Object[] f : forms) {
            Activity a = Robolectric.buildActivity((Class<? extends Activity>) f[0]).setup().get();
            int main = (Integer) f[2];
            // A decimal in the main quantity is refused before devices are checked, and focus
            // moves to the field.
            type(a, main, "1.5");
            submit(a, VALID);
            assertTrue(a.findViewById(main).isFocused());

            type(a, main, "");
            // The added row takes ids 0 and 1; a quantity of 0 there counts as no device given.
            click(a, "+ Adicionar aparelho");
            type(a, 1, "0");
            submit(a, "Por favor, insira pelo menos um aparelho" + f[3] + " e a sua quantidade.");
            type(a, 1, "2,5");
            // A comma decimal is refused like a dot one, and focus moves to the row's quantity
            // field.
            submit(a, VALID);
            assertTrue(a.findViewById(1).isFocused());
            type(a, 1, "2");
            // With a valid quantity but every spinner on its placeholder, the device check is what
            // fails.
            submit(a, "Por favor, selecione ao menos um aparelho" + f[3] + ".");

            // an empty main quantity goes as 0; the row left on the placeholder is not sent
            choose(a, (Integer) f[1], "Bidê");
            click(a, "Calcular");
            Intent next = shadowOf(a).getNextStartedActivity();
            // Only the main row is sent: row 0 still shows the placeholder, so it is left out
            // although its quantity is 2.
            assertEquals("Bidê<sep>", next.getStringExtra("devices"));
            assertEquals("0<sep>", next.getStringExtra("qtds"));
        }
    }

    @Test
    public void resultScreensWriteTheCountOneLowerBeforeShowing() {
        // stored water 5 -> 4, result hidden until then
        TestSupport.putCount("water", 5);
        Intent i = extras(ColdWaterResultActivity.class, "Bidê<sep>", "1<sep>", null);
        // The lifecycle is driven step by step, so the state right after create can be checked.
        ActivityController<ColdWaterResultActivity> c = Robolectric.buildActivity(ColdWaterResultActivity.class, i);
        c.create();
        // Right after create, the result is hidden and the progress bar shown until the count is
        // written.
        assertEquals(View.GONE, c.get().findViewById(R.id.trl_scrollview).getVisibility());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.pb).getVisibility());
        c.start().postCreate(null).resume().visible();
        awaitShown(c.get(), R.id.trl_scrollview);
        assertEquals(4, count("water"));

        TestSupport.reset(); // nothing stored -> 2
        // With nothing stored for the device, the screen writes 2.
        result(ColdWaterResultActivity.class, "Bidê<sep>", "1<sep>", null);
        assertEquals(2, count("water"));

        TestSupport.reset(); // dc 1 -> 0, water untouched
        TestSupport.putCount("dc", 1);
        TestSupport.putCount("water", 7);
        // The downcomer decrements only its own "dc" entry; the water count stays at 7.
        DownComerResultActivity d = result(DownComerResultActivity.class, "Bidê<sep>", "1<sep>", false);
        assertEquals(0, count("dc"));
        assertEquals(7, count("water"));
        assertEquals(View.GONE, d.findViewById(R.id.dcrl_pb).getVisibility());

        TestSupport.reset(); // node without dc -> 2
        TestSupport.putCount("water", 7);
        // A device node that exists but lacks "dc" also gets 2.
        result(DownComerResultActivity.class, "Bidê<sep>", "1<sep>", true);
        assertEquals(2, count("dc"));
    }

    private static Intent extras(Class<?> cls, String devices, String qtds, Boolean tall) {
        // Builds the intent a form would send; isTall is added only when given, so cold water and
        // tube intents lack it.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("devices", devices).putExtra("qtds", qtds);
        return tall == null ? i : i.putExtra("isTall", tall.booleanValue());
    }

    /** A result screen opened as a saved project opens it; counted screens awaited until shown. */
    private static <T extends Activity> T result(Class<T> cls, String devices, String qtds, Boolean tall) {
        // Tube results are read right after setup; the two counted screens are awaited until
        // shown.
        T a = Robolectric.buildActivity(cls, extras(cls, devices, qtds, tall)).setup().get();
        TestSupport.idle();
        if (a instanceof ColdWaterResultActivity) awaitShown(a, R.id.trl_scrollview);
        if (a instanceof DownComerResultActivity) awaitShown(a, R.id.dcrl_scrollview);
        return a;
    }

    private static void assertSplitDialog(Activity r, String part) {
        // The latest dialog must be showing and contain the given phrase; its OK must finish the
        // screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(part));
        ok(dialog, "OK");
        assertTrue(r.isFinishing());
    }

    private static void press(AlertDialog dialog, int which, String label) {
        // The label is checked first, so pressing the wrong button fails with its text.
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        TestSupport.idle();
    }

    private static void ok(AlertDialog dialog, String label) {
        press(dialog, DialogInterface.BUTTON_POSITIVE, label);
    }

    /**
     * A refused submit shows this toast and starts no activity.
     */
    private static void submit(Activity a, String toast) {
        click(a, "Calcular");
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static void click(Activity a, String label) {
        // Finds by exact text, so labels must match the screen's wording including case.
        View v = find(a.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        v.performClick();
        TestSupport.idle();
    }

    /**
     * Depth-first, first match wins; unlike Start.print, it ignores visibility.
     */
    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void choose(Activity a, int spinnerId, String item) {
        Spinner sp = (Spinner) a.findViewById(spinnerId);
        int at = items(sp).indexOf(item);
        // Fails with the item's name when the spinner lacks it. It does not idle after selecting,
        // unlike TestSupport.choose.
        assertTrue(item, at >= 0);
        sp.setSelection(at);
    }

    private static List<Object> items(Spinner sp) {
        List<Object> items = new ArrayList<>();
        // A spinner without an adapter yields an empty list.
        for (int i = 0; sp.getAdapter() != null && i < sp.getAdapter().getCount(); i++) {
            items.add(sp.getAdapter().getItem(i));
        }
        return items;
    }

    private static int count(String module) {
        // Read as Number, so the count works whatever numeric type the database returns for the
        // leaf.
        return ((Number) TestSupport.read("identifiers/" + TestSupport.DEVICE_ID + "/" + module)).intValue();
    }

    private static List<String> reports() {
        List<String> out = new ArrayList<>();
        Map<?, ?> all = (Map<?, ?>) TestSupport.read("activities");
        // Each report becomes "action/module", the form the calculate checks look for.
        for (Object o : all.values()) out.add(((Map<?, ?>) o).get("action") + "/" + ((Map<?, ?>) o).get("module"));
        return out;
    }

    private static Map<String, Map<String, List<String>>> readBlueprints() throws Exception {
        return readObject(TestSupport.dataFile("blueprints"));
    }

    private static HashMap<String, ArrayList<String>> client() {
        HashMap<String, ArrayList<String>> c = new HashMap<>();
        // Every client built here starts with an "$info" entry: phone first, then a second value.
        c.put("$info", list("71 3333-0000", "1700000000000"));
        return c;
    }

    private static ArrayList<String> list(String... values) {
        // Returns a mutable ArrayList, the list type the saved map holds.
        return new ArrayList<>(Arrays.asList(values));
    }
}
