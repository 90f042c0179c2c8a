/*
 * Sizes water reservoirs for one building and shows the result. loadSizingData reads building
 * type, quantity, altitude and unit count from the launching intent. sizeReservoir turns daily
 * consumption times days times units into a volume, splits it between an upper and a lower tank
 * when the altitude is above a threshold, and picks the smallest commercial tank that holds each
 * part. It also proposes editable concrete tank dimensions, which guarded TextWatchers keep tied
 * to the target volume and which feed a material estimate. A MathJax report, screenshot sharing
 * and saving into a serialized client map in private storage complete the screen.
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
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import io.github.kexanie.library.MathView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds all sizing state in fields. onCreate fixes the order in which they are filled, and the
 * dimension watchers and save dialogs read them later.
 */
public class ReservoirResultActivity extends AppCompatActivity {

    /**
     * Litres per day per counted unit for each building type. The key must match the building type
     * passed in the intent, because sizeReservoir unboxes the lookup into a double.
     */
    private HashMap<String, Float> WATER_CONSUMPTION                = new HashMap<>();
    /**
     * Commercial tank capacities in litres, keyed by display name. sizeReservoir scans these to
     * find the smallest tank that holds a volume.
     */
    private HashMap<String, Double> RESERVOIRS                      = new HashMap<>();
    /**
     * Five dimensions A to E in metres per tank, stored at indexes 0 to 4. Keys must equal those
     * of RESERVOIRS, since a name chosen from RESERVOIRS is used to fetch its dimensions here.
     */
    private HashMap<String, ArrayList<Double>> RESERVOIRS_DIMENSIONS = new HashMap<>();
    /**
     * Label for what the quantity counts for each building type, keyed exactly like
     * WATER_CONSUMPTION.
     */
    private HashMap<String, String> TYPE_OF_DATA                    = new HashMap<>();

    /**
     * PERCENTAGE is the lower tank's share of the total volume, ALL_HEIGHT is the altitude above
     * which a lower tank is used, and DAYS is the number of days of storage. loadSettings fills
     * all three before any sizing runs.
     */
    private double PERCENTAGE, ALL_HEIGHT, DAYS;
    /**
     * HTML with inline TeX built by setDetailedReport, and reused by showReport each time the
     * report is expanded.
     */
    private String REPORT;

    /**
     * Re-entry guards. While a change handler rewrites the upper tank fields, process_change is
     * true, so the TextWatchers on those fields ignore the edits it causes. process_changei does
     * the same for the lower tank fields.
     */
    Boolean process_change = false;
    Boolean process_changei = false;

    /**
     * Upper tank dimension fields. a, b and e are typed by the user, while c, d and f are derived
     * and have their key listener removed.
     */
    EditText et_a, et_b, et_c, et_d, et_e, et_f;
    /**
     * Lower tank counterparts of the fields above, with the same split between typed and derived
     * fields.
     */
    EditText et_ai, et_bi, et_ci, et_di, et_ei, et_fi;
    /**
     * Raw sizing inputs from the intent, kept so saveIt can store them. Both default to -1 when
     * the extra is missing.
     */
    double quantity, reservoir_altitude;
    String selected_building_type;
    /**
     * Upper and lower tank volumes in cubic metres. sizeReservoir sets them before
     * designConcreteReservoir and the change handlers divide them by plan areas.
     */
    Double vinf, vsup;
    /**
     * Set to true by sizeReservoir when the altitude exceeds ALL_HEIGHT and never reset. It also
     * decides whether the lower material table is shown.
     */
    boolean it_has_inferior_reservoir = false;
    ArrayList<Integer> fixed_dimensions, fixed_dimensionsi;
    /**
     * Client spinner of the save dialog, assigned in saveIt and addGroup. refreshClientList writes
     * an adapter into it, so one of those must have run first.
     */
    private Spinner spinner_groups;
    /**
     * Number of units. It multiplies both the shown quantity and the volume, and defaults to 1
     * when the intent has no value.
     */
    Integer undqtd;

    //Thicknesses
    Double DW, DC, DS, DB;
    /**
     * Fixed at 0.03 in loadSettings, whether or not a settings file exists. It is added into every
     * height f.
     */
    Double I; //spacing
    private AdView mAdView;
    private AdView mAdViewRec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservoir_result_layout);

        //Initialize AdMob.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Both banners load the same single AdRequest built below.
        mAdView      = findViewById(R.id.adview);
        mAdViewRec   = findViewById(R.id.adview_rec);
        AdRequest ad = new AdRequest.Builder().build();
        mAdView.loadAd(ad);
        mAdViewRec.loadAd(ad);

        //Display the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Linking of interface
        this.et_a = findViewById(R.id.arrl_tvc_a);
        this.et_b = findViewById(R.id.arrl_tvc_b);
        this.et_c = findViewById(R.id.arrl_tvc_c);
        this.et_d = findViewById(R.id.arrl_tvc_d);
        this.et_e = findViewById(R.id.arrl_tvc_e);
        this.et_f = findViewById(R.id.arrl_tvc_f);

        this.et_ai = findViewById(R.id.arrl_tvci_a);
        this.et_bi = findViewById(R.id.arrl_tvci_b);
        this.et_ci = findViewById(R.id.arrl_tvci_c);
        this.et_di = findViewById(R.id.arrl_tvci_d);
        this.et_ei = findViewById(R.id.arrl_tvci_e);
        this.et_fi = findViewById(R.id.arrl_tvci_f);

        this.fixed_dimensions  = new ArrayList<>();
        this.fixed_dimensionsi = new ArrayList<>();

        // sizeQuantitative only writes labels, so it can run before any data is loaded.
        sizeQuantitative();
        // Settings must be loaded before sizing, because sizeReservoir and designConcreteReservoir
        // use DAYS, PERCENTAGE, ALL_HEIGHT and the thicknesses.
        loadSettings();
        loadWaterConsumptionData();
        loadTypeOfData();
        loadReservoirs();
        // Sizing needs the consumption and tank tables loaded above. It also fills every dimension
        // field through designConcreteReservoir.
        loadSizingData();
        // Watchers are attached only after the fields hold their initial values, so the setText
        // calls made during sizing trigger no change handler.
        setListeners();

        // No watcher fired during the initial fill, so the material estimate is computed once here
        // explicitly.
        calculateQuantitative();
    }

    /**
     * Method that loads settings from internal storage if available, and initializes default settings otherwise.
     */
    public void loadSettings() {
        // Settings live in a private app directory as one serialized HashMap from string keys to
        // Double values.
        File settings_file = new File(this.getDir("SETTINGS", MODE_PRIVATE), "RESERVOIRS");
        // The spacing is constant and is not read from the file.
        I = 0.03;

        // With no file, the defaults below are used. With a file, each optional key falls back to
        // the same default value.
        if (!settings_file.exists()) {
            //Initialize static settings

            //Percentage of total consumption held by the inferior tank
            PERCENTAGE = 0.6;
            //Height above ground which demands an inferior tank
            ALL_HEIGHT = 6;
            //Number of days of water supply failure related to the volume of reservoirs
            DAYS = 2.0;
            //Thicknesses
            DW = 0.20;
            DC = 0.10;
            DS = 0.10;
            DB = 0.15;
        } else {
            // Try-with-resources closes both streams whether the read succeeds or throws.
            try (FileInputStream fiStream = new FileInputStream(settings_file);
                 ObjectInputStream objInStream = new ObjectInputStream(fiStream)) {

                HashMap<String, Double> content;

                // A missing percentage or all_height yields null, and unboxing it into the
                // primitive fields throws. That lands in the catch below, like a read failure
                // does. A file saved without days uses the default, as the settings screen does.
                content    = (HashMap) objInStream.readObject();
                // PERCENTAGE is assigned before ALL_HEIGHT, so a failure on the next line would
                // leave it already changed. The catch then resets every value, so no mix of file
                // values and defaults survives.
                PERCENTAGE = content.get("percentage");
                ALL_HEIGHT = content.get("all_height");
                DAYS       = content.get("days") != null ? content.get("days") : 2.0;
                DW         = content.get("dw") != null ? content.get("dw") : 0.20;
                DC         = content.get("dc") != null ? content.get("dc") : 0.10;
                DS         = content.get("ds") != null ? content.get("ds") : 0.10;
                DB         = content.get("db") != null ? content.get("db") : 0.15;
            } catch (Exception e) {
                e.printStackTrace();
                // The same values as the no-file defaults above.
                PERCENTAGE = 0.6;
                ALL_HEIGHT = 6;
                DAYS       = 2.0;
                DW         = 0.20;
                DC         = 0.10;
                DS         = 0.10;
                DB         = 0.15;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reservoir_result, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Home acts like Back, share starts the permission check that leads to a screenshot, and
        // save opens the save dialog. Any other id returns false so other handlers can take it.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.rr_share:
                getPermissions();
                return true;
            case R.id.rr_save:
                saveIt();
                return true;
            default:
                return false;
        }
    }

    /**
     * Load data of the dimensions of the available reservoirs and their designations.
     */
    public void loadReservoirs () {
        //Dimensions A, B, C, D and E in metres
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 15000L",  new ArrayList<>(Arrays.asList(3.130,2.620,3.170,3.150,2.670)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 10000L",  new ArrayList<>(Arrays.asList(2.570,2.030,2.950,2.920,2.410)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 7500L",   new ArrayList<>(Arrays.asList(2.120,1.810,2.790,2.700,2.240)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 5000L",   new ArrayList<>(Arrays.asList(2.000,1.630,2.450,2.370,1.850)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 3000L",   new ArrayList<>(Arrays.asList(1.490,1.210,2.280,2.220,1.720)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 2000L",   new ArrayList<>(Arrays.asList(1.100,0.900,1.890,1.880,1.550)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 1500L",   new ArrayList<>(Arrays.asList(1.050,0.830,1.770,1.750,1.430)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 1000L",   new ArrayList<>(Arrays.asList(0.970,0.760,1.520,1.510,1.160)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 750L",    new ArrayList<>(Arrays.asList(0.860,0.730,1.370,1.350,1.000)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 500L",    new ArrayList<>(Arrays.asList(0.720,0.580,1.240,1.220,0.950)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 310L",    new ArrayList<>(Arrays.asList(0.690,0.540,1.050,1.040,0.750)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 250L",    new ArrayList<>(Arrays.asList(0.660,0.500,1.040,1.030,0.780)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 150L",    new ArrayList<>(Arrays.asList(0.550,0.430,0.880,0.870,0.610)));
        this.RESERVOIRS_DIMENSIONS.put("Caixa D`Água - CAP.: 100L",    new ArrayList<>(Arrays.asList(0.510,0.410,0.750,0.730,0.540)));

        //Here are mapped the standard commercial reservoir names with capacities in liters
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 15000L", 15000.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 10000L", 10000.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 7500L",  7500.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 5000L",  5000.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 3000L",  3000.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 2000L",  2000.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 1500L",  1500.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 1000L",  1000.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 750L",   750.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 500L",   500.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 310L",   310.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 250L",   250.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 150L",   150.0);
        this.RESERVOIRS.put("Caixa D`Água - CAP.: 100L",   100.0);
    }

    /**
     * Stores the inference kind of each type of building for future query.
     */
    public void loadTypeOfData () {
        // Both this map and WATER_CONSUMPTION hold the same 30 keys with identical spelling and
        // accents. Lookups by building type only succeed on exact matches.
        this.TYPE_OF_DATA.put("Alojamento provisório", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Ambulatórios", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Apartamentos", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Casas populares ou rurais", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Cavalariças", "QUANTIDADE DE CAVALOS");
        this.TYPE_OF_DATA.put("Cinemas e teatros", "QUANTIDADE DE ASSENTOS");
        this.TYPE_OF_DATA.put("Creches", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Edifícios públicos ou comerciais", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Escolas (externatos)", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Escolas (internatos)", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Escritórios", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Hotéis (sem cozinha e sem lavanderia)", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Hotéis (com cozinha e com lavanderia)", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Indústrias - uso pessoal", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Indústrias - com restaurante", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Jardins (rega)", "ÁREA DA PISCINA");
        this.TYPE_OF_DATA.put("Lavanderias", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Matadouro - animais de grande porte", "QUANTIDADE DE ANIMAIS ABATIDOS");
        this.TYPE_OF_DATA.put("Matadouro - animais de pequeno porte", "QUANTIDADE DE ANIMAIS ABATIDOS");
        this.TYPE_OF_DATA.put("Mercados", "ÁREA");
        this.TYPE_OF_DATA.put("Oficinas de costura", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Orfanatos, asilos, berçários", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Piscinas - lâmina de água", "ÁREA");
        this.TYPE_OF_DATA.put("Postos de serviços para automóveis", "QUANTIDADE DE VEÍCULOS");
        this.TYPE_OF_DATA.put("Quartéis", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Residência popular", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Residência de padrão médio", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Residência de padrão luxo", "QUANTIDADE DE PESSOAS");
        this.TYPE_OF_DATA.put("Restaurantes e outros similares", "QUANTIDADE DE REFEIÇÕES");
        this.TYPE_OF_DATA.put("Templos", "QUANTIDADE DE ASSENTOS");
    }

    /**
     * Method for loading the data relative to the consumption of water depending
     * on the kind of plan.
     */
    public void loadWaterConsumptionData () {
        // Values are litres per day for one counted unit. sizeReservoir shows them with an l/dia
        // suffix and multiplies them by quantity, DAYS and units. For example, Apartamentos gives
        // 200 litres per unit per day.
        this.WATER_CONSUMPTION.put("Alojamento provisório", 80f);
        this.WATER_CONSUMPTION.put("Ambulatórios", 25f);
        this.WATER_CONSUMPTION.put("Apartamentos", 200f);
        this.WATER_CONSUMPTION.put("Casas populares ou rurais", 150f);
        this.WATER_CONSUMPTION.put("Cavalariças", 100f);
        this.WATER_CONSUMPTION.put("Cinemas e teatros", 2f);
        this.WATER_CONSUMPTION.put("Creches", 50f);
        this.WATER_CONSUMPTION.put("Edifícios públicos ou comerciais", 50f);
        this.WATER_CONSUMPTION.put("Escolas (externatos)", 50f);
        this.WATER_CONSUMPTION.put("Escolas (internatos)", 50f);
        this.WATER_CONSUMPTION.put("Escritórios", 50f);
        this.WATER_CONSUMPTION.put("Hotéis (sem cozinha e sem lavanderia)", 120f);
        this.WATER_CONSUMPTION.put("Hotéis (com cozinha e com lavanderia)", 250f);
        this.WATER_CONSUMPTION.put("Indústrias - uso pessoal", 80f);
        this.WATER_CONSUMPTION.put("Indústrias - com restaurante", 100f);
        this.WATER_CONSUMPTION.put("Jardins (rega)", 1.5f);
        this.WATER_CONSUMPTION.put("Lavanderias", 30f);
        this.WATER_CONSUMPTION.put("Matadouro - animais de grande porte", 300f);
        this.WATER_CONSUMPTION.put("Matadouro - animais de pequeno porte", 150f);
        this.WATER_CONSUMPTION.put("Mercados", 5f);
        this.WATER_CONSUMPTION.put("Oficinas de costura", 50f);
        this.WATER_CONSUMPTION.put("Orfanatos, asilos, berçários", 150f);
        this.WATER_CONSUMPTION.put("Piscinas - lâmina de água", 2.5f);
        this.WATER_CONSUMPTION.put("Postos de serviços para automóveis", 150f);
        this.WATER_CONSUMPTION.put("Quartéis", 150f);
        this.WATER_CONSUMPTION.put("Residência popular", 150f);
        this.WATER_CONSUMPTION.put("Residência de padrão médio", 200f);
        this.WATER_CONSUMPTION.put("Residência de padrão luxo", 250f);
        this.WATER_CONSUMPTION.put("Restaurantes e outros similares", 25f);
        this.WATER_CONSUMPTION.put("Templos", 2f);
    }

    /**
     * Load data from the intent that called this activity.
     */
    public void loadSizingData () {
        // The extras bundle is read once. The -1 defaults for quantity and altitude, and the 1 for
        // units, apply only when a key is absent.
        Bundle b = getIntent().getExtras();
        this.selected_building_type = b.getString("selected_building_type", "");
        this.quantity               = b.getDouble("quantity", -1f);
        this.reservoir_altitude     = b.getDouble("reservoir_altitude", -1f);
        this.undqtd                 = b.getInt("undqtd", 1);

        // Sizing runs with the values just stored in fields, so what saveIt later stores matches
        // what was sized.
        sizeReservoir(this.selected_building_type, this.quantity, this.reservoir_altitude);
    }

    /**
     * Method that sets the action listeners.
     */
    public void setListeners () {
        //Difference processing listeners
        et_a.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits made while a handler is rewriting fields are ignored here. This keeps the
                // rewrite from recursing back into this watcher.
                if (process_change) {return;}

                process_change = false;
                // Dispatches by view id. processChanges repeats the flag check before choosing a
                // handler.
                processChanges(et_a.getId());

                //Track changes
                calculateQuantitative();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Same pattern for b. Only a, b and e get watchers, because c, d and f are derived from
        // them.
        et_b.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (process_change) {return;}

                process_change = false;
                processChanges(et_b.getId());

                //Track changes
                calculateQuantitative();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Editing e recomputes a or b, whichever is smaller, instead of e itself.
        et_e.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (process_change) {return;}

                process_change = false;
                processChanges(et_e.getId());

                //Track changes
                calculateQuantitative();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        //Inferior tank data processing listeners
        et_ai.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the lower-tank flag, so each guard covers only the fields of its own tank.
                if (process_changei) {return;}

                process_changei = false;
                processChangesi(et_ai.getId());

                //Track changes
                calculateQuantitative();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        et_bi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (process_changei) {return;}

                process_changei = false;
                processChangesi(et_bi.getId());

                //Track changes
                calculateQuantitative();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        et_ei.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (process_changei) {return;}

                process_changei = false;
                processChangesi(et_ei.getId());

                //Track changes
                calculateQuantitative();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });



        // With no key listener, the derived fields can't be typed into, yet they still show the
        // text the handlers set.
        et_c.setKeyListener(null);
        et_d.setKeyListener(null);
        et_f.setKeyListener(null);
        et_ci.setKeyListener(null);
        et_di.setKeyListener(null);
        et_fi.setKeyListener(null);
    }

    /**
     * As 'a' value is changed, 'e' suffers changes too in order to match the demanded volume
     * while suffering changes itself if the fixed slides' lengths differ.
     */
    public void changedA() {
        // Raised before any setText, so the watchers on e, c, d and f do nothing while this method
        // writes them. It is cleared again on every exit path.
        process_change = true;

        Double a,b,e,c,d,f;

        try {
            // Double.valueOf throws on an empty or partial entry. The catch reports it and leaves
            // all fields as they are.
            a = Double.valueOf("" + et_a.getText());
            b = Double.valueOf("" + et_b.getText());
            e = Double.valueOf("" + et_e.getText());
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Por favor, insira dimensões válidas.", Toast.LENGTH_SHORT).show();
            process_change = false;
            return;
        }

        // Keeps the volume fixed with e = vsup / (a × b). With vsup 0.64 m³, a 0.80 and b 1.20, e
        // becomes 0.64 / 0.96 ≈ 0.67.
        double en = vsup/(a*b);

        // Locale.US forces a dot as the decimal separator, so Double.valueOf can parse the text
        // again later.
        et_e.setText(String.format(Locale.US, "%.2f", en));
        // The unrounded value goes into f, so f may differ in the last digit from a sum of the
        // shown fields.
        e = en;

        // Outer sizes add one wall thickness on each side. With b 1.20 and DW 0.20, c is 1.60. f
        // adds I, DS, DC and DB to the depth e.
        c = b + DW*2;
        d = a + DW*2;
        f = I + DS + DC + DB + e;

        et_c.setText(String.format(Locale.US, "%.2f", c));
        et_d.setText(String.format(Locale.US, "%.2f", d));
        et_f.setText(String.format(Locale.US, "%.2f", f));

        process_change = false;
    }

    /**
     * As 'b' value is changed, 'e' suffers changes too in order to match the demanded volume
     * while suffering changes itself if the fixed slides' lengths differ.
     */
    public void changedB() {
        process_change = true;

        Double a,b,e,c,d,f;

        try {
            a = Double.valueOf("" + et_a.getText());
            b = Double.valueOf("" + et_b.getText());
            e = Double.valueOf("" + et_e.getText());
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Por favor, insira dimensões válidas.", Toast.LENGTH_SHORT).show();
            process_change = false;
            return;
        }

        // Same formula as changedA. Only the typed side differs, and the depth is again recomputed
        // from the fixed volume.
        double en = vsup/(a*b);
        et_e.setText(String.format(Locale.US, "%.2f", en));
        e = en;

        c = b + DW*2;
        d = a + DW*2;
        f = I + DS + DC + DB + e;

        et_c.setText(String.format(Locale.US, "%.2f", c));
        et_d.setText(String.format(Locale.US, "%.2f", d));
        et_f.setText(String.format(Locale.US, "%.2f", f));

        process_change = false;
    }

    /**
     * As 'e' is changed, 'a' or 'b' suffer the changes, whichever is smaller.
     */
    public void changedE() {
        process_change = true;

        Double a,b,e,c,d,f;
        try {
            a = Double.valueOf("" + et_a.getText());
            b = Double.valueOf("" + et_b.getText());
            e = Double.valueOf("" + et_e.getText());
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Por favor, insira dimensões válidas.", Toast.LENGTH_SHORT).show();
            process_change = false;
            return;
        }

        // Rejects a zero depth before it becomes a divisor below.
        if(e==0) {
            Toast.makeText(this, "Por favor, insira dimensões válidas.", Toast.LENGTH_SHORT).show();
            process_change = false;
            return;
        }

        Double k;
        // The smaller of a and b absorbs the change, and b changes on a tie. Example: vsup 0.64, a
        // 1.00, b 1.20 and e 0.80 give a = 0.64 / (1.20 × 0.80) ≈ 0.67.
        if (a<b) {
            //change a
            k = (vsup/(b*e));
            et_a.setText(String.format(Locale.US, "%.2f", k));
            a = k;
        } else {
            //change b
            k= (vsup/(a*e));
            et_b.setText(String.format(Locale.US, "%.2f", k));
            b = k;
        }

        // Recomputed after the adjustment, so c or d follows whichever side changed.
        c = b + DW*2;
        d = a + DW*2;
        f = I + DS + DC + DB + e;

        et_c.setText(String.format(Locale.US, "%.2f", c));
        et_d.setText(String.format(Locale.US, "%.2f", d));
        et_f.setText(String.format(Locale.US, "%.2f", f));

        process_change = false;

    }

    /**
     * Method that identifies which data changed.
     *
     * @param id id of the changed view.
     */
    public void processChanges (int id) {
        // Second guard against re-entry, for calls made while a rewrite is in progress.
        if (process_change) {return;}

        // Ids other than the three watched upper fields are ignored.
        switch (id) {
            case R.id.arrl_tvc_a:
                changedA();
                break;
            case R.id.arrl_tvc_b:
                changedB();
                break;
            case R.id.arrl_tvc_e:
                changedE();
                break;
            default:
                break;
        }
    }

    //-------------------------------INFERIOR RESERVOIR UPDATE AND ERROR CONTROL-------------------------------
    /**
     * As 'ai' value is changed, 'ei' suffers changes too in order to match the demanded volume
     * while suffering changes itself if the fixed slides' lengths differ.
     */
    public void changedAi() {
        // Mirror of changedA for the lower tank, using vinf and process_changei.
        process_changei = true;

        Double a,b,e,c,d,f;

        try {
            a = Double.valueOf("" + et_ai.getText());
            b = Double.valueOf("" + et_bi.getText());
            e = Double.valueOf("" + et_ei.getText());
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Por favor, insira dimensões válidas.", Toast.LENGTH_SHORT).show();
            process_changei = false;
            return;
        }

        // Depth for the lower tank. f is built straight from en rather than from the parsed field
        // value.
        double en = vinf/(a*b);
        c         = b + DW*2;
        d         = a + DW*2;
        f         = I + DS + DC + DB + en;

        // ei is written first. Its watcher sees process_changei set and returns.
        et_ei.setText(String.format(Locale.US, "%.2f", en));
        et_ci.setText(String.format(Locale.US, "%.2f", c));
        et_di.setText(String.format(Locale.US, "%.2f", d));
        et_fi.setText(String.format(Locale.US, "%.2f", f));

        process_changei = false;
    }

    /**
     * As 'bi' value is changed, 'ei' suffers changes too in order to match the demanded volume
     * while suffering changes itself if the fixed slides' lengths differ.
     */
    public void changedBi() {
        process_changei = true;

        Double a,b,e,c,d,f;
        try {
            a = Double.valueOf("" + et_ai.getText());
            b = Double.valueOf("" + et_bi.getText());
            e = Double.valueOf("" + et_ei.getText());
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Por favor, insira dimensões válidas.", Toast.LENGTH_SHORT).show();
            process_changei = false;
            return;
        }

        // Same formula as changedAi, with bi as the typed side.
        double en = (vinf/(a*b));
        c         = b + DW*2;
        d         = a + DW*2;
        f         = I + DS + DC + DB + en;

        et_ei.setText(String.format(Locale.US, "%.2f", en));
        et_ci.setText(String.format(Locale.US, "%.2f", c));
        et_di.setText(String.format(Locale.US, "%.2f", d));
        et_fi.setText(String.format(Locale.US, "%.2f", f));

        process_changei = false;
    }

    /**
     * As 'ei' value is changed, 'ai' or 'bi' suffer the changes, whichever is smaller.
     */
    public void changedEi() {
        process_changei = true;

        Double a,b,e,c,d,f;
        try {
            a = Double.valueOf("" + et_ai.getText());
            b = Double.valueOf("" + et_bi.getText());
            e = Double.valueOf("" + et_ei.getText());
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Por favor, insira dimensões válidas.", Toast.LENGTH_SHORT).show();
            process_changei = false;
            return;
        }

        // A zero depth is rejected, as in changedE.
        if(e==0) {
            Toast.makeText(this, "Por favor, insira dimensões válidas.", Toast.LENGTH_SHORT).show();
            process_changei = false;
            return;
        }

        Double k;
        // Same side rule as changedE, applied to vinf. The smaller of ai and bi is recomputed, and
        // bi changes on a tie.
        if (a<b) {
            //change a
            k = vinf/(b*e);
            et_ai.setText(String.format(Locale.US, "%.2f", k));
            a = k;
        } else {
            //change b
            k = vinf/(a*e);
            et_bi.setText(String.format(Locale.US, "%.2f", k));
            b = k;
        }

        c = b + DW*2;
        d = a + DW*2;
        f = I + DS + DC + DB + e;

        et_ci.setText(String.format(Locale.US, "%.2f", c));
        et_di.setText(String.format(Locale.US, "%.2f", d));
        et_fi.setText(String.format(Locale.US, "%.2f", f));

        process_changei = false;
    }

    /**
     * Find what variable changed
     * @param id View id
     */
    public void processChangesi (int id) {
        // Returns while a lower-tank rewrite is running.
        if (process_changei) {
            return;
        }

        switch (id) {
            case R.id.arrl_tvci_a:
                changedAi();
                break;
            case R.id.arrl_tvci_b:
                changedBi();
                break;
            case R.id.arrl_tvci_e:
                changedEi();
                break;
            default:
                break;
        }
    }

    //***********************************************************************************//
    //**************************SIZING OF CONCRETE RESERVOIR***************************//
    //***********************************************************************************//

    /**
     * Method that size a concrete reservoir.
     */
    public void designConcreteReservoir () {
        // Starting shape is a fixed 1.00 by 1.20 plan, so each depth is the tank volume divided by
        // 1.2.
        Double a,b,e,f,c,d,ef,fi;
        a   = 1d;
        b   = 1.2d;
        // Since a is 1, dividing by b alone equals dividing by the plan area a × b.
        e   = vsup/b;
        ef  = vinf/b;
        c   = b + this.DW*2;
        d   = a + this.DW*2;

        // The upper depth has a floor of 1 m, while the lower depth has none. With vsup 0.64, e
        // would be 0.53 and is raised to 1.00. vinf 0.96 gives ef 0.80.
        if (e<1) {
            e = 1d;
        }

        // With the default thicknesses, f = 0.03 + 0.10 + 0.10 + 0.15 + 1.00 = 1.38 m.
        f = I + DS + DC + DB + e;
        // With the default thicknesses and ef 0.80, fi = 0.38 + 0.80 = 1.18 m.
        fi = I + DS + DC + DB + ef;

        // Only sizeReservoir calls this method. In onCreate that happens before setListeners, so
        // no watcher is attached yet during these writes.
        process_change = true;

        et_a.setText(String.format(Locale.US, "%.2f", a));
        et_b.setText(String.format(Locale.US, "%.2f", b));
        et_c.setText(String.format(Locale.US, "%.2f", c));
        et_d.setText(String.format(Locale.US, "%.2f", d));
        et_e.setText(String.format(Locale.US, "%.2f", e));
        et_f.setText(String.format(Locale.US, "%.2f", f));

        // The lower tank starts with the same plan and outer sizes. Only its depth and height
        // differ.
        et_ai.setText(String.format(Locale.US, "%.2f", a));
        et_bi.setText(String.format(Locale.US, "%.2f", b));
        et_ci.setText(String.format(Locale.US, "%.2f", c));
        et_di.setText(String.format(Locale.US, "%.2f", d));
        et_ei.setText(String.format(Locale.US, "%.2f", ef));
        et_fi.setText(String.format(Locale.US, "%.2f", fi));

        process_change = false;
    }

    /**
     * Method that calculates the reservoirs' volumes and searchs for them in the database.
     *
     * @param building_type selected building type.
     * @param quantity      value of the quantity informed.
     * @param altitude      altitude of the reservoir
     */
    public void sizeReservoir (String building_type, double quantity, double altitude) {
        TextView tv_superior     = findViewById(R.id.actm_tv_superior_reservoir);
        TextView tv_inferior     = findViewById(R.id.actm_tv_inferior_reservoir);
        TextView tv_step         = findViewById(R.id.actm_tv_step);
        View result_table        = findViewById(R.id.actm_tl_result);
        TextView tv_type         = findViewById(R.id.actm_tv_type_residence);
        TextView tv_quantity     = findViewById(R.id.actm_tv_population);
        TextView tv_consumption  = findViewById(R.id.actm_tv_consumption);
        String reservoir_top     = "-";
        String reservoir_inf     = "-";

        //Get water consumption
        double consumption       = this.WATER_CONSUMPTION.get(building_type);

        // The lookup above is unboxed into a double, so building_type must be a key of
        // WATER_CONSUMPTION.
        tv_consumption.setText(consumption + " l/dia");
        tv_type.setText(building_type);
        // The shown count is quantity times units, matching the volume formula below.
        tv_quantity.setText("" + quantity * this.undqtd);

        // Example: Apartamentos (200), quantity 4, DAYS 2 and one unit give 200 × 4 × 2 × 1 = 1600
        // L.
        double vol               = (consumption * quantity * DAYS) * this.undqtd;

        double vols;
        double voli;

        //Verify if it's necessary inferior reservoir
        if (altitude > this.ALL_HEIGHT) {
            //Inferior is needed
            this.it_has_inferior_reservoir = true;
            //Get 'vols' by subtraction
            voli = vol*PERCENTAGE;
            // Continuing the 1600 L example with altitude 8 and the defaults 6 and 0.6, voli is
            // 960 L and vols is 640 L. An altitude equal to ALL_HEIGHT still means no lower tank.
            vols = vol - voli;
        } else {
            //No inferior
            vols = vol;
            // Without a lower tank, the whole volume goes on top. voli stays 0, which later hides
            // the lower concrete section.
            voli = 0;
        }

        //Get list of reservoirs
        ArrayList<String> cc_array = new ArrayList<>(RESERVOIRS.keySet());

        //Get difference of all liters
        double dif = 0;
        // Closest fit from above. Tanks smaller than vols are skipped, and the one with the least
        // spare capacity wins: for 640 L the 750 L tank wins with 110 L spare. Capacities are
        // distinct, so map iteration order can't change the pick. If nothing holds vols,
        // reservoir_top stays "-".
        for (int i=0; i<cc_array.size(); i++) {
            double temp = RESERVOIRS.get(cc_array.get(i))-vols;
            if (temp<0) {
                continue;
            }
            if (reservoir_top.equals("-")){
                reservoir_top = cc_array.get(i);
                dif = temp;
            } else if(temp<dif) {
                reservoir_top = cc_array.get(i);
                dif = temp;
            }
        }

        // Same search for voli, with dif reset so the upper result doesn't carry over. For 960 L
        // the 1000 L tank wins with 40 L spare.
        if (it_has_inferior_reservoir) {
            //Get difference of all liters in inferior reservoir
            dif = 0;
            for (int i = 0; i < cc_array.size(); i++) {
                double temp = RESERVOIRS.get(cc_array.get(i)) - voli;
                // Logs each candidate's spare capacity and the lower volume at debug level.
                Log.d("MainACT", ":Difference: " + temp);
                Log.d("MainACT", ":VolInferior:  " + voli);
                if (temp < 0) {
                    continue;
                }
                if (reservoir_inf.equals("-")) {
                    reservoir_inf = cc_array.get(i);
                    dif = temp;
                } else if (temp < dif) {
                    reservoir_inf = cc_array.get(i);
                    dif = temp;
                }
            }
        } else {
            //Set invisible inferior label.
            View tv_inf_label = findViewById(R.id.actm_tv_label_inferior);
            // Without a lower tank, its label is hidden here. The visibility block below may hide
            // it again.
            tv_inf_label.setVisibility(View.GONE);
        }

        tv_superior.setText(reservoir_top);
        tv_inferior.setText(reservoir_inf);

        //Adjusting visibility of layouts related to existence of reservoirs.
        View layout_reservoir_data       = findViewById(R.id.actm_ll_pm);
        View inferior_label              = findViewById(R.id.actm_tv_label_inferior);
        // If both searches failed, the whole commercial block is hidden. If only the top search
        // succeeded, the lower label is hidden, which also covers the case with no lower tank.
        if (reservoir_top.equals("-")&&reservoir_inf.equals("-")) {
            layout_reservoir_data.setVisibility(View.GONE);
        } else {
            if (!reservoir_top.equals("-")&&reservoir_inf.equals("-")) {
                inferior_label.setVisibility(View.GONE);
            }
        }

        //Setting values on columns referring to volume.
        if (reservoir_top.equals("-")) {
            // No commercial tank fits the upper volume, so the text names a concrete tank. The
            // litres are printed in Java's default double format, such as 16000.0L.
            tv_superior.setText("Reservatório em concreto armado - CAP.: " + vols + "L");
        } else {
            TextView a_tvc_a = findViewById(R.id.actm_tv_a);
            TextView a_tvc_b = findViewById(R.id.actm_tv_b);
            TextView a_tvc_c = findViewById(R.id.actm_tv_c);
            TextView a_tvc_d = findViewById(R.id.actm_tv_d);
            TextView a_tvc_e = findViewById(R.id.actm_tv_e);

            double dim_a, dim_b, dim_c, dim_d, dim_e;
            // reservoir_top is a RESERVOIRS key, so RESERVOIRS_DIMENSIONS must hold the same key
            // with five values.
            ArrayList<Double> temp_dims = this.RESERVOIRS_DIMENSIONS.get(reservoir_top);

            dim_a = temp_dims.get(0);
            dim_b = temp_dims.get(1);
            dim_c = temp_dims.get(2);
            dim_d = temp_dims.get(3);
            dim_e = temp_dims.get(4);

            a_tvc_a.setText("A = " + dim_a + "m");
            a_tvc_b.setText("B = " + dim_b + "m");
            a_tvc_c.setText("C = " + dim_c + "m");
            a_tvc_d.setText("D = " + dim_d + "m");
            a_tvc_e.setText("E = " + dim_e + "m");

            //Fixed values
            if (this.it_has_inferior_reservoir) {
                // Lower tank dimensions are only filled inside this branch, that is, only when the
                // upper tank was commercial.
                TextView a_tvci_a = findViewById(R.id.actm_tvi_a);
                TextView a_tvci_b = findViewById(R.id.actm_tvi_b);
                TextView a_tvci_c = findViewById(R.id.actm_tvi_c);
                TextView a_tvci_d = findViewById(R.id.actm_tvi_d);
                TextView a_tvci_e = findViewById(R.id.actm_tvi_e);

                if (reservoir_inf.equals("-")) {
                    tv_inferior.setText("Reservatório em concreto armado - CAP.: " + voli + "L");
                } else {
                    ArrayList<Double> temp_dims_i = this.RESERVOIRS_DIMENSIONS.get(reservoir_inf);

                    double dim_ai = temp_dims_i.get(0);
                    double dim_bi = temp_dims_i.get(1);
                    double dim_ci = temp_dims_i.get(2);
                    double dim_di = temp_dims_i.get(3);
                    double dim_ei = temp_dims_i.get(4);

                    a_tvci_a.setText("A = " + dim_ai + "m");
                    a_tvci_b.setText("B = " + dim_bi + "m");
                    a_tvci_c.setText("C = " + dim_ci + "m");
                    a_tvci_d.setText("D = " + dim_di + "m");
                    a_tvci_e.setText("E = " + dim_ei + "m");
                }
            }
        }

        // Sets the concrete text for a lower tank that didn't fit. This also covers the case where
        // the upper tank didn't fit and the branch above was skipped.
        if (it_has_inferior_reservoir&&reservoir_inf.equals("-")) {
            //Set alternative layout for concrete reservoirs.
            tv_inferior.setText("Reservatório em concreto armado - CAP.: " + voli + "L");
        }

        //State the volumes of each reservoir, in cubic metres
        this.vsup = (vols/1000);
        // Litres become cubic metres here: 640 L and 960 L give vsup 0.64 and vinf 0.96. The
        // dimension code works in metres and needs both set before designConcreteReservoir runs.
        this.vinf = (voli/1000);

        if (voli==0) {
            findViewById(R.id.actm_ll_ir_con).setVisibility(View.GONE);
        }

        // Fills both sets of dimension fields from vsup and vinf.
        designConcreteReservoir();


        //Setting step
        tv_step.setText("-");

        // The result table is shown only after all its values are in place.
        result_table.setVisibility(View.VISIBLE);

        //Prepare report
        setDetailedReport(it_has_inferior_reservoir, building_type, consumption, quantity, vol);
    }

    /**
     * Builds the step-by-step report as HTML with inline TeX delimiters, stores it in REPORT for
     * showReport and renders it right away.
     */
    public void setDetailedReport (boolean it_has_inferior_reservoir, String building_type, Double consumption, Double quantity, Double volt) {
        MathView report = findViewById(R.id.arrl_report);

        // MathJax automatic line breaking is switched on for all three output modes, so long
        // formulas wrap instead of overflowing.
        report.config("MathJax.Hub.Config({\n" +
                "  CommonHTML: { linebreaks: { automatic: true } },\n" +
                "  \"HTML-CSS\": { linebreaks: { automatic: true } },\n" +
                "         SVG: { linebreaks: { automatic: true } }\n" +
                "});");

        // Values go into the text through Java's default double formatting with no rounding, so a
        // product can show many decimals. The share is printed as PERCENTAGE times 100.
        String infe_text = (it_has_inferior_reservoir) ? "<p>Considera-se o volume do reservatório inferior "+ PERCENTAGE*100  +"% do volume total de água necessário. Dessa forma: </p>" +
                "<p>" +
                " \\(V_{inf} = "+ PERCENTAGE + " \\times "+ volt +" = " + volt*PERCENTAGE + " l \\)" +
                " </p>" : "";

        // This string closes the TeX span and the paragraph opened by the V_{superior} line in
        // REPORT, so the two pieces must change together.
        String vt_text = (it_has_inferior_reservoir) ? "V_{total} - V_{inferior} = "+volt+" - "+ volt*PERCENTAGE+" = " + (volt-volt*PERCENTAGE)+" l \\) </p>" :
        "V_{total} = "+volt+" l \\) </p>";

        // The total line lists DAYS, C, quantity and units in the order sizeReservoir multiplies
        // them, giving the same volt that was passed in.
        this.REPORT = "<p>Inicialmente, define-se o consumo de água tendo-se em vista o tipo de edificação. " +
                "Para "+ building_type +", tem-se um consumo de água unitário:</p>" +
                "<p> \\(C = "+consumption+" l/dia \\). </p>"+
                "<p> Considerando-se "+DAYS+" dias sem abastecimento e a quantidade de edificações inseridas: </p>" +
                "<p> \\(V_{total} = "+DAYS+"\\times C \\times P " + " \\times Q \\) </p>" +

                "<p> \\(V_{total} = "+DAYS+"\\times "+consumption+"\\times "+quantity+"\\times "+this.undqtd+" = "+ volt +" l \\) </p>"+

                infe_text +
                "<p> \\(V_{superior} = "+vt_text+
                "<p> Para os volumes encontrados, são indicados os reservatórios apontados anteriormente.</p>";

        report.setText(this.REPORT);
    }

    /**
     * Method that shows a report for the sizing.
     * @param v clicked view
     */
    public void showReport (View v) {
        // Toggles the report. A visible report collapses and is emptied, while a hidden one is
        // refilled from REPORT and revealed after a delay.
        final MathView report = findViewById(R.id.arrl_report);

        final Runnable maj = new Runnable() {
            @Override
            public void run() {
            }
        };

        Thread inside = new Thread(maj);

        // The MathJax configuration is applied again on every call, as in setDetailedReport.
        report.config("MathJax.Hub.Config({\n" +
                "  CommonHTML: { linebreaks: { automatic: true } },\n" +
                "  \"HTML-CSS\": { linebreaks: { automatic: true } },\n" +
                "         SVG: { linebreaks: { automatic: true } }\n" +
                "});");

        final ImageView arrow            = findViewById(R.id.arrl_arrow);
        final ScrollView scrollView      = findViewById(R.id.arrl_scrollview);

        // Collapsing clears the text, so the next expansion renders from REPORT again.
        if (report.getVisibility() == View.VISIBLE) {
            arrow.setImageResource(android.R.drawable.arrow_down_float);
            report.setVisibility(View.GONE);
            report.setText("");
            return;
        }
        final View pb                    = findViewById(R.id.pb);
        pb.setVisibility(View.VISIBLE);
        report.setText(this.REPORT);
        // INVISIBLE keeps the view in the layout while hidden, and the progress view covers the
        // wait.
        report.setVisibility(View.INVISIBLE);
        Handler h = new Handler();
        // After 2000 ms the progress view is hidden and the report shown. The delay is fixed and
        // is not tied to the text finishing its rendering.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                pb.setVisibility(View.GONE);
                report.setVisibility(View.VISIBLE);
            }
        }, 2000);
        // The arrow flips at once. The scroll to the bottom is posted with a 200 ms delay, after
        // the visibility changes above.
        arrow.setImageResource(android.R.drawable.arrow_up_float);
        //Scroll down to the report
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 is the one getPermissions uses. Only the first result is checked, which
        // matches the single permission requested there.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Storage permission request code used in getPermissions()
        if (requestCode == 2) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission granted: take and share the screenshot.
                getScreenshot();

            } else {

                // Permission denied: explain why sharing is unavailable.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setTitle("Compartilhamento indisponível");

                alertDialog.setMessage("Para utilizar a função de compartilhamento, conceda as permissões de acesso ao aplicativo.");

                alertDialog.setPositiveButton("OK", null);

                alertDialog.show();
            }
            return;
        }
    }

    /**
     * Method that implements the processing of an image and its sharing.
     */
    public void getScreenshot () {
        // The indeterminate dialog stays up until the capture has been stored and the share
        // chooser started, then it is dismissed.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Processando informações. Por favor, aguarde...");
        pd.setIndeterminate(true);
        pd.show();

        // The worker thread only looks up views and posts a delayed runnable. View.postDelayed
        // runs that runnable on the main thread, so the capture itself happens there.
        Thread tp            = new Thread(new Runnable() {
            @Override
            public void run() {
                final ScrollView scrollView = findViewById(R.id.arrl_scrollview);
                final View layout = findViewById(R.id.arrl_ll);



                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls to the top before drawing, so the capture starts at the top of
                        // the content.
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                        // The bitmap takes the size of the arrl_ll layout rather than the scroll
                        // view's visible area. A layout with zero width or height makes
                        // createBitmap throw.
                        final Bitmap bit = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
                        final Canvas bitcam = new Canvas(bit);
                        final Drawable bg = scrollView.getBackground();

                        // Called from the main thread, runOnUiThread runs this at once, so the
                        // canvas is painted before store() below reads the bitmap. A missing
                        // background falls back to a white fill.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bg!=null) {
                                    bg.draw(bitcam);
                                } else {
                                    bitcam.drawColor(Color.WHITE);
                                }
                                scrollView.draw(bitcam);
                            }
                        });

                        //Get timestamp.
                        Date date    = new Date();
                        // The file name is the current time in milliseconds plus .png, so separate
                        // captures get separate files unless they land in the same millisecond.
                        String fname = date.getTime() + ".png";
                        // store writes the file and then opens the share chooser.
                        store(bit,fname);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                            }
                        });
                    }
                }, 100);

            }
        });
        tp.start();
    }

    /**
     * Store bitmap given to correct directory.
     *
     * @param bm Bitmap.
     * @param fileName FileName
     */
    public void store(Bitmap bm, String fileName){
        // Screenshots go to a Screenshots folder on shared external storage, which is why storage
        // permission is checked first. mkdirs also creates missing parent folders.
        final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File dir = new File(dirPath);
        if(!dir.exists())
            dir.mkdirs();
        File file = new File(dirPath, fileName);
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            // Sharing only starts after the file has been fully written. A failure is logged and
            // reported in a toast, and no chooser appears.
            shareImage(file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao compartilhar imagem. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Share image.
     *
     * @param file file that will be shared.
     */
    private void shareImage(File file){
        // The chooser gets a file Uri pointing to the stored PNG, with an empty subject and empty
        // text.
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT,"");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            // If no app can receive the image, a toast is shown instead of the chooser.
            startActivity(Intent.createChooser(intent, "Dimensionamento"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Nenhum aplicativo disponível.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method that calls dialog to ask permission for access to storage (storing and sharing).
     */
    public void getPermissions () {
        // Both read and write access are checked, but only write access is requested, with code 2.
        // When both are already granted, the capture starts at once.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                ||
        ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=PackageManager.PERMISSION_GRANTED){

            // Permission is not granted: request it.
            ActivityCompat.requestPermissions(this,
                                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              2);
        } else {
            // Permission has already been granted
            getScreenshot();
        }
    }

    /**
     * Method to show add client dialog.
     *
     * @param main_dialog AlertDialog
     */
    public void addClient(final AlertDialog main_dialog) {
        // Asks for a client name, phone and date, and adds a client entry to the blueprints map.
        // main_dialog is the save dialog, which is shown again on success, failure or cancel.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);


        final View dialogView            = getLayoutInflater().inflate(R.layout.dialog_add_group, null);

        dialog.setPositiveButton("Criar", null);
        dialog.setNegativeButton("Cancelar", null);
        dialog.setTitle("Novo cliente");
        dialog.setView(dialogView);

        final AlertDialog d = dialog.create();
        // Button listeners are set after show() because the dialog's buttons exist only then.
        // Replacing the click listener also stops the dialog from closing by itself, so it stays
        // open for a blank or duplicate name.
        d.show();

        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Linking needed interface components
                EditText title     = dialogView.findViewById(R.id.dag_group_title);
                EditText tel       = dialogView.findViewById(R.id.dag_group_tel);
                DatePicker dp      = dialogView.findViewById(R.id.dag_group_date);

                String proj_title  = "" + title.getText();
                String proj_tel    = "" + tel.getText();

                Calendar c = Calendar.getInstance();
                // Only year, month and day are set. The time of day stays at the current time
                // taken by getInstance.
                c.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                Date date = c.getTime();

                // A blank name is refused before any file access.
                if (proj_title.equals("")) {
                    Toast.makeText(ReservoirResultActivity.this, "Por favor, insira o nome do cliente.", Toast.LENGTH_SHORT).show();
                    return;
                }

                //Storage of blueprints
                try {
                    //Paths
                    File blueprints_file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");

                    FileInputStream fiStream;
                    ObjectInputStream objInStream;
                    HashMap<String,HashMap> content;

                    //Verify if there is a blueprints file available
                    if (blueprints_file.exists()) {
                        fiStream    = new FileInputStream(blueprints_file);
                        objInStream = new ObjectInputStream(fiStream);

                        // The whole map is read into memory, changed and written back. A missing
                        // file starts an empty map.
                        content = (HashMap<String,HashMap>) objInStream.readObject();

                        //Close streams
                        objInStream.close();
                        fiStream.close();
                    } else {
                        //Initialize content
                        content = new HashMap<>();
                    }

                    // Names are unique keys. An existing name gets a message, and the dialog stays
                    // open.
                    if (!content.containsKey(proj_title)) {
                        //If it isn't, add new client on blueprints file
                        HashMap<String, ArrayList> client_content = new HashMap();

                        //Structure of client info array (ordering index by index):
                        //Phone-chosen date in milliseconds
                        ArrayList<String> proj_array = new ArrayList();
                        // Client info is a two-item list, phone then date in milliseconds, stored
                        // under the "$info" key of the client's map. Saved projects later share
                        // this map under millisecond ids.
                        proj_array.add(proj_tel);
                        proj_array.add("" + date.getTime());

                        client_content.put("$info", proj_array);

                        content.put(proj_title, client_content);

                        // Writing to a .tmp file and then renaming it replaces the blueprints file
                        // only once the new content is fully written. A failed rename throws and
                        // reaches the catch below.
                        try (FileOutputStream foStream = new FileOutputStream(blueprints_file + ".tmp");
                             ObjectOutputStream objOutStream = new ObjectOutputStream(foStream)) {
                            objOutStream.writeObject(content);
                        }
                        if (!new File(blueprints_file + ".tmp").renameTo(blueprints_file)) {
                            throw new IOException("blueprints not replaced");
                        }

                        // A 300 ms vibration confirms the save. API 26 and later use
                        // VibrationEffect, and older versions use the plain duration call.
                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        if(v.hasVibrator()) {
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                                v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                v.vibrate(300);
                            }
                        }

                        Toast.makeText(ReservoirResultActivity.this, "Cliente adicionado com sucesso!", Toast.LENGTH_SHORT).show();
                        d.dismiss();
                        // Refreshing needs spinner_groups, which saveIt assigns before this dialog
                        // can be opened from it.
                        refreshClientList();
                        main_dialog.show();
                    } else {
                        Toast.makeText(ReservoirResultActivity.this, "Já existe um cliente com este nome. Por favor, insira um nome diferente.", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // On any failure, this dialog closes and the save dialog returns.
                    e.printStackTrace();
                    Toast.makeText(ReservoirResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
                    d.dismiss();
                    main_dialog.show();
                }
            }
        });

        d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
                main_dialog.show();
            }
        });
    }

    /**
     * Method to add group.
     *
     * @param v View.
     */
    public void addGroup (View v, final AlertDialog d) {
        // Adds an empty group to the blueprints map from a title typed in the save dialog's add
        // view. It then switches back to the main view and refills the spinner.
        View add_layout    = v.findViewById(R.id.dsr_ll_add);
        View main_layout   = v.findViewById(R.id.dsr_container);

        // Also reassigns spinner_groups, the field that refreshClientList and saveIt's button
        // read.
        spinner_groups = v.findViewById(R.id.dsr_spinner_group);
        EditText et   = v.findViewById(R.id.dsr_group_title);

        String gname  = "" + et.getText();

        if (gname.equals("")) {
            Toast.makeText(this, "Por favor, insira um título para o grupo.", Toast.LENGTH_SHORT).show();
            return;
        }

        //Get help of internal storage
        try {
            //Paths
            File blueprints_file = new File(this.getDir("DATA", MODE_PRIVATE), "blueprints");

            FileInputStream fiStream;
            ObjectInputStream objInStream;
            HashMap<String,HashMap> content;

            //Verify if there is a blueprints file available
            if (blueprints_file.exists()) {
                fiStream    = new FileInputStream(blueprints_file);
                objInStream = new ObjectInputStream(fiStream);

                content     = (HashMap<String, HashMap>) objInStream.readObject();

                //Close streams
                objInStream.close();
                fiStream.close();
            } else {
                //Create new blueprints file
                //A blueprints file is conceived as a HashMap with non duplicated key names
                //Format: <group_name, group_array>
                //Content of group_array: <proj_id, proj_array>
                //Structure of project array (ordering index by index):
                //<proj_title, "res", date, building type, quantity, altitude, number of units>
                content        = new HashMap<>();
            }

            //If it isn't, add new group on blueprints file
            if (!content.containsKey(gname)) {
                // The new entry is an empty map, ready to receive project ids.
                content.put(gname, new HashMap<String, String>());

                // Same temp-file-then-rename write as in addClient.
                try (FileOutputStream foStream = new FileOutputStream(blueprints_file + ".tmp");
                     ObjectOutputStream objOutStream = new ObjectOutputStream(foStream)) {
                    objOutStream.writeObject(content);
                }
                if (!new File(blueprints_file + ".tmp").renameTo(blueprints_file)) {
                    throw new IOException("blueprints not replaced");
                }

                Toast.makeText(this, "Grupo adicionado com sucesso!", Toast.LENGTH_SHORT).show();
                add_layout.setVisibility(View.GONE);
                main_layout.setVisibility(View.VISIBLE);

                //Update spinner
                ArrayList<String> cc_array = new ArrayList<>(content.keySet());

                cc_array.add(0, "Selecione um cliente");

                ArrayAdapter<String> spinner_array = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, cc_array);

                spinner_groups.setAdapter(spinner_array);

                // Restores the title and both buttons of the save dialog for its main view.
                d.setTitle("Salvar projeto");
                d.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                d.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(this, "Já existe um grupo com esse nome. Por favor, insira um título diferente.", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method to refresh client list.
     */
    public void refreshClientList () {
        //Get group information from internal storage
        File blueprints_file = new File(this.getDir("DATA", MODE_PRIVATE), "blueprints");

        // A missing or unreadable file leaves f_data empty, so the spinner then holds only the
        // prompt.
        FileInputStream fiStream;
        ObjectInputStream objInStream;
        HashMap<String,HashMap> f_data = new HashMap();

        //Verify if there is a blueprints file available
        try {
            if (blueprints_file.exists()) {
                fiStream = new FileInputStream(blueprints_file);
                objInStream = new ObjectInputStream(fiStream);

                f_data = (HashMap<String, HashMap>) objInStream.readObject();

                //Close streams
                objInStream.close();
                fiStream.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        //Updating spinner
        ArrayList<String> cc_array = new ArrayList<>(f_data.keySet());
        // Sorted names follow the prompt, which sits at position 0.
        Collections.sort(cc_array);

        cc_array.add(0, "Selecione um cliente");

        ArrayAdapter<String> spinner_array = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, cc_array);

        spinner_groups.setAdapter(spinner_array);
    }

    /**
     * Method to save on internal storage
     */
    public void saveIt () {
        // Builds the save dialog: a title field, a client spinner filled from the blueprints file,
        // and a button that opens addClient.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        final View dialogView      = getLayoutInflater().inflate(R.layout.dialog_save_result, null);

        dialog.setView(dialogView);
        dialog.setTitle("Salvar projeto");

        dialog.setPositiveButton("Salvar", null);
        dialog.setNegativeButton("Cancelar", null);

        final EditText eet_view    = dialogView.findViewById(R.id.dsr_title);

        final AlertDialog d        = dialog.create();

        d.show();

        final View main_container  = dialogView.findViewById(R.id.dsr_container);
        final View adding_container= dialogView.findViewById(R.id.dsr_ll_add);

        //Get button and set listener
        View btm                   = dialogView.findViewById(R.id.dsr_btm);

        btm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save dialog is dismissed here and shown again by addClient when its own
                // dialog closes.
                d.dismiss();
                addClient(d);
            }
        });

        //Get group information from internal storage
        File blueprints_file = new File(this.getDir("DATA", MODE_PRIVATE), "blueprints");

        FileInputStream fiStream;
        ObjectInputStream objInStream;
        HashMap<String,HashMap> f_data = new HashMap();

        //Verify if there is a blueprints file available
        try {
            // A read failure is only logged, leaving the spinner with just the prompt.
            if (blueprints_file.exists()) {
                fiStream = new FileInputStream(blueprints_file);
                objInStream = new ObjectInputStream(fiStream);

                f_data = (HashMap<String, HashMap>) objInStream.readObject();

                //Close streams
                objInStream.close();
                fiStream.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        //Recovering spinner view
        spinner_groups  = dialogView.findViewById(R.id.dsr_spinner_group);

        //Get list of the keySet() linked to blueprints file
        ArrayList<String> cc_array = new ArrayList<>(f_data.keySet());
        Collections.sort(cc_array);

        cc_array.add(0, "Selecione um cliente");
        ArrayAdapter<String> spinner_array = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, cc_array);
        spinner_groups.setAdapter(spinner_array);

        //Adding listener to be able to handle click events
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Storage of blueprints
                try {
                    //Paths
                    File blueprints_file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");

                    FileInputStream fiStream;
                    ObjectInputStream objInStream;
                    HashMap<String,HashMap> content;

                    //Verify if there is a blueprints file available
                    if (blueprints_file.exists()) {
                        // The file is read again on each click, so clients added through addClient
                        // since the dialog opened are included.
                        fiStream    = new FileInputStream(blueprints_file);
                        objInStream = new ObjectInputStream(fiStream);

                        content     = (HashMap<String, HashMap>) objInStream.readObject();

                        //Close streams
                        objInStream.close();
                        fiStream.close();
                    } else {
                        //Create new blueprints file
                        //A blueprints file is conceived as a HashMap with non duplicated key names
                        //Format: <group_name, group_array>
                        //Content of group_array: <proj_id, proj_array>
                        //Structure of project array (ordering index by index):
                        //<proj_title, "res", date, building type, quantity, altitude, number of units>
                        content    = new HashMap<>();
                    }

                    //Verify if client was selected
                    if (spinner_groups.getSelectedItemPosition() == 0) {
                        // Position 0 is the prompt, not a client.
                        Toast.makeText(ReservoirResultActivity.this, "Por favor, selecione um cliente.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //Getting current date
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy, HH:mm");

                    // The project id is the current time in milliseconds.
                    String proj_id           = "" + new Date().getTime();
                    String proj_title        = "" + eet_view.getText();

                    // Seven strings in a fixed order: title, the tag "res", save time as
                    // dd/MM/yyyy, HH:mm, building type, quantity, altitude and units. Anything
                    // that reads projects relies on these positions.
                    ArrayList<String> proj_array = new ArrayList<>(Arrays.asList(proj_title, "res", sdf.format(new Date().getTime()), String.valueOf(selected_building_type),String.valueOf(quantity),String.valueOf(reservoir_altitude),String.valueOf(undqtd)));

                    //Verifying structure of information
                    if (proj_title.equals("")) {
                        // An empty title is refused, and nothing is written.
                        Toast.makeText(ReservoirResultActivity.this, "Por favor, insira um título do projeto.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //Get chosen group from spinner
                    String selected_group   = "" + spinner_groups.getSelectedItem();

                    HashMap<String, ArrayList<String>> temp_group_content = new HashMap<>();

                    // The selected client's map is updated in place when present. Otherwise a new
                    // map holds the first project.
                    if (content.containsKey(selected_group)) {
                        temp_group_content = content.get(selected_group);
                    }

                    temp_group_content.put(proj_id, proj_array);

                    content.put(selected_group, temp_group_content);

                    // Same temp file and rename, so a failed write does not touch the existing
                    // blueprints file.
                    try (FileOutputStream foStream = new FileOutputStream(blueprints_file + ".tmp");
                         ObjectOutputStream objOutStream = new ObjectOutputStream(foStream)) {
                        objOutStream.writeObject(content);
                    }
                    if (!new File(blueprints_file + ".tmp").renameTo(blueprints_file)) {
                        throw new IOException("blueprints not replaced");
                    }

                    Vibrator v =
                            (Vibrator) getSystemService(VIBRATOR_SERVICE);

                    // Vibrate for 300 milliseconds
                    if(v.hasVibrator()) {
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                            v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            v.vibrate(300);
                        }
                    }

                    Toast.makeText(ReservoirResultActivity.this, "Projeto salvo com sucesso!", Toast.LENGTH_SHORT).show();
                    // The dialog closes only on success. On failure, the catch shows a message and
                    // leaves it open.
                    d.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ReservoirResultActivity.this, "Falha ao salvar projeto. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog from its main view. From the add-group view, it returns
                // to the main view instead.
                if (main_container.getVisibility() == View.VISIBLE) {
                    //Dismiss the dialog in case we are in main interface
                    d.dismiss();
                } else {
                    //Back to the main save view
                    adding_container.setVisibility(View.GONE);
                    main_container.setVisibility(View.VISIBLE);
                    d.setTitle("Salvar projeto");
                    d.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    //***********************************************************************************//
    //**************************QUANTITATIVE REPORT CALCULATOR*************************//
    //***********************************************************************************//

    /**
     * Sets simple text.
     */
    public void sizeQuantitative () {
        // Writes the seven material labels. Both label columns get the same text.
        TextView qqt1 = findViewById(R.id.qq_t1);
        TextView qqt2 = findViewById(R.id.qq_t2);
        TextView qqt3 = findViewById(R.id.qq_t3);
        TextView qqt4 = findViewById(R.id.qq_t4);
        TextView qqt5 = findViewById(R.id.qq_t5);
        TextView qqt6 = findViewById(R.id.qq_t6);
        TextView qqt7 = findViewById(R.id.qq_t7);

        TextView qqi1 = findViewById(R.id.qq_i1);
        TextView qqi2 = findViewById(R.id.qq_i2);
        TextView qqi3 = findViewById(R.id.qq_i3);
        TextView qqi4 = findViewById(R.id.qq_i4);
        TextView qqi5 = findViewById(R.id.qq_i5);
        TextView qqi6 = findViewById(R.id.qq_i6);
        TextView qqi7 = findViewById(R.id.qq_i7);

        qqt1.setText("Concreto usinado - Fck 25MPa (m³):");
        qqt2.setText("Aço CA-50 \u027810mm (kg):");
        qqt3.setText("Cimento (saco):");
        qqt4.setText("Areia (lata):");
        qqt5.setText("Brita (lata):");
        qqt6.setText("Água (lata):");
        qqt7.setText("Impermeabilizante (l):");

        qqi1.setText("Concreto usinado - Fck 25MPa (m³):");
        qqi2.setText("Aço CA-50 \u027810mm (kg):");
        qqi3.setText("Cimento (saco):");
        qqi4.setText("Areia (lata):");
        qqi5.setText("Brita (lata):");
        qqi6.setText("Água (lata):");
        qqi7.setText("Impermeabilizante (l):");
    }

    /**
     * Calculates the quantitative report of a resevoir
     */
    public void calculateQuantitative () {
        //Use empirical formulas to calculate quantities of heavy materials and others for the concrete reservoir
        //Get dimensions
        Double a, b, c, d, f, e;
        // Both tanks are parsed even without a lower tank, because designConcreteReservoir always
        // fills both sets of fields.
        Double ai, bi, ci, di, fi, ei;
        try {
            a  = Double.valueOf("" + et_a.getText());
            b  = Double.valueOf("" + et_b.getText());
            c  = Double.valueOf("" + et_c.getText());
            d  = Double.valueOf("" + et_d.getText());
            f  = I + Double.valueOf("" + et_f.getText());
            e  = Double.valueOf("" + et_e.getText());

            ai = Double.valueOf("" + et_ai.getText());
            bi = Double.valueOf("" + et_bi.getText());
            ci = Double.valueOf("" + et_ci.getText());
            di = Double.valueOf("" + et_di.getText());
            fi = I + Double.valueOf("" + et_fi.getText());
            ei = Double.valueOf("" + et_ei.getText());
        } catch (NumberFormatException ex) {
            //Dimensions being edited are not valid numbers: keep the last report
            return;
        }

        //Get views
        TextView qqi1   = findViewById(R.id.qq_i1);
        TextView qqi2   = findViewById(R.id.qq_i2);
        TextView qqi3   = findViewById(R.id.qq_i3);
        TextView qqi4   = findViewById(R.id.qq_i4);
        TextView qqi5   = findViewById(R.id.qq_i5);
        TextView qqi6   = findViewById(R.id.qq_i6);
        TextView qqi7   = findViewById(R.id.qq_i7);

        TextView qqiinf1= findViewById(R.id.qq_iinf1);
        TextView qqiinf2= findViewById(R.id.qq_iinf2);
        TextView qqiinf3= findViewById(R.id.qq_iinf3);
        TextView qqiinf4= findViewById(R.id.qq_iinf4);
        TextView qqiinf5= findViewById(R.id.qq_iinf5);
        TextView qqiinf6= findViewById(R.id.qq_iinf6);
        TextView qqiinf7= findViewById(R.id.qq_iinf7);

        //Calculate Volumes of each module
        //SUPERIOR
        double e_path   = e + 0.3;
        // Wall height is e plus 0.3. The two a walls use the inner length, while the b walls use b
        // + 2 × DW, so each corner is counted once. With a 1.00, b 1.20, e 1.00 and DW 0.20, each
        // a wall is 0.26 m³ and each b wall is 0.416 m³.
        double w1       = this.DW*e_path*a;             //Wall 1 Volume
        double w2       = this.DW*e_path*a;             //Wall 2 Volume
        double w3       = this.DW*e_path*(b+this.DW*2); //Wall 3 Volume
        double w4       = e_path*this.DW*(b+this.DW*2);    //Wall 4 Volume
        // Slabs cover the outer plan c × d: 1.60 × 1.40 × 0.15 = 0.336 m³ for the bottom, and ×
        // 0.10 = 0.224 m³ for the top.
        double fb       = c*d*this.DB;                     //Bottom slab
        double fs       = c*d*this.DS;                     //Superior slab
        //INFERIOR
        double ei_path   = ei+0.3;
        double w1i       = this.DW*ei_path*ai;             //Wall 1 Volume
        double w2i       = this.DW*ei_path*ai;             //Wall 2 Volume
        double w3i       = this.DW*ei_path*(bi+this.DW*2); //Wall 3 Volume
        double w4i       = ei_path*this.DW*(bi+this.DW*2);    //Wall 4 Volume
        double fbi       = ci*di*this.DB;                     //Bottom slab
        double fsi       = ci*di*this.DS;                     //Superior slab


        //Total volumes
        double vl        = w1+w2+w3+w4+fb+fs;  //Superior
        // Continuing the example, vl = 0.26 + 0.26 + 0.416 + 0.416 + 0.336 + 0.224 = 1.912 m³.
        double vti       = w1i+w2i+w3i+w4i+fbi+fsi;  //Inferior

        // Logs the wall thickness and each upper volume at debug level.
        Log.d("RRESULT", "Wall width (m): "+this.DW);
        Log.d("RRESULT", "Volume of Wall 1: "+w1);
        Log.d("RRESULT", "Volume of Wall 2: "+w2);
        Log.d("RRESULT", "Volume of Wall 3: "+w3);
        Log.d("RRESULT", "Volume of Wall 4: "+w4);
        Log.d("RRESULT", "Volume of Superior slab: "+fs);
        Log.d("RRESULT", "Volume of Bottom Slab: "+fb);

        //Kilograms of steel and cement are estimated per cubic metre
        //and all other materials are measured in the agricultural tin (18L)
        //Superior reservoir
        double quantity_steel           = 80 * vl;
        // Steel is 80 kg per cubic metre of concrete, so 1.912 m³ gives 152.96 kg.
        double quantity_steel_inferior  = 80 * vti;

        // For 1.912 m³, cement is 1.912 × 317 / 50 ≈ 12.1, shown as 12 bags. Sand is ≈ 66.2 tins,
        // shown as 66. Rock is ≈ 61.5, shown as 62. Water is ≈ 19.5, shown as 20.
        double quantity_cement          = vl * 317.0 / 50.0;
        double quantity_sand            = vl * 623.0 / 18.0;
        double quantity_rock            = vl * 579.0 / 18.0;
        double quantity_water           = vl * 184.0 / 18.0;

        //Inferior reservoir values
        double quantity_cementi         = 317.0 * vti / 50.0;
        double quantity_sandi           = vti * 623.0 / 18.0;
        double quantity_rocki           = vti * 579.0 / 18.0;
        // quantity_waterl is the lower tank's water in litres, and quantity_waterlc is the same
        // amount in tins, matching the values shown inline for the upper table.
        double quantity_waterl          = vti * 184.0;
        double quantity_waterlc         = vti * 184.0 / 18.0;

        //CONCRETE
        qqi1.setText(String.format(Locale.US, "%.2f", vl) + " m³");    //SHOW IN M³
        //STEEL
        qqi2.setText(String.format(Locale.US, "%.2f", quantity_steel) + " kg");
        //CEMENT
        qqi3.setText(String.format(Locale.US, "%.0f", quantity_cement) + " saco(s) de 50kg");
        //SAND
        qqi4.setText(String.format(Locale.US, "%.0f", quantity_sand) + " latas ("+String.format(Locale.US, "%.1f", (623 * vl / 1000)) + " m³)");
        //ROCK
        qqi5.setText(String.format(Locale.US, "%.0f", quantity_rock) + " latas ("+String.format(Locale.US, "%.1f", (579 * vl / 1000)) + " m³)");
        //WATER
        qqi6.setText(String.format(Locale.US, "%.0f", quantity_water) + " latas ("+String.format(Locale.US, "%.0f", (184 * vl)) + " l)");

        //Set visibility and values of inferior square
        View inferior_square = findViewById(R.id.arrl_qtd_inferior);
        // The lower table is shown only when sizing found a lower tank. Otherwise its rows keep
        // their earlier text, and its visibility is left as it was.
        if(it_has_inferior_reservoir){
            inferior_square.setVisibility(View.VISIBLE);
            //CONCRETE
            qqiinf1.setText(String.format(Locale.US, "%.2f", vti) + " m³");    //SHOW IN M³
            //STEEL
            qqiinf2.setText(String.format(Locale.US, "%.2f", quantity_steel_inferior) + " kg");
            //CEMENT
            qqiinf3.setText(String.format(Locale.US, "%.0f", quantity_cementi) + " saco(s) de 50kg");
            //SAND
            qqiinf4.setText(String.format(Locale.US, "%.0f", quantity_sandi) + " latas ("+String.format(Locale.US, "%.1f", (vti * 623.0 / 1000.0)) + " m³)");
            //ROCK
            qqiinf5.setText(String.format(Locale.US, "%.0f", quantity_rocki) + " latas ("+String.format(Locale.US, "%.1f", (vti * 579.0 / 1000.0)) + " m³)");
            //WATER
            qqiinf6.setText(String.format(Locale.US, "%.0f", quantity_waterlc) + " latas ("+String.format(Locale.US, "%.0f", quantity_waterl) + " l)");
        }
    }
}
