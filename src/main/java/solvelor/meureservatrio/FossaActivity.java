/*
 * Gathers the input for sizing a septic tank (building category, temperature range, and a count
 * whose meaning depends on the category) and hands it to the result screen. onCreate loads a
 * banner and an interstitial ad, fills the category map, then wires both spinners in loadUI.
 * Selecting a category opens the temperature spinner, and picking a temperature moves focus to the
 * count field. Submitting runs validateForm, which stops at the first bad input and otherwise goes
 * through showAd; callResultScreen logs the calculation to Firebase and opens the result screen.
 */
package solvelor.meureservatrio;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class FossaActivity extends AppCompatActivity {

    /**
     * Maps each building category, exactly as the spinner shows it, to the phrase naming what the
     * user must count for it; its keys are also the spinner entries, so changing a key changes
     * both.
     */
    private HashMap<String, String> TYPE_OF_DATA = new HashMap<>();

    FirebaseDatabase mFirebaseDatabase;
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fossa_main);

        // The ads SDK is initialized before the banner and interstitial below make their requests.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView adViewFos = (AdView) findViewById(R.id.adview_rec);

        mFirebaseDatabase = FirebaseDatabase.getInstance();

        AdRequest adRequest = new AdRequest.Builder().build();
        adViewFos.loadAd(adRequest);

        // The interstitial is requested now so it may be ready by the time the form is submitted;
        // showAd goes straight on if it is not.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        ((ImageView) findViewById(R.id.logo)).setColorFilter(getResources().getColor(R.color.colorFos));

        // Order matters: loadUI builds the category list from TYPE_OF_DATA's keys, so the map must
        // be filled first.
        loadTypeOfData();
        loadUI();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fossa_act, menu);
        // Returning true makes the inflated menu show in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // The menu item opens this module's settings screen; false is returned for anything
        // unhandled so other handlers may take it.
        if(item.getItemId() == R.id.rr_redefine){
            callRedefineScreen();
            return true;
        }

        return false;
    }

    public void callRedefineScreen() {
        Intent intent = new Intent(this, SettingFosActivity.class);
        startActivity(intent);
    }

    /**
     * Several categories share the same phrase. A HashMap keeps no order, which is why loadUI
     * sorts the keys before showing them.
     */
    public void loadTypeOfData() {
        TYPE_OF_DATA.put("Residências - padrão alto", "quantidade de pessoas");
        TYPE_OF_DATA.put("Residências - padrão médio", "quantidade de pessoas");
        TYPE_OF_DATA.put("Residências - padrão baixo", "quantidade de pessoas");
        TYPE_OF_DATA.put("Casas populares ou rurais", "quantidade de pessoas");
        TYPE_OF_DATA.put("Hoteis (exceto lavanderia e cozinha)", "quantidade de hóspedes");
        TYPE_OF_DATA.put("Alojamentos exclusivos", "quantidade de pessoas");
        TYPE_OF_DATA.put("Fábricas em geral", "quantidade de pessoas");
        TYPE_OF_DATA.put("Escritórios", "quantidade de pessoas");
        TYPE_OF_DATA.put("Edifícios públicos ou comerciais", "quantidade de pessoas");
        TYPE_OF_DATA.put("Escolas (externatos) e locais de longa permanência", "quantidade de pessoas");
        TYPE_OF_DATA.put("Bares", "quantidade de pessoas");
        TYPE_OF_DATA.put("Restaurantes e similares", "quantidade de refeições diárias");
        TYPE_OF_DATA.put("Cinemas, teatros e locais de curta permanência", "quantidade de lugares");
        TYPE_OF_DATA.put("Sanitários públicos", "quantidade de bacias sanitárias");
    }

    public void loadUI() {
        //Loading on screen content
        final Spinner sp_building = (Spinner) findViewById(R.id.fm_sp_residence);
        final Spinner spinner_temp_scale = (Spinner) findViewById(R.id.fm_sp_tempscale);

        final TextView tv_ammount = (TextView) findViewById(R.id.fm_tv_ammount);
        final EditText et_ammount = (EditText) findViewById(R.id.fm_sp_ammount);
        final LinearLayout ll_ammount_ctnr = (LinearLayout) findViewById(R.id.fm_ll_amount);

        // Keys are copied and sorted alphabetically, and the placeholder is inserted at index 0
        // only after sorting so it always stays first; data_keys positions therefore match spinner
        // positions, which the listener depends on.
        final ArrayList<String> data_keys = new ArrayList(TYPE_OF_DATA.keySet());
        Collections.sort(data_keys);
        data_keys.add(0, "Selecione a edificação");
        //Setting adapter for building type spinner
        ArrayAdapter<String> adp_sp_building = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, data_keys) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                //To modify the item view
                View view = super.getDropDownView(position, convertView, parent);

                //Returns the view for item list
                return view;
            }
        };
        // Closed spinner uses spinner_sp_building_type, while each row of the open list uses
        // spinner_parent_building_type; the getDropDownView override above returns the inherited
        // row unchanged.
        adp_sp_building.setDropDownViewResource(R.layout.spinner_parent_building_type);
        sp_building.setAdapter(adp_sp_building);

        // Three temperature ranges; after the placeholder they sit at positions 1 to 3, which
        // validateForm shifts to 0 to 2.
        ArrayList<String> temp_scale_data = new ArrayList<>(Arrays.asList("T < 10ºC", "10ºC ≤ T ≤ 20ºC", "T > 20ºC"));
        //Inserting the default message
        temp_scale_data.add(0, "Selecione a temperatura");

        ArrayAdapter<String> temp_scale_adapter = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, temp_scale_data);
        //Setting the dropdown layout
        temp_scale_adapter.setDropDownViewResource(R.layout.spinner_parent_building_type);
        spinner_temp_scale.setAdapter(temp_scale_adapter);

        //Functionality: Showing quantified data according to category
        sp_building.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            //This boolean is to avoid the function to be called when the form is loaded (only once)
            Boolean isLoaded = false;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A Spinner reports its initial selection once after the adapter is attached, so
                // the first callback only sets isLoaded; every later call is treated as a user
                // choice.
                if (isLoaded) {
                    // Going back to the placeholder hides the count input.
                    if (position == 0) {
                        ll_ammount_ctnr.setVisibility(View.GONE);

                    } else {
                        // The position indexes data_keys, which mirrors the adapter; for example
                        // "Restaurantes e similares" gives "quantidade de refeições diárias", so
                        // the label reads "Insira a quantidade de refeições diárias:".
                        String currentCategory = TYPE_OF_DATA.get(data_keys.get(position));
                        tv_ammount.setText("Insira a " + currentCategory.toLowerCase() + ":");
                        ll_ammount_ctnr.setVisibility(View.VISIBLE);
                        // Clearing the field keeps a number typed for another category from being
                        // carried over.
                        et_ammount.setText("");
                        et_ammount.setEnabled(true);

                        // Opens the temperature drop-down at once, leading the user to the next
                        // input.
                        spinner_temp_scale.performClick();

                    }
                }
                isLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinner_temp_scale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            Boolean isLoaded = false;
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same first-callback skip as above; afterwards any pick, the placeholder
                // included, moves focus to the count field.
                if (isLoaded) {
                    et_ammount.requestFocus();
                    et_ammount.performClick();
                }

                isLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: category,
     * temperature, empty count, then integer parsing.
     */
    public void validateForm(View view) {
        //Reloading objects from the layout
        final Spinner sp_building = (Spinner) findViewById(R.id.fm_sp_residence);
        final Spinner spinner_temp_scale = (Spinner) findViewById(R.id.fm_sp_tempscale);
        final EditText et_ammount = (EditText) findViewById(R.id.fm_sp_ammount);

        // Appending "" turns the selected item into a String; a null selection would become the
        // text "null".
        final String selected_building_type = sp_building.getSelectedItem() + "";
        Integer temp_scale = spinner_temp_scale.getSelectedItemPosition();
        String amount = et_ammount.getText() + "";

        //Checkup if the building type is valid
        if (selected_building_type.contains("Selecione a")) {
            // Only the placeholder "Selecione a edificação" contains "Selecione a"; none of the
            // category names do.
            Toast.makeText(FossaActivity.this, "Por favor, selecione uma categoria de edificação.", Toast.LENGTH_SHORT).show();
            return;
        }

        //Checkup if the temperature range is valid
        if (temp_scale == 0) {
            // Position 0 is the "Selecione a temperatura" placeholder.
            Toast.makeText(FossaActivity.this, "Por favor, selecione a faixa de temperatura.", Toast.LENGTH_SHORT).show();
            return;
        }

        //Verifying if user entered with any value
        if (amount.equals("")) {
            Toast.makeText(FossaActivity.this, "Por favor, insira os dados corretamente.", Toast.LENGTH_SHORT).show();
            return;
        }

        //Verifying if user actually entered with a number
        try {
            // Integer.valueOf throws for text such as "2.5", "abc" or a number beyond int range,
            // which the catch turns into a toast; only parseability is tested, not the size of the
            // value.
            Integer.valueOf(amount);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(FossaActivity.this, "Por favor, insira uma quantidade válida.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The string already parses as an int, so Double.valueOf yields the same value, for
        // example "12" becomes 12.0.
        final Double quantity = Double.valueOf(amount);
        //Subtracting temperature due to Spinner 0 not valid position
        final int temp = temp_scale - 1;
        // temp is the spinner position minus one, so "T < 10ºC" at position 1 becomes 0 and "T >
        // 20ºC" at position 3 becomes 2.
        showAd(selected_building_type, quantity, temp);
    }

    public void showAd(final String selected_building_type, final Double quantity, final int temp) {
        // When the ad is ready, the listener is set before show() so the result screen opens only
        // once the user closes the ad; otherwise it opens immediately.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    callResultScreen(selected_building_type, quantity, temp);
                }
            });
            mInterstitialAd.show();
        } else {
            callResultScreen(selected_building_type, quantity, temp);
        }
    }

    /**
     * Reads Settings.Secure.ANDROID_ID, logs it under the tag DEVICEID and returns it.
     */
    public String getAndroidId(){
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID", id);
        return id;
    }

    public void callResultScreen(final String selected_building_type, final Double quantity, final int temp) {
        // These keys and types (String, double, int) are what the result screen receives through
        // the intent extras.
        Bundle dimensions = new Bundle();
        dimensions.putString("selected_building_type", selected_building_type);
        dimensions.putDouble("quantity", quantity);
        dimensions.putInt("temp", temp);

        DatabaseReference reference = mFirebaseDatabase.getReference().child("activities");

        String date = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date().getTime());
        String deviceId = new DeviceData(FossaActivity.this).getID();

        // Logged as a "calculate" event for "fossa" under a new pushed key before navigating; the
        // write is not awaited.
        Report report = new Report("calculate", "fossa", date, deviceId);
        reference.push().setValue(report);

        // startActivity leaves this form on the back stack, so backing out of the results returns
        // here.
        Intent intent = new Intent(this, FossaResultActivity.class);
        intent.putExtras(dimensions);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The transition override has to follow the finish done by super.onBackPressed to replace
        // the default exit animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }
}
