/*
 * Checks that the package's launch intent names MenuActivity and that starting the menu leaves
 * exactly one report under "activities". That report must have action open_module, module menu and
 * the test device's id.
 */
package solvelor.meureservatrio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The manifest's launcher is the menu, and it starts and records its opening. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        // Clears the database and sets the device id, so the single report counted below can only
        // come from this start.
        TestSupport.reset();
    }

    @Test
    public void theLauncherStartsTheMenuWhichRecordsItsOpening() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(MenuActivity.class, launch).setup();
        // Lets the database write and its listeners finish before the node is read.
        TestSupport.idle();

        Map<?, ?> activities = (Map<?, ?>) TestSupport.read("activities");
        assertEquals(1, activities.size());
        // With exactly one entry, the first value from the iterator is that report, whatever its
        // key is.
        Map<?, ?> report = (Map<?, ?>) activities.values().iterator().next();
        assertEquals("open_module", report.get("action"));
        assertEquals("menu", report.get("module"));
        assertEquals(TestSupport.DEVICE_ID, report.get("deviceId"));
    }
}
