/*
 * Shows a sizing result for a wastewater branch pipe and lets the user share or save it. onCreate
 * loads two lookup tables. processData then parses the device names and counts from the intent and
 * passes control to loadUI and designTube. designTube first tries the Hunter contribution unit
 * (UHC) table and falls back to hydraulicMethod when the summed units reach the largest table
 * capacity. Sharing runs getPermissions, getScreenshot, store and shareImage; saving runs saveIt
 * and addClient, which read, change and rewrite one serialized map in the private blueprints file.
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

public class TubeResultActivity extends AppCompatActivity{

    /**
     * Raw intent strings, kept unparsed so saveIt can store them exactly as received.
     */
    private String DEVICES_STR, QTDS_STR;
    //APARELHO -> [UHC, DN MINIMO, VAZAO (l/s)]
    private HashMap<String, ArrayList<Double>> WASTEWATER_UTC = new HashMap<>();
    /**
     * Maps a nominal diameter to the UHC it can carry; designTube sorts the keys ascending and
     * picks the first one whose capacity exceeds the total.
     */
    private HashMap<Integer, Integer> DNS = new HashMap<>();
    /**
     * Parallel lists: devices_qtds.get(a) is the count of devices.get(a). processData fills both,
     * and loadUI, designTube and hydraulicMethod index them together.
     */
    private ArrayList<Integer> devices_qtds = new ArrayList<>();
    private ArrayList<String> devices;
    private ArrayList<Integer> spinner_ids = new ArrayList<>();
    /**
     * Set only by hydraulicMethod, and read by the hydraulic branch of designTube right after that
     * call.
     */
    Double total_flow;

    /**
     * The tables must be filled before processData, because processData runs the whole sizing
     * chain at once through loadUI and designTube.
     */
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tube_result_layout);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        AdView adView = (AdView) findViewById(R.id.adview_rec);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        loadWaterConsumptionData();
        processData();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Inflating the menu supplies the share and save items that onOptionsItemSelected dispatches
     * on.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.reservoir_result, menu);
        return true;
    }

    /**
     * Home acts as back, share starts the permission check that ends in a screenshot, and save
     * opens the save dialog. Any other item returns false so the framework can handle it.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        if(item.getItemId() == R.id.rr_share){
            getPermissions();
            return true;
        }
        if(item.getItemId() == R.id.rr_save){
            saveIt();
            return true;
        }
        return false;
    }

    /**
     * Each list is read by position (index 0, 1 and 2) in the sizing methods, so the order inside
     * every list must be kept.
     */
    public void loadWaterConsumptionData(){
        WASTEWATER_UTC.put("Bacia sanit\u00e1ria",new ArrayList<>(Arrays.asList(6.0,100.0,1.7)));//DN 100 = 1.7 l/s
        WASTEWATER_UTC.put("Banheira de resid\u00eancia",new ArrayList<>(Arrays.asList(2.0,40.0,0.9)));//DN 40 = 0.9 l/s
        WASTEWATER_UTC.put("Bebedouro",new ArrayList<>(Arrays.asList(0.5,40.0,0.1)));//DN 40 = .1 l/s
        WASTEWATER_UTC.put("Bid\u00ea",new ArrayList<>(Arrays.asList(1.0,40.0,0.4)));//DN 40 = .4 l/s
        WASTEWATER_UTC.put("Chuveiro de resid\u00eancia",new ArrayList<>(Arrays.asList(2.0,40.0,0.2)));//DN 40 = .2 l/s
        WASTEWATER_UTC.put("Chuveiro coletivo",new ArrayList<>(Arrays.asList(4.0,40.0,0.2)));//DN 40 = .2 l/s
        WASTEWATER_UTC.put("Lavat\u00f3rio de resid\u00eancia",new ArrayList<>(Arrays.asList(1.0,40.0,0.15)));//DN 40 = .15 l/s
        WASTEWATER_UTC.put("Lavat\u00f3rio de uso geral",new ArrayList<>(Arrays.asList(2.0,40.0,0.15)));//DN 40 = .15 l/s
        WASTEWATER_UTC.put("Mict\u00f3rio com v\u00e1lvula de descarga",new ArrayList<>(Arrays.asList(6.0,75.0,.5)));//DN 75 = 0.5 l/s
        WASTEWATER_UTC.put("Mict\u00f3rio com caixa de descarga",new ArrayList<>(Arrays.asList(5.0,50.0,.5)));//DN 50 = .5 l/s
        WASTEWATER_UTC.put("Mict\u00f3rio com descarga autom\u00e1tica",new ArrayList<>(Arrays.asList(2.0,40.0,.5)));//DN 40 = .5 l/s
        WASTEWATER_UTC.put("Mict\u00f3rio tipo calha",new ArrayList<>(Arrays.asList(2.0,50.0,.5)));//DN 50 = .5 l/s
        WASTEWATER_UTC.put("Pia de cozinha residencial",new ArrayList<>(Arrays.asList(3.0,50.0,.25)));//DN 50 = .25 l/s
        WASTEWATER_UTC.put("Pia de cozinha industrial (prepara\u00e7\u00e3o)",new ArrayList<>(Arrays.asList(3.0,50.0,.5)));//DN 50 = .5 l/s
        WASTEWATER_UTC.put("Pia de cozinha industrial (lavagem de panelas)",new ArrayList<>(Arrays.asList(4.0,50.0,.5)));
        WASTEWATER_UTC.put("Tanque de lavar roupas",new ArrayList<>(Arrays.asList(3.0,40.0,.25)));
        WASTEWATER_UTC.put("M\u00e1quina de lavar lou\u00e7as",new ArrayList<>(Arrays.asList(2.0,50.0,.25)));
        WASTEWATER_UTC.put("M\u00e1quina de lavar roupas",new ArrayList<>(Arrays.asList(3.0,50.0,.25)));

        // DNS holds only four diameters, so the UHC method never recommends more than DN 100;
        // larger totals fall through to hydraulicMethod.
        DNS.put(40, 3); //DN 40 = 3 UHC
        DNS.put(50, 6); //DN 50 = 6 UHC
        DNS.put(75, 20); //DN 75 = 20 UHC
        DNS.put(100, 160); //DN 100 = 160 UHC
        }

    /**
     * Both extras must split into the same number of pieces, and each qtds piece must parse as an
     * integer, because later code indexes the two lists in step.
     */
    public void processData(){
        Bundle b = getIntent().getExtras();
        String devices_arg = b.getString("devices", "");
        String qtds_arg = b.getString("qtds", "");
        DEVICES_STR = devices_arg;
        QTDS_STR = qtds_arg;
        // Both strings are split on the same literal separator, so piece a of one pairs with piece
        // a of the other; for example, two device names with counts 2 and 5 give devices_qtds [2,
        // 5].
        String[] temp = devices_arg.split("<sep>");
        String[] qtdsv = qtds_arg.split("<sep>");
        for(String xx : qtdsv)
            devices_qtds.add(Integer.valueOf(xx));
        devices = new ArrayList<>(Arrays.asList(temp));
        loadUI();
    }

    /**
     * Builds one HTML paragraph per device, showing the name and then the count in parentheses,
     * renders it with Html.fromHtml, then runs the sizing.
     */
    public void loadUI(){
        TextView tv_devices = (TextView) findViewById(R.id.trl_tv_devices);
        String text = "";
        for(int a = 0; a < devices.size(); a++)
            text += "<p>- " + devices.get(a) + " (" + String.valueOf(devices_qtds.get(a)) + ") </p>";
        tv_devices.setText(Html.fromHtml(text));
        designTube();
    }

    /**
     * Adds up the total UHC (res) and the total flow, and tracks the largest per-device minimum
     * DN. It then chooses the smallest DNS key whose capacity is strictly greater than res.
     */
    public void designTube(){
        double qe = 0.0, vazao_s = 0.0; //qe: maior DN minimo; vazao_s: soma das vazoes
        double res = 0.0;
        for(int a = 0; a < devices.size(); a++){
            String device = devices.get(a);
            Integer qtds = devices_qtds.get(a);
            double uhc_per_device = WASTEWATER_UTC.get(device).get(0);
            double utc = uhc_per_device * qtds;
            double dn = WASTEWATER_UTC.get(device).get(1);
            double vazao = WASTEWATER_UTC.get(device).get(2);
            vazao_s += vazao * qtds;
            res += utc;
            if(dn > qe)
                qe = dn;
        }
        ArrayList<Integer> keys = new ArrayList<>(DNS.keySet());
        Collections.sort(keys);
        Integer n_dn = 0;
        // The keys are ascending, so the first key with capacity above res wins and no later key
        // is smaller. Example: two toilets give res 12; DN 40 holds 3 and DN 50 holds 6, so DN 75
        // (capacity 20) is chosen.
        for(Integer key : keys){
            Integer r = DNS.get(key);
            if(n_dn == 0 && r > res){
                n_dn = key;
            }else{
                if(r > res && key < n_dn){
                    n_dn = key;
                }
            }
        }
        //DESIGNAR TUBULAÇÃO
        TextView result = (TextView) findViewById(R.id.trl_res);
        TextView method = (TextView) findViewById(R.id.trl_tv_method);
        TextView flow = (TextView) findViewById(R.id.trl_tv_flow);
        TextView sflow = (TextView) findViewById(R.id.trl_tv_sflow);
        TextView slope_txt = (TextView) findViewById(R.id.trl_tv_slope);
        // If n_dn is still 0, res is at least 160, the largest capacity in DNS. The table cannot
        // size the branch, so the hydraulic estimate is used instead.
        if(n_dn == 0){
            // hydraulicMethod must run before total_flow is read below, since that call is what
            // sets the field.
            Integer dn_her = hydraulicMethod();
            // null means even the largest hydraulic diameter is too small. The alert sends the
            // user back, and none of the result views are filled.
            if(dn_her == null){
                AlertDialog.Builder builder = new AlertDialog.Builder(TubeResultActivity.this);
                builder.setTitle("Dimensionamento");
                builder.setMessage("N\u00e3o \u00e9 poss\u00edvel dimensionar essa instala\u00e7\u00e3o com um \u00fanico ramal. Subdivida a instala\u00e7\u00f5es em ramais diferentes e tente novamente.");
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                });
                builder.show();
                return;
            }
            //CHECAR INCLINAÇÃO
            if(dn_her >= 100)
                slope_txt.setText("1%");
            else
                slope_txt.setText("2%");
            // As in the UHC branch, the slope set above is 1% from DN 100 upward and 2% below it.
            method.setText("M\u00e9todo Hidr\u00e1ulico");
            flow.setText ((total_flow) + " l/s");
            // The second flow line is 10% of the first, formatted with two decimals in the US
            // locale so the decimal separator is a dot.
            sflow.setText(String.format(Locale.US, "%.2f", .1 * total_flow) + " l/s");
            result.setText("DN recomendado: " + dn_her + " mm");
        }else{
            // The UHC result is raised to the largest minimum DN among the devices. Continuing the
            // example, DN 75 becomes DN 100 because a toilet needs DN 100, which gives slope 1%,
            // flow 3.4 l/s and 0.34 l/s.
            if(n_dn < qe)
                n_dn = (int) qe;
            method.setText("M\u00e9todo Unidades Hunter de Contribui\u00e7\u00e3o (UHC)");
            flow.setText(vazao_s + " l/s");
            sflow.setText(String.format(Locale.US, "%.2f", .1 * vazao_s) + " l/s");
            result.setText("DN recomendado: " + n_dn + " mm");
            //CHECAR INCLINAÇÃO
            if(n_dn >= 100)
                slope_txt.setText("1%");
            else
                slope_txt.setText("2%");
        }
    }
    /**
     * Estimates flow with 10% of each device type in use at once. Each count is scaled by 0.1 and
     * rounded, so 25 units count as 3 and 4 units count as 0. qe sums the rounded counts times the
     * unit flow, and total_flow sums ten times that. Returns the smallest listed DN above the
     * computed diameter, or null when there is none.
     */
    public Integer hydraulicMethod(){
        double qe = 0.0;
        total_flow = 0.0;
        for(int a = 0; a < devices.size(); a++){
            String device = devices.get(a);
            double count = devices_qtds.get(a);
            Integer cnt = (int) Math.round(count * .1);
            double vazao = WASTEWATER_UTC.get(device).get(2);
            double df = vazao * cnt;
            double vazao_s = df / .1;
            total_flow += vazao_s;
            double qe_temp = df;
            qe += qe_temp;
        }
        Log.d("TubeResulAct", "Qe: " + qe);
        int dn_temp = 0;
        double dn_her_calc = 99.0;
        double rugosidade = 0.02;
        while(true){
            // The diameter is the 0.375 power of 0.013 times the 0.375 power of qe, divided by
            // 6.644 times the 0.1875 power of rugosidade. Example: qe 10 gives about 146 mm with
            // 0.02, which is above 75, so the 0.01 pass gives about 166 mm.
            double dn_her = ((Math.pow(0.013, .375))*Math.pow(qe, 0.375))/((Math.pow(rugosidade,0.1875))*6.644);
            dn_her_calc = dn_her * 1000;//converte de metros para mm
            // The 0.02 pass is accepted only at 75 mm or less; otherwise the loop repeats once
            // with 0.01, whose result is always taken. The exact == comparisons hold because
            // rugosidade is only ever assigned these two literals.
            if(rugosidade == 0.01 || (rugosidade == 0.02 && dn_her_calc <= 75.0)){
                ArrayList<Integer> dn_num = new ArrayList<Integer>();
                dn_num.add(0, 40);
                dn_num.add(1, 50);
                dn_num.add(2, 75);
                dn_num.add(3, 100);
                dn_num.add(4, 150);
                dn_num.add(5, 200);
                dn_num.add(6, 250);
                dn_num.add(7, 300);
                // The search is strict: 166 mm selects DN 200, and exactly 75.0 selects DN 100,
                // not DN 75. A result of 300 mm or more leaves dn_temp at 0.
                for(int a = 0; a < dn_num.size(); a++){
                    int dn = dn_num.get(a);
                    Log.d("TubeResulAct", "DN (mm): " + dn + " mm");
                    Log.d("TubeResulAct", "DE (mm): " + (dn_her_calc) + " mm");
                    if(dn_her_calc < dn){
                        dn_temp = dn;
                        break;
                    }
                }
                return dn_temp == 0 ? null : dn_temp;
            }
            rugosidade = 0.01;
        }
    }

    //SALVA E COMPARTILHA RESULTADO
    public void getScreenshot(){
        // The progress dialog opens at once and is closed only after store has written the image
        // and launched the share chooser.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Processando informa\u00e7\u00f5es. Por favor, aguarde...");
        pd.setIndeterminate(true);
        pd.show();
        // The worker thread only posts a delayed task. That task runs on the UI thread, so the
        // runOnUiThread calls inside it run immediately, and drawing finishes before store is
        // called.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final ScrollView view = (ScrollView) findViewById(R.id.trl_scrollview);
                final View back_container = findViewById(R.id.trl_ll);

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The view scrolls to the top first. The bitmap takes the size of the
                        // inner trl_ll container, which covers the full content height. The
                        // ScrollView is drawn into it after its background, or after plain white
                        // when it has no background.
                        view.fullScroll(View.FOCUS_UP);
                        final Bitmap b = Bitmap.createBitmap(back_container.getWidth(), back_container.getHeight(), Bitmap.Config.ARGB_8888);
                        final Canvas c = new Canvas(b);
                        final Drawable bgDrawable = view.getBackground();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bgDrawable != null)
                                    bgDrawable.draw(c);
                                else
                                    c.drawColor(Color.WHITE);
                                view.draw(c);
                            }
                        });
                        // The file name is the current epoch time in milliseconds plus .png, so
                        // each capture gets a new file.
                        store(b, new Date().getTime() + ".png");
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
        t.start();
    }
    /**
     * Writes the PNG to a Screenshots folder at the root of external storage and creates the
     * folder if needed. PNG is lossless, so the quality value 100 has no effect.
     */
    public void store(Bitmap bm, String fileName){
        final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";

        File dir = new File(dirPath);
        if(!dir.exists())
            dir.mkdirs();

        File file = new File(dirPath, fileName);

        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // The file is shared only after it is fully written and closed. Any I/O failure is
            // printed, the user is told, and nothing is shared.
            shareImage(file);
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(this, "Falha ao compartilhar imagem. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Shares a file URI with ACTION_SEND and a generic image type inside a chooser. The empty
     * subject and text leave only the image.
     */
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
        }catch(ActivityNotFoundException e){
            Toast.makeText(this, "Nenhum aplicativo dispon\u00edvel.", Toast.LENGTH_SHORT).show();
        }
    }
    public void getPermissions(){
        // The request is made when read or write is denied; if both are granted, the screenshot
        // is taken at once. Request code 2 tags the permission result.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //CHECANDO E PEDINDO PERMISSOES PARA SALVAR NO APARELHO
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            int REQUEST_EXTERNAL_STORAGE = 2;
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }else
            getScreenshot();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            // 2 is the request code sent by getPermissions; a single permission is requested.
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    getScreenshot();
                else{
                    // When permission is denied nothing is captured; the dialog only explains that
                    // sharing needs the permission.
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle("Compartilhamento indispon\u00edvel");
                    adb.setMessage("Para utilizar a fun\u00e7\u00e3o de compartilhamento, conceda as permiss\u00f5es de acesso ao aplicativo.");
                    adb.setPositiveButton("OK", null);
                    adb.show();
                }
        }
    }

    //GROUP AND PROJECT FUNC HANDLERS - START HERE

    //ADD A GROUP
    public void addGroup(final View v, final  AlertDialog main_dialog){
        // Requires a non-empty title that is not already a top-level key. It adds the title with
        // an empty inner map, switches the dialog from the adding view to the main view, and
        // refills the spinner without sorting.
        View main = v.findViewById(R.id.dsr_container);
        View adding = v.findViewById(R.id.dsr_ll_add);
        Spinner spinner = (Spinner) v.findViewById(R.id.dsr_spinner_group);
        EditText t = (EditText) v.findViewById(R.id.dsr_group_title);
        String title = "" + t.getText();
        if(title.equals("")){
            Toast.makeText(this, "Por favor, insira um t\u00edtulo para o grupo.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The blueprints file holds one serialized Map from a group or client name to an inner
            // Map; a missing file counts as an empty map.
            File file = new File(this.getDir("DATA", MODE_PRIVATE), "blueprints");
            Map hmap = new HashMap();
            if(file.exists()){
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                hmap = (Map) ois.readObject();
                ois.close();
                fis.close();
            }
            if(hmap.containsKey(title)){
                Toast.makeText(this, "J\u00e1 existe um grupo com esse nome. Por favor, insira um t\u00edtulo diferente.", Toast.LENGTH_LONG).show();
                return;
            }
            hmap.put(title, new HashMap());
            // The map is written to a .tmp file and then renamed over the original, so a failed
            // write leaves the previous blueprints file in place.
            try (FileOutputStream fos = new FileOutputStream(file + ".tmp");
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(hmap);
            }
            if (!new File(file + ".tmp").renameTo(file)) {
                throw new IOException("blueprints not replaced");
            }
            Toast.makeText(this, "Grupo adicionado com sucesso!", Toast.LENGTH_SHORT).show();

            adding.setVisibility(View.GONE);
            main.setVisibility(View.VISIBLE);
            // Index 0 is a placeholder prompt, and saveIt rejects position 0.
            ArrayList<String> groups = new ArrayList<>(hmap.keySet());
            groups.add(0, "Selecione um grupo");
            ArrayAdapter<String> aux = new ArrayAdapter<>(this,
                    R.layout.spinner_sp_building_type, groups);
            spinner.setAdapter(aux);
            main_dialog.setTitle("Salvar projeto");
            main_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            main_dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(TubeResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();
        }
    }

    //SAVE RESULT HANDLER
    public void saveIt(){
        // Builds the save dialog and fills the spinner with the blueprints keys in alphabetical
        // order. The button listeners are set after show, because getButton returns null before
        // the dialog is shown. These listeners replace the default auto-dismiss, so a failed check
        // keeps the dialog open.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_save_result, null);
        builder.setView(view);
        builder.setTitle("Salvar projeto");
        builder.setPositiveButton("Salvar", null);
        builder.setNegativeButton("Cancelar", null);
        final EditText et_title = (EditText) view.findViewById(R.id.dsr_title);

        final AlertDialog dialog = builder.create();
        dialog.show();

        final View main_container = view.findViewById(R.id.dsr_container);
        final View adding_container = view.findViewById(R.id.dsr_ll_add);
        // This button hides the save dialog and opens addClient, which shows the save dialog again
        // when the client dialog closes.
        View save_btm = view.findViewById(R.id.dsr_btm);

        //SHOW ADDING CLIENT DIALOG
        save_btm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                addClient(dialog);
            }
        });

        //getting clients
        File file = new File(this.getDir("DATA", MODE_PRIVATE), "blueprints");
        // A read failure here is only printed; the spinner is then filled from an empty map and
        // shows just the placeholder.
        Map hmap = new HashMap();
        try {
            if(file.exists()){
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                hmap = (Map) ois.readObject();
                ois.close();
                fis.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Kept in the field so that refreshClientList can refill this same spinner after a client
        // is added.
        spinner_groups = (Spinner) view.findViewById(R.id.dsr_spinner_group);
        ArrayList<String> groups = new ArrayList<>(hmap.keySet());
        Collections.sort(groups);
        groups.add(0, "Selecione um cliente");

        ArrayAdapter<String> m = new ArrayAdapter<>(this,
                R.layout.spinner_sp_building_type, groups);
        spinner_groups.setAdapter(m);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                try{
                    // The file is read again on each click, so clients added since the dialog
                    // opened are kept when the map is written back.
                    File file = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
                    Map hmap = new HashMap();
                    if(file.exists()){
                        FileInputStream fis = new FileInputStream(file);
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        hmap = (Map) ois.readObject();
                        ois.close();
                        fis.close();
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
                    // Each project is stored in the selected client's map under the save time in
                    // milliseconds, so two saves overwrite each other only if they happen in the
                    // same millisecond.
                    String keyValue = "" + new Date().getTime();
                    String title = "" + et_title.getText();
                    if(title.equals("")){
                        Toast.makeText(TubeResultActivity.this, "Por favor, insira um t\u00edtulo do projeto.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The stored list order is the title, the literal "tes", the formatted save
                    // time, then the raw device string and the raw quantity string.
                    ArrayList<String> values = new ArrayList<>(Arrays.asList(title, "tes", (sdf.format(new Date().getTime())), DEVICES_STR, QTDS_STR));
                    if(spinner_groups.getSelectedItemPosition() == 0){
                        Toast.makeText(TubeResultActivity.this, "Por favor, selecione um grupo.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String sel_grup = "" + spinner_groups.getSelectedItem();
                    Map temp = new HashMap();
                    // If the selected key is missing, a new inner map is used; otherwise the
                    // existing inner map is extended in place.
                    if(hmap.containsKey(sel_grup))
                        temp = (Map) hmap.get(sel_grup);
                    temp.put(keyValue, values);
                    hmap.put(sel_grup, temp);
                    try (FileOutputStream fos = new FileOutputStream(file + ".tmp");
                         ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        oos.writeObject(hmap);
                    }
                    if (!new File(file + ".tmp").renameTo(file)) {
                        throw new IOException("blueprints not replaced");
                    }
                    // Vibrates for 300 ms to confirm, using VibrationEffect on API 26 and up and
                    // the older call below that.
                    Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                    if(vibrator.hasVibrator()){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        else
                            vibrator.vibrate(300);
                    }
                    Toast.makeText(TubeResultActivity.this, "Projeto salvo com sucesso!", Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(TubeResultActivity.this, "Falha ao salvar projeto. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the main view Cancel closes the dialog; from the adding view it only
                // switches back to the main view.
                if(main_container.getVisibility() == View.VISIBLE)
                    dialog.dismiss();
                else{
                    adding_container.setVisibility(View.GONE);
                    main_container.setVisibility(View.VISIBLE);
                    dialog.setTitle("Salvar projeto");
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Renders a septic tank volume report through MathView. The config turns on automatic line
     * breaks for all three output modes, and inline math is marked by \( and \). The last line
     * shows V_total = 1000 + N(CT + K Lf) with each argument inserted as text. The total is passed
     * in, not computed here.
     */
    public void setDetailedReport(String type_of_building,
                                  Double unit_contribution,
                                  Double pop_contributions, Double detention_time,
                                  int sludge_buildup, Double sludge_fresh,
                                  String average_temperature,
                                  Long total_volume_l){
        MathView math_view = (MathView) findViewById(R.id.frl_report);
        math_view.config("MathJax.Hub.Config({\n" +
                "  CommonHTML: { linebreaks: { automatic: true } },\n" +
                "  \"HTML-CSS\": { linebreaks: { automatic: true } },\n" +
                "         SVG: { linebreaks: { automatic: true } }\n" +
                "});");
        math_view.setText("<p>" +
                "Segundo a NBR 7229, para " + type_of_building + " tem-se uma contribui\u00e7\u00e3o de esgoto unit\u00e1ria \\(C = " + unit_contribution + " l/dia\\). " +
                "</p>" +
                "<p>" +
                "Para o mesmo tipo de edifica\u00e7\u00e3o, a Norma especifica uma contribui\u00e7\u00e3o de Lodo Fresco \\(L_f = " + sludge_fresh + " l/dia \\)." +
                "<p><p>" +
                "O empreendimento em quest\u00e3o tem uma Popula\u00e7\u00e3o ou quantidade de contribui\u00e7\u00f5es unit\u00e1rias (\\(N = " + pop_contributions + ")\\)." +
                "<p><p>" +
                "A partir de tais informa\u00e7\u00f5es " +
                " pode-se obter, a partir da Tabela 2 da Norma, o per\u00edodo de deten\u00e7\u00e3o dos despejos, sendo o mesmo igual a \\(T = " + detention_time + " dia \\)." +
                "</p>" +
                "<p>" +
                "O local de instala\u00e7\u00e3o da fossa possui uma temperatura ambiente m\u00e9dia " + average_temperature + ". " +
                "O intervalo entre limpezas da fossa \u00e9 de 1 ano." +
                "</p>" +
                "<p>" +
                "A partir dessas informa\u00e7\u00f5es, pode-se obter, a partir da Tabela 3 da Norma, o valor da taxa de acumula\u00e7\u00e3o total de lodo" +
                "(\\(K\\)), sendo a mesma igual a \\(K = " + sludge_buildup + "\\)." +
                "</p>" +
                "<p>" +
                "Com os valores obtidos acima, pode-se calcular o volume \u00fatil total (\\(V_{total}\\)) da fossa:" +
                "</p>" +
                "<p>" +
                "\\(V_{total} = 1000 + N(CT + KL_f) = 1000 + " + pop_contributions + "(" + unit_contribution + "\\times" + detention_time + " + " + sludge_buildup + "\\times" + sludge_fresh + ") = " + total_volume_l + "l \\)" +
                "</p>");
    }

    /**
     * Opens a dialog for a new client's name, phone and date. On success it stores the name with
     * an inner map whose key $info holds [phone, date in epoch milliseconds], then refreshes the
     * spinner and reopens main_dialog. An empty name or a name already in use leaves this dialog
     * open.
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
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText t = (EditText) v.findViewById(R.id.dag_group_title);
                EditText te = (EditText) v.findViewById(R.id.dag_group_tel);
                DatePicker date_picker = (DatePicker) v.findViewById(R.id.dag_group_date);
                String title = "" + t.getText();
                String fone = "" + te.getText();
                Calendar cal = Calendar.getInstance();
                // Only the year, month and day are set, so the time of day stays at the current
                // time.
                cal.set(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth());
                Date d = cal.getTime();
                //VERIFICANDO SE É VALIDO
                if(title.equals("")){
                    Toast.makeText(TubeResultActivity.this, "Por favor, insira o nome do cliente.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    File file = new File(TubeResultActivity.this.getDir("DATA", MODE_PRIVATE), "blueprints");
                    Map hmap = new HashMap();
                    if(file.exists()){
                        FileInputStream fis = new FileInputStream(file);
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        hmap = (Map) ois.readObject();
                        ois.close();
                        fis.close();
                    }
                    if(hmap.containsKey(title)){
                        Toast.makeText(TubeResultActivity.this, "J\u00e1 existe um cliente com este nome. Por favor, insira um nome diferente.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Map temp = new HashMap();
                    ArrayList<String> extras = new ArrayList<>();
                    extras.add(fone);
                    extras.add("" + d.getTime());
                    temp.put("$info", extras);
                    hmap.put(title, temp);
                    try (FileOutputStream fos = new FileOutputStream(file + ".tmp");
                         ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        oos.writeObject(hmap);
                    }
                    if (!new File(file + ".tmp").renameTo(file)) {
                        throw new IOException("blueprints not replaced");
                    }
                    Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                    if(vibrator.hasVibrator()){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        else
                            vibrator.vibrate(300);
                    }
                    Toast.makeText(TubeResultActivity.this, "Cliente adicionado com sucesso!", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();

                    refreshClientList();
                    main_dialog.show();
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(TubeResultActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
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

    private Spinner spinner_groups;

    /**
     * Requires that saveIt has already run, since it writes to the spinner_groups field that
     * saveIt assigns. Like saveIt, it sorts the keys and puts the placeholder at index 0.
     */
    public void refreshClientList(){
        File file = new File(this.getDir("DATA", MODE_PRIVATE), "blueprints");
        Map hmap = new HashMap();
        try {
            if(file.exists()){
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                hmap = (Map) ois.readObject();
                ois.close();
                fis.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        ArrayList<String> groups = new ArrayList<>(hmap.keySet());
        Collections.sort(groups);
        groups.add(0, "Selecione um cliente");
        ArrayAdapter<String> m = new ArrayAdapter<>(this,
                R.layout.spinner_sp_building_type, groups);
        spinner_groups.setAdapter(m);
    }
}
