/*
 * Takes the input for the cold-water calculation: the user picks fixture types with quantities, in
 * one fixed row plus any rows that addSpinner adds. validateForm packs the chosen names and
 * quantities into two "<sep>"-delimited strings. callResultScreen logs a "calculate" report and
 * passes those strings to ColdWaterResultActivity. onCreate fills the lookup tables before loadUI,
 * because the spinner lists are built from the keys of WASTEWATER_UTC. Added rows get view ids
 * from IdGen, with each quantity field at its spinner id plus one, and spinner_ids records the
 * spinner ids so validateForm can find both views again.
 */
package solvelor.meureservatrio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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
import java.util.HashMap;
import java.util.Map;

public class CouldWaterActivity extends AppCompatActivity
{
    private HashMap<String, ArrayList<Double>> WASTEWATER_UTC = new HashMap<>();    //HashMap com os aparelhos no sistema e seus valores de UTC - Inferior e superior
    private HashMap<String, ArrayList<Double>> DEVICES_EL = new HashMap<>();        //HashMap com as conexões no sistema e seus valores de perda
    private HashMap<Integer, Integer> DNS = new HashMap<>();
    /**
     * Ids of the spinners in added rows, in the order they were added; validateForm walks this
     * list and finds each row's quantity field at id + 1.
     */
    private ArrayList<Integer> spinner_ids = new ArrayList<>();
    private ArrayList<Integer> spinner_conn_ids = new ArrayList<>();
    Pair<ArrayList<String>, ArrayList<String>> data;
    FirebaseDatabase mFirebaseDatabase;
    Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.could_water_main);
        // Ads are initialised before the banner request is built and loaded.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adview_rec);
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        AdRequest req = new AdRequest.Builder().build();
        mAdView.loadAd(req);
        mContext = this;
        loadWaterConsumptionData();
        loadDevicesLoses();
        loadUI();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void addSpinner(View v)
    {
        LinearLayout ll = (LinearLayout) findViewById(R.id.cwm_ll_entries);
        Spinner sp_exemplo = (Spinner) findViewById(R.id.cwm_sp_residence);
        // Each added row is inflated from new_device_dc with no parent and is attached to the
        // entries layout only by the addView below.
        View view = getLayoutInflater().inflate(R.layout.new_device_dc, null);
        Spinner sp = (Spinner) view.findViewById(R.id.nddc_spinner);
        EditText eT = (EditText) view.findViewById(R.id.nddc_qtd);
        sp_exemplo.getLayoutParams();
        // Built the same way as in loadUI: keys sorted alphabetically, with the prompt at index 0.
        // The prompt is therefore the default selection, and validateForm recognises it by its
        // text.
        ArrayList<String> list = new ArrayList<>(WASTEWATER_UTC.keySet());
        Collections.sort(list);
        list.add(0, "Selecione o aparelho");
        ArrayAdapter<String> adp = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, list);
        adp.setDropDownViewResource(R.layout.spinner_parent_building_type);
        sp.setAdapter(adp);
        ll.addView(view);
        // Ids are chosen after the row is attached; IdGen probes findViewById, so ids already
        // given to earlier rows are skipped. Only the spinner id is stored, because the quantity
        // field is found later as that id + 1.
        final int[] ids = IdGen();
        sp.setId(ids[0]);
        eT.setId(ids[1]);
        // Defaults to 1, so a row whose fixture is chosen contributes 1 to the total without any
        // typing.
        eT.setText("1");
        spinner_ids.add(ids[0]);
        final ScrollView sV = (ScrollView) findViewById(R.id.scroll);
        // Delayed by 300 ms so that the scroll runs after the new row has been laid out and the
        // bottom includes it.
        sV.postDelayed(new Runnable()
        {
            public void run()
            {
                sV.fullScroll(View.FOCUS_DOWN);
            }
        }, 300L);
        Log.d("TACT", "" + sp.getId());
    }


    // Procura o primeiro par de ids consecutivos ainda não usados na tela
    public int[] IdGen()
    {
        // Both ids move up together, so the pair always differs by one. Example: if no view has id
        // 0 or 1, it returns {0, 1}. If id 1 is taken, it tries {1, 2}, then {2, 3}, and so on
        // until neither id matches a view in the current layout.
        int i = 0;
        int a = 1;
        int[] ids = new int[2];
        while(true)
        {
            final View spinnerView = findViewById(i);
            final View qtdView = findViewById(a);
            if(spinnerView != null || qtdView != null)
            {
                i++;
                a++;
            }
            else
            {
                break;
            }
        }
        ids[0] = i;
        ids[1] = a;
        return ids;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return false;
    }

    public ArrayList<String> loadGroups()
    {
        // Reads the whole serialized map from the app-private DATA directory; its keys are the
        // group names. Any exception, such as a missing file or a different stored type, yields an
        // empty list.
        File f = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
        try
        {
            FileInputStream fIs = new FileInputStream(f);
            ObjectInputStream oIs = new ObjectInputStream(fIs);
            Map<String, HashMap> map = (Map<String, HashMap>) oIs.readObject();
            oIs.close();
            fIs.close();
            return new ArrayList<String>(map.keySet());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The group's inner map goes from a project key to a list whose index 0 is a display name and
     * index 1 is a type; only entries of type "tes" are kept. Returns (names, keys). It returns
     * null after a toast when reading fails, and null when the group has no entries. If there are
     * entries but none of type "tes", it returns two empty lists.
     */
    public Pair<ArrayList<String>, ArrayList<String>> getProjects(String group)
    {
        File f = new File(getDir("DATA", MODE_PRIVATE), "blueprints");
        HashMap<String, ArrayList<String>> map;
        try
        {
            FileInputStream fIs = new FileInputStream(f);
            ObjectInputStream oIs = new ObjectInputStream(fIs);
            Map<String, HashMap> outerMap = (Map<String, HashMap>) oIs.readObject();
            map = (HashMap<String, ArrayList<String>>) outerMap.get(group);
            oIs.close();
            fIs.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Falha ao acessar projetos. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
            return null;
        }
        ArrayList<String> wb;
        wb = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<String>(map.keySet());
        HashMap<String, String> m = new HashMap<>();
        if(keys.size() > 0)
        {
            for(int i = 0; i < keys.size(); i++)
            {
                String type = map.get(keys.get(i)).get(1);
                String name = map.get(keys.get(i)).get(0);
                if(type.equals("tes"))
                {
                    m.put(keys.get(i), name);
                }
            }
            // Names are built by walking the same key list, so names[i] belongs to ary[i].
            ArrayList<String> ary = new ArrayList<>(m.keySet());
            ArrayList<String> names = new ArrayList<>();
            for(int a = 0; a < ary.size(); a++)
            {
                names.add(a, m.get(ary.get(a)));
            }
            return new Pair<ArrayList<String>, ArrayList<String>>(names, ary);
        }
        return null;
    }

    public void loadWaterConsumptionData()
    {
        // Each fixture maps to two values, the lower then the upper one named in the field
        // comment. The keys are the exact strings shown in the spinners and sent on to the result
        // screen.
        WASTEWATER_UTC.put("Bacia sanitária (caixa de descarga)", new ArrayList<>(Arrays.asList(0.15, 0.3)));
        WASTEWATER_UTC.put("Bacia sanitária (válvula de descarga)", new ArrayList<>(Arrays.asList(1.7, 32d)));
        WASTEWATER_UTC.put("Banheira de residência (misturador)", new ArrayList<>(Arrays.asList(0.3, 1d)));
        WASTEWATER_UTC.put("Bebedouro", new ArrayList<>(Arrays.asList(0.1, 0.1)));
        WASTEWATER_UTC.put("Bidê", new ArrayList<>(Arrays.asList(0.1, 0.1)));
        WASTEWATER_UTC.put("Chuveiro ou ducha comum", new ArrayList<>(Arrays.asList(0.2, 0.4)));
        WASTEWATER_UTC.put("Chuveiro elétrico", new ArrayList<>(Arrays.asList(0.1, 0.1)));
        WASTEWATER_UTC.put("Lavadora de pratos ou de roupas", new ArrayList<>(Arrays.asList(0.3, 1d)));
        WASTEWATER_UTC.put("Lavatório", new ArrayList<>(Arrays.asList(0.15, 0.3)));
        WASTEWATER_UTC.put("Mictório com sifão integrado", new ArrayList<>(Arrays.asList(0.5, 2.8)));
        WASTEWATER_UTC.put("Mictório sem sifão integrado", new ArrayList<>(Arrays.asList(0.15, 0.3)));
        WASTEWATER_UTC.put("Mictório tipo calha", new ArrayList<>(Arrays.asList(0.15, 0.3)));
        WASTEWATER_UTC.put("Pia comum", new ArrayList<>(Arrays.asList(0.25, 0.7)));
        WASTEWATER_UTC.put("Pia com torneira elétrica", new ArrayList<>(Arrays.asList(0.1, 0.1)));
        WASTEWATER_UTC.put("Tanque", new ArrayList<>(Arrays.asList(0.25, 0.7)));
        WASTEWATER_UTC.put("Torneira de jardim ou de lavagem geral", new ArrayList<>(Arrays.asList(0.2, 0.4)));

    }

    public void loadDevicesLoses()
    {
        // Every connection type lists eleven values, all in the same order.
        DEVICES_EL.put("Tê (passagem direta)", new ArrayList<>(Arrays.asList(0.7, 0.8, 0.9, 1.5, 2.2, 2.3, 2.4, 2.5, 2.6, 3.3, 3.8)));
        DEVICES_EL.put("Tê (passagem cruzada)", new ArrayList<>(Arrays.asList(2.3, 2.4, 3.1, 4.6, 7.3, 7.6, 7.8, 8.0, 8.0, 10.0, 11.1)));
        DEVICES_EL.put("Curva 90º", new ArrayList<>(Arrays.asList(0.4, 0.5, 0.6, 0.7, 1.2, 1.3, 1.4, 1.5, 1.6, 1.9, 2.1)));
        DEVICES_EL.put("Curva 45º", new ArrayList<>(Arrays.asList(0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.1, 1.2)));
        DEVICES_EL.put("Joelho 90º", new ArrayList<>(Arrays.asList(1.1, 1.2, 1.5, 2.0, 3.2, 3.4, 3.7, 3.9, 4.3, 4.9, 5.4)));
        DEVICES_EL.put("Joelho 45º", new ArrayList<>(Arrays.asList(0.4, 0.5, 0.7, 1.0, 1.0, 1.3, 1.7, 1.8, 1.9, 2.4, 2.6)));
    }

    public void loadUI()
    {
        // The fixed row's spinner gets the sorted fixture names with the prompt at index 0,
        // matching what addSpinner gives to added rows.
        Spinner sp_exemplo = (Spinner) findViewById(R.id.cwm_sp_residence);
        ArrayList<String> list = new ArrayList<>(WASTEWATER_UTC.keySet());
        Collections.sort(list);
        list.add(0, "Selecione o aparelho");
        ArrayList<String> list_conn = new ArrayList<>(DEVICES_EL.keySet());
        Collections.sort(list_conn);
        list_conn.add(0, "Selecione uma conexão");
        ArrayAdapter<String> adp = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, list);
        ArrayAdapter<String> adp2 = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, list_conn);
        adp.setDropDownViewResource(R.layout.spinner_parent_building_type);
        adp2.setDropDownViewResource(R.layout.spinner_parent_building_type);
        sp_exemplo.setAdapter(adp);
    }

    /**
     * Reads the fixed row first, then each added row in spinner_ids order. An empty quantity
     * counts as 0, and a non-numeric one stops the method with a toast and focus on that field.
     * Quantities add to qtdTotal even when the row's fixture is still the prompt, but only rows
     * with a chosen fixture are appended to the payload.
     */
    public void validateForm(View v)
    {
        Spinner sp_exemplo = (Spinner) findViewById(R.id.cwm_sp_residence);
        EditText eT = (EditText) findViewById(R.id.cwm_et_qtd);
        String device = "" + sp_exemplo.getSelectedItem();
        String eTData = "" + eT.getText();
        int qtdTotal = 0;
        if(eTData.equals(""))
        {
            eTData = "0";
        }
        else
        {
            try
            {
                int a = Integer.valueOf(eTData);
                qtdTotal += a;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(this, "Por favor, insira uma quantidade válida.", Toast.LENGTH_SHORT).show();
                eT.requestFocus();
                return;
            }
        }
        String toSend = "";
        String qtdSend = "";
        // Example: the fixed row set to Bidê with 2, plus one added row set to Tanque with an
        // emptied field, gives toSend "Bidê<sep>Tanque<sep>", qtdSend "2<sep>0<sep>" and qtdTotal
        // 2.
        if(!device.contains("Selecione o aparelho"))
        {
            toSend += "" + device + "<sep>";
            qtdSend += eTData + "<sep>";
        }
        for(int i : spinner_ids)
        {
            Spinner sp = (Spinner) findViewById(i);
            // Relies on IdGen having given the quantity field the spinner id plus one.
            EditText rowEt = (EditText) findViewById(i + 1);
            String qtd = "" + rowEt.getText();
            if(qtd.equals(""))
            {
                qtd = "0";
            }
            else
            {
                try
                {
                    int a = Integer.valueOf(qtd);
                    qtdTotal += a;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(this, "Por favor, insira uma quantidade válida.", Toast.LENGTH_SHORT).show();
                    rowEt.requestFocus();
                    return;
                }
            }
            String item = "" + sp.getSelectedItem();
            if(!item.contains("Selecione o aparelho"))
            {
                toSend += "" + item + "<sep>";
                qtdSend += qtd + "<sep>";
            }
        }

        // The total is checked first, so a form whose quantities are all 0 or empty gets the
        // missing-quantity message even when fixtures were chosen.
        if(qtdTotal == 0)
        {
            Toast.makeText(this, "Por favor, insira pelo menos um aparelho e a sua quantidade.", Toast.LENGTH_SHORT).show();
        }
        else if(toSend.equals(""))
        {
            Toast.makeText(this, "Por favor, selecione ao menos um aparelho.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            callResultScreen(toSend, qtdSend);
        }
    }

    /**
     * Same ANDROID_ID lookup as DeviceData.getID, logged under DEVICEID.
     */
    public String getAndroidId()
    {
        String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID", deviceID);
        return deviceID;
    }

    public void callResultScreen(String toSend, String qtd)
    {
        // The two strings are stored under the keys "devices" and "qtds". Each has one segment per
        // chosen row, in the same order, and each ends with "<sep>".
        Bundle b = new Bundle();
        b.putString("devices", toSend);
        b.putString("qtds", qtd);
        // The report is pushed under "activities" and the result screen starts without waiting for
        // the write to finish.
        DatabaseReference dbRef = mFirebaseDatabase.getReference().child("activities");
        String log_date = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new java.util.Date().getTime());
        String deviceID = new DeviceData(this).getID();
        Report rep = new Report("calculate", "cold_water", log_date, deviceID);
        dbRef.push().setValue(rep);
        Intent i = new Intent(this, ColdWaterResultActivity.class);
        i.putExtras(b);
        startActivity(i);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Called after super, so the slide-back animations replace the default exit transition.
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }
}
