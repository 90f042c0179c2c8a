package solvelor.meureservatrio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/** Steps the tests share: the device, the database stand-in, and starting screens as the app does. */
final class TestSupport {
    static final String DEVICE_ID = "test-device";

    private TestSupport() {
    }

    /** Empties the database stand-in and gives the device its ANDROID_ID. */
    static void reset() {
        FirebaseDatabase.getInstance().getReference().setValue(null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** What the database stand-in holds at path now: a Map for a node, the leaf as stored, or null. */
    static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.getValue(Object.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle();
        return value[0];
    }

    /** Puts a module's remaining count for this device, as the server holds it. */
    static void putCount(String module, int count) {
        FirebaseDatabase.getInstance().getReference().child("identifiers").child(DEVICE_ID).child(module)
                .setValue(count);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MenuActivity startMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle();
        return menu;
    }

    /** The activity that from started last, which must be of class cls, created and shown. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Taps a counted module's menu tile and the OK of the "Lembre-se..." reminder that the count
     * brings, and returns the module's screen. The count must be put first.
     */
    static <T extends Activity> T openCounted(String module, Class<T> cls) {
        MenuActivity menu = startMenu();
        switch (module) {
            case "fossa": menu.callFossaScreen(null); break;
            case "cisterna": menu.callCisternaScreen(null); break;
            case "calha": menu.callCalhaScreen(null); break;
            case "water": menu.callWaterScreen(null); break;
            default: menu.callDowncomerScreen(null);
        }
        idle();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lembre-se...", shadowOf(reminder).getTitle().toString());
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return follow(menu, cls);
    }

    /** The result screens show their content once their work off the main thread is done: wait for it. */
    static void awaitShown(Activity a, int id) {
        for (int i = 0; i < 1000 && a.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            LockSupport.parkNanos(10_000_000L);
            idle();
        }
        assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
    }

    /** How many reports under "activities" have this action and module. */
    static int countReports(String action, String module) {
        int n = 0;
        for (Object r : ((Map<?, ?>) read("activities")).values()) {
            Map<?, ?> report = (Map<?, ?>) r;
            if (action.equals(report.get("action")) && module.equals(report.get("module"))) n++;
        }
        return n;
    }

    /** A private file of the app's "DATA" folder, such as "blueprints". */
    static File dataFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getDir("DATA", 0), name);
    }

    @SuppressWarnings("unchecked")
    static <T> T readObject(File f) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return (T) in.readObject();
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Selects the spinner's item equal to item, as a person would pick it. */
    static void choose(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }
}
