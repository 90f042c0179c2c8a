/*
 * Robolectric tests that drive the septic tank and grease trap screens end to end: form validation
 * toasts, the sizing figures on each result screen, the collapsible report, the cleaning-interval
 * setting, sharing, saving under a client and the stored per-device count. A fossa result screen
 * is reached either through the form (calculate) or built straight from an Intent (fossaResult).
 * Both paths wait in shown, because the result screen reveals its scroll view only after
 * background work has posted back to the main looper. The share and save helpers are shared by
 * both result screens, which differ only in their toasts and the fields they save.
 */
package solvelor.meureservatrio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solvelor.meureservatrio.TestSupport.choose;
import static solvelor.meureservatrio.TestSupport.countReports;
import static solvelor.meureservatrio.TestSupport.readObject;
import static solvelor.meureservatrio.TestSupport.text;
import static solvelor.meureservatrio.TestSupport.type;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.github.kexanie.library.MathView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FossaGreaseTest {
    /**
     * Spinner labels that choose matches against the adapter entries, so accents and the º sign
     * must match exactly.
     */
    private static final String MEDIO = "Residências - padrão médio";
    private static final String MID_TEMP = "10ºC ≤ T ≤ 20ºC";

    @Before
    public void setUp() {
        // Runs before every test; the tests then store the counts and settings they depend on
        // themselves.
        TestSupport.reset();
    }

    /** Runs the main looper until the background work of a screen has posted and done its part. */
    private static void until(Callable<Boolean> done) throws Exception {
        // Polls at most 500 times, failing with "timed out" after that. Each round sleeps 10 ms of
        // real time so the background thread can progress, then advances the main looper 100 ms so
        // that work it posted actually runs.
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static FossaResultActivity shown(final FossaResultActivity r) throws Exception {
        // The scroll view turns visible only once the computed result is on screen, so text read
        // after this point is final.
        until(() -> r.findViewById(R.id.frl_scrollview).getVisibility() == View.VISIBLE);
        return r;
    }

    /** Menu tile, the "Lembre-se..." dialog's OK, and the form it opens. */
    private static FossaActivity openFossaForm(int count) {
        // Seeds the stored count before the menu opens the module, because opening a counted
        // module depends on it; countIsWritten… shows the menu refusing at zero.
        TestSupport.putCount("fossa", count);
        return TestSupport.openCounted("fossa", FossaActivity.class);
    }

    private static FossaResultActivity calculate(FossaActivity form, String building, String temp,
                                                 String amount) throws Exception {
        // Building first: choosing it is what makes the amount box visible and sets its label.
        choose((Spinner) form.findViewById(R.id.fm_sp_residence), building);
        choose((Spinner) form.findViewById(R.id.fm_sp_tempscale), temp);
        type(form, R.id.fm_sp_ammount, amount);
        form.validateForm(null);
        // follow takes the activity the form just started; shown then waits until that screen has
        // filled in its results.
        return shown(TestSupport.follow(form, FossaResultActivity.class));
    }

    private static FossaResultActivity fossaResult(String building, double n, int temp) throws Exception {
        // Uses the same extra keys the form sends: the building label, the quantity as a double,
        // and the temperature as a column index 0..2 (0 is below 10 ºC, 1 is 10-20 ºC, 2 is above
        // 20 ºC, as the sludge table test lays out).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FossaResultActivity.class)
                .putExtra("selected_building_type", building).putExtra("quantity", n).putExtra("temp", temp);
        return shown(Robolectric.buildActivity(FossaResultActivity.class, intent).setup().get());
    }

    private static String concrete(Activity r) {
        // The four concrete-tank dimensions in A B C D order, matching expected strings such as
        // "1.10 0.63 1.63 1.88".
        return join(r, R.id.frl_tvc_a, R.id.frl_tvc_b, R.id.frl_tvc_c, R.id.frl_tvc_d);
    }

    private static String join(Activity r, int... ids) {
        StringBuilder sb = new StringBuilder();
        // Separates texts with single spaces; a separator is added only once something is already
        // in the builder.
        for (int id : ids) sb.append(sb.length() == 0 ? "" : " ").append(text(r, id));
        return sb.toString();
    }

    private static AlertDialog latestDialog() {
        // The cast holds for every dialog read here: save, new client, special grease trap and
        // share refusal.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        // Clicks the dialog's own button so the screen's listener decides whether the dialog
        // closes; idling afterwards lets toasts and follow-up dialogs appear before anything is
        // asserted.
        dialog.getButton(which).performClick();
        TestSupport.idle();
    }

    private static Map<String, Map<String, List<String>>> blueprints() throws Exception {
        // Stored projects keyed by client name; each client maps entry keys to string lists, and
        // "$info" holds the client's phone at index 0.
        return readObject(TestSupport.dataFile("blueprints"));
    }

    private static boolean sameImage(ImageView view, int res) {
        // Drawable instances differ on every load, so images are compared by their constant state.
        return view.getDrawable().getConstantState()
                .equals(view.getContext().getDrawable(res).getConstantState());
    }

    /** Save through rr_save: refusals, "Novo cliente", then the record stored under the client. */
    private static List<String> saveUnderNewClient(Activity result, String okClientToast) throws Exception {
        // The first positive press with an empty title is refused; the second, with a title but no
        // client chosen, gives the screen-specific toast. In both cases the save dialog stays
        // open.
        result.onOptionsItemSelected(new RoboMenuItem(R.id.rr_save));
        TestSupport.idle();
        AlertDialog save = latestDialog();
        press(save, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Por favor, insira um título do projeto.", ShadowToast.getTextOfLatestToast());
        ((EditText) save.findViewById(R.id.dsr_title)).setText("Projeto 1");
        press(save, DialogInterface.BUTTON_POSITIVE);
        assertEquals(okClientToast, ShadowToast.getTextOfLatestToast());

        // dsr_btm swaps the save dialog for the new-client dialog; after the client is accepted,
        // the save dialog is shown again.
        save.findViewById(R.id.dsr_btm).performClick();
        TestSupport.idle();
        assertFalse(save.isShowing());
        AlertDialog client = latestDialog();
        press(client, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Por favor, insira o nome do cliente.", ShadowToast.getTextOfLatestToast());
        ((EditText) client.findViewById(R.id.dag_group_title)).setText("Ana");
        ((EditText) client.findViewById(R.id.dag_group_tel)).setText("5555-1234");
        press(client, DialogInterface.BUTTON_POSITIVE);
        assertTrue(save.isShowing());
        // The client is written to the blueprints file as soon as it is created, before any
        // project is saved under it.
        assertEquals("5555-1234", blueprints().get("Ana").get("$info").get(0));

        Spinner clients = save.findViewById(R.id.dsr_spinner_group);
        choose(clients, "Ana");
        press(save, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Projeto salvo com sucesso!", ShadowToast.getTextOfLatestToast());
        assertFalse(save.isShowing());
        Map<String, List<String>> ana = blueprints().get("Ana");
        // Two entries: "$info" plus the one project just saved.
        assertEquals(2, ana.size());
        for (Map.Entry<String, List<String>> e : ana.entrySet()) {
            if (!e.getKey().equals("$info")) return e.getValue();
        }
        // Reached only if every key under the client was "$info".
        throw new AssertionError("no project");
    }

    /** rr_share ends in a PNG under Screenshots and the chooser holding it. */
    private static void assertShared(final Activity result) throws Exception {
        // A one-element array lets the lambda store the intent it found, since lambdas can capture
        // only effectively final locals.
        final Intent[] chooser = new Intent[1];
        // The screenshot is written in the background, so the chooser is polled for rather than
        // read at once.
        until(() -> (chooser[0] = shadowOf(result).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        assertEquals("Dimensionamento", chooser[0].getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Screenshots", png.getParentFile().getName());
        assertTrue(png.getName().endsWith(".png"));
        // Bytes 1..3 of every PNG file signature are the ASCII letters "PNG".
        assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, "US-ASCII"));
    }

    @Test
    public void septicTankFormChecksItsFieldsAndOpensTheResult() throws Exception {
        FossaActivity form = openFossaForm(3);
        View amountBox = form.findViewById(R.id.fm_ll_amount);
        // The amount box stays hidden until a building category is chosen.
        assertEquals(View.GONE, amountBox.getVisibility());

        // Checks run in a fixed order: building, then temperature, then a missing amount, then a
        // non-integer amount; each refusal shows only its own toast.
        form.validateForm(null);
        assertEquals("Por favor, selecione uma categoria de edificação.", ShadowToast.getTextOfLatestToast());

        choose((Spinner) form.findViewById(R.id.fm_sp_residence), "Restaurantes e similares");
        assertEquals(View.VISIBLE, amountBox.getVisibility());
        assertEquals("Insira a quantidade de refeições diárias:", text(form, R.id.fm_tv_ammount));
        form.validateForm(null);
        assertEquals("Por favor, selecione a faixa de temperatura.", ShadowToast.getTextOfLatestToast());

        choose((Spinner) form.findViewById(R.id.fm_sp_tempscale), "T > 20ºC");
        form.validateForm(null);
        assertEquals("Por favor, insira os dados corretamente.", ShadowToast.getTextOfLatestToast());
        // A decimal amount is refused as invalid, so the quantity must be whole.
        type(form, R.id.fm_sp_ammount, "2.5");
        form.validateForm(null);
        assertEquals("Por favor, insira uma quantidade válida.", ShadowToast.getTextOfLatestToast());
        // No screen was started by any of the refused submits.
        assertNull(shadowOf(form).getNextStartedActivity());

        type(form, R.id.fm_sp_ammount, "40");
        form.validateForm(null);
        // Each accepted submit logs exactly one "calculate" report for the fossa module.
        assertEquals(1, countReports("calculate", "fossa"));
        FossaResultActivity r = TestSupport.follow(form, FossaResultActivity.class);
        // The quantity travels as a double, hence "40.0" on the result screen.
        assertEquals("Restaurantes e similares 40.0", text(r, R.id.frl_tv_type_residence) + " "
                + text(r, R.id.frl_tv_population));
    }

    @Test
    public void septicTankResultSizesTheTankAndSpendsOneCount() throws Exception {
        FossaActivity form = openFossaForm(5);
        FossaResultActivity r = calculate(form, MEDIO, MID_TEMP, "5");
        // C = 130, Lf = 1, CN = 650 <= 1500 -> T = 1; interval 1 year, 10-20 ºC -> K = 65
        // V = 5(130*1 + 65*1) + 1000 = 1975
        assertEquals("1975 l", text(r, R.id.frl_tv_volume));
        assertEquals("130.0 l/dia 5.0 1.0 ano(s)", text(r, R.id.frl_tv_contribution) + " "
                + text(r, R.id.frl_tv_population) + " " + text(r, R.id.frl_tv_interval));
        // smallest precast holding 1975 l: 3000 l, A 1.61 B 2.01 C 0.60
        assertEquals("FOSSA SÉPTICA PRÉ-MOLDADA - CAP.: 3000L", text(r, R.id.frl_tv_fossa));
        assertEquals("A = 1.61m", text(r, R.id.frl_tv_a));
        assertEquals("C = 0.6m", text(r, R.id.frl_tv_c));
        // rectangular: C = 1.975/1.1² = 1.632 (within 1.2..2.2), A = √(1.975/1.632) = 1.10,
        // D = C + 0.15 + 0.1 = 1.882, B = D/3 = 0.627
        assertTrue(((RadioButton) r.findViewById(R.id.frl_rectangle)).isChecked());
        assertEquals("1.10 0.63 1.63 1.88", concrete(r));
        // circular: C = 1.975/0.9503 = 2.078, A = √(1.975/(π·2.078/4)) = 1.10, D = 2.328, B = 0.776
        ((RadioButton) r.findViewById(R.id.frl_circular)).performClick();
        assertEquals("1.10 0.78 2.08 2.33", concrete(r));
        ((RadioButton) r.findViewById(R.id.frl_rectangle)).performClick();
        assertEquals("1.10 0.63 1.63 1.88", concrete(r));
        // One shown result lowered the stored count from 5 to 4; the second calculation below
        // takes it to 3.
        assertEquals(4, TestSupport.read("identifiers/" + TestSupport.DEVICE_ID + "/fossa"));

        // Reuses the same form, so the spinners and the amount are simply overwritten.
        r = calculate(form, "Sanitários públicos", "T > 20ºC", "20");
        // C = 480, Lf = 4, CN = 9600 > 9000 -> T = 0.5; K = 57; V = 20(240 + 228) + 1000 = 10360
        assertEquals("10360 l", text(r, R.id.frl_tv_volume));
        // above 10000 l no precast model: the layout's text stays
        assertEquals("A = -", text(r, R.id.frl_tv_a));
        // V = 10.36 m³ > 10 -> C in 1.8..2.8; 10.36/1.21 = 8.56 -> C = 2.8, A = √(10.36/2.8) = 1.92,
        // D = 3.05, B = 1.02
        assertEquals("1.92 1.02 2.80 3.05", concrete(r));
        // circular: C = 2.8, A = √(10.36/(π·2.8/4)) = 2.17
        ((RadioButton) r.findViewById(R.id.frl_circular)).performClick();
        assertEquals("2.17 1.02 2.80 3.05", concrete(r));
        assertEquals(3, TestSupport.read("identifiers/" + TestSupport.DEVICE_ID + "/fossa"));
    }

    @Test
    public void detailedReportShowsThisSizingAndHidesAgain() throws Exception {
        FossaResultActivity r = calculate(openFossaForm(3), MEDIO, MID_TEMP, "5");
        MathView report = r.findViewById(R.id.frl_report);
        View pb = r.findViewById(R.id.pb);
        ImageView arrow = r.findViewById(R.id.frl_arrow);
        assertEquals(View.GONE, report.getVisibility());

        // The first call opens the report: the progress bar shows while the report stays INVISIBLE
        // until rendering finishes, and the arrow flips up.
        r.showReport(null);
        assertEquals(View.VISIBLE, pb.getVisibility());
        assertEquals(View.INVISIBLE, report.getVisibility());
        assertTrue(sameImage(arrow, android.R.drawable.arrow_up_float));
        String html = report.getText();
        // Formulas are wrapped in \( \) math delimiters; the backslashes are doubled only for the
        // Java string.
        assertTrue(html, html.contains("\\(C = 130.0 l/dia\\)"));
        assertTrue(html, html.contains("\\(T = 1.0 dia \\)"));
        assertTrue(html, html.contains("\\(K = 65\\)"));
        // The default cleaning interval of 12 months appears in the report as months.
        assertTrue(html, html.contains("12.0 meses"));
        assertTrue(html, html.contains("1000 + 5.0(130.0\\times1.0 + 65\\times1.0) = 1975l"));
        // Two seconds of looper time is enough here for the progress bar to be replaced by the
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, pb.getVisibility());
        assertEquals(View.VISIBLE, report.getVisibility());

        // The second call closes the report and clears its text, so reopening renders it again.
        r.showReport(null);
        assertEquals(View.GONE, report.getVisibility());
        assertEquals("", report.getText());
        assertTrue(sameImage(arrow, android.R.drawable.arrow_down_float));
    }

    @Test
    public void cleaningIntervalIsSetCheckedAndUsedByTheNextResult() throws Exception {
        FossaActivity form = openFossaForm(3);
        // The rr_redefine menu item opens the interval settings screen from the form.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.rr_redefine));
        SettingFosActivity settings = TestSupport.follow(form, SettingFosActivity.class);
        // The interval field shows 12 months by default.
        assertEquals("12", text(settings, R.id.setres_interval));

        type(settings, R.id.setres_interval, "61");
        settings.setData(null);
        // An interval over 60 months is refused, the field is reset to 60, no FOSSA file is
        // written under the SETTINGS dir and the screen stays open.
        assertEquals("Por favor, insira um intervalo máximo de 60 meses.", ShadowToast.getTextOfLatestToast());
        assertEquals("60", text(settings, R.id.setres_interval));
        assertFalse(new File(settings.getDir("SETTINGS", 0), "FOSSA").exists());
        assertFalse(settings.isFinishing());
        type(settings, R.id.setres_interval, "30");
        settings.setData(null);
        assertEquals("Alterações realizadas com sucesso.", ShadowToast.getTextOfLatestToast());
        // A valid interval is stored and the settings screen finishes.
        assertTrue(settings.isFinishing());

        // 30 months = 2.5 years -> K row 3; 10-20 ºC -> K = 145; V = 5(130 + 145) + 1000 = 2375
        FossaResultActivity r = calculate(form, MEDIO, MID_TEMP, "5");
        assertEquals("2.5 ano(s)", text(r, R.id.frl_tv_interval));
        assertEquals("2375 l", text(r, R.id.frl_tv_volume));

        form.onOptionsItemSelected(new RoboMenuItem(R.id.rr_redefine));
        settings = TestSupport.follow(form, SettingFosActivity.class);
        assertEquals("30", text(settings, R.id.setres_interval));
        // restoreDefault refills the field with 12; setData then stores it, and a result built
        // directly reads the interval as 1.0 year.
        settings.restoreDefault(null);
        assertEquals("12", text(settings, R.id.setres_interval));
        settings.setData(null);
        assertEquals("1.0 ano(s)", text(fossaResult(MEDIO, 5, 1), R.id.frl_tv_interval));
    }

    @Test
    public void greaseTrapFormAndResultForEachKindOfBuilding() throws Exception {
        MenuActivity menu = TestSupport.startMenu();
        // The grease trap opens straight from the menu, with no count dialog, and logs one
        // open_module report.
        menu.callGreaseTrapScreen(null);
        GreaseTrapActivity form = TestSupport.follow(menu, GreaseTrapActivity.class);
        assertEquals(1, countReports("open_module", "grease_trap"));

        form.validateForm(null);
        assertEquals("Por favor, insira a quantidade de cozinhas.", ShadowToast.getTextOfLatestToast());
        // A comma decimal is refused as an invalid kitchen count.
        type(form, R.id.gtl_edt_number, "1,5");
        form.validateForm(null);
        assertEquals("Por favor, insira uma quantidade de cozinha válida.", ShadowToast.getTextOfLatestToast());

        // general, 1 kitchen: Lg 0.3, S 0.2, DN 75, h 0.1; H = 0.1+0.2+0.15+0.1+0.05+0.1 = 0.70,
        // Ha = S + h = 0.30, Lt = Lg + 0.2 = 0.50
        type(form, R.id.gtl_edt_number, "1");
        form.validateForm(null);
        GreaseTrapResultActivity r = TestSupport.follow(form, GreaseTrapResultActivity.class);
        assertEquals("Edificações em geral", text(r, R.id.agrl_tv_type_residence));
        assertEquals("Quantidade de cozinhas:", text(r, R.id.agrl_tv_label_qtd));
        assertEquals("1", text(r, R.id.agrl_tv_population));
        assertEquals("H = 0.70 Ha = 0.30 h = 0.10 S = 0.20 Lg = 0.30 DN Saída = 75.0 mm Lt = 0.50", box(r));

        // 2 kitchens: Lg 0.4, S 0.2, DN 75 -> Lt 0.60
        type(form, R.id.gtl_edt_number, "2");
        form.validateForm(null);
        r = TestSupport.follow(form, GreaseTrapResultActivity.class);
        assertEquals("H = 0.70 Ha = 0.30 h = 0.10 S = 0.20 Lg = 0.40 DN Saída = 75.0 mm Lt = 0.60", box(r));

        // 12 kitchens is still general, the largest box: Lg 0.6, S 0.35, DN 100;
        // H = 0.1+0.35+0.4 = 0.85, Ha = 0.45, Lt = 0.80
        type(form, R.id.gtl_edt_number, "12");
        form.validateForm(null);
        r = TestSupport.follow(form, GreaseTrapResultActivity.class);
        assertEquals("Edificações em geral", text(r, R.id.agrl_tv_type_residence));
        assertEquals("12", text(r, R.id.agrl_tv_population));
        assertEquals("H = 0.85 Ha = 0.45 h = 0.10 S = 0.35 Lg = 0.60 DN Saída = 100.0 mm Lt = 0.80", box(r));

        // 13 kitchens is past the general range, so no result opens; the dialog's OK switches the
        // form to the special category and swaps the kitchen box for the population box.
        type(form, R.id.gtl_edt_number, "13");
        form.validateForm(null);
        assertNull(shadowOf(form).getNextStartedActivity());
        AlertDialog special = latestDialog();
        press(special, DialogInterface.BUTTON_POSITIVE);
        assertTrue(((RadioButton) form.findViewById(R.id.gtl_btm_special)).isChecked());
        assertEquals(View.VISIBLE, form.findViewById(R.id.gtl_ll_population).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.gtl_ll_amount).getVisibility());

        form.validateForm(null);
        assertEquals("Por favor, insira a quantidade de pessoas atendidas.", ShadowToast.getTextOfLatestToast());
        // Non-numeric text is refused with the population-specific toast.
        type(form, R.id.gtl_edt_population, "cinquenta");
        form.validateForm(null);
        assertEquals("Por favor, insira uma quantidade de pessoas válida.", ShadowToast.getTextOfLatestToast());

        // special, 50 meals: V = (20 + 2·50)/1000 = 0.12; Lg 0.6; Lv from 0.1 up by 0.1 until
        // h/Lv <= 2: h = 0.12/(0.6·Lv) = 2, 1, 0.667, 0.5 -> Lv 0.4, h 0.5.
        // H = Lg+S = 1.00, Ha = Lg = 0.60, h shows Lg-S = 0.20, S = 0.40, Lg = Lv x h, Lt = +0.2 each
        type(form, R.id.gtl_edt_population, "50");
        form.validateForm(null);
        r = TestSupport.follow(form, GreaseTrapResultActivity.class);
        assertEquals("Restaurante, hotel, quartel, escola ou cozinha industrial",
                text(r, R.id.agrl_tv_type_residence));
        assertEquals("Quantidade de refeições servidas:", text(r, R.id.agrl_tv_label_qtd));
        assertEquals("50", text(r, R.id.agrl_tv_population));
        assertEquals("H = 1.00 Ha = 0.60 h = 0.20 S = 0.40 Lg = 0.40x0.50 Lv = 0.20 Lt = 0.60x0.70", box(r));
        assertTrue(sameImage((ImageView) r.findViewById(R.id.agrl_img), R.drawable.img_cg));
        // Four accepted calculations: three general and one special.
        assertEquals(4, countReports("calculate", "grease_trap"));
    }

    private static String box(Activity r) {
        // View order matches the "H Ha h S Lg Lv Lt" layout of the expected strings.
        return join(r, R.id.agrl_tvi_H, R.id.agrl_tvi_Ha, R.id.agrl_tvi_h, R.id.agrl_tvi_S,
                R.id.agrl_tvi_Lg, R.id.agrl_tvi_Lv, R.id.agrl_tvi_Lt);
    }

    @Test
    public void septicTankResultIsSharedAfterTheGrantAndSavedUnderANewClient() throws Exception {
        FossaResultActivity r = calculate(openFossaForm(3), MEDIO, MID_TEMP, "5");
        // Without the grant, sharing asks for the permission with request code 2, which
        // Robolectric records as an ACTION_REQUEST_PERMISSIONS activity.
        r.onOptionsItemSelected(new RoboMenuItem(R.id.rr_share));
        assertEquals(2, shadowOf(r).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(r).getNextStartedActivity().getAction());
        // The grant is recorded first and the test then delivers the permission result itself, so
        // the screen proceeds to share.
        shadowOf(r.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        r.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertShared(r);

        // The fossa save dialog asks for a "cliente" while the grease trap one asks for a "grupo".
        List<String> saved = saveUnderNewClient(r, "Por favor, selecione um cliente.");
        assertEquals("Projeto 1", saved.get(0));
        // Saved layout: title, module code, an entry at index 2 that is not checked here, then the
        // building, quantity and temperature index as strings.
        assertEquals("fos", saved.get(1));
        assertEquals(MEDIO, saved.get(3));
        assertEquals("5.0", saved.get(4));
        assertEquals("1", saved.get(5));
    }

    @Test
    public void greaseTrapResultIsSharedAndSavedUnderANewClient() throws Exception {
        // A population of -1 goes with isGeneral true, where only the kitchen count is used.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GreaseTrapResultActivity.class)
                .putExtra("number", 2).putExtra("population", -1).putExtra("isGeneral", true);
        GreaseTrapResultActivity r = Robolectric.buildActivity(GreaseTrapResultActivity.class, intent).setup().get();
        // Both storage permissions are granted up front, so rr_share goes straight to the chooser.
        shadowOf(r.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        r.onOptionsItemSelected(new RoboMenuItem(R.id.rr_share));
        assertShared(r);

        List<String> saved = saveUnderNewClient(r, "Por favor, selecione um grupo.");
        assertEquals("Projeto 1", saved.get(0));
        assertEquals("cxg", saved.get(1));
        // Kitchen count, population and isGeneral are saved as strings in that order.
        assertEquals("2", saved.get(3));
        assertEquals("-1", saved.get(4));
        assertEquals("true", saved.get(5));
    }

    @Test
    public void shareWithoutTheGrantExplainsWhy() throws Exception {
        FossaResultActivity r = fossaResult(MEDIO, 5, 1);
        // A denied grant shows the "Compartilhamento indisponível" dialog instead of sharing.
        r.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Compartilhamento indisponível",
                ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(r).getNextStartedActivity());
    }

    @Test
    public void detentionTimeBandsIncludeTheirUpperBound() throws Exception {
        FossaResultActivity r = fossaResult(MEDIO, 5, 1);
        // Bands step every 1500 l: each bound still takes its own band's days and half a litre
        // above drops to the next, ending at 0.5 day above 9000.
        double[][] cases = {{1500, 1}, {1500.5, 0.92}, {3000, 0.92}, {3000.5, 0.83}, {4500, 0.83},
                {4500.5, 0.75}, {6000, 0.75}, {6000.5, 0.67}, {7500, 0.67}, {7500.5, 0.58},
                {9000, 0.58}, {9000.5, 0.5}};
        // A delta of 0 demands the exact double returned.
        for (double[] c : cases) assertEquals("CN " + c[0], c[1], r.getDetentionDays(c[0]), 0);
    }

    @Test
    public void sludgeRateRowFollowsTheIntervalAndColumnTheTemperature() throws Exception {
        FossaResultActivity r = fossaResult(MEDIO, 5, 1);
        // NBR 7229 table 3: rows for up to 1..5 years, columns T<10, 10..20, >20 ºC
        int[][] table = {{94, 65, 57}, {134, 105, 97}, {174, 145, 137}, {214, 185, 177}, {254, 225, 217}};
        // The lower and upper interval in years that should select each row, so both edges of
        // every band are checked.
        double[][] years = {{0.5, 1.0}, {1.1, 2.0}, {2.1, 3.0}, {3.1, 4.0}, {4.1, 5.0}};
        for (int row = 0; row < 5; row++)
            for (double y : years[row])
                for (int t = 0; t < 3; t++)
                    assertEquals(y + " years, temp " + t, table[row][t], r.getLodoAccumulationCoefficient(y, t));
        // An interval beyond 5 years stays on the last row.
        assertEquals(217, r.getLodoAccumulationCoefficient(6.0, 2));
    }

    @Test
    public void precastIsTheSmallestModelHoldingTheVolume() throws Exception {
        // Precast models hold 1800, 3000, 5500 and 10000 l, and a volume equal to a capacity still
        // fits that model, as the 1800, 3000, 5500 and 10000 cases show.
        FossaResultActivity r = fossaResult(MEDIO, 5, 1);
        // Bares: C 6, Lf 0.1, T 1 (CN <= 1500). 10-20 ºC K 65: 64(6 + 6.5) + 1000 = 1800
        Object[][] cases = {
                {"Bares", 64.0, 1, "1800", "1800L"},
                // T<10 ºC K 94: 52(6 + 9.4) + 1000 = 1800.8 -> 1801
                {"Bares", 52.0, 0, "1801", "3000L"},
                // 160(6 + 6.5) + 1000 = 3000
                {"Bares", 160.0, 1, "3000", "3000L"},
                // >20 ºC K 57: 171(6 + 5.7) + 1000 = 3000.7 -> 3001
                {"Bares", 171.0, 2, "3001", "5500L"},
                // Cinemas C 2, Lf 0.02: CN 2866 -> T 0.92; 1433(1.84 + 1.3) + 1000 = 5499.6 -> 5500
                {"Cinemas, teatros e locais de curta permanência", 1433.0, 1, "5500", "5500L"},
                // Alojamentos C 80, Lf 1: CN 5760 -> T 0.75; 72(60 + 65) + 1000 = 10000
                {"Alojamentos exclusivos", 72.0, 1, "10000", "10000L"},
                // Fábricas C 70, Lf 0.3: CN 4060 -> T 0.83; 58(58.1 + 19.5) + 1000 = 5500.8 -> 5501
                {"Fábricas em geral", 58.0, 1, "5501", "10000L"},
        };
        for (Object[] c : cases) {
            // Recomputes on the same screen, overwriting the volume and model views left by the
            // previous case.
            r.designFossa((String) c[0], (Double) c[1], (Integer) c[2]);
            assertEquals(c[3] + " l", text(r, R.id.frl_tv_volume));
            assertEquals("FOSSA SÉPTICA PRÉ-MOLDADA - CAP.: " + c[4], text(r, R.id.frl_tv_fossa));
        }
    }

    @Test
    public void countIsWrittenBackOneLowerOrTwoAndTheMenuLocksAtZero() throws Exception {
        // With the state left after reset, one result writes 2 back; with 1 stored it writes 0.
        fossaResult(MEDIO, 5, 1);
        assertEquals(2, TestSupport.read("identifiers/" + TestSupport.DEVICE_ID + "/fossa"));
        TestSupport.putCount("fossa", 1);
        fossaResult(MEDIO, 5, 1);
        assertEquals(0, TestSupport.read("identifiers/" + TestSupport.DEVICE_ID + "/fossa"));

        MenuActivity menu = TestSupport.startMenu();
        menu.callFossaScreen(null);
        TestSupport.idle();
        // At a count of zero the menu shows "Limite atingido" and starts nothing.
        assertEquals("Limite atingido", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void intervalSettingRefusesZeroAndNonNumbers() {
        SettingFosActivity settings = Robolectric.buildActivity(SettingFosActivity.class).setup().get();
        File file = new File(settings.getDir("SETTINGS", 0), "FOSSA");
        // Zero, a word and an empty field all get the same refusal toast.
        for (String bad : new String[]{"0", "doze", ""}) {
            type(settings, R.id.setres_interval, bad);
            settings.setData(null);
            assertEquals("Por favor, insira um intervalo válido.", ShadowToast.getTextOfLatestToast());
        }
        // No refused value is written and the screen never finishes.
        assertFalse(file.exists());
        assertFalse(settings.isFinishing());
    }
}
