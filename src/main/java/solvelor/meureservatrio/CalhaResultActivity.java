/*
 * Sizes a rain gutter from a roof area and a rainfall intensity passed in through the launching
 * intent, shows the result, and lets the user share a screenshot of it or save it under a client
 * in a local serialized file. For a circular gutter it tries a fixed list of pipe diameters with a
 * stepping depth search at 0.5% slope, and raises the slope when no diameter fits. For rectangular
 * and trapezoidal sections it checks the typed dimensions against Manning capacity. Area,
 * intensity, return period, state and city are fields set by loadData, and every sizing and saving
 * path reads them. Saved projects live in one map of client name to record ID to string list, and
 * each save reads the whole file and writes it back whole. Alongside this, a per-device counter is
 * read from Firebase or a local file, decremented and written back, and the result views are shown
 * when the online write succeeds.
 */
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
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

import static java.lang.Math.pow;

/**
 * Keeps the intent inputs and the last parsed section dimensions as instance fields, so the radio
 * listeners, the designCalha click handler and the save dialog all compute from the same values.
 */
public class CalhaResultActivity extends AppCompatActivity {
    FirebaseDatabase firebaseDatabase;

    private String STATE, CITY;
    /**
     * area is in m² from the intent; the other three are in meters after loadParameters divides
     * the typed centimeter values by 100, and they stay null until a rectangular or trapezoidal
     * entry parses.
     */
    private Double area, topWidth, bottomWidth, height;
    /**
     * intensity and TIME come from the intent and are -1 when absent; C_CALHA is the usage counter
     * loaded from Firebase or the c_calha file and written back by addCounting.
     */
    private Integer intensity, TIME, C_CALHA;
    /**
     * Set by saveIt and read by the Salvar handler and refreshClientList, so refreshClientList
     * needs saveIt to have run first.
     */
    private Spinner spinner_groups;
    /**
     * Fraction of the section height taken as water depth in the rectangular and trapezoidal
     * check; the circular search applies its own 0.67 literal to depth over diameter.
     */
    private static Double waterDepthRatio = 0.67;
    /**
     * Multiplies the intensity in every flow formula here; at 1.0 it leaves the flow unchanged.
     */
    private static double coefficient = 1.0;
    private HashMap<Integer, Double> PRECIPITATION_DATA = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calha_result_layout);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = (AdView) findViewById(R.id.adview_rec);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The sign-in task is started but not awaited, so the counter read below can begin before
        // it completes.
        auth.signInAnonymously();

        firebaseDatabase = FirebaseDatabase.getInstance();

        // The counter lookup runs on a worker thread and reports back through Firebase listeners,
        // while loadData sizes the gutter straight away, so a result can be computed while the
        // progress bar is still showing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getCountingOnline();
            }
        }).start();
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.reservoir_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back, share goes through the storage permission check first, and save opens
        // the client dialog; any other item returns false for default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.rr_share) {
            getPermissions();
            return true;
        } else if (item.getItemId() == R.id.rr_save) {
            saveIt();
            return true;
        }
        return false;
    }

    public void loadData() {
        InputStream inputStream = getResources().openRawResource(R.raw.salvador);
        CSVFile csvFile = new CSVFile(inputStream);
        csvFile.read();
        Bundle bundle = getIntent().getExtras();

        // Missing extras become -1, or null for the text values, and those values flow unchanged
        // into the formulas and the saved record.
        area = bundle.getDouble("area", -1);
        CITY = bundle.getString("city", null);
        STATE = bundle.getString("state", null);
        TIME = bundle.getInt("time", -1);
        intensity = bundle.getInt("i", -1);

        final RadioButton circle = (RadioButton) findViewById(R.id.car_circ);
        RadioButton rectangular = (RadioButton) findViewById(R.id.car_rect);
        RadioButton prismatic = (RadioButton) findViewById(R.id.car_trap);
        final TextView result = (TextView) findViewById(R.id.car_res);

        // The circle needs no typed input, so selecting it hides both dimension panels and the
        // bottom bar and sizes at once; the other two buttons clear the result and size from
        // whatever is already typed.
        circle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.ca_ll_rect).setVisibility(View.GONE);
                    findViewById(R.id.ca_ll_trap).setVisibility(View.GONE);
                    findViewById(R.id.btm).setVisibility(View.GONE);
                    processDataFixingI();
                }
            }
        });

        rectangular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    result.setText("");
                    findViewById(R.id.ca_ll_trap).setVisibility(View.GONE);
                    findViewById(R.id.ca_ll_rect).setVisibility(View.VISIBLE);
                    findViewById(R.id.btm).setVisibility(View.VISIBLE);
                    // Runs immediately with the current field contents; if the fields are empty
                    // the parse fails and the result text is only cleared.
                    loadParameters(1);
                }
            }
        });

        prismatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    result.setText("");
                    findViewById(R.id.ca_ll_trap).setVisibility(View.VISIBLE);
                    findViewById(R.id.ca_ll_rect).setVisibility(View.GONE);
                    findViewById(R.id.btm).setVisibility(View.VISIBLE);
                    loadParameters(2);
                }
            }
        });

        // If the circle was not already checked, this fires its listener, so the screen opens with
        // a circular sizing already shown.
        circle.setChecked(true);
    }

    /**
     * Re-runs the sizing for whichever section is selected; when no button is checked, nothing
     * happens.
     */
    public void designCalha(View view) {
        RadioButton circle = (RadioButton) findViewById(R.id.car_circ);
        RadioButton rectangular = (RadioButton) findViewById(R.id.car_rect);
        RadioButton prismatic = (RadioButton) findViewById(R.id.car_trap);

        if (circle.isChecked()) {
            //For circular calha
            processDataFixingI();
        } else if (rectangular.isChecked()) {
            //For Rectangular calha
            loadParameters(1);
        } else if (prismatic.isChecked()) {
            //For prismatic calha
            loadParameters(2);
        }
    }

    /**
     * Type 1 reads the rectangular fields and reuses the top width as the bottom width, so the
     * sides are parallel; any other value reads the trapezoid fields, including their own bottom
     * width. All inputs are typed in centimeters.
     */
    public void loadParameters(int type) {
        EditText a, h, b;
        if (type == 1) {
            a = (EditText) this.findViewById(R.id.car_a);
            h = (EditText) this.findViewById(R.id.car_h);
            b = (EditText) this.findViewById(R.id.car_b);
        } else {
            a = (EditText) this.findViewById(R.id.car_at);
            h = (EditText) this.findViewById(R.id.car_ht);
            b = (EditText) this.findViewById(R.id.car_bt);
        }
        Double A, H, B;
        try {
            A = Double.valueOf(String.valueOf(a.getText()));
            if (type == 2) B = Double.valueOf(String.valueOf(b.getText()));
            else B = A;
            H = Double.valueOf(String.valueOf(h.getText()));
        } catch (Exception e) {
            e.printStackTrace();
            // Any unparsable field leaves the fields as they were and clears the result text.
            ((TextView) findViewById(R.id.car_res)).setText("");
            return;
        }

        //Convert to meters
        A = A / 100;
        B = B / 100;
        H = H / 100;

        topWidth = A;
        bottomWidth = B;
        height = H;
        processStraightPrismaticCalha();
    }

    /**
     * Turns the stored dimensions into flow area and hydraulic radius at the design depth and
     * passes them on with a fixed slope.
     */
    public void processStraightPrismaticCalha() {
        // Design depth is 67% of the section height; for example, a 10 cm height gives 6.7 cm of
        // water.
        double depth = waterDepthRatio * height;
        // Trapezoid area up to depth y when the width grows linearly from topWidth at the floor to
        // bottomWidth at full height: ((2·a·h + (b−a)·y)/(2h))·y. With a = b = 0.10 m and h = 0.10
        // m, y = 0.067 m and the area is 0.0067 m².
        double flowArea = ((2 * topWidth * height + ((bottomWidth - topWidth) * depth)) / (2 * height)) * depth;
        // The wetted perimeter counts the floor a, one vertical wall of height y, and one wall
        // whose horizontal run is y(b−a)/h. In the 0.10 m square example that is 0.1 + 0.067 +
        // 0.067 = 0.234 m, giving a hydraulic radius of about 0.0286 m.
        double wetPerimeter = topWidth + depth + (pow(pow(depth, 2) + pow(((depth * (bottomWidth - topWidth)) / height), 2), 0.5));
        double hydrRadius = flowArea / wetPerimeter;
        // The slope is fixed at 0.005 (0.5%); unlike the circular path, this path never raises it.
        designPrismaticCalha(flowArea, hydrRadius, 0.005);
    }

    /**
     * Compares roof runoff with channel capacity, both in l/min, and writes either OK or a resize
     * message into the result label.
     */
    public void designPrismaticCalha(double flow_area, double hidraulic_radius, double I) {
        // Example: intensity 150 on an area of 100 gives 150·100/60 = 250 l/min.
        Double runoffFlow = Double.valueOf(intensity) * area / 60;
        // Manning flow with n = 0.011; 60000 turns m³/s into l/min so it compares directly with
        // runoffFlow.
        double channelCapacity = (flow_area * 60000 / 0.011) * pow(hidraulic_radius, (2.0 / 3.0)) * pow(I, 0.5);

        TextView r = (TextView) this.findViewById(R.id.car_res);

        // For the 0.10 m square section, capacity ≈ 0.0067·60000/0.011 × 0.0286^(2/3) × 0.005^0.5
        // ≈ 36545 × 0.0936 × 0.0707 ≈ 242 l/min, so a 250 l/min runoff fails. Equal values pass,
        // and because the test is "not greater", a NaN on either side also yields OK.
        if (!(runoffFlow > channelCapacity)) {
            r.setText("OK");
        } else {
            r.setText("Aumentar dimensões da calha");
            Toast.makeText(this, "Lâmina d'água muito alta. Modifique as dimensões da calha.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the summary labels with a flow computed from topWidth, so that field must already be
     * set by loadParameters; the slope label only shows a prompt to size the gutter.
     */
    public void loadUI() {
        TextView a, t, f, s;

        a = (TextView) this.findViewById(R.id.car_area);
        t = (TextView) this.findViewById(R.id.car_time);
        f = (TextView) this.findViewById(R.id.car_flow);
        s = (TextView) this.findViewById(R.id.car_slope);

        double Q = coefficient * intensity * topWidth * 2.7777777777777776e-07;

        a.setText(area + " m²");
        t.setText(TIME + " anos");
        // Multiplying by 1000 turns m³/s into l/s for display.
        f.setText(String.format(Locale.US, "%.2f", Q * 1000) + " l/s");
        s.setText("Dimensione a calha");
    }

    /**
     * Circular sizing at a fixed 0.5% slope: computes the design flow, takes the smallest listed
     * diameter whose water depth stays within 67% of it, and shows it; if none fits, it hands over
     * to the slope-raising search.
     */
    public void processDataFixingI() {
        double A = area;

        double Qf;
        double Yd;
        double I = 0.005;

        ArrayList<Integer> diameters = new ArrayList<>();
        diameters.add(0, 100);
        diameters.add(1, 100);
        diameters.add(2, 125);
        diameters.add(3, 150);
        diameters.add(4, 200);
        diameters.add(5, 300);
        diameters.add(6, 400);
        Integer D = null;

        Log.d("IntensityCA", "" + intensity);

        // Flow in m³/s is intensity (mm/h) × area (m²) / 3,600,000; for example, 150 mm/h on 100
        // m² gives 0.004167 m³/s, shown later as 4.17 l/s.
        Qf = coefficient * intensity * A * 2.7777777777777776e-07;

        Log.d("CRACT", "Qf: " + Qf);
        Log.d("CRACT", "A: " + A);
        Log.d("CRACT", "I: " + intensity);

        for (int i : diameters) {
            // The diameter is converted from millimeters to meters; findWaterLevel returns depth
            // over diameter, or -1.
            Yd = findWaterLevel(Qf, I, (double) i / 1000);
            Log.d("CRACT", "YD: " + Yd);

            // A diameter is accepted only if water fills at most 67% of it; both -1 and a deeper
            // fill move on to the next size.
            if (Yd == -1 || Yd > 0.67) {
                continue;
            }

            D = i;
            break;
        }

        // No listed size up to 400 mm works at 0.5%, so processDataFixingD takes over and this
        // method stops without showing anything itself.
        if (D == null) {
            Log.d("CRACt", "Couldn't find diameter for 0.5%. Changing slope...");
            processDataFixingD();
            return;
        }

        showResult(D, Qf, I);
    }

    /**
     * Repeats the diameter scan and raises the slope by 0.001 per pass until some size fits within
     * the 0.67 limit; the outer loop ends only when a diameter is found.
     */
    public void processDataFixingD() {
        double A = area;
        double Qf;
        double I = 0.005;

        ArrayList<Integer> diameters = new ArrayList<>();
        diameters.add(0, 100);
        diameters.add(1, 100);
        diameters.add(2, 125);
        diameters.add(3, 150);
        diameters.add(4, 200);
        diameters.add(5, 300);
        diameters.add(6, 400);
        Integer D = null;

        Log.d("IntensityCA", "" + intensity);

        // This is the same flow as in processDataFixingI; the extra factor 1 does not change it.
        Qf = coefficient * intensity * 1 * A * 2.7777777777777776e-07;

        while (true) {
            for (int i : diameters) {
                double Yd = findWaterLevel(Qf, I, (double) i / 1000);

                if (Yd == -1 || Yd > 0.67) {
                    continue;
                } else {
                    D = i;
                    break;
                }
            }

            if (D == null) {
                // The slope steps through 0.005, 0.006, 0.007 and so on; D is still null here, so
                // the next pass rescans every diameter at the steeper slope.
                I = I + 0.001;
            } else {
                break;
            }
        }

        showResult(D, Qf, I);
    }

    /**
     * Writes the final summary; flow is shown in l/s and slope as a percentage, for example 0.006
     * becomes "0.60%".
     */
    public void showResult(int diameter, double flow, double slope) {
        TextView a, t, f, s, r;

        a = (TextView) this.findViewById(R.id.car_area);
        t = (TextView) this.findViewById(R.id.car_time);
        f = (TextView) this.findViewById(R.id.car_flow);
        s = (TextView) this.findViewById(R.id.car_slope);
        r = (TextView) this.findViewById(R.id.car_res);

        a.setText(area + " m²");
        t.setText(TIME + " ano(s)");
        f.setText(String.format(Locale.US, "%.2f", flow * 1000) + " l/s");
        s.setText(String.format(Locale.US, "%.2f", slope * 100) + "%");
        r.setText("Diâmetro mínimo recomendado: " + diameter + " mm");
    }

    // Raises the water depth step by step until the pipe's flow matches Q; returns depth / diameter or -1
    public double findWaterLevel(double Q, double I, double D) {
        double P = Math.PI;
        double x = 0;
        // K gathers the diameter and slope terms of the pipe flow formula, so the loop only has to
        // match Q/K against kq, a factor that depends on the filled angle alone.
        double K = 24 * pow(D, (8.0 / 3.0)) * pow(I, 0.5);

        // Flows below 0.0015 m³/s are sized as if they were 0.0015; the caller still displays its
        // own unclamped value.
        if (Q < 0.0015) Q = 0.0015;

        while (true) {
            // x advances in steps of 0.00001 m before it is first used, so fi is never zero when
            // it is used as a divisor; a 0.1 m pipe takes at most 10,000 steps.
            x = x + 0.00001;

            // Any run that reaches the full diameter without landing within the tolerance returns
            // -1, and both callers then skip that diameter.
            if (x >= D) return -1;

            // fi is the central angle of the wetted arc: at x = D/2 it is 2·acos(0) = π, and at x
            // = D it is 2π.
            double fi = 2 * Math.acos(1 - 2 * x / D);
            double A = P * pow(D, 2) / 4;
            double skd = pow((fi - Math.sin(fi)) * D / (4 * fi), (2.0 / 3.0));
            // At half depth fi − sin fi = π, so kq = 1^(2/3)·π/(2π) = 0.5; at full depth kq
            // reaches 1. A Q/K that no depth can match therefore ends in -1.
            double kq = pow((fi - Math.sin(fi)) / fi, (2.0 / 3.0)) * (fi - Math.sin(fi)) / (2 * P);

            // The tolerance of 0.0001 applies to the dimensionless ratio; the returned value is
            // depth over diameter, for example 0.5 in the half-full case.
            if (Math.abs(Q / K - kq) < 0.0001) {
                return x / D;
            }
        }
    }

    /**
     * Shows a spinner dialog, captures the result layout into a bitmap, stores it and dismisses
     * the spinner. View.postDelayed runs its task on the main thread 100 ms later, so the worker
     * thread only schedules the capture.
     */
    public void getScreenshot() {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Processando informações. Por favor, aguarde...");
        pd.setIndeterminate(true);
        pd.show();

        Thread nt = new Thread(new Runnable() {
            @Override
            public void run() {
                final ScrollView sv = (ScrollView) CalhaResultActivity.this.findViewById(R.id.car_scrollview);
                final View view = CalhaResultActivity.this.findViewById(R.id.car_ll);
                sv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_UP);
                        // The bitmap takes the size of the inner layout car_ll, while the scroll
                        // view, just scrolled to its top, is what gets drawn into it.
                        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                        final Canvas c = new Canvas(bitmap);
                        final Drawable bgDrawable = sv.getBackground();
                        // This code is already on the main thread, where runOnUiThread runs its
                        // action at once, so the canvas is drawn before store reads the bitmap.
                        CalhaResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The background is painted first, or plain white when there is
                                // none, so the content is not drawn over transparent pixels.
                                if (bgDrawable != null) bgDrawable.draw(c);
                                else c.drawColor(Color.WHITE);
                                sv.draw(c);
                            }
                        });
                        // The file name is the current time in milliseconds plus .png, so each
                        // capture gets its own name.
                        CalhaResultActivity.this.store(bitmap, new Date().getTime() + ".png");
                        CalhaResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                            }
                        });
                    }
                }, 100);

            }
        });
        nt.start();
    }

    /**
     * Writes the PNG at quality 100 into a Screenshots folder at the external storage root,
     * creating the folder when missing, and shares the file only after the stream is closed.
     */
    public void store(Bitmap bm, String fileName) {
        final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dirPath, fileName);
        // If writing fails the exception is logged, a toast tells the user, and nothing is shared.
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            shareImage(file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao compartilhar imagem. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the file through a system chooser titled Dimensionamento as an image with empty
     * subject and text; if no app can take it, a toast says so.
     */
    private void shareImage(File file) {
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");

        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            startActivity(Intent.createChooser(intent, "Dimensionamento"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Nenhum aplicativo disponível.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Capturing needs both read and write storage permission; if either is missing, only write is
     * requested, and the capture resumes in onRequestPermissionsResult under request code 2.
     */
    public void getPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            getScreenshot();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 2 is the request code sent by getPermissions; a single permission is requested.
            case 2:
                // An empty result array, as from an interrupted request, counts as a refusal and
                // shows the explanation dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getScreenshot();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Compartilhamento indisponível");
                    builder.setMessage("Para utilizar a função de compartilhamento, conceda as permissões de acesso ao aplicativo.");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
        }
    }

    /**
     * Adds an empty group under the typed title to the blueprints file, then switches the dialog
     * from its add panel back to the main panel and rebuilds the group spinner.
     */
    public void addGroup(View dialogView, AlertDialog dialog) {
        View ll = dialogView.findViewById(R.id.dsr_container);
        View ll_add = dialogView.findViewById(R.id.dsr_ll_add);
        Spinner spinner = (Spinner) dialogView.findViewById(R.id.dsr_spinner_group);
        String title = "" + ((EditText) dialogView.findViewById(R.id.dsr_group_title)).getText();
        if (title.equals("")) {
            Toast.makeText(this, "Por favor, insira um título para o grupo.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The blueprints file holds a map of group or client name to a map of record ID to
            // string list; each writer in this class reads it whole and rewrites it whole.
            File file = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
            Map<String, Map<String, ArrayList<String>>> blueprintGroups;

            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file);
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    blueprintGroups = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                }
            } else {
                blueprintGroups = new HashMap<>();
            }

            // Duplicate titles are refused before anything is written, so an existing group's
            // records are never replaced by an empty map.
            if (blueprintGroups.containsKey(title)) {
                Toast.makeText(this, "Já existe um grupo com esse nome. Por favor, insira um título diferente.", Toast.LENGTH_LONG).show();
                return;
            }

            Map<String, ArrayList<String>> blueprints = new HashMap<>();
            blueprintGroups.put(title, blueprints);

            // The map is written to blueprints.tmp and renamed onto the real file only after the
            // stream closes; a failed rename is raised as an IOException and reported by the catch
            // below.
            try (FileOutputStream fos = new FileOutputStream(file + ".tmp");
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(blueprintGroups);
            }
            if (!new File(file + ".tmp").renameTo(file)) {
                throw new IOException("blueprints not replaced");
            }

            Toast.makeText(this, "Grupo adicionado com sucesso!", Toast.LENGTH_SHORT).show();

            ll_add.setVisibility(View.GONE);
            ll.setVisibility(View.VISIBLE);

            // Spinner index 0 is a placeholder prompt, so real groups start at index 1; this list
            // keeps the map's key order rather than the sorted order that saveIt builds.
            ArrayList<String> groups = new ArrayList<>(blueprintGroups.keySet());
            groups.add(0, "Selecione um grupo");
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_sp_building_type, groups);
            spinner.setAdapter(adapter);

            dialog.setTitle("Salvar projeto");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(CalhaResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the save dialog: pick a client, type a title, press Salvar. The buttons get null
     * listeners and are rewired after show(), because getButton returns them only once the dialog
     * is shown, and the custom listener keeps the dialog open when validation fails.
     */
    public void saveIt() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_save_result, null);
        builder.setView(dialogView);


        builder.setTitle("Salvar projeto");
        builder.setPositiveButton("Salvar", null);
        builder.setNegativeButton("Cancelar", null);
        final EditText title = (EditText) dialogView.findViewById(R.id.dsr_title);

        final AlertDialog dialog = builder.create();
        dialog.show();

        final View ll = dialogView.findViewById(R.id.dsr_container);
        final View ll_add = dialogView.findViewById(R.id.dsr_ll_add);

        View btm_save = dialogView.findViewById(R.id.dsr_btm_save);
        // The add-client link closes this dialog and opens addClient, which shows this same dialog
        // again when it finishes.
        dialogView.findViewById(R.id.dsr_btm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                addClient(dialog);
            }
        });

        File file = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
        Map<String, Map<String, ArrayList<String>>> blueprintGroups;
        blueprintGroups = new HashMap<>();

        // A missing or unreadable file leaves the spinner with only the placeholder.
        try {
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file);
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    blueprintGroups = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        spinner_groups = (Spinner) dialogView.findViewById(R.id.dsr_spinner_group);
        final ArrayList<String> groups = new ArrayList<>(blueprintGroups.keySet());
        Collections.sort(groups);
        groups.add(0, "Selecione um cliente");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_sp_building_type, groups);
        spinner_groups.setAdapter(adapter);

        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The file is read again on each click instead of reusing the map loaded
                    // above, so a client added through addClient in the meantime is kept when the
                    // file is rewritten.
                    File file = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
                    Map<String, Map<String, ArrayList<String>>> blueprintGroups;
                    if (file.exists()) {
                        try (FileInputStream fis = new FileInputStream(file);
                             ObjectInputStream ois = new ObjectInputStream(fis)) {
                            blueprintGroups = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                        }
                    } else {
                        blueprintGroups = new HashMap<>();
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
                    // The record ID is the current time in milliseconds, which keeps it apart from
                    // the "$info" key that addClient puts in each client's map.
                    String ID = "" + new Date().getTime();
                    String t = "" + title.getText();
                    if (t.equals("")) {
                        Toast.makeText(CalhaResultActivity.this, "Por favor, insira um título do projeto.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Record fields by position: title, type tag "cal", save date, area,
                    // intensity, state, city and return period. CITY goes through String.valueOf,
                    // so a null city is stored as the text "null", while a null STATE stays null.
                    ArrayList<String> record = new ArrayList<>(Arrays.asList(t, "cal", sdf.format(new Date().getTime()), String.valueOf(area),
                            String.valueOf(intensity), STATE, String.valueOf(CITY), String.valueOf(TIME)));

                    // Position 0 is the placeholder, so a real client must be chosen; the dialog
                    // stays open until a save succeeds.
                    if (spinner_groups.getSelectedItemPosition() == 0) {
                        Toast.makeText(CalhaResultActivity.this, "Por favor, selecione um grupo.", Toast.LENGTH_SHORT).show();
                    } else {
                        String category = "" + spinner_groups.getSelectedItem();
                        Map<String, ArrayList<String>> blueprints = new HashMap<>();
                        // An existing client's map is reused so earlier projects are kept; a name
                        // missing from the freshly read file starts a new map.
                        if (blueprintGroups.containsKey(category))
                            blueprints = blueprintGroups.get(category);
                        blueprints.put(ID, record);
                        blueprintGroups.put(category, blueprints);

                        try (FileOutputStream fos = new FileOutputStream(file + ".tmp");
                             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                            oos.writeObject(blueprintGroups);
                        }
                        if (!new File(file + ".tmp").renameTo(file)) {
                            throw new IOException("blueprints not replaced");
                        }

                        // A 300 ms vibration confirms the save, using VibrationEffect on API 26
                        // and above and the older call below that.
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        if (vibrator.hasVibrator()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(300);
                            }
                        }

                        Toast.makeText(CalhaResultActivity.this, "Projeto salvo com sucesso!", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CalhaResultActivity.this, "Falha ao salvar projeto. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // From the main panel, Cancelar closes the dialog; from the add-group panel, it only
        // switches back to the main panel and restores the title and the Salvar button.
        Button c = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ll.getVisibility() == View.VISIBLE) {
                    dialog.dismiss();
                } else {
                    ll_add.setVisibility(View.GONE);
                    ll.setVisibility(View.VISIBLE);
                    dialog.setTitle("Salvar projeto");
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns the system ANDROID_ID string read through the content resolver.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Shows a Novo cliente dialog that adds an empty client entry with a "$info" list of phone and
     * chosen date, then rebuilds the client spinner and reopens the save dialog passed in, whether
     * the add succeeds, fails or is cancelled.
     */
    public void addClient(final AlertDialog main_dialog) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View layout = getLayoutInflater().inflate(R.layout.dialog_add_group, null);
        builder.setPositiveButton("Criar", null);
        builder.setNegativeButton("Cancelar", null);
        builder.setTitle("Novo cliente");
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText title = (EditText) layout.findViewById(R.id.dag_group_title);
                EditText tel = (EditText) layout.findViewById(R.id.dag_group_tel);
                DatePicker date = (DatePicker) layout.findViewById(R.id.dag_group_date);

                String clientName = "" + title.getText();
                String telephone = "" + tel.getText();

                Calendar calendar = Calendar.getInstance();
                // Only year, month and day are set, so the Calendar keeps the current time of day;
                // the stored value is that moment in milliseconds.
                calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
                Date d = calendar.getTime();

                if (clientName.equals("")) {
                    Toast.makeText(CalhaResultActivity.this, "Por favor, insira o nome do cliente.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    File file = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");

                    Map<String, Map<String, ArrayList<String>>> blueprintGroups;

                    if (file.exists()) {
                        try (FileInputStream fis = new FileInputStream(file);
                             ObjectInputStream ois = new ObjectInputStream(fis)) {
                            blueprintGroups = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                        }
                    } else {
                        blueprintGroups = new HashMap<>();
                    }

                    // Client names share one key space with the groups made by addGroup, so a name
                    // that matches either is refused.
                    if (blueprintGroups.containsKey(clientName)) {
                        Toast.makeText(CalhaResultActivity.this, "Já existe um cliente com este nome. Por favor, insira um nome diferente.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    Map<String, ArrayList<String>> blueprints = new HashMap<>();
                    ArrayList<String> info = new ArrayList<>();
                    info.add(telephone);
                    info.add("" + d.getTime());

                    // The "$info" entry holds the telephone and the date in milliseconds, next to
                    // the millisecond project IDs that saveIt adds under the same client.
                    blueprints.put("$info", info);
                    blueprintGroups.put(clientName, blueprints);

                    try (FileOutputStream fos = new FileOutputStream(file + ".tmp");
                         ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        oos.writeObject(blueprintGroups);
                    }
                    if (!new File(file + ".tmp").renameTo(file)) {
                        throw new IOException("blueprints not replaced");
                    }

                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(300);
                        }
                    }

                    Toast.makeText(CalhaResultActivity.this, "Cliente adicionado com sucesso!", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // refreshClientList writes into spinner_groups, which saveIt has already set,
                    // since this dialog can only be opened from it.
                    refreshClientList();
                    main_dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CalhaResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // On any failure the main dialog still comes back, so the user can retry or
                    // pick another client.
                    main_dialog.show();
                }
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                main_dialog.show();
            }
        });

    }

    /**
     * Rebuilds the sorted client spinner from the file with the placeholder first; if the read
     * fails, only the placeholder remains.
     */
    public void refreshClientList() {
        File file = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
        Map<String, Map<String, ArrayList<String>>> blueprintGroups;
        blueprintGroups = new HashMap<>();

        try {
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file);
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    blueprintGroups = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ArrayList<String> groups = new ArrayList<>(blueprintGroups.keySet());
        Collections.sort(groups);
        groups.add(0, "Selecione um cliente");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_sp_building_type, groups);
        spinner_groups.setAdapter(adapter);
    }

    /**
     * Reads this device's calha value under identifiers/<id> in the Realtime Database, derives the
     * new counter and hands it to addCounting for writing.
     */
    public void getCountingOnline() {
        DatabaseReference ref = firebaseDatabase.getReference();

        // Without a root reference, the counter starts at 2 and is written immediately.
        if (ref == null) {
            C_CALHA = 2;
            addCounting();
            return;
        }
        String id = new DeviceData(this).getID();
        DatabaseReference r_id = ref.child("identifiers").child(id);

        Log.d("MenuTrails", "1");

        r_id.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node and a missing calha field both give 2; otherwise the stored value
                // is decremented, for example 5 becomes 4.
                Trails trails = dataSnapshot.getValue(Trails.class);

                if (trails == null || trails.getCalha() == null) {
                    C_CALHA = 2;
                } else {
                    C_CALHA = trails.getCalha().intValue() - 1;
                }
                addCounting();
                Log.d("MenuTrails", "3");
            }

            // On a cancelled read nothing is written, a toast tells the user and the progress bar
            // stays visible.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(CalhaResultActivity.this, "Faha ao conectar ao servidor. Por favor, verifique sua conexão com a internet e tente novmente.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Local counterpart of the online read: it decrements the "c" value from the c_calha file and
     * writes it through addCounting. A missing file, a null map, a map without "c" (whose unboxing
     * throws) or any read error falls back to getCountingOnline.
     */
    public void getCounting() {
        File file = new File(getDir("DATA", Context.MODE_PRIVATE), "c_calha");
        try {
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            Map<String, Integer> map = (Map<String, Integer>) ois.readObject();
            if (map != null) {
                C_CALHA = (map.get("c")) - 1;
                addCounting();
            } else {
                getCountingOnline();
            }

            ois.close();
            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
            getCountingOnline();
        }
    }

    /**
     * Writes C_CALHA both to Firebase and to the local c_calha file; the local write starts right
     * after the online write is issued, without waiting for it. Only a successful online write
     * hides the progress bar and shows the scroll view and bottom bar, including btm, even when
     * the circle selection had hidden it.
     */
    public void addCounting() {
        File file = new File(getDir("DATA", Context.MODE_PRIVATE), "c_calha");

        String id = new DeviceData(this).getID();

        firebaseDatabase.getReference().child("identifiers").child(id)
                .child("calha").setValue(C_CALHA).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                CalhaResultActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View pb = (View) CalhaResultActivity.this.findViewById(R.id.pb);
                        View v = (View) CalhaResultActivity.this.findViewById(R.id.car_scrollview);
                        View v2 = (View) CalhaResultActivity.this.findViewById(R.id.btm);

                        pb.setVisibility(View.GONE);
                        v.setVisibility(View.VISIBLE);
                        v2.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CalhaResultActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CalhaResultActivity.this, "Faha ao conectar ao servidor. Por favor, verifique sua conexão com a internet e tente novmente.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // The local copy is a one-entry map under "c", the shape getCounting reads back.
        Map<String, Integer> map = new HashMap<>();
        map.put("c", C_CALHA);

        Log.d("MenuTrailsCALHA", "" + C_CALHA);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(map);
            oos.close();
            fos.close();
            Log.d("MenuTrailsCALHA", "OK");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MenuTrailsCALHA", "erro");
        }
    }
}
