/*
 * Gathers the input for sizing a grease trap in one of two modes, general by number of kitchens or
 * special by number of people served, and passes it to the result screen. loadUi starts in general
 * mode and swaps the visible input block whenever the mode changes. validateForm reads only the
 * field of the active mode, sends more than 12 kitchens to special mode, and otherwise goes
 * through showAd, which opens the result screen after the interstitial closes or at once when none
 * is loaded. callResultScreen logs the calculation to Firebase before navigating.
 */
package solvelor.meureservatrio;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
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
import java.util.Date;
import java.util.HashMap;

public class GreaseTrapActivity extends AppCompatActivity {

    private static int DAYS_WITHOUT_REFILLING = 2;
    private HashMap<String, ArrayList<Double>> WASTEWATER_CONTRIBUTION = new HashMap<>();
    private HashMap<String, ArrayList<Double>> RESERVOIRS_DIMENSIONS = new HashMap<>();
    private HashMap<String, String> TYPE_OF_DATA = new HashMap<>();

    FirebaseDatabase mFirebaseDatabase;
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grease_trap_layout);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView adViewCaixaRec = (AdView) findViewById(R.id.adview_rec);

        mFirebaseDatabase = FirebaseDatabase.getInstance();

        AdRequest adRequest = new AdRequest.Builder().build();
        adViewCaixaRec.loadAd(adRequest);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // The interstitial is requested early so it may be ready when the form is submitted.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        ((ImageView) findViewById(R.id.logo)).setColorFilter(getResources().getColor(R.color.colorCxg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs after setContentView because it looks up the radio buttons in the inflated layout.
        loadUi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    public void loadUi() {
        final RadioButton btm_general = (RadioButton) findViewById(R.id.gtl_btm_general);
        // Checked before the listener is attached, so the listener does not fire for this starting
        // state; the initial visibility of the two input blocks comes from the layout.
        btm_general.setChecked(true);

        // Only the general button has a listener; the swap depends on that button becoming
        // unchecked when the special option is chosen, which then calls this with isChecked false.
        btm_general.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                View layoutPopulation = findViewById(R.id.gtl_ll_population);
                View layoutAmount = findViewById(R.id.gtl_ll_amount);

                //Switches between the kitchen amount and population inputs
                if (isChecked) {
                    layoutPopulation.setVisibility(View.GONE);
                    layoutAmount.setVisibility(View.VISIBLE);
                } else {
                    layoutPopulation.setVisibility(View.VISIBLE);
                    layoutAmount.setVisibility(View.GONE);
                }
            }
        });
    }

    public void validateForm(View view) {
        RadioButton btm_general = (RadioButton) findViewById(R.id.gtl_btm_general);
        final RadioButton btm_special = (RadioButton) findViewById(R.id.gtl_btm_special);
        EditText edt_number = (EditText) findViewById(R.id.gtl_edt_number);
        EditText edt_population = (EditText) findViewById(R.id.gtl_edt_population);

        // The mode is read from the general button alone.
        Boolean isGeneral = btm_general.isChecked();
        String string_number = edt_number.getText() + "";
        String string_population = edt_population.getText() + "";

        // The empty check applies only to the field of the active mode, so the hidden field may be
        // left blank.
        if (string_number.equals("") && isGeneral) {
            Toast.makeText(this, "Por favor, insira a quantidade de cozinhas.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isGeneral && string_population.equals("")) {
            Toast.makeText(this, "Por favor, insira a quantidade de pessoas atendidas.", Toast.LENGTH_SHORT).show();
            return;
        }

        // -1 marks the value the active mode does not use, and it is passed on to the result
        // screen as is.
        int population = -1, number = -1;
        if (isGeneral) {
            try {
                // Throws for non-digits, decimals or values beyond int range, which the catch
                // turns into a toast; the population branch below works the same way.
                number = Integer.valueOf(string_number);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Por favor, insira uma quantidade de cozinha válida.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            try {
                population = Integer.valueOf(string_population);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Por favor, insira uma quantidade de pessoas válida.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // For example 13 kitchens opens the dialog and 12 goes on; this submission is dropped, OK
        // switches to special mode, which shows the population field, and the user must submit
        // again.
        if (isGeneral && number > 12) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Edificações com mais de 12 cozinhas devem ter suas caixas de gordura dimensionadas como Edificações Especiais.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    btm_special.setChecked(true);
                }
            });
            builder.show();
            return;
        }

        showAd(number, isGeneral, population);
    }

    public void showAd(final int number, final Boolean isGeneral, final int population) {
        // When the ad is ready, the listener is set before show() so the result screen opens only
        // after the ad is closed; otherwise it opens at once.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    callResultScreen(number, isGeneral, population);
                }
            });
            mInterstitialAd.show();
        } else {
            callResultScreen(number, isGeneral, population);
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

    public void callResultScreen(final int number, final Boolean isGeneral, final int population) {
        // isGeneral tells which of number and population holds a real value; the other one is -1.
        Bundle dimension = new Bundle();
        dimension.putInt("number", number);
        dimension.putInt("population", population);
        dimension.putBoolean("isGeneral", isGeneral);

        DatabaseReference reference = mFirebaseDatabase.getReference().child("activities");

        String date = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date().getTime());
        String deviceId = new DeviceData(GreaseTrapActivity.this).getID();

        // Logged as a "calculate" event for "grease_trap" under a new pushed key; the write is not
        // awaited before the screen changes.
        Report report = new Report("calculate", "grease_trap", date, deviceId);
        reference.push().setValue(report);

        // This form stays on the back stack, so going back from the results returns here.
        Intent intent = new Intent(GreaseTrapActivity.this, GreaseTrapResultActivity.class);
        intent.putExtras(dimension);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The slide-back transition must follow the finish done by super.onBackPressed to replace
        // the default exit animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }
}
