package app.seldetix.engine;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * JNI wrapper around a native SeldeTix engine instance held behind a long handle.
 * Sessions opened from the engine carry their own native handle.
 */
public class SeldeTixEngine implements AutoCloseable {
    private static volatile String nativeLibDir;
    private static volatile boolean nativeLoaded;
    private static volatile String nativeLoadError;

    /** Remembers the native library directory and loads the engine libraries. */
    public static void prepare(String libDir) { nativeLibDir = libDir; ensureLoaded(); }

    /** Loads the dependency .so files and the engine directly from nativeLibDir (dependencies first),
     * falling back to System.loadLibrary; a failure is remembered and rethrown on later calls. */
    private static synchronized void ensureLoaded() {
        if (nativeLoaded) return;
        if (nativeLoadError != null) throw new RuntimeException(nativeLoadError);
        final String[] NDK = { "libc++_shared.so", "libjpeg_8.so", "libz_1.so",
                "liblcms2.so", "libraw.so", "libraw_r.so" };
        StringBuilder diag = new StringBuilder();
        String dir = nativeLibDir;
        if (dir != null && !dir.isEmpty()) {
            for (String n : NDK) {
                File f = new File(dir, n);
                if (!f.isFile()) { diag.append(n).append("=missing "); continue; }
                try { System.load(f.getAbsolutePath()); }
                catch (Throwable e) { diag.append(n).append('=').append(brief(e)).append(' '); }
            }
            try {
                System.load(new File(dir, "libspektrafilm_engine.so").getAbsolutePath());
                nativeLoaded = true;
                return;
            }
            catch (Throwable e) { diag.append("engine=").append(brief(e)).append(' '); }
        }
        try { System.loadLibrary("spektrafilm_engine"); nativeLoaded = true; return; }
        catch (Throwable e) { diag.append("loadLibrary=").append(brief(e)); }
        nativeLoadError = "引擎库没有加载成功（libspektrafilm_engine.so）。" + diag;
        throw new RuntimeException(nativeLoadError);
    }

    /** Flattens the cause chain into one short line (class name and message per cause, about 400 chars max). */
    private static String brief(Throwable t) {
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null && sb.length() < 400; c = c.getCause()) {
            if (sb.length() > 0) sb.append(" <- ");
            sb.append(c.getClass().getSimpleName()).append(": ").append(c.getMessage());
            if (c.getCause() == c) break;
        }
        return sb.toString();
    }

    private volatile long handle;
    private SeldeTixEngine(long handle) { this.handle = handle; }

    /** Installs the native crash handler writing into the given directory; returns 5 if the native call fails. */
    public static int installCrashHandler(String tombstonesDir) {
        try { return nativeInstallCrashHandler(tombstonesDir); }
        catch (Throwable t) { return 0x05; }
    }

    public static SeldeTixEngine create(String modelsDir) { return create(modelsDir, null); }

    /** Creates the engine; a non-null logLevel also turns on the native transfer timing log. */
    public static SeldeTixEngine create(String modelsDir, String logLevel) {
        ensureLoaded();
        if (logLevel != null) {
            nativeSetEnv("SPEKTRAFILM_TRANSFER_TIMINGS", "1");
            nativeSetEnv("SPK_VK_LOG", logLevel);
        }
        long h = nativeCreateEngine(modelsDir);
        if (h == 0) throw new RuntimeException("Failed to create SeldeTix engine");
        return new SeldeTixEngine(h);
    }

    /** Sets an environment variable on the native side. */
    public static void setEnv(String key, String value) { ensureLoaded(); nativeSetEnv(key, value); }

    /** Native build information. */
    public static String buildInfo() { ensureLoaded(); return nativeGetBuildInfo(); }

    public String capabilities() { return nativeCapabilities(handle); }

    /** Trims the native memory pool; returns 0 without a handle. */
    public long trimPool() { return handle == 0 ? 0 : nativeTrimPool(handle); }

    public String memoryReport() { return nativeMemoryReport(handle); }

    /** Direct buffers allocated and freed on the native side. */
    public static ByteBuffer allocDirect(long capacity) { return nativeAllocDirect(capacity); }
    public static void freeDirect(ByteBuffer b) { if (b != null) nativeFreeDirect(b); }
    /** Drops the native RAW cache. */
    public static void clearRawCache() { nativeClearRawCache(); }

    /** Opens a session over a direct pixel buffer. */
    public Session openSession(ByteBuffer pixels, int width, int height, int rowStride) {
        if (!pixels.isDirect()) throw new IllegalArgumentException("pixels must be direct");
        long h = nativeOpenSession(handle, pixels, width, height, rowStride);
        if (h == 0) throw new RuntimeException("Failed to open session");
        return new Session(h, width, height);
    }

    public Session openRawSession(String path, String sequenceType) {
        return openRawSession(path, sequenceType, 0, 0);
    }

    public Session openRawSession(String path, String sequenceType, int win16, int depth) {
        long h = nativeOpenRawSession(handle, path, sequenceType, win16, depth);
        if (h == 0) throw new RuntimeException("Failed to open RAW session");
        return new Session(h, 0, 0);
    }

    public Session openRawSessionTuned(String path, String sequenceType, int win16, int depth, float[] lut) {
        long h = nativeOpenRawSessionTuned(handle, path, sequenceType, win16, depth, lut);
        if (h == 0) throw new RuntimeException("Failed to open RAW session");
        return new Session(h, 0, 0);
    }

    public static class SimResult {
        public final ByteBuffer pixels;
        public final int width;
        public final int height;
        public final int rowStridePx;     // row stride in pixels
        public final double elapsedMs;

        SimResult(ByteBuffer pixels, int width, int height, int rowStridePx, double elapsedMs) {
            this.pixels = pixels; this.width = width; this.height = height;
            this.rowStridePx = rowStridePx; this.elapsedMs = elapsedMs;
        }
        /** Stride equal to width. */
        SimResult(ByteBuffer pixels, int width, int height, double elapsedMs) {
            this(pixels, width, height, width, elapsedMs);
        }
    }

    /** A native session for a single source image. */
    public static class Session implements AutoCloseable {
        /* Serializes the render/export calls that share native render state. */
        private static final Object RENDER_LOCK = new Object();
        private boolean suspended;
        private volatile long handle;
        public final int width;
        public final int height;

        Session(long handle, int width, int height) {
            this.handle = handle; this.width = width; this.height = height;
        }

        public void setParams(String json) {
            nativeSetParams(handle, json);
        }

        public String overscanGeometry() { return nativeOverscanGeometry(handle); }

        public String getParams() {
            return nativeGetParams(handle);
        }

        /** Source EXIF as JSON. */
        public String sourceExifJson() {
            return nativeRawExifJson(handle);
        }

        /** Suspends the session; returns true right away if already suspended. */
        public boolean suspend() {
            if (suspended) return true;
            suspended = (nativeSuspendSession(handle) == 0);
            return suspended;
        }

        /** Returns true right away if not suspended. */
        public boolean resume() {
            if (!suspended) return true;
            suspended = (nativeResumeSession(handle) != 0);
            return !suspended;
        }

        public boolean isSuspended() { return suspended; }

        public void pinAutoExposureEv(double ev) { nativePinAutoExposureEv(handle, ev); }
        public void clearPinAutoExposureEv() { nativeClearPinAutoExposureEv(handle); }

        public int[] getDimensions() { return nativeGetSessionDimensions(handle); }

        public int[] getLastRenderInfo() { return nativeGetLastRenderInfo(); }

        public int[] renderBegin(String json) {
            synchronized (RENDER_LOCK) { return nativeRenderBegin(handle, json, false); }
        }
        public int[] renderBegin(String json, boolean prewarm) {
            synchronized (RENDER_LOCK) { return nativeRenderBegin(handle, json, prewarm); }
        }
        public int copyArgbRange(int[] dst, int offset, int count) {
            synchronized (RENDER_LOCK) { return nativeCopyArgbRange(dst, offset, count); }
        }
        public int[] exportSource(String path) {
            synchronized (RENDER_LOCK) { return nativeExportSource(handle, path); }
        }

        public String progressJson() {
            synchronized (RENDER_LOCK) { return nativeProgressJson(handle); }
        }
        /** Returns null when closed or when the native call fails. */
        public String stageSnapshot() {
            if (handle == 0) return null;
            try { return nativeStageSnapshot(handle); }
            catch (Throwable t) { return null; }
        }
        public void renderEnd() {
            synchronized (RENDER_LOCK) { nativeRenderEnd(); }
        }

        /** Renders into a new direct buffer; the output size must be positive. */
        public SimResult render(String simParamsJson, int outWidth, int outHeight) {
            if (outWidth <= 0 || outHeight <= 0) {
                getParams();
                throw new IllegalArgumentException("outWidth/outHeight must be positive for RAW sessions; use getParams() to query dimensions first");
            }
            ByteBuffer out = ByteBuffer.allocateDirect(outWidth * outHeight * 4 * 2);
            synchronized (RENDER_LOCK) {
                double ms = nativeRenderToBuffer(handle, simParamsJson, out, outWidth, outHeight);
                if (ms < 0.0) throw new RuntimeException("Render failed");
                int[] info = nativeGetLastRenderInfo();
                int w = info[0], h = info[1], stride = info[2];
                return new SimResult(out, w, h, stride, ms);
            }
        }

        public String solve(String request) {
            return nativeSolve(handle, request);
        }

        public int[] exportJpeg(String path, int latitude, int xmpTag, String params) {
            synchronized (RENDER_LOCK) { return nativeExportJpeg(handle, path, latitude, xmpTag, params); }
        }

        public int[] exportTiff(String path, String params) {
            synchronized (RENDER_LOCK) { return nativeExportTiff(handle, path, params); }
        }
        public int[] exportDng(String path, String params) {
            synchronized (RENDER_LOCK) { return nativeExportDng(handle, path, params); }
        }

        @Override
        public void close() {
            /* Clear the handle before closing so a second close sees 0 and does nothing. */
            long h = handle;
            handle = 0L;
            if (h != 0L) nativeCloseSession(h);
        }

        public boolean isClosed() { return handle == 0L; }
    }

    public int maxFramePixels() { return 0; }

    /** Returns null when the native call fails. */
    public static String edgeReport() {
        try { return nativeEdgeReport(); } catch (Throwable t) { return null; }
    }

    /** Releases the native engine; a second close does nothing. */
    @Override
    public void close() {
        long h = handle;
        handle = 0L;
        if (h != 0L) nativeDestroyEngine(h);
    }

    public String deviceProfile() {
        return nativeDeviceProfile(handle);
    }

    public String probeCanary(long seed) { return nativeProbeCanary(handle, seed); }

    public static int errorCode(String key) { ensureLoaded(); return nativeErrorCode(key); }

    /** Source EXIF JSON of a session, "{}" without one. */
    public static String rawExifJson(Session raw) { return raw == null ? "{}" : raw.sourceExifJson(); }

    public static int[] rawSourceSize() {
        ensureLoaded();
        return nativeRawSourceSize();
    }

    /** Returns null when the native call fails. */
    public static int[] rawDimensions(String path) {
        try { return nativeRawDimensions(path); } catch (Throwable t) { return null; }
    }

    /** Returns null when the native call fails. */
    public static float[] sourceDisplayProfile(String path) {
        try { return nativeSourceDisplayProfile(path); } catch (Throwable t) { return null; }
    }

    /* The following setters ignore native failures. */
    public static void setSourceToneCurve(float[] lut) { try { nativeSetSourceToneCurve(lut); } catch (Throwable ignored) {} }

    public static void setViewAdjust(double[] a) { try { nativeSetViewAdjust(a); } catch (Throwable ignored) {} }

    public static void setViewCurves(double[] packed) { try { nativeSetViewCurves(packed); } catch (Throwable ignored) {} }

    public static void setSourceDisplayEv(double eCurve, boolean discreteExposure) {
        try { nativeSetSourceDisplayEv(eCurve, discreteExposure); } catch (Throwable ignored) {}
    }
    public static void setExportExif(String hostMake, String hostModel, String lensModel,
                                     String hostDateTime, String filmScanMake, String authorName, String pixelGuard) {
        try { nativeSetExportExif(hostMake, hostModel, lensModel, hostDateTime, filmScanMake, authorName, pixelGuard); }
        catch (Throwable ignored) {}
    }

    /** Reads seven EXIF fields from JPEG bytes (native result split on "\u0001"); missing fields are empty strings. */
    public static String[] readJpegExif(byte[] jpegBytes) {
        String[] fields = {"", "", "", "", "", "", ""};
        try {
            String joined = nativeReadJpegExif(jpegBytes);
            if (joined == null || joined.isEmpty()) return fields;
            String[] parts = joined.split("\u0001", -1);
            for (int i = 0; i < fields.length && i < parts.length; i++)
                fields[i] = parts[i] == null ? "" : parts[i];
        } catch (Throwable ignored) {}
        return fields;
    }

    /** RAW multipliers for a temperature and tint; null without a session or when the native call fails. */
    public static float[] rawMulForKelvin(Session raw, double kelvin, double tint) {
        if (raw == null) return null;
        try { return nativeRawMulForKelvin(raw.handle, kelvin, tint); }
        catch (Throwable t) { return null; }
    }

    /* ─── native methods ─── */

    private static native int nativeInstallCrashHandler(String tombstonesDir);

    private static native long nativeCreateEngine(String modelsDir);
    private static native void nativeDestroyEngine(long engine);
    private static native long nativeOpenSession(long engine, ByteBuffer pixels, int width, int height, int rowStride);
    private static native int[] nativeExportJpeg(long session, String outPath, int exifAny, int renderRawLevel, String fileMeta);
    private static native long nativeOpenRawSession(long engine, String path, String sequenceType, int win16, int depth);
    private static native long nativeOpenRawSessionTuned(long engine, String path, String sequenceType, int win16, int depth, float[] lut);
    private static native void nativeCloseSession(long session);
    private static native int nativeResumeSession(long session);
    private static native void nativeSetParams(long session, String paramsJson);
    private static native String nativeOverscanGeometry(long session);
    private static native String nativeGetParams(long session);
    private static native String nativeRawExifJson(long session);
    private static native int nativeSuspendSession(long session);
    private static native void nativePinAutoExposureEv(long session, double aeEv);
    private static native void nativeClearPinAutoExposureEv(long session);
    private static native int[] nativeGetSessionDimensions(long session);
    private static native int[] nativeGetLastRenderInfo();
    private static native int nativeGetLastRowStride();
    private static native int[] nativeRenderBegin(long session, String simParamsJson, boolean seekReady);
    private static native int nativeCopyArgbRange(int[] dst, int start, int count);
    private static native void nativeRenderEnd();
    private static native double nativeRenderToBuffer(long session, String simParamsJson, ByteBuffer out, int outW, int outH);
    private static native String nativeProbeCanary(long engine, long seed);
    private static native String nativeCapabilities(long engine);
    private static native void nativeClearRawCache();
    private static native ByteBuffer nativeAllocDirect(long bytes);
    private static native void nativeFreeDirect(ByteBuffer b);
    private static native String nativeGetBuildInfo();
    private static native int nativeErrorCode(String key);
    private static native void nativeSetEnv(String key, String value);
    private static native String nativeMemoryReport(long engine);
    private static native String nativeEdgeReport();
    private static native long nativeMaxPlaneBytes(long engine);
    private static native long nativeTrimPool(long engine);
    private static native String nativeSolve(long session, String solveRequestJson);
    private static native int[] nativeExportSource(long session, String path);
    private static native String nativeStageSnapshot(long session);
    private native String nativeDeviceProfile(long engine);
    private static native int[] nativeExportTiff(long session, String path, String simParamsJson);
    private static native int[] nativeExportDng(long session, String path, String simParamsJson);
    private static native String nativeProgressJson(long session);
    private static native float[] nativeRawMulForKelvin(long handle, double kelvin, double tint);
    private static native String nativeReadJpegExif(byte[] jpegBytes);
    private static native void nativeSetExportExif(String hostMake, String hostModel, String lensModel,
                                                   String hostDateTime, String filmScanMake, String authorName, String pixelGuard);
    private static native void nativeSetSourceDisplayEv(double eCurve, boolean discreteExposure);
    private static native int[] nativeRawDimensions(String path);
    private static native float[] nativeSourceDisplayProfile(String path);
    private static native void nativeSetSourceToneCurve(float[] lut);
    private static native void nativeSetViewCurves(double[] packed);
    private static native void nativeSetViewAdjust(double[] a);
    private static native int[] nativeRawSourceSize();
}
