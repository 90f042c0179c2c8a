/*
 * Collects sanitary devices and their quantities from spinner rows, joins the chosen names and
 * quantities into "<sep>"-terminated strings and passes them, with the state of one radio button,
 * to DownComerResultActivity. onCreate must fill the device table before loadUI builds a spinner
 * adapter from its keys. Extra rows come either blank from addSpinner or read-only from a saved
 * project through loadData's dialog, loadGroups, getProjects, importData and addImportedSpinner,
 * all reading the serialized "blueprints" file. Both row builders record each spinner id in
 * spinner_ids, and validateForm finds each row's quantity field at that id plus one.
 */
package solvelor.meureservatrio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

public class DownComerActivity extends AppCompatActivity {

    /**
     * Device name to a three-element list of doubles. Only the key set is read here: sorted
     * alphabetically, it fills every device spinner.
     */
    private HashMap<String, ArrayList<Double>> WASTEWATER_UTC = new HashMap<String, ArrayList<Double>>();
    /**
     * Filled in loadWaterConsumptionData with the same eight keys, 40 to 300, as DNS_UP_TALL; each
     * value here is smaller than the matching one there.
     */
    private HashMap<Integer, Integer> DNS_3_TALL = new HashMap<>();
    private HashMap<Integer, Integer> DNS_UP_TALL = new HashMap<>();
    /**
     * Spinner id of each added or imported row; the row's quantity field always has this id + 1,
     * as assigned from IdGen.
     */
    private ArrayList<Integer> spinner_ids = new ArrayList<>();
    InterstitialAd mInterstitialAd;
    FirebaseDatabase mFirebaseDatabase;
    /**
     * Result of the last getProjects call made by the import dialog: first holds project names,
     * second holds project uids at the same indices; the Import button reads both with the project
     * spinner position minus one.
     */
    Pair<ArrayList<String>, ArrayList<String>> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downcomer_layout);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adview_rec);

        // Loaded up front so showAd can check isLoaded when the form is submitted and skip the ad
        // if it isn't ready.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        mFirebaseDatabase = FirebaseDatabase.getInstance();

        AdRequest bannerRequest = new AdRequest.Builder().build();
        mAdView.loadAd(bannerRequest);

        ((ImageView) findViewById(R.id.logo)).setColorFilter(getResources().getColor(R.color.colorDc));

        // Must run before loadUI, because loadUI builds the spinner adapter from WASTEWATER_UTC's
        // keys and would get only the placeholder on an empty map.
        loadWaterConsumptionData();
        loadUI();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.downcomer, menu);
        return true;

    }

    /**
     * Appends a blank row (new_device_dc) to dcl_ll_entries: its spinner lists the sorted device
     * names after the placeholder at index 0, its quantity defaults to "1", and both views get
     * fresh numeric ids so validateForm can find them later.
     */
    public void addSpinner (View v) {

        LinearLayout parent = findViewById(R.id.dcl_ll_entries);
        Spinner sample = findViewById(R.id.dcl_sp_residence);
        View al = getLayoutInflater().inflate(R.layout.new_device_dc, null);

        Spinner sp = al.findViewById(R.id.nddc_spinner);
        EditText et = al.findViewById(R.id.nddc_qtd);

        sample.getLayoutParams();

        ArrayList<String> items = new ArrayList<>(WASTEWATER_UTC.keySet());
        Collections.sort(items);
        items.add(0, "Selecione o aparelho");

        ArrayAdapter spinnerAdapterP = new ArrayAdapter(this, R.layout.spinner_sp_building_type, items);
        spinnerAdapterP.setDropDownViewResource(R.layout.spinner_parent_building_type);
        sp.setAdapter(spinnerAdapterP);

        parent.addView(al);


        // Spinner gets the first id and the quantity field the second, which is always the first
        // plus one.
        int[] idP = IdGen();
        sp.setId(idP[0]);
        et.setId(idP[1]);
        et.setText("1");

        spinner_ids.add(idP[0]);

        final ScrollView sv = findViewById(R.id.scroll);
        // Delayed by 300 ms so the scroll runs after layout has had time to include the new row;
        // scrolling at once could stop short of it.
        sv.postDelayed(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 300L);
        Log.d("TACT", "" + sp.getId());
    }

    /**
     * Probes pairs (0,1), (1,2), (2,3)… in this activity's view hierarchy and returns the first
     * pair where neither id is in use. Example: with no views using 0 or 1 the first row gets 0
     * and 1; the next call finds 0 and 1 taken, then 1 taken, and returns 2 and 3.
     */
    public int[] IdGen(){
        int i = 0;
        int j = 1;
        while (findViewById(i) != null || findViewById(j) != null){
            i++;
            j++;
        }
        int arr[] = new int[2];
        arr[0] = i;
        arr[1] = j;
        return arr;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back key, so it gets the same reverse slide
        // animation from onBackPressed.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.dc_import) {
            loadData();
            return true;
        }
        // Returning false leaves any other item unhandled here.
        return false;
    }

    /**
     * Fills the lookup tables; put replaces existing entries, so a second call leaves the same
     * contents.
     */
    public void loadWaterConsumptionData (){

        WASTEWATER_UTC.put("Bacia sanitária", new ArrayList<Double>(Arrays.asList(6.0, 100.0, 1.7)));
        WASTEWATER_UTC.put("Banheira de residência", new ArrayList<Double>(Arrays.asList(2.0, 40.0, 0.9)));
        WASTEWATER_UTC.put("Bebedouro", new ArrayList<Double>(Arrays.asList(0.5, 40.0, 0.1)));
        WASTEWATER_UTC.put("Bidê", new ArrayList<Double>(Arrays.asList(1.0, 40.0, 0.4)));
        WASTEWATER_UTC.put("Chuveiro de residência", new ArrayList<Double>(Arrays.asList(2.0, 40.0, 0.2)));
        WASTEWATER_UTC.put("Chuveiro coletivo", new ArrayList<Double>(Arrays.asList(4.0, 40.0, 0.2)));
        WASTEWATER_UTC.put("Lavatório de residência", new ArrayList<Double>(Arrays.asList(1.0, 40.0, 0.15)));
        WASTEWATER_UTC.put("Lavatório de uso geral", new ArrayList<Double>(Arrays.asList(2.0, 40.0, 0.15)));
        WASTEWATER_UTC.put("Mictório com válvula de descarga", new ArrayList<Double>(Arrays.asList(6.0, 75.0, 0.5)));
        WASTEWATER_UTC.put("Mictório com caixa de descarga", new ArrayList<Double>(Arrays.asList(5.0, 50.0, 0.5)));
        WASTEWATER_UTC.put("Mictório com descarga automática", new ArrayList<Double>(Arrays.asList(2.0, 40.0, 0.5)));
        WASTEWATER_UTC.put("Mictório tipo calha", new ArrayList<Double>(Arrays.asList(2.0, 50.0, 0.5)));
        WASTEWATER_UTC.put("Pia de cozinha residencial", new ArrayList<Double>(Arrays.asList(3.0, 50.0, 0.25)));
        WASTEWATER_UTC.put("Pia de cozinha industrial (preparação)", new ArrayList<Double>(Arrays.asList(3.0, 50.0, 0.5)));
        WASTEWATER_UTC.put("Pia de cozinha industrial (lavagem de panelas)", new ArrayList<Double>(Arrays.asList(4.0, 50.0, 0.5)));
        WASTEWATER_UTC.put("Tanque de lavar roupas", new ArrayList<Double>(Arrays.asList(3.0, 40.0, 0.25)));
        WASTEWATER_UTC.put("Máquina de lavar louças", new ArrayList<Double>(Arrays.asList(2.0, 50.0, 0.25)));
        WASTEWATER_UTC.put("Máquina de lavar roupas", new ArrayList<Double>(Arrays.asList(3.0, 50.0, 0.25)));

        DNS_3_TALL.put(40, 4);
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

    /**
     * Defaults the radio group to dcl_btm_less_3 and fills the main device spinner the same way
     * addSpinner fills its rows, placeholder first.
     */
    public void loadUI (){

        Spinner sp = findViewById(R.id.dcl_sp_residence);
        RadioButton lless3 = findViewById(R.id.dcl_btm_less_3);
        lless3.setChecked(true);

        ArrayList<String> items = new ArrayList<>(WASTEWATER_UTC.keySet());
        Collections.sort(items);
        items.add(0, "Selecione o aparelho");

        ArrayAdapter spinnerAdapterP = new ArrayAdapter(this, R.layout.spinner_sp_building_type, items);
        spinnerAdapterP.setDropDownViewResource(R.layout.spinner_parent_building_type);
        sp.setAdapter(spinnerAdapterP);

    }


    /**
     * Validates the main row and every added row, then builds the names and qtds strings for
     * showAd. A non-numeric quantity in any row aborts with a toast and focus on that field.
     * Quantities from all rows count toward qtd_total, but a row adds to names and qtds only if
     * its spinner is off the placeholder. Example: main row "Bidê" with 2 and an added row left on
     * the placeholder with 1 give qtd_total 3, names "Bidê<sep>" and qtds "2<sep>".
     */
    public void validateForm (View v){

        Spinner sp = findViewById(R.id.dcl_sp_residence);
        EditText et = findViewById(R.id.dcl_et_qtd);
        RadioButton mm3 = findViewById(R.id.dcl_btm_more_3);

        int qtd_total = 0;

        String selected_item = sp.getSelectedItem()+"";
        String text_qtd = et.getText()+"";

        // An empty main quantity is recorded as "0" so names and qtds keep the same number of
        // entries, while qtd_total stays 0 for this row.
        if (text_qtd.equals("")){
            text_qtd = "0";
        } else {

            try {
                // a valid quantity in the main field counts towards the total
                qtd_total = Integer.valueOf(text_qtd);
            }catch (Exception e){

                e.printStackTrace();
                Toast.makeText(this, "Por favor, insira uma quantidade válida.", Toast.LENGTH_SHORT).show();
                et.requestFocus();
                return;
            }

        }

        String names = "";
        String qtds = "";

        // Every entry, including the last, ends with "<sep>"; String.split drops the trailing
        // empty piece when importData reads such strings back.
        if (!selected_item.contains("Selecione o aparelho")){
            names = names + sp.getSelectedItem()+"<sep>";
            qtds = qtds + text_qtd + "<sep>";
        }

        for (int id : spinner_ids){

            Spinner row_sp = findViewById(id);
            // Relies on IdGen giving each row's quantity field the spinner id plus one.
            EditText row_et = findViewById(id + 1);

            String set_text_qtd = row_et.getText()+"";
            if (set_text_qtd.equals("")){
                set_text_qtd = "0";
            }

            int int_text_qtd = 0;

            try {
                int_text_qtd = Integer.valueOf(set_text_qtd);
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(this, "Por favor, insira uma quantidade válida.", Toast.LENGTH_SHORT).show();
                row_et.requestFocus();
                return;
            }

            qtd_total = qtd_total + int_text_qtd;

            selected_item = row_sp.getSelectedItem()+"";

            if (!selected_item.contains("Selecione o aparelho")){
                names = names+selected_item+"<sep>";
                qtds = qtds+set_text_qtd+"<sep>";
            }

        }

        // Two separate rejections: all quantities sum to 0, or quantities exist but every spinner
        // is still on the placeholder, such as a single added row left on the placeholder with
        // quantity 1.
        if (qtd_total == 0){
            Toast.makeText(this, "Por favor, insira pelo menos um aparelho sanitário e a sua quantidade.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (names.equals("")){
            Toast.makeText(this, "Por favor, selecione ao menos um aparelho sanitário.", Toast.LENGTH_SHORT).show();
            return;
        }

       // isTall is whether dcl_btm_more_3 is checked.
       showAd(names, mm3.isChecked(), qtds);

    }

    /**
     * When the interstitial is loaded, navigation waits for onAdClosed, so the result screen opens
     * only after the ad is dismissed; otherwise it opens at once. Each call replaces the ad's
     * listener with one holding the current arguments.
     */
    public void showAd (final String devices, final Boolean isTall, final String qtds){

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    callResultScreen(devices, isTall, qtds);
                }
            });

            mInterstitialAd.show();
        } else {
            callResultScreen(devices, isTall, qtds);
        }

    }

    /**
     * Pushes a Report under "activities" in Firebase (push creates a new unique child each time)
     * with the current time formatted as dd-MM-yyyy HH:mm and the device id from DeviceData, then
     * starts the result screen with extras "devices", "qtds" and "isTall". setValue is
     * asynchronous and the activity starts without waiting for it.
     */
    public void callResultScreen(String devices, Boolean isTall, String qtds){

        Bundle bundle = new Bundle();
        bundle.putString("devices", devices);
        bundle.putString("qtds", qtds);
        bundle.putBoolean("isTall", isTall);

        DatabaseReference ref = mFirebaseDatabase.getReference().child("activities");
        String chosenTime = (new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(new Date().getTime());
        String uID = new DeviceData(this).getID();
        Report report = new Report("calculate", "downcomer", chosenTime, uID);
        ref.push().setValue(report);

        Intent intent = new Intent(this, DownComerResultActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Reads Settings.Secure.ANDROID_ID for this device and logs it before returning it.
     */
    public String getAndroidId() {
        String devID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID", devID);
        return devID;
    }

    /**
     * Reads the serialized blueprints map of group name to (project uid to list of strings) and,
     * for group_name, keeps projects whose list has "tes" at index 1, pairing their names (index
     * 0) with their uids. Returns null if reading fails or the group has no projects; if none
     * match "tes", both lists are empty.
     */
    public Pair<ArrayList<String>, ArrayList<String>> getProjects(String group_name) {

        File blueprints = new File(this.getDir("DATA", Context.MODE_PRIVATE), "blueprints");
        Map<String, HashMap<String, ArrayList<String>>> map = null;
        HashMap<String, ArrayList<String>> hashMap;

        try {
            FileInputStream fis = new FileInputStream(blueprints);
            ObjectInputStream ois = new ObjectInputStream(fis);
            map = (Map<String, HashMap<String, ArrayList<String>>>) ois.readObject();
            hashMap = map.get(group_name);

            ois.close();
            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao acessar projetos. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
            return null;
        }

        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(hashMap.keySet());
        ArrayList<String> uids = new ArrayList<>();
        HashMap<String, String> uid_name_map = new HashMap<>();

        Pair<ArrayList<String>, ArrayList<String>> data = null;

        // Leaves data null for a group without projects, which makes the import dialog clear its
        // project spinner.
        if (keys.size() > 0){
            for (int i = 0; i < keys.size(); i++){

                ArrayList<String> arrayList = hashMap.get(keys.get(i));
                String type = arrayList.get(1);
                String item_name = arrayList.get(0);

                if (type.equals("tes")){

                    uid_name_map.put(keys.get(i), item_name);

                }

            }

            uids.addAll(uid_name_map.keySet());
            ArrayList<String> names = new ArrayList<>();

            // Names are filled in uids order, so index i of both lists refers to the same project
            // even though HashMap key order is arbitrary.
            for (int i = 0; i < uids.size(); i++){
                names.add(i, uid_name_map.get(uids.get(i)));
            }

            // first: project names, second: project uids
            data = Pair.create(names, uids);
        }

        return data;

    }

    /**
     * Returns the top-level group names of the blueprints file, or a new empty list on any read
     * failure such as a missing file, so loadData can always insert its placeholder.
     */
    public ArrayList<String> loadGroups (){

        File blueprints = new File(this.getDir("DATA", Context.MODE_PRIVATE), "blueprints");
        Map<String, HashMap<String, ArrayList<String>>> map = null;

        try {
            FileInputStream fis = new FileInputStream(blueprints);
            ObjectInputStream ois = new ObjectInputStream(fis);
            map = (Map<String, HashMap<String, ArrayList<String>>>) ois.readObject();

            ois.close();
            fis.close();
            return new ArrayList<String>(map.keySet());

        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Opens the import dialog: a group spinner (placeholder plus sorted groups) whose selection
     * fills a project spinner from getProjects, and an Import button that passes the chosen group,
     * title and uid to importData.
     */
    public void loadData (){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.dialog_import, null);
        final Spinner dlgi_spinner_group = v.findViewById(R.id.dlgi_spinner_group);
        final Spinner dlgi_spinner_project = v.findViewById(R.id.dlgi_spinner_project);

        ArrayList<String> groups = loadGroups();

        if (groups != null){
            Collections.sort(groups);
        }

        builder.setTitle("Importar dimensionamento");

        // Added after sorting so the placeholder stays at position 0, which the listeners treat as
        // nothing selected.
        groups.add(0, "Selecione um grupo");
        builder.setView(v);

        // Both buttons start with null listeners and get their own after show(), because getButton
        // only returns them once the dialog is shown and an OnClickListener set on the button
        // keeps the dialog open when Import is pressed with nothing chosen.
        builder.setPositiveButton("Importar", null);
        builder.setNegativeButton("Cancelar", null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        ArrayAdapter groupsAdapter = new ArrayAdapter(this, R.layout.spinner_sp_building_type, groups);
        dlgi_spinner_group.setAdapter(groupsAdapter);

        dlgi_spinner_group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // The first onItemSelected call after the adapter is attached is skipped; only later
            // selections rebuild the project spinner.
            Boolean isLoaded = false;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (isLoaded){
                    String selected_group = dlgi_spinner_group.getSelectedItem().toString();

                    if (dlgi_spinner_group.getSelectedItemPosition() == 0){
                        dlgi_spinner_project.setAdapter(null);
                        return;
                    }

                    // Stored in the field, not a local, so the Import button handler can map the
                    // project position back to a uid.
                    data = getProjects(selected_group);

                    if (data == null){
                        dlgi_spinner_project.setAdapter(null);
                        return;
                    }

                    ArrayList<String> projects = new ArrayList<>(data.first);
                    // The placeholder shifts every project one position down from its index in
                    // data, hence position - 1 in the Import handler.
                    projects.add(0,"Selecione o projeto");

                    ArrayAdapter projectsAdapter = new ArrayAdapter(DownComerActivity.this, R.layout.spinner_sp_building_type, projects);
                    dlgi_spinner_project.setAdapter(projectsAdapter);
                }
                isLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = dlgi_spinner_project.getSelectedItemPosition();
                int position_group = dlgi_spinner_group.getSelectedItemPosition();

                // Position 0 is a placeholder in either spinner; data is null when the chosen
                // group had no projects or the file could not be read.
                if (position == 0 || position_group == 0 || data == null){
                    Toast.makeText(DownComerActivity.this, "Por favor, selecione um grupo e um projeto.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.d("DCACT", "Position: "+position);
                Log.d("DCACT", "Data Second: "+data.second);
                Log.d("DCACT", "Data First: "+data.first);

                // Example: project spinner position 2 maps to index 1 of data's name and uid
                // lists.
                String project_uid = data.second.get(position - 1);
                String project_title = data.first.get(position - 1);
                String group_name = dlgi_spinner_group.getSelectedItem()+"";

                importData(group_name, project_title, project_uid);

                dialog.dismiss();
            }
        });

        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Rereads the blueprints file and takes the project's stored strings at list indices 3 (names)
     * and 4 (quantities), both in validateForm's "<sep>" format. Example:
     * "Bidê<sep>Bebedouro<sep>" and "2<sep>1<sep>" split to [Bidê, Bebedouro] and [2, 1], since
     * split drops the trailing empty piece.
     */
    public void importData (String group_name, String project_title, String project_uid) {

        File userdata = new File(this.getDir("DATA", Context.MODE_PRIVATE), "blueprints");
        FileInputStream fis;
        Map<String, HashMap<String, ArrayList<String>>> map = null;
        HashMap<String, ArrayList<String>> hashMap;

        try {
            fis = new FileInputStream(userdata);
            ObjectInputStream ois = new ObjectInputStream(fis);
            map = (Map<String, HashMap<String, ArrayList<String>>>) ois.readObject();
            hashMap = map.get(group_name);
            ois.close();
            fis.close();

        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, "Falha ao acessar projetos. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
            return;
        }

        String names = hashMap.get(project_uid).get(3);
        String qtds = hashMap.get(project_uid).get(4);

        String[] names_array = names.split("<sep>");
        String[] qtds_array = qtds.split("<sep>");

        ArrayList<String> names_list = new ArrayList<>(Arrays.asList(names_array));
        ArrayList<Integer> qtds_list = new ArrayList<>();

        for (String qtd : qtds_array) {
            qtds_list.add(Integer.valueOf(qtd));
        }

        addImportedSpinner(project_title, names_list, qtds_list);

    }

    /**
     * Adds a "Projeto importado:" heading and then one disabled row per imported device,
     * registering each row's id in spinner_ids so validateForm counts imported rows with the rest.
     */
    public void addImportedSpinner (String title, ArrayList<String> names, ArrayList<Integer> qtds){

        LinearLayout parent = findViewById(R.id.dcl_ll_entries);
        LayoutInflater inflater = getLayoutInflater();

        ArrayList<String> items = new ArrayList<>(WASTEWATER_UTC.keySet());
        // No placeholder is inserted here, so indexOf on this list gives the spinner position
        // directly.
        Collections.sort(items);

        TextView tv = new TextView(this);
        tv.setText("Projeto importado: "+title);

        parent.addView(tv);

        for (int i = 0; i < names.size(); i++){

            View al = inflater.inflate(R.layout.new_device_dc, null);

            Spinner sp = al.findViewById(R.id.nddc_spinner);
            EditText et = al.findViewById(R.id.nddc_qtd);

            String dev_name = names.get(i);
            Log.d("dwnl", dev_name);

            ArrayAdapter spinnerAdapterP = new ArrayAdapter(this, R.layout.spinner_sp_building_type, items);
            spinnerAdapterP.setDropDownViewResource(R.layout.spinner_parent_building_type);
            sp.setAdapter(spinnerAdapterP);
            sp.setSelection(items.indexOf(dev_name));
            parent.addView(al);

            int[] idP = IdGen();
            sp.setId(idP[0]);
            et.setId(idP[1]);
            et.setText(""+qtds.get(i));
            // Disabled so imported names and quantities are shown and submitted as read but cannot
            // be edited.
            et.setEnabled(false);
            sp.setEnabled(false);

            spinner_ids.add(idP[0]);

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
     * Plays the reverse slide animation on every way back, including the up arrow, which calls
     * this method.
     */
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }

}
