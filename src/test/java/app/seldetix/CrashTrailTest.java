/*
 * Checks that markNow persists its step at once, that mark adds a step seen in the snapshot but
 * not in the persisted trail, and that clear empties both.
 */
package app.seldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashTrailTest {
    @Test
    public void markNowPersistsWhileAMarkInsideTheWindowStaysInMemory() {
        Context c = RuntimeEnvironment.getApplication();
        CrashTrail.clear(c);
        CrashTrail.markNow(c, "open");
        assertTrue(CrashTrail.previous(c).endsWith(" open\n"));
        // last() ends with the marking thread's name and the step, so every entry records which
        // thread made it.
        assertTrue(CrashTrail.last(c).endsWith(" " + Thread.currentThread().getName() + " open"));

        CrashTrail.mark(c, "drag");
        String snapshot = CrashTrail.snapshot(c);
        assertTrue(snapshot, snapshot.contains(" open\n") && snapshot.endsWith(" drag\n"));
        // "drag" appears in the snapshot but not in previous(), which shows that mark alone does
        // not persist a step.
        assertFalse(CrashTrail.previous(c).contains("drag"));

        CrashTrail.clear(c);
        assertEquals("", CrashTrail.previous(c));
        assertEquals("", CrashTrail.snapshot(c));
    }
}
