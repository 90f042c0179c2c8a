package solvelor.meureservatrio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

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
import java.util.Map;

/**
 * One activity instance owns all lookup tables and the last computed design, so every handler
 * below reads and writes the same fields.
 */
public class FossaResultActivity extends AppCompatActivity {


    /**
     * Per building type, index 0 is the unit sewage contribution C and index 1 is the fresh sludge
     * contribution LF; designFossa reads both, and the report shows them in litres per day.
     */
    private HashMap<String, ArrayList<Double>> WASTEWATER_CONTRIBUTION = new HashMap <>();
    /**
     * Capacity in litres of each precast model, keyed by the same display name used in
     * FOSSAS_DIMENSIONS; designFossa picks the smallest capacity that is not below V.
     */
    private HashMap<String, Double> FOSSAS = new HashMap <>();
    /**
     * A, B and C values of each precast model, in that order; designFossa prints them with an "m"
     * suffix.
     */
    private HashMap<String, ArrayList<Double>> FOSSAS_DIMENSIONS = new HashMap <>();
    /**
     * Label for what N counts for each building type (people, guests, daily meals, seats or
     * toilets); the keys are the same strings as in WASTEWATER_CONTRIBUTION.
     */
    private HashMap <String, String> TYPE_OF_DATA = new HashMap<>();
    /**
     * Keys "1" to "5" are cleaning-interval buckets in whole years, and each list holds three K
     * values indexed by the temperature code. The code is 0 for below 10ºC, 1 for 10ºC to 20ºC and
     * 2 for above 20ºC, matching the text designFossa builds.
     */
    private HashMap<String, ArrayList<Integer>> Ks = new HashMap<>();

    /**
     * Cleaning interval in years with one decimal, set by loadIntervalData before any sizing; it
     * selects the K bucket and appears in months in the report.
     */
    private double YEARS_WITHOUT_CLEANING; // 1 ano padrão

    /**
     * Intent inputs kept after sizing so saveIt can store them with the project.
     */
    String selected_building_type;
    Double quantity;
    Integer temp;


    /**
     * A of the last design, rounded to two decimals; designConcreteFossa compares an incoming A
     * with it to tell an edited A from an edited D.
     */
    private double last_value_a = -1, last_value_d = -1;
    /**
     * Copy of the last fresh rectangular design, returned unchanged when an edited D leaves no
     * room for C.
     */
    private double [] original_values = new double[4];

    /**
     * HTML with MathJax math delimiters, built by setDetailedReport and loaded into the MathView
     * again each time showReport opens it.
     */
    private String REPORT;

    /**
     * Client spinner of the save dialog. saveIt assigns it and refreshClientList refills it, so
     * refreshClientList only works after saveIt has run.
     */
    private Spinner spinner_groups;

    FirebaseDatabase firebaseDatabase;
    /**
     * Value that addCounting writes to identifiers/<device id>/fossa; getCountingOnline sets it
     * first.
     */
    Integer C_FOSSA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fossa_result_layout);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adview_rec);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The anonymous sign-in is not awaited; the database read starts at once on its own
        // thread.
        FirebaseAuth.getInstance().signInAnonymously();
        firebaseDatabase = FirebaseDatabase.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                getCountingOnline();
            }
        }).start();


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Fossas sépticas");

        // These loaders must run before loadSizingData, because designFossa reads
        // YEARS_WITHOUT_CLEANING, Ks, WASTEWATER_CONTRIBUTION and both precast maps. Reordering
        // them would size the tank against empty maps or the unset interval of 0.0.
        loadIntervalData();
        loadKs();

        loadWaterConsumptionData();
        loadTypeOfData();
        loadReservoirs();

        loadSizingData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.reservoir_result, menu);
        return true;
    }

    /**
     * Home goes back, share first checks storage permissions, and save opens the project dialog;
     * any other item returns false so the framework handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.rr_share) {
            // Get permissions
            getPermissions();
            return true;
        } else if (item.getItemId() == R.id.rr_save) {
            saveIt();
            return true;
        }
        return false;
    }

    /**
     * For example, a 1.5-year interval with temperature code 2 falls in bucket "2" at index 2,
     * giving K = 97.
     */
    public void loadKs() {
        Ks.put("1", new ArrayList<Integer>(Arrays.asList(94, 65, 57)));
        Ks.put("2", new ArrayList<Integer>(Arrays.asList(134, 105, 97)));
        Ks.put("3", new ArrayList<Integer>(Arrays.asList(174, 145, 137)));
        Ks.put("4", new ArrayList<Integer>(Arrays.asList(214, 185, 177)));
        Ks.put("5", new ArrayList<Integer>(Arrays.asList(254, 225, 217)));
    }

    /**
     * Both maps must use exactly the same key strings, because designFossa looks up the dimensions
     * by the name it picked from FOSSAS.
     */
    public void loadReservoirs() {
        // A, B, C
        FOSSAS_DIMENSIONS.put("FOSSA SÉPTICA PRÉ-MOLDADA - CAP.: 10000L", new ArrayList<Double>(Arrays.asList(2.62, 1.33, 0.60)));
        FOSSAS_DIMENSIONS.put("FOSSA SÉPTICA PRÉ-MOLDADA - CAP.: 5500L", new ArrayList<Double>(Arrays.asList(2.36, 1.92, 0.60)));
        FOSSAS_DIMENSIONS.put("FOSSA SÉPTICA PRÉ-MOLDADA - CAP.: 3000L", new ArrayList<Double>(Arrays.asList(1.61, 2.01, 0.60)));
        FOSSAS_DIMENSIONS.put("FOSSA SÉPTICA PRÉ-MOLDADA - CAP.: 1800L", new ArrayList<Double>(Arrays.asList(1.61, 2.33, 0.60)));

        FOSSAS.put("FOSSA SÉPTICA PRÉ-MOLDADA - CAP.: 10000L", 10000.0);
        FOSSAS.put("FOSSA SÉPTICA PRÉ-MOLDADA - CAP.: 5500L", 5500.0);
        FOSSAS.put("FOSSA SÉPTICA PRÉ-MOLDADA - CAP.: 3000L", 3000.0);
        FOSSAS.put("FOSSA SÉPTICA PRÉ-MOLDADA - CAP.: 1800L", 1800.0);
    }

    public void loadTypeOfData() {
        // Residencias
        TYPE_OF_DATA.put("Residências - padrão alto", "quantidade de pessoas");
        TYPE_OF_DATA.put("Residências - padrão médio", "quantidade de pessoas");
        TYPE_OF_DATA.put("Residências - padrão baixo", "quantidade de pessoas");
        TYPE_OF_DATA.put("Casas populares ou rurais", "quantidade de pessoas");

        // hoteis
        TYPE_OF_DATA.put("Hoteis (exceto lavanderia e cozinha)", "quantidade de hóspedes");
        TYPE_OF_DATA.put("Alojamentos exclusivos" , "quantidade de pessoas");
        TYPE_OF_DATA.put("Fábricas em geral", "quantidade de pessoas");
        TYPE_OF_DATA.put("Escritórios", "quantidade de pessoas");
        TYPE_OF_DATA.put("Edifícios públicos ou comerciais", "quantidade de pessoas");


        TYPE_OF_DATA.put("Escolas (externatos) e locais de longa permanência", "quantidade de pessoas");

        // Bares
        TYPE_OF_DATA.put("Bares", "quantidade de pessoas");

        TYPE_OF_DATA.put("Restaurantes e similares", "quantidade de refeições diárias");
        TYPE_OF_DATA.put("Cinemas, teatros e locais de curta permanência", "quantidade de lugares");
        TYPE_OF_DATA.put("Sanitários públicos", "quantidade de bacias sanitárias");

    }

    /**
     * For example, "Fábricas em geral" gives C = 70 and LF = 0.3. The building type string sent in
     * the intent must equal one of these keys, or the lookup in designFossa returns null and the
     * chained get throws.
     */
    public void loadWaterConsumptionData() {
        WASTEWATER_CONTRIBUTION.put("Residências - padrão alto", new ArrayList<Double>(Arrays.asList(160.0, 1.0)));
        WASTEWATER_CONTRIBUTION.put("Residências - padrão médio", new ArrayList<Double>(Arrays.asList(130.0, 1.0)));
        WASTEWATER_CONTRIBUTION.put("Residências - padrão baixo", new ArrayList<Double>(Arrays.asList(100.0, 1.0)));
        WASTEWATER_CONTRIBUTION.put("Casas populares ou rurais", new ArrayList<Double>(Arrays.asList(100.0, 1.0)));

        // hoteis
        WASTEWATER_CONTRIBUTION.put("Hoteis (exceto lavanderia e cozinha)", new ArrayList<Double>(Arrays.asList(100.0, 1.0)));
        WASTEWATER_CONTRIBUTION.put("Alojamentos exclusivos", new ArrayList<Double>(Arrays.asList(80.0, 1.0)));
        WASTEWATER_CONTRIBUTION.put("Fábricas em geral", new ArrayList<Double>(Arrays.asList(70.0, 0.3)));
        WASTEWATER_CONTRIBUTION.put("Escritórios", new ArrayList<Double>(Arrays.asList(50.0, 0.2)));
        WASTEWATER_CONTRIBUTION.put("Edifícios públicos ou comerciais", new ArrayList<Double>(Arrays.asList(50.0, 0.2)));
        WASTEWATER_CONTRIBUTION.put("Escolas (externatos) e locais de longa permanência", new ArrayList<Double>(Arrays.asList(50.0, 0.2)));

        // bares
        WASTEWATER_CONTRIBUTION.put("Bares", new ArrayList<Double>(Arrays.asList(6.0, 0.1)));
        WASTEWATER_CONTRIBUTION.put("Restaurantes e similares", new ArrayList<Double>(Arrays.asList(25.0, 0.1)));

        WASTEWATER_CONTRIBUTION.put("Cinemas, teatros e locais de curta permanência", new ArrayList<Double>(Arrays.asList(2.0, 0.02)));
        WASTEWATER_CONTRIBUTION.put("Sanitários públicos", new ArrayList<Double>(Arrays.asList(480.0, 4.0)));

    }

    /**
     * Reads a serialized map from the file FOSSA in the private SETTINGS directory; its "interval"
     * entry holds months and is turned into years rounded to one decimal. For example, 18 gives
     * 1.5, and 8 gives 0.666…, which becomes 0.7. A missing file, a missing entry or any read or
     * cast failure leaves the interval at 1.0.
     */
    public void loadIntervalData() {
        File settings_file = new File(getDir("SETTINGS", Context.MODE_PRIVATE), "FOSSA");
        if (!settings_file.exists()) {
            YEARS_WITHOUT_CLEANING = 1.0;
        } else {
            FileInputStream fileInputStream;
            ObjectInputStream objectInputStream;
            try {
                fileInputStream = new FileInputStream(settings_file);
                objectInputStream = new ObjectInputStream(fileInputStream);
                HashMap <String, Object> data = (HashMap<String, Object>) objectInputStream.readObject();
                Integer interval_months = (Integer) data.get("interval");

                if (interval_months == null) {
                    YEARS_WITHOUT_CLEANING = 1.0;
                } else {
                    // Interval is stored in months
                    YEARS_WITHOUT_CLEANING = Double.parseDouble(String.format(Locale.US, "%.1f", ((double) interval_months) / 12.0));
                }
                objectInputStream.close();
                fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                YEARS_WITHOUT_CLEANING = 1.0;
            }
        }
    }

    /**
     * Reads the three intent extras with the defaults "", -1.0 and -1 and sizes at once. The type
     * must be a key of WASTEWATER_CONTRIBUTION and temp must be 0 to 2, or the lookups in
     * designFossa fail.
     */
    public void loadSizingData() {
        Bundle bundle = getIntent().getExtras();
        selected_building_type = bundle.getString("selected_building_type", "");
        quantity = bundle.getDouble("quantity", -1.0);
        temp = bundle.getInt("temp", -1);

        designFossa(selected_building_type, quantity, temp);
    }

    /**
     * Rounds the interval up to whole years, capped at 5, to choose the bucket, then indexes that
     * bucket's list by the temperature code. For example, 0.7 gives "1", 2.0 gives "2", 2.1 gives
     * "3" and 7.0 gives "5". A temperature outside 0 to 2 makes the list lookup throw.
     */
    public int getLodoAccumulationCoefficient(double time_to_clean, int temperature) {
        int index = 5;
        if (time_to_clean <= 1.0) {
            index = 1;
        } else if (1.0 < time_to_clean && time_to_clean <= 2.0) {
            index = 2;
        } else if (2.0 < time_to_clean && time_to_clean <= 3.0) {
            index = 3;
        } else if (3.0 < time_to_clean && time_to_clean <= 4.0) {
            index = 4;
        } else if (4.0 < time_to_clean && time_to_clean < 5.0) {
            index = 5;
        } else if (time_to_clean == 5.0) {
            index = 5;
        } else if (time_to_clean > 5.0) {
            index = 5;
        }
        Log.d("FRACT", time_to_clean + "");

        return (int) Ks.get(index + "").get(temperature);
    }

    /**
     * Rounds to one decimal place, not to a multiple of five: 2.345 × 10 = 23.45, Math.round gives
     * 23, and the result is 2.3.
     */
    public double arredToFive(double cont) {
        double triber = Math.pow(10.0, 1.0);
        cont = Math.round(cont * triber);
        return cont / triber;
    }

    // [A, B, C, D]
    public double [] designConcreteFossa(double a, double b, double c, double d, long volume, double add, boolean circular, boolean isChanged, String last_edited) {
        // Returns [A, B, C, D] for a volume in litres. An A of -1 means no value was given and
        // becomes 1.1, the starting width of a fresh design. With isChanged true, the A argument
        // is compared with last_value_a to decide whether A or D was edited. C is always clamped
        // to a range chosen by volume, and D is C + 0.15 + add/1000; callers pass 100, so D sits
        // 0.25 above C. B is D/3 except on the rectangular edited-D path, which returns the B it
        // was given.
        if (a == -1.0) a = 1.1;
        double [] dimensions = new double[4];
        // Litres become cubic metres, e.g. 2085 becomes 2.085.
        Double volMet3 = volume / 1000.0;
        Log.d("FRACT", "IsCircular=" + circular);

        // C range by volume: up to 6 m³ uses 1.2 to 2.2, over 6 up to 10 m³ uses 1.5 to 2.5, and
        // anything larger uses 1.8 to 2.8; e.g. 2.085 m³ uses 1.2 to 2.2.
        double C_min, C_max;
        if (volMet3 <= 6.0) {
            C_min = 1.2;
            C_max = 2.2;
        } else if (volMet3 > 6.0 && volMet3 <= 10) {
            C_min = 1.5;
            C_max = 2.5;
        } else {
            C_min = 1.8;
            C_max = 2.8;
        }

        if (circular) {
            if (isChanged) {
                Log.d("FRACT", "It was changed");
                // A OR D WERE CHANGED
                if (a != last_value_a) {
                    // A is different from last A, so A was edited
                    Log.d("FRACT", "A is different from last A");
                    // With A edited, the height follows from the cylinder volume V = πA²C/4 and is
                    // then clamped, so an A that is too narrow or too wide pushes C to a limit.
                    double Cn = volMet3 / ((Math.PI * (a * a)) / 4.0);
                    if (Cn > C_max) {
                        Cn = C_max;
                    } else if (Cn < C_min) {
                        Cn = C_min;
                    }
                    c = Cn;
                    d = Cn + 0.15000000000000002 + add / 1000.0;
                } else {
                    // A was equal to last_value so D was changed
                    Log.d("FRACT", "A is NOT different from last A");
                    // With D edited, the candidate C is D minus the 0.15 and add/1000 margins. A
                    // negative result shows a toast and returns original_values, so the caller
                    // shows the last fresh rectangular design instead.
                    double temp_c = d - 0.15000000000000002 - add / 1000.0;
                    if (temp_c < 0.0) {
                        Toast.makeText(this, "Por favor, insira uma dimensão D maior.", Toast.LENGTH_SHORT).show();
                        return original_values;
                    }
                    if (temp_c > C_max) {
                        c = C_max;
                        d = C_max + 0.15000000000000002 + add / 1000.0;
                    } else if (temp_c < C_min) {
                        c = C_min;
                        d = C_min + 0.15000000000000002 + add / 1000.0;
                    } else {
                        c = temp_c;
                    }
                }
                // Once C is fixed, A is recomputed from V = πA²C/4 with a floor of 1.1, so an
                // edited A can come back different whenever C hit a limit.
                double vol = volMet3 * 4.0;
                a = Math.sqrt(vol / (Math.PI * c));
                if (a < 1.1) a = 1.1;
                b = d / 3.0;
            } else {
                Log.d("FRACT", "It WAS NOT changed");
                // A fresh circular design divides the volume by this fixed constant to get C,
                // clamps it, then derives A from the circular area that gives the full volume at
                // that C.
                double Cn = volMet3 / 0.9503317777109126;
                if (Cn > C_max) {
                    Log.d("FRACTCalc", "C > Cmax");
                    Cn = C_max;
                } else if (Cn < C_min) {
                    Cn = C_min;
                    Log.d("FRACTCalc", "C < Cmin");
                }
                c = Cn;
                a = Math.sqrt(volMet3 / ((Math.PI * Cn) / 4.0));
                d = Cn + 0.15000000000000002 + add / 1000.0;
                b = d / 3.0;
                Log.d("FRACTCircular:", "OnCircleA: " + a);
                Log.d("FRACTCircular:", "OnCircleB: " + b);
                Log.d("FRACTCircular:", "OnCircleC: " + Cn);
                Log.d("FRACTCircular:", "OnCircleD: " + d);
            }

            dimensions[0] = a;
            dimensions[1] = b;
            dimensions[2] = c;
            dimensions[3] = d;

        } else {
            if (isChanged) {
                Log.d("FRACT", "It WAS changed");

                double cl_temp;
                double sqr;
                double a2 = 0.80;
                double c3;
                double e = 0.15000000000000002;
                // A OR D WERE CHANGED, THEN C TOO

                if (a != last_value_a) {
                    // A3 IS DIFFERENT FROM THE LAST A2, THEN A2 CHANGED
                    Log.d("FRACT", "A is different from last A");
                    // Rectangular tank with A edited: C = V/A² is clamped, then A is recomputed as
                    // √(V/C) with a floor of 0.8. For 2.085 m³, A = 1.0 gives C = 2.085, and A
                    // stays 1.0 with D = 2.335 and B ≈ 0.778. A = 0.9 gives 2.574, clamped to 2.2,
                    // so A becomes √(2.085/2.2) ≈ 0.97.
                    cl_temp = volMet3 / (a*a);
                    if (cl_temp > C_max) {
                        // THE CALCULATED VALUE IS HIGHER THAN THE MAX, SO C3 IS CLAMPED
                        // AND IT FORCES A3 TO CHANGE
                        cl_temp = C_max;
                    } else if (cl_temp < C_min) {
                        cl_temp = C_min;
                    }
                    sqr = Math.sqrt(volMet3 / cl_temp);
                    if (sqr < 0.8) {
                        a2 = 0.8;
                    } else {
                        a2 = sqr;
                    }
                    c3 = cl_temp;
                    // THIS CASE THAN IS THE ONLY CASE THAT B3 CHNAGES BECAUSE A HAS CHANGED
                    d = cl_temp + e + (add / 1000.0);
                    b = d / 3.0;

                } else {

                    // A3 = A3, THE ONLY THAN THAT CAN HAVE CHANGED IS D3, SO D WILL BE
                    // CONTROLLED BUT THIS D WILL FORCE C3 TO CHANGE AND A2 TOO

                    double temp_d = add / 1000.0;
                    // Rectangular tank with D edited: C is D less the margins, clamped, and D is
                    // rebuilt from the clamped C so that it also snaps into range. A is then
                    // recomputed with a floor of 0.8, and the incoming B is kept.
                    double temp = d - e - temp_d;
                    // A D smaller than the margins leaves no room for C; the toast asks for a
                    // larger D and the last fresh rectangular design is returned.
                    if (temp < 0.0) {
                        Toast.makeText(this, "Por favor, insira uma dimensão D maior.", Toast.LENGTH_SHORT).show();
                        return original_values;
                    }

                    if (temp > C_max) {
                        c3 = C_max;
                    } else if (temp < C_min) {
                        c3 = C_min;
                    } else {
                        c3 = temp;
                    }
                    d = c3 + e + temp_d;
                    sqr = Math.sqrt(volMet3 / c3);
                    if (sqr < 0.8) {
                        a2 = 0.8;
                    } else {
                        a2 = sqr;
                    }
                }

                dimensions[0] = a2;
                dimensions[1] = b;
                dimensions[2] = c3;
                dimensions[3] = d;
            } else {
                double e = 0.15000000000000002;
                double cl_temp;
                // Fresh rectangular design: with A = 1.1 and 2.085 m³, C = 2.085/1.21 ≈ 1.723,
                // which is in range, so A = √(2.085/1.723) = 1.1, D ≈ 1.973 and B ≈ 0.658. When
                // clamping moves C, A changes so that A²C still equals the volume.
                double calc = volMet3 / (a * a);
                if (calc > C_max) {
                    cl_temp = C_max;
                } else if (calc < C_min) {
                    cl_temp = C_min;
                } else {
                    cl_temp = calc;
                }
                c = cl_temp;
                double a2 = Math.sqrt(volMet3 / c);
                b = (c + e + add / 1000.0) / 3.0;
                d = (c + e + add / 1000.0);
                Log.d("FRACTREC", a2 + "");
                Log.d("FRACTREC", b + "");
                Log.d("FRACTREC", c + "");
                Log.d("FRACTREC", d + "");
                dimensions[0] = a2;
                dimensions[1] = b;
                dimensions[2] = c;
                dimensions[3] = d;
                // Only this branch writes original_values, so the fallback used on an invalid D is
                // the last fresh rectangular result, whichever shape is checked.
                original_values[0] = dimensions[0];
                original_values[1] = dimensions[1];
                original_values[2] = dimensions[2];
                original_values[3] = dimensions[3];
            }
        }

        return dimensions;
    }

    /**
     * Computes V = N(C·T + K·LF) + 1000 litres, fills the summary views, shows a precast model
     * when V ≤ 10000, fills the concrete dimension fields and builds the report. Example:
     * high-standard residence, N = 5, 1-year interval, code 2. C·N = 800 gives T = 1, K = 57, and
     * V = 5(160 + 57) + 1000 = 2085 litres, so the 3000 L model is shown.
     */
    public void designFossa(String type_of_area, double N, int temp) {
        // Elements
        final TextView tv_fossa = findViewById(R.id.frl_tv_fossa);
        final TextView tv_volume  = findViewById(R.id.frl_tv_volume);
        TextView tv_type_res = findViewById(R.id.frl_tv_type_residence);
        TextView tv_pop       = findViewById(R.id.frl_tv_population);
        TextView tv_contrb    = findViewById(R.id.frl_tv_contribution);
        TextView tv_interval  = findViewById(R.id.frl_tv_interval);
        final EditText tvc_a = findViewById(R.id.frl_tvc_a);
        final EditText tvc_b = findViewById(R.id.frl_tvc_b);
        final EditText tvc_c = findViewById(R.id.frl_tvc_c);
        final EditText tvc_d = findViewById(R.id.frl_tvc_d);
        final RadioButton circular = findViewById(R.id.frl_circular);
        RadioButton rectangle =findViewById(R.id.frl_rectangle);
        // A one-element array so the anonymous listeners can change the flag; it marks text set by
        // code rather than by the user.
        final Boolean [] MachineEdition = new Boolean[1];
        TextView tv_a = findViewById(R.id.frl_tv_a);
        TextView tv_b = findViewById(R.id.frl_tv_b);
        TextView tv_c = findViewById(R.id.frl_tv_c);

        // Getting the data by its residence or building type
        double C = WASTEWATER_CONTRIBUTION.get(type_of_area).get(0);
        double LF = WASTEWATER_CONTRIBUTION.get(type_of_area).get(1);

        // Getting detention days, based on C and volume, and the K (lodo acumulation) coefficient
        double T = getDetentionDays(C * N);
        int K = getLodoAccumulationCoefficient(YEARS_WITHOUT_CLEANING, temp);

        // Calculating useful total volume (V), in liters
        final Long V = Math.round(N * (C * T + K * LF) + 1000);


        // Toggling the shape redraws all four fields with a fresh design of the same V for the
        // shape now checked.
        circular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                double [] dimensions = designConcreteFossa(-1, -1, -1, -1, V, 100, circular.isChecked(), false, "");
                last_value_a = Double.valueOf(String.format(Locale.US, "%.2f", dimensions[3]));
                last_value_a = Double.valueOf(String.format(Locale.US, "%.2f", dimensions[0]));
                MachineEdition[0] = true;
                tvc_a.setText(String.format(Locale.US, "%.2f", dimensions[0]));
                tvc_b.setText(String.format(Locale.US, "%.2f", dimensions[1]));
                tvc_c.setText(String.format(Locale.US, "%.2f", dimensions[2]));
                MachineEdition[0] = true;
                tvc_d.setText(String.format(Locale.US, "%.2f", dimensions[3]));
            }
        });

        rectangle.setChecked(true);

        Log.d("FRACT", "N:" + N);
        Log.d("FRACT", "C:" + C);
        Log.d("FRACT", "T:" + T);
        Log.d("FRACT", "K:" + K);
        Log.d("FRACT", "LF:" + LF);

        tv_contrb.setText(C + " l/dia");
        tv_type_res.setText(type_of_area);
        tv_pop.setText(N + "");
        tv_volume.setText(V + " l");
        tv_interval.setText(YEARS_WITHOUT_CLEANING + " ano(s)");

        // HashMap key order is unspecified, but that does not change the result, because the
        // capacities are distinct and the smallest fitting one wins.
        ArrayList <String> fossas_nomes = new ArrayList<>(FOSSAS.keySet());

        // The largest model holds 10000 L, so any V in this branch fits at least one model and
        // closerFossa is never "-" at the lookups below; a larger V shows no precast model.
        if (V <= 10000L) {
            String closerFossa = "-";
            double diff = 0;

            for (int i = 0; i < fossas_nomes.size(); ++i) {
                double difCalc = FOSSAS.get(fossas_nomes.get(i)) - V;



                // A negative difference means the model is smaller than V.
                if (difCalc < 0.0) {
                    continue;
                } else {
                    // First reservoir that fits
                    if (closerFossa.equals("-")) {
                        closerFossa = fossas_nomes.get(i);
                        diff = difCalc;
                    } else {
                        if (difCalc < diff) {
                            // Forcing the reservoir to be the closer to the V
                            closerFossa = fossas_nomes.get(i);
                            diff = difCalc;
                        }
                    }

                }
            }
            double a = FOSSAS_DIMENSIONS.get(closerFossa).get(0);
            double b = FOSSAS_DIMENSIONS.get(closerFossa).get(1);
            double c = FOSSAS_DIMENSIONS.get(closerFossa).get(2);

            tv_a.setText("A = " + a + "m");
            tv_b.setText("B = " + b + "m");
            tv_c.setText("C = " + c + "m");

            tv_fossa.setText(closerFossa);
        }

        // The initial fields come from a fresh design for whichever shape is checked now.
        // Formatting with Locale.US keeps a dot, so the text can be parsed back with
        // Double.valueOf.
        double [] dimensions = designConcreteFossa(-1, -1, -1, -1, V, 100, circular.isChecked(), false, "");
        last_value_a = Double.valueOf(String.format(Locale.US, "%.2f", dimensions[3]));
        last_value_a = Double.valueOf(String.format(Locale.US, "%.2f", dimensions[0]));
        MachineEdition[0] = false;
        tvc_a.setText(String.format(Locale.US, "%.2f", dimensions[0]));
        tvc_b.setText(String.format(Locale.US, "%.2f", dimensions[1]));
        tvc_c.setText(String.format(Locale.US, "%.2f", dimensions[2]));
        tvc_d.setText(String.format(Locale.US, "%.2f", dimensions[3]));

        final Boolean [] tt = {false};
        TextWatcher textWatcherA2 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String a2_ = ((tvc_a.getText()) + "");
                String b2_ = ((tvc_b.getText()) + "");
                String c2_ = ((tvc_c.getText()) + "");
                String d2_ = ((tvc_d.getText()) + "");
                if (MachineEdition[0] || tt[0] == true) {
                    MachineEdition[0] = false;
                    return;
                }
                if (a2_.equals("") || b2_.equals("") || c2_.equals("") || d2_.equals("")) {
                    Toast.makeText(FossaResultActivity.this, "Por favor, preencha todos os campos.", Toast.LENGTH_SHORT).show();
                    return;
                }

                double a2 = Double.valueOf(a2_);
                double b2 = Double.valueOf(b2_);
                double c2 = Double.valueOf(c2_);
                double d2 = Double.valueOf(d2_);

                double [] dimensions = designConcreteFossa(a2, b2, c2, d2, V, 100, circular.isChecked(), true, "");

                last_value_a = Double.valueOf(String.format(Locale.US, "%.2f", dimensions[3]));
                last_value_a = Double.valueOf(String.format(Locale.US, "%.2f", dimensions[0]));
                MachineEdition[0] = true;
                tt[0] = true;
                tvc_a.removeTextChangedListener(this);
                tvc_a.setText(String.format(Locale.US, "%.2f", dimensions[0]));
                tvc_b.setText(String.format(Locale.US, "%.2f", dimensions[1]));
                tvc_c.setText(String.format(Locale.US, "%.2f", dimensions[2]));
                tvc_d.setText(String.format(Locale.US, "%.2f",  dimensions[3]));
                tt[0] = false;
                tvc_a.addTextChangedListener(this);
                MachineEdition[0] = false;
            }
        };

        TextWatcher textWatcherA3 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String a3_ = (tvc_a.getText()) + "";
                String b3_ = (tvc_b.getText()) + "";
                String c3_ = (tvc_c.getText()) + "";
                String d3_ = (tvc_d.getText()) + "";
                if (MachineEdition[0]|| tt[0] == true) {
                    MachineEdition[0] = false;
                    return;
                }

                if (a3_.equals("") || b3_.equals("") || c3_.equals("") || d3_.equals("")) {
                    Toast.makeText(FossaResultActivity.this, "Por favor, preencha todos os campos.", Toast.LENGTH_SHORT).show();
                    return;
                }

                double a3 = Double.valueOf(a3_);
                double b3 = Double.valueOf(b3_);
                double c3 = Double.valueOf(c3_);
                double d3 = Double.valueOf(d3_);

                double [] dimensions = designConcreteFossa(a3, b3, c3, d3, V, 100, circular.isChecked(), true, "");
                Log.d("FRACTV", "New a" + dimensions[0]);
                Log.d("FRACTV", "New b" + dimensions[1]);
                Log.d("FRACTV", "New c" + dimensions[2]);
                Log.d("FRACTV", "New d" + dimensions[3]);
                last_value_a = Double.valueOf(String.format(Locale.US, "%.2f", dimensions[3]));
                last_value_a = Double.valueOf(String.format(Locale.US, "%.2f", dimensions[0]));
                MachineEdition[0] = true;
                tt[0] = true;
                tvc_d.setText(String.format(Locale.US, "%.2f", dimensions[3]));
                tvc_a.setText(String.format(Locale.US, "%.2f", dimensions[0]));
                tt[0] = false;
                tvc_b.setText(String.format(Locale.US, "%.2f", dimensions[1]));
                tvc_c.setText(String.format(Locale.US, "%.2f", dimensions[2]));
                MachineEdition[0] = false;
            }
        };

        // Removing the key listeners stops keyboard input into the four fields, so their text
        // changes only from code.
        tvc_a.setKeyListener(null);
        tvc_b.setKeyListener(null);
        tvc_c.setKeyListener(null);
        tvc_d.setKeyListener(null);

        String tempText;
        // Maps the temperature code to report text: 2 is above 20ºC, 1 is 10ºC to 20ºC, and any
        // other value reads as below 10ºC.
        if (temp == 2) {
            tempText = "maior que 20ºC";
        } else if (temp == 1) {
            tempText = "entre 10ºC e 20ºC";
        } else {
            tempText = "menor que 10ºC";
        }

        setDetailedReport(type_of_area, C, N, T, K, LF, tempText, V);
    }

    /**
     * Builds REPORT and loads it into the MathView; each doubled backslash in the source becomes a
     * single one, so \( and \) mark inline math. The interval is shown in months as years × 12,
     * e.g. 1.5 becomes 18.0.
     */
    public void setDetailedReport(String type_of_area, Double C, Double N, Double T, int K, Double LF, String temperature, Long V) {

        MathView report = findViewById(R.id.frl_report);

        String script = "MathJax.Hub.Config({\n" +
                "  CommonHTML: { linebreaks: { automatic: true } },\n" +
                "  \"HTML-CSS\": { linebreaks: { automatic: true } },\n" +
                "         SVG: { linebreaks: { automatic: true } }\n" +
                "});";

        // MathJax is set to break lines automatically before the text is loaded, so long formulas
        // wrap to the view's width.
        report.config(script);

        REPORT = "<p>Segundo a NBR 7229, para " + type_of_area + " tem-se uma contribuição de esgoto unitária \\(C = " + C + " l/dia\\). </p>" +
                "<p>Para o mesmo tipo de edificação, a Norma especifica uma contribuição de Lodo Fresco \\(L_f = " + LF + " l/dia \\).<p>" +
                "<p>O empreendimento em questão tem uma População ou quantidade de contribuições unitárias (\\(N = " +
                N + ")\\).<p>" +
                "<p>A partir de tais informações  pode-se obter, a partir da Tabela 2 da Norma, o período de detenção dos despejos, sendo o mesmo igual a \\(T = " +
                T + " dia \\).</p>" +
                "<p>O local de instalação da fossa possui uma temperatura ambiente média " + temperature + ". O intervalo entre limpezas da fossa é de " +
                YEARS_WITHOUT_CLEANING * 12.0 + " meses.</p>" +
                "<p>A partir dessas informações, pode-se obter, a partir da Tabela 3 da Norma, o valor da taxa de acumulação total de lodo(\\(K\\)), sendo a mesma igual a \\(K = " +
                K + "\\).</p>" +
                "<p>Com os valores obtidos acima, pode-se calcular o volume útil total (\\(V_{total}\\)) da fossa:</p>" +
                "<p>\\(V_{total} = 1000 + N(CT + KL_f) = 1000 + " + N +  "(" + C + "\\times" + T + " + " + K + "\\times" + LF + ") = "+ V + "l \\)" +"</p>";

        report.setText(REPORT);
    }

    /**
     * Toggles the report. Hiding clears its text and flips the arrow down. Showing reloads REPORT,
     * keeps the view invisible behind a progress bar for 2000 ms, flips the arrow up, and scrolls
     * to the bottom after 200 ms.
     */
    public void showReport(View view) {
        final MathView report = findViewById(R.id.frl_report);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {

            }
        });


        String script = "MathJax.Hub.Config({\n" +
                "  CommonHTML: { linebreaks: { automatic: true } },\n" +
                "  \"HTML-CSS\": { linebreaks: { automatic: true } },\n" +
                "         SVG: { linebreaks: { automatic: true } }\n" +
                "});";

        report.config(script);

        ImageView arrow = findViewById(R.id.frl_arrow);
        final ScrollView scrollview = findViewById(R.id.frl_scrollview);

        if (report.getVisibility() == View.VISIBLE) {
            arrow.setImageResource(android.R.drawable.arrow_down_float);
            report.setVisibility(View.GONE);
            report.setText("");
        } else {
            final View pb = findViewById(R.id.pb);
            pb.setVisibility(View.VISIBLE);
            // The text is set while the view is invisible; the delayed runnable below reveals it
            // and hides the progress bar.
            report.setText(REPORT);
            report.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                    report.setVisibility(View.VISIBLE);
                }
            }, 2000);
            arrow.setImageResource(android.R.drawable.arrow_up_float);
            scrollview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 200);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 2 matches getPermissions. Only the first result is checked, and it belongs
        // to WRITE_EXTERNAL_STORAGE, the only permission requested.
        if (requestCode == 2) {
            if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED )) {
                getScreenshot();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(FossaResultActivity.this);
                builder.setTitle("Compartilhamento indisponível");
                builder.setMessage("Para utilizar a função de compartilhamento, conceda as permissões de acesso ao aplicativo.");
                builder.setPositiveButton("OK", null);
                builder.show();
            }
        }
    }

    /**
     * Shows a progress dialog, then captures the results layout as a bitmap, stores it and shares
     * it. The bitmap takes the inner layout's full size, not only the part visible on screen.
     */
    public void getScreenshot() {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Processando informações. Por favor, aguarde...");
        pd.setIndeterminate(true);
        pd.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ScrollView view = findViewById(R.id.frl_scrollview);
                final View layout = findViewById(R.id.frl_ll);

                // View.postDelayed runs this runnable on the UI thread after 100 ms. runOnUiThread
                // called from the UI thread runs at once, so the canvas is fully drawn before
                // store runs.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.fullScroll(ScrollView.FOCUS_UP);
                        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
                        final Canvas canvas = new Canvas(bitmap);
                        final Drawable bgDrawable = view.getBackground();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bgDrawable != null) {
                                    bgDrawable.draw(canvas);
                                } else
                                    canvas.drawColor(Color.WHITE);
                                view.draw(canvas);
                            }
                        });

                        // The file name is the current epoch milliseconds plus ".png", so each
                        // capture gets its own file.
                        store(bitmap, new Date().getTime() + ".png");
                        // The progress dialog is dismissed after store returns, whether or not
                        // sharing succeeded.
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
        thread.start();
    }

    /**
     * Writes the PNG to the Screenshots folder on external storage and shares it only after the
     * stream is closed. Any exception is printed, a toast tells the user, and nothing is shared.
     */
    public void store(Bitmap bm, String fileName){
        // Screenshots go to a folder at the external storage root, which needs the write
        // permission that getPermissions requests.
        final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File dir = new File(dirPath);
        if(!dir.exists())
            dir.mkdirs();
        File file = new File(dirPath, fileName);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            shareImage(file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao compartilhar imagem. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareImage(File file){
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            startActivity(Intent.createChooser(intent, "Dimensionamento"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Nenhum aplicativo disponível.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If either storage permission is missing, only write is requested and the answer arrives in
     * onRequestPermissionsResult with code 2; if both are granted, the screenshot starts directly.
     */
    public void getPermissions() {
        if ((ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2
            );
        } else {
            getScreenshot();
        }
    }

    /**
     * Adds an empty group named by the title field to the blueprints map; an empty or duplicate
     * title is rejected with a toast. On success, the dialog switches from the add view back to
     * its main view and the spinner is refilled, unsorted, with a placeholder at position 0.
     */
    public void addGroup(View v, AlertDialog dialog) {
        View container = v.findViewById(R.id.dsr_container);
        View ll_add = v.findViewById(R.id.dsr_ll_add);
        Spinner spinner_groups = v.findViewById(R.id.dsr_spinner_group);

        EditText group_title = v.findViewById(R.id.dsr_group_title);
        String g_title = group_title.getText() + "";
        if (g_title.equals("")) {
            Toast.makeText(FossaResultActivity.this, "Por favor, insira um título para o grupo.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            File blueprints_file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
            Map<String, Object> blueprints = new HashMap<>();
            if (blueprints_file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(blueprints_file);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                blueprints = (Map<String, Object>) objectInputStream.readObject();
                objectInputStream.close();
                fileInputStream.close();
            }
            if (blueprints.containsKey(g_title)) {
                Toast.makeText(FossaResultActivity.this, "Já existe um grupo com esse nome. Por favor, insira um título diferente.",
                        Toast.LENGTH_LONG).show();
                return;
            } else {
                Map<String, Object> new_group = new HashMap<>();
                blueprints.put(g_title, new_group);
                // Saving
                try (FileOutputStream fileOutputStream = new FileOutputStream(blueprints_file + ".tmp");
                     ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                    objectOutputStream.writeObject(blueprints);
                }
                // Writing to blueprints.tmp and renaming it over the real file means a failed
                // write leaves the previous file in place. A failed rename throws into the catch
                // below, so the user sees the failure toast.
                if (!new File(blueprints_file + ".tmp").renameTo(blueprints_file)) {
                    throw new IOException("blueprints not replaced");
                }

                Toast.makeText(FossaResultActivity.this, "Grupo adicionado com sucesso!",
                        Toast.LENGTH_SHORT).show();
                ll_add.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);

                ArrayList<String> groups = new ArrayList<String>(blueprints.keySet());
                groups.add(0, "Selecione um grupo");
                ArrayAdapter<String> adapter = new ArrayAdapter(this,
                        R.layout.spinner_sp_building_type, groups);
                spinner_groups.setAdapter(adapter);

                dialog.setTitle("Salvar projeto");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);


            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(FossaResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the save dialog: a title field, a client spinner filled from the blueprints file, and
     * a link to create a client.
     */
    public void saveIt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FossaResultActivity.this);
        final View v = getLayoutInflater().inflate(R.layout.dialog_save_result, null);

        builder.setView(v);
        builder.setTitle("Salvar projeto");
        builder.setPositiveButton("Salvar", null);
        builder.setNegativeButton("Cancelar", null);
        EditText title = v.findViewById(R.id.dsr_title);

        // The dialog must be shown before getButton is called, because its buttons exist only
        // after show.
        final AlertDialog dialog = builder.create();
        dialog.show();

        final View main_container = v.findViewById(R.id.dsr_container);
        final View adding_container = v.findViewById(R.id.dsr_ll_add);

        final View btm = v.findViewById(R.id.dsr_btm);
        // This hides the save dialog and opens addClient, which shows this same dialog again after
        // a client is added or the add is cancelled.
        btm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                addClient(dialog);
            }
        });

        final EditText titleInput = title;

        // A failure to read the file leaves the map empty, so the spinner holds only the
        // placeholder.
        File blueprints_file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
        Map<String, Object> blueprints = new HashMap<>();

        try {
            if (blueprints_file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(blueprints_file);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                blueprints = (Map<String, Object>) objectInputStream.readObject();
                objectInputStream.close();
                fileInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        spinner_groups = v.findViewById(R.id.dsr_spinner_group);
        ArrayList<String> groups = new ArrayList<String>(blueprints.keySet());
        Collections.sort(groups);
        // The placeholder takes position 0, and the save handler refuses to save while it is
        // selected.
        groups.add(0, "Selecione um cliente");
        ArrayAdapter<String> adapter = new ArrayAdapter(this,
                R.layout.spinner_sp_building_type, groups);
        spinner_groups.setAdapter(adapter);

        // Setting the button's own listener stops the dialog from closing automatically, so
        // validation toasts keep it open; it is dismissed only after a successful save.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The file is reread at click time, so clients added through addClient while
                    // the dialog was open are kept and not overwritten.
                    File blueprints_file = new File(getDir("DATA", MODE_PRIVATE),
                            "blueprints");
                    Map<String, Object> blueprints = new HashMap<>();
                    if (blueprints_file.exists()) {
                        FileInputStream fileInputStream = new FileInputStream(blueprints_file);
                        ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                        blueprints = (Map<String, Object>) objectInputStream.readObject();
                        objectInputStream.close();
                        fileInputStream.close();
                    }

                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
                    // The project key is the current epoch milliseconds as a string.
                    String key = new Date().getTime() + "";
                    // Save project
                    String title = titleInput.getText() + "";
                    if (title.equals("")) {
                        Toast.makeText(FossaResultActivity.this, "Por favor, insira um título do projeto.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Everything is stored as strings; e.g. a quantity of 5.0 becomes "5.0", and a
                    // temp of 2 becomes "2".
                    ArrayList<String> project_info = new ArrayList<String>(
                            Arrays.asList(title,
                                    "fos",
                                    dateFormat.format(new Date().getTime()),
                                    selected_building_type + "",
                                    quantity + "" ,
                                    temp + "")); // title, area, date, type of area, population, temperature
                    // A client must be selected
                    if (spinner_groups.getSelectedItemPosition() == 0) {
                        Toast.makeText(FossaResultActivity.this, "Por favor, selecione um cliente.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Get the selected client name
                    String group_title = spinner_groups.getSelectedItem() + "";

                    // A new map unless the client already has projects
                    Map<String, ArrayList<String>> projects_from_group = new HashMap<>();
                    // An existing client's map is reused, including the "$info" entry from
                    // addClient, so the new project sits beside the earlier ones.
                    if (blueprints.containsKey(group_title)) {
                        projects_from_group = (Map <String, ArrayList<String>>) blueprints.get(group_title);
                    }

                    // Add the project in this group
                    projects_from_group.put(key, project_info);
                    // Update the map
                    blueprints.put(group_title, projects_from_group);

                    // Same write-to-temp-then-rename step as in addGroup; a failed rename reaches
                    // the failure toast.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(blueprints_file + ".tmp");
                         ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                        objectOutputStream.writeObject(blueprints);
                    }
                    if (!new File(blueprints_file + ".tmp").renameTo(blueprints_file)) {
                        throw new IOException("blueprints not replaced");
                    }

                    // A 300 ms vibration confirms the save; API 26 and above use VibrationEffect,
                    // and older versions use vibrate(long).
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                    if (vibrator.hasVibrator()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(300);
                        }
                    }


                    Toast.makeText(FossaResultActivity.this, "Projeto salvo com sucesso!",
                            Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(FossaResultActivity.this, "Falha ao salvar projeto. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // When the main view is showing, cancel closes the dialog; otherwise it returns from the
        // add-group view to the main view and shows the save button again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (main_container.getVisibility() == View.VISIBLE) {
                    dialog.dismiss();
                } else {
                    adding_container.setVisibility(View.GONE);
                    main_container.setVisibility(View.VISIBLE);
                    dialog.setTitle("Salvar projeto");
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns the platform ANDROID_ID string for this device.
     */
    public String getAndroidId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id;
    }

    /**
     * Runs on the worker thread started in onCreate and reads identifiers/<device id> once. If a
     * fossa value exists, C_FOSSA becomes that value minus one; otherwise it becomes 2.
     * addCounting then writes it back, so a stored 3 becomes 2. A null root reference sets 2 and
     * writes at once.
     */
    public void getCountingOnline() {
        // Create database reference
        DatabaseReference databaseReference = firebaseDatabase.getReference();
        if (databaseReference == null) {
            C_FOSSA = 2;
            addCounting();
            return;
        }

        String DEV_ID = new DeviceData(this).getID();

        DatabaseReference userRef = databaseReference.child("identifiers").child(DEV_ID);

        Log.d("MenuTrails", "1");
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get user value
                Trails user = dataSnapshot.getValue(Trails.class);
                if (user != null && user.getFossa() != null) {
                    C_FOSSA = user.getFossa().intValue() - 1;
                    Log.d("MenuTrails", "2");
                } else {
                    C_FOSSA = 2;
                }
                addCounting();
                Log.d("MenuTrails", "3");

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(FossaResultActivity.this, "Faha ao conectar ao servidor. Por favor, verifique sua conexão com a internet e tente novmente.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Writes C_FOSSA under the device's node. On success the progress view is hidden and the
     * scroll view shown; on failure a toast is shown. Both changes go through runOnUiThread,
     * because views must be changed on the UI thread.
     */
    public void addCounting() {
        String DEV_ID = new DeviceData(this).getID();
        firebaseDatabase.getReference().child("identifiers").child(DEV_ID).child("fossa").setValue(C_FOSSA).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View pb = findViewById(R.id.frl_pb);
                        View scrollview = findViewById(R.id.frl_scrollview);

                        pb.setVisibility(View.GONE);
                        scrollview.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FossaResultActivity.this, "Faha ao conectar ao servidor. Por favor, verifique sua conexão com a internet e tente novmente.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Opens the new-client dialog; main_dialog, the hidden save dialog, is shown again on every
     * exit path: success, failure or cancel.
     */
    public void addClient(final AlertDialog main_dialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View v = getLayoutInflater().inflate(R.layout.dialog_add_group, null);
        builder.setPositiveButton("Criar", null);
        builder.setNegativeButton("Cancelar", null);
        builder.setTitle("Novo cliente");
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText name_group = v.findViewById(R.id.dag_group_title);
                EditText telephone_edt = v.findViewById(R.id.dag_group_tel);
                DatePicker datePicker = v.findViewById(R.id.dag_group_date);

                String name = name_group.getText() + "";
                String telephone = telephone_edt.getText() + "";

                // Calendar.getInstance starts at the current time, and set(year, month, day)
                // changes only the date fields. The stored milliseconds therefore carry the
                // current time of day on the picked date. DatePicker months are zero-based, as
                // Calendar's are.
                Calendar calendar = Calendar.getInstance();
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                Date date = calendar.getTime();

                if (name.equals("")) {
                    Toast.makeText(FossaResultActivity.this, "Por favor, insira o nome do cliente.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    File blueprints_file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
                    Map<String, Object> blueprints = new HashMap<>();
                    if (blueprints_file.exists()) {
                        FileInputStream fileInputStream = new FileInputStream(blueprints_file);
                        ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                        blueprints = (Map<String, Object>) objectInputStream.readObject();
                        objectInputStream.close();
                        fileInputStream.close();
                    }

                    // The blueprints keys are client names, so a duplicate name is refused before
                    // anything is written.
                    if (blueprints.containsKey(name)) {
                        Toast.makeText(FossaResultActivity.this, "Já existe um cliente com este nome. Por favor, insira um nome diferente.",
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // A client is a map whose "$info" entry holds [telephone, date in
                        // milliseconds as a string]; saveIt later adds projects to it under
                        // millisecond keys.
                        Map<String, Object> new_group = new HashMap<>();
                        // index 0: telephone
                        // index 1: selected date
                        ArrayList<String> info = new ArrayList<>();
                        info.add(telephone);
                        info.add(date.getTime() + "");
                        new_group.put("$info", info);
                        blueprints.put(name, new_group);
                        // Saving
                        try (FileOutputStream fileOutputStream = new FileOutputStream(blueprints_file + ".tmp");
                             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                            objectOutputStream.writeObject(blueprints);
                        }
                        if (!new File(blueprints_file + ".tmp").renameTo(blueprints_file)) {
                            throw new IOException("blueprints not replaced");
                        }

                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                        if (vibrator.hasVibrator()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(300);
                            }
                        }

                        Toast.makeText(FossaResultActivity.this, "Cliente adicionado com sucesso!",
                                Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // The spinner is refilled before the save dialog reappears, so the new
                        // client can be selected at once.
                        refreshClientList();
                        main_dialog.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(FossaResultActivity.this, "Falha ao cadastrar cliente.",
                            Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    main_dialog.show();
                }
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                main_dialog.show();
            }
        });
    }

    /**
     * Rebuilds the save dialog's client spinner from the file, sorted, with the placeholder at 0;
     * a read failure leaves only the placeholder.
     */
    public void refreshClientList() {
        File blueprints_file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
        Map<String, Object> blueprints = new HashMap<>();

        try {
            if (blueprints_file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(blueprints_file);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                blueprints = (Map<String, Object>) objectInputStream.readObject();
                objectInputStream.close();
                fileInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList <String> groups = new ArrayList<String>(blueprints.keySet());
        Collections.sort(groups);
        groups.add(0, "Selecione um cliente");
        ArrayAdapter<String> adapter = new ArrayAdapter(this,
                R.layout.spinner_sp_building_type, groups);
        spinner_groups.setAdapter(adapter);
    }

    /**
     * Detention time in days from the daily flow C·N in litres, in bands of 1500 with inclusive
     * upper bounds. For example, 1500 gives 1, 1500.5 gives 0.92, 5000 gives 0.75 and anything
     * above 9000 gives 0.5.
     */
    public double getDetentionDays(double vazao) {
        if (vazao <= 1500.0) {
            return 1;
        } else if (vazao > 1500.0 && vazao <= 3000.0) {
            return 0.92;
        } else if (vazao > 3000.0 && vazao <= 4500.0) {
            return 0.83;
        } else if (vazao > 4500.0 && vazao <= 6000.0) {
            return 0.75;
        } else if (vazao > 6000.0 && vazao <= 7500.0) {
            return 0.67;
        } else if (vazao > 7500.0 && vazao <= 9000.0) {
            return 0.58;
        }
        return 0.5;
    }

}
