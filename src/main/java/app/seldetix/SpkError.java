/*
 * Turns raw error text into user-facing messages tagged [E-nnnn]. format and shortForm first match
 * substrings for permission, album-write and native-library failures, then ask the engine for a
 * numeric code through codeOf, treating 0 as 9000. explain maps that code to the reason and the
 * action to take. format appends the original text in full-width brackets, while shortForm returns
 * a single line and replaces a few codes with terse hints.
 */
package app.seldetix;

import app.seldetix.engine.SeldeTixEngine;

/**
 * SeldeTix 统一错误码。
 * 用户可见报错一律"[E-XXXX] 原因行动（原文）"；
 * 码取自原生引擎，0 表示未知 → 显示为 E-9000。
 */
public final class SpkError {
    /**
     * The permission notice is shared by format's pattern branch and explain's 1304 case, so both
     * paths show the same wording.
     */
    private static final String PERMISSION_NOTICE =
            "照片的读取权限已失效（系统收回了文件选择器给的临时授权）。请点「导入」重新选择这张照片";
    private static final String ALBUM_WRITE_NOTICE =
            "照片已经渲染完成，是系统相册拒绝接收这个文件（不是渲染失败）。"
                    + "重启手机再导出一次；如果每次都这样，把这条发给我";
    private static final String NATIVE_LOAD_NOTICE =
            "引擎库没有加载成功（libspektrafilm_engine.so）。"
                    + "这是安装包里的原生库没有就位，不是你操作的问题——重装没用；"
                    + "请点「复制」把下面这段完整发给我，我按名字就能定位";
    // 没有 Vulkan 驱动的机型给出可读的说明
    private static final String NO_VULKAN_NOTICE =
            "这台手机没有可用的 Vulkan 驱动，SeldeTix 的渲染全在 GPU 上，"
                    + "没有它跑不起来；如果你的机型确实支持 Vulkan，请把这条截图发给我";

    private SpkError() {}

    /**
     * Yields 0 for null or empty text and for any Throwable from the engine lookup, so callers can
     * always fall back to 9000.
     */
    public static int codeOf(String message) {
        if (message == null || message.isEmpty()) return 0;
        try { return SeldeTixEngine.errorCode(message); } catch (Throwable t) { return 0; }
    }

    static boolean isAlbumWriteFailure(String text) {
        return text != null && (text.contains("相册写入失败")
                || text.contains("No item at content://media/"));
    }

    static boolean isPermissionFailure(String text) {
        return text != null && (text.contains("SecurityException")
                || text.contains("Permission Denial")
                || text.contains("that is not exported")
                || text.contains("not exported from UID"));
    }

    /** 用户可见一律带码（未知码 → E-9000，空文本 → E-0000）。 */
    public static String format(String message) {
        if (message == null || message.isEmpty()) return "[E-0000] 未知错误";
        // The pattern checks run before codeOf, so permission text gets E-1304 whatever code the
        // engine would report. The message is already known to be non-empty here.
        if (isPermissionFailure(message)) {
            return "[E-1304] " + PERMISSION_NOTICE + "（" + message + "）";
        }
        // 相册写入失败先于按码分类判断
        if (isAlbumWriteFailure(message)) {
            return "[E-1306] " + ALBUM_WRITE_NOTICE + "（" + message + "）";
        }
        int code = codeOf(message);
        // The native-load check applies only after the code falls back to 9000. A message whose
        // engine code is, say, 1011 keeps that code even if it mentions dlopen.
        if (code == 0) code = 9000;
        if (code == 9000 && isNativeLoadFailure(message)) {
            // A mention of libvulkan.so selects the missing-driver notice instead of the generic
            // library-load notice.
            if (message.contains("libvulkan.so")) {
                return "[E-9000] " + NO_VULKAN_NOTICE + "（" + message + "）";
            }
            return "[E-9000] " + NATIVE_LOAD_NOTICE + "（" + message + "）";
        }
        // For example, code 1302 gives "[E-1302] " followed by the 1302 explanation and then the
        // original message in brackets.
        return "[E-" + code + "] " + explain(code) + "（" + message + "）";
    }

    static boolean isNativeLoadFailure(String text) {
        return text != null && (text.contains("libspektrafilm_engine")
                || text.contains("引擎库没有加载成功")
                || text.contains("dlopen failed")
                || text.contains("UnsatisfiedLink"));
    }

    /** 一行短形式的带码报错。 */
    public static String shortForm(String message) {
        // Unlike format, this method has no album-write check. Null or empty text ends up as
        // E-9000 with explain's default text.
        if (isPermissionFailure(message)) return "[E-1304] 照片权限已失效，请重新导入";
        int code = codeOf(message);
        if (code == 0) code = 9000;
        if (code == 9000 && isNativeLoadFailure(message)) {
            return "[E-9000] 引擎库没有加载成功";
        }
        // Codes 1010, 1108, 1109 and 1110 get a one-line action here instead of explain's longer
        // paragraph.
        if (code == 1010) {
            return "[E-1010] 画布超过单帧上限（约 42 MP）";
        }
        // RAW 解码错误短标
        if (code == 1108) {
            return "[E-1108] 解码未授权：请把相机改成「无损压缩」";
        }
        if (code == 1109) {
            return "[E-1109] 缺少解码器：请先转成普通 DNG";
        }
        if (code == 1110) {
            return "[E-1110] 机型未收录：请把原始文件发我";
        }
        return "[E-" + code + "] " + explain(code);
    }

    /**
     * 码 → 说明·原因·行动。
     */
    public static String explain(int code) {
        // Codes 1007 and 1201 share the same text, and 1304 reuses the permission notice. Any
        // unlisted code, including 9000, falls through to the default line.
        switch (code) {
            case 1001: return
                    "渲染器有一个阶段仍按整块绑定这张图，超过了本机 GPU 的单缓冲上限。"
                            + "这是引擎里还没分带的路径，不是你图片的问题——请把这条和图片尺寸发给我";
            case 1002: return "渲染调度超出本机上限（图像太大）";
            case 1003:
                return "导入时内存不够：这张图按原尺寸解码（12 字节/像素）再加渲染要用的显存（约 76 字节/像素），"
                        + "超过了本机当前可用的内存。关掉其它应用或重启手机再试；"
                        + "如果还不够，就是这张图的尺寸超过了这台机器的物理内存，不是程序设了上限";
            case 1004: return "GPU 驱动被重置（过热或单次运算过久），请等机器凉下来再试";
            case 1005: return "本机没有可用的 Vulkan 驱动，或驱动版本低于引擎要求（需要 Vulkan 1.1 以上的计算管线）。换个系统版本更新的机器试试；同一台机器升级系统也可能解决";
            case 1006: return "本机驱动能力低于本程序的最低要求";
            case 1007: return "该效果在当前图形后端上尚未实现";
            case 1008: return "图形资源创建失败";
            case 1009: return "图形后端调用失败，大图时多为显存不足。关掉其它应用或重启手机再试一次；"
                    + "把这条发给我可以定位是哪一次分配失败";
            case 1010: return "开了片边之后，画布超过了安卓端冲洗引擎的单帧上限（约 42 MP）。"
                    + "这是画布分配的上限，不是引擎的渲染上限——请把尺寸发给我";
            case 1011: return "渲染引擎没能在这台设备上启动：Vulkan 设备建立失败，多半是驱动不完整或显存被别的应用占着。"
                    + "重启手机再试一次；仍然不行就是这台机器的驱动跑不了这个引擎";
            // RAW 接入错误码
            case 1101: return "RAW 打开失败：格式或压缩方式不受支持";
            case 1102: return "RAW 解包失败：文件确实损坏或没有下载完整（换一份重传试试）";
            case 1103: return "RAW 显影失败";
            case 1104: return "RAW 输出异常";
            case 1105: return "RAW 高光扩展失败";
            case 1106: return "RAW 解码失败";
            case 1108: return "解码未授权：这是尼康高效率压缩（HE/HE★）RAW，"
                    + "解 JPEG-XS 的授权不在本程序里。请改相机设置——照片拍摄菜单 → RAW 记录 → 无损压缩；"
                    + "已经拍好的这张，请用 NX Studio 或 Adobe DNG Converter 转成 DNG 再导入";
            case 1109: return "这个文件用的是本机没有解码器的压缩（DNG 的 JPEG XL，"
                    + "或 GoPro GPR 的 VC-5）。请先用 Adobe DNG Converter 转成普通 DNG（选无损压缩），"
                    + "GoPro 的文件请先用 GoPro Player 导出 DNG 或 TIFF";
            case 1110: return "这台相机还没有收录进解码器的机型表，这一档压缩暂时解不了。"
                    + "请把这张原始文件（不要压缩、不要截图）发我，我加上机型支持";
            case 1201: return "该效果在当前图形后端上尚未实现";
            case 1202: return "渲染没有输出像素";
            case 1301: return "胶片或相纸名称无效";
            case 1302: return "参数超出允许范围";
            case 1303: return "会话状态异常，请重新导入照片";
            case 1304: return PERMISSION_NOTICE;
            case 1305: return "片门与照片比例不符：到「边框」页换一个同比例的片门，或到「构图」页裁成片门的比例";
            case 2001: return "检查更新失败：网络不可用，或公告地址被当前网络拦截";
            case 2002: return "更新公告格式错误";
            default: return "未归类的错误，请把这条截图发给开发者";
        }
    }
}
