/*
 * Collects a list of sanitary fixtures with quantities and opens TubeResultActivity with them as
 * two "<sep>"-delimited strings. One fixed row sits in the layout, and more rows are added by hand
 * or imported read-only from a project in the serialized "blueprints" file. Each added row gets a
 * spinner id from IdGen, kept in spinner_ids, and a quantity field with that id plus one.
 * validateForm relies on this pairing when it walks the rows. Before the result screen opens, an
 * interstitial ad may be shown and a Report is pushed to Firebase.
 */
package solvelor.meureservatrio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TubeActivity extends AppCompatActivity {

    Context mContext;
    FirebaseDatabase mFirebaseDatabase;

    private InterstitialAd mInterstitialAd;
    /**
     * Fixture name mapped to a three-number list. Its key set fills every fixture spinner, and the
     * spinners sort the names because HashMap order is arbitrary.
     */
    private HashMap<String, ArrayList<Double>> WASTEWATER_UTC = new HashMap<>();
    private HashMap<Integer, Integer> DNS = new HashMap<>();

    /**
     * Generated spinner ids of every added row, in the order the rows were added. Each matching
     * quantity field has the id plus one.
     */
    private ArrayList<Integer> spinner_ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tube_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = (AdView) findViewById(R.id.adview_rec);
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest interstitialRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(interstitialRequest);

        mContext = this;

        ImageView logo = findViewById(R.id.logo);
        logo.setColorFilter(getResources().getColor(R.color.colorRe));

        // Must run before loadUI, which builds the main spinner from WASTEWATER_UTC's keys.
        // Reversed, the spinner would hold only the prompt.
        loadWaterConsumptionData();
        loadUI();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Appends one editable fixture row, with the prompt at position 0 and the quantity preset to
     * "1".
     */
    public void addSpinner(View view){
        LinearLayout ll = findViewById(R.id.tm_ll_entries);
        Spinner original = findViewById(R.id.tm_sp_residence);
        View row = getLayoutInflater().inflate(R.layout.new_device_dc, null);

        Spinner spinner = row.findViewById(R.id.nddc_spinner);
        EditText et = row.findViewById(R.id.nddc_qtd);

        original.getLayoutParams();

        ArrayList<String> items = new ArrayList<>(WASTEWATER_UTC.keySet());
        Collections.sort(items);
        items.add(0, "Selecione o aparelho");

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_sp_building_type, items);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_parent_building_type);
        spinner.setAdapter(spinnerAdapter);

        ll.addView(row);

        // The new row's views still carry their layout ids here. Replacing them with a free
        // consecutive pair lets several rows coexist and lets validateForm find the quantity field
        // at spinner id + 1.
        int[] ids = IdGen();
        spinner.setId(ids[0]);
        et.setId(ids[1]);
        et.setText("1");

        spinner_ids.add(ids[0]);

        final ScrollView sv = findViewById(R.id.scroll);
        // Delayed so the scroll happens after the new row has been laid out. Scrolling at once
        // would stop short of it.
        sv.postDelayed(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 300L);

        Log.d("TACT", "" + spinner.getId());
    }

    /**
     * Returns the lowest pair (n, n+1) where neither id is found in the current view tree. For
     * example, if rows hold 0/1 and 2/3, then 0/1 and 1/2 are rejected and {2, 3} is returned. Ids
     * are only seen once their view is attached and renamed, so callers add the row and set the
     * ids before the next call.
     */
    public int[] IdGen() {
        int[] ids = new int[2];
        int spinnerId = 0;
        int qtdId = 1;

        // Procura dois ids consecutivos ainda não usados na tela
        while (findViewById(spinnerId) != null || findViewById(qtdId) != null) {spinnerId += 1; qtdId += 1;}

        ids[0] = spinnerId;
        ids[1] = qtdId;
        return ids;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.downcomer, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow acts like the back key, including its slide animation.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.dc_import){
            loadData();
            return true;
        }

        return false;
    }

    /**
     * Reads the serialized map of group name to (project key to list of strings) from the private
     * DATA directory and returns the group names. Any failure, such as a missing file, a read
     * error or a failed cast, yields an empty list.
     */
    public ArrayList<String> loadGroups(){
        File path = getDir("DATA", Context.MODE_PRIVATE);
        File file = new File(path, "blueprints");

        Map<String, HashMap<String, ArrayList<String>>> blueprints;

        try{
            FileInputStream fileIn = new FileInputStream(file);
            ObjectInputStream oIs = new ObjectInputStream(fileIn);
            blueprints = (Map<String, HashMap<String, ArrayList<String>>>) oIs.readObject();
            oIs.close();
            fileIn.close();
            return new ArrayList<>(blueprints.keySet());
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * For group key, returns a pair of project hints (element 0) and project keys, keeping only
     * projects whose element 1 is "tes". The two lists are filled from the same key set in one
     * order, so index i of each refers to the same project. Returns null on a read failure or when
     * the group has no projects. A group with projects but no "tes" entries gives two empty lists.
     */
    public Pair<ArrayList<String>, ArrayList<String>> getProjects(String key){
        File path = getDir("DATA", Context.MODE_PRIVATE);
        File file = new File(path, "blueprints");

        HashMap<String, ArrayList<String>> blueprints;

        try{
            FileInputStream fileIn = new FileInputStream(file);
            ObjectInputStream oIs = new ObjectInputStream(fileIn);
            Map<String, HashMap<String, ArrayList<String>>> groups = (Map<String, HashMap<String, ArrayList<String>>>) oIs.readObject();
            blueprints = groups.get(key);
            oIs.close();
            fileIn.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao acessar projetos. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
            return null;
        }

        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>(blueprints.keySet());
        HashMap<String, String> hm = new HashMap<>();

        if (keys.size() > 0) {

            for (int i = 0; i < keys.size(); i++) {
                String type = blueprints.get(keys.get(i)).get(1);
                String hint = blueprints.get(keys.get(i)).get(0);


                if (type.equals("tes")) {
                    hm.put(keys.get(i), hint);
                }
            }

            // From here on keys holds only the filtered projects, in hm's iteration order.
            keys = new ArrayList<>(hm.keySet());

            for (int i = 0; i < keys.size(); i++) {
                data.add(i, hm.get(keys.get(i)));
            }

            return new Pair<>(data, keys);
        }

        return null;
    }

    /***
     * Função: Lidar com o sistema de importação de dados
     */
    Pair<ArrayList<String>, ArrayList<String>> data;
    /**
     * Opens the import dialog: choose a group, then one of its projects, and on confirmation hand
     * the project to importData.
     */
    public void loadData() {

        AlertDialog.Builder alertdialogbuilder;
        alertdialogbuilder = new AlertDialog.Builder(this);
        View loadDialog = getLayoutInflater().inflate(R.layout.dialog_import, null);

        final Spinner spinner_groups = loadDialog.findViewById(R.id.dlgi_spinner_group);
        final Spinner spinner_projects = loadDialog.findViewById(R.id.dlgi_spinner_project);

        ArrayList<String> groups = loadGroups();

        if (groups != null) {
            Collections.sort(groups);
        }

        else {
            groups = new ArrayList<>();
        }

        alertdialogbuilder.setTitle("Importar dimensionamento");
        // Position 0 is the prompt, so real group positions start at 1.
        groups.add(0, "Selecione um grupo");
        alertdialogbuilder.setView(loadDialog);
        alertdialogbuilder.setPositiveButton("Importar", null);
        alertdialogbuilder.setNegativeButton("Cancelar", null);
        final AlertDialog alertDialog = alertdialogbuilder.create();
        // The buttons exist only after show(), so the click listeners below are attached
        // afterwards. They replace the default dismissing behaviour, which keeps the dialog open
        // when the selection is incomplete.
        alertDialog.show();

        spinner_groups.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_sp_building_type, groups));
        spinner_groups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            Boolean isLoaded = false;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the group prompt. Choosing it clears the project spinner.
                final int groupPosition = spinner_groups.getSelectedItemPosition();

                // Ignorar a primeira seleção. Ela inicia o spinner usando o método padrão
                // "onItemSelected"
                if (isLoaded) {
                    String hint = spinner_groups.getSelectedItem().toString();
                    if (groupPosition == 0){
                        spinner_projects.setAdapter(null);
                        return;
                    }

                    else {
                        data = getProjects(hint);

                        if (data == null) {
                            spinner_projects.setAdapter(null);
                            return;
                        }

                        ArrayList<String> projects = new ArrayList<>(data.first);
                        projects.add(0, "Selecione o projeto");
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_sp_building_type, projects);
                        spinner_projects.setAdapter(adapter);
                    }
                }

                // Set after the check, so only the selection fired by setting the adapter is
                // skipped.
                isLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int projectPosition = spinner_projects.getSelectedItemPosition();
                int groupPosition = spinner_groups.getSelectedItemPosition();

                // Position 0 in either spinner is a prompt, and data is null when the group had no
                // readable projects.
                if (projectPosition == 0 || groupPosition == 0 || data == null){
                    Toast.makeText(mContext, "Por favor, selecione um grupo e um projeto.", Toast.LENGTH_SHORT).show();
                }

                else {
                    Log.d("DCACT", "Position: " + projectPosition);
                    Log.d("DCACT", "Data Second: " + data.second);
                    Log.d("DCACT", "Data First: " + data.first);
                    // The project spinner has the prompt prepended, so position p maps to index
                    // p-1. For example, position 2 picks the second hint and its key.
                    String key = data.second.get(projectPosition - 1);
                    String project_hint = data.first.get(projectPosition - 1);
                    importData("" + spinner_groups.getSelectedItem(), project_hint, key);
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }

        });

    }

    /***
     * Função: importar os dados para a tela
     * @param group : grupo da árvore em que o projeto requisitado se encontra
     * @param key : chave do projeto para localização dentro da árvore
     */
    public void importData(String group, final String project_hint, String key){
        // Re-reads the blueprints file and takes the group's project map. Elements 3 and 4 of the
        // project list hold the fixture names and quantities, delimited the same way validateForm
        // builds them.
        File path = getDir("DATA", Context.MODE_PRIVATE);
        File file = new File(path, "blueprints");

        HashMap<String, ArrayList<String>> main;

        try{
            FileInputStream fileIn = new FileInputStream(file);
            ObjectInputStream oIs = new ObjectInputStream(fileIn);
            Map<String, HashMap<String, ArrayList<String>>> groups = (Map<String, HashMap<String, ArrayList<String>>>) oIs.readObject();
            main = groups.get(group);
            oIs.close();
            fileIn.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao acessar projetos. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
            return;
        }

        String aparelhos_string = main.get(key).get(3);
        String qtd_string = main.get(key).get(4);

        // String.split drops trailing empty strings, so "Bidê<sep>Bebedouro<sep>" gives two names,
        // not three. The quantity string splits the same way, keeping both arrays index-aligned.
        String[] aparelhos_splitted = aparelhos_string.split("<sep>");
        String[] qtd_splitted = qtd_string.split("<sep>");

        ArrayList<String> aparelhos = new ArrayList<>(Arrays.asList(aparelhos_splitted));

        ArrayList<Integer> qtd = new ArrayList<>();
        for (String s : qtd_splitted){
            // Each piece must be an integer literal such as "2". Anything else makes
            // Integer.valueOf throw.
            qtd.add(Integer.valueOf(s));
        }

        addImportedSpinner(project_hint, aparelhos, qtd);
    }

    /**
     * Adds a caption line and then one disabled row per imported fixture. The rows' ids go into
     * spinner_ids, so their quantities count in validateForm just like hand-added rows.
     */
    public void addImportedSpinner(String project_hint, ArrayList<String> aparelhos, ArrayList<Integer> qtds){
        LinearLayout ll = findViewById(R.id.tm_ll_entries);
        LayoutInflater linf = getLayoutInflater();
        // No prompt is prepended here, unlike addSpinner, so indexOf gives the spinner position of
        // the stored name directly.
        ArrayList<String> items = new ArrayList<>(WASTEWATER_UTC.keySet());
        Collections.sort(items);

        TextView projetos_importados = new TextView(TubeActivity.this);
        projetos_importados.setText("Projeto importado: " + project_hint);
        ll.addView(projetos_importados);

        for (int i = 0; i < aparelhos.size(); i++) {
            View row = linf.inflate(R.layout.new_device_tb, null);
            Spinner spinner = row.findViewById(R.id.ndtb_spinner);
            EditText qtd = row.findViewById(R.id.ndtb_qtd);
            String aparelho = aparelhos.get(i);
            Log.d("dwnl", aparelho);

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_sp_building_type, items);
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_parent_building_type);
            spinner.setAdapter(spinnerAdapter);

            spinner.setSelection(items.indexOf(aparelho));
            // Added before IdGen runs, so the ids given to the previous rows are already visible
            // and the next call picks the following free pair.
            ll.addView(row);
            int[] ids = IdGen();
            spinner.setId(ids[0]);
            qtd.setId(ids[1]);
            qtd.setText(String.valueOf(qtds.get(i)));
            // Imported rows are read-only. Neither the fixture nor the quantity can be edited.
            qtd.setEnabled(false);
            spinner.setEnabled(false);
            spinner_ids.add(ids[0]);
        }

        final ScrollView sv = findViewById(R.id.scroll);
        sv.postDelayed(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 300L);
    }

    /**
     * Fills both lookup maps with fixed values. Each fixture gets a three-element list, and DNS
     * maps four integer keys to integer values.
     */
    public void loadWaterConsumptionData(){
        WASTEWATER_UTC.put("Bacia sanitária", new ArrayList<>(Arrays.asList(6.0, 100.0, 1.7)));
        WASTEWATER_UTC.put("Banheira de residência", new ArrayList<>(Arrays.asList(2.0, 40.0, 0.9)));
        WASTEWATER_UTC.put("Bebedouro", new ArrayList<>(Arrays.asList(0.5, 40.0, 0.1)));
        WASTEWATER_UTC.put("Bidê", new ArrayList<>(Arrays.asList(1.0, 40.0, 0.4)));
        WASTEWATER_UTC.put("Chuveiro de residência", new ArrayList<>(Arrays.asList(2.0, 40.0, 0.2)));
        WASTEWATER_UTC.put("Chuveiro coletivo", new ArrayList<>(Arrays.asList(4.0, 40.0, 0.2)));
        WASTEWATER_UTC.put("Lavatório de residência", new ArrayList<>(Arrays.asList(1.0, 40.0, 0.15)));
        WASTEWATER_UTC.put("Lavatório de uso geral", new ArrayList<>(Arrays.asList(2.0, 40.0, 0.15)));
        WASTEWATER_UTC.put("Mictório com válvula de descarga", new ArrayList<>(Arrays.asList(6.0, 75.0, 0.5)));
        WASTEWATER_UTC.put("Mictório com caixa de descarga", new ArrayList<>(Arrays.asList(5.0, 50.0, 0.5)));
        WASTEWATER_UTC.put("Mictório com descarga automática", new ArrayList<>(Arrays.asList(2.0, 40.0, 0.5)));
        WASTEWATER_UTC.put("Mictório tipo calha", new ArrayList<>(Arrays.asList(2.0, 50.0, 0.5)));
        WASTEWATER_UTC.put("Pia de cozinha residencial", new ArrayList<>(Arrays.asList(3.0, 50.0, 0.25)));
        WASTEWATER_UTC.put("Pia de cozinha industrial (preparação)", new ArrayList<>(Arrays.asList(3.0, 50.0, 0.5)));
        WASTEWATER_UTC.put("Pia de cozinha industrial (lavagem de panelas)", new ArrayList<>(Arrays.asList(4.0, 50.0, 0.5)));
        WASTEWATER_UTC.put("Tanque de lavar roupas", new ArrayList<>(Arrays.asList(3.0, 40.0, 0.25)));
        WASTEWATER_UTC.put("Máquina de lavar louças", new ArrayList<>(Arrays.asList(2.0, 50.0, 0.25)));
        WASTEWATER_UTC.put("Máquina de lavar roupas", new ArrayList<>(Arrays.asList(3.0, 50.0, 0.25)));

        DNS.put(40, 3);
        DNS.put(50, 6);
        DNS.put(75, 20);
        DNS.put(100, 160);
    }

    /**
     * Fills the fixed main-row spinner with the sorted fixture names after the prompt.
     */
    public void loadUI(){
        Spinner sp = findViewById(R.id.tm_sp_residence);
        ArrayList<String> items = new ArrayList<>(WASTEWATER_UTC.keySet());
        Collections.sort(items);
        items.add(0, "Selecione o aparelho");

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_sp_building_type, items);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_parent_building_type);
        sp.setAdapter(spinnerAdapter);
    }

    /**
     * Builds the device and quantity strings from the main row and every row in spinner_ids, then
     * moves on to showAd. A blank quantity counts as 0, and a non-numeric one stops with a toast
     * and focuses the field.
     */
    public void validateForm(View view){
        Spinner sp = findViewById(R.id.tm_sp_residence);
        EditText qtd_et = findViewById(R.id.tm_et_qtd);

        String residence = "" + sp.getSelectedItem();
        String qtd = "" + qtd_et.getText();

        // Sums the quantities of all rows, including rows still on the prompt. A selected fixture
        // alone therefore does not pass the zero check below.
        int qtd_total = 0;

        if (qtd.equals("")) {
            // The main row's blank quantity is stored as "0" in the string too, if a fixture is
            // selected.
            qtd = "0";
        }

        else {
            try{
                // The main row and the extra rows add their parsed quantity to the total.
                qtd_total = Integer.valueOf(qtd);
            }

            catch (Exception e){
                e.printStackTrace();
                Toast.makeText(this, "Por favor, insira uma quantidade válida.", Toast.LENGTH_SHORT).show();
                qtd_et.requestFocus();
                return;
            }
        }

        String devices = "";
        String qtd_string = "";

        // Rows left on the prompt add nothing to the strings. For example, the main row set to
        // Bidê with 2 and an extra row set to Bebedouro with 1 give "Bidê<sep>Bebedouro<sep>" and
        // "2<sep>1<sep>", with a total of 3.
        if (!residence.contains("Selecione o aparelho")){
            devices = devices + residence + "<sep>";
            qtd_string = qtd_string + qtd + "<sep>";
        }

        for (int spinnerId : spinner_ids){
            Spinner row_spinner = findViewById(spinnerId);
            // IdGen always gives the quantity field the spinner id plus one.
            EditText row_et = findViewById(spinnerId + 1);
            String row_qtd = "" + row_et.getText();

            if (row_qtd.equals("")){
                row_qtd = "0";
            }

            int row_qtd_new;

            try{
                row_qtd_new = Integer.valueOf(row_qtd);
            }

            catch (Exception e){
                e.printStackTrace();
                Toast.makeText(this, "Por favor, insira uma quantidade válida.", Toast.LENGTH_SHORT).show();
                row_et.requestFocus();
                return;
            }

            qtd_total += row_qtd_new;

            String row_residence = "" + row_spinner.getSelectedItem();

            if (!row_residence.contains("Selecione o aparelho")) {
                devices = devices + row_residence + "<sep>";
                qtd_string = qtd_string + row_qtd + "<sep>";
            }
        }

        // The total is checked first. An extra row left on the prompt with its preset "1" makes
        // the total 1 but leaves devices empty, so it reaches the next toast instead.
        if (qtd_total == 0){
            Toast.makeText(this, "Por favor, insira pelo menos um aparelho sanitário e a sua quantidade.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (devices.equals("")){
            Toast.makeText(this, "Por favor, selecione ao menos um aparelho sanitário.", Toast.LENGTH_SHORT).show();
            return;
        }

        showAd(devices, qtd_string);
    }

    /**
     * With a loaded interstitial, the result screen opens only when the ad is closed. Otherwise it
     * opens at once. The listener is set again on each call with the current strings.
     */
    public void showAd(final String devices, final String qtds){
        if (mInterstitialAd.isLoaded()){
            mInterstitialAd.setAdListener(new AdListener(){
                @Override
                public void onAdClosed(){
                    callResultScreen(devices, qtds);
                }
            });
            mInterstitialAd.show();
        }

        else {
            callResultScreen(devices, qtds);
        }
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string and writes it to the debug log.
     */
    public String getAndroidId(){
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID", deviceId);
        return deviceId;
    }

    /**
     * Logs the calculation and opens the result screen, passing the two strings under the keys
     * "devices" and "qtds".
     */
    public void callResultScreen(String devices, String qtds){
        Bundle bundle = new Bundle();
        bundle.putString("devices", devices);
        bundle.putString("qtds", qtds);

        // Record this calculation in Firebase
        DatabaseReference dbRef = mFirebaseDatabase.getReference().child("activities");
        // The current time is passed as epoch milliseconds. SimpleDateFormat.format accepts it as
        // a Number and renders it like "05-03-2024 14:30".
        String date = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date().getTime());
        DeviceData dd = new DeviceData(this);
        String id = dd.getID();
        Report r = new Report("calculate", "tube", date, id);
        // push() creates a new uniquely keyed child under "activities", so each calculation adds a
        // record instead of overwriting the last.
        dbRef.push().setValue(r);

        Intent intent = new Intent(this, TubeResultActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called right after the back action finishes the activity, so the slide-back animation
        // replaces the default exit transition.
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }
}// fim da classe TubeActivity
