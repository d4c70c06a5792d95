/*
 * Drives import, export and ExportTicker through the screen. A 2×2 PNG is picked through the
 * open-document request, exported, and the written file compared byte for byte. Export without an
 * import and an import of a missing file must each show their message, and the ticker is run
 * directly.
 */
package app.seldetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String status(MainActivity a) { return a.statusText.getText().toString(); }

    private static void pick(MainActivity a, File f) {
        Screen.tap(a, "导入");
        // Takes the request the tap started and answers it with RESULT_OK and a file URI.
        // receiveResult routes it back with the same request code, so onActivityResult accepts it.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test
    public void importedPictureIsExportedWithItsPixels() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File png = tmp.newFile("in.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Four opaque pixels in row order: red, green, blue, white.
            Bitmap.createBitmap(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF}, 2, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(a, png);
        assertEquals("已导入 2×2", status(a));

        Screen.tap(a, "导出");
        Screen.await(() -> status(a).startsWith("已导出"));
        File[] exported = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, exported.length);
        assertEquals("已导出 " + exported[0] + "（2×2）", status(a));
        ByteArrayOutputStream ppm = new ByteArrayOutputStream();
        // The test expects the .jpg file to hold a binary PPM: the header, then 3 bytes per pixel
        // in row order, where -1 is 0xFF. Red, green, blue and white become FF0000, 00FF00, 0000FF
        // and FFFFFF, with alpha dropped.
        ppm.write("P6\n2 2\n255\n".getBytes(StandardCharsets.US_ASCII));
        ppm.write(new byte[] {-1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1});
        assertArrayEquals(ppm.toByteArray(), Files.readAllBytes(exported[0].toPath()));
    }

    @Test
    public void exportWantsAnImportAndAFailedImportIsCoded() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(a, "导出");
        assertEquals("请先导入一张照片", status(a));
        // The missing file makes openInputStream throw FileNotFoundException. It is shown as the
        // unclassified E-9000 notice with the exception text kept.
        pick(a, new File(tmp.getRoot(), "missing.png"));
        assertTrue(status(a), status(a).startsWith("[E-9000] 未归类的错误") && status(a).contains("FileNotFoundException"));
    }

    @Test
    public void tickerShowsSecondsUntilSpinningStops() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicBoolean spinning = new AtomicBoolean(true);
        Handler main = new Handler(Looper.getMainLooper());
        // A start time 3000 ms in the past makes the first run show 3 seconds.
        new ExportTicker(a, spinning, System.currentTimeMillis() - 3000, "JPEG", new AtomicLong(), main).run();
        assertEquals("导出中（JPEG）：渲染中 3 秒...", status(a));

        a.statusText.setText("");
        // The status is blanked first, so new text after one idle second proves that the ticker
        // reposted itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(status(a), status(a).startsWith("导出中（JPEG）：渲染中 "));

        // After spinning turns false, three idle seconds leave the blank status alone, so the
        // ticker has stopped reposting.
        spinning.set(false);
        a.statusText.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", status(a));
    }
}
