/*
 * Runnable that reschedules itself on the given Handler every second while spinning is true. Each
 * run writes the elapsed export seconds into the activity's status text, and each multiple of 5
 * seconds adds one memory line to DebugSink. Setting spinning to false ends the chain at the next
 * run.
 */
package app.seldetix;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** 导出进行中每秒刷新一次状态文字（已渲染秒数），每 5 秒记一次内存情况。 */
class ExportTicker implements Runnable {
    final MainActivity activity;
    final AtomicBoolean spinning;
    final long startMillis;
    final String tier;
    final AtomicLong lastMem;
    final Handler ticker;

    ExportTicker(MainActivity activity, AtomicBoolean spinning, long startMillis,
                 String tier, AtomicLong lastMem, Handler ticker) {
        this.activity = activity;
        this.spinning = spinning;
        this.startMillis = startMillis;
        this.tier = tier;
        this.lastMem = lastMem;
        this.ticker = ticker;
    }

    @Override
    public void run() {
        // Returning without posting again is what stops the ticker.
        if (!spinning.get()) return;
        long s = (System.currentTimeMillis() - startMillis) / 1000;
        activity.statusText.setText("导出中（" + tier + "）：渲染中 " + s + " 秒...");
        // getAndSet on lastMem makes sure a 5-second mark reached by two runs, for example when
        // delays drift, is logged only once.
        if (s % 5 == 0 && lastMem.getAndSet(s) != s) {
            try {
                DebugSink.textNow("export-mem", s + "s avail="
                    + (activity.availableMemoryBytes() >> 20) + "MiB "
                    + (activity.engine == null ? "no engine" : activity.engine.memoryReport()));
            } catch (Throwable ignored) { }
        }
        ticker.postDelayed(this, 1000);
    }
}
