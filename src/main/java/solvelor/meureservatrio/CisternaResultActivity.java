/*
 * Sizes a rainwater cistern from a roof area, a daily water demand and a monthly rainfall table,
 * then shows the result, lets the user share a screenshot of it and saves it as a project under a
 * client. loadData reads the intent extras and the rainfall table, loadUI shows the inputs, and
 * processData builds cumulative rain and demand curves, a storage volume and a 6% volume, which
 * showInformation displays. In parallel, a background thread reads a per-device counter in
 * Firebase, lowers it by one and writes it back. Saving and client creation each read the whole
 * serialized blueprints map from private storage, change it, and write it back through a temporary
 * file that is renamed over the original.
 */
package solvelor.meureservatrio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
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

public class CisternaResultActivity extends AppCompatActivity {
    /**
     * Roof catchment area in m², taken from the "area" extra; it is -1 when that extra is absent.
     */
    private Double AREA;
    /**
     * Monthly demand in m³, set in loadData as daily liters × 30 / 1000, so 200 l/day becomes 6.0.
     * loadUI and the save listener reverse this conversion to show or store liters per day.
     */
    private Double DEMAND;

    /**
     * Rainfall keyed by month index 0 to 11, replaced in loadData by the table read from the raw
     * resource. processData multiplies each value by the area in m² and divides by 1000 to get m³.
     */
    private HashMap<Integer, Double> PRECIPITATION_DATA = new HashMap<>();

    private String CITY;

    /**
     * Assigned in onCreate before the counting thread starts, because getCountingOnline and
     * addCounting read it.
     */
    FirebaseDatabase firebaseDatabase;

    /**
     * Counter value that addCounting writes to this device's record; getCountingOnline sets it
     * before each write.
     */
    Integer C_CISTERNA;



        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.cisterna_result_layout);


            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

            AdView adView = (AdView) findViewById(R.id.adview_rec);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Anonymous sign-in is started but not awaited, so the database read that follows can
            // begin before it finishes.
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            firebaseAuth.signInAnonymously();
            firebaseDatabase = FirebaseDatabase.getInstance();
            // Counting runs off the main thread. firebaseDatabase must already be assigned at this
            // point, because getCountingOnline reads it straight away.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getCountingOnline();
                }
            }).start();

            // Results are computed synchronously on the main thread, independently of the Firebase
            // counting.
            loadData();
        }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reservoir_result, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Sharing first passes the storage permission check, which starts the screenshot only when
        // access is already granted.
        if (item.getItemId() == R.id.rr_share) {
            getPermissions();

            return true;
        }

        if (item.getItemId() == R.id.rr_save){
            saveIt();

            return true;
        }

        // Returning false leaves any other menu item unhandled here.
        return false;
    }

       public void loadData(){
            // The rainfall table comes from a raw resource parsed by CSVFile into a month-indexed
            // map.
            InputStream dataFile = getResources().openRawResource(R.raw.salvador);
            CSVFile csv = new CSVFile(dataFile);
            HashMap<Integer, Double> d_tmp = csv.read();

            Bundle b = getIntent().getExtras();

            // A missing extra yields -1 here; for demand that becomes -1 × 30 / 1000 = -0.03 m³.
            AREA = b.getDouble("area", -1);

            DEMAND = b.getDouble("demand", -1)*30/1000; //daily demand in liters, multiplied by 30 for a month and divided by 1000 to convert to m^3

            CITY = b.getString("city", "");

            PRECIPITATION_DATA = d_tmp;

           // loadUI and processData both read the fields set above, so they must run after those
           // assignments.
           loadUI();

            processData();

        }

        public void loadUI(){
            TextView crl_area = (TextView) findViewById(R.id.crl_area);
            TextView crl_demand = (TextView) findViewById(R.id.crl_demand);
            TextView crl_city = (TextView) findViewById(R.id.crl_city);

            // AREA is printed through Double's string form, so 100 shows as "100.0 m²".
            String text_area = ""+AREA+" m²";
            crl_area.setText(text_area);
            // Converts the monthly m³ back to liters per day: 6.0 × 1000 / 30 = 200.00. Locale.US
            // forces a dot as the decimal separator.
            crl_demand.setText(String.format(Locale.US, "%.2f", (DEMAND/30*1000))+" l");
            crl_city.setText(CITY);
        }

        /**
         * Walks the twelve months and accumulates demand and collected rain in m³. It then derives
         * a storage volume from the monthly deficits, and a 6% volume from the yearly totals
         * converted to liters, and passes both to showInformation together with the chart data.
         */
        public void processData(){
            double temp_demand = DEMAND;

            double area = AREA;

            HashMap<Integer, Double> precipitation = new HashMap<>();
            ArrayList<Entry> rain_y_axis = new ArrayList<>();
            ArrayList<Entry> demand_y_axis = new ArrayList<>();
            ArrayList<Entry> cs_rain_y_axis = new ArrayList<>();

            Double dem_w = 0.0;
            ArrayList<String> x_axis_labels = new ArrayList<>();
            Double rain_w = 0.0;
            // With area 100 m², 150 mm of rain in a month and 6.0 m³ of demand, the month adds
            // 15.0 m³ to rain_w and 6.0 m³ to dem_w.
            for (int i=0; i<12; i++){
                dem_w += temp_demand; //same demand every month

                // Every month index from 0 to 11 must be present: a null value fails when it is
                // unboxed for the multiplication.
                Double rain = PRECIPITATION_DATA.get(i)*area/1000; //rain per month in cubic meters

                rain_w += rain; //total accumulated rain

                // Entries use the chart library's value-plus-x-index form; the double passes
                // through its string form to become a Float.
                demand_y_axis.add(i, new Entry(Float.valueOf(String.valueOf(dem_w)), i));

                rain_y_axis.add(new Entry(Float.valueOf(String.valueOf(rain)), i));

                cs_rain_y_axis.add(new Entry(Float.valueOf(String.valueOf(rain_w)), i));

                // X labels are the month numbers "1" to "12", stored at the same index as their
                // entries.
                x_axis_labels.add(i, (i+1)+"");

                // Keeps each month's collected volume for the deficit calculation below.
                precipitation.put(i, rain);
            }

            // The chart compares cumulative rain with cumulative demand; the demand curve is
            // always a straight line because every month has the same demand.
            LineDataSet rains = new LineDataSet(cs_rain_y_axis, "Precipitações acumuladas (m³)");

            LineDataSet dems = new LineDataSet(demand_y_axis, "Demanda acumulada (m³)");

            dems.setColor(Color.RED);
            dems.setCircleColor(Color.RED);
            rains.setColor(Color.GREEN);
            rains.setCircleColor(Color.GREEN);


            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(rains);
            dataSets.add(dems);

            // LineData pairs the 12 x labels with both data sets; their entry indexes must match
            // the label positions.
            LineData data = new LineData(x_axis_labels, dataSets);

            HashMap<Integer, Double> storage = new HashMap<>();
            for (int i=0; i<12; i++){
                // A positive value means demand exceeds that month's collected rain; a negative
                // value means the month has a surplus.
                Double tank_temp = temp_demand - precipitation.get(i);

                storage.put(i,tank_temp);
            }

            // Sizes the tank as the largest running deficit. For deficits -9, 2, 3, -4, 5, the
            // first month is skipped and the running total goes 2, 5, 1, 6, so max_storage is 6.
            double max_storage = 0.00;
            boolean started = false;
            double tank_capacity = 0.0;
            for(int i=0; i < 12; i++) {
                Double tmp = storage.get(i);
                Log.d("CACTV",""+tmp);

                // Surplus months before the first deficit month are ignored. After the first
                // deficit month, surplus months are added in and lower the running total.
                if (tmp < 0.00 && !started)continue;

                tank_capacity += tmp;

                // The running total never goes below zero, so a wet spell empties the deficit but
                // cannot build up credit.
                if (tank_capacity < 0.00) tank_capacity = 0.00;

                if (tank_capacity > max_storage) max_storage = tank_capacity;
                Log.d("CACTY",""+max_storage);

                started = true;
            }

            // Yearly totals are converted from m³ to liters before the 6% rule is applied.
            showInformation(data, x_axis_labels, max_storage, germanMethod(rain_w*1000, dem_w*1000));
        }

        /**
         * Fills the chart and the two result texts. storage is in m³ and irrigation is in liters.
         */
        public void showInformation(LineData data, final ArrayList<String> months, double storage, double irrigation){
            TextView crl_vol = findViewById(R.id.crl_vol);
            TextView crl_vol_irr = findViewById(R.id.crl_vol_irr);
            LineChart crl_chart = findViewById(R.id.crl_chart);

            XAxis x = crl_chart.getXAxis();
            x.setValueFormatter(new XAxisValueFormatter() {
                @Override
                public String getXValue(String s, int i, ViewPortHandler viewPortHandler) {
                    // Labels are looked up by x index in the month list built by processData.
                    return months.get(i);
                }
            });
            x.setPosition(XAxis.XAxisPosition.BOTTOM);

            crl_chart.setData(data);
            crl_chart.setDescription("");
            crl_chart.setBackgroundColor(Color.WHITE);

            // Rounding happens in m³ before the conversion to liters, so 6.4 shows as "6000 l".
            // Any storage below 0.5 m³ rounds to 0 and shows "-".
            if (Math.round(storage) == 0) crl_vol.setText("-");
            else crl_vol.setText(""+Math.round(storage)*1000+" l");

            // The irrigation volume is already in liters and is only rounded, so 4320.0 shows as
            // "4320 l".
            crl_vol_irr.setText(""+Math.round(irrigation)+" l");
        }

        /**
         * Returns a only when it is strictly smaller; equal inputs return b.
         */
        public Double smaller(Double a, Double b){
            return (a < b)?a:b;
        }

        /**
         * Returns 6% of the lesser of yearly collected rain and yearly demand, both in liters.
         * With 120000 l of rain and 72000 l of demand, the result is 0.06 × 72000 = 4320.0.
         */
        public Double germanMethod(Double non_pot, Double dem){
            return 0.06*(smaller(non_pot, dem));
        }

        //SHARE METHODS

        public void getScreenshot(){
            // Shows an indeterminate progress dialog while the result screen is captured to a PNG
            // and handed to shareImage.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Processando informações. Por favor, aguarde...");
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // These lookups only read the view hierarchy; all drawing happens later,
                    // inside the posted runnable.
                    final ScrollView scrollView = (ScrollView) findViewById(R.id.crl_scrollview);
                    final View contentLayout = findViewById(R.id.crl_ll);

                    // postDelayed queues the capture on the scroll view's main-thread handler
                    // after 100 ms, so everything in run() executes on the main thread.
                    scrollView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Scrolls back to the top before drawing, so the capture does not
                            // start mid-scroll.
                            scrollView.fullScroll(View.FOCUS_UP);
                            // The bitmap is sized to the inner content layout, not the scroll
                            // view, so it can hold the full scrolled content height.
                            final Bitmap bitmap = Bitmap.createBitmap(contentLayout.getWidth(), contentLayout.getHeight(), Bitmap.Config.ARGB_8888);
                            final Canvas canvas = new Canvas(bitmap);
                            final Drawable bgDrawable = scrollView.getBackground();
                            // Because this is already the main thread, runOnUiThread runs the
                            // drawing immediately, and the bitmap is filled before store reads it.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (bgDrawable != null) {
                                        bgDrawable.draw(canvas);
                                    } else {
                                        canvas.drawColor(Color.WHITE);
                                    }

                                    scrollView.draw(canvas);
                                }
                            });
                            // Naming the file after the current time in milliseconds gives each
                            // capture a new file.
                            store(bitmap, new Date().getTime()+".png");
                            CisternaResultActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // store catches its own exceptions, so the dialog is dismissed
                                    // whether or not the share succeeded.
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }, 100);
                }
            }).start();

        }

        public void store(Bitmap bm, final String fileName) {

            // Images go to a "Screenshots" folder at the root of external storage, which needs the
            // storage permission checked in getPermissions.
            final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
            File dir = new File(dirPath);
            // If the folder cannot be created, opening the stream below throws, and the catch
            // reports the failure.
            if (!dir.exists())
                dir.mkdirs();
            File file = new File(dirPath, fileName);

            // The image is shared only when it was written without an exception. Any failure is
            // logged and shown in a toast, and nothing is shared.
            try {
                FileOutputStream fOut = new FileOutputStream(file);
                // PNG is lossless, and the quality value of 100 has no effect on it.
                bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
                shareImage(file);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(CisternaResultActivity.this, "Falha ao compartilhar imagem. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Sends the image as a file Uri through a system chooser titled "Dimensionamento"; the
         * subject and text extras are empty strings.
         */
        private void shareImage(final File file){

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
                Toast.makeText(CisternaResultActivity.this, "Nenhum aplicativo disponível.", Toast.LENGTH_SHORT).show();
            }
        }
    public void getPermissions(){
        // Permission is requested when read or write access is missing. In that case this call
        // returns, and the screenshot is taken once the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED  || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return;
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
                // An empty result array, as when the request is interrupted, is treated as a
                // denial and shows the explanation dialog.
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
     * Set by saveIt. The save listener reads the selected group from it, and refreshClientList
     * replaces its adapter, so refreshClientList depends on saveIt having run first.
     */
    private Spinner spinner_groups;


    // SAVE METHODS

    public void addGroup(View v, AlertDialog dialog){
        View main_container = v.findViewById(R.id.dsr_container);
        View adding_container = v.findViewById(R.id.dsr_ll_add);
        Spinner spinner = v.findViewById(R.id.dsr_spinner_group);
        EditText editText = v.findViewById(R.id.dsr_group_title);

        String groupName = ""+editText.getText();

        if (groupName.equals("")){
            Toast.makeText(this, "Por favor, insira um título para o grupo.", Toast.LENGTH_SHORT).show();
            return;
        }

        try{
            // The file holds a serialized map from group or client name to a map of project key to
            // a list of strings.
            File blueprint_file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
            Map<String, Map<String, ArrayList<String>>> blueprints;
            if (blueprint_file.exists()){
                FileInputStream fis = new FileInputStream(blueprint_file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                blueprints = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                ois.close();
                fis.close();
            } else
                blueprints = new HashMap<>();

            // Duplicate names are rejected before anything is written, so the file stays
            // unchanged.
            if (blueprints.containsKey(groupName)){
                Toast.makeText(this, "Já existe um grupo com esse nome. Por favor, insira um título diferente.", Toast.LENGTH_LONG).show();
                return;
            }

            blueprints.put(groupName, new HashMap<String, ArrayList<String>>());

            // The map is written to a ".tmp" file first and then renamed over the original, so an
            // interrupted write leaves the old file in place. A failed rename is thrown and
            // reported by the catch.
            try (FileOutputStream fos = new FileOutputStream(blueprint_file + ".tmp");
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(blueprints);
            }
            if (!new File(blueprint_file + ".tmp").renameTo(blueprint_file)) {
                throw new IOException("blueprints not replaced");
            }

            Toast.makeText(this, "Grupo adicionado com sucesso!", Toast.LENGTH_SHORT).show();

            adding_container.setVisibility(View.GONE);
            main_container.setVisibility(View.VISIBLE);

            // This list follows the map's key order, unsorted, with the prompt added at position
            // 0.
            ArrayList<String> groups = new ArrayList<String>(blueprints.keySet());

            groups.add(0, "Selecione um grupo");

            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, groups);
            spinner.setAdapter(dataAdapter2);

            // Restores the main save view's title and shows both dialog buttons again.
            dialog.setTitle("Salvar projeto");
            Button button_pos2 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button_pos2.setVisibility(View.VISIBLE);
            Button button_neg2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            button_neg2.setVisibility(View.VISIBLE);

        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(CisternaResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the save dialog, which offers a title field, a client spinner, and a button that opens
     * the new-client dialog. Its button listeners are attached after show(), so a click only
     * closes the dialog when the listener dismisses it.
     */
    public void saveIt(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View rootView = getLayoutInflater().inflate(R.layout.dialog_save_result, null);

        builder.setView(rootView);
        builder.setTitle("Salvar projeto");
        builder.setPositiveButton("Salvar", null);
        builder.setNegativeButton("Cancelar", null);

        final EditText editText = rootView.findViewById(R.id.dsr_title);

        // AlertDialog buttons exist only after show(), which is why the listeners below are
        // attached afterwards.
        final AlertDialog dialog = builder.create();
        dialog.show();

        final View main_container = rootView.findViewById(R.id.dsr_container);
        final View adding_container = rootView.findViewById(R.id.dsr_ll_add);

        OnClickListener add_client_listener = new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The save dialog is hidden first; addClient shows it again when its own dialog
                // closes.
                dialog.dismiss();

                addClient(dialog);

            }

        };

        View button_add_client = rootView.findViewById(R.id.dsr_btm);
        button_add_client.setOnClickListener(add_client_listener);

        // If reading fails, the map stays empty and the spinner holds only the prompt.
        File blueprint_file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
        Map<String, Map<String, ArrayList<String>>> blueprints = new HashMap<>();
        try{
            if (blueprint_file.exists()){
                FileInputStream fis = new FileInputStream(blueprint_file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                blueprints = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                ois.close();
                fis.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        spinner_groups = rootView.findViewById(R.id.dsr_spinner_group);
        ArrayList<String> groups = new ArrayList<String>(blueprints.keySet());
        // Client names are sorted, then the prompt is put at position 0, so position 0 never names
        // a client.
        Collections.sort(groups);
        groups.add(0, "Selecione um cliente");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, groups);
        spinner_groups.setAdapter(dataAdapter);

        OnClickListener save_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The file is read again at click time, so clients added through addClient since
                // the dialog opened are included.
                try{
                    File blueprint_file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
                    Map<String, Map<String, ArrayList<String>>> blueprints;
                    if (blueprint_file.exists()){
                        FileInputStream fis = new FileInputStream(blueprint_file);
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        blueprints = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                        ois.close();
                        fis.close();
                    } else
                        blueprints = new HashMap<>();

                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy, HH:mm");

                    // The project key is the current time in milliseconds.
                    String projectKey = (new Date().getTime())+"";
                    String title = ""+editText.getText();

                    if (title.equals("")){
                        Toast.makeText(CisternaResultActivity.this, "Por favor, insira um título do projeto.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Each saved project is stored as the list title, "cis", save date, area in
                    // m², daily demand in liters and city.
                    ArrayList<String> data = new ArrayList<String>(Arrays.asList(
                            title,
                            "cis",
                            formatter.format(new Date().getTime()),
                            String.valueOf(AREA),
                            String.valueOf(DEMAND * 1000/30), //Demand is given in m³, therefore multiplied by 1000 to convert to l and divided by 30 to convert to a day
                            String.valueOf(CITY)
                    ));


                    int selected_group = spinner_groups.getSelectedItemPosition();
                    // Position 0 is the prompt entry, so no client has been chosen.
                    if (selected_group == 0){
                        Toast.makeText(CisternaResultActivity.this, "Por favor, selecione um grupo.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String group = ""+spinner_groups.getSelectedItem();

                    // An existing group's map is reused, so its earlier projects and its "$info"
                    // entry are kept.
                    Map<String, ArrayList<String>> to_change = new HashMap<>();
                    if (blueprints.containsKey(group))
                        to_change = blueprints.get(group);

                    to_change.put(projectKey, data);

                    blueprints.put(group, to_change);

                    try (FileOutputStream fos = new FileOutputStream(blueprint_file + ".tmp");
                         ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        oos.writeObject(blueprints);
                    }
                    if (!new File(blueprint_file + ".tmp").renameTo(blueprint_file)) {
                        throw new IOException("blueprints not replaced");
                    }

                    // A 300 ms vibration confirms the save; VibrationEffect is used from API 26,
                    // and the older call below that.
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        else
                            vibrator.vibrate(300);
                    }

                    Toast.makeText(CisternaResultActivity.this, "Projeto salvo com sucesso!", Toast.LENGTH_SHORT).show();

                    // The dialog closes only here. Validation failures return early and leave it
                    // open for correction.
                    dialog.dismiss();
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(CisternaResultActivity.this, "Falha ao salvar projeto. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        final Button button_pos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button_pos.setOnClickListener(save_listener);


        View.OnClickListener cancel_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the add view is showing, Cancel goes back to the main view instead of
                // closing the dialog.
                if (main_container.getVisibility() == View.VISIBLE)
                    dialog.dismiss();
                else{
                    adding_container.setVisibility(View.GONE);
                    main_container.setVisibility(View.VISIBLE);
                    dialog.setTitle("Salvar projeto");
                    Button button_pos2 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button_pos2.setVisibility(View.VISIBLE);
                }
            }
        };
        final Button button_neg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button_neg.setOnClickListener(cancel_listener);

    }

    public String getAndroidId(){
        // Returns the platform's ANDROID_ID string for this device and user.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Runs on a background thread started in onCreate. The Firebase callbacks below arrive later,
     * on the main thread.
     */
    public void getCountingOnline(){
        DatabaseReference db_ref = firebaseDatabase.getReference();
        if (db_ref == null){
            C_CISTERNA = 2;

            addCounting();

            return;
        }

        // The counter lives at identifiers/<device id> and is read once, not watched.
        String deviceId = new DeviceData(this).getID();

        db_ref.child("identifiers").child(deviceId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Trails trail = dataSnapshot.getValue(Trails.class);
                // A missing record or missing field starts the counter at 2. Otherwise the stored
                // value is lowered by one, so 5 is written back as 4.
                if (trail == null || trail.getCisterna() == null)
                    C_CISTERNA = 2;
                else
                    C_CISTERNA = trail.getCisterna() - 1;

                addCounting();

                Log.d("MenuTrails", ""+trail);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read only shows a message; addCounting is not called.
                Toast.makeText(CisternaResultActivity.this, "Faha ao conectar ao servidor. Por favor, verifique sua conexão com a internet e tente novmente.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The result layout stays hidden behind the progress view until this write succeeds. A failed
     * write shows a message, and a cancelled read shows it too and leaves the progress view up.
     */
    public void addCounting(){
        String deviceId = new DeviceData(this).getID();

        DatabaseReference db_ref = firebaseDatabase.getReference();

        // Only the cisterna child of the device record is overwritten; its other fields stay as
        // they are.
        db_ref.child("identifiers").child(deviceId).child("cisterna").setValue(C_CISTERNA) //Updating counting
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        CisternaResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View pb = findViewById(R.id.pb);
                                View crl_ll = findViewById(R.id.crl_scrollview);

                                pb.setVisibility(View.GONE);
                                crl_ll.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        CisternaResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CisternaResultActivity.this, "Faha ao conectar ao servidor. Por favor, verifique sua conexão com a internet e tente novmente.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }
    /**
     * Opens a "Novo cliente" dialog and stores a new client with its phone and date of birth in
     * the blueprints file. Every path out of the dialog shows main_dialog again.
     */
    public void addClient(final AlertDialog main_dialog){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View v = getLayoutInflater().inflate(R.layout.dialog_add_group, null);

        builder.setPositiveButton("Criar", null);
        builder.setNegativeButton("Cancelar", null);

        builder.setTitle("Novo cliente");

        builder.setView(v);

        final AlertDialog dialog = builder.create();

        dialog.show();

        OnClickListener listener_pos = new OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText eet_name = (EditText) v.findViewById(R.id.dag_group_title);
                EditText eet_phone = (EditText) v.findViewById(R.id.dag_group_tel);
                DatePicker dp_dob = (DatePicker) v.findViewById(R.id.dag_group_date);

                String name = ""+eet_name.getText();
                String phone = ""+eet_phone.getText();
                Calendar calendar = Calendar.getInstance();
                // Only the date is taken from the picker; the hour and minutes remain those of the
                // current time.
                calendar.set(dp_dob.getYear(), dp_dob.getMonth(), dp_dob.getDayOfMonth());
                Date dob = calendar.getTime();

                if (name.equals("")){
                    Toast.makeText(CisternaResultActivity.this, "Por favor, insira o nome do cliente.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try{
                    File blueprint_file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
                    Map<String, Map<String, ArrayList<String>>> blueprints;
                    if (blueprint_file.exists()){
                        FileInputStream fis = new FileInputStream(blueprint_file);
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        blueprints = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                        ois.close();
                        fis.close();
                    } else
                        blueprints = new HashMap<>();

                    // A client whose name already exists is refused, and the dialog stays open.
                    if (blueprints.containsKey(name)){
                        Toast.makeText(CisternaResultActivity.this, "Já existe um cliente com este nome. Por favor, insira um nome diferente.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Client details are kept under the reserved "$info" key as phone, then date
                    // of birth in epoch milliseconds, next to the client's projects.
                    HashMap<String, ArrayList<String>> projects = new HashMap<>();
                    ArrayList<String> info = new ArrayList<>();
                    info.add(phone);
                    info.add(""+dob.getTime());

                    projects.put("$info", info);
                    blueprints.put(name, projects);

                    try (FileOutputStream fos = new FileOutputStream(blueprint_file + ".tmp");
                         ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        oos.writeObject(blueprints);
                    }
                    if (!new File(blueprint_file + ".tmp").renameTo(blueprint_file)) {
                        throw new IOException("blueprints not replaced");
                    }

                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        else
                            vibrator.vibrate(300);
                    }

                    Toast.makeText(CisternaResultActivity.this, "Cliente adicionado com sucesso!", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();

                    // The save dialog's spinner is refilled so that the new client can be selected
                    // at once.
                    refreshClientList();

                    main_dialog.show();
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(CisternaResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
                    // On failure, the add dialog is closed and the user returns to the save
                    // dialog.
                    dialog.dismiss();
                    main_dialog.show();
                }
            }
        };
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(listener_pos);

        OnClickListener listener_neg = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes this dialog and returns to the save dialog.
                dialog.dismiss();
                main_dialog.show();
            }
        };
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(listener_neg);
    }

    /**
     * Rebuilds the adapter of spinner_groups from the blueprints file, sorted and with the prompt
     * at position 0. A read failure leaves the spinner with only the prompt.
     */
    public void refreshClientList(){
        File blueprint_file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
        Map<String, Map<String, ArrayList<String>>> blueprints = new HashMap<>();
        try{
            if (blueprint_file.exists()){
                FileInputStream fis = new FileInputStream(blueprint_file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                blueprints = (Map<String, Map<String, ArrayList<String>>>) ois.readObject();
                ois.close();
                fis.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        ArrayList<String> groups = new ArrayList<String>(blueprints.keySet());
        Collections.sort(groups);
        groups.add(0, "Selecione um cliente");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, groups);
        spinner_groups.setAdapter(dataAdapter);
    }

}
