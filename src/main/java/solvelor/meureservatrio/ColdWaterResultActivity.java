/*
 * Works out a cold-water pipe size from a list of fixtures and their quantities and shows it, then
 * lets the user share a screenshot of the result or save the project. Device names and counts
 * arrive as "<sep>"-joined intent extras. processData parses them, loadUI lists them, and
 * designTube sums two per-fixture weights from WASTEWATER_UTC; getDN turns the second sum into PVC
 * pipe sizes. The result view is shown only after getCountingOnline and addCounting have written a
 * per-device counter to Firebase. Saving reads and rewrites a serialized map in the private
 * "blueprints" file: client names map to their projects.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.util.Map;

public class ColdWaterResultActivity extends AppCompatActivity {
    Double total_flow;
    /**
     * Value written to identifiers/<device id>/water. getCountingOnline sets it to the stored
     * value minus one, or to 2 when nothing is stored, before addCounting runs.
     */
    Integer C_WATER;
    FirebaseDatabase firebaseDatabase;
    private Spinner spinner_groups;
    /**
     * Fixture label to a two-element list. Index 0 is added into the flow shown in l/s, and index
     * 1 into the value given to getDN. Labels in the "devices" extra must match these keys
     * exactly, or get returns null and designTube throws.
     */
    private HashMap<String, ArrayList<Double>> WASTEWATER_UTC = new HashMap<>();
    private HashMap<Integer, Integer> DNS = new HashMap<>();
    /**
     * Parallel to devices_qtds by index, in the order of the "devices" extra.
     */
    private ArrayList<String> devices;
    /**
     * The raw extras are kept unsplit so saveIt can store them as the project's last two fields.
     */
    private String DEVICES_STR;
    private String QTDS_STR;
    private ArrayList<Integer> devices_qtds = new ArrayList<>();
    private ArrayList<Integer> spinner_ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coldwater_result_layout);
        // The table must be filled first, because processData runs loadUI and then designTube,
        // which reads it.
        loadWaterConsumptionData();
        processData();
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = (AdView) findViewById(R.id.adview_rec);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Sign-in is started without waiting for it, while the counter query runs on a separate
        // thread. The progress view stays until addCounting's write succeeds.
        auth.signInAnonymously();
        this.firebaseDatabase = FirebaseDatabase.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                getCountingOnline();
            }
        }).start();
        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.reservoir_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu routing: home goes back, share goes through the permission check before capturing,
        // and save opens the save dialog.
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

    /**
     * Each value is a pair: index 0 is the flow contribution and index 1 is the weight that getDN
     * sizes from.
     */
    public void loadWaterConsumptionData() {
        /* load water pipe data */
        WASTEWATER_UTC.put("Bacia sanitária (caixa de descarga)", new ArrayList<>(Arrays.asList(0.15, 0.30)));
        WASTEWATER_UTC.put("Bacia sanitária (válvula de descarga)", new ArrayList<>(Arrays.asList(1.7, 32.)));
        WASTEWATER_UTC.put("Banheira de residência (misturador)", new ArrayList<>(Arrays.asList(0.30, 1.0)));
        WASTEWATER_UTC.put("Bebedouro", new ArrayList<>(Arrays.asList(0.10, 0.10)));
        WASTEWATER_UTC.put("Bidê", new ArrayList<>(Arrays.asList(0.10, 0.10)));
        WASTEWATER_UTC.put("Chuveiro ou ducha comum", new ArrayList<>(Arrays.asList(0.20, 0.40)));
        WASTEWATER_UTC.put("Chuveiro elétrico", new ArrayList<>(Arrays.asList(0.10, 0.10)));
        WASTEWATER_UTC.put("Lavadora de pratos ou de roupas", new ArrayList<>(Arrays.asList(0.30, 1.0)));
        WASTEWATER_UTC.put("Lavatório", new ArrayList<>(Arrays.asList(0.15, 0.30)));
        WASTEWATER_UTC.put("Mictório com sifão integrado", new ArrayList<>(Arrays.asList(0.5, 2.8)));
        WASTEWATER_UTC.put("Mictório sem sifão integrado", new ArrayList<>(Arrays.asList(0.15, 0.30)));
        WASTEWATER_UTC.put("Mictório tipo calha", new ArrayList<>(Arrays.asList(0.15, 0.30)));
        WASTEWATER_UTC.put("Pia comum", new ArrayList<>(Arrays.asList(0.25, 0.70)));
        WASTEWATER_UTC.put("Pia com torneira elétrica", new ArrayList<>(Arrays.asList(0.1, 0.1)));
        WASTEWATER_UTC.put("Tanque", new ArrayList<>(Arrays.asList(0.25, 0.70)));
        WASTEWATER_UTC.put("Torneira de jardim ou de lavagem geral", new ArrayList<>(Arrays.asList(0.20, 0.40)));
    }

    public void processData() {
        // The activity needs extras. Both strings are split on "<sep>" and must have the same
        // number of parts, in the same order.
        Bundle data = getIntent().getExtras();
        String devices_str = data.getString("devices", "");
        String qtds_str = data.getString("qtds", "");
        DEVICES_STR = devices_str;
        QTDS_STR = qtds_str;
        String[] device_parts = devices_str.split("<sep>");
        String[] qtd_parts = qtds_str.split("<sep>");
        // Each quantity part must be an integer, or Integer.valueOf throws. An empty "qtds" extra
        // yields one empty part, which also throws. For example, "2<sep>1" gives [2, 1].
        for (String s : qtd_parts) {
            devices_qtds.add(Integer.valueOf(s));
        }
        devices = new ArrayList<>(Arrays.asList(device_parts));
        loadUI();
    }

    public void loadUI() {
        TextView tv_devices = (TextView) findViewById(R.id.trl_tv_devices);
        String html = "";
        // One paragraph per device, such as "- Tanque (1)". The loop runs over devices, so a
        // shorter quantity list throws an index error.
        for (int i = 0; i < devices.size(); i++) {
            html += "<p>- " + devices.get(i) + " (" + devices_qtds.get(i) + ") </p>";
        }
        tv_devices.setText(Html.fromHtml(html));
        designTube();
    }

    /**
     * Multiplies each fixture's two table values by its count and sums them. For example, 2 Bidê
     * and 1 Tanque give flow 0.10×2 + 0.25×1 = 0.45 and weight 0.10×2 + 0.70×1 = 0.90. getDN(0.90)
     * then returns 20 mm / 1/2".
     */
    public void designTube() {
        double d_flow = 0.0;
        double d_qm = 0.0;
        for (int i = 0; i < devices.size(); i++) {
            String device = devices.get(i);
            Integer count = devices_qtds.get(i);
            d_flow += (WASTEWATER_UTC.get(device).get(0) * (double) count);
            d_qm += WASTEWATER_UTC.get(device).get(1) * (double) count;
        }
        String[] d_dn = getDN(d_qm);
        TextView tv_res = (TextView) findViewById(R.id.trl_res);
        TextView tv_method = (TextView) findViewById(R.id.trl_tv_method);
        TextView tv_flow = (TextView) findViewById(R.id.trl_tv_flow);
        TextView tv_sflow = (TextView) findViewById(R.id.trl_tv_sflow);
        TextView tv_slope = (TextView) findViewById(R.id.trl_tv_slope);
        // getDN returns null only when the weight sum is above 100, or is NaN.
        if (d_dn == null) {
            AlertDialog.Builder adb_result = new AlertDialog.Builder(ColdWaterResultActivity.this);
            adb_result.setTitle("Ops");
            adb_result.setMessage("O conduto necessita de um dimensionamento mais complexo que o Hydro ainda não realiza. Fale com um engenheiro e dimensione a sua instalação.");
            adb_result.setNegativeButton(
                    "Falar com engenheiro", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(ColdWaterResultActivity.this, ContactEngineer.class));

                        }
                    });
            adb_result.setPositiveButton(
                    "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();

                        }
                    });
            adb_result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
            // Pressing any button also dismisses the dialog, so this listener runs after each
            // button handler. The activity is therefore left even after ContactEngineer has been
            // started.
            adb_result.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onBackPressed();
                }
            });
            adb_result.show();
        } else {
            tv_method.setText("Ábaco de Luneta");
            // The raw double is concatenated without rounding.
            tv_flow.setText(d_flow + " l/s");
            // Index 0 is the solvent-weld size in mm and index 1 is the threaded size in inches.
            tv_res.setText(d_dn[0] + " mm - PVC Soldável ou\n" + d_dn[1] + " - PVC Roscável");
        }
    }

    /**
     * The worker thread only looks up the views and posts to the scroll view with a 100 ms delay.
     * The posted runnable runs on the main thread, so the runOnUiThread blocks inside it run at
     * once, in order. Drawing therefore completes before store saves the bitmap.
     */
    public void getScreenshot() {
        final ProgressDialog pd = new ProgressDialog(ColdWaterResultActivity.this);
        pd.setMessage("Processando informações. Por favor, aguarde...");
        pd.setIndeterminate(true);
        pd.show();
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                final ScrollView sv = (ScrollView) findViewById(R.id.trl_scrollview);
                final View view = findViewById(R.id.trl_ll);
                sv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_UP);
                        // The bitmap is sized to the inner layout trl_ll, while the scroll view's
                        // background and contents are drawn onto it.
                        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                        final Canvas canvas = new Canvas(bitmap);
                        final Drawable bgDrawable = sv.getBackground();
                        ColdWaterResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bgDrawable != null) bgDrawable.draw(canvas);
                                else canvas.drawColor(Color.WHITE);
                                sv.draw(canvas);
                            }
                        });
                        Date now = new Date();
                        // The file name is the current time in milliseconds plus ".png", which
                        // keeps each capture distinct.
                        store(bitmap, (now.getTime() + ".png"));
                        ColdWaterResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                            }
                        });

                    }
                }, 100L);
            }
        });
        background.start();
    }

    /**
     * Writes into a "Screenshots" folder on external storage, creating it if needed. Sharing
     * happens only after the stream is closed without error. Any failure is printed and shown in a
     * toast, and nothing is shared.
     */
    public void store(Bitmap bm, String fileName) {
        // The folder sits on shared external storage, which is why getPermissions asks for storage
        // access before capturing.
        final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dirPath, fileName);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect here.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // ActivityNotFoundException is handled inside shareImage. Any other exception it
            // throws reaches the catch below and shows the failure toast.
            shareImage(file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ColdWaterResultActivity.this, "Falha ao compartilhar imagem. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareImage(File file) {
        // A file-scheme Uri pointing at the saved PNG is attached as EXTRA_STREAM. The subject and
        // text extras are empty.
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
            Toast.makeText(ColdWaterResultActivity.this, "Nenhum aplicativo disponível.", Toast.LENGTH_SHORT).show();
        }
    }

    public void getPermissions() {
        // Both read and write access are checked, but only write access is requested. Request code
        // 2 is matched in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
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
                // grantResults can be empty when the request is interrupted, and that case is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getScreenshot();
                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle("Compartilhamento indisponível");
                    adb.setMessage("Para utilizar a função de compartilhamento, conceda as permissões de acesso ao aplicativo.");
                    adb.setPositiveButton("OK", null);
                    adb.show();
                }
        }
    }

    /**
     * Adds an empty project map under a new title in the blueprints file, then switches the dialog
     * back to its save view. An empty or already used title stops the method with a toast and
     * writes nothing.
     */
    public void addGroup(View v, final AlertDialog ad) {
        final View view = v.findViewById(R.id.dsr_container);
        final View add = v.findViewById(R.id.dsr_ll_add);
        // A local spinner found in v, not the spinner_groups field.
        Spinner spinner_groups = (Spinner) v.findViewById(R.id.dsr_spinner_group);
        EditText et_G = (EditText) v.findViewById(R.id.dsr_group_title);
        String title = et_G.getText() + "";
        if (title.equals("")) {
            Toast.makeText(ColdWaterResultActivity.this, "Por favor, insira um título para o grupo.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            File file = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
            HashMap<String, Object> data = new HashMap<>();
            if (file.exists()) {
                try (FileInputStream f = new FileInputStream(file);
                     ObjectInputStream s = new ObjectInputStream(f)) {
                    // The file holds a serialized HashMap whose top-level keys are client or group
                    // names. Each value is a HashMap of that client's entries.
                    data = (HashMap<String, Object>) s.readObject();
                }
            }
            if (data.containsKey(title)) {
                Toast.makeText(ColdWaterResultActivity.this, "Já existe um grupo com esse nome. Por favor, insira um título diferente.", Toast.LENGTH_LONG).show();
                return;
            }
            data.put(title, new HashMap<String, Object>());
            // The map is written to a ".tmp" sibling and then renamed over the real file. An
            // interrupted write leaves the previous file in place. A failed rename throws and goes
            // to the catch.
            try (FileOutputStream f = new FileOutputStream(file + ".tmp");
                 ObjectOutputStream s = new ObjectOutputStream(f)) {
                s.writeObject(data);
            }
            if (!new File(file + ".tmp").renameTo(file)) {
                throw new IOException("blueprints not replaced");
            }
            Toast.makeText(ColdWaterResultActivity.this, "Grupo adicionado com sucesso!", Toast.LENGTH_SHORT).show();
            add.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            // Order follows HashMap key order, which is not sorted, unlike saveIt and
            // refreshClientList. The prompt entry is placed at position 0.
            ArrayList<String> groups = new ArrayList<>(data.keySet());
            groups.add(0, "Selecione um grupo");
            spinner_groups.setAdapter(new ArrayAdapter(this, R.layout.spinner_sp_building_type, groups));
            ad.setTitle("Salvar projeto");
            ad.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            ad.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ColdWaterResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
        }

    }

    public void saveIt() {
        AlertDialog.Builder adb_save_project = new AlertDialog.Builder(this);
        View vs = getLayoutInflater().inflate(R.layout.dialog_save_result, null);
        adb_save_project.setView(vs);
        adb_save_project.setTitle("Salvar projeto");
        // Null listeners are set here and real ones are attached after show(), because getButton
        // returns null before then. A custom click listener also keeps the dialog open when
        // validation fails.
        adb_save_project.setPositiveButton("Salvar", null);
        adb_save_project.setNegativeButton("Cancelar", null);
        final EditText et_title = (EditText) vs.findViewById(R.id.dsr_title);
        final AlertDialog adr = adb_save_project.create();
        adr.show();
        final View view = vs.findViewById(R.id.dsr_container);
        final View add = vs.findViewById(R.id.dsr_ll_add);
        final View btm_select = vs.findViewById(R.id.dsr_btm_save);
        View btm_add_group = vs.findViewById(R.id.dsr_btm);
        // The save dialog is hidden while addClient runs. addClient calls show() on the same
        // dialog afterwards, so its views and typed title are kept.
        btm_add_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adr.dismiss();
                addClient(adr);
            }
        });
        // Read errors are only printed, so a missing or unreadable file leaves just the prompt in
        // the spinner.
        File file = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
        HashMap<String, Object> data = new HashMap<>();
        try {
            if (file.exists()) {
                try (FileInputStream f = new FileInputStream(file);
                     ObjectInputStream s = new ObjectInputStream(f)) {
                    data = (HashMap<String, Object>) s.readObject();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stores the spinner in the field so refreshClientList can repopulate it later.
        // refreshClientList therefore depends on saveIt having run first.
        spinner_groups = (Spinner) vs.findViewById(R.id.dsr_spinner_group);
        ArrayList<String> groups = new ArrayList<>(data.keySet());
        // Sorted names follow the prompt at position 0, so a selected position of 0 means nothing
        // was chosen.
        Collections.sort(groups);
        groups.add(0, "Selecione um cliente");
        ArrayAdapter groupsAdapter = new ArrayAdapter<>(ColdWaterResultActivity.this, R.layout.spinner_sp_building_type, groups);

        spinner_groups.setAdapter(groupsAdapter);
        adr.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The file is read again on each click, so clients added through addClient
                    // after the dialog opened are included.
                    File file = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
                    HashMap<String, Object> data = new HashMap<>();
                    if (file.exists()) {
                        try (FileInputStream f = new FileInputStream(file);
                             ObjectInputStream s = new ObjectInputStream(f)) {
                            data = (HashMap<String, Object>) s.readObject();
                        }
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
                    Date date = new Date();
                    // The project key is the current time in milliseconds as a string. It cannot
                    // equal the "$info" key that addClient adds.
                    String key = date.getTime() + "";
                    String title = et_title.getText() + "";
                    // The title is checked before the group, so only the first missing field is
                    // reported.
                    if (title.equals("")) {
                        Toast.makeText(ColdWaterResultActivity.this, "Por favor, insira um título do projeto.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    /* Data struct: [title, type, date, devices_str, qtds_str] */
                    ArrayList<String> params = new ArrayList<>(Arrays.asList(title, "cdw", sdf.format(new Date().getTime()), DEVICES_STR, QTDS_STR));
                    if (spinner_groups.getSelectedItemPosition() == 0) {
                        Toast.makeText(ColdWaterResultActivity.this, "Por favor, selecione um grupo.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String group = spinner_groups.getSelectedItem() + "";
                    HashMap<String, Object> group_projects = new HashMap<>();
                    // If the group is absent, a new inner map is created, so the project is still
                    // stored.
                    if (data.containsKey(group)) group_projects = (HashMap<String, Object>) data.get(group);
                    group_projects.put(key, params);
                    data.put(group, group_projects);
                    try (FileOutputStream f = new FileOutputStream(file + ".tmp");
                         ObjectOutputStream s = new ObjectOutputStream(f)) {
                        s.writeObject(data);
                    }
                    // Same temp-file-then-rename step as in addGroup. On failure the dialog stays
                    // open with a toast.
                    if (!new File(file + ".tmp").renameTo(file)) {
                        throw new IOException("blueprints not replaced");
                    }
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        // VibrationEffect exists from API 26, and older devices use the
                        // duration-only call. Both vibrate for 300 ms.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(300);
                        }
                    }
                    Toast.makeText(ColdWaterResultActivity.this, "Projeto salvo com sucesso!", Toast.LENGTH_SHORT).show();
                    adr.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ColdWaterResultActivity.this, "Falha ao salvar projeto. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        adr.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the save view is visible, the dialog is closed. Otherwise the add panel is
                // hidden, and the save view, title and positive button are restored.
                if (view.getVisibility() == View.VISIBLE) {
                    adr.dismiss();
                } else {
                    add.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                    adr.setTitle("Salvar projeto");
                    adr.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            }

        });

    }

    /**
     * Builds a septic-tank volume explanation as TeX inside HTML and renders it with MathJax in
     * frl_report. v_total is printed as given and is not recomputed from the other arguments. For
     * example, N=5, C=100, T=1, K=57 and L_f=1 give 1000 + 5(100×1 + 57×1) = 1785, which the
     * caller must pass in.
     */
    public void setDetailedReport(String s, Double c, Double p, Double t, int k, Double l_f, String temp, Long v_total) {
        /*
         * s: building type
         * c: Contribution
         * p: Population
         * t: Detention time
         * k: total sludge accumulation rate
         * l_f: fresh sludge contribution
         * temp: Temperature
         * v_total: total volume
         * */
        MathView wv_report = (MathView) findViewById(R.id.frl_report);
        // Enables automatic line breaking in all three MathJax output renderers, so long formulas
        // wrap inside the view.
        wv_report.config("MathJax.Hub.Config({\n" +
                "  CommonHTML: { linebreaks: { automatic: true } },\n" +
                "  \"HTML-CSS\": { linebreaks: { automatic: true } },\n" +
                "         SVG: { linebreaks: { automatic: true } }\n" +
                "});");
        // Double arguments are concatenated with Java's toString, so 100 appears as "100.0" in the
        // formula.
        wv_report.setText("" +
                "<p>Segundo a NBR 7229, para " + s + " tem-se uma contribuição de esgoto unitária \\(C = " + c + " l/dia\\). </p>" +
                "<p>Para o mesmo tipo de edificação, a Norma especifica uma contribuição de Lodo Fresco \\(L_f = " + l_f + " l/dia \\).<p>" +
                "<p>O empreendimento em questão tem uma População ou quantidade de contribuições " +
                "unitárias (\\(N = " + p + ")\\).<p>" +
                "<p>A partir de tais informações  pode-se obter, a partir da Tabela 2 da Norma, o período de detenção dos despejos," +
                " sendo o mesmo igual a \\(T = " + t + " dia \\)." +
                "</p>" +
                "<p>O local de instalação da fossa possui uma temperatura ambiente média " + temp + ". O intervalo entre limpezas da fossa é de 1 ano." +
                "</p>" +
                "<p>A partir dessas informações, pode-se obter, a partir da Tabela 3 da Norma, o valor da taxa de acumulação total de lodo" +
                "(\\(K\\)), sendo a mesma igual a \\(K = " + k + "\\)." +
                "</p>" +
                "<p>Com os valores obtidos acima, pode-se calcular o volume útil total (\\(V_{total}\\)) da fossa:</p>" +
                "" +
                "<p>\\(V_{total} = 1000 + N(CT + KL_f) = 1000 + " + p + "(" + c + "\\times" + t + " + " + k + "\\times" + l_f + ") = " + v_total + "l \\)" +
                "</p>");
    }

    /**
     * Shows a dialog for a new client's name, phone and date, stores them, and then reopens the
     * main save dialog. Success, failure and cancel each end by calling main.show().
     */
    public void addClient(final AlertDialog main) {
        AlertDialog.Builder adb_add = new AlertDialog.Builder(this);
        final View dialog_view = getLayoutInflater().inflate(R.layout.dialog_add_group, null);
        adb_add.setPositiveButton("Criar", null);
        adb_add.setNegativeButton("Cancelar", null);
        adb_add.setTitle("Novo cliente");
        adb_add.setView(dialog_view);
        final AlertDialog ad = adb_add.create();
        ad.show();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText et_G = (EditText) dialog_view.findViewById(R.id.dag_group_title);
                EditText et_GT = (EditText) dialog_view.findViewById(R.id.dag_group_tel);
                DatePicker dp_GD = (DatePicker) dialog_view.findViewById(R.id.dag_group_date);
                String title = et_G.getText() + "";
                String client_tel = et_GT.getText() + "";
                Calendar cal = Calendar.getInstance();
                // DatePicker months are zero-based, like Calendar's. The hour and minute keep the
                // current time, because only the date fields are set.
                cal.set(dp_GD.getYear(), dp_GD.getMonth(), dp_GD.getDayOfMonth());
                Date d = cal.getTime();
                if (title.equals("")) {
                    Toast.makeText(ColdWaterResultActivity.this, "Por favor, insira o nome do cliente.", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    File file = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
                    HashMap<String, Object> data = new HashMap<>();
                    if (file.exists()) {
                        try (FileInputStream f = new FileInputStream(file);
                             ObjectInputStream s = new ObjectInputStream(f)) {
                            data = (HashMap<String, Object>) s.readObject();
                        }
                    }
                    // Names must be unique top-level keys, and a duplicate leaves the dialog open
                    // with a toast.
                    if (data.containsKey(title)) {
                        Toast.makeText(ColdWaterResultActivity.this, "Já existe um cliente com este nome. Por favor, insira um nome diferente.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    HashMap<String, Object> client_projects = new HashMap<>();
                    ArrayList<String> util = new ArrayList<>();
                    util.add(client_tel);
                    util.add(d.getTime() + "");
                    // The client's projects map starts with a "$info" entry holding [phone, date
                    // in milliseconds]. saveIt later adds projects beside it under timestamp keys.
                    client_projects.put("$info", util);
                    data.put(title, client_projects);
                    try (FileOutputStream f = new FileOutputStream(file + ".tmp");
                         ObjectOutputStream s = new ObjectOutputStream(f)) {
                        s.writeObject(data);
                    }
                    if (!new File(file + ".tmp").renameTo(file)) {
                        throw new IOException("blueprints not replaced");
                    }
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (v.hasVibrator()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            v.vibrate(300);
                        }
                    }
                    Toast.makeText(ColdWaterResultActivity.this, "Cliente adicionado com sucesso!", Toast.LENGTH_SHORT).show();
                    ad.dismiss();
                    // The spinner is refreshed before the save dialog reappears, so the new client
                    // can be selected at once.
                    refreshClientList();
                    main.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ColdWaterResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
                    ad.dismiss();
                    main.show();
                }
            }
        });
        ad.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
                main.show();
            }
        });
    }

    /**
     * Rebuilds the save dialog's spinner from the file, with sorted names after the prompt. It
     * writes into the spinner_groups field set by saveIt.
     */
    public void refreshClientList() {
        File file = new File(getDir("DATA", Context.MODE_PRIVATE), "blueprints");
        HashMap<String, Object> data = new HashMap<>();
        try {
            if (file.exists()) {
                try (FileInputStream f = new FileInputStream(file);
                     ObjectInputStream s = new ObjectInputStream(f)) {
                    data = (HashMap<String, Object>) s.readObject();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> groups = new ArrayList<>(data.keySet());
        Collections.sort(groups);
        groups.add(0, "Selecione um cliente");
        ArrayAdapter groupsAdapter = new ArrayAdapter<>(ColdWaterResultActivity.this, R.layout.spinner_sp_building_type, groups);
        spinner_groups.setAdapter(groupsAdapter);
    }

    public void getCountingOnline() {
        DatabaseReference myRef = firebaseDatabase.getReference();
        if (myRef == null) {
            // 3 - 1 is 2, the same value used when nothing is stored for this device.
            this.C_WATER = 3 - 1;
            addCounting();
        } else {
            String string = new DeviceData(this).getID();
            // One read of identifiers/<DeviceData id>. The value is mapped to Trails, and its
            // water field drives C_WATER.
            DatabaseReference dft = myRef.child("identifiers").child(string);
            Log.d("MenuTrails", "1");
            dft.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Trails trails_counting = dataSnapshot.getValue(Trails.class);
                    if (trails_counting == null) {
                        C_WATER = 3 - 1;
                    } else {
                        if (trails_counting.getWater() == null) C_WATER = 3 - 1;
                        else {
                            // Each opening of this screen writes the stored count minus one. For
                            // example, stored 3 writes 2, and stored 0 writes -1, since no lower
                            // bound is checked here.
                            C_WATER = trails_counting.getWater().intValue() - 1;
                            Log.d("MenuTrails", "2");
                        }
                    }
                    addCounting();
                    Log.d("MenuTrails", "3");
                }

                // On cancel the progress indicator stays and the result is never revealed; the user
                // is told the server could not be reached.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(ColdWaterResultActivity.this, "Faha ao conectar ao servidor. Por favor, verifique sua conexão com a internet e tente novmente.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Writes C_WATER to the device's water child. Only a successful write hides the progress view
     * and reveals the result. A failure shows a toast and keeps the result hidden.
     */
    public void addCounting() {
        String string = new DeviceData(this).getID();
        DatabaseReference myRef = firebaseDatabase.getReference();
        myRef.child("identifiers").child(string).child("water").setValue(C_WATER).
                addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View pb = findViewById(R.id.pb);
                                View sv = findViewById(R.id.trl_scrollview);
                                pb.setVisibility(View.GONE);
                                sv.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ColdWaterResultActivity.this, "Faha ao conectar ao servidor. Por favor, verifique sua conexão com a internet e tente novmente.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Returns the platform ANDROID_ID. The counter path uses DeviceData's id instead.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Maps the summed weight q to PVC sizes as {mm, inches}. The ranges are below 1.1 for 20, 1.1
     * to 3.5 for 25, 3.5 to 18 for 32, 18 to 44 for 40, and 44 to 100 inclusive for 50. Above 100
     * it returns null. For example, one valve-flush toilet with weight 32 gives 40 mm / 1.1/4".
     * Negative q gives 20 mm, and NaN fails every test and gives null.
     */
    public String[] getDN(double q) {
        if (q < 1.1) return new String[]{"20", "1/2\""};
        else if (q >= 1.1 && q < 3.5) return new String[]{"25", "3/4\""};
        else if (q >= 3.5 && q < 18) return new String[]{"32", "1\""};
        else if (q >= 18 && q < 44) return new String[]{"40", "1.1/4\""};
        else if (q >= 44 && q <= 100.) return new String[]{"50", "1.1/2\""};

        else return null;
    }


}
