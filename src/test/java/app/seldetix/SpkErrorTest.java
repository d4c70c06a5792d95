/*
 * Pins how SpkError turns raw failure text into a code and notice. An "E-1004" in the text gives
 * the GPU-reset notice followed by the raw text in parentheses. A permission denial wins over an
 * E-1004 in the same text, library load failures get specific E-9000 notices, other exceptions
 * fall to the unclassified one, and empty text gives E-0000.
 */
package app.seldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpkErrorTest {
    private static void assertStarts(String prefix, String actual) {
        assertTrue(actual, actual.startsWith(prefix));
    }

    @Test
    public void formatPicksTheCodeAndTheNotice() {
        assertEquals("[E-1004] GPU 驱动被重置（过热或单次运算过久），请等机器凉下来再试（render: E-1004 device lost）",
                SpkError.format("render: E-1004 device lost"));
        assertStarts("[E-1304] 照片的读取权限已失效", SpkError.format("java.lang.SecurityException: Permission Denial E-1004"));
        // A gallery write failure with no E- code still maps to E-1306, by its wording alone.
        assertStarts("[E-1306] 照片已经渲染完成", SpkError.format("相册写入失败: No item at content://media/1"));
        assertStarts("[E-9000] 这台手机没有可用的 Vulkan 驱动", SpkError.format("dlopen failed: library \"libvulkan.so\" not found"));
        assertStarts("[E-9000] 引擎库没有加载成功", SpkError.format("java.lang.UnsatisfiedLinkError: no spektrafilm_engine"));
        assertStarts("[E-9000] 未归类的错误", SpkError.format("java.lang.NullPointerException"));
        assertEquals("[E-0000] 未知错误", SpkError.format(""));
    }

    @Test
    public void shortForm() {
        // shortForm gives the brief notice only, with no raw text: E-1010 names the roughly 42 MP
        // limit, and a permission denial maps to E-1304.
        assertEquals("[E-1010] 画布超过单帧上限（约 42 MP）", SpkError.shortForm("canvas E-1010"));
        assertEquals("[E-1304] 照片权限已失效，请重新导入", SpkError.shortForm("Permission Denial: not exported from UID 1"));
    }
}
