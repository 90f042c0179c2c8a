/*
 * Lists the user's clients, which are stored in a private file, and adds new ones through a
 * dialog. Clients live in one serialized map in DATA/blueprints, keyed by client name. Each value
 * is a map whose "$info" entry holds the phone and a chosen date in milliseconds. onCreate logs an
 * open event to the Firebase "activities" node, loads the banner ad and calls loadData, which
 * reads the file and binds it to the list. addGroup rereads the same file, adds a client, writes
 * the file back and calls loadData again, so the list follows the file.
 */
package solvelor.meureservatrio;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyGroupsActivity extends AppCompatActivity {

    /**
     * Maps each client name to that client's map, as read from the blueprints file; it is handed
     * whole to GroupsAdapter.
     */
    Map<String, Map<String, ArrayList<String>>> current_data;

    ListView listView;

    BaseAdapter baseAdapter;

    FirebaseDatabase mFirebaseDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_groups_layout);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adview_rec);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = mFirebaseDatabase.getReference().child("activities");

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String CurrentDay = sdf.format(new Date().getTime());
        String fullid = new DeviceData(this).getID();
        Report report = new Report("open_module","my_groups",CurrentDay,fullid);

        // push() adds a new child under a generated key, so each opening of the screen is stored
        // as its own record.
        ref.push().setValue(report);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.my_groups, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        // The add item of the my_groups menu opens the new-client dialog.
        if (item.getItemId() == R.id.mg_add) {
            addGroup();
            return true;
        }

        return false;
    }

    /**
     * Reads the blueprints file if it exists, or else starts from an empty map. It then switches
     * between the list and the empty-state text and binds a new adapter. A read or cast failure is
     * only printed, which leaves the screen as it was.
     */
    public void loadData() {


        File data_file;
        ContextWrapper cw = new ContextWrapper(MyGroupsActivity.this);
        File data_folder = cw.getDir("DATA", MODE_PRIVATE);
        data_file = new File(data_folder,"blueprints");

        try {

            if (data_file.exists()) {
                FileInputStream fis = new FileInputStream(data_file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                current_data = (Map) ois.readObject();
                ois.close();
                fis.close();

            } else {
                current_data = new HashMap<>();

            }

            listView = findViewById(R.id.mpl_list);

            // With zero clients the list is hidden and "Nenhum cliente" is shown. The next check
            // reverses this once a client exists, which matters when loadData reruns after an add.
            if ((current_data == null) || (current_data.size() == 0)) {

                TextView tv = findViewById(R.id.mpl_nogroup);
                tv.setText("Nenhum cliente");

                listView.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);

            }

            if (current_data.size() > 0) {

                TextView tv = findViewById(R.id.mpl_nogroup);
                tv.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

            }


            baseAdapter = new GroupsAdapter(MyGroupsActivity.this, current_data);
            listView.setAdapter(baseAdapter);

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    public void addGroup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MyGroupsActivity.this);
        LayoutInflater li = getLayoutInflater();
        final View v = li.inflate(R.layout.dialog_add_group, null);

        // Null listeners still create both buttons, so they can be fetched after show() and given
        // their own handlers.
        builder.setPositiveButton("Criar", null);
        builder.setNegativeButton("Cancelar", null);
        builder.setTitle("Novo cliente");
        builder.setView(v);

        final AlertDialog dialog;
        dialog = builder.create();

        dialog.show();

        // Listeners are set after show() so the dialog stays open on invalid input
        Button positive_btn = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positive_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                EditText name = (EditText) v.findViewById(R.id.dag_group_title);
                EditText tel = (EditText) v.findViewById(R.id.dag_group_tel);

                DatePicker dp = (DatePicker) v.findViewById(R.id.dag_group_date);

                String current_name = name.getText()+"";
                String current_tel = tel.getText()+"";

                int dp_y = dp.getYear();
                int dp_m = dp.getMonth();
                int dp_d = dp.getDayOfMonth();

                // Calendar.getInstance() starts at the current moment, and set() replaces only the
                // year, month and day, so the stored time keeps today's hour and minute.
                // DatePicker months are 0-based like Calendar's; for example, 5 March 2020 gives
                // set(2020, 2, 5).
                Calendar cal = Calendar.getInstance();
                cal.set(dp_y,dp_m,dp_d);

                Date chosen_date = cal.getTime();

                // An empty name keeps the dialog open, while an empty phone is accepted.
                if (current_name.equals("")) {
                    Toast.makeText(MyGroupsActivity.this, "Por favor, insira o nome do cliente.", Toast.LENGTH_SHORT).show();
                    return;
                }

                File data_file;
                ContextWrapper cw = new ContextWrapper(MyGroupsActivity.this);
                File data_folder = cw.getDir("DATA", MODE_PRIVATE);
                data_file = new File(data_folder, "blueprints");

                // The file is read again here instead of using current_data, so the duplicate
                // check and the write both work on what is on disk.
                try {

                    Map data;
                    if (data_file.exists()) {
                        FileInputStream fis = new FileInputStream(data_file);
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        data = (Map) ois.readObject();
                        ois.close();
                        fis.close();
                    } else {
                        data = new HashMap<>();
                    }

                    // Client names are the map keys, so a repeated name would overwrite an
                    // existing client. It is refused and the dialog stays open.
                    if (data.containsKey(current_name)) {
                        Toast.makeText(MyGroupsActivity.this,"J\u00e1 existe um cliente com este nome. Por favor, insira um nome diferente.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    Map<String, ArrayList<String>> new_group = new HashMap<>();
                    ArrayList<String> group_info = new ArrayList<>();
                    group_info.add(current_tel);
                    // Index 0 holds the phone and index 1 the date as a millisecond string.
                    // MyProjectsActivity reads "$info" in this order.
                    group_info.add(chosen_date.getTime()+"");

                    new_group.put("$info",group_info);
                    data.put(current_name, new_group);

                    // The map is written to a .tmp file first and then renamed over blueprints, so
                    // a failed write leaves the old file whole. If the rename fails, the
                    // IOException goes to the catch, which shows the failure toast.
                    try (FileOutputStream fos = new FileOutputStream(data_file + ".tmp");
                         ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        oos.writeObject(data);
                    }
                    if (!new File(data_file + ".tmp").renameTo(data_file)) {
                        throw new IOException("blueprints not replaced");
                    }

                    Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                    if (vib.hasVibrator()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vib.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vib.vibrate(300);
                        }
                    }

                    Toast.makeText(MyGroupsActivity.this,"Cliente adicionado com sucesso!", Toast.LENGTH_SHORT).show();
                    // Rereads the file just written, so the new client appears and the empty-state
                    // text is hidden.
                    loadData();

                    DatabaseReference ref = mFirebaseDatabase.getReference().child("activities");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                    String CurrentDay = sdf.format(new Date().getTime());
                    String fullid = new DeviceData(MyGroupsActivity.this).getID();
                    Report report = new Report("add_group","my_groups",CurrentDay,fullid);

                    ref.push().setValue(report);

                    dialog.dismiss();

                } catch (Exception e) {

                    // Any failure here, such as an unreadable file or a failed rename, closes the
                    // dialog after the toast; the name checks above instead keep it open.
                    e.printStackTrace();
                    Toast.makeText(MyGroupsActivity.this, "Falha ao cadastrar cliente.", Toast.LENGTH_SHORT).show();

                    dialog.dismiss();

                }
            }

        });

        Button negative_btn = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negative_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

               dialog.dismiss();

            }

        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super.onBackPressed, so the closing screen uses the
        // slide-back animations instead of the default ones.
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }

    /**
     * Reads the device's ANDROID_ID setting and writes it to the debug log before returning it.
     */
    public String getAndroidId(){

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID",androidId);
        return androidId;
    }
}
