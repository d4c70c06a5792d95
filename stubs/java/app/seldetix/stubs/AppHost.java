package app.seldetix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.seldetix.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, standing in for the phone: starts StubServer, creates MainActivity under
 * Robolectric and prints its screen after each command read from standard input. A button's or
 * check box's text taps it, a number N taps the open dialog's N-th button, "pick FILE" answers the
 * open-document request with that file, an empty line waits and prints again; end of input quits.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final Set<File> shownUploads = new HashSet<>();
    private int shownToasts;

    @Test
    public void run() throws Exception {
        File uploads = new File("target/uploads");
        StubServer server = new StubServer(new File("stubs/www"), uploads);
        showUploads(uploads, false);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        print(activity, uploads);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            System.out.println("> " + line);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (line.matches("\\d+") && dialog != null && dialog.isShowing()) {
                List<View> buttons = views(dialog.getWindow().getDecorView(), new ArrayList<>());
                buttons.removeIf(v -> !(v instanceof Button) || v.getVisibility() != View.VISIBLE);
                buttons.get(Integer.parseInt(line) - 1).performClick();
            } else if (line.startsWith("pick ")) {
                Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
                Intent answer = new Intent().setData(Uri.fromFile(new File(line.substring(5).trim()).getAbsoluteFile()));
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
            } else if (!line.isEmpty()) {
                for (View v : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
                    if (v instanceof Button && ((Button) v).getText().toString().startsWith(line)) {
                        v.performClick();
                        break;
                    }
                }
            }
            settle();
            print(activity, uploads);
        }
        server.stop();
    }

    /** Runs the main looper for a few seconds, so that background threads' posts land. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<View> views(View v, List<View> into) {
        into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    private static void printViews(View root) {
        for (View v : views(root, new ArrayList<>())) {
            if (!(v instanceof TextView) || v.getVisibility() != View.VISIBLE) continue;
            String text = ((TextView) v).getText().toString();
            if (v instanceof CheckBox) System.out.println((((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + text);
            else if (v instanceof Button) System.out.println("[button] " + text);
            else if (!text.isEmpty()) System.out.println(text);
        }
    }

    private void print(Activity activity, File uploads) throws Exception {
        System.out.println("== screen ==");
        printViews(activity.findViewById(android.R.id.content));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            printViews(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() > shownToasts) {
            shownToasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("intent: " + i.getAction() + " " + i.getDataString() + " " + i.getType());
        }
        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        if (clip != null) System.out.println("clipboard: " + clip.getItemAt(0).getText());
        showUploads(uploads, true);
        System.out.println();
    }

    /** Prints each upload the stub server received that was not shown yet. */
    private void showUploads(File f, boolean print) throws Exception {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) showUploads(c, print);
        } else if (f.getName().endsWith(".txt") && shownUploads.add(f) && print) {
            System.out.println("upload: " + f.getPath());
            System.out.println(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
    }
}
