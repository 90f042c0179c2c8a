package solvelor.meureservatrio;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void theMenuStartsFromTheLauncherAndRecordsItsOpening() {
        TestSupport.startMenu();

        Map<?, ?> activities = (Map<?, ?>) TestSupport.read("activities");
        assertEquals(1, activities.size());
        Map<?, ?> report = (Map<?, ?>) activities.values().iterator().next();
        assertEquals("open_module", report.get("action"));
        assertEquals("menu", report.get("module"));
        assertEquals(TestSupport.DEVICE_ID, report.get("deviceId"));
    }
}
