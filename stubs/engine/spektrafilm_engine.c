/*
 * Stand-in for the native SeldeTix engine (libspektrafilm_engine.so), which can't be had here.
 * It is not the GPU renderer: one plain JNI function for each native method that
 * app.seldetix.engine.SeldeTixEngine calls. Engines and sessions are handles; a pixel session
 * copies the pixels it is given (4 bytes each: A, R, G, B; row stride in pixels), a RAW session
 * reads a binary PPM (P6) file; a render scales the session's pixels; exports write them as a
 * binary PPM. Built by the pom with gcc.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) JNICALL Java_app_seldetix_engine_SeldeTixEngine_##name

typedef struct {
    int w, h;
    unsigned char *argb;   /* w * h * 4 bytes: A, R, G, B */
    char *params;
    double aeEv;
    int aePinned, suspended;
} Session;

static int liveSessions;
static long long liveBytes;
static int lastInfo[3];                  /* width, height, stride of the last render */
static int rawW, rawH;                   /* size of the last RAW source opened */
static unsigned char *begun;             /* pixels between renderBegin and renderEnd */
static int begunCount;
static jobject kept[10];                 /* values handed to the setters */

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static jintArray ints(JNIEnv *env, int n, const int *v) {
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

static void keep(JNIEnv *env, int slot, jobject value) {
    if (kept[slot]) (*env)->DeleteGlobalRef(env, kept[slot]);
    kept[slot] = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

static Session *newSession(int w, int h) {
    Session *s = calloc(1, sizeof(Session));
    s->w = w; s->h = h;
    s->argb = malloc((size_t) w * h * 4);
    liveSessions++;
    liveBytes += (long long) w * h * 4;
    return s;
}

static void freeSession(Session *s) {
    liveSessions--;
    liveBytes -= (long long) s->w * s->h * 4;
    free(s->argb); free(s->params); free(s);
}

/* Reads a binary PPM (P6, maxval 255) into a new session, or with out NULL only its size. Returns 0 when it is none. */
static int readPpm(const char *path, int *w, int *h, Session **out) {
    FILE *f = fopen(path, "rb");
    int max = 0, ok = 0;
    if (!f) return 0;
    if (fscanf(f, "P6 %d %d %d", w, h, &max) == 3 && max == 255 && *w > 0 && *h > 0 && fgetc(f) != EOF) {
        ok = 1;
        if (out) {
            Session *s = newSession(*w, *h);
            for (long i = 0; ok && i < (long) *w * *h; i++) {
                s->argb[i * 4] = 255;
                ok = fread(s->argb + i * 4 + 1, 1, 3, f) == 3;
            }
            *out = s;
        }
    }
    fclose(f);
    return ok;
}

static jintArray writePpm(JNIEnv *env, jlong session, jstring path) {
    Session *s = (Session *) (intptr_t) session;
    if (!s || !path) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "wb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return NULL;
    fprintf(f, "P6\n%d %d\n255\n", s->w, s->h);
    for (long i = 0; i < (long) s->w * s->h; i++) fwrite(s->argb + i * 4 + 1, 1, 3, f);
    fclose(f);
    int size[2] = { s->w, s->h };
    return ints(env, 2, size);
}

static jlong openRaw(JNIEnv *env, jstring path) {
    Session *s = NULL;
    int w, h;
    if (!path) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = readPpm(p, &w, &h, &s);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok) {
        if (s) freeSession(s);
        return 0;
    }
    rawW = w; rawH = h;
    return (jlong) (intptr_t) s;
}

JNIEXPORT jint FN(nativeInstallCrashHandler)(JNIEnv *env, jclass c, jstring dir) { return 0; }

JNIEXPORT jlong FN(nativeCreateEngine)(JNIEnv *env, jclass c, jstring modelsDir) {
    return (jlong) (intptr_t) calloc(1, 16);
}

JNIEXPORT void FN(nativeDestroyEngine)(JNIEnv *env, jclass c, jlong engine) { free((void *) (intptr_t) engine); }

JNIEXPORT jlong FN(nativeOpenSession)(JNIEnv *env, jclass c, jlong engine, jobject pixels,
                                      jint width, jint height, jint rowStride) {
    unsigned char *src = (*env)->GetDirectBufferAddress(env, pixels);
    if (!engine || !src || width <= 0 || height <= 0 || rowStride < width) return 0;
    Session *s = newSession(width, height);
    for (int y = 0; y < height; y++)
        memcpy(s->argb + (size_t) y * width * 4, src + (size_t) y * rowStride * 4, (size_t) width * 4);
    return (jlong) (intptr_t) s;
}

JNIEXPORT jlong FN(nativeOpenRawSession)(JNIEnv *env, jclass c, jlong engine, jstring path,
                                         jstring seq, jint win16, jint depth) {
    return engine ? openRaw(env, path) : 0;
}

JNIEXPORT jlong FN(nativeOpenRawSessionTuned)(JNIEnv *env, jclass c, jlong engine, jstring path,
                                              jstring seq, jint win16, jint depth, jfloatArray lut) {
    return engine ? openRaw(env, path) : 0;
}

JNIEXPORT void FN(nativeCloseSession)(JNIEnv *env, jclass c, jlong session) {
    if (session) freeSession((Session *) (intptr_t) session);
}

JNIEXPORT jint FN(nativeSuspendSession)(JNIEnv *env, jclass c, jlong session) {
    Session *s = (Session *) (intptr_t) session;
    if (!s) return -1;
    s->suspended = 1;
    return 0;
}

JNIEXPORT jint FN(nativeResumeSession)(JNIEnv *env, jclass c, jlong session) {
    Session *s = (Session *) (intptr_t) session;
    if (!s || !s->suspended) return -1;
    s->suspended = 0;
    return 0;
}

JNIEXPORT void FN(nativeSetParams)(JNIEnv *env, jclass c, jlong session, jstring json) {
    Session *s = (Session *) (intptr_t) session;
    if (!s || !json) return;
    const char *p = (*env)->GetStringUTFChars(env, json, NULL);
    free(s->params);
    s->params = strdup(p);
    (*env)->ReleaseStringUTFChars(env, json, p);
}

JNIEXPORT jstring FN(nativeGetParams)(JNIEnv *env, jclass c, jlong session) {
    Session *s = (Session *) (intptr_t) session;
    return str(env, s && s->params ? s->params : "{}");
}

JNIEXPORT jstring FN(nativeOverscanGeometry)(JNIEnv *env, jclass c, jlong session) { return str(env, "{}"); }

JNIEXPORT jstring FN(nativeRawExifJson)(JNIEnv *env, jclass c, jlong session) { return str(env, "{}"); }

JNIEXPORT void FN(nativePinAutoExposureEv)(JNIEnv *env, jclass c, jlong session, jdouble ev) {
    Session *s = (Session *) (intptr_t) session;
    if (s) { s->aeEv = ev; s->aePinned = 1; }
}

JNIEXPORT void FN(nativeClearPinAutoExposureEv)(JNIEnv *env, jclass c, jlong session) {
    Session *s = (Session *) (intptr_t) session;
    if (s) s->aePinned = 0;
}

JNIEXPORT jintArray FN(nativeGetSessionDimensions)(JNIEnv *env, jclass c, jlong session) {
    Session *s = (Session *) (intptr_t) session;
    int size[2] = { s ? s->w : 0, s ? s->h : 0 };
    return ints(env, 2, size);
}

JNIEXPORT jintArray FN(nativeGetLastRenderInfo)(JNIEnv *env, jclass c) { return ints(env, 3, lastInfo); }

JNIEXPORT jdouble FN(nativeRenderToBuffer)(JNIEnv *env, jclass c, jlong session, jstring json,
                                           jobject out, jint outW, jint outH) {
    Session *s = (Session *) (intptr_t) session;
    unsigned char *dst = (*env)->GetDirectBufferAddress(env, out);
    if (!s || !dst || outW <= 0 || outH <= 0
            || (*env)->GetDirectBufferCapacity(env, out) < (jlong) outW * outH * 4) return -1.0;
    clock_t t0 = clock();
    for (int y = 0; y < outH; y++)
        for (int x = 0; x < outW; x++)
            memcpy(dst + ((size_t) y * outW + x) * 4,
                   s->argb + ((size_t) (y * s->h / outH) * s->w + x * s->w / outW) * 4, 4);
    lastInfo[0] = outW; lastInfo[1] = outH; lastInfo[2] = outW;
    return (clock() - t0) * 1000.0 / CLOCKS_PER_SEC;
}

JNIEXPORT jintArray FN(nativeRenderBegin)(JNIEnv *env, jclass c, jlong session, jstring json, jboolean prewarm) {
    Session *s = (Session *) (intptr_t) session;
    if (!s) return NULL;
    free(begun);
    begunCount = s->w * s->h;
    begun = malloc((size_t) begunCount * 4);
    memcpy(begun, s->argb, (size_t) begunCount * 4);
    lastInfo[0] = s->w; lastInfo[1] = s->h; lastInfo[2] = s->w;
    int size[2] = { s->w, s->h };
    return ints(env, 2, size);
}

/* Copies pixels [start, start + count) of the begun render into dst as ARGB; returns how many. */
JNIEXPORT jint FN(nativeCopyArgbRange)(JNIEnv *env, jclass c, jintArray dst, jint start, jint count) {
    if (!begun || !dst || start < 0) return 0;
    int n = count;
    if (n > begunCount - start) n = begunCount - start;
    if (n > (*env)->GetArrayLength(env, dst)) n = (*env)->GetArrayLength(env, dst);
    if (n <= 0) return 0;
    jint *argb = malloc((size_t) n * sizeof(jint));
    for (int i = 0; i < n; i++) {
        unsigned char *p = begun + (size_t) (start + i) * 4;
        argb[i] = (jint) ((uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3]);
    }
    (*env)->SetIntArrayRegion(env, dst, 0, n, argb);
    free(argb);
    return n;
}

JNIEXPORT void FN(nativeRenderEnd)(JNIEnv *env, jclass c) { free(begun); begun = NULL; begunCount = 0; }

JNIEXPORT jstring FN(nativeProgressJson)(JNIEnv *env, jclass c, jlong session) { return str(env, "{}"); }

JNIEXPORT jstring FN(nativeStageSnapshot)(JNIEnv *env, jclass c, jlong session) { return NULL; }

JNIEXPORT jstring FN(nativeSolve)(JNIEnv *env, jclass c, jlong session, jstring request) { return str(env, "{}"); }

JNIEXPORT jintArray FN(nativeExportJpeg)(JNIEnv *env, jclass c, jlong session, jstring path,
                                         jint exifAny, jint rawLevel, jstring meta) {
    return writePpm(env, session, path);
}

JNIEXPORT jintArray FN(nativeExportTiff)(JNIEnv *env, jclass c, jlong session, jstring path, jstring json) {
    return writePpm(env, session, path);
}

JNIEXPORT jintArray FN(nativeExportDng)(JNIEnv *env, jclass c, jlong session, jstring path, jstring json) {
    return writePpm(env, session, path);
}

JNIEXPORT jintArray FN(nativeExportSource)(JNIEnv *env, jclass c, jlong session, jstring path) {
    return writePpm(env, session, path);
}

/* The engine's coded errors carry "E-<code>" in their text. */
JNIEXPORT jint FN(nativeErrorCode)(JNIEnv *env, jclass c, jstring key) {
    if (!key) return 0;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *e = strstr(k, "E-");
    int code = e ? atoi(e + 2) : 0;
    (*env)->ReleaseStringUTFChars(env, key, k);
    return code > 0 ? code : 0;
}

JNIEXPORT jstring FN(nativeDeviceProfile)(JNIEnv *env, jobject self, jlong engine) {
    return str(env, "{\"backend\":\"stand-in\",\"device\":\"Stand-in GPU\",\"api\":\"1.1\",\"driver\":\"0\","
                    "\"max_storage_buffer_range\":134217728,\"heap_device_local\":2147483648,"
                    "\"max_workgroup_count\":65535,\"max_memory_allocation\":1073741824,"
                    "\"max_image_2d\":16384,\"max_workgroup_invocations\":1024}");
}

/* The canary "measures" twice the profile's single-buffer range. */
JNIEXPORT jstring FN(nativeProbeCanary)(JNIEnv *env, jclass c, jlong engine, jlong seed) {
    return str(env, "{\"probe_ok\":true,\"effective_range\":268435456,\"tiers\":[134217728,268435456],\"skipped\":\"\"}");
}

JNIEXPORT jstring FN(nativeCapabilities)(JNIEnv *env, jclass c, jlong engine) { return str(env, "{}"); }

JNIEXPORT jstring FN(nativeGetBuildInfo)(JNIEnv *env, jclass c) { return str(env, "{}"); }

JNIEXPORT jstring FN(nativeMemoryReport)(JNIEnv *env, jclass c, jlong engine) {
    char buf[96];
    snprintf(buf, sizeof buf, "{\"sessions\":%d,\"bytes\":%lld}", liveSessions, liveBytes);
    return str(env, buf);
}

JNIEXPORT jstring FN(nativeEdgeReport)(JNIEnv *env, jclass c) { return str(env, "{}"); }

JNIEXPORT jlong FN(nativeTrimPool)(JNIEnv *env, jclass c, jlong engine) { return 0; }

JNIEXPORT void FN(nativeClearRawCache)(JNIEnv *env, jclass c) {}

JNIEXPORT jobject FN(nativeAllocDirect)(JNIEnv *env, jclass c, jlong bytes) {
    void *p = bytes > 0 ? calloc(1, (size_t) bytes) : NULL;
    return p ? (*env)->NewDirectByteBuffer(env, p, bytes) : NULL;
}

JNIEXPORT void FN(nativeFreeDirect)(JNIEnv *env, jclass c, jobject b) { free((*env)->GetDirectBufferAddress(env, b)); }

JNIEXPORT void FN(nativeSetEnv)(JNIEnv *env, jclass c, jstring key, jstring value) {
    if (!key || !value) return;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    setenv(k, v, 1);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

/* Plain daylight-relative multipliers: red rises and blue falls with the temperature; tint scales green. */
JNIEXPORT jfloatArray FN(nativeRawMulForKelvin)(JNIEnv *env, jclass c, jlong session, jdouble temp, jdouble tint) {
    if (!session || temp <= 0) return NULL;
    float g = (float) (1.0 + tint / 100.0);
    float mul[4] = { (float) (temp / 5500.0), g, (float) (5500.0 / temp), g };
    jfloatArray a = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, a, 0, 4, mul);
    return a;
}

JNIEXPORT jstring FN(nativeReadJpegExif)(JNIEnv *env, jclass c, jbyteArray jpeg) { return NULL; }

JNIEXPORT jintArray FN(nativeRawDimensions)(JNIEnv *env, jclass c, jstring path) {
    int size[2];
    if (!path) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = readPpm(p, &size[0], &size[1], NULL);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok ? ints(env, 2, size) : NULL;
}

JNIEXPORT jintArray FN(nativeRawSourceSize)(JNIEnv *env, jclass c) {
    int size[2] = { rawW, rawH };
    return ints(env, 2, size);
}

JNIEXPORT jfloatArray FN(nativeSourceDisplayProfile)(JNIEnv *env, jclass c, jstring path) { return NULL; }

JNIEXPORT void FN(nativeSetSourceToneCurve)(JNIEnv *env, jclass c, jfloatArray lut) { keep(env, 0, lut); }

JNIEXPORT void FN(nativeSetViewCurves)(JNIEnv *env, jclass c, jdoubleArray packed) { keep(env, 1, packed); }

JNIEXPORT void FN(nativeSetViewAdjust)(JNIEnv *env, jclass c, jdoubleArray a) { keep(env, 2, a); }

static double displayEv;
static int discreteEv;

JNIEXPORT void FN(nativeSetSourceDisplayEv)(JNIEnv *env, jclass c, jdouble eCurve, jboolean discrete) {
    displayEv = eCurve;
    discreteEv = discrete;
}

JNIEXPORT void FN(nativeSetExportExif)(JNIEnv *env, jclass c, jstring make, jstring model, jstring lens,
                                       jstring dateTime, jstring scanMake, jstring author, jstring guard) {
    jstring fields[7] = { make, model, lens, dateTime, scanMake, author, guard };
    for (int i = 0; i < 7; i++) keep(env, 3 + i, fields[i]);
}
