/*
 * Lets a user pick a building category and enter a quantity, a unit count and a reservoir height,
 * then opens a result screen with those values. onCreate fills lookup tables keyed by category
 * labels and by reservoir labels, then builds the category spinner from one of them, so the tables
 * must be loaded before loadUI runs. Submitting runs validateForm, which checks each field in turn
 * and hands the parsed numbers to showAd. showAd either waits for an interstitial ad to close or
 * goes straight to callResultScreen. callResultScreen logs a usage record to the Firebase Realtime
 * Database and starts the result activity with the values in a Bundle.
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

public class MainActivity extends AppCompatActivity {

    /**
     * Obtained in onCreate and read in callResultScreen to write usage records.
     */
    FirebaseDatabase mFirebaseDatabase;

    private static int DAYS_WITHOUT_REFILLING = 2;
    /**
     * Daily consumption figure per unit of each building category, keyed by the same 30 labels as
     * TYPE_OF_DATA; the trailing comments in loadWaterConsumptionData say what one unit is.
     */
    private HashMap<String, Float> WATER_CONSUMPTION = new HashMap<>();
    /**
     * Maps each reservoir label to the capacity in litres written in that label, e.g. the 1000L
     * label maps to 1000.0.
     */
    private HashMap<String, Double> RESERVOIRS = new HashMap<>();
    /**
     * Uses the same labels as RESERVOIRS, each holding a five-element list whose positions follow
     * the index legend in loadReservoirs.
     */
    private HashMap<String, ArrayList<Double>> RESERVOIRS_DIMENSIONS = new HashMap<>();
    /**
     * Maps each category label to the name of the quantity the user must enter; its key set
     * becomes the spinner's item list, so adding a category here makes it selectable.
     */
    private HashMap<String, String> TYPE_OF_DATA = new HashMap<>();
    /**
     * Created and loaded once in onCreate; showAd checks isLoaded at submit time, so if loading
     * has not finished the user skips the ad.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The ads SDK is initialised before the banner and interstitial requests below are issued.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView adView = (AdView)findViewById(R.id.adview_rec);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        mInterstitialAd = new InterstitialAd(this);
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The interstitial is requested now so it has time to load before the user submits the
        // form.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((ImageView) this.findViewById(R.id.logo)).setColorFilter(getResources().getColor(R.color.colorRes));

        // The tables are loaded first because loadUI copies TYPE_OF_DATA's key set into the
        // spinner, and its item listener looks labels up in that map.
        loadWaterConsumptionData();
        loadTypeOfData();
        loadReservoirs();
        loadUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates reservoir_act, which supplies the rr_redefine item handled below.
        getMenuInflater().inflate(R.menu.reservoir_act, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes through onBackPressed so it gets the same slide-back animation as the
        // hardware back key.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.rr_redefine) {
            this.callRedefineScreen();
            return true;
        }
        // Returning false lets the framework handle any other item.
        return false;
    }

    /**
     * Opens SettingResActivity with no extras; reached from the rr_redefine menu item.
     */
    public void callRedefineScreen(){
        Intent next = new Intent(MainActivity.this, SettingResActivity.class);
        startActivity(next);
    }

    /**
     * Both reservoir maps use identical label strings as keys, so a label taken from one map finds
     * its entry in the other only if it matches character for character, including the backtick.
     */
    public void loadReservoirs(){
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 15000L", 15000.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 10000L", 10000.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 7500L", 7500.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 5000L", 5000.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 3000L", 3000.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 2000L", 2000.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 1500L", 1500.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 1000L", 1000.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 750L", 750.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 500L", 500.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 310L", 310.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 250L", 250.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 150L", 150.0);
        RESERVOIRS.put("CAIXA D`ÁGUA - CAP.: 100L", 100.0);

        /**
         0 -> altura
         1 -> diametro menor
         2 -> diametro maior
         3 -> largura
         4 -> comprimento
         */

        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 15000L", new ArrayList<Double>(Arrays.asList(3.13, 2.62, 3.17, 3.15, 2.67)));
        // Read with the legend above, the 10000L label has a height of 2.57 and diameters of 2.03
        // and 2.95.
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 10000L", new ArrayList<Double>(Arrays.asList(2.57, 2.03, 2.95, 2.92, 2.41)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 7500L", new ArrayList<Double>(Arrays.asList(2.12, 1.81, 2.79, 2.70, 2.24)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 5000L", new ArrayList<Double>(Arrays.asList(2.00, 1.63, 2.45, 2.37, 1.85)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 3000L", new ArrayList<Double>(Arrays.asList(1.49, 1.21, 2.28, 2.22, 1.72)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 2000L", new ArrayList<Double>(Arrays.asList(1.10, .9, 1.89, 1.88, 1.55)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 1500L", new ArrayList<Double>(Arrays.asList(1.05, .83, 1.77, 1.75, 1.43)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 1000L", new ArrayList<Double>(Arrays.asList(0.97, .76, 1.52, 1.51, 1.16)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 750L", new ArrayList<Double>(Arrays.asList(0.86, .73, 1.37, 1.35, 1.)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 500L", new ArrayList<Double>(Arrays.asList(0.72, .58, 1.24, 1.22, .95)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 310L", new ArrayList<Double>(Arrays.asList(0.69, .54, 1.05, 1.04, .75)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 250L", new ArrayList<Double>(Arrays.asList(0.66, .50, 1.04, 1.03, .78)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 150L", new ArrayList<Double>(Arrays.asList(0.55, .43, .88, .87, .61)));
        RESERVOIRS_DIMENSIONS.put("CAIXA D`ÁGUA - CAP.: 100L", new ArrayList<Double>(Arrays.asList(0.51, .41, .75, .73, .54)));
    }

    /**
     * Each label doubles as spinner text and as a key into WATER_CONSUMPTION; several labels share
     * one prompt, e.g. both hotel kinds ask for the total number of people.
     */
    public void loadTypeOfData(){
        TYPE_OF_DATA.put("Alojamento provisório", "QUANTIDADE DE PESSOAS POR ALOJAMENTO");
        TYPE_OF_DATA.put("Ambulatórios", "QUANTIDADE DE PESSOAS POR AMBULATÓRIO");
        TYPE_OF_DATA.put("Apartamentos", "QUANTIDADE DE PESSOAS POR APARTAMENTO");
        TYPE_OF_DATA.put("Casas populares ou rurais", "QUANTIDADE DE PESSOAS POR CASA");
        TYPE_OF_DATA.put("Cavalariças", "QUANTIDADE DE CAVALOS");
        TYPE_OF_DATA.put("Cinemas e teatros", "QUANTIDADE DE ASSENTOS");
        TYPE_OF_DATA.put("Creches", "QUANTIDADE TOTAL DE PESSOAS NA CRECHE");
        TYPE_OF_DATA.put("Edifícios públicos ou comerciais", "QUANTIDADE TOTAL DE PESSOAS NO EDIFÍCIO");
        TYPE_OF_DATA.put("Escolas (externatos)", "QUANTIDADE TOTAL DE PESSOAS NA ESCOLA");
        TYPE_OF_DATA.put("Escolas (internatos)", "QUANTIDADE TOTAL DE PESSOAS NA ESCOLA");
        TYPE_OF_DATA.put("Escritórios", "QUANTIDADE DE PESSOAS ESCRITÓRIO POR ESCRITÓRIO");
        TYPE_OF_DATA.put("Hotéis (sem cozinha e sem lavanderia)", "QUANTIDADE TOTAL DE PESSOAS NO HOTEL (INCLUINDO HÓSPEDES E FUNCIONÁRIOS)");
        TYPE_OF_DATA.put("Hotéis (com cozinha e com lavanderia)", "QUANTIDADE TOTAL DE PESSOAS NO HOTEL (INCLUINDO HÓSPEDES E FUNCIONÁRIOS)");
        TYPE_OF_DATA.put("Indústrias - uso pessoal", "QUANTIDADE TOTAL DE PESSOAS");
        TYPE_OF_DATA.put("Indústrias - com restaurante", "QUANTIDADE TOTAL DE PESSOAS");
        TYPE_OF_DATA.put("Jardins (rega)", "ÁREA MÉDIA DE IRRIGAÇÃO");
        TYPE_OF_DATA.put("Lavanderias", "QUANTIDADE TOTAL DE PESSOAS QUE UTILIZAM O SERVIÇO");
        TYPE_OF_DATA.put("Matadouro - animais de grande porte", "QUANTIDADE DE ANIMAIS ABATIDOS DIARIAMENTE POR ABATEDOURO");
        TYPE_OF_DATA.put("Matadouro - animais de pequeno porte" , "QUANTIDADE DE ANIMAIS ABATIDOS DIARIAMENTE POR ABATEDOURO");
        TYPE_OF_DATA.put("Mercados",  "ÁREA");
        TYPE_OF_DATA.put("Oficinas de costura", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Orfanatos, asilos, berçários", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Piscinas - lâmina de água", "ÁREA");
        TYPE_OF_DATA.put("Postos de serviços para automóveis", "QUANTIDADE DE VEÍCULOS POR POSTO DE SERVIÇO");
        TYPE_OF_DATA.put("Quartéis", "QUANTIDADE DE PESSOAS");
        TYPE_OF_DATA.put("Residência popular", "QUANTIDADE DE PESSOAS POR RESIDÊNCIA");
        TYPE_OF_DATA.put("Residência de padrão médio", "QUANTIDADE DE PESSOAS POR RESIDÊNCIA");
        TYPE_OF_DATA.put("Residência de padrão luxo", "QUANTIDADE DE PESSOAS POR RESIDÊNCIA");
        TYPE_OF_DATA.put("Restaurantes e outros similares", "QUANTIDADE DE REFEIÇÕES DIÁRIAS SERVIDAS POR RESTAURANTE");
        TYPE_OF_DATA.put("Templos",  "QUANTIDADE DE ASSENTOS POR TEMPLO");
    }
    
    /**
     * Keys must stay identical to TYPE_OF_DATA's keys for a category to find its figure;
     * area-based categories need fractional values such as 1.5, so the map holds floats.
     */
    public void loadWaterConsumptionData(){
        WATER_CONSUMPTION.put("Alojamento provisório", 80.f); //-- p/ 1 pessoa
        WATER_CONSUMPTION.put("Ambulatórios", 25.f);
        WATER_CONSUMPTION.put("Apartamentos", 200.f);
        WATER_CONSUMPTION.put("Casas populares ou rurais", 150.f); //-- p/ 1 pessoa
        WATER_CONSUMPTION.put("Cavalariças", 100.f); //-- p/ 1 cavalo
        WATER_CONSUMPTION.put("Cinemas e teatros", 2.f);// -- lotação dos assentos
        WATER_CONSUMPTION.put("Creches", 50.f);// -- toda pessoa
        WATER_CONSUMPTION.put("Edifícios públicos ou comerciais", 50.f);// -- toda pessoa
        WATER_CONSUMPTION.put("Escolas (externatos)", 50.f);// -- toda pessoa
        WATER_CONSUMPTION.put("Escolas (internatos)", 50.f);// -- toda pessoa
        WATER_CONSUMPTION.put("Escritórios", 50.f);// -- toda pessoa
        WATER_CONSUMPTION.put("Hotéis (sem cozinha e sem lavanderia)", 120.f);// -- hóspedes e funcionários
        WATER_CONSUMPTION.put("Hotéis (com cozinha e com lavanderia)", 250.f);// -- hóspedes e funcionários
        WATER_CONSUMPTION.put("Indústrias - uso pessoal", 80.f);// -- toda pessoa
        WATER_CONSUMPTION.put("Indústrias - com restaurante", 100.f);// -- toda pessoa
        WATER_CONSUMPTION.put("Jardins (rega)", 1.5f);// -- m²
        WATER_CONSUMPTION.put("Lavanderias", 30.f);// -- lavanderias, como pessoas
        WATER_CONSUMPTION.put("Matadouro - animais de grande porte", 300.f);// -- por animal abatido
        WATER_CONSUMPTION.put("Matadouro - animais de pequeno porte", 150.f);// -- por animal abatido
        WATER_CONSUMPTION.put("Mercados", 5.f);// -- m²
        WATER_CONSUMPTION.put("Oficinas de costura", 50.f);// -- oficinas, como pessoas
        WATER_CONSUMPTION.put("Orfanatos, asilos, berçários", 150.f);// -- asilos, como pessoas
        WATER_CONSUMPTION.put("Piscinas - lâmina de água", 2.5f);// -- m²
        WATER_CONSUMPTION.put("Postos de serviços para automóveis", 150.f);// -- por veículo
        WATER_CONSUMPTION.put("Quartéis", 150.f);// -- toda pessoa
        WATER_CONSUMPTION.put("Residência popular", 150.f);// -- toda pessoa
        WATER_CONSUMPTION.put("Residência de padrão médio", 200.f);// -- toda pessoa
        WATER_CONSUMPTION.put("Residência de padrão luxo", 250.f);// -- toda pessoa
        WATER_CONSUMPTION.put("Restaurantes e outros similares", 25.f);// -- por refeição
        WATER_CONSUMPTION.put("Templos", 2.f);// -- assento
    }

    public void loadUI(){
        final Spinner spinner_building_type = (Spinner)findViewById(R.id.actm_sp_residence);
        final TextView tv_ammount = (TextView) findViewById(R.id.actm_tv_ammount);
        final EditText et_ammount = (EditText) findViewById(R.id.actm_sp_ammount);
        final EditText et_height = (EditText) findViewById(R.id.actm_et_height);
        final LinearLayout ll_ammount_ctnr = (LinearLayout) findViewById(R.id.actm_ll_amount);
        final TextView tv_und_qtd = (TextView) findViewById(R.id.actm_tv_desc_qtd);

        // The raw list is copied from the key set so it can be sorted, since HashMap iteration
        // order gives no stable ordering.
        final ArrayList data_keys = new ArrayList(TYPE_OF_DATA.keySet());
        Collections.sort(data_keys);
        // The placeholder is inserted after sorting so it stays at position 0, which the listener
        // treats as no selection and validateForm detects by its text.
        data_keys.add(0,"Selecione a edificação");

        // Items use one layout when the spinner is closed and another in the drop-down; the
        // getDropDownView override only delegates to the default.
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_sp_building_type, data_keys){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner_parent_building_type);
        spinner_building_type.setAdapter(adapter);

        spinner_building_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Skips the selection event fired when the spinner is first populated
            Boolean isLoaded = false;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(isLoaded){
                    // Returning to the placeholder hides the quantity inputs but keeps whatever
                    // text they held.
                    if(position == 0){
                        ll_ammount_ctnr.setVisibility(View.GONE);
                    }else{
                        // position indexes data_keys directly because the adapter shows that same
                        // list; e.g. picking Cavalariças yields the prompt Insira a quantidade de
                        // cavalos:.
                        String dataType = TYPE_OF_DATA.get(data_keys.get(position));

                        tv_ammount.setText("Insira a " + dataType.toLowerCase() + ":");
                        et_ammount.setHint("");
                        ll_ammount_ctnr.setVisibility(View.VISIBLE);
                        // Both inputs are cleared on every category change so a number typed for
                        // one category is not submitted under another.
                        et_ammount.setText("");
                        et_ammount.setEnabled(true);
                        et_ammount.requestFocus();

                        // This label repeats the chosen category label, e.g. Quantidade de
                        // Cavalariças:.
                        tv_und_qtd.setText("Quantidade de " + spinner_building_type.getSelectedItem() + ":");
                        et_height.setText("");
                    }
                }
                // Set after the check, so only the very first callback is ignored, whatever
                // position it reports.
                isLoaded = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing its own toast and
     * mostly focusing the offending field: category chosen, quantity present, quantity an integer,
     * unit count an integer, then reservoir height present and numeric.
     */
    public void validateForm(View view) {
        Spinner spinner_building_type = (Spinner) findViewById(R.id.actm_sp_residence);
        EditText et_quantity = (EditText) findViewById(R.id.actm_sp_ammount);
        EditText et_reservoir_height = (EditText)findViewById(R.id.actm_et_height);
        EditText et_qtdund = (EditText)findViewById(R.id.actm_et_qtdund);

        String selected_building_type = spinner_building_type.getSelectedItem() + "";
        String quantity = et_quantity.getText() + "";
        String reservoir_height_txt = et_reservoir_height.getText() + "";
        String undqtd =  et_qtdund.getText() + "";

        // Detects the placeholder by its text prefix rather than by spinner position.
        if(selected_building_type.contains("Selecione a")){
            Toast.makeText(this, "Por favor, selecione uma categoria de edificação.",Toast.LENGTH_SHORT).show();
        }else if(quantity.equals("")){
            Toast.makeText(this, "Por favor, insira os dados corretamente.",Toast.LENGTH_SHORT).show();
            et_quantity.requestFocus();
        }else{
            try{
                // The parsed value is discarded; the parse only proves quantity is a whole number,
                // so 2.5 or 1e3 are rejected even though a Double is passed on later.
                Integer quantity_int = Integer.valueOf(quantity);
            }catch (Exception exception){
                exception.printStackTrace();
                Toast.makeText(this, "Por favor, insira uma quantidade válida.",Toast.LENGTH_SHORT).show();
                et_quantity.requestFocus();
                return;
            }
            try{
                // An empty unit count also throws here, so it gets the invalid-units message
                // rather than a separate empty-field message.
                Integer undqtd_int = Integer.valueOf(undqtd);
            }catch (Exception exception){
                exception.printStackTrace();
                Toast.makeText(this, "Por favor, insira uma quantidade de unidades válida.",Toast.LENGTH_SHORT).show();
                et_qtdund.requestFocus();
                return;
            }

            if(!reservoir_height_txt.equals("")) {
                try{
                    Double reservoir_altitude = Double.valueOf(reservoir_height_txt);
                }catch (Exception e){
                    e.printStackTrace();
                    et_reservoir_height.requestFocus();
                    Toast.makeText(this,"Por favor, insira uma altura de reservatório válida.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The strings are parsed again now that all are known to be valid; a quantity of
                // 12 becomes 12.0.
                this.showAd(selected_building_type, Double.valueOf(quantity), Double.valueOf(reservoir_height_txt), Integer.valueOf(undqtd));
            }else{
                Toast.makeText(this, "Por favor, insira a altura do reservatório em relação à rua.",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * When an ad is ready, the result screen opens only after that ad is dismissed; otherwise it
     * opens at once, so both paths lead to callResultScreen with the same arguments.
     */
    public void showAd(final String selected_building_type, final Double quantity, final Double reservoir_altitude, final Integer undqtd){
        if (mInterstitialAd.isLoaded()) {
            // The listener is set on each submit so onAdClosed captures the values from this
            // submit.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    callResultScreen(selected_building_type, quantity, reservoir_altitude, undqtd);
                }
            });
            mInterstitialAd.show();
        }else{
            this.callResultScreen(selected_building_type, quantity, reservoir_altitude, undqtd);
        }
    }

    public String getAndroidId() {
        // Reads the per-device ANDROID_ID setting and writes it to the debug log under the
        // DEVICEID tag before returning it.
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID", android_id);
        return android_id;
    }

    public void callResultScreen(String selected_building_type, Double quantity, Double reservoir_altitude, Integer undqtd ){

        // The result activity receives the four inputs under these string keys, with undqtd stored
        // as an int, quantity and altitude as doubles, and the category as a string.
        final Bundle bundle = new Bundle();

        bundle.putString("selected_building_type",selected_building_type);
        bundle.putDouble("quantity",quantity);
        bundle.putDouble("reservoir_altitude",reservoir_altitude);
        bundle.putInt("undqtd",undqtd);

        // The pattern gives day-month-year with 24-hour time in the device's default time zone;
        // format accepts the long millisecond value because DateFormat.format treats a Number as a
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formatted_date = sdf.format(new Date().getTime());
        DatabaseReference myRef = mFirebaseDatabase.getReference().child("activities");
        String android_id = new DeviceData(this).getID();

        Report report = new Report("calculate","reservoir",formatted_date, android_id);
        // push adds a child with a generated unique key under activities, so each calculation
        // becomes a separate record; the write is asynchronous and the screen change below does
        // not wait for it.
        myRef.push().setValue(report);

        Intent next = new Intent(MainActivity.this, ReservoirResultActivity.class);
        next.putExtras(bundle);
        startActivity(next);
    }

    @Override
    public void onBackPressed() {
        // The slide animation is applied after super finishes the activity, replacing the default
        // exit transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }

}
