/*
 * Runs the app's main menu: a navigation drawer and a bottom bar open the module screens, and each
 * module opening is pushed as a Report under the Firebase "activities" node. On creation it may
 * show a rate prompt, loads a banner ad, checks the Google Play Services version, signs in
 * anonymously when there is no user, and then fetches this device's usage counters. Five modules
 * (cold water, fossa, calha, cisterna, downcomer) go through getCounting and getCountingOnline.
 * That path reads identifiers/<device id>, copies the values into the C_* fields, saves them to
 * private files through storeData, and then shows either a limit dialog or a reminder that lets
 * the user go on. Reservoir, grease trap and tube open directly. From the fifth launch on, until a
 * questionnaire has been sent, a welcome form is shown and its answers are written under
 * "questionaries".
 */
package solvelor.meureservatrio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kobakei.ratethisapp.RateThisApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Held as a field because onOptionsItemSelected and the posted syncState call both need the
     * same toggle that was added as the drawer listener.
     */
    ActionBarDrawerToggle mDrawerToggle;

    /**
     * Set in onCreate before any Report push or counter fetch; every database access in this class
     * goes through it.
     */
    FirebaseDatabase mFirebaseDatabase;
    /**
     * Assigned only when the welcome form is submitted, and then it points at the "questionaries"
     * node.
     */
    DatabaseReference mDatabaseReference;
    /**
     * Subscribes to the topics in onCreate, and again in loadWelcomeScreen, where the
     * preference-driven topics are also handled.
     */
    FirebaseMessaging mFirebaseMessaging;
    /**
     * Preferences file "prefs". "run" counts creations of this screen, "done" marks a
     * questionnaire sent successfully, and "ninfo" and "upd" choose the optional topic
     * subscriptions.
     */
    SharedPreferences mPrefs;


    /**
     * Minimum versionCode required of the com.google.android.gms package. GooglePlayCheck shows
     * its blocking dialog when the installed code is lower.
     */
    private static long GPV = 12451000;


    /*
        Remaining number of allowed sizings for each module.
    */
    Trails trails;
    /**
     * Each counter starts at 3 and is replaced by the fetched value. A missing value becomes 3
     * again, and a value of 0 or below makes that module's lock view visible.
     */
    Integer C_FOSSA = 3, C_DC = 3, C_CISTERNA = 3, C_CALHA = 3, C_WATER = 3;

    /*
        Flags telling storeData() which counters must be written to disk.
    */
    private boolean CHECK_FOR_FOS = false;
    /**
     * getCounting sets all five flags. storeData clears each one after trying its file, whether or
     * not the write threw.
     */
    private boolean CHECK_FOR_CAL = false;
    private boolean CHECK_FOR_CIS = false;
    private boolean CHECK_FOR_DC = false;
    private boolean CHECK_FOR_WA = false;


    /**
     * Order matters here. mFirebaseDatabase must be set before the synchronous getCounting branch
     * and the Report push. mFirebaseMessaging and mPrefs must be set before loadWelcomeScreen,
     * which uses both.
     */
    protected void onCreate(Bundle savedInstanceState) {

        // View init
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_assembler);

        // Going to rate app
        RateThisApp.onCreate(this);
        // These are the library's criteria: 2 days since install and 5 launches.
        // RateThisApp.onCreate above records this launch before showRateDialogIfNeeded checks
        // them.
        RateThisApp.Config config = new RateThisApp.Config(2, 5);
        config.setTitle(R.string.title_rate);
        config.setMessage(R.string.desc_rate);
        config.setNoButtonText(R.string.no_rate);
        config.setYesButtonText(R.string.now_rate);
        config.setCancelButtonText(R.string.late_rate);

        RateThisApp.init(config);
        RateThisApp.showRateDialogIfNeeded(this);

        // Getting ad
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // The ad view comes from the drawer_assembler layout, so setContentView has to run before
        // this lookup.
        AdView adView = findViewById(R.id.adview_rec);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // Get device id
        DeviceData dd = new DeviceData(this);
        dd.getID();

        // Logging the stored calha counter
        try {
            // Reads back the calha file written by storeData: a serialized Map whose only key is
            // "c". On the first launch the file does not exist yet, so FileInputStream throws and
            // the catch only prints the trace.
            File f = new File(getDir("DATA", Context.MODE_PRIVATE), "c_calha");

            FileInputStream fis = new FileInputStream(f);
            ObjectInputStream ois = new ObjectInputStream(fis);
            Map<String, Integer> obj = (Map<String, Integer>) ois.readObject();

            Integer i = obj.get("c");
            Log.d("XCvCC Cal", i + "");
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Checking the installed Google Play Services version
        GooglePlayCheck();


        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();
        mFirebaseDatabase = FirebaseDatabase.getInstance();


        mFirebaseMessaging = FirebaseMessaging.getInstance();
        // Both topics are subscribed on every creation of this screen.
        mFirebaseMessaging.subscribeToTopic("mkt");
        mFirebaseMessaging.subscribeToTopic("ceng");

        mPrefs = getSharedPreferences("prefs", MODE_PRIVATE);


        Log.d("MACTVTUser", currentUser + "");
        Log.d("MACTVTAuth", auth + "");

        // With no signed-in user, the counter fetch waits for anonymous sign-in. onComplete runs
        // whether sign-in succeeded or failed. Passing a null intent and module id only refreshes
        // the counters, files and lock views, with no dialog.
        if (currentUser == null) {
            Log.d("MACTVT", "0.0");
            auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {

                    getCounting(null, null);
                }
            });
        } else {
            getCounting(null, null);
        }

        // GETTING REFERENCE FROM DATABASE "ACTIVITIES"
        DatabaseReference d = mFirebaseDatabase.getReference().child("activities");

        // The timestamp has minute precision in the device's local time. The device id comes from
        // DeviceData, the same source that keys the identifiers and questionaries nodes.
        String currentTime = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date().getTime()),
                deviceId = new DeviceData(this).getID();

        Report r = new Report("open_module", "menu", currentTime, deviceId);

        // push() creates a child with a generated key, so every opening is stored as its own
        // record rather than overwriting the last one.
        d.push().setValue(r);

        Log.d("MACTVT", "1");

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Configurando o Drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // setDisplayHomeAsUpEnabled below shows the home icon, which mDrawerToggle turns into the
        // drawer button through onOptionsItemSelected.
        final ActionBar actionBar = getSupportActionBar();

        // Setting Listener on BottomNavigationView
        BottomNavigationView bnv = (BottomNavigationView) findViewById(R.id.ml_bnv);
        bnv.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Ids not listed here do nothing. Returning true for every id lets the bottom bar
                // mark the tapped item as selected.
                switch (item.getItemId()) {
                    case R.id.bn_info:
                        callAboutScreen(null);
                        break;
                    case R.id.bn_faq:
                        callFAQScreen(null);
                        break;
                    case R.id.bn_data:
                        callProjectsScreen(null);
                        break;
                }
                return true;
            }
        });

        actionBar.setDisplayHomeAsUpEnabled(true);

        // Configurando o botao no navigation bar
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            //gets called whenever the drawer is completely closed
            @Override
            public void onDrawerClosed(View view) {
                // Asks the system to rebuild the options menu so it matches the new drawer state.
                // The open callback below does the same.
                invalidateOptionsMenu();
            }

            //gets called whenever the drawer is completely open
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        drawer.addDrawerListener(mDrawerToggle);

        // syncState is posted instead of called at once, so it runs after the drawer view is
        // processed and any restored open or closed state is applied. That keeps the toggle icon
        // consistent with the drawer.
        drawer.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        int enterCounting = mPrefs.getInt("run", 0);
        Boolean ja_fez_questionario = mPrefs.getBoolean("done", false);

        // enterCounting is the count before this launch, because the increment is saved only
        // afterwards. Creations one to four read 0 to 3 and skip the form; the fifth reads 4 and
        // shows it, unless "done" is already true.
        if (enterCounting > 3 && !ja_fez_questionario) {
            loadWelcomeScreen();
        }

        // commit writes synchronously, so the new count is on disk before onCreate returns.
        // Dismissing the form with "Mais tarde" leaves "done" false, so the form comes back on the
        // next creation.
        mPrefs.edit().putInt("run", enterCounting + 1).commit();
    }

    /**
     * Builds the dialog first and shows it only when the installed Play Services versionCode is
     * below GPV. Both buttons end this activity. The positive one first opens the store page,
     * trying the market: scheme and falling back to the https URL when no app handles it. If the
     * package is absent, getPackageInfo throws, the catch prints the trace and no dialog appears.
     */
    public void GooglePlayCheck() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Por favor, atualize o Google  Play Services para continuar utilizando o Hydro.");
        alert.setPositiveButton(
                "Atualizar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=" + "com.google.android.gms")));
                            finish();
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("https://play.google.com/store/apps/details?id="
                                            + "com.google.android.gms")));
                            finish();
                        }

                    }
                });

        alert.setNegativeButton(
                "Fechar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alert.setTitle("Atualização necessária");

        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            if (info.versionCode < GPV)
                alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The View argument is not read, so the bottom bar and drawer handlers pass null. The same
     * holds for the other call*Screen methods.
     */
    public void callProjectsScreen(View v) {
        startActivity(new Intent(this, MyGroupsActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The reservoir module is logged and started directly, skipping the counter fetch and the
     * dialogs used by the limited modules.
     */
    public void callReservoirScreen(View v) {
        DatabaseReference d = mFirebaseDatabase.getReference().child("activities");

        String currentTime = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date().getTime()),
                deviceId = new DeviceData(this).getID();

        Report r = new Report("open_module", "reservoir", currentTime, deviceId);

        d.push().setValue(r);

        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Limited module. The screen opens only from the reminder dialog, and only when the fetched
     * "cold_water" counter is above 0.
     */
    public void callWaterScreen(View v) {
        Intent i = new Intent(this, CouldWaterActivity.class);
        getCounting(i, "cold_water");
    }

    /**
     * Same gated path as callWaterScreen, keyed by "fossa".
     */
    public void callFossaScreen(View v) {
        Intent i = new Intent(this, FossaActivity.class);
        getCounting(i, "fossa");
    }

    /**
     * Logged and opened directly, like the reservoir module, with no counter check.
     */
    public void callGreaseTrapScreen(View v) {

        DatabaseReference d = mFirebaseDatabase.getReference().child("activities");

        String currentTime = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date().getTime()),
                deviceId = new DeviceData(this).getID();

        Report r = new Report("open_module", "grease_trap", currentTime, deviceId);

        d.push().setValue(r);

        startActivity(new Intent(this, GreaseTrapActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Same gated path as callWaterScreen, keyed by "calha".
     */
    public void callCalhaScreen(View v) {
        Intent i = new Intent(this, CalhaActivity.class);
        getCounting(i, "calha");
    }

    /**
     * Same gated path as callWaterScreen, keyed by "cisterna".
     */
    public void callCisternaScreen(View v) {
        Intent i = new Intent(this, CisternaActivity.class);
        getCounting(i, "cisterna");
    }

    public void callSettingsScreen(View v) {
        startActivity(new Intent(this, SettingActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Takes no View, so it is reached only from code; here that is the drawer handler.
     */
    public void callPrivacyScreen() {
        startActivity(new Intent(this, PrivacyActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Logged and opened directly, like the reservoir and grease trap modules.
     */
    public void callTubeScreen(View v) {
        DatabaseReference d = mFirebaseDatabase.getReference().child("activities");

        String currentTime = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date().getTime()),
                deviceId = new DeviceData(this).getID();

        Report r = new Report("open_module", "tube", currentTime, deviceId);

        d.push().setValue(r);

        startActivity(new Intent(this, TubeActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void callFAQScreen(View v) {
        startActivity(new Intent(this, FAQActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    public void callAboutScreen(View v) {
        startActivity(new Intent(this, AboutActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Reminder shown while the requested module still has uses left. Reports are pushed only from
     * the two buttons, so closing the dialog any other way logs nothing and opens nothing. OK logs
     * "open_module" with module_id and starts goTo. The other button logs
     * "open_download_pro_version" and opens the store page instead of the module.
     */
    public void showWarning(final Intent goTo, final String module_id) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage("Você pode realizar até 3 dimensionamentos deste tipo nesta versão do Hydro. Para " +
                "recursos ilimitados, baixe a versão PRO.");

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                DatabaseReference d = mFirebaseDatabase.getReference().child("activities");

                String currentTime = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date().getTime()),
                        deviceId = new DeviceData(MenuActivity.this).getID();

                Report r = new Report("open_module", module_id, currentTime, deviceId);

                d.push().setValue(r);

                startActivity(goTo);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });


        dialog.setNegativeButton("Baixar versão PRO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                DatabaseReference d = mFirebaseDatabase.getReference().child("activities");

                String currentTime = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date().getTime()),
                        deviceId = new DeviceData(MenuActivity.this).getID();

                Report r = new Report("open_download_pro_version", module_id, currentTime, deviceId);

                d.push().setValue(r);

                acessGPlay();
            }
        });

        /*
           Setting title.
        */
        dialog.setTitle("Lembre-se...");

        /*
            Finally, showing the dialog.
        */

        dialog.show();

    }

    /**
     * Same gated path as callWaterScreen, keyed by "downcomer".
     */
    public void callDowncomerScreen(View v) {
        Intent i = new Intent(this, DownComerActivity.class);
        getCounting(i, "downcomer");
    }

    /**
     * Starts anonymous sign-in without waiting for the result or checking it.
     */
    public void login() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInAnonymously();
    }

    /**
     * Reads the platform ANDROID_ID setting and writes it to the debug log before returning it.
     */
    public String getAndroidId() {
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID", android_id);
        return android_id;
    }

    /**
     * Sets every flag so the storeData call after the fetch rewrites all five files, then starts
     * the fetch. A null intent or module id means refresh only, with no dialog and no navigation.
     */
    public void getCounting(Intent i, String module_id) {
        CHECK_FOR_CIS = CHECK_FOR_CAL = CHECK_FOR_FOS = CHECK_FOR_DC = CHECK_FOR_WA = true;
        getCountingOnline(i, module_id);
    }

    public void getCountingOnline(final Intent i,
                                  final String module_id) {

        // The toast appears on every call, including the refresh started from onCreate.
        Toast.makeText(this, "Por favor, aguarde...", Toast.LENGTH_LONG).show();

        DatabaseReference d = mFirebaseDatabase.getReference();

        /* NO NETWORK INDICATING */
        if (d == null) {
            showAlert("Não foi possível conectar ao servidor. Por favor, verifique sua conexão e tente novamente.",
                    "Erro");
            return;
        }

        // Filled only when a module was requested. It maps each module id to its fetched counter,
        // so module_id picks the counter to test.
        final Map<String, Integer> pairs = new HashMap<>();

        // We needs just the device id...

        DeviceData dd = new DeviceData(this);
        final String id = dd.getID();


        // A single read of identifiers/<device id>, after which the listener is dropped. The
        // callback runs later on the main thread, so getCountingOnline returns before any counter
        // changes.
        d.child("identifiers").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // With no node for this device, the counters, files, lock views and dialogs are
                // all left as they are, and the requested screen is not opened.
                if (!snapshot.exists()) {
                    return;
                }

                // Maps the node onto Trails. Its getters can return null for an absent field, and
                // each null is replaced with 3 below.
                trails = snapshot.getValue(Trails.class);

                if (trails != null) {

                    C_FOSSA = trails.getFossa();
                    if (C_FOSSA == null) C_FOSSA = 3;
                    // Example: a stored fossa of 0 keeps C_FOSSA at 0 and shows lock_fos, while a
                    // missing fossa becomes 3 and shows nothing.
                    if (C_FOSSA <= 0) findViewById(R.id.lock_fos).setVisibility(View.VISIBLE);

                    C_CISTERNA = trails.getCisterna();
                    if (C_CISTERNA == null) C_CISTERNA = 3;
                    if (C_CISTERNA <= 0) findViewById(R.id.lock_cis).setVisibility(View.VISIBLE);

                    C_DC = trails.getDc();
                    if (C_DC == null) C_DC = 3;
                    if (C_DC <= 0) findViewById(R.id.lock_dc).setVisibility(View.VISIBLE);

                    C_CALHA = trails.getCalha();
                    if (C_CALHA == null) C_CALHA = 3;
                    if (C_CALHA <= 0) findViewById(R.id.lock_cal).setVisibility(View.VISIBLE);

                    C_WATER = trails.getWater();
                    if (C_WATER == null) C_WATER = 3;
                    if (C_WATER <= 0) findViewById(R.id.lock_wat).setVisibility(View.VISIBLE);

                } else {
                    C_FOSSA = 3;
                    C_CISTERNA = 3;
                    C_DC = 3;
                    C_CALHA = 3;
                    C_WATER = 3;
                }

                // Runs before any dialog, so the files hold the fetched values even if the user
                // then cancels.
                storeData();

                // If we comes from Intent activity to methods which are used to check if
                // appropriete trails are going to be present...

                if (i != null & module_id != null) {
                    //Get counter by module id

                    pairs.put("downcomer", C_DC);
                    // module_id must be one of these five keys, and the callers pass exactly these
                    // strings. Any other id would give null and fail when unboxed. At 0 or below,
                    // the limit dialog is shown and the screen stays closed; otherwise the
                    // reminder offers to continue. Example: C_CALHA of 2 with "calha" leads to
                    // showWarning.
                    pairs.put("fossa", C_FOSSA);
                    pairs.put("cold_water", C_WATER);
                    pairs.put("calha", C_CALHA);
                    pairs.put("cisterna", C_CISTERNA);

                    // Regarding on the conditional, we show a warning OR
                    // a Notification

                    if (pairs.get(module_id) <= 0) {
                        showNotification();
                    } else {
                        showWarning(i, module_id);
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });

    }

    /**
     * Each counter goes to its own file in the private "DATA" directory, as a serialized HashMap
     * with the single key "c". That is the format onCreate reads back. A file is written only
     * while its flag is set, and the flag is cleared afterwards even if the write threw, so
     * another write happens only after getCounting sets the flags again.
     */
    public void storeData() {
        File c_dc_file = new File(getDir("DATA", Context.MODE_PRIVATE), "c_dc");
        File c_cis_file = new File(getDir("DATA", Context.MODE_PRIVATE), "c_cisterna");
        File c_fos_file = new File(getDir("DATA", Context.MODE_PRIVATE), "c_fossa");
        File c_cal_file = new File(getDir("DATA", Context.MODE_PRIVATE), "c_calha");
        File c_water_file = new File(getDir("DATA", Context.MODE_PRIVATE), "c_water");

        Log.d("MACTVT", "8.12");

        Map<String, Integer> c_f = new HashMap<>();
        c_f.put("c", C_FOSSA);
        Log.d("MACTVT", "8.13");

        Map<String, Integer> c_c = new HashMap<>();
        c_c.put("c", C_CISTERNA);
        Log.d("MACTVT", "8.14");

        Map<String, Integer> c_d = new HashMap<>();
        c_d.put("c", C_DC);

        Map<String, Integer> c_ca = new HashMap<>();
        c_ca.put("c", C_CALHA);

        Map<String, Integer> c_w = new HashMap<>();
        c_w.put("c", C_WATER);

        if (CHECK_FOR_FOS) {
            try {
                // FileOutputStream truncates the file, so each write replaces the previous map.
                FileOutputStream fos = new FileOutputStream(c_fos_file);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(c_f);
                oos.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            CHECK_FOR_FOS = false;
        }

        if (CHECK_FOR_CIS) {
            try {
                FileOutputStream fos = new FileOutputStream(c_cis_file);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(c_c);
                oos.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            CHECK_FOR_CIS = false;
        }

        if (CHECK_FOR_DC) {
            try {
                FileOutputStream fos = new FileOutputStream(c_dc_file);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(c_d);
                oos.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            CHECK_FOR_DC = false;
        }

        if (CHECK_FOR_CAL) {
            try {
                FileOutputStream fos = new FileOutputStream(c_cal_file);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(c_ca);
                oos.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            CHECK_FOR_CAL = false;
        }

        if (CHECK_FOR_WA) {
            try {
                FileOutputStream fos = new FileOutputStream(c_water_file);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(c_w);
                oos.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            CHECK_FOR_WA = false;
        }
    }

    /**
     * The drawer toggle handles the home button and opens or closes the drawer. The superclass
     * result is ignored, and any other item returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Opens ContactEngineer with no Report and no slide animation, unlike most other screens here.
     */
    public void callHire() {
        startActivity(new Intent(this, ContactEngineer.class));
    }

    /**
     * Every drawer item closes the drawer afterwards. Returning true marks the item as selected,
     * even for ids not matched here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        if (item.getItemId() == R.id.nav_data) {
            callProjectsScreen(null);
        } else if (item.getItemId() == R.id.nav_hire) {
            callHire();
        } else if (item.getItemId() == R.id.nav_about) {
            callAboutScreen(null);
        } else if (item.getItemId() == R.id.nav_settings) {
            callSettingsScreen(null);
        } else if (item.getItemId() == R.id.nav_privacy) {
            callPrivacyScreen();
        } else if (item.getItemId() == R.id.nav_faq) {
            callFAQScreen(null);
        }


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * An open drawer takes the back press; only when it is closed does the default behaviour leave
     * the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tries the store app's market: scheme first. When no activity handles it, startActivity
     * throws ActivityNotFoundException and the https page is opened instead. Unlike
     * GooglePlayCheck, this activity stays open.
     */
    public void acessGPlay() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=solvelor.hydro")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=solvelor.hydro")));
        }
    }

    /**
     * General message dialog; its OK button has no listener and only dismisses it.
     */
    public void showAlert(String message, String title) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(message);
        alert.setPositiveButton("OK", null);
        alert.setTitle(title);
        alert.show();
    }

    /**
     * Shown when the requested module's counter is 0 or below. Neither button opens the module;
     * "Baixar" goes to the store page.
     */
    public void showNotification() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("O limite de dimensionamentos para este tipo de instalação hidráulica foi atingido. Adquira a versão PRO e usurfrua de todas as funções do Hydro.");
        alert.setPositiveButton(
                "Baixar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        acessGPlay();
                    }
                });
        alert.setNegativeButton("Talvez depois", null);
        alert.setTitle("Limite atingido");
        alert.show();
    }

    /**
     * Builds the welcome form from dialog_welcome, fills both spinners with a prompt first, and
     * syncs the topic subscriptions. The submit button then validates the input and writes a
     * Questionary under questionaries/<device id>. "done" is set only after a successful write.
     */
    public void loadWelcomeScreen() {
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_welcome, null);

        final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);


        final Spinner degree_sp, how_sp;
        final EditText suggestion_et, email_et;

        degree_sp = (Spinner) view.findViewById(R.id.dw_spinner_degree);
        how_sp = (Spinner) view.findViewById(R.id.dw_spinner_how);
        suggestion_et = (EditText) view.findViewById(R.id.dw_suggestion);
        email_et = (EditText) view.findViewById(R.id.dw_email);


        // Preenchendo lista de valores:

        List<String> degree = new ArrayList<>();
        // The job options are sorted alphabetically, and the prompt is inserted at index 0 only
        // after sorting, so it always stays first.
        degree.add("Ajudante");
        degree.add("Armador");
        degree.add("Pedreiro");
        degree.add("Eletricista");
        degree.add("Encanador");
        degree.add("Encarregado");
        degree.add("Carpinteiro");
        degree.add("Mestre de obras");
        degree.add("Técnico");
        degree.add("Engenheiro");

        // Sorting...
        Collections.sort(degree);

        degree.add(0, "Selecione a sua função");


        // Prenchendo origem em que a pessoa encontrou o app...

        List<String> how = new ArrayList<>();
        how.add("Facebook");
        how.add("Google Play");
        how.add("Google");
        how.add("Recomendação de um amigo");
        how.add("Outro");
        // The prompt is added last, at index 0; the five sources keep their listed order below it.
        how.add(0, "Selecione uma opção");


        ArrayAdapter<String> dp = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, degree);
        ArrayAdapter<String> hp = new ArrayAdapter<String>(this, R.layout.spinner_sp_building_type, how);

        degree_sp.setAdapter(dp);
        how_sp.setAdapter(hp);

        // The null listeners only create the buttons. The real listeners are attached after
        // show(), because getButton returns null until the dialog is shown, and a builder listener
        // would close the dialog even when validation fails.
        dialog.setPositiveButton("Enviar", null);
        dialog.setNegativeButton("Mais tarde", null);


        mFirebaseMessaging.subscribeToTopic("mkt");
        mFirebaseMessaging.subscribeToTopic("ceng");

        // Settings

        Boolean ninfo = mPrefs.getBoolean("ninfo", true);
        Boolean upd = mPrefs.getBoolean("upd", true);

        if (ninfo) {
            mFirebaseMessaging.subscribeToTopic("ninfo");
        } else {
            mFirebaseMessaging.unsubscribeFromTopic("ninfo");
        }

        if (upd) {
            mFirebaseMessaging.subscribeToTopic("upd");
        } else {
            mFirebaseMessaging.unsubscribeFromTopic("upd");
        }

        dialog.setTitle("Bem-vindo ao Hydro!");
        dialog.setView(view);

        // create() and show() must both happen before the getButton calls below.
        final android.support.v7.app.AlertDialog alert = dialog.create();
        alert.show();

        Button positive = alert.getButton(Dialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String d_id = new DeviceData(MenuActivity.this).getID();

                String degree = degree_sp.getSelectedItem() + "",
                        how = how_sp.getSelectedItem() + "",
                        email = email_et.getText() + "",
                        suggestion = suggestion_et.getText() + "";

                Long timeCreation = new Date().getTime();

                // Only the prompt entries contain "Selecione", so this catches a spinner left on
                // its first item. The check on "how" below works the same way.
                if (degree.contains("Selecione")) {
                    Toast.makeText(MenuActivity.this, "Por favor, selecione a sua função.", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if (how.contains("Selecione")) {
                    Toast.makeText(MenuActivity.this, "Por favor, selecione uma opção de como você conheceu o Hydro.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!email.equals("")) {
                    if (!email.contains("@") | !email.contains(".")) {
                        Toast.makeText(MenuActivity.this, "Por favor, insira um e-mail válido.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // GETTING REFERENCE FROM DATABASE "QUESTIONARIES"
                mDatabaseReference = mFirebaseDatabase.getReference().child("questionaries");

                // Building the questionnaire entry
                Questionary questionary = new Questionary(
                        how,
                        email,
                        degree,
                        suggestion,
                        timeCreation,
                        d_id,
                        "free");

                // The form is hidden and both buttons made invisible while the write runs, so the
                // user cannot submit twice meanwhile.
                final View scroll = view.findViewById(R.id.scroll);
                final View progress = view.findViewById(R.id.pb);

                scroll.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
                alert.setTitle("Enviando informações...");

                // Keyed by device id, so a later submission from the same device replaces the
                // earlier entry rather than adding one.
                mDatabaseReference.child(d_id).setValue(questionary).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            alert.dismiss();
                            Toast.makeText(MenuActivity.this, "Obrigado!", Toast.LENGTH_SHORT).show();

                            // "done" is saved only after a successful write. After a failure the
                            // dialog stays, the form and buttons come back and the user can send
                            // again.
                            mPrefs.edit().putBoolean("done", true).commit();
                        } else {
                            scroll.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            alert.setTitle("Bem-vindo ao Hydro!");
                            Toast.makeText(MenuActivity.this, "Falha ao enviar informações.", Toast.LENGTH_SHORT).show();
                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });


        // Also attached after show(). It only dismisses, leaving "done" false, so the form returns
        // on the next creation of this screen.
        Button negative = alert.getButton(Dialog.BUTTON_NEGATIVE);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }
}
