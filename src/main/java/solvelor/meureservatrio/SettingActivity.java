/*
 * Settings screen for two notification toggles. Each toggle's stored preference, checked state and
 * messaging-topic subscription are kept in step. Every opening is also logged as a Report in the
 * Realtime Database. onCreate gets the preferences and messaging instance, wires the toggles
 * through loadData, then pushes the open event.
 */
package solvelor.meureservatrio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingActivity extends AppCompatActivity
{
    FirebaseDatabase mFirebaseDatabase;

    SharedPreferences mPrefs;
    FirebaseMessaging mFirebaseMessaging;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Obtendo dados salvos
        mPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
        mFirebaseMessaging = FirebaseMessaging.getInstance();

        // Must follow the two lines above, since loadData reads mPrefs and calls
        // mFirebaseMessaging.
        loadData();

        // Registrar análise do totalizador de aberturas da activity
        mFirebaseDatabase = FirebaseDatabase.getInstance();

        DatabaseReference dbref = mFirebaseDatabase.getReference();
        // push() creates a new unique child key, so each opening adds a record instead of
        // overwriting the last one.
        DatabaseReference dbref_child = dbref.child("activities");//Child onde os relatórios são gravados

        String ACTION = "open_module";
        String MODULE = "settings";
        // Day-month-year with hours and minutes in the device's default time zone, so openings
        // within the same minute share a timestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date date = new Date();
        long timeMilli = date.getTime();
        String TIMESTAMP = sdf.format(timeMilli);//Tempo atual de emissão do relatório
        String DEVICEID = new DeviceData(this).getID();

        Report report = new Report(ACTION,MODULE,TIMESTAMP,DEVICEID);
        dbref_child.push().setValue(report);
    }

    /**
     * Reads the ANDROID_ID secure setting, writes it to the debug log under the tag DEVICEID, and
     * returns it.
     */
    public String getAndroidId()
    {
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Log.d("DEVICEID",android_id);
        return android_id;
    }

    /**
     * Both preferences default to true, so on first run the app subscribes to both topics. The
     * topic state is reapplied from the stored value every time the screen opens.
     */
    public void loadData()
    {
        // Obtendo dados salvos
        Boolean ninfo = mPrefs.getBoolean("ninfo", true);
        Boolean upd = mPrefs.getBoolean("upd", true);

        // Definindo dados no layout
        final ToggleButton ninfoButton = findViewById(R.id.se_ninfo);
        final ToggleButton updButton = findViewById(R.id.se_upd);

        if(ninfo)
        {
            ninfoButton.setChecked(true);
            mFirebaseMessaging.subscribeToTopic("ninfo");
        }
        else
        {
            ninfoButton.setChecked(false);
            mFirebaseMessaging.unsubscribeFromTopic("ninfo");
        }

        if(upd){
            mFirebaseMessaging.subscribeToTopic("upd");
            updButton.setChecked(true);
        }
        else
        {
            updButton.setChecked(false);
            mFirebaseMessaging.unsubscribeFromTopic("upd");
        }

        // Definindo escutadores de alteração dos dados
        ninfoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bool)
            {
                mPrefs.edit().putBoolean("ninfo", bool).commit();

                if(bool)
                    mFirebaseMessaging.subscribeToTopic("ninfo");
                else
                    mFirebaseMessaging.unsubscribeFromTopic("ninfo");
            }
        });
        updButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bool)
            {
                mPrefs.edit().putBoolean("upd", bool).commit();

                if(bool)
                    mFirebaseMessaging.subscribeToTopic("upd");
                else
                    mFirebaseMessaging.unsubscribeFromTopic("upd");
            }
        });
    }

    /**
     * The action-bar up arrow acts as back; returning false leaves other items unhandled.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return false;
    }
}
