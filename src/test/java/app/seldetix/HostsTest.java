/*
 * Runs MainActivity against StubServer, which serves files from www by host folder and writes each
 * upload it receives as numbered files under uploads/host/path. The tests check the update sheet
 * and its toasts, the device-report switch, and DebugSink delivery. Every test gets a fresh server
 * and stops it afterwards. Some stop it midway to drive the failure paths. Background results are
 * awaited with Screen.await, which also runs the main looper so that posted callbacks land.
 */
package app.seldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import app.seldetix.stubs.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check, the device report and the debug sink against the stand-in hosts. */
@RunWith(RobolectricTestRunner.class)
public class HostsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File www;
    private File uploads;
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        www = tmp.newFolder("www");
        uploads = tmp.newFolder("uploads");
        server = new StubServer(www, uploads);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void announce(String json) throws Exception {
        // Writes latest.json into the update.example host folder. Rewriting it between taps
        // changes what the next check reads.
        new File(www, "update.example").mkdirs();
        Files.write(new File(www, "update.example/latest.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private String upload(String hostPath, int n, String ext) throws Exception {
        // n counts the uploads to one host path from 1. The tests read the .txt body and the .meta
        // record of each upload.
        return new String(Files.readAllBytes(new File(uploads, hostPath + "/" + n + ext).toPath()), StandardCharsets.UTF_8);
    }

    private static String toast() {
        // valueOf turns "no toast yet" (null) into the text "null", so the equals and startsWith
        // checks inside await never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerAnnouncementOpensTheSheet() throws Exception {
        String url = "https://downloads.example/SeldeTix-1.1.apk";
        // The announced version code 2 is above the installed code (the report posts app_code 1),
        // so the automatic check in onCreate opens the sheet on its own.
        announce("{\"latest_version_code\":2,\"latest_version_name\":\"1.1\",\"url\":\"" + url + "\",\"notes\":[\"更快\"]}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Tapping "复制链接" must copy the URL, close the sheet and toast "链接已复制".
        assertTrue(Screen.tap(sheet.getWindow().getDecorView(), "复制链接"));
        assertFalse(sheet.isShowing());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制", toast());

        Screen.tap(a, "检查更新");
        // The manual check opens a fresh sheet, so the wait is for any dialog other than the first
        // one.
        Screen.await(() -> ShadowDialog.getLatestDialog() != sheet);
        assertTrue(Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "去更新"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void manualCheckToastsItsOutcome() throws Exception {
        // An announced code equal to the installed one produces the "already latest" toast with
        // name and code. A truncated file produces E-2002, and a stopped server produces E-2001.
        announce("{\"latest_version_code\":1,\"latest_version_name\":\"1.0\"}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(a, "检查更新");
        Screen.await(() -> toast().equals("已是最新版本 1.0（1）"));

        announce("{\"latest_version_code\":");
        Screen.tap(a, "检查更新");
        Screen.await(() -> toast().startsWith("[E-2002] 更新公告格式错误"));

        server.stop();
        Screen.tap(a, "检查更新");
        Screen.await(() -> toast().startsWith("[E-2001] 检查更新失败"));
    }

    @Test
    public void deviceReportIsPostedOnceAndObeysTheSwitch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The switch is turned off before start, so the submit in onCreate posts nothing. After
        // the sleep the last answer is still empty.
        DeviceReport.setEnabled(c, false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(500);
        assertEquals("", DeviceReport.lastAnswer(c));

        // A CheckBox is a Button, so Screen.tap finds it. Its text is exactly "上报设备信息" because no
        // answer exists yet.
        Screen.tap(a, "上报设备信息");
        assertTrue(DeviceReport.enabled(c));
        DeviceProbe probe = DeviceProbe.parse(a.engine.deviceProfile());
        // Once enabled, a submit posts the probe's fields, the given pixel budget and the app
        // code, and stores "200 · 已上报" as the answer.
        DeviceReport.submit(a, probe, 1000L);
        Screen.await(() -> DeviceReport.lastAnswer(c).equals("200 · 已上报"));
        JSONObject posted = new JSONObject(upload("report.upload-host.example/report", 1, ".txt"));
        assertEquals("Stand-in GPU", posted.getString("gpu"));
        assertEquals(134217728L, posted.getLong("range"));
        assertEquals(1000L, posted.getLong("budget_px"));
        assertEquals(1, posted.getInt("app_code"));

        DeviceReport.submit(a, probe, 1000L);
        // The sleep replaces await here because the check is that the upload folder holds two
        // entries after a repeat submit.
        Thread.sleep(500);
        assertEquals(2, new File(uploads, "report.upload-host.example/report").list().length);
    }

    @Test
    public void debugReportIsDeliveredOrStashedForTheNextInit() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        DebugSink.init(c);
        int events = DebugSink.ringSize();
        // A "vk-log" text leaves the ring size unchanged, while the "import" step that follows
        // shows up under recent steps in the report.
        DebugSink.text("vk-log", "dropped");
        assertEquals(events, DebugSink.ringSize());
        DebugSink.text("import", "4x3");
        // report returns true once delivered. The body is the header, a ref line, recent steps and
        // then details, and the .meta file records the ref header and the query.
        assertTrue(DebugSink.report("crash", "=== crash ===\n", "stack"));
        String sink = "sink.upload-host.example/upload";
        String body = upload(sink, 1, ".txt");
        assertTrue(body, body.startsWith("=== crash ===\nref=" + DebugSink.REF + "\n--- recent steps ---\n"));
        assertTrue(body, body.contains(" import | 4x3\n") && body.endsWith("--- details ---\nstack"));
        assertEquals("x-ref=" + DebugSink.REF + "\nquery=tag=crash&name=text.txt\n", upload(sink, 1, ".meta"));

        server.stop();
        // With the server down, send returns false. After a restart, the next init delivers that
        // body as upload 2.
        assertFalse(DebugSink.send("late", "after the crash"));
        server = new StubServer(www, uploads);
        DebugSink.init(c);
        Screen.await(() -> new File(uploads, sink + "/2.txt").exists());
        assertEquals("after the crash", upload(sink, 2, ".txt"));
    }
}
