package solvelor.meureservatrio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
}
