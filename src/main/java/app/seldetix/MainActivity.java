package app.seldetix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.seldetix.engine.SeldeTixEngine;

import java.util.function.IntConsumer;

/** 主界面：状态文字 + 导入/导出/检查更新 + 设备信息上报开关；启动时加载引擎并探测设备。 */
public class MainActivity extends Activity {
    TextView statusText;
    SeldeTixEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        statusText = new TextView(this);
        root.addView(statusText);
        addButton(root, "检查更新").setOnClickListener(v -> UpdateCheck.check(this, true));
        CheckBox report = new CheckBox(this);
        report.setChecked(DeviceReport.enabled(this));
        report.setText(reportLabel());
        report.setOnCheckedChangeListener((box, on) -> {
            DeviceReport.setEnabled(this, on);
            box.setText(reportLabel());
        });
        root.addView(report);
        setContentView(root);

        DebugSink.init(this);
        CrashTrail.markNow(this, "start");
        try {
            SeldeTixEngine.prepare(getApplicationInfo().nativeLibraryDir);
            engine = SeldeTixEngine.create(getFilesDir().getAbsolutePath());
            DeviceProbe probe = DeviceProbe.parse(engine.deviceProfile());
            probe.applyCanary(engine.probeCanary(System.currentTimeMillis()));
            statusText.setText(probe.describe());
            DeviceReport.submit(this, probe, probe.maxPixels());
        } catch (Throwable t) {
            statusText.setText(SpkError.format(String.valueOf(t)));
        }
        UpdateCheck.check(this, false);
    }

    private Button addButton(LinearLayout root, String text) {
        Button b = new Button(this);
        b.setText(text);
        root.addView(b);
        return b;
    }

    private String reportLabel() {
        String answer = DeviceReport.lastAnswer(this);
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
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(sheet).create();
        for (int i = 0; i < options.length; i++) {
            final int which = i;
            addButton(sheet, options[i]).setOnClickListener(v -> {
                dialog.dismiss();
                onPick.accept(which);
            });
        }
        TextView foot = new TextView(this);
        foot.setText(footer);
        sheet.addView(foot);
        if (onCancel != null) dialog.setOnCancelListener(d -> onCancel.run());
        dialog.show();
    }
}
