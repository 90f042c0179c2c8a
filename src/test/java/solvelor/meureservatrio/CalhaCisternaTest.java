/*
 * Robolectric tests for the gutter (calha) and rain cistern (cisterna) calculators, from their
 * input forms to their result screens. Each form is opened through TestSupport with a seeded usage
 * count. It is driven by typing, choosing spinner entries and calling validateForm, and the
 * activity it starts is checked extra by extra. TestSupport.follow then opens that result, and
 * awaitShown waits until the content is revealed. Pipe, channel and storage figures are checked
 * against worked numbers in the comments. The share and save menu path writes a screenshot and a
 * client record into the blueprints file, which the test reads back.
 */
package solvelor.meureservatrio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solvelor.meureservatrio.TestSupport.awaitShown;
import static solvelor.meureservatrio.TestSupport.choose;
import static solvelor.meureservatrio.TestSupport.countReports;
import static solvelor.meureservatrio.TestSupport.readObject;
import static solvelor.meureservatrio.TestSupport.text;
import static solvelor.meureservatrio.TestSupport.type;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gutter (calha) and rain cistern (cisterna) sizing.
 * Pipe capacity used below, from findWaterLevel's match at y/D = 0.67: fi = 2·acos(1-1.34) = 3.8354,
 * kq = ((fi-sin fi)/fi)^(2/3)·(fi-sin fi)/(2π) = 1.1083·4.4750/6.2832 = 0.7894, so
 * Qmax = 24·0.7894·D^(8/3)·√I; at I = 0.005: 100 mm 2.89, 125 mm 5.23, 200 mm 18.3, 300 mm 54.0, 400 mm 116.3 l/s.
 * Salvador's monthly rain (res/raw/salvador, mm): 138.1 142.2 161.6 326.0 361.3 239.8 203.3 126.3 111.7 120.0
 * 131.8 117.3, total 2179.4.
 */
@RunWith(RobolectricTestRunner.class)
public class CalhaCisternaTest {

    /**
     * Runs before each test, so every test begins from TestSupport's reset state rather than from
     * whatever an earlier test left.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Validation is walked in the order the form checks it: area present, state chosen, city
     * chosen, then a numeric area. Only once all of these pass does an activity start.
     */
    @Test
    public void gutterFormListsStatesAndCitiesValidatesAndReadsTheChosenPeriodColumn() {
        // The count is seeded at 3; the result test below shows that showing a result lowers it by
        // one.
        TestSupport.putCount("calha", 3);
        CalhaActivity form = TestSupport.openCounted("calha", CalhaActivity.class);
        Spinner states = form.findViewById(R.id.ca_sp_state);
        Spinner cities = form.findViewById(R.id.ca_sp_city);
        assertEquals(Arrays.asList("Selecione o estado", "AM", "BA", "CE", "MG", "PR", "RJ", "RS", "SC", "SP"),
                items(states));
        // With no period touched, the 5-year radio button is the default, so its info view is
        // visible and the 1-year one is hidden.
        assertEquals(View.VISIBLE, form.findViewById(R.id.cal_infom).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.cal_infof).getVisibility());

        form.validateForm(null);
        assertEquals("Por favor, insira a área do telhado.", ShadowToast.getTextOfLatestToast());
        // A non-numeric area passes the emptiness check. Its error only appears once state and
        // city are also chosen.
        type(form, R.id.ca_edt_area, "abc");
        form.validateForm(null);
        assertEquals("Por favor, selecione um estado.", ShadowToast.getTextOfLatestToast());
        choose(states, "RJ");
        // Two cities plus the prompt entry, matching the two RJ rows the CSV reader returns.
        assertEquals(3, cities.getCount());
        assertEquals("Rio de Janeiro (Bangu)", cities.getItemAtPosition(1));
        form.validateForm(null);
        assertEquals("Por favor, selecione uma cidade.", ShadowToast.getTextOfLatestToast());
        // Changing the state rebuilds the city spinner, so the RJ cities are replaced by the
        // single BA one.
        choose(states, "BA");
        assertEquals(Arrays.asList("Selecione a cidade", "Salvador"), items(cities));
        choose(cities, "Salvador");
        form.validateForm(null);
        assertEquals("Por favor, insira somente números!", ShadowToast.getTextOfLatestToast());
        // None of the failed validations above started an activity.
        assertNull(shadowOf(form).getNextStartedActivity());

        type(form, R.id.ca_edt_area, "100");
        // Salvador,BA,108,122,145,24: 1 year -> 108, 5 years -> 122, 25 years -> 145 mm/h
        int[][] periods = {{R.id.cal_f, R.id.cal_infof, 1, 108}, {R.id.cal_m, R.id.cal_infom, 5, 122},
                {R.id.cal_g, R.id.cal_infog, 25, 145}};
        // Each radio button reveals its own info view and picks one intensity column. The 1-year
        // button reads the first of the three, 5 years the second and 25 years the third, and its
        // period goes into the "time" extra.
        for (int[] p : periods) {
            ((RadioButton) form.findViewById(p[0])).setChecked(true);
            assertEquals(View.VISIBLE, form.findViewById(p[1]).getVisibility());
            form.validateForm(null);
            Intent next = shadowOf(form).getNextStartedActivity();
            assertEquals(CalhaResultActivity.class.getName(), next.getComponent().getClassName());
            Bundle b = next.getExtras();
            assertEquals(100.0, b.getDouble("area"), 0);
            assertEquals(p[3], b.getInt("i"));
            assertEquals(p[2], b.getInt("time"));
            assertEquals("BA", b.getString("state"));
            assertEquals("Salvador", b.getString("city"));
        }
        // Three reports match the three successful validations, so the five refused attempts
        // pushed none.
        assertEquals(3, countReports("calculate", "calha"));
    }

    @Test
    public void gutterResultSizesThePipeShowsAfterTheCountAndChecksAChannel() throws Exception {
        TestSupport.putCount("calha", 3);
        CalhaActivity form = TestSupport.openCounted("calha", CalhaActivity.class);
        type(form, R.id.ca_edt_area, "100");
        choose((Spinner) form.findViewById(R.id.ca_sp_state), "BA");
        choose((Spinner) form.findViewById(R.id.ca_sp_city), "Salvador");
        form.validateForm(null);
        // The form's started intent is followed into a real result activity.
        CalhaResultActivity result = TestSupport.follow(form, CalhaResultActivity.class);
        // The result content stays hidden until the count has been written, so reading views
        // before this could see empty text.
        awaitShown(result, R.id.car_scrollview);

        // Showing the result took the count from 3 to 2, both in the remote identifiers node and
        // in the local c_calha file's "c" entry.
        assertEquals(2, TestSupport.read("identifiers/" + TestSupport.DEVICE_ID + "/calha"));
        assertEquals(2, ((Map<?, ?>) readObject(TestSupport.dataFile("c_calha"))).get("c"));
        assertEquals(View.GONE, result.findViewById(R.id.pb).getVisibility());
        // Q = 122·100/3.6e6 = 0.00339 m³/s: over 100 mm's 2.89 l/s, under 125 mm's 5.23 l/s
        assertEquals("100.0 m²", text(result, R.id.car_area));
        assertEquals("5 ano(s)", text(result, R.id.car_time));
        assertEquals("3.39 l/s", text(result, R.id.car_flow));
        // The slope starts at 0.005, shown as a percentage with two decimals.
        assertEquals("0.50%", text(result, R.id.car_slope));
        assertEquals("Diâmetro mínimo recomendado: 125 mm", text(result, R.id.car_res));

        ((RadioButton) result.findViewById(R.id.car_rect)).setChecked(true);
        // Choosing the rectangle shows its width and height inputs and hides the trapezoid ones.
        assertEquals(View.VISIBLE, result.findViewById(R.id.ca_ll_rect).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.ca_ll_trap).getVisibility());
        // Rain reaching the gutter: 122·100/60 = 203.3 l/min.
        // 10×10 cm: depth 0.067, area 0.0067, P = 0.1+2·0.067 = 0.234, R = 0.02863,
        // 0.0067·60000/0.011·R^(2/3)·√0.005 = 241.9 l/min >= 203.3
        type(result, R.id.car_a, "10");
        type(result, R.id.car_h, "10");
        // designCalha is called with a null view, as the button would call it. It writes its
        // verdict into the same view that held the recommended diameter.
        result.designCalha(null);
        assertEquals("OK", text(result, R.id.car_res));
        // 8×8 cm: depth 0.0536, area 0.004288, P = 0.1872, R = 0.02291 -> 133.4 l/min < 203.3
        type(result, R.id.car_a, "8");
        type(result, R.id.car_h, "8");
        result.designCalha(null);
        // A channel too small for the flow both changes the verdict and shows a toast about the
        // water depth.
        assertEquals("Aumentar dimensões da calha", text(result, R.id.car_res));
        assertEquals("Lâmina d'água muito alta. Modifique as dimensões da calha.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cisternFormValidatesAndTheResultBalancesSalvadorsRainAgainstTheDemand() throws Exception {
        TestSupport.putCount("cisterna", 3);
        CisternaActivity form = TestSupport.openCounted("cisterna", CisternaActivity.class);
        // Only Salvador has monthly rain data, so the city spinner holds just the prompt and that
        // one city.
        Spinner city = form.findViewById(R.id.al_sp_city);
        assertEquals(Arrays.asList("Selecione a cidade", "Salvador"), items(city));
        form.validateForm(null);
        assertEquals("Por favor, insira a área de captação.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.al_edt_area, "50");
        form.validateForm(null);
        assertEquals("Por favor, insira a demanda de água da cisterna.", ShadowToast.getTextOfLatestToast());
        // The letter O's pass the emptiness check but fail number parsing. That error appears only
        // after the city is set.
        type(form, R.id.al_edt_demand, "3OO");
        form.validateForm(null);
        assertEquals("Por favor, selecione a cidade.", ShadowToast.getTextOfLatestToast());
        // Position 1 is Salvador; position 0 is the prompt.
        city.setSelection(1);
        form.validateForm(null);
        assertEquals("Por favor, insira somente números!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        type(form, R.id.al_edt_demand, "300");
        form.validateForm(null);
        // The calculate report is pushed when validation succeeds, before the result screen opens.
        assertEquals(1, countReports("calculate", "cisterna"));
        CisternaResultActivity result = TestSupport.follow(form, CisternaResultActivity.class);
        awaitShown(result, R.id.crl_scrollview);
        // Just as for the gutter, showing the cistern result lowers the count from 3 to 2.
        assertEquals(2, TestSupport.read("identifiers/" + TestSupport.DEVICE_ID + "/cisterna"));
        assertEquals(View.GONE, result.findViewById(R.id.pb).getVisibility());

        assertEquals("50.0 m²", text(result, R.id.crl_area));
        assertEquals("300.00 l", text(result, R.id.crl_demand));
        // The city extra is the lower-case resource name and is shown as it comes.
        assertEquals("salvador", text(result, R.id.crl_city));
        // demand 300·30/1000 = 9 m³/month, rain P·50/1000 = P/20 m³.
        // Jan-Mar deficits 2.095+1.89+0.92 = 4.905; Apr-Jul surpluses bring it to 0;
        // Aug-Dec deficits 2.685+3.415+3.0+2.41+3.135 = 14.645 -> 15 m³ = 15000 l.
        assertEquals("15000 l", text(result, R.id.crl_vol));
        // German: 0.06·min(2179.4/20 = 108.97, 12·9 = 108) m³ = 6.48 m³
        assertEquals("6480 l", text(result, R.id.crl_vol_irr));

        LineData chart = ((LineChart) result.findViewById(R.id.crl_chart)).getData();
        // The x labels are months 1 to 12, while entries use zero-based indexes (December is 11).
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"), chart.getXVals());
        LineDataSet rain = (LineDataSet) chart.getDataSets().get(0);
        LineDataSet demand = (LineDataSet) chart.getDataSets().get(1);
        assertEquals("Precipitações acumuladas (m³)", rain.getLabel());
        assertEquals("Demanda acumulada (m³)", demand.getLabel());
        List<Entry> r = rain.getYVals();
        List<Entry> d = demand.getYVals();
        assertEquals(12, r.size());
        // The rain series is cumulative. January alone is 138.1/20 = 6.905 m³, and February adds
        // 142.2/20 = 7.11 m³.
        assertEquals(6.905f, r.get(0).getVal(), 1e-4);
        assertEquals(6.905f + 7.11f, r.get(1).getVal(), 1e-4);
        // The last rain point is the whole year, 2179.4/20 = 108.97 m³.
        assertEquals(108.97f, r.get(11).getVal(), 1e-3);
        // Demand also accumulates, 9 m³ a month, reaching 12·9 = 108 m³ in December.
        assertEquals(9f, d.get(0).getVal(), 0);
        assertEquals(108f, d.get(11).getVal(), 1e-4);
        assertEquals(11, d.get(11).getXIndex());
    }

    @Test
    public void bothResultScreensShareAScreenshotAndSaveUnderANewClient() throws Exception {
        // Both storage permissions are granted up front. The share step below expects a non-empty
        // PNG written into a Screenshots folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The form is bypassed here: the result screen gets the same extras the gutter form would
        // put.
        Intent cal = new Intent(RuntimeEnvironment.getApplication(), CalhaResultActivity.class)
                .putExtra("area", 100.0).putExtra("i", 122).putExtra("time", 5)
                .putExtra("state", "BA").putExtra("city", "Salvador");
        CalhaResultActivity calha = Robolectric.buildActivity(CalhaResultActivity.class, cal).setup().get();
        awaitShown(calha, R.id.car_scrollview);
        // The gutter record expected after the date is removed: title, code "cal", then area,
        // intensity, state, city and period.
        shareAndSave(calha, "Ana", Arrays.asList("Calha", "cal", "100.0", "122", "BA", "Salvador", "5"));

        Intent cis = new Intent(RuntimeEnvironment.getApplication(), CisternaResultActivity.class)
                .putExtra("area", 50.0).putExtra("demand", 300.0).putExtra("city", "salvador");
        CisternaResultActivity cisterna = Robolectric.buildActivity(CisternaResultActivity.class, cis).setup().get();
        awaitShown(cisterna, R.id.crl_scrollview);
        // demand stored back as 9 m³·1000/30 = 300.0 l/day
        shareAndSave(cisterna, "Bruno", Arrays.asList("Cisterna", "cis", "50.0", "300.0", "salvador"));

        // the file keeps both clients
        Map<String, Map<String, ArrayList<String>>> all = readObject(TestSupport.dataFile("blueprints"));
        // Each client holds its "$info" entry plus the one saved project.
        assertEquals(2, all.get("Ana").size());
        assertEquals(2, all.get("Bruno").size());
    }

    @Test
    public void csvReadersParseTheShippedFiles() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        HashMap<String, ArrayList<String[]>> pluv = new CSVPluvFile(res.openRawResource(R.raw.pluv)).read();
        // Nine states, the same nine the gutter form lists after its prompt.
        assertEquals(9, pluv.size());
        assertEquals(2, pluv.get("RJ").size());
        // Each city row has seven slots: name in slot 1, state in slot 2, the 1-, 5- and 25-year
        // intensities in slots 3 to 5, and nulls at both ends.
        assertArrayEquals(new String[]{null, "Salvador", "BA", "108", "122", "145", null}, pluv.get("BA").get(0));
        for (ArrayList<String[]> state : pluv.values()) {
            for (String[] city : state) {
                // Integer.valueOf throws NumberFormatException on any value that is not a whole
                // number, which fails the test.
                for (int slot = 3; slot <= 5; slot++) Integer.valueOf(city[slot]); // whole mm/h in every column
            }
        }

        // CSVFile maps each zero-based month index to its rain in mm.
        HashMap<Integer, Double> rain = new CSVFile(res.openRawResource(R.raw.salvador)).read();
        assertEquals(12, rain.size());
        assertEquals(138.1, rain.get(0), 0);
        assertEquals(117.3, rain.get(11), 0);
        double total = 0;
        for (double mm : rain.values()) total += mm;
        assertEquals(2179.4, total, 1e-9);
    }

    @Test
    public void anEmptyOrMissingPeriodColumnFallsBackToThePreviousOne() throws Exception {
        // six fields with an empty 25-year value, five fields (25-year value dropped), and an empty 5-year value
        String lines = "Alfa,ZZ,100,110,,9\nBeta,ZZ,100,110,120\nGama,ZZ,100,,130,9\n";
        HashMap<String, ArrayList<String[]>> data =
                new CSVPluvFile(new ByteArrayInputStream(lines.getBytes("UTF-8"))).read();
        // An empty field is kept as an empty string.
        assertEquals("", data.get("ZZ").get(0)[5]);
        // A line with only five fields leaves slot 5 null.
        assertEquals(null, data.get("ZZ").get(1)[5]);

        CalhaActivity form = Robolectric.buildActivity(CalhaActivity.class).setup().get();
        // The parsed rows are put into the private pluvdata field by reflection, then loadStates
        // and loadUI rebuild the spinners from them.
        Field pluvdata = CalhaActivity.class.getDeclaredField("pluvdata");
        pluvdata.setAccessible(true);
        pluvdata.set(form, data);
        form.loadStates();
        form.loadUI();
        // Runs the main-looper work posted while the spinners were rebuilt.
        TestSupport.idle();
        type(form, R.id.ca_edt_area, "10");
        choose((Spinner) form.findViewById(R.id.ca_sp_state), "ZZ");
        Spinner cities = form.findViewById(R.id.ca_sp_city);
        // Alfa's empty 25-year value and Beta's missing one both fall back to the 5-year 110.
        // Gama's empty 5-year value falls back to the 1-year 100.
        Object[][] cases = {{"Alfa", R.id.cal_g, 110}, {"Beta", R.id.cal_g, 110}, {"Gama", R.id.cal_m, 100}};
        for (Object[] c : cases) {
            choose(cities, (String) c[0]);
            ((RadioButton) form.findViewById((Integer) c[1])).setChecked(true);
            form.validateForm(null);
            // The city name is the failure message, so a failing case says which row it was.
            assertEquals(c[0] + "", c[2], shadowOf(form).getNextStartedActivity().getIntExtra("i", -1));
        }
    }

    @Test
    public void pipeSearchRaisesTheSlopeWhenNoDiameterFits() {
        // 5000 m², 200 mm/h: 0.27778 m³/s > 400 mm's 116.3 l/s. Needs √I >= 0.27778/(18.945·0.4^(8/3) = 1.6455),
        // I >= 0.02850; steps of 0.001 from 0.005 first reach 0.029.
        CalhaResultActivity b = gutterResult(5000, 200);
        assertEquals("277.78 l/s", text(b, R.id.car_flow));
        // The raised slope 0.029 is shown as 2.90%.
        assertEquals("2.90%", text(b, R.id.car_slope));
        // Once the slope is raised, the largest diameter, 400 mm, is the one reported.
        assertEquals("Diâmetro mínimo recomendado: 400 mm", text(b, R.id.car_res));
    }

    @Test
    public void trapezoidCheckCountsTheSlopedSideInTheWettedPerimeter() {
        // 150 m² at 150 mm/h: 150·150/60 = 375 l/min. Floor 10, top 20, height 10 cm, depth 0.067:
        // area ((2·0.1·0.1 + 0.1·0.067)/0.2)·0.067 = 0.0089445, sloped side √(0.067² + (0.067·0.1/0.1)²) = 0.09475,
        // P = 0.1+0.067+0.09475 = 0.26175, R = 0.03417, 0.0089445·60000/0.011·R^(2/3)·√0.005 = 363.3 l/min < 375
        // (a vertical side, P = 0.234, would give 391.3 and "OK")
        CalhaResultActivity b = gutterResult(150, 150);
        ((RadioButton) b.findViewById(R.id.car_trap)).setChecked(true);
        assertEquals(View.VISIBLE, b.findViewById(R.id.ca_ll_trap).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.ca_ll_rect).getVisibility());
        // car_at is the floor width, car_bt the top width and car_ht the height, all in cm.
        type(b, R.id.car_at, "10");
        type(b, R.id.car_bt, "20");
        type(b, R.id.car_ht, "10");
        b.designCalha(null);
        assertEquals("Aumentar dimensões da calha", text(b, R.id.car_res));
    }

    @Test
    public void storageSkipsSurplusesBeforeTheFirstDeficitAndGermanMethodTakesTheSmallerTotal() {
        // 100 m², 450 l/day: 13.5 m³/month; rain P/10: Jan-Jul all above 13.5 (skipped),
        // Aug-Dec deficits 0.87, 2.33, 1.5, 0.32, 1.77 -> 6.79 -> 7 m³. German 0.06·min(217.94, 162) = 9.72 m³
        CisternaResultActivity a = cisternResult(100, 450);
        // The storage need is rounded to whole m³ and then shown in litres: 6.79 becomes 7 m³, or
        // 7000 l.
        assertEquals("7000 l", text(a, R.id.crl_vol));
        assertEquals("9720 l", text(a, R.id.crl_vol_irr));
        // 100 m², 150 l/day: 4.5 m³/month, every month a surplus -> "-"; German 0.06·min(217.94, 54) = 3.24 m³
        CisternaResultActivity b = cisternResult(100, 150);
        // When no month runs a deficit, the storage volume is shown as "-".
        assertEquals("-", text(b, R.id.crl_vol));
        assertEquals("3240 l", text(b, R.id.crl_vol_irr));
        // 20 m², 300 l/day: 9 m³/month, rain P/50 at most 7.23: all deficits, 108 - 43.588 = 64.412 -> 64 m³;
        // German on the rain, the smaller total: 0.06·43588 = 2615.28 l
        CisternaResultActivity c = cisternResult(20, 300);
        assertEquals("64000 l", text(c, R.id.crl_vol));
        // The German-method volume is shown in whole litres, so 2615.28 shows as 2615.
        assertEquals("2615 l", text(c, R.id.crl_vol_irr));
    }

    // ---- steps ----

    private static void shareAndSave(Activity screen, String client, List<String> record) throws Exception {
        // Sharing from the menu produces the chooser without further input.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.rr_share));
        Intent chooser = null;
        // The chooser may start only after deferred work. The loop polls up to 500 rounds, each a
        // 10 ms sleep plus 150 ms of main-looper time, and stops as soon as an intent appears.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            chooser = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull("no chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Dimensionamento", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps an ACTION_SEND whose stream extra is the screenshot's file URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Screenshots", png.getParentFile().getName());
        assertTrue(png.getName().endsWith(".png"));
        assertTrue(png.length() > 0);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.rr_save));
        android.support.v7.app.AlertDialog save = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // An empty title is refused first, and the dialog stays open for the next attempt.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Por favor, insira um título do projeto.", ShadowToast.getTextOfLatestToast());
        ((EditText) save.findViewById(R.id.dsr_title)).setText(record.get(0));
        // With a title but no group chosen, the group is the next thing asked for.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Por favor, selecione um grupo.", ShadowToast.getTextOfLatestToast());

        // The add-client button hides the save dialog and opens the new-client dialog on top of
        // it.
        save.findViewById(R.id.dsr_btm).performClick();
        android.support.v7.app.AlertDialog add = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(add != save && !save.isShowing());
        ((EditText) add.findViewById(R.id.dag_group_title)).setText(client);
        ((EditText) add.findViewById(R.id.dag_group_tel)).setText("71 99999-0000");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Cliente adicionado com sucesso!", ShadowToast.getTextOfLatestToast());
        // Creating the client brings the save dialog back with the new client in its spinner.
        assertTrue(save.isShowing());
        Spinner clients = save.findViewById(R.id.dsr_spinner_group);
        int pos = items(clients).indexOf(client);
        // pos > 0 rules out both a missing name (-1) and the spinner's first entry.
        assertTrue(pos > 0);
        clients.setSelection(pos);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Projeto salvo com sucesso!", ShadowToast.getTextOfLatestToast());

        Map<String, Map<String, ArrayList<String>>> all = readObject(TestSupport.dataFile("blueprints"));
        Map<String, ArrayList<String>> projects = all.get(client);
        // The first "$info" element is the phone typed in the new-client dialog.
        assertEquals("71 99999-0000", projects.get("$info").get(0));
        assertEquals(2, projects.size());
        for (Map.Entry<String, ArrayList<String>> e : projects.entrySet()) {
            if (e.getKey().equals("$info")) continue;
            ArrayList<String> saved = new ArrayList<>(e.getValue());
            // The save time varies between runs, so slot 2 is removed and only its "dd/MM/yyyy,
            // HH:mm" shape is checked. The remaining slots must equal the expected record exactly.
            assertTrue(saved.remove(2).matches("\\d\\d/\\d\\d/\\d{4}, \\d\\d:\\d\\d"));
            assertEquals(record, saved);
        }
    }

    /**
     * Builds a gutter result directly from an area and an intensity, with a fixed 5-year period in
     * Salvador, BA.
     */
    private static CalhaResultActivity gutterResult(double area, int i) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CalhaResultActivity.class)
                .putExtra("area", area).putExtra("i", i).putExtra("time", 5)
                .putExtra("state", "BA").putExtra("city", "Salvador");
        return Robolectric.buildActivity(CalhaResultActivity.class, in).setup().get();
    }

    /**
     * Builds a cistern result for Salvador from a catchment area in m² and a daily demand in
     * litres.
     */
    private static CisternaResultActivity cisternResult(double area, double demand) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CisternaResultActivity.class)
                .putExtra("area", area).putExtra("demand", demand).putExtra("city", "salvador");
        return Robolectric.buildActivity(CisternaResultActivity.class, in).setup().get();
    }

    /**
     * Lists every spinner entry as text, the prompt at position 0 included.
     */
    private static List<String> items(Spinner spinner) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) list.add((String) spinner.getItemAtPosition(i));
        return list;
    }
}
