/*
 * Opens an engine on the files directory and a session on a 2×2 ARGB buffer before each test, and
 * closes both afterwards. The tests check repeated suspend and resume, render sizes and pixels,
 * the render-begin copy path, and that closing twice counts once.
 */
package app.seldetix.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeldeTixEngineTest {
    /**
     * The last pixel has alpha 0x80. The copy test checks that it comes back unchanged.
     */
    private static final int[] ARGB = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0x80FFFFFF};
    private SeldeTixEngine engine;
    private SeldeTixEngine.Session session;

    @Before
    public void open() {
        engine = SeldeTixEngine.create(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        ByteBuffer pixels = ByteBuffer.allocateDirect(ARGB.length * 4);
        pixels.asIntBuffer().put(ARGB);
        session = engine.openSession(pixels, 2, 2, 2);
    }

    @After
    public void close() {
        session.close();
        engine.close();
    }

    @Test
    public void suspendResumeSuspend() {
        assertTrue(session.suspend());
        assertTrue(session.isSuspended());
        assertTrue(session.resume());
        assertFalse(session.isSuspended());
        assertTrue(session.suspend());
        assertTrue(session.isSuspended());
        assertTrue(session.resume());
    }

    @Test
    public void renderGivesTheRenderedSizeAndPixels() {
        // A zero width is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> session.render("{}", 0, 2));
        // Rendering the 2×2 source at 4×2 gives a row stride equal to the width. Byte offset 8 is
        // the third int of the first row, which must be green.
        SeldeTixEngine.SimResult r = session.render("{}", 4, 2);
        assertEquals(4, r.width);
        assertEquals(2, r.height);
        assertEquals(4, r.rowStridePx);
        assertEquals(0xFF00FF00, r.pixels.getInt(8));

        // renderBegin returns the source size. copyArgbRange fills 4 pixels from index 0 and
        // returns the count, and the copy equals the source, alpha included.
        assertArrayEquals(new int[] {2, 2}, session.renderBegin("{}"));
        int[] argb = new int[4];
        assertEquals(4, session.copyArgbRange(argb, 0, 4));
        session.renderEnd();
        assertArrayEquals(ARGB, argb);
    }

    @Test
    public void closingTwiceClosesOnce() throws Exception {
        // The session count from memoryReport must fall by exactly one over two close calls.
        int before = new JSONObject(engine.memoryReport()).getInt("sessions");
        session.close();
        session.close();
        assertTrue(session.isClosed());
        assertEquals(before - 1, new JSONObject(engine.memoryReport()).getInt("sessions"));
        // Opening a raw session from a path that does not exist throws. After the engine is closed
        // twice, trimPool frees nothing and returns 0.
        assertThrows(RuntimeException.class, () -> engine.openRawSession("/nonexistent.nef", "raw"));
        engine.close();
        engine.close();
        assertEquals(0, engine.trimPool());
    }
}
