/*
 * Sends the device capability JSON to a report endpoint. It skips the send when there was a
 * success within the past week or an attempt within the past hour, and keeps all state in the
 * "seldetix" preferences. submit checks the probe, the user switch and both timestamps on the
 * caller's thread, records the attempt time, then builds the report. A new thread posts it and
 * writes the success time and a status string back; lastAnswer reads that string.
 */
package app.seldetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 设备能力上报：把 GPU 探测结果（{@link DeviceProbe#reportJson}）POST 到上报端点。
 * 成功（200）后一周内不再发；每次尝试后一小时内不再试。用户开关默认开，关掉则不发。
 */
final class DeviceReport {
    private static final String ENDPOINT = "https://report.upload-host.example/report";
    /**
     * One week in milliseconds: 604800000.
     */
    private static final long INTERVAL_MS = 7L * 24 * 3600 * 1000;
    private static final long RETRY_MS = 3600000L;
    private static final String PREFS = "seldetix";
    private static final String KEY_SEEN  = "driver_report_seen";      // 最近一次尝试的结果文本
    private static final String KEY_LAST  = "driver_report_last";      // 上次成功（200）时刻
    private static final String KEY_TRY   = "driver_report_try";       // 上次尝试时刻
    private static final String KEY_ENABLED = "driver_report_enabled"; // 用户开关（默认开）
    private static final int TIMEOUT_MS = 8000;

    private DeviceReport() {}

    /**
     * Defaults to true when the switch was never set.
     */
    static boolean enabled(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
    }

    static void setEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, on).apply();
    }

    /** 最近一次尝试的结果，"" = 从未尝试。 */
    static String lastAnswer(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SEEN, "");
    }

    /**
     * 尽力上报：探测无效、开关关闭、一周内已成功或一小时内已试过则不发；否则在后台线程 POST。
     *
     * @param probe        探测结果（valid 才发）
     * @param budgetPixels 本次像素预算，进上报的 budget_px
     */
    static void submit(Context ctx, DeviceProbe probe, long budgetPixels) {
        if (probe == null || !probe.valid) return;
        Context app = ctx.getApplicationContext();
        if (!enabled(app)) return;   // 用户关闭 = 不发
        SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Both timestamps default to 0, so a first call passes these checks.
        if (now - p.getLong(KEY_LAST, 0) < INTERVAL_MS) return;   // 一周内已成功过
        if (now - p.getLong(KEY_TRY, 0) < RETRY_MS) return;       // 一小时内只试一次
        // Recorded before posting, so an upload that fails or never finishes still waits an hour
        // before the next try.
        p.edit().putLong(KEY_TRY, now).apply();                   // 先记尝试时刻
        // The report is built on the caller's thread; the worker thread only sends it.
        JSONObject report = probe.reportJson(
            UpdateCheck.versionName(app), UpdateCheck.versionCode(app),
            Build.VERSION.RELEASE == null ? "?" : Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            Build.MANUFACTURER == null ? "?" : Build.MANUFACTURER,
            Build.MODEL == null ? "?" : Build.MODEL,
            Build.DEVICE != null ? Build.DEVICE : "?",
            budgetPixels);
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] body = report.toString().getBytes("UTF-8");
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
                int code = c.getResponseCode();
                // Any other status, including other 2xx codes, leaves KEY_LAST unchanged and so
                // allows a retry after an hour.
                if (code == 200) p.edit().putLong(KEY_LAST, now).apply();   // 只有 200 才算成功
                // Written for every HTTP response, while an exception writes a "失败" entry with the
                // exception's class name instead.
                p.edit().putString(KEY_SEEN, code + " · " + (code == 200 ? "已上报" : "未上报")).apply();
                // The status and report also go into the DebugSink ring, so they appear in later
                // debug reports.
                try { DebugSink.text("driver-report", code + "\n" + report); } catch (Throwable ignored) {}
            } catch (Throwable e) {
                p.edit().putString(KEY_SEEN, "失败 · " + e.getClass().getSimpleName()).apply();
                try { DebugSink.text("driver-report", "failed: " + e + "\n" + report); } catch (Throwable ignored) {}
            } finally {
                // Runs on both the success and the failure path.
                if (c != null) c.disconnect();
            }
        }, "driver-report").start();
    }
}
