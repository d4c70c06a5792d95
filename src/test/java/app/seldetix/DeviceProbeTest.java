/*
 * Feeds DeviceProbe a fixed JSON reading and pins the rules. Parsing needs
 * max_storage_buffer_range. A canary raises the effective range only when it passed with a larger
 * value. The binding and memory pixel limits and the report JSON derive from the reading.
 */
package app.seldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceProbeTest {
    private static final long MIB_128 = 134217728L;
    private static final String READING = "{\"device\":\"Adreno 740\",\"api\":\"1.3\",\"max_storage_buffer_range\":" + MIB_128
            + ",\"heap_device_local\":8589934592,\"max_workgroup_count\":65535}";

    @Test
    public void parseNeedsTheStorageRange() {
        DeviceProbe p = DeviceProbe.parse(READING);
        assertTrue(p.valid);
        assertEquals(MIB_128, p.maxStorageBufferRange);
        assertEquals(8589934592L, p.heapDeviceLocal);
        // The reading has no driver key, so the driver falls back to "?".
        assertEquals("?", p.driver);
        assertEquals("Adreno 740 · 单缓冲 128 MiB（分块）", p.describe());

        // Without the storage range the probe is invalid and counts as limited. Its description is
        // only the read-failure text, even though a device name is present.
        DeviceProbe none = DeviceProbe.parse("{\"device\":\"Adreno 740\"}");
        assertFalse(none.valid);
        assertTrue(none.isLimited());
        assertEquals("设备信息读取失败", none.describe());
    }

    @Test
    public void canaryRaisesTheRangeOnlyWhenItPassedAndBeatTheReading() {
        DeviceProbe measured = DeviceProbe.parse(READING);
        // The passed canary reports 256 MiB, above the reading's 128 MiB. The effective range
        // rises to 256 MiB and the description adds "实测可到 256 MiB".
        measured.applyCanary("{\"probe_ok\":true,\"effective_range\":" + 2 * MIB_128 + "}");
        assertEquals(2 * MIB_128, measured.effectiveStorageRange());
        assertEquals("Adreno 740 · 单缓冲 128 MiB（分块） · 实测可到 256 MiB", measured.describe());

        DeviceProbe failed = DeviceProbe.parse(READING);
        // A failed canary keeps the reading even though its range is larger. So does a passed
        // canary with a lower range (64 MiB, below).
        failed.applyCanary("{\"probe_ok\":false,\"effective_range\":" + 2 * MIB_128 + "}");
        assertEquals(MIB_128, failed.effectiveStorageRange());

        DeviceProbe lower = DeviceProbe.parse(READING);
        lower.applyCanary("{\"probe_ok\":true,\"effective_range\":" + MIB_128 / 2 + "}");
        assertEquals(MIB_128, lower.effectiveStorageRange());

        DeviceProbe confirmed = DeviceProbe.parse(READING);
        // Without a range, a passed canary adds only "实测确认" and a failed one adds "实测未能突破".
        confirmed.applyCanary("{\"probe_ok\":true}");
        assertEquals("Adreno 740 · 单缓冲 128 MiB（分块） · 实测确认", confirmed.describe());

        DeviceProbe notBroken = DeviceProbe.parse(READING);
        notBroken.applyCanary("{\"probe_ok\":false}");
        assertEquals("Adreno 740 · 单缓冲 128 MiB（分块） · 实测未能突破", notBroken.describe());

        DeviceProbe ignored = DeviceProbe.parse(READING);
        // Without probe_ok the canary does not count as run, whatever range it carries.
        ignored.applyCanary("{\"effective_range\":" + 2 * MIB_128 + "}");
        assertFalse(ignored.canaryRan);
    }

    @Test
    public void pixelLimits() throws Exception {
        assertEquals(8947848L, DeviceProbe.parse(READING).maxPixelsByBinding());
        // A zero storage range imposes no binding limit, so the result is Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, DeviceProbe.parse("{\"max_storage_buffer_range\":0}").maxPixelsByBinding());
        assertEquals(69793218L, DeviceProbe.maxPixelsByMemory(8589934592L));
        // Zero memory falls back to HARD_PIXEL_CAP, while 1 GiB (1L << 30) allows no pixels at
        // all.
        assertEquals(DeviceProbe.HARD_PIXEL_CAP, DeviceProbe.maxPixelsByMemory(0));
        assertEquals(0L, DeviceProbe.maxPixelsByMemory(1L << 30));

        // budget_px carries the given argument (42) as is, while range and gpu come from the
        // reading.
        JSONObject report = DeviceProbe.parse(READING).reportJson("1.0", 1, "15", 35, "b", "m", "h", 42L);
        assertEquals(MIB_128, report.getLong("range"));
        assertEquals(42L, report.getLong("budget_px"));
        assertEquals("Adreno 740", report.getString("gpu"));
    }
}
