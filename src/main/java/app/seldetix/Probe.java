/*
 * Best-effort diagnostic helpers. Each logging call forwards to DebugSink or CrashTrail under a
 * prefixed tag and swallows any Throwable, so probing never disturbs the caller. The formatters
 * turn byte counts, a multiplier array and the engine's memory report into short strings.
 */
package app.seldetix;

import android.content.Context;

import app.seldetix.engine.SeldeTixEngine;

import java.util.Arrays;
import java.util.Locale;

final class Probe {
    private Probe() {}

    static void log(String tag, String message) {
        try { DebugSink.text("probe-" + tag, message); } catch (Throwable ignored) {}
    }

    static void now(String tag, String message) {
        try { DebugSink.textNow("probe-" + tag, message); } catch (Throwable ignored) {}
    }

    static void step(Context c, String label) {
        try { CrashTrail.markNow(c, "probe:" + label); } catch (Throwable ignored) {}
    }

    static String mb(long bytes) {
        // Divides by 1024 twice, so 1572864 bytes prints as "1.5MB". Locale.US keeps the decimal
        // separator a dot on every device.
        return String.format(Locale.US, "%.1fMB", bytes / 1024.0 / 1024.0);
    }

    static String mul(float[] m) {
        // A null array is reported as "as-shot". Arrays shorter than four fall back to
        // Arrays.toString, so indexing m[3] can't overflow.
        if (m == null) return "as-shot";
        if (m.length < 4) return Arrays.toString(m);
        return String.format(Locale.US, "%.4f/%.4f/%.4f/%.4f",
                m[0], m[1], m[2], m[3]);
    }

    static String pool(SeldeTixEngine e) {
        try { return e == null ? "no-engine" : e.memoryReport(); }
        catch (Throwable t) { return "report-failed:" + t; }
    }
}
