/*
 * Sizes water reservoirs for a building, shows the result with a worked report, and can share a
 * screenshot of that report. onCreate fills lookup tables keyed by building type or reservoir
 * label. It then reads the building type, quantity and altitude from the launching intent and
 * passes them to sizeReservoir. sizeReservoir computes the volume, picks the smallest catalogue
 * reservoir that holds it, fills the result views and calls setDetailedReport to render the
 * formulas in a MathView. Sharing runs getPermissions, then onRequestPermissionsResult when
 * permission must be asked, then getScreenshot, store and shareImage in that order.
 */
package solvelor.meureservatrio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.github.kexanie.library.MathView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * All lookup tables are instance fields, so onCreate fills them again for each activity instance
 * before any sizing reads them.
 */
public class AdvancedReportActivity extends AppCompatActivity {

    /**
     * Number of days of consumption the reservoirs must hold; sizeReservoir multiplies the daily
     * volume by it, while setDetailedReport writes the factor 2 literally into its formulas, so
     * the two must change together.
     */
    private static int DAYS_WITHOUT_REFILLING = 2;
    /**
     * Daily consumption in litres per counted unit, keyed by the building type string that arrives
     * in the intent; a type missing here makes sizeReservoir throw when the null value is unboxed.
     */
    private HashMap<String, Float> WATER_CONSUMPTION = new HashMap<>();
    /**
     * Catalogue capacity in litres keyed by reservoir label; every key here must also exist in
     * RESERVOIRS_DIMENSIONS, because the label chosen from this map is then used to look up the
     * dimensions.
     */
    private HashMap<String, Double> RESERVOIRS = new HashMap<>();
    /**
     * Five measures A to E in metres per reservoir label, read back by index 0 to 4 in
     * sizeReservoir.
     */
    private HashMap<String, ArrayList<Double>> RESERVOIRS_DIMENSIONS = new HashMap<>();
    /**
     * Label of what the quantity counts for each building type, using the same keys as
     * WATER_CONSUMPTION.
     */
    private HashMap<String, String> TYPE_OF_DATA = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservoir_result_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Dimensionamento");

        // The tables must be loaded before loadSizingData, since sizing reads them straight away
        // and would otherwise find empty maps.
        loadWaterConsumptionData();
        loadTypeOfData();
        loadReservoirs();

        loadSizingData();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reservoir_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Share starts the permission check; the screenshot is only taken once storage access is
        // granted.
        if (item.getItemId() == R.id.rr_share) {
            getPermissions();
            return true;
        }

        // Returning false leaves any other item to the default handling.
        return false;
    }

    // dimensões em Metros
    public void loadReservoirs() {
        // Each list holds A, B, C, D and E in that order; labels must be written exactly as in
        // RESERVOIRS, backtick included, or the dimension lookup returns null and reading index 0
        // throws.
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 15000L", new ArrayList<Double>(Arrays.asList(3.13, 2.62, 3.17, 3.15, 2.67)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 10000L", new ArrayList<Double>(Arrays.asList(2.57, 2.03, 2.95, 2.92, 2.41)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 7500L", new ArrayList<Double>(Arrays.asList(2.12, 1.81, 2.79, 2.7, 2.24)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 5000L", new ArrayList<Double>(Arrays.asList(2.0, 1.63, 2.45, 2.37, 1.85)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 3000L", new ArrayList<Double>(Arrays.asList(1.49, 1.21, 2.28, 2.22, 1.72)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 2000L", new ArrayList<Double>(Arrays.asList(1.1, 0.9, 1.89, 1.88, 1.55)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 1500L", new ArrayList<Double>(Arrays.asList(1.05, 0.83, 1.77, 1.75, 1.43)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 1000L", new ArrayList<Double>(Arrays.asList(0.97, 0.76, 1.52, 1.51, 1.16)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 750L", new ArrayList<Double>(Arrays.asList(0.86, 0.73, 1.37, 1.35, 1.0)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 500L", new ArrayList<Double>(Arrays.asList(0.72, 0.58, 1.24, 1.22, 0.95)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 310L", new ArrayList<Double>(Arrays.asList(0.69, 0.54, 1.05, 1.04, 0.75)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 250L", new ArrayList<Double>(Arrays.asList(0.66, 0.5, 1.04, 1.03, 0.78)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 150L", new ArrayList<Double>(Arrays.asList(0.55, 0.43, 0.88, 0.87, 0.61)));
        RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 100L", new ArrayList<Double>(Arrays.asList(0.51, 0.41, 0.75, 0.73, 0.54)));
        // capacidade em litros
        RESERVOIRS.put("Caixa D`Água - CAP.: 15000L", 15000.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 10000L", 10000.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 7500L", 7500.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 5000L", 5000.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 3000L", 3000.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 2000L", 2000.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 1500L", 1500.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 1000L", 1000.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 750L", 750.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 500L", 500.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 310L", 310.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 250L", 250.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 150L", 150.0);
        RESERVOIRS.put("Caixa D`Água - CAP.: 100L", 100.0);

    }

    /**
     * Keys follow the same building type strings as loadWaterConsumptionData, so both tables can
     * be looked up with one value.
     */
    public void loadTypeOfData() {
        TYPE_OF_DATA.put("Alojamento provisório", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Ambulatórios", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Apartamentos", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Casas populares ou rurais", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Cavalariças", "QUANTIDADE DE CAVALOS");
        TYPE_OF_DATA.put("Cinemas e teatros", "QUANTIDADE DE ASSENTOS");
        TYPE_OF_DATA.put("Creches", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Edifícios públicos ou comerciais", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Escolas (externatos)", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Escolas (internatos)", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Escritórios", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Hotéis (sem cozinha e sem lavanderia)", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Hotéis (com cozinha e com lavanderia)", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Indústrias - uso pessoal", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Indústrias - com restaurante", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Jardins (rega)", "ÁREA DA PISCINA");
        TYPE_OF_DATA.put("Lavanderias", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Matadouro - animais de grande porte", "QUANTIDADE DE ANIMAIS ABATIDOS");
        TYPE_OF_DATA.put("Matadouro - animais de pequeno porte", "QUANTIDADE DE ANIMAIS ABATIDOS");
        TYPE_OF_DATA.put("Mercados", "ÁREA");
        TYPE_OF_DATA.put("Oficinas de costura", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Orfanatos, asilos, berçários", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Piscinas - lâmina de água", "ÁREA");
        TYPE_OF_DATA.put("Postos de serviços para automóveis", "QUANTIDADE DE VEÍCULOS");
        TYPE_OF_DATA.put("Quartéis", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Residência popular", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Residência de padrão médio", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Residência de padrão luxo", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Restaurantes e outros similares", "QUANTIDADE DE REFEIÇÕES");
        TYPE_OF_DATA.put("Templos", "QUANTIDADE DE ASSENTOS");
    }

    /**
     * Values are litres per day for one unit of what TYPE_OF_DATA names under the same key, so
     * 200.0 for Apartamentos means 200 litres per person per day.
     */
    public void loadWaterConsumptionData() {

        // CONSUMO EM LITROS (POR DIA)
        WATER_CONSUMPTION.put("Alojamento provisório", 80.0f);
        WATER_CONSUMPTION.put("Ambulatórios", 25.0f);
        WATER_CONSUMPTION.put("Apartamentos", 200.0f);
        WATER_CONSUMPTION.put("Casas populares ou rurais", 150.0f);
        WATER_CONSUMPTION.put("Cavalariças", 100.0f);
        WATER_CONSUMPTION.put("Cinemas e teatros", 2.0f);
        WATER_CONSUMPTION.put("Creches", 50.0f);
        WATER_CONSUMPTION.put("Edifícios públicos ou comerciais", 50.0f);
        WATER_CONSUMPTION.put("Escolas (externatos)", 50.0f);
        WATER_CONSUMPTION.put("Escolas (internatos)", 50.0f);
        WATER_CONSUMPTION.put("Escritórios", 50.0f);
        WATER_CONSUMPTION.put("Hotéis (sem cozinha e sem lavanderia)", 120.0f);
        WATER_CONSUMPTION.put("Hotéis (com cozinha e com lavanderia)", 250.0f);
        WATER_CONSUMPTION.put("Indústrias - uso pessoal", 80.0f);
        WATER_CONSUMPTION.put("Indústrias - com restaurante", 100.0f);
        WATER_CONSUMPTION.put("Jardins (rega)", 1.5f);
        WATER_CONSUMPTION.put("Lavanderias", 30.0f);
        WATER_CONSUMPTION.put("Matadouro - animais de grande porte", 300.0f);
        WATER_CONSUMPTION.put("Matadouro - animais de pequeno porte", 150.0f);
        WATER_CONSUMPTION.put("Mercados", 5.0f);
        WATER_CONSUMPTION.put("Oficinas de costura", 50.0f);
        WATER_CONSUMPTION.put("Orfanatos, asilos, berçários", 150.0f);
        WATER_CONSUMPTION.put("Piscinas - lâmina de água", 2.5f);
        WATER_CONSUMPTION.put("Postos de serviços para automóveis", 150.0f);
        WATER_CONSUMPTION.put("Quartéis", 150.0f);
        WATER_CONSUMPTION.put("Residência popular", 150.0f);
        WATER_CONSUMPTION.put("Residência de padrão médio", 200.0f);
        WATER_CONSUMPTION.put("Residência de padrão luxo", 250.0f);
        WATER_CONSUMPTION.put("Restaurantes e outros similares", 25.0f);
        WATER_CONSUMPTION.put("Templos", 2.0f);

    }

    public void loadSizingData() {

        // getExtras returns null when the intent carries no extras, and the next line would then
        // throw.
        Bundle recoveredBundle = getIntent().getExtras();
        // The defaults mark missing values: an empty type is no key in WATER_CONSUMPTION, and a
        // quantity of -1.0 gives a negative volume, so every capacity fits and the 100L box would
        // be picked.
        String tempBuildingType = recoveredBundle.getString("selected_building_type", "");
        Double tempQuantity = recoveredBundle.getDouble("quantity", -1.0);
        Double tempAltitude = recoveredBundle.getDouble("reservoir_altitude", -1.0);

        sizeReservoir(tempBuildingType, tempQuantity, tempAltitude);

    }

    /**
     * Computes the stored volume, splits it between an upper and a lower reservoir when the
     * altitude exceeds 6.0, and for each part picks the catalogue box with the smallest capacity
     * that is still at least that volume. Example: Apartamentos with quantity 10 gives 200 × 10 ×
     * 2 = 4000 L; with altitude 8 the lower part is about 2400 L and the upper about 1600 L, so
     * the upper becomes the 2000L box and the lower the 3000L box. A part above 15000 L matches
     * nothing and is shown as a reinforced concrete reservoir of that volume.
     */
    public void sizeReservoir(String buildingType, double quantity, double altitude) {

        double tempVolumeSuperior;
        double tempVolumeInferior = 0.0;

        // Resultado em Litros
        TextView tvSuperior = (TextView) findViewById(R.id.actm_tv_superior_reservoir);
        TextView tvInferior = (TextView) findViewById(R.id.actm_tv_inferior_reservoir);

        TextView tvOverall = (TextView) findViewById(R.id.actm_tv_step);
        View resultLayout = (View) findViewById(R.id.actm_tl_result);

        // "-" means no catalogue box was chosen; it stays when every capacity is smaller than the
        // volume, and later code tests for it with equals.
        String reservoirSuperior = "-";
        String reservoirInferior = "-";

        TextView tvBuildingType = (TextView) findViewById(R.id.actm_tv_type_residence);
        TextView tvPopulation = (TextView) findViewById(R.id.actm_tv_population);
        TextView tvConsumption = (TextView) findViewById(R.id.actm_tv_consumption);

        // Unboxing to double throws NullPointerException when the building type is not a key of
        // the table.
        double waterConsumption = WATER_CONSUMPTION.get(buildingType);

        tvConsumption.setText(waterConsumption + " l/dia");
        tvBuildingType.setText(buildingType);
        tvPopulation.setText(quantity + "");

        double volumeTotal = (waterConsumption * quantity) * DAYS_WITHOUT_REFILLING;
        boolean hasInferiorReservoir = false;

        // Above 6.0 the water is split, 60% to the lower reservoir and the remaining 40% to the
        // upper one; at exactly 6.0 or below everything goes to the upper reservoir and the lower
        // label stays "-".
        if (altitude > 6.0) {
            hasInferiorReservoir = true;

            tempVolumeInferior = 0.60 * volumeTotal;
            tempVolumeSuperior = volumeTotal - tempVolumeInferior;

        } else {
            tempVolumeSuperior = volumeTotal;
        }

        // escolhe o menor reservatório que comporta o volume; -1.0 indica que nenhum foi escolhido ainda
        ArrayList<String> tempKeys = new ArrayList<>(RESERVOIRS.keySet());
        double smallestDifference = -1.0;

        // HashMap order is unspecified, but because all capacities differ, the smallest
        // non-negative difference selects the same label whatever the order; an exact fit gives
        // difference 0 and cannot be beaten.
        for (int i = 0; i < tempKeys.size(); i++) {

            double tempValue = RESERVOIRS.get(tempKeys.get(i)) - tempVolumeSuperior;

            // A negative difference means the box is too small for the volume.
            if (tempValue < 0.0) {
                continue;
            }

            // -1.0 can never be a real difference because negative ones were skipped, so it marks
            // the first fitting box.
            if (smallestDifference == -1.0) {
                smallestDifference = tempValue;
                reservoirSuperior = tempKeys.get(i);
            } else {
                if (tempValue < smallestDifference) {
                    smallestDifference = tempValue;
                    reservoirSuperior = tempKeys.get(i);
                }
            }

        }

        if (hasInferiorReservoir) {
            // Reset so the lower search starts fresh instead of comparing against the upper
            // reservoir's best difference.
            smallestDifference = -1.0;

            for (int i = 0; i < tempKeys.size(); i++) {
                double tempValue = RESERVOIRS.get(tempKeys.get(i)) - tempVolumeInferior;

                Log.d("MainACT", ":Difference: " + tempValue);
                Log.d("MainACT", ":VolInferior:  " + tempVolumeInferior);

                if (tempValue < 0.0) {
                    continue;
                }

                if (smallestDifference == -1.0) {
                    smallestDifference = tempValue;
                    reservoirInferior = tempKeys.get(i);
                } else {
                    if (tempValue < smallestDifference) {
                        smallestDifference = tempValue;
                        reservoirInferior = tempKeys.get(i);
                    }
                }

            }
        }

        // These texts are catalogue labels or "-"; the branches below replace them when no box
        // fits.
        tvSuperior.setText(reservoirSuperior);
        tvInferior.setText(reservoirInferior);

        // Dimensions are filled only for a catalogue upper reservoir, and the lower reservoir's
        // dimensions are filled only inside the else branch, so a concrete upper reservoir leaves
        // all dimension views untouched.
        if (reservoirSuperior.equals("-")) {
            tvSuperior.setText("Reservatório em concreto armado - CAP.: " + tempVolumeSuperior + "L");
        } else {

            TextView tv_a = (TextView) findViewById(R.id.actm_tv_a);
            TextView tv_b = (TextView) findViewById(R.id.actm_tv_b);
            TextView tv_c = (TextView) findViewById(R.id.actm_tv_c);
            TextView tv_d = (TextView) findViewById(R.id.actm_tv_d);
            TextView tv_e = (TextView) findViewById(R.id.actm_tv_e);

            // Non-null because reservoirSuperior came from the RESERVOIRS keys, which
            // loadReservoirs also put into RESERVOIRS_DIMENSIONS.
            ArrayList<Double> tempSizes = RESERVOIRS_DIMENSIONS.get(reservoirSuperior);

            double tempA = tempSizes.get(0);
            double tempB = tempSizes.get(1);
            double tempC = tempSizes.get(2);
            double tempD = tempSizes.get(3);
            double tempE = tempSizes.get(4);

            tv_a.setText("A = " + tempA + "m");
            tv_b.setText("B = " + tempB + "m");
            tv_c.setText("C = " + tempC + "m");
            tv_d.setText("D = " + tempD + "m");
            tv_e.setText("E = " + tempE + "m");

            if (hasInferiorReservoir) {
                TextView tv_a_i = (TextView) findViewById(R.id.actm_tvi_a);
                TextView tv_b_i = (TextView) findViewById(R.id.actm_tvi_b);
                TextView tv_c_i = (TextView) findViewById(R.id.actm_tvi_c);
                TextView tv_d_i = (TextView) findViewById(R.id.actm_tvi_d);
                TextView tv_e_i = (TextView) findViewById(R.id.actm_tvi_e);

                if (reservoirInferior.equals("-")) {
                    tvInferior.setText("Reservatório em concreto armado - CAP.: " + tempVolumeInferior + "L");
                } else {
                    tempSizes = RESERVOIRS_DIMENSIONS.get(reservoirInferior);

                    tempA = tempSizes.get(0);
                    tempB = tempSizes.get(1);
                    tempC = tempSizes.get(2);
                    tempD = tempSizes.get(3);
                    tempE = tempSizes.get(4);

                    tv_a_i.setText("A = " + tempA + "m");
                    tv_b_i.setText("B = " + tempB + "m");
                    tv_c_i.setText("C = " + tempC + "m");
                    tv_d_i.setText("D = " + tempD + "m");
                    tv_e_i.setText("E = " + tempE + "m");
                }
            }

        }

        // Covers the concrete lower reservoir when the upper one was also concrete, since the
        // branch above only reaches the lower label when the upper came from the catalogue.
        if (hasInferiorReservoir) {
            if (reservoirInferior.equals("-")) {
                tvInferior.setText("Reservatório em concreto armado - CAP.: " + tempVolumeInferior + "L");
            }
        }


        tvOverall.setText("-");

        // The result table becomes visible only after all its views are filled.
        resultLayout.setVisibility(View.VISIBLE);

        // The report recomputes the split from volumeTotal rather than reusing tempVolumeInferior,
        // so both places must use the same 0.60 factor.
        setDetailedReport(hasInferiorReservoir, buildingType, waterConsumption, quantity, volumeTotal);

    }

    /**
     * Builds a step-by-step explanation with TeX formulas between \( and \) and hands it to the
     * MathView. The two days and the 0.60 share are literals here and must match sizeReservoir.
     * Continuing the 4000 L example with two reservoirs, the text shows V_total = 2 × 200.0 × 10.0
     * = 4000.0, then V_inf as 0.60 × 4000.0, then V_superior as 4000.0 minus that share.
     */
    public void setDetailedReport(boolean hasTwoReservoirs, String residenceType, Double waterConsumption, Double quantity, Double volumeTotal) {

        MathView math = (MathView) findViewById(R.id.arrl_report);
        // Turns on automatic line breaks for each MathJax output mode so long formulas wrap inside
        // the view.
        math.config("MathJax.Hub.Config({\n" +
                "  CommonHTML: { linebreaks: { automatic: true } },\n" +
                "  \"HTML-CSS\": { linebreaks: { automatic: true } },\n" +
                "         SVG: { linebreaks: { automatic: true } }\n" +
                "});");

        String tempConfig = "<p>Considera-se o volume do reservatório inferior 60% do volume total de água necessário. Dessa forma:</p>" +
                "<p> \\(V_{inf} = 0.60 \\times " + volumeTotal + " = " + (volumeTotal * 0.60) + " l \\) </p>";

        // Without a lower reservoir the paragraph about the 60% share is dropped.
        if (!hasTwoReservoirs) {
            tempConfig = "";
        }

        String tempString = "<p>Inicialmente, define-se o consumo de água tendo-se em vista o tipo de edificação. Para " + residenceType + ", tem-se um consumo de água" +
                "</p><p> \\(C = " + waterConsumption + "l/dia\\) per-capta.</p>" +
                "<p>Considerando-se dois dias sem abastecimento:</p>" +
                "<p> \\(V_{total} = 2\\times C \\times P \\) </p>" +
                "<p> \\(V_{total} = 2\\times " + waterConsumption + "\\times " + quantity + " = " + volumeTotal + " l \\) </p>" + tempConfig +
                "<p> \\(V_{superior} = " + (hasTwoReservoirs ? "V_{total} - V_{inferior} = " + volumeTotal + " - " + volumeTotal * 0.60 + " = " + (volumeTotal - (volumeTotal * 0.60)) : "V_{total} = " + volumeTotal) + " l \\) </p>" +
                "<p>Para os volumes encontrados, são indicados os reservatórios apontados anteriormente.</p>";

        // Html.fromHtml turns the markup into styled text and String.valueOf keeps only its
        // characters, so paragraph tags become line breaks while the TeX delimiters reach the
        // MathView unchanged; the single-argument form is deprecated from Android N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            math.setText(String.valueOf(Html.fromHtml(tempString, Html.FROM_HTML_MODE_LEGACY)));
        } else {
            math.setText(String.valueOf(Html.fromHtml(tempString)));
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 2 is the one getPermissions passes to requestPermissions.
        switch (requestCode) {
            case 2: {
                // Only the first entry is checked, which is the write permission, the only one
                // requested; an empty array means the request was cancelled and leads to the
                // dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getScreenshot();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedReportActivity.this);
                    builder.setTitle("Compartilhamento indisponível");
                    builder.setMessage("Para utilizar a função de compartilhamento, conceda as permissões" +
                            " de acesso ao aplicativo.");
                    builder.setPositiveButton("OK", null);

                    builder.show();
                }
                return;
            }

        }
    }

    /**
     * Shows a progress dialog, then draws the scroll view into a bitmap sized to its inner content
     * and passes it to store with a millisecond timestamp as file name. The worker thread only
     * posts to the scroll view; the posted Runnable runs on the UI thread after 100 ms, so the
     * runOnUiThread blocks inside it run at once and drawing finishes before store writes the
     * bitmap.
     */
    public void getScreenshot() {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Processando informações. Por favor, aguarde...");
        dialog.setIndeterminate(true);
        dialog.show();

        new Thread(new Runnable() {
            public void run() {

                final ScrollView scrollView = (ScrollView) findViewById(R.id.arrl_scrollview);
                final View scrollContent = (View) findViewById(R.id.arrl_ll);
                scrollView.postDelayed(new Runnable() {
                    public void run() {

                        // Scrolls to the top first so the capture starts at the beginning of the
                        // report.
                        scrollView.fullScroll(View.FOCUS_UP);
                        // Uses the size of the inner content rather than of the scroll view; a
                        // content of zero width or height makes createBitmap throw.
                        final Bitmap bitmap = Bitmap.createBitmap(scrollContent.getWidth(),
                                scrollContent.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        final Canvas canvas = new Canvas(bitmap);
                        final Drawable bgDrawable = scrollView.getBackground();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Painting the background first keeps transparent parts of the
                                // view from staying transparent in the PNG.
                                if (bgDrawable != null) {
                                    //has background drawable, then draw it on the canvas
                                    bgDrawable.draw(canvas);
                                } else {
                                    //does not have background drawable, then draw white background on the canvas
                                    canvas.drawColor(Color.WHITE);
                                }
                                scrollView.draw(canvas);
                            }
                        });

                        // Also runs on the UI thread, so writing the file and opening the share
                        // sheet happen there before the dialog is dismissed.
                        store(bitmap, new Date().getTime() + ".png");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dismissed whether or not store succeeded, because store catches
                                // its own exceptions.
                                dialog.dismiss();
                            }
                        });

                    }
                }, 100);

            }
        }).start();
    }

    /**
     * Writes the bitmap under Screenshots in external storage, creating the folder when needed.
     * The share sheet is only opened after a successful write. Any exception is printed and
     * reported in a toast, and nothing is shared.
     */
    public void store(Bitmap bm, String fileName) {
        // A fixed folder at the root of external storage, which is why getPermissions checks
        // storage access first.
        final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File dir = new File(dirPath);
        if(!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dirPath, fileName);
        // try-with-resources closes the stream after shareImage returns; the data is already
        // flushed when the share Intent starts.
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            shareImage(file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao compartilhar imagem. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareImage(File file){
        // The Intent points at the file path directly through a file: Uri.
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");

        // Subject and text are left empty so only the image is sent.
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            startActivity(Intent.createChooser(intent, "Dimensionamento"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Nenhum aplicativo disponível.", Toast.LENGTH_SHORT).show();
        }
    }

    public void getPermissions() {
        // Either permission missing leads to one request for write access; the answer arrives in
        // onRequestPermissionsResult under code 2, which then calls getScreenshot.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);

        } else {

            // Both permissions are already granted, so the capture starts without the permission
            // dialog.
            getScreenshot();

        }
    }

}
