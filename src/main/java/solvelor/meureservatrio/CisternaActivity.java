/*
 * Collects a catchment area, a water demand and a city, then opens CisternaResultActivity with
 * them, after an interstitial ad if one has loaded. loadUi fills the city spinner, validateForm
 * checks and parses the inputs, showAd defers to callResultScreen, and callResultScreen logs a
 * calculate/cisterna Report to Firebase before starting the result screen.
 */
package solvelor.meureservatrio;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class CisternaActivity extends AppCompatActivity {

    private HashMap<Integer, Double> PRECIPITATION_DATA = new HashMap<>();
    private HashMap<String, ArrayList<Double>> RESERVOIRS_DIMENSIONS = new HashMap<>();
    private HashMap<String, String> TYPE_OF_DATA = new HashMap<>();
    private static int DAYS_WITHOUT_REFILLING = 2;
    InterstitialAd mInterstitialAd;
    FirebaseDatabase mFirebaseDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cisterna_layout);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adview_rec);

        mFirebaseDatabase = FirebaseDatabase.getInstance();

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequestInter = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequestInter);
        ImageView icon = (ImageView) findViewById(R.id.logo);
        icon.setColorFilter(getResources().getColor(R.color.colorCis));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // loadUi runs after setContentView because it looks up the spinner in the inflated layout.
        loadUi();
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

    public void loadUi(){
        Spinner spinner_city = (Spinner) findViewById(R.id.al_sp_city);

        //spinner_city
        ArrayList<String> list = new ArrayList<>();
        // Only one city is listed in the spinner.
        list.add("Salvador");
        // Sorting happens before the placeholder is added so the placeholder stays at position 0,
        // which validateForm rejects.
        Collections.sort(list);
        list.add(0, "Selecione a cidade");
        ArrayAdapter<String> city_adapter = new ArrayAdapter<>(this, R.layout.spinner_sp_building_type, list);
        city_adapter.setDropDownViewResource(R.layout.spinner_parent_building_type);
        spinner_city.setAdapter(city_adapter);
    }

    /**
     * Reads the device's ANDROID_ID from secure settings and writes it to the debug log before
     * returning it.
     */
    public String getAndroidId() {
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID",android_id);
        return android_id;
    }

    public void validateForm(View v){

        EditText edtArea = ((EditText) findViewById(R.id.al_edt_area));
        EditText edtDemand = ((EditText) findViewById(R.id.al_edt_demand));
        Spinner spinner = (Spinner) findViewById(R.id.al_sp_city);

        String stringArea = ""+edtArea.getText();
        String stringDemand = ""+edtDemand.getText();
        // Position 0 is the placeholder entry.
        final Integer position = spinner.getSelectedItemPosition();

        // Empty checks run in order area, demand, city; only the first missing one is reported.
        if(stringArea.equals(""))
        {
            Toast.makeText(this,"Por favor, insira a área de captação.",Toast.LENGTH_SHORT).show();
            return;
        }
        if(stringDemand.equals(""))
        {
            Toast.makeText(this,"Por favor, insira a demanda de água da cisterna.",Toast.LENGTH_SHORT).show();
            return;
        }
        if(position == 0)
        {
            Toast.makeText(this,"Por favor, selecione a cidade.",Toast.LENGTH_SHORT).show();
            return;
        }

        // Lowercased, e.g. "Salvador" becomes "salvador", before being passed to the result
        // screen.
        final String city = spinner.getSelectedItem().toString().toLowerCase();
        Double area;Double demand;

        // Both values are parsed together, so either one failing, e.g. "12,5" with a comma, shows
        // the same numbers-only toast and nothing is sent.
        try{
            area = Double.valueOf(stringArea);
            demand = Double.valueOf(stringDemand);
        }
        catch(Exception e){
            e.printStackTrace();
            Toast.makeText(this,"Por favor, insira somente números!",Toast.LENGTH_SHORT).show();
            return;
        }
        showAd(area,demand,city);
    }

    public void showAd(final Double area,final Double demand,final String city){
        // The listener is attached before show so the result screen opens when the ad is
        // dismissed; if no ad has loaded yet, it opens immediately.
        if(mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    callResultScreen(area,demand,city);
                }
            });
            mInterstitialAd.show();
        }
        else
        {
            callResultScreen(area,demand,city);
        }
    }

    public void callResultScreen(final Double area,final Double demand,final String city){
        Intent intent;
        Bundle bundle = new Bundle();

        // Keys area, demand and city are placed in the extras for CisternaResultActivity.
        bundle.putDouble("area", area);
        bundle.putDouble("demand", demand);
        bundle.putString("city", city);

        // The calculation is logged as a new pushed child under activities before the result
        // screen starts, with a day-month-year 24-hour timestamp and the DeviceData ID.
        DatabaseReference reference = mFirebaseDatabase.getReference().child("activities");

        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formattedDate = sdf.format(d.getTime());

        DeviceData deviceData = new DeviceData(this);
        String deviceId = deviceData.getID();

        Report report = new Report("calculate","cisterna",formattedDate,deviceId);
        reference.push().setValue(report);

        intent = new Intent(this, CisternaResultActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the slide-back animation replaces the default transition.
        overridePendingTransition( R.anim.slide_back_in, R.anim.slide_back_out );
    }
}
