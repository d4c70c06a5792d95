/*
 * Keeps a bounded in-memory list of recent steps and saves it to a private SharedPreferences
 * entry, so a later process can read what happened before the previous one ended. mark and markNow
 * both go through record. record appends a line under LOCK, trims the list to CAP and writes the
 * whole list via flush, unless a normal step arrives within FLUSH_MS of the last write. previous
 * and last read the saved text, snapshot prefers the live list, and clear empties both.
 */
package app.seldetix;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * 崩溃轨迹：在内存 Deque 里维护最近 64 步操作，并用 {@code commit()} 同步写进 SharedPreferences，
 * 重启后再捞出来 → 知道上一次进程结束前做了什么。
 *
 * 普通步骤按 FLUSH_MS 限频落盘（期间只更新内存）；{@link #markNow} 每次都落盘。
 */
final class CrashTrail {
    private static final String FILE = "trail";
    private static final String KEY = "ring";
    /**
     * CAP bounds both the deque and every saved write, so the 65th step drops the oldest one.
     */
    private static final int CAP = 64;
    /** 限频：普通步骤至多每这么久才真正落盘一次；markNow 永不节流。 */
    private static final long FLUSH_MS = 100L;

    /**
     * LOCK guards RING and lastFlush together, so appending, trimming, the throttle check and the
     * write act as one step.
     */
    private static final Object LOCK = new Object();
    private static final ArrayDeque<String> RING = new ArrayDeque<>();
    /** 上次落盘的 uptimeMillis。 */
    private static long lastFlush = 0L;

    private CrashTrail() {}

    /** 记一步（普通）：写内存 + 限频落盘。高频路径首选这个，避免频繁刷盘卡界面。 */
    static void mark(Context ctx, String step) { record(ctx, step, false); }

    /** 记一步并【必定】落盘：若此刻崩就得留下的关键节点用它。 */
    static void markNow(Context ctx, String step) { record(ctx, step, true); }

    private static void record(Context ctx, String step, boolean flush) {
        if (ctx == null || step == null) return;
        if (ctx.getApplicationContext() != null) ctx = ctx.getApplicationContext();
        // Whole seconds since boot: elapsedRealtime 75400 ms gives a line such as "75s main open".
        long sec = SystemClock.elapsedRealtime() / 1000L;  // 开机以来的单调秒
        String line = sec + "s " + Thread.currentThread().getName() + " " + step;
        synchronized (LOCK) {
            RING.addLast(line);
            while (RING.size() > CAP) RING.removeFirst();
            long now = SystemClock.uptimeMillis();
            // With lastFlush at 1000, a normal step at uptime 1050 only updates memory and a step
            // at 1100 writes. A skipped step still reaches disk with the next write.
            if (!flush && now - lastFlush < FLUSH_MS) return;   // 限频窗口内：只更新内存
            lastFlush = now;
            // flush runs while LOCK is held, so other threads calling mark wait for the
            // synchronous commit.
            flush(ctx);
        }
    }

    private static void flush(Context ctx) {
        // The whole ring replaces the stored value on each write, and any exception is swallowed
        // so recording never throws into the caller.
        try {
            StringBuilder sb = new StringBuilder(RING.size() * 56);
            for (String s : RING) sb.append(s).append('\n');
            // commit()= 同步写盘，返回即落盘
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, sb.toString()).commit();
        } catch (Throwable ignore) {}
    }

    /** 上一次进程写下的轨迹（新进程启动时读＝崩之前的最后动作；跨重启持久）。 */
    static String previous(Context ctx) {
        if (ctx == null) return "";
        // Returns "" when nothing was saved or reading fails.
        try { return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, ""); }
        catch (Throwable e) { return ""; }
    }

    /** 已落盘轨迹的最后一条（整行，含 "12s thread " 前缀）。 */
    static String last(Context ctx) {
        String prev = previous(ctx);
        if (prev.isEmpty()) return "";
        int e = prev.length();
        while (e > 0 && prev.charAt(e - 1) == '\n') e--;   // 跳过末尾换行，再定位最后一条
        // With a single line, b is -1, so the substring starts at 0.
        int b = prev.lastIndexOf('\n', e - 1);
        return prev.substring(b + 1, e);
    }

    /** 当前进程这一轮的实时轨迹；本轮尚未记录时退回已落盘的轨迹。 */
    static String snapshot(Context ctx) {
        synchronized (LOCK) {
            // A non-empty ring can hold steps that throttling has not yet written to disk.
            if (!RING.isEmpty()) {
                StringBuilder sb = new StringBuilder(RING.size() * 56);
                for (String s : RING) sb.append(s).append('\n');
                return sb.toString();
            }
        }
        // The disk read happens outside LOCK.
        return previous(ctx);   // 启动后尚未记录时退回旧记录
    }

    /** 清空轨迹（内存 + 磁盘）。 */
    static void clear(Context ctx) {
        if (ctx == null) return;
        synchronized (LOCK) {
            RING.clear();
            // A zeroed lastFlush lets the next normal step write at once.
            lastFlush = 0L;
        }
        try { ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove(KEY).commit(); }
        catch (Throwable ig) {}
    }
}
