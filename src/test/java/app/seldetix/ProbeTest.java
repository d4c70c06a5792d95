/*
 * 1048576 bytes prints as "1.0MB", null multipliers as "as-shot", two values as a list, and four
 * values with four decimals joined by slashes.
 */
package app.seldetix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProbeTest {
    @Test
    public void sizesAndMultipliers() {
        assertEquals("1.0MB", Probe.mb(1048576));
        assertEquals("as-shot", Probe.mul(null));
        assertEquals("[1.0, 2.0]", Probe.mul(new float[] {1f, 2f}));
        assertEquals("2.0000/1.0000/0.5000/1.0000", Probe.mul(new float[] {2f, 1f, 0.5f, 1f}));
    }
}
