/*
 * Checks for a newer app version and offers it to the user. check throttles automatic runs using a
 * stored timestamp, then fetches on a background thread, parses the result into an Announcement
 * and compares its version code with the installed one. Results, errors and the action sheet are
 * posted back to the main thread. The stored seen code keeps automatic checks from offering the
 * same version again once the user has answered its sheet.
 */
package app.seldetix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lightweight update notice.  Fetches a small static JSON announcement in
 * the background, at most once every 30 minutes unless checked manually,
 * and, when a newer version exists, shows an action sheet with an "update"
 * button that opens the download page in the browser.
 *
 * <p>
 * The fetch tries a list of endpoints in order, so a host that is
 * unreachable or blocked falls through to the next instead of silently
 * failing.
 * </p>
 *
 * <p>
 * Every non-OK response code or socket failure is swallowed silently when
 * checking automatically; a manual check reports a toast with an error code.
 * </p>
 */
final class UpdateCheck {

    /**
     * Private preferences file that holds both the last-check timestamp and the last version code
     * the user answered.
     */
    private static final String PREFS = "update";
    private static final String KEY_CHECKED_AT = "checked_at";
    private static final String KEY_SEEN_CODE = "seen_code";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long MIN_INTERVAL_MS = 30L * 60L * 1000L;

    /** Tried in order; the first non-empty HTTP 200 body wins. */
    private static final String[] ENDPOINTS = {
            "https://update.example/latest.json",
            "https://cdn.jsdelivr.net/gh/example-dev/SeldeTix-Android@master/update.json",
            "https://raw.githubusercontent.com/example-dev/SeldeTix-Android/master/update.json"
    };

    /** Shown in the card so the user can find the mirror page. */
    private static final String ADDRESS_LINE = "下载地址  downloads.example/download";

    private UpdateCheck() {
    }

    /**
     * With manual false the call is throttled and stays silent unless there is an unseen newer
     * version. With manual true it always fetches and reports every outcome as an in-app toast.
     */
    static void check(Activity activity, boolean manual) {
        final SharedPreferences prefs =
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!manual) {
            long last = prefs.getLong(KEY_CHECKED_AT, 0L);
            if (System.currentTimeMillis() - last < MIN_INTERVAL_MS) {
                return;
            }
        }

        // Network work runs off the main thread, which Android does not allow to do network I/O.
        // Each UI step is posted back with post.
        new Thread(() -> {
            String body = null;
            String lastErr = null;
            for (String url : ENDPOINTS) {
                try {
                    // A null or empty result moves on to the next endpoint, and so does an
                    // exception. Only a non-empty body stops the loop.
                    body = fetch(url);
                    if (body != null && !body.isEmpty()) {
                        break;
                    }
                } catch (Throwable t) {
                    lastErr = url + ": " + t;
                }
            }
            // Stored whatever the outcome, so a failed automatic check also waits the full
            // interval before the next attempt.
            prefs.edit().putLong(KEY_CHECKED_AT, System.currentTimeMillis()).apply();
            if (body == null) {
                if (manual) {
                    // lastErr stays null when no endpoint threw and each only returned a non-200
                    // code, so the generic message is used then.
                    final String msg = lastErr != null ? lastErr : "所有更新地址都不可用";
                    post(activity, () -> toast(activity,
                            "[E-2001] 检查更新失败（网络不可用或公告地址被拦截）\n" + msg));
                }
                return;
            }
            Announcement a;
            try {
                a = Announcement.parse(body);
            } catch (Throwable t) {
                if (manual) {
                    post(activity, () -> toast(activity,
                            "[E-2002] 更新公告格式错误：" + t.getMessage()));
                }
                return;
            }
            // parse returns null when the version code is missing or not positive. This is ignored
            // silently, even on a manual check.
            if (a == null) {
                return;
            }
            int cur = versionCode(activity);
            if (a.versionCode <= cur) {
                if (manual) {
                    post(activity, () -> toast(activity,
                            "已是最新版本 " + versionName(activity) + "（" + cur + "）"));
                }
                return;
            }
            // A newer version that the user has already answered is skipped on automatic checks. A
            // manual check still shows it.
            if (!manual && prefs.getInt(KEY_SEEN_CODE, 0) == a.versionCode) {
                return;
            }
            post(activity, () -> show(activity, a, prefs));
        }, "update-check").start();
    }

    private static void toast(Activity activity, String text) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showInAppToast(text);
        }
    }

    /**
     * Notes that start with the same prefix as ADDRESS_LINE are dropped, since that line is passed
     * to the sheet separately.
     */
    private static void show(Activity activity, Announcement a, SharedPreferences prefs) {
        StringBuilder body = new StringBuilder();
        for (String note : a.notes) {
            if (note != null && note.startsWith("下载地址")) {
                continue;
            }
            body.append("· ").append(note).append('\n');
        }
        if (body.length() > 0) {
            body.append('\n');
        }
        body.append("点「去更新」打开下载页（开源免费）");

        String[] options = {"去更新", "复制链接", "稍后"};
        // When the activity is not a MainActivity, nothing is shown and the seen code is not
        // recorded, so a later automatic check offers the version again.
        if (!(activity instanceof MainActivity)) {
            return;
        }
        ((MainActivity) activity).showActionSheet(
                "发现新版本 " + a.versionName,
                body.toString().trim(),
                options,
                which -> {
                    // Every choice records the version as seen. Here it is stored before the
                    // browser launch, so the version counts as seen even when no browser can open
                    // the link.
                    if (which == 0) {
                        prefs.edit().putInt(KEY_SEEN_CODE, a.versionCode).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a.url)));
                        } catch (ActivityNotFoundException e) {
                            toast(activity, "没有可用的浏览器：" + a.url);
                        }
                    } else if (which == 1) {
                        ClipboardManager cm =
                                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("SeldeTix", a.url));
                        toast(activity, "链接已复制");
                        prefs.edit().putInt(KEY_SEEN_CODE, a.versionCode).apply();
                    } else {
                        prefs.edit().putInt(KEY_SEEN_CODE, a.versionCode).apply();
                    }
                },
                null,
                ADDRESS_LINE);
    }

    /**
     * Returns null for any status other than 200. Connection or read failures throw to the caller.
     * Worst case per endpoint is about 3 s to connect plus 5 s per read.
     */
    private static String fetch(String endpoint) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        conn.setConnectTimeout(3_000);
        conn.setReadTimeout(5_000);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "SeldeTix-Android");
        try {
            if (conn.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = conn.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    // readLine strips line endings, so each line is given a '\n' again. The body
                    // therefore always ends with a newline when it has any lines.
                    sb.append(line).append('\n');
                }
                return sb.toString();
            }
        } finally {
            // Runs on every path, including the early non-200 return and exceptions.
            conn.disconnect();
        }
    }

    private static void post(Activity activity, Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static int versionCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode is only available from API 28. Casting it to int keeps the low 32
            // bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (Throwable t) {
            // On failure the installed code is treated as 0, so any positive announced code counts
            // as newer.
            return 0;
        }
    }

    static String versionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "?";
        }
    }

    /** Parsed announcement document. */
    static final class Announcement {
        final int versionCode;
        final String versionName;
        final String url;
        final String[] notes;

        private Announcement(int versionCode, String versionName,
                String url, String[] notes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.notes = notes;
        }

        static Announcement parse(String text) throws Exception {
            JSONObject o = new JSONObject(text);
            // A missing or non-numeric code yields 0, which makes parse return null instead of
            // throwing.
            int code = o.optInt("latest_version_code", 0);
            if (code <= 0) {
                return null;
            }
            // Falls back to the code as text, e.g. code 42 with no name gives "42".
            String name = o.optString("latest_version_name", String.valueOf(code));
            String url = o.optString("url",
                    "https://github.com/example-dev/SeldeTix-Android/releases/latest");
            JSONArray arr = o.optJSONArray("notes");
            // A missing "notes" array gives an empty array rather than null, so show can iterate
            // it without a check.
            String[] notes = new String[arr == null ? 0 : arr.length()];
            for (int i = 0; i < notes.length; i++) {
                notes[i] = arr.optString(i, "");
            }
            return new Announcement(code, name, url, notes);
        }
    }
}
