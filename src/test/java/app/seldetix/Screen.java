/*
 * tap walks the view tree depth-first and clicks the first button whose text matches exactly.
 * await checks a condition up to 100 times, sleeping 50 ms and running the main looper between
 * checks so background posts land, and fails with "timed out" after about five seconds.
 */
package app.seldetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.function.BooleanSupplier;

/** Test helpers: tap a button by its text, and wait for background threads' posts to land. */
final class Screen {
    private Screen() {}

    static void tap(Activity a, String text) {
        assertTrue("no button " + text, tap(a.findViewById(android.R.id.content), text));
    }

    static boolean tap(View v, String text) {
        // CheckBox extends Button, so check boxes are found and tapped by their text too.
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
            v.performClick();
            return true;
        }
        // The loop condition also checks the type, so leaf views end the search without a cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
