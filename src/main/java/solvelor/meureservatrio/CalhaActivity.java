/*
 * Collects a roof area, a state, a city and one of three rain-return options, looks up a
 * precipitation value from the bundled pluv table, and opens CalhaResultActivity with those
 * values. onCreate loads the table and builds the state list before loadUI fills the state
 * spinner; picking a state rebuilds the city spinner from processCities, whose map validateForm
 * later reads. The radio buttons set TIME and TIME_INDEX, which pick the table column, and
 * validateForm passes through showAd to callResultScreen, which logs a Report to Firebase and
 * starts the result screen.
 */
package solvelor.meureservatrio;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class CalhaActivity extends AppCompatActivity {

    InterstitialAd mInterstitialAd;
    /**
     * Only PRECIPITATION is initialised to 100; TIME_INDEX and TIME start at 0 until a radio
     * listener sets them.
     */
    private int TIME_INDEX,TIME,PRECIPITATION = 100;
    private String CITY,STATE;
    private HashMap<Integer, Double> PRECIPITATION_DATA = new HashMap<>();
    private HashMap<String, ArrayList<Double>> RESERVOIRS_DIMENSIONS = new HashMap<>();
    private HashMap<String, String> TYPE_OF_DATA = new HashMap<>();
    /**
     * State name (second CSV field) to its rows, each a seven-slot array built by CSVPluvFile.
     */
    private HashMap<String, ArrayList<String[]>> pluvdata;
    /**
     * City name (slot 1) to its row for the currently selected state; null until a state is
     * picked.
     */
    private HashMap<String, String[]> city_data;
    FirebaseDatabase mFirebaseDatabase;
    private ArrayList<String> STATES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calha_layout);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adview_rec);

        mFirebaseDatabase = FirebaseDatabase.getInstance();

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequestInter = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequestInter);

        ImageView icon = (ImageView) findViewById(R.id.logo);
        icon.setColorFilter(getResources().getColor(R.color.colorCa));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The table must be read before loadStates and loadUI, which both use pluvdata.
        InputStream is = getResources().openRawResource(R.raw.pluv);
        CSVPluvFile csvFile = new CSVPluvFile(is);
        pluvdata = csvFile.read();
        loadStates();
        loadUI();
    }

    public String getAndroidId() {
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID",android_id);
        return android_id;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return false;
    }

    public void loadStates(){
        // States come from the map keys, so each appears once, then sorted in String order.
        STATES = new ArrayList<String>(pluvdata.keySet());
        Collections.sort(STATES);
    }

    public void loadUI(){
        final Spinner spinner_state = findViewById(R.id.ca_sp_state);
        final Spinner spinner_city = findViewById(R.id.ca_sp_city);
        final LinearLayout ll_ammount_ctnr = findViewById(R.id.actm_ll_amount);
        final TextView infoF = findViewById(R.id.cal_infof);
        final TextView infoM = findViewById(R.id.cal_infom);
        final TextView infoG = findViewById(R.id.cal_infog);

        RadioButton radioF = findViewById(R.id.cal_f);
        RadioButton radioM = findViewById(R.id.cal_m);
        RadioButton radioG = findViewById(R.id.cal_g);

        radioF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    infoG.setVisibility(View.GONE);
                    infoM.setVisibility(View.GONE);
                    infoF.setVisibility(View.VISIBLE);
                    // TIME is sent to the result screen as "time"; TIME_INDEX + 2 chooses the row
                    // slot read in validateForm, here slot 3, the third CSV field.
                    TIME = 1;
                    TIME_INDEX = 1;
                }
            }
        });
        radioM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    infoG.setVisibility(View.GONE);
                    infoF.setVisibility(View.GONE);
                    infoM.setVisibility(View.VISIBLE);
                    // Slot 4, the fourth CSV field.
                    TIME = 5;
                    TIME_INDEX = 2;
                }
            }
        });
        radioG.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    infoF.setVisibility(View.GONE);
                    infoM.setVisibility(View.GONE);
                    infoG.setVisibility(View.VISIBLE);
                    // Slot 5, which is null for lines with fewer than six parts, triggering the
                    // fallback in validateForm.
                    TIME = 25;
                    TIME_INDEX = 3;
                }
            }
        });

        // Checked after the listeners are attached so the listener fires and sets TIME 5 and
        // TIME_INDEX 2 as the default; checking earlier would leave both at 0.
        radioM.setChecked(true);

        ArrayList<String> list = new ArrayList<>(STATES);
        // The placeholder sits at position 0, which the listener and validateForm treat as no
        // selection.
        list.add(0, "Selecione o estado");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_sp_building_type, list);
        dataAdapter.setDropDownViewResource(R.layout.spinner_parent_building_type);
        spinner_state.setAdapter(dataAdapter);
        spinner_state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // skips the selection fired when the adapter is first set
            Boolean isLoaded = false;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (isLoaded){
                    if(position == 0)
                    {
                        // Choosing the placeholder again returns before touching the city spinner,
                        // so city_data from the previous state stays in place.
                        ll_ammount_ctnr.setVisibility(View.GONE);
                        return;
                    }
                    String state_selected = ""+spinner_state.getSelectedItem();
                    // city_data is only replaced here and is what validateForm reads, so the city
                    // lookup matches the last real state chosen.
                    city_data = processCities(state_selected);
                    Set<String> citys = city_data.keySet();
                    ArrayList<String> list = new ArrayList<>(citys);
                    Collections.sort(list);
                    // Sorted before the placeholder is inserted so it stays at position 0.
                    list.add(0, "Selecione a cidade");
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(CalhaActivity.this, R.layout.spinner_sp_building_type, list);
                    dataAdapter.setDropDownViewResource(R.layout.spinner_parent_building_type);
                    // A new adapter resets the city spinner to its placeholder, forcing a fresh
                    // city choice.
                    spinner_city.setAdapter(dataAdapter);

                }
                isLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }


    /**
     * Keys each row by slot 1, the city name; a repeated city name within one state keeps only the
     * last row.
     */
    public HashMap<String, String[]> processCities(String state){

        HashMap<String, String[]> data = new HashMap<>();
        ArrayList<String[]> state_data = pluvdata.get(state);

        for (String[] d : state_data){
            data.put(d[1],d);
        }
        return data;
    }

    public void validateForm(View v)
    {
        String sqmeter = ""+((EditText)findViewById(R.id.ca_edt_area)).getText();
        Spinner spinner_city = (Spinner) findViewById(R.id.ca_sp_city);
        Spinner spinner_state = (Spinner) findViewById(R.id.ca_sp_state);

        // Checks run in order area, state, city, and each failure shows one toast and stops.
        if(sqmeter.equals("")){
            Toast.makeText(this,"Por favor, insira a área do telhado.",Toast.LENGTH_SHORT).show();
            return;
        }
        if(spinner_state.getSelectedItemPosition() == 0){
            Toast.makeText(this,"Por favor, selecione um estado.",Toast.LENGTH_SHORT).show();
            return;
        }
        if(spinner_city.getSelectedItemPosition() == 0){
            Toast.makeText(this,"Por favor, selecione uma cidade.",Toast.LENGTH_SHORT).show();
            return;
        }
        STATE = ""+spinner_state.getSelectedItem();
        CITY = ""+spinner_city.getSelectedItem();
        // falls back to the previous column when the value is missing
        String result_data = city_data.get(CITY)[TIME_INDEX+2];
        // With the 25 option, slot 5 is read first and, when null or empty, slot 4 is used
        // instead.
        if (result_data == null || result_data.equals("")){
            result_data = city_data.get(""+spinner_city.getSelectedItem())[TIME_INDEX+1];
        }
        // The chosen field must be an integer string such as "120"; a decimal like "120.5" makes
        // Integer.valueOf throw.
        PRECIPITATION =Integer.valueOf(result_data);

        Double area;
        try{
            // Double.valueOf accepts "80" or "80.5" but rejects "80,5", which lands in the catch
            // and shows the numbers-only toast.
            area = Double.valueOf(sqmeter);
        }
        catch(Exception e){
            e.printStackTrace();
            Toast.makeText(this,"Por favor, insira somente números!",Toast.LENGTH_SHORT).show();
            return;
        }
        showAd(area);
    }

    public void showAd(final Double area){
        // The listener is set before show so the result screen opens only after the ad is
        // dismissed; without a loaded ad it opens at once.
        if(mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    callResultScreen(area);
                }
            });
            mInterstitialAd.show();
        }
        else
        {
            callResultScreen(area);
        }
    }

    public void callResultScreen(final Double area){

        Intent intent;
        Bundle bundle = new Bundle();
        bundle.putDouble("area", area);

        // PRECIPITATION travels under the key "i"; the other keys match their names.
        bundle.putInt("i", PRECIPITATION);
        bundle.putInt("time", TIME);
        bundle.putString("state", STATE);
        bundle.putString("city", CITY);

        // Each calculation pushes a calculate/calha Report with a day-month-year 24-hour timestamp
        // and the DeviceData ID before navigating.
        DatabaseReference reference = mFirebaseDatabase.getReference().child("activities");

        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formattedDate = sdf.format(d.getTime());

        DeviceData deviceData = new DeviceData(this);
        String deviceId = deviceData.getID();

        Report report = new Report("calculate","calha",formattedDate,deviceId);
        reference.push().setValue(report);
        intent = new Intent(this, CalhaResultActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so the slide-back animation replaces the default exit transition.
        overridePendingTransition( R.anim.slide_back_in, R.anim.slide_back_out );
    }
}
