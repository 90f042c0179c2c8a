/*
 * Shows the pipe-sizing result for the fixtures chosen on the previous screen. onCreate loads the
 * fixture and capacity tables, reads the intent extras, lists them and runs the sizing. The sizing
 * sums each fixture's contribution units and flow, then picks the smallest nominal diameter (DN)
 * whose capacity exceeds that total, or falls back to a flow formula when none does. The menu
 * either shares a PNG of the result or saves the inputs as a project under a client in a
 * serialized local "blueprints" file. At the same time, a background thread reads and rewrites a
 * per-device "dc" value in Firebase Realtime Database, and the result view is revealed only once
 * that write succeeds.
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
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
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

public class DownComerResultActivity extends AppCompatActivity {
    /**
     * Keyed by the fixture name exactly as the previous screen sends it. A name missing here makes
     * designTube and hydraulicMethod throw a NullPointerException on get(device), so
     * loadWaterConsumptionData must fill this map before processData runs.
     */
    private HashMap<String, ArrayList<Double>> WASTEWATER_UTC = new HashMap<>();
    /**
     * Maps a DN in mm to the UHC total that DN may carry when isTall is false, which loadUI labels
     * as up to three floors.
     */
    private HashMap<Integer, Integer> DNS_3_TALL = new HashMap<>();
    /**
     * Same DN keys as DNS_3_TALL but used when isTall is true; every DN here carries a larger UHC
     * total.
     */
    private HashMap<Integer, Integer> DNS_UP_TALL = new HashMap<>();
    /**
     * Set by processData from the "isTall" extra, defaulting to false; loadUI and checkDNS read
     * it, so they only work after processData.
     */
    public Boolean isTall;
    /**
     * Holds the fixture names, parallel by index with devices_qtds: entry i of one belongs to
     * entry i of the other.
     */
    public ArrayList<String> devices;
    public ArrayList<Integer> devices_qtds = new ArrayList<>();
    /**
     * Assigned in saveIt; refreshClientList sets its adapter, so refreshClientList only works
     * after saveIt has run.
     */
    private Spinner spinner_groups;
    /**
     * Keeps the raw "<sep>"-joined strings from the intent so that saveIt can store a project in
     * the same format this screen receives.
     */
    public String DEVICES_STR;
    public String QTDS_STR;
    private ArrayList<Integer> spinner_ids = new ArrayList<>();
    FirebaseDatabase firebaseDatabase;
    /**
     * Holds the value that addCounting writes to identifiers/<id>/dc; getCountingOnline computes
     * it before calling addCounting.
     */
    Integer C_DC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downcomer_result_layout);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = (AdView) findViewById(R.id.adview_rec);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        // The anonymous sign-in task is started but not awaited, so the database read below may
        // begin before sign-in has finished.
        if (firebaseAuth.getCurrentUser() == null) {
            firebaseAuth.signInAnonymously();
        }
        firebaseDatabase = FirebaseDatabase.getInstance();

        // The database work runs off the main thread. The result views are swapped in by
        // addCounting's success callback, not by the sizing code below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getCountingOnline();
            }
        }).start();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The tables must be filled before processData, because processData ends in designTube,
        // which looks every fixture up in them.
        loadWaterConsumptionData();
        processData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.reservoir_result, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.rr_share) {
            // Sharing first makes sure storage permission is granted; the screenshot is taken
            // there or in onRequestPermissionsResult.
            getPermissions();
            return true;
        } else if (item.getItemId() == R.id.rr_save) {
            saveIt();
            return true;
        }

        return false;
    }

    /**
     * Fills the three lookup tables. It clears nothing, so calling it again only overwrites the
     * same keys with the same values.
     */
    public void loadWaterConsumptionData() {
        WASTEWATER_UTC.put("Bacia sanitária", new ArrayList<>(Arrays.asList(6d, 100d, 1.7d)));
        WASTEWATER_UTC.put("Banheira de residência", new ArrayList<>(Arrays.asList(2d, 40d, 0.9d)));
        WASTEWATER_UTC.put("Bebedouro", new ArrayList<>(Arrays.asList(0.5d, 40d, 0.1d)));
        WASTEWATER_UTC.put("Bidê", new ArrayList<>(Arrays.asList(1d, 40d, 0.4d)));
        WASTEWATER_UTC.put("Chuveiro de residência", new ArrayList<>(Arrays.asList(2d, 40d, 0.2d)));
        WASTEWATER_UTC.put("Chuveiro coletivo", new ArrayList<>(Arrays.asList(4d, 40d, 0.2d)));
        WASTEWATER_UTC.put("Lavatório de residência", new ArrayList<>(Arrays.asList(1d, 40d, 0.15d)));
        WASTEWATER_UTC.put("Lavatório de uso geral", new ArrayList<>(Arrays.asList(2d, 40d, 0.15d)));
        WASTEWATER_UTC.put("Mictório com válvula de descarga", new ArrayList<>(Arrays.asList(6d, 75d, 0.5d)));
        WASTEWATER_UTC.put("Mictório com caixa de descarga", new ArrayList<>(Arrays.asList(5d, 50d, 0.5d)));
        WASTEWATER_UTC.put("Mictório com descarga automática", new ArrayList<>(Arrays.asList(2d, 40d, 0.5d)));
        WASTEWATER_UTC.put("Mictório tipo calha", new ArrayList<>(Arrays.asList(2d, 50d, 0.5d)));
        WASTEWATER_UTC.put("Pia de cozinha residencial", new ArrayList<>(Arrays.asList(3d, 50d, 0.25d)));
        WASTEWATER_UTC.put("Pia de cozinha industrial (preparação)", new ArrayList<>(Arrays.asList(3d, 50d, 0.5d)));
        WASTEWATER_UTC.put("Pia de cozinha industrial (lavagem de panelas)", new ArrayList<>(Arrays.asList(4d, 50d, 0.5d)));
        WASTEWATER_UTC.put("Tanque de lavar roupas", new ArrayList<>(Arrays.asList(3d, 40d, 0.25d)));
        WASTEWATER_UTC.put("Máquina de lavar louças", new ArrayList<>(Arrays.asList(2d, 50d, 0.25d)));
        WASTEWATER_UTC.put("Máquina de lavar roupas", new ArrayList<>(Arrays.asList(3d, 50d, 0.25d)));

        //First is UHC, second is minimum DN, third is Qc (l/s)

        DNS_3_TALL.put(40, 4);
        // designTube compares these capacities with a strict greater-than, so a total of exactly
        // 10 UHC does not fit DN 50 here and moves on to DN 75.
        DNS_3_TALL.put(50, 10);
        DNS_3_TALL.put(75, 30);
        DNS_3_TALL.put(100, 240);
        DNS_3_TALL.put(150, 960);
        DNS_3_TALL.put(200, 2200);
        DNS_3_TALL.put(250, 3800);
        DNS_3_TALL.put(300, 6000);

        DNS_UP_TALL.put(40, 8);
        DNS_UP_TALL.put(50, 24);
        DNS_UP_TALL.put(75, 70);
        DNS_UP_TALL.put(100, 500);
        DNS_UP_TALL.put(150, 1900);
        DNS_UP_TALL.put(200, 3600);
        DNS_UP_TALL.put(250, 5600);
        DNS_UP_TALL.put(300, 8400);
    }

    //Loads the user-selected data to the User Interface
    public void loadUI() {
        // Shows the floor class and one HTML paragraph per fixture with its quantity, then starts
        // the sizing.
        final TextView tv_type = (TextView) findViewById(R.id.dcrl_tv_type_residence);
        final TextView tv_devices = (TextView) findViewById(R.id.dcrl_tv_devices);

        String devices_html = "";
        String type = "";

        if (isTall) {
            type = "Mais de 3 pavimentos";
        } else {
            type = "Até 3 pavimentos";
        }

        // Uses devices_qtds with the same index, so the two lists must be the same length, which
        // processData guarantees only when both extras split into equal counts.
        for (int i = 0; i < devices.size(); i++) {
            devices_html += "<p>- " + devices.get(i) + " (" + devices_qtds.get(i) + ") </p>";
        }

        tv_type.setText(type);
        tv_devices.setText(Html.fromHtml(devices_html));
        checkDNS();
    }

    //Retrieves data from the previous activity
    public void processData() {
        Bundle b = getIntent().getExtras();
        // getExtras() returns null when the intent carries no extras, and the next line then
        // throws; this screen expects the previous one to always supply them.
        isTall = b.getBoolean("isTall", false);

        String devices = b.getString("devices", "");
        String qtds = b.getString("qtds", "");

        DEVICES_STR = devices;
        QTDS_STR = qtds;

        // String.split takes a regex, but "<sep>" has no special characters, so it splits on the
        // literal text. Trailing empty pieces are dropped.
        String[] devices_split = devices.split("<sep>");
        String[] qtds_split = qtds.split("<sep>");

        // Each piece must parse as an integer. An empty "qtds" extra yields one empty piece, and
        // Integer.valueOf("") throws NumberFormatException.
        for (String str : qtds_split) {
            devices_qtds.add(Integer.valueOf(str));
        }

        this.devices = new ArrayList<>(Arrays.asList(devices_split));

        loadUI();
    }

    /**
     * Chooses the capacity table from isTall and hands it to designTube, which does the sizing and
     * writes the result views.
     */
    public void checkDNS() {
        HashMap<Integer, Integer> dns;

        if (!isTall) {
            dns = DNS_3_TALL;
        } else {
            dns = DNS_UP_TALL;
        }

        designTube(dns);
    }

    /**
     * Totals UHC and flow over all fixtures and also tracks the largest per-fixture minimum DN. It
     * sizes by the table first and calls hydraulicMethod only when no table DN has enough
     * capacity.
     */
    public void designTube(HashMap<Integer, Integer> dns) {
        double UHC = 0d;
        Double minimum_DN_found = 0d;
        Log.d("DownComerDesign", "Devices: " + devices);

        double QC = 0;

        for (int i = 0; i < devices.size(); i++) {
            String device = devices.get(i);
            Integer qtd = devices_qtds.get(i);

            // Index 0 is UHC per unit, index 1 the minimum DN and index 2 the flow per unit in
            // l/s. UHC and flow scale with quantity, while the minimum DN does not.
            double uhc = WASTEWATER_UTC.get(device).get(0) * qtd;
            double min_DN = WASTEWATER_UTC.get(device).get(1);

            double qd = WASTEWATER_UTC.get(device).get(2) * qtd;
            QC += qd;

            UHC += uhc;
            Log.d("DownComerDesign", "Device " + device + "'s UHC: " + uhc);
            Log.d("DownComerDesign", "Device " + device + "'s minimum DN: " + min_DN);

            // Keeps the largest minimum DN of any single fixture. For example, one toilet (100)
            // and one shower (40) give 100 regardless of quantities.
            if (min_DN > minimum_DN_found) {
                minimum_DN_found = min_DN;
            }
        }
        Log.d("DownComerDesign", "Total UHC found: " + UHC);
        ArrayList<Integer> tube_dns = new ArrayList<>(dns.keySet());
        // Sorting ascending matters because HashMap key order is unspecified; with sorted keys,
        // the first DN whose capacity passes is the smallest one.
        Collections.sort(tube_dns);

        Integer DN_found = 0; // If 0, search the hydraulic formula result

        final TextView tv_result = (TextView) findViewById(R.id.dcrl_res);
        final TextView tv_method = (TextView) findViewById(R.id.dcrl_tv_method);
        final TextView tv_flow = (TextView) findViewById(R.id.dcrl_tv_flow);
        final TextView tv_sflow = (TextView) findViewById(R.id.dcrl_tv_sflow);

        for (Integer dn : tube_dns) {
            Integer UHC_supported = dns.get(dn);

            // Picks the smallest DN whose capacity is strictly above UHC. Example for up to three
            // floors: 2 toilets (12) plus 1 shower (2) make 14 UHC; 40→4 and 50→10 fail and 75→30
            // passes, so DN_found is 75.
            if ((DN_found == 0 && UHC_supported > UHC) || (UHC_supported > UHC && dn < DN_found)) {
                DN_found = dn;
            }
        }

        // DN_found stays 0 only when every capacity is at or below UHC, e.g. 6000 UHC or more for
        // up to three floors.
        if (DN_found == 0) {
            //Hydraulic Method
            Integer results = hydraulicMethod();

            if (results != null) {
                tv_method.setText("Método Hidráulico");
                tv_flow.setText(String.format(Locale.US, "%.2f", QC) + " l/s");
                // The second flow shown is 10% of the summed flow QC, matching the 10% share that
                // hydraulicMethod uses.
                tv_sflow.setText(String.format(Locale.US, "%.2f", (QC * 0.1)) + " l/s");
                tv_result.setText("DN recomendado: " + results + " mm");
            } else {
                //No DN is large enough to support that amount of UHCs
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Dimensionamento");
                alert.setMessage("Não é possível dimensionar essa instalação com um único tubo de queda. Subdivida a instalações em tubos diferentes e tente novamente.");
                alert.setIcon(R.mipmap.ic_launcher);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onBackPressed();
                    }
                });

                alert.show();
            }
        } else {
            // The table result is raised to the largest fixture minimum. Continuing the example,
            // DN 75 becomes 100 because of the toilets, and the flow shown is 2×1.7 + 0.2 = 3.60
            // l/s, with 0.36 l/s as the 10% figure.
            if (DN_found < minimum_DN_found) {
                DN_found = minimum_DN_found.intValue();
            }

            tv_method.setText("Método Unidades Hunter de Contribuição (UHC)");
            tv_flow.setText(String.format(Locale.US, "%.2f", QC) + " l/s");
            tv_sflow.setText(String.format(Locale.US, "%.2f", (QC * 0.1d)) + " l/s");
            tv_result.setText("DN recomendado: " + DN_found + " mm");
        }

    }

    /**
     * Returns the smallest listed DN in mm strictly larger than the computed diameter Dt, or null
     * when Dt is 300 mm or more.
     */
    public Integer hydraulicMethod() {
        //Hydraulic method: 10% of each device type discharging at once,
        //the resulting flow gives the minimum diameter (mm)

        double Qe = 0d;

        for (int i = 0; i < devices.size(); i++) {
            String device = devices.get(i);
            Integer qtd = devices_qtds.get(i);

            // Math.round rounds half up, so a quantity of 4 gives 0 units, 5 gives 1 and 15 gives
            // 2. Fixtures with fewer than 5 units add nothing to Qe.
            Integer qtd_used = (int) Math.round(0.1 * qtd);

            Double Qd = WASTEWATER_UTC.get(device).get(2);

            Qe += (Qd * qtd_used); // Qd = aporte de contribuição para cada aparelho sanitário
        }

        Log.d("TubeResulAct", "Qe: " + Qe);
        // Gives Dt in metres, and the next line turns it into mm. Example: Qe = 17 gives about
        // 0.131 m, i.e. 131 mm, so DN 150 is chosen; Qe = 170 (1000 toilets) gives about 311 mm,
        // so the method returns null.
        double Dt = Math.pow(0.013d, 3 / 8d) * Math.pow(Qe, 3 / 8d) / Math.pow(1 / 3d, 5 / 8d) * 0.116d;

        Dt *= 1000d;

        // This holds the same DN values as the keys of the capacity tables, already in ascending
        // order, so the first match is the smallest.
        ArrayList<Integer> tube_dns = new ArrayList<>();
        tube_dns.add(0, 40);
        tube_dns.add(1, 50);
        tube_dns.add(2, 75);
        tube_dns.add(3, 100);
        tube_dns.add(4, 150);
        tube_dns.add(5, 200);
        tube_dns.add(6, 250);
        tube_dns.add(7, 300);

        for (Integer dnMM : tube_dns) {
            Log.d("DownTubeResulAct", "DN (mm): " + dnMM + " mm");

            // Strict comparison: a Dt of exactly 100 mm yields 150, not 100. A Qe of 0 gives a Dt
            // of 0 and returns 40.
            if (Dt < dnMM) {
                return dnMM;
            }
        }

        return null;
    }

    /**
     * Shows a blocking progress dialog, renders the result content into a PNG and passes it to
     * store, which also starts sharing.
     */
    public void getScreenshot() {
        final ProgressDialog pd = new ProgressDialog(DownComerResultActivity.this);
        pd.setMessage("Processando informações. Por favor, aguarde...");
        pd.setIndeterminate(true);
        pd.show();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                final ScrollView sv = (ScrollView) findViewById(R.id.dcrl_scrollview);
                final View contentLayout = findViewById(R.id.dcrl_ll);

                // View.postDelayed runs the runnable on the main thread after 100 ms, so the view
                // work below happens on the UI thread even though it is posted from a worker
                // thread.
                sv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_UP);
                        // The bitmap takes the size of the inner content layout, not the visible
                        // ScrollView, so it can hold the whole scrollable result; scrolling to the
                        // top first makes the drawing start there.
                        Bitmap bitmap = Bitmap.createBitmap(contentLayout.getWidth(),
                                contentLayout.getHeight(), Bitmap.Config.ARGB_8888);
                        final Canvas canvas = new Canvas(bitmap);
                        final Drawable bgDrawable = sv.getBackground();

                        // Already on the UI thread here, and runOnUiThread then runs the block at
                        // once, so the canvas is filled before store compresses the bitmap.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bgDrawable != null)
                                    bgDrawable.draw(canvas);
                                else
                                    canvas.drawColor(Color.WHITE);
                                sv.draw(canvas);
                            }
                        });

                        // Milliseconds since the epoch give the file name, so each share writes a
                        // new file rather than overwriting the last one.
                        final String fileName = new Date().getTime() + ".png";

                        store(bitmap, fileName);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                            }
                        });
                    }
                }, 100);
            }
        })).start();
    }

    /**
     * Writes the PNG under the external storage root in a "Screenshots" folder, creating it when
     * missing, and then opens the share chooser for it.
     */
    public void store(Bitmap bm, String fileName) {
        final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Screenshots";
        File dir = new File(dirPath);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dirPath, fileName);

        // If writing fails, the exception is logged, the user is told and nothing is shared.
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            shareImage(file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(DownComerResultActivity.this, "Falha ao compartilhar imagem. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
        }

    }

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
            Toast.makeText(DownComerResultActivity.this, "Nenhum aplicativo disponível.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void getPermissions() {
        // A permission request is made when either storage permission is denied. If both are
        // granted, the screenshot is taken directly.
        if (ActivityCompat.checkSelfPermission
                (this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {
            // Only write permission is requested, with code 2, which onRequestPermissionsResult
            // checks for.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, 2);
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
                // An empty grantResults, which is what happens when the request is interrupted, is
                // treated like a denial and shows the explanation dialog.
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
     * Adds an empty entry under the typed title to the blueprints map, then switches the dialog
     * from its adding panel back to its main panel and reloads the spinner. Duplicate titles are
     * refused with a toast and leave the file unchanged.
     */
    public void addGroup(View v, AlertDialog ad) {
        final View container = v.findViewById(R.id.dsr_container);
        final View adding_container = v.findViewById(R.id.dsr_ll_add);
        final Spinner sp = (Spinner) v.findViewById(R.id.dsr_spinner_group);
        final EditText title = (EditText) v.findViewById(R.id.dsr_group_title);

        String group_name = "" + title.getText();

        if (group_name.equals("")) {
            Toast.makeText(DownComerResultActivity.this, "Por favor, insira um título para o " +
                    "grupo.", Toast.LENGTH_SHORT).show();
        } else {
            //Check for existing groups with that name
            try {
                // The blueprints file holds one serialized map: client or group name → (project
                // code or "$info" → list of strings). Every reader here casts it to that type.
                File file_blueprints = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
                Map<String, HashMap<String, ArrayList<String>>> cc;
                HashMap<String, ArrayList<String>> g;

                if (file_blueprints.exists()) {
                    FileInputStream fileIn = new FileInputStream(file_blueprints);
                    ObjectInputStream in = new ObjectInputStream(fileIn);
                    cc = (Map<String, HashMap<String, ArrayList<String>>>) in.readObject();
                    in.close();
                    fileIn.close();
                } else {
                    cc = new HashMap<>();
                }

                if (cc.containsKey(group_name)) {
                    Toast.makeText(DownComerResultActivity.this, "Já existe um grupo com esse " +
                            "nome. Por favor, insira um título diferente.", Toast.LENGTH_LONG).show();
                } else {
                    g = new HashMap<>();
                    cc.put(group_name, g);
                    // The whole map is written to "blueprints.tmp" and then renamed over the real
                    // file, so a write that fails partway leaves the previous file in place. A
                    // failed rename throws and reaches the catch below.
                    try (FileOutputStream fileOut = new FileOutputStream(file_blueprints + ".tmp");
                         ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                        out.writeObject(cc);
                    }
                    if (!new File(file_blueprints + ".tmp").renameTo(file_blueprints)) {
                        throw new IOException("blueprints not replaced");
                    }
                    Toast.makeText(DownComerResultActivity.this, "Grupo adicionado com sucesso!",
                            Toast.LENGTH_SHORT).show();

                    adding_container.setVisibility(View.GONE);
                    container.setVisibility(View.VISIBLE);

                    // These names are not sorted, unlike in saveIt and refreshClientList, and the
                    // placeholder here reads "Selecione um grupo".
                    ArrayList<String> arr = new ArrayList<>(cc.keySet());
                    arr.add(0, "Selecione um grupo");

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(DownComerResultActivity.this,
                            R.layout.spinner_sp_building_type, arr);
                    sp.setAdapter(arrayAdapter);

                    ad.setTitle("Salvar projeto");
                    ad.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    ad.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(DownComerResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
            }


        }
    }

    /**
     * Builds the save dialog with a client spinner and a title field. The buttons get their
     * listeners only after show(), so a failed check keeps the dialog open instead of closing it
     * automatically.
     */
    public void saveIt() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(DownComerResultActivity.this);
        final View v = getLayoutInflater().inflate(R.layout.dialog_save_result, null);
        builder.setView(v);
        builder.setTitle("Salvar projeto");
        // Null listeners are placeholders; getButton returns the buttons only after dialog.show(),
        // and the real handlers are set further down.
        builder.setPositiveButton("Salvar", null);
        builder.setNegativeButton("Cancelar", null);

        final EditText title = (EditText) v.findViewById(R.id.dsr_title);

        final AlertDialog dialog = builder.create();
        dialog.show();

        final View main_container = v.findViewById(R.id.dsr_container);
        final View adding_container = v.findViewById(R.id.dsr_ll_add);

        final View btm_add = v.findViewById(R.id.dsr_btm);

        btm_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save dialog is hidden, not discarded; addClient receives it and shows it
                // again when it closes either way.
                dialog.dismiss();
                addClient(dialog);
            }
        });

        File file_blueprints = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
        Map<String, HashMap<String, ArrayList<String>>> cc = new HashMap<>();

        try {
            if (file_blueprints.exists()) {
                FileInputStream fileIn = new FileInputStream(file_blueprints);
                ObjectInputStream in = new ObjectInputStream(fileIn);
                cc = (Map<String, HashMap<String, ArrayList<String>>>) in.readObject();
                in.close();
                fileIn.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        spinner_groups = (Spinner) v.findViewById(R.id.dsr_spinner_group);
        ArrayList<String> arr = new ArrayList<>(cc.keySet());
        Collections.sort(arr);
        // The placeholder sits at position 0, so the save handler treats position 0 as no client
        // chosen.
        arr.add(0, "Selecione um cliente");

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                R.layout.spinner_sp_building_type, arr);
        spinner_groups.setAdapter(arrayAdapter);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View controller) {
                try {
                    File file_blueprints = new File(getDir("DATA", Context.MODE_PRIVATE),
                            "blueprints");
                    Map<String, HashMap<String, ArrayList<String>>> cc;

                    // The file is read again on every click, so clients added through addClient
                    // after the dialog opened are part of the map that gets written back.
                    if (file_blueprints.exists()) {
                        FileInputStream fileIn = new FileInputStream(file_blueprints);
                        ObjectInputStream in = new ObjectInputStream(fileIn);
                        cc = (Map<String, HashMap<String, ArrayList<String>>>) in.readObject();
                        in.close();
                        fileIn.close();
                    } else {
                        cc = new HashMap<>();
                    }

                    SimpleDateFormat ddmmyyyy = new SimpleDateFormat("dd/MM/yyyy, HH:mm");

                    // Milliseconds since the epoch become the project key within the client's map,
                    // so two saves within the same millisecond would share a key.
                    String code = "" + new Date().getTime();
                    String ttl = "" + title.getText();

                    String date = ddmmyyyy.format(new Date().getTime());

                    if (ttl.equals("")) {
                        Toast.makeText(DownComerResultActivity.this, "Por favor, insira um título " +
                                "do projeto.", Toast.LENGTH_SHORT).show();
                    } else {
                        // Readers of saved projects depend on this fixed order: title, the type
                        // tag "dc", formatted date, fixture string, isTall as "true"/"false", and
                        // quantities string.
                        ArrayList<String> project_entry = new ArrayList<>(Arrays.asList(ttl, "dc", date,
                                DEVICES_STR, String.valueOf(isTall), String.valueOf(QTDS_STR)));

                        if (spinner_groups.getSelectedItemPosition() == 0) {
                            //Error no group selected
                            Toast.makeText(DownComerResultActivity.this, "Por favor, selecione um " +
                                    "grupo.", Toast.LENGTH_SHORT).show();
                        } else {
                            String selected_group = "" + spinner_groups.getSelectedItem();

                            HashMap<String, ArrayList<String>> client_projects;

                            // A selected name can be missing from the freshly read map, e.g. if
                            // the file changed since the spinner was filled; a new project map is
                            // then created for it.
                            if (cc.containsKey(selected_group)) {
                                client_projects = cc.get(selected_group);
                            } else {
                                client_projects = new HashMap<>();
                            }
                            client_projects.put(code, project_entry);
                            cc.put(selected_group, client_projects);

                            try (FileOutputStream fileOut = new FileOutputStream(file_blueprints + ".tmp");
                                 ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                                out.writeObject(cc);
                            }
                            if (!new File(file_blueprints + ".tmp").renameTo(file_blueprints)) {
                                throw new IOException("blueprints not replaced");
                            }

                            // This Vibrator v shadows the enclosing method's dialog view v within
                            // this block.
                            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                            if (v.hasVibrator()) {
                                //Vibrates for 0.3 second
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    v.vibrate(VibrationEffect.createOneShot(300,
                                            VibrationEffect.DEFAULT_AMPLITUDE));
                                } else {
                                    v.vibrate(300);
                                }
                            }

                            Toast.makeText(DownComerResultActivity.this, "Projeto salvo com " +
                                            "sucesso!",
                                    Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(DownComerResultActivity.this, "Falha ao salvar projeto. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // When the adding panel is showing, Cancel returns to the main panel and restores the
        // title and Save button rather than closing the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (main_container.getVisibility() == View.VISIBLE) {
                    dialog.dismiss();
                } else {
                    adding_container.setVisibility(View.GONE);
                    main_container.setVisibility(View.VISIBLE);

                    dialog.setTitle("Salvar projeto");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Reads the platform ANDROID_ID for this app and user through the content resolver.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads identifiers/<id>/dc once, computes C_DC from it and passes it to addCounting, which
     * writes it back and reveals the result.
     */
    public void getCountingOnline() {
        final DatabaseReference dbRef = firebaseDatabase.getReference();

        // With no reference, C_DC falls back to 2, the same value used when nothing is stored yet.
        if (dbRef == null) {
            C_DC = 2;
            addCounting();
            return;
        }

        String deviceID = new DeviceData(this).getID();
        DatabaseReference idRef = dbRef.child("identifiers").child(deviceID);
        Log.d("MenuTrails", "1");
        idRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Trails trails = dataSnapshot.getValue(Trails.class);
                if (trails != null && trails.getDc() != null) {
                    // The stored value is lowered by one on each visit: a stored 3 is written back
                    // as 2. A missing node or missing dc gives 2.
                    C_DC = trails.getDc() - 1;
                    Log.d("MenuTrails", "2");
                } else {
                    C_DC = 2;
                }

                addCounting();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(DownComerResultActivity.this, "Faha ao conectar ao servidor. Por favor, verifique sua conexão com a internet e tente novmente.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Writes C_DC to identifiers/<id>/dc. Only a successful write hides the dcrl_pb progress view
     * and shows the scroll view with the result; a failure shows a toast instead.
     */
    public void addCounting() {
        String deviceID = new DeviceData(this).getID();

        firebaseDatabase.getReference().child("identifiers").child(deviceID).child("dc").setValue(C_DC).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View progress = findViewById(R.id.dcrl_pb);
                        View scroll = findViewById(R.id.dcrl_scrollview);
                        progress.setVisibility(View.GONE);
                        scroll.setVisibility(View.VISIBLE);

                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DownComerResultActivity.this, "Faha ao conectar ao servidor. Por favor, verifique sua conexão com a internet e tente novmente.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        Log.d("MenuTrailsC", "1**");
        Map<String, Object> taskMap = new HashMap<>();
        taskMap.put("c", C_DC);
    }

    /**
     * Opens a "new client" dialog over the hidden save dialog. It stores name, phone and birth
     * date in the blueprints file, refreshes the save dialog's spinner and shows that dialog
     * again.
     */
    public void addClient(final AlertDialog main_dialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DownComerResultActivity.this);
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
                EditText et_name = (EditText) v.findViewById(R.id.dag_group_title);
                EditText et_phone = (EditText) v.findViewById(R.id.dag_group_tel);
                DatePicker dp = (DatePicker) v.findViewById(R.id.dag_group_date);

                String name = "" + et_name.getText();
                String phone = "" + et_phone.getText();

                Calendar calendar = Calendar.getInstance();
                // Calendar.getInstance() starts at the current moment, and set() changes only
                // year, month and day, so the stored birth time keeps the current time of day.
                calendar.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                Date birth_date = calendar.getTime();

                if (name.equals("")) {
                    Toast.makeText(DownComerResultActivity.this, "Por favor, insira o nome do " +
                            "cliente.", Toast.LENGTH_SHORT).show();
                } else {
                    //Check for existing clients with that name
                    try {
                        File file_blueprints = new File(getDir("DATA", Context.MODE_PRIVATE),
                                "blueprints");
                        Map<String, HashMap<String, ArrayList<String>>> cc;
                        HashMap<String, ArrayList<String>> g;

                        if (file_blueprints.exists()) {
                            FileInputStream fileIn = new FileInputStream(file_blueprints);
                            ObjectInputStream in = new ObjectInputStream(fileIn);
                            cc = (Map<String, HashMap<String, ArrayList<String>>>) in.readObject();
                            in.close();
                            fileIn.close();
                        } else {
                            cc = new HashMap<>();
                        }

                        // Client names are the top-level keys of the blueprints map, so a name
                        // equal to an existing client or group is refused.
                        if (cc.containsKey(name)) {
                            Toast.makeText(DownComerResultActivity.this, "Já existe um cliente com " +
                                    "este nome. Por favor, insira um nome diferente.", Toast.LENGTH_LONG).show();
                        } else {
                            g = new HashMap<>();

                            //Cliente informations, recoverable with '$info' key
                            ArrayList<String> info = new ArrayList<>();
                            info.add(phone);
                            info.add(birth_date.getTime() + "");

                            // A client's map thus holds "$info" next to project codes, which are
                            // numeric timestamps; code listing a client's projects has to tell the
                            // two kinds of key apart.
                            g.put("$info", info);
                            cc.put(name, g);
                            try (FileOutputStream fileOut = new FileOutputStream(file_blueprints + ".tmp");
                                 ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                                out.writeObject(cc);
                            }
                            if (!new File(file_blueprints + ".tmp").renameTo(file_blueprints)) {
                                throw new IOException("blueprints not replaced");
                            }

                            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                            if (v.hasVibrator()) {
                                //Vibrates for 0.3 second
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    v.vibrate(VibrationEffect.createOneShot(300,
                                            VibrationEffect.DEFAULT_AMPLITUDE));
                                } else {
                                    v.vibrate(300);
                                }
                            }

                            Toast.makeText(DownComerResultActivity.this, "Cliente adicionado com " +
                                    "sucesso!", Toast.LENGTH_SHORT).show();

                            dialog.dismiss();
                            // The spinner is rebuilt before the save dialog shows again, so the
                            // new client can be picked right away.
                            refreshClientList();
                            main_dialog.show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(DownComerResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
                        // On any failure, including a failed rename, this dialog closes and the
                        // save dialog comes back, while the file stays as it was.
                        dialog.dismiss();
                        main_dialog.show();
                    }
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
     * Reloads client names sorted with the placeholder first, as saveIt does; if the file can't be
     * read, it shows only the placeholder.
     */
    public void refreshClientList() {
        File file_blueprints = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
        Map<String, HashMap<String, ArrayList<String>>> cc = new HashMap<>();

        try {
            if (file_blueprints.exists()) {
                FileInputStream fileIn = new FileInputStream(file_blueprints);
                ObjectInputStream in = new ObjectInputStream(fileIn);
                cc = (Map<String, HashMap<String, ArrayList<String>>>) in.readObject();
                in.close();
                fileIn.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> arr = new ArrayList<>(cc.keySet());
        Collections.sort(arr);
        arr.add(0, "Selecione um cliente");

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                R.layout.spinner_sp_building_type, arr);
        spinner_groups.setAdapter(arrayAdapter);
    }
}
