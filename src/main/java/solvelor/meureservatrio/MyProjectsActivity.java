/*
 * Shows one client's projects from the blueprints file and lets the user filter them by project
 * type. loadData takes the client name from the "group" extra, fills the header from that client's
 * "$info" phone and date, and binds the client's map to ProjectsAdapter. sortIt builds one
 * checkbox per project type found. Its Filter button edits showing_data and current_off, so the
 * next opening of the dialog starts from the previous choice. current_data keeps every project
 * throughout; only showing_data is narrowed.
 */
package solvelor.meureservatrio;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyProjectsActivity extends AppCompatActivity {

    /**
     * The client name from the "group" extra. It is the key into blueprints and is passed to each
     * ProjectsAdapter.
     */
    String GROUP;
    /**
     * The selected client's map, holding the project entries plus "$info". Each project's list
     * holds its type code at index 1.
     */
    Map<String, ArrayList<String>> current_data;
    Map<String, ArrayList<String>> showing_data;

    ListView listView;
    BaseAdapter baseAdapter;

    FirebaseDatabase mFirebaseDatabase;
    /**
     * Stays false until the first Filter press. While it is false, sortIt starts showing_data over
     * from a full copy of current_data.
     */
    public Boolean itWasFiltered = false;
    /**
     * Holds the type codes the user left unchecked. It is used to restore the checkboxes and is
     * kept free of duplicates.
     */
    public ArrayList<String> current_off = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_projects_layout);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adview_rec);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = mFirebaseDatabase.getReference().child("activities");

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String CurrentDay = sdf.format(new Date().getTime());
        String fullid = new DeviceData(this).getID();
        Report report = new Report("open_module","my_projects",CurrentDay,fullid);

        ref.push().setValue(report);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadData();

    }

    public String getAndroidId(){

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID",androidId);
        return androidId;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_projects,menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.mp_reorder) {
            sortIt();
            return true;
        }

        return false;
    }

    public void loadData() {

        this.GROUP = getIntent().getExtras().getString("group", "");

        File data_file;
        ContextWrapper cw = new ContextWrapper(MyProjectsActivity.this);
        File data_folder = cw.getDir("DATA", MODE_PRIVATE);
        data_file = new File(data_folder,"blueprints");

        try {

            ArrayList<String> group_info;
            if (data_file.exists()) {
                try (FileInputStream fis = new FileInputStream(data_file);
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    Map intermediary_data;
                    intermediary_data = (Map) ois.readObject();
                    // A name missing from the file gives null here, and reading "$info" then
                    // throws into the catch below, which closes the screen
                    this.current_data = (Map) intermediary_data.get(GROUP);
                    group_info = new ArrayList<>(current_data.get("$info"));
                }
            } else {
                this.current_data = new HashMap<>();
                group_info = new ArrayList<>();
            }

            TextView tv_group_name = findViewById(R.id.mpl_name);
            TextView tv_group_tel = findViewById(R.id.mpl_tel);
            TextView tv_group_day = findViewById(R.id.mpl_day);
            TextView tv_group_month = findViewById(R.id.mpl_month);

            tv_group_name.setText(GROUP);
            // The header shows the phone from index 0 and the date from index 1 as day of month
            // and short month name; for example, a stored date on 5 March shows "05" and the
            // locale's abbreviation for March.
            tv_group_tel.setText(group_info.get(0));

            Date date;

            date = new Date(Long.valueOf(group_info.get(1)));

            SimpleDateFormat sdf_d = new SimpleDateFormat("dd");
            final String d = sdf_d.format(date);

            SimpleDateFormat sdf_mt = new SimpleDateFormat("MMM");
            final String mt = sdf_mt.format(date);

            tv_group_tel.setText(group_info.get(0));
            tv_group_day.setText(d);
            tv_group_month.setText(mt);

            listView = findViewById(R.id.mpl_list);

            // showing_data starts as the same map object, not a copy. sortIt copies it before the
            // first filter, so removals never reach current_data.
            this.showing_data = this.current_data;

            // The "$info" entry alone means the group has no projects
            if ((this.showing_data == null) || (this.showing_data.size() == 1)) {

                TextView tv = findViewById(R.id.mpl_nogroup);
                tv.setText("Nenhum projeto");

                listView.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);

            }

            baseAdapter = new ProjectsAdapter(MyProjectsActivity.this,this.showing_data ,GROUP);
            listView.setAdapter(baseAdapter);

        } catch (Exception e) {

            e.printStackTrace();
            // Nothing of the client could be shown, so the screen and its filter are left
            Toast.makeText(this, "Falha ao acessar projetos. Por favor, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
            finish();

        }
    }

    // Returns the lowest id not yet used inside the given view
    public int IdGen(View v) {

        int n = 0;

        while (v.findViewById(n) != null) {

            n++;
        }

        return n;
    }

    /**
     * Opens the filter dialog. It counts projects per type code in current_data, skipping "$info".
     * It then makes one checkbox per distinct type, labelled through conversor and tagged with the
     * code, and checks each type not in current_off.
     */
    public void sortIt() {

        HashMap<String, String> conversor = new HashMap<>();
        conversor.put("cis", "Cisterna");
        conversor.put("cxg", "Caixa de gordura");
        conversor.put("dc", "Tubo de queda");
        conversor.put("fos", "Fossa s\u00e9ptica");
        conversor.put("tes", "Ramal de esgoto");
        conversor.put("res", "Reservat\u00f3rio");
        conversor.put("cal", "Calha");
        conversor.put("cdw", "\u00c1gua fria");

        // Copying on the first run detaches showing_data from current_data, which loadData made
        // the same object.
        if (!itWasFiltered) {
            showing_data = new HashMap<>(current_data);
        }

        Log.d("MyProjectsACT", "Showing data: " + showing_data);

        final ArrayList<String> data_keys = new ArrayList<>(current_data.keySet());
        // "$info" is not a project, and its index 1 holds a date, not a type, so it is kept out of
        // every type loop. It stays in showing_data through the copy.
        data_keys.remove("$info");

        final HashMap<String, Integer> projectsTypes = new HashMap<>();

        // For example, projects A and C of type "cis" and B of type "res" give {cis=2, res=1}, so
        // the dialog shows two checkboxes.
        for (String key : data_keys) {

            String type = current_data.get(key).get(1);
            Log.d("MyProjectsACT", "Found Project Type: " + type);

            if (projectsTypes.containsKey(type)) {

                projectsTypes.put(type, projectsTypes.get(type) + 1);
                Log.d("MyProjectsACT", "Added one found to: " + type + ". Total: " + projectsTypes.get(type));

            } else {

                projectsTypes.put(type, 1);
                Log.d("MyProjectsACT", "First added type: " + type);

            }

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MyProjectsActivity.this);
        LayoutInflater li = getLayoutInflater();
        final View dialogView = li.inflate(R.layout.dialog_sort_projects, null);

        LinearLayout ll = dialogView.findViewById(R.id.dsp_ll);
        ArrayList<String> checkbox_names = new ArrayList<>(projectsTypes.keySet());

        final ArrayList<Integer> ids = new ArrayList<>();

        for (String name : checkbox_names) {

            CheckBox cb = new CheckBox(MyProjectsActivity.this);

            // Each checkbox is added to the layout right after it gets its id, so the next IdGen
            // call finds it and moves past it. With no other small ids in the dialog, three types
            // get ids 0, 1 and 2.
            Integer _id = IdGen(dialogView);
            cb.setTag(name);
            cb.setText(conversor.get(name));
            cb.setId(_id);

            // Types the user turned off earlier reopen unchecked, and newly seen types start
            // checked.
            if (!current_off.contains(name)) {
                cb.setChecked(true);
            }

            ids.add(_id);

            ll.addView(cb);

        }

        builder.setTitle("Filtrar projetos");
        builder.setView(dialogView);
        builder.setPositiveButton("Filtrar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {


                // Each unchecked type has its projects removed from showing_data and is recorded
                // in current_off. Each checked type has its projects put back from current_data
                // and leaves current_off. In the example above, unchecking "cis" leaves only B,
                // and checking it on a later opening restores A and C.
                for (Integer id : ids) {

                    CheckBox cb = dialogView.findViewById(id);
                    String type = cb.getTag().toString();
                    Log.d("MyProjectsACT","Boxes IDS: " + String.valueOf(ids));

                    if (!cb.isChecked()) {

                        for (String key : data_keys) {

                            if (showing_data.containsKey(key)) {
                                if (showing_data.get(key).get(1).equals(type)) {
                                    showing_data.remove(key);
                                }
                            }
                        }

                        if (!current_off.contains(type)) {
                            current_off.add(type);
                        }
                        continue;

                    }


                    for (String key : data_keys) {

                        if (current_data.get(key).get(1).equals(type)) {

                            showing_data.put(key, current_data.get(key));

                        }

                    }

                    current_off.remove(type);


                }

                // From now on sortIt edits this showing_data instead of recopying it. A new
                // adapter is built so the list reflects the change.
                itWasFiltered = true;

                baseAdapter = new ProjectsAdapter(MyProjectsActivity.this, showing_data, GROUP);
                listView.setAdapter(baseAdapter);

            }

        });
        // Cancel leaves showing_data and current_off as they were.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        builder.show();
    }
}
