/*
 * Collects diagnostic events in a size-capped in-memory ring and uploads text reports by HTTP
 * POST. text and textNow both feed remember, which stamps, truncates and appends each event under
 * LOCK. report builds a body from a header, REF, the ring and optional details, then hands it to
 * send, which caps the body at MAX_BYTES and posts it. A failed send overwrites a single pending
 * JSON line through stash. init sets PENDING_FILE, which stash needs, and starts retryPending on a
 * background thread; the stashes counter keeps that retry from deleting a file rewritten by a
 * newer failure.
 */
package app.seldetix;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Debug 上报 SDK（精简版）。
 *
 * 用法：
 *  - text(tag,msg)   → 不发网络：事件记进内存 ring，随报告一起带过去（vk-log 直接丢弃）
 *  - report(tag,head,details) → 真正上报一份 = 事件 ring + details，一次投递
 *  - send(tag,body)  → 直接上报任意文本
 *
 * 投递：POST 到 sink；失败【同步落盘】进 pending 文件，下次 init 时在后台重发。
 * 每次启动一个 REF（SL-YYMMDD-XXXX），随每份上报一起发出。
 */
public final class DebugSink {

    // 上传点
    private static final String CLOUD = "https://sink.upload-host.example/upload";
    // 本地调试上传点（当前未使用）
    private static final String LOCAL = "http://127.0.0.1:8770/upload";
    private static final boolean LOCAL_ALSO = false;

    /**
     * Counted in Java chars, not encoded bytes.
     */
    private static final int RING_BYTES = 96 * 1024;   // 最近事件上限（字符数），超了丢最老
    private static final int MAX_LINE   = 4096;        // 单事件截断，防一条日志撑爆报告
    private static final int MAX_BYTES  = 256 * 1024;  // 单份报告上限（UTF-8 字节），超了截断尾部

    // vk-log 开关（关闭）
    private static final boolean VK_LOG = false;

    /**
     * Read and written only under LOCK, and null until init, so failures before init are not kept.
     */
    private static File PENDING_FILE;                   // init 时定到内部文件；未 init → 跳过 stash

    /** 本次 App 启动的分组 ID（SL-YYMMDD-XXXX），随每份上报发出。 */
    public static final String REF = makeRef();

    private static final Object LOCK = new Object();
    private static final ArrayDeque<String> RING = new ArrayDeque<>();
    /**
     * Running total of the lengths of all lines in RING, updated on every add and removal.
     */
    private static int ringChars = 0;
    private static int stashes = 0;                     // stash 次数：retryPending 据此知道文件是否已换成更新的报告

    private DebugSink() {}

    /** 定下 pending 文件路径、删掉旧的队列日志；若有上次未送出的报告，则在后台线程重发。 */
    public static void init(Context ctx) {
        if (ctx == null) return;
        File p;
        synchronized (LOCK) {
            // The first init fixes the path and later calls keep it.
            if (PENDING_FILE == null) PENDING_FILE = new File(ctx.getFilesDir(), "sink-pending.txt");
            new File(ctx.getFilesDir(), "sink-queue.log").delete();   // 旧队列日志清掉
            p = PENDING_FILE;
        }
        // For a file that does not exist, File.length gives 0, so the event shows pending=0.
        text("ds-init", "ring=" + RING_BYTES + "B pending=" + (p == null ? -1 : p.length()));
        if (p != null && p.exists()) {
            File pp = p;
            // The retry runs off the calling thread because post can block up to its connect and
            // read timeouts.
            new Thread(() -> retryPending(pp), "SeldeTix-sink-retry").start();
        }
    }

    /**
     * 记一条事件到内存 ring（随报告带过去）。**不发网络、不打 logcat**。
     * tag 为 "vk-log" 的事件直接丢弃，不入 ring。
     */
    public static void text(String tag, String msg) {
        remember(tag, msg);
    }

    /** 同 {@link #text}：记一条事件到内存 ring（不发网络、不调 logcat）。 */
    public static void textNow(String tag, String msg) {
        remember(tag, msg);
    }

    /** 加进内存 ring（总量 RING_BYTES + 单行 MAX_LINE 上限，头进尾出）。 */
    private static void remember(String tag, String msg) {
        if (msg == null) return;
        if ("vk-log".equals(tag)) return;   // vk-log 不进 ring
        // Each line looks like "01:02:03.004 tag | message", and the message is cut to MAX_LINE
        // chars.
        String line = stamp() + " " + tag + " | " + clamp(msg, MAX_LINE);
        synchronized (LOCK) {
            RING.addLast(line);
            ringChars += line.length();
            // 超出 RING_BYTES 丢最老，但至少保留 8 条
            while (RING.size() > 8 && ringChars > RING_BYTES) {
                ringChars -= RING.removeFirst().length();
            }
        }
    }

    /** 当前事件 ring 原文（不清），每条一行。 */
    public static String ring() {
        synchronized (LOCK) {
            // The capacity covers the total text plus some of the newlines, and the builder grows
            // as needed.
            StringBuilder sb = new StringBuilder(ringChars + 16);
            for (String line : RING) sb.append(line).append('\n');
            return sb.toString();
        }
    }

    /** 事件 ring 条数（不清）。 */
    public static int ringSize() { synchronized (LOCK) { return RING.size(); } }

    /**
     * 直接发送一份纯文本（tag + 文件名 text.txt），不拼 ring；超过 MAX_BYTES 截断。
     * 失败暂存 pending 待下次启动重发。
     * **返回值 = 这次发送是否成功（2xx）**。
     */
    public static boolean send(String tag, String body) {
        if (body == null) return false;
        // The body is truncated before stashing, so a retry sends the same text.
        String b = clampBytes(body, MAX_BYTES);
        boolean ok = post(CLOUD, tag, "text.txt", b, "text/plain", REF);
        // Only failed posts are stashed, and the caller learns the outcome from the return value.
        if (!ok) stash(tag, b);
        return ok;
    }

    /**
     * 一份完整的 Debug 上报 = head + ref + 事件 ring + details，一次投递。
     * **返回值 = 这次发送是否成功（2xx）**。
     */
    public static boolean report(String tag, String head, String details) {
        StringBuilder sb = new StringBuilder();
        if (head != null) sb.append(head);                                                // e.g. "=== crash ===\nsig=...\n"
        sb.append("ref=").append(REF).append('\n');
        // ring() copies without clearing, so the same events appear again in later reports.
        sb.append("--- recent steps ---\n").append(ring());
        if (details != null && !details.isEmpty()) {
            // Makes sure the details header starts on its own line.
            if (!details.endsWith("\n")) sb.append('\n');
            sb.append("--- details ---\n").append(details);
        }
        return send(tag, sb.toString());   // send 内部：失败 → stash pending → 下次启动 retryPending 重发
    }

    /** 二进制上报：当前不做任何事。 */
    public static void bytes(String tag, String name, byte[] data, String contentType) {}

    /** 投递失败的上报暂存到 PENDING_FILE（覆盖写一行 json，同步落盘），下次启动由 retryPending 重发。 */
    private static void stash(String tag, String body) {
        synchronized (LOCK) {
            if (PENDING_FILE == null) return;   // 未 init → 丢
            // Counted before the write, so a running retry sees a change even if the write then
            // fails.
            stashes++;
            try {
                JSONObject q = new JSONObject();
                q.put("t", System.currentTimeMillis()); q.put("g", tag); q.put("r", REF); q.put("b", body);
                // Overwriting means an earlier unsent report is replaced by this one.
                FileOutputStream fos = new FileOutputStream(PENDING_FILE, false);   // 覆盖写：只留最新一份
                try { fos.write((q.toString() + "\n").getBytes(StandardCharsets.UTF_8)); }
                finally { fos.close(); }   // 同步落盘：崩前的报告不丢
            } catch (Throwable t) { /* 磁盘满/序列化失败就放弃 */ }
        }
    }

    /** 后台重发 PENDING 里最后一条非空记录；文件为空则删掉，发送成功也删掉（其间 stash 了更新的报告则留下），失败则原样留到下次启动。 */
    private static void retryPending(File file) {
        try {
            int seen;
            // The counter is read before the file so that a stash during the upload can be
            // detected.
            synchronized (LOCK) { seen = stashes; }
            String last = null;
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                // Keeps the last non-empty line; stash writes only one line per file.
                for (String ln; (ln = r.readLine()) != null; ) if (!ln.isEmpty()) last = ln;
            }
            if (last == null) {
                file.delete();
                return;
            }
            JSONObject q = new JSONObject(last);
            if (post(CLOUD, q.optString("g", "retry"), "text.txt",
                    q.optString("b", ""), "text/plain", q.optString("r", REF))) {
                // The check and the delete share LOCK with stash, so a newer report written during
                // the post is kept for the next start.
                synchronized (LOCK) { if (stashes == seen) file.delete(); }
            }
        } catch (Throwable ignored) { }
    }

    // ===== 内部工具 =====

    /** POST 一份文本到 url（tag/name 作查询参数，ref 放 x-ref 头）；返回是否 2xx。 */
    private static boolean post(String url, String tag, String filename, String body, String ct, String ref) {
        try {
            // Tag and file name are URL-encoded as query parameters.
            HttpURLConnection c = (HttpURLConnection) new URL(url + "?tag=" + URLEncoder.encode(tag, "UTF-8")
                + "&name=" + URLEncoder.encode(filename, "UTF-8")).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(2000);
            c.setReadTimeout(8000);
            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length lets the connection stream the body with a known Content-Length
            // instead of buffering it.
            c.setFixedLengthStreamingMode(payload.length);   // 定长流式发送
            c.setRequestProperty("Content-Type", ct);
            c.setRequestProperty("x-ref", ref);
            try (OutputStream os = c.getOutputStream()) { os.write(payload); }
            // Any exception, such as a timeout or no network, lands in the catch and yields false.
            int code = c.getResponseCode();
            c.disconnect();
            return code >= 200 && code < 300;
        } catch (Throwable ignored) {
            // 失败（断网/超时）由调用方决定是否暂存 pending
            return false;
        }
    }

    private static String stamp() {
        // Fields come from the epoch milliseconds by division and modulo, so ms 3723004 gives
        // "01:02:03.004".
        long ms = System.currentTimeMillis();
        // UTC 时刻（由毫秒时间戳直接换算）
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
            (ms / 3600000) % 24, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
    }

    private static String clamp(String s, int max) {
        // The added ellipsis makes a truncated result max+1 chars long.
        return s.length() > max ? s.substring(0, max) + "…" : s;
    }

    private static String clampBytes(String s, int maxBytes) {
        // Fast path when the whole text already fits.
        if (s.getBytes(StandardCharsets.UTF_8).length <= maxBytes) return s;
        String marker = "\n[truncated]";
        // The marker is 12 ASCII bytes, so with MAX_BYTES the text budget is 262144 − 12 = 262132
        // bytes.
        int budget = maxBytes - marker.getBytes(StandardCharsets.UTF_8).length;
        // n starts at budget/3, 87377 chars here, because each char encodes to at most 3 UTF-8
        // bytes; halving is the fallback while the prefix is still too large.
        int n;
        // 从 budget/3 个字符起（每个 char 至多 3 字节），超预算就减半
        for (n = budget / 3; n > 0
                && s.substring(0, Math.min(n, s.length())).getBytes(StandardCharsets.UTF_8).length > budget; n /= 2) {}
        // Math.min covers an n above the text length, and n = 0 leaves only the marker.
        return s.substring(0, Math.min(n, s.length())) + marker;
    }

    /** 构造本次启动的 ref：SL-yyMMdd-随机 4 位十六进制。 */
    private static String makeRef() {
        // Date.getYear counts from 1900 and getMonth from 0, hence the %100 and the +1; the suffix
        // is four hex digits from 0000 to FFFF.
        Date now = new Date();
        return String.format(Locale.US, "SL-%02d%02d%02d-%04X",
            now.getYear() % 100, now.getMonth() + 1, now.getDate(), new Random().nextInt(0x10000));
    }
}
