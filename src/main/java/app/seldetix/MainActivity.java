/*
 * Builds the main screen in code (a status line, import, export and update-check buttons, and a
 * device-report check box), then at start loads the engine, builds a DeviceProbe from its device
 * profile and canary result, shows the probe's description and submits a device report. Import
 * decodes the picked image into a direct buffer of ARGB ints and opens an engine session on it.
 * Export hands that session to a background thread that writes a file, while an ExportTicker on
 * the main looper refreshes the status until the thread posts its result. The session field is the
 * state shared by the two paths. Every failure reaches the status line through SpkError.format.
 */
package app.seldetix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.seldetix.engine.SeldeTixEngine;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;

/** 主界面：状态文字 + 导入/导出/检查更新 + 设备信息上报开关；启动时加载引擎并探测设备。 */
public class MainActivity extends Activity {
    /**
     * Ties the open-document result back to onActivityResult, which ignores any other request
     * code.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Package-private rather than private because the tests read the status text and the engine
     * directly.
     */
    TextView statusText;
    SeldeTixEngine engine;
    /**
     * Null until the first successful import. Each later import closes it before replacing it.
     */
    private SeldeTixEngine.Session session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        statusText = new TextView(this);
        root.addView(statusText);
        addButton(root, "导入").setOnClickListener(v -> {
            Probe.step(this, "import");
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_IMAGE);
        });
        addButton(root, "导出").setOnClickListener(v -> export());
        addButton(root, "检查更新").setOnClickListener(v -> UpdateCheck.check(this, true));
        CheckBox report = new CheckBox(this);
        report.setChecked(DeviceReport.enabled(this));
        report.setText(reportLabel());
        // The label is rebuilt on each toggle because it carries DeviceReport's last answer next
        // to the switch text.
        report.setOnCheckedChangeListener((box, on) -> {
            DeviceReport.setEnabled(this, on);
            box.setText(reportLabel());
        });
        root.addView(report);
        setContentView(root);

        DebugSink.init(this);
        // Runs before the engine loads. The crash trail test shows that markNow persists its step
        // at once, so the "start" mark is stored even if native loading fails.
        CrashTrail.markNow(this, "start");
        // Catches Throwable, not only Exception, so errors raised while loading the library or
        // creating the engine also become a coded status line instead of ending onCreate. In that
        // case engine stays null.
        try {
            SeldeTixEngine.prepare(getApplicationInfo().nativeLibraryDir);
            engine = SeldeTixEngine.create(getFilesDir().getAbsolutePath());
            DeviceProbe probe = DeviceProbe.parse(engine.deviceProfile());
            probe.applyCanary(engine.probeCanary(System.currentTimeMillis()));
            statusText.setText(probe.describe());
            // The pixel budget sent with the report is the probe's own maxPixels().
            DeviceReport.submit(this, probe, probe.maxPixels());
        } catch (Throwable t) {
            statusText.setText(SpkError.format(String.valueOf(t)));
        }
        // The automatic check passes false. The button passes true, and the tests show that path
        // toasting every outcome.
        UpdateCheck.check(this, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, picks with no data and other request codes are ignored without touching
        // the status line.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) return;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            int w = bmp.getWidth(), h = bmp.getHeight();
            // For a 2×2 picture this gives 4 ints and a 16-byte direct buffer. getPixels packs the
            // rows with a stride equal to the width.
            int[] argb = new int[w * h];
            bmp.getPixels(argb, 0, w, 0, 0, w, h);
            ByteBuffer pixels = ByteBuffer.allocateDirect(argb.length * 4);
            // The int view writes in the buffer's default big-endian order, so each pixel lands as
            // A, R, G, B bytes. Only the view's position moves, so pixels still starts at 0 when
            // it is handed to the engine.
            pixels.asIntBuffer().put(argb);
            // The earlier session is closed before the field is replaced, so only one imported
            // picture stays open.
            if (session != null) session.close();
            // The last argument is the row stride in pixels. It equals the width because the rows
            // were packed without padding.
            session = engine.openSession(pixels, w, h, w);
            Probe.log("import", w + "x" + h);
            statusText.setText("已导入 " + w + "×" + h);
        } catch (Throwable t) {
            statusText.setText(SpkError.format(String.valueOf(t)));
        }
    }

    /** 后台导出 JPEG 到应用的图片目录，期间 ExportTicker 每秒刷新状态。 */
    private void export() {
        Probe.step(this, "export");
        if (session == null) {
            statusText.setText("请先导入一张照片");
            return;
        }
        // Copied into a local so the worker exports the session that was current at the click,
        // whatever the field holds later.
        SeldeTixEngine.Session s = session;
        // The millisecond timestamp keeps each export's name distinct inside the app's own
        // Pictures folder.
        File out = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SeldeTix_" + System.currentTimeMillis() + ".jpg");
        Handler main = new Handler(Looper.getMainLooper());
        // Shared with the ticker, which keeps reposting itself only while this stays true.
        AtomicBoolean spinning = new AtomicBoolean(true);
        main.post(new ExportTicker(this, spinning, System.currentTimeMillis(), "JPEG", new AtomicLong(), main));
        new Thread(() -> {
            String result;
            try {
                int[] size = s.exportJpeg(out.getAbsolutePath(), 0, 0, "{}");
                // A null size counts as failure and yields a coded message that names the target
                // file.
                result = size == null ? SpkError.format("导出失败：" + out)
                        : "已导出 " + out + "（" + size[0] + "×" + size[1] + "）";
            } catch (Throwable t) {
                result = SpkError.format(String.valueOf(t));
            }
            String shown = result;
            // Stopping the ticker and writing the final text happen in one main-thread runnable.
            // Any tick that runs afterwards sees spinning as false and cannot overwrite the
            // result.
            main.post(() -> {
                spinning.set(false);
                statusText.setText(shown);
            });
        }, "export").start();
    }

    private Button addButton(LinearLayout root, String text) {
        Button b = new Button(this);
        b.setText(text);
        root.addView(b);
        return b;
    }

    private String reportLabel() {
        String answer = DeviceReport.lastAnswer(this);
        // With an answer of "200 · 已上报", for example, the label becomes "上报设备信息（200 · 已上报）". An
        // empty answer leaves the bare text.
        return "上报设备信息" + (answer.isEmpty() ? "" : "（" + answer + "）");
    }

    long availableMemoryBytes() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.availMem;
    }

    void showInAppToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /** 底部动作面板：标题、正文、每个选项一个按钮（点了回调序号并关闭），最后一行页脚。 */
    void showActionSheet(String title, String message, String[] options, IntConsumer onPick,
                         Runnable onCancel, String footer) {
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        TextView body = new TextView(this);
        body.setText(message);
        sheet.addView(body);
        // The dialog is created before the buttons so that each click listener can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(sheet).create();
        for (int i = 0; i < options.length; i++) {
            final int which = i;
            addButton(sheet, options[i]).setOnClickListener(v -> {
                // Dismisses first and then reports the index, so the sheet is already closed when
                // the callback runs. HostsTest checks that the sheet is no longer showing after a
                // tap.
                dialog.dismiss();
                onPick.accept(which);
            });
        }
        TextView foot = new TextView(this);
        foot.setText(footer);
        sheet.addView(foot);
        // Android calls a cancel listener only on cancel (back key or a tap outside), not on
        // dismiss(). Picking an option therefore never runs onCancel.
        if (onCancel != null) dialog.setOnCancelListener(d -> onCancel.run());
        dialog.show();
    }
}
