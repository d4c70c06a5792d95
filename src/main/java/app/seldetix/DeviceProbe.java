/*
 * Holds GPU capability readings parsed from a probe JSON string and turns them into pixel limits,
 * a display badge and an upload object. parse gives valid = true only when the JSON has
 * max_storage_buffer_range; otherwise it returns a fallback with zero limits. applyCanary later
 * changes the public canary fields. effectiveStorageRange, maxPixels, describe and reportJson all
 * read those fields, so their results before and after applyCanary can differ.
 */
package app.seldetix;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备能力探测结果：从 GPU 探测 JSON 解析出单缓冲上限等读数，并换算成可渲染的像素上限；
 * 还可喂入 canary 实测结果，用实测可达的单缓冲上限替代读数。
 */
public final class DeviceProbe {
    /** canary 所需字节数。 */
    public static final long CANARY_NEED_BYTES = 504000000L;
    /** 单次 dispatch 的像素上限。 */
    public static final int DISPATCH_PIXEL_CAP = 16490040;
    /** 显存堆大小未知时 {@link #maxPixelsByMemory} 给出的像素上限。 */
    public static final int HARD_PIXEL_CAP = 42000000;

    public final long maxStorageBufferRange;   // 单缓冲上限（B）
    public final long heapDeviceLocal;         // 最大 DEVICE_LOCAL 堆（B）
    public final int maxWorkgroupCount;        // 每维最大 workgroup 数
    public final boolean valid;                // 探测是否拿到读数（false → 未探测=兜底）
    public final long maxMemoryAllocation;     // 单次内存分配上限（B）
    public final int maxImage2d;               // 2D 图像边长上限
    public final int maxWorkgroupInvocations;  // 单个 workgroup 最大调用数
    public final String api, driver;           // API 版本 / 驱动版本（上报用）
    public final String backend;               // GPU 后端名
    public final String device;                // GPU 名称（显示用）

    // canary 实测结果（applyCanary 填入）
    public boolean canaryRan = false;          // 有无跑 canary
    public boolean canaryPassed = false;       // probe_ok
    /**
     * After applyCanary runs, this is only ≤ 0 when maxStorageBufferRange itself is ≤ 0.
     */
    public long canaryEffectiveRange = 0;      // canary 测得的单缓冲可达上限（B）
    public String canarySkipped = "";          // canary 跳过原因（""=未跳过）
    public String canaryTiers = "";            // canary 分档结果 JSON 数组（原样透传，进上报）
    public long canaryMillis = 0;              // canary 总耗时

    private DeviceProbe(String backend, String device, long maxStorageBufferRange, long heapDeviceLocal, int maxWorkgroupCount, boolean valid,
                       long maxMemoryAllocation, int maxImage2d, int maxWorkgroupInvocations, String api, String driver) {
        this.backend = backend;
        this.device = device;
        this.maxStorageBufferRange = maxStorageBufferRange;
        this.heapDeviceLocal = heapDeviceLocal;
        this.maxWorkgroupCount = maxWorkgroupCount;
        this.valid = valid;
        this.maxMemoryAllocation = maxMemoryAllocation;
        this.maxImage2d = maxImage2d;
        this.maxWorkgroupInvocations = maxWorkgroupInvocations;
        // Only api and driver are mapped from null to "?"; backend and device are stored as given.
        this.api = api == null ? "?" : api;
        this.driver = driver == null ? "?" : driver;
    }

    /** 从探测 JSON 解析。缺 max_storage_buffer_range / 解析失败 / 过短 → 未探测（valid=false）；其余字段缺省为 0/?。 */
    public static DeviceProbe parse(String json) {
        try {
            // Inputs under 3 chars skip parsing and get the fallback.
            if (json == null || json.length() < 3) return missing();
            JSONObject o = new JSONObject(json);
            // Only this key decides validity. If it is present but not numeric, optLong gives 0,
            // and the probe is valid with range 0.
            if (!o.has("max_storage_buffer_range")) return missing();
            return new DeviceProbe(o.optString("backend", "?"),
                o.optString("device", "?"),
                o.optLong("max_storage_buffer_range", 0),
                o.optLong("heap_device_local", 0),
                o.optInt("max_workgroup_count", 0),
                true,
                o.optLong("max_memory_allocation", 0),
                o.optInt("max_image_2d", 0),
                o.optInt("max_workgroup_invocations", 0),
                o.optString("api", "?"),
                o.optString("driver", "?"));
        } catch (Throwable t) {
            // Any parse error also gives the fallback rather than an exception.
            return missing();
        }
    }

    private static DeviceProbe missing() {
        // valid=false → 未探测
        return new DeviceProbe("?", "?", 0, 0, 0, false, 0, 0, 0, "?", "?");
    }

    /** 喂入 canary 结果：解析 {probe_ok, tiers[], skipped, effective_range}；没有 probe_ok 则忽略。 */
    public void applyCanary(String json) {
        try {
            // A short or unusable string leaves every canary field as it was.
            if (json == null || json.length() < 3) return;
            JSONObject o = new JSONObject(json);
            // Without probe_ok nothing is changed, and canaryRan stays false.
            if (!o.has("probe_ok")) return;
            canaryRan = true;
            canaryPassed = o.optBoolean("probe_ok", false);
            canaryEffectiveRange = o.optLong("effective_range", maxStorageBufferRange);
            canarySkipped = o.optString("skipped", "");
            // An effective_range of 0 or less becomes the reading, so canaryMeasured then returns
            // false.
            if (canaryEffectiveRange <= 0) canaryEffectiveRange = maxStorageBufferRange;
            // tiers 原样存成 JSON 文本，随上报带出
            JSONArray tiers = o.optJSONArray("tiers");
            // A missing or non-array tiers value is stored as "[]".
            canaryTiers = (tiers == null) ? "[]" : tiers.toString();
        } catch (Throwable ignored) {
        }
    }

    /** canary 是否测出了与读数不同的上限（跑过、测得值 >0 且 ≠ range）。 */
    public boolean canaryMeasured() {
        // True even when the canary failed: for example, range 2 GiB with a measured 1 GiB still
        // counts as measured.
        return canaryRan && canaryEffectiveRange > 0 && canaryEffectiveRange != maxStorageBufferRange;
    }

    /** 实际可用的单缓冲上限（B）：canary 通过且实测值高于 range 时用实测值，否则 range。 */
    public long effectiveStorageRange() {
        // The measured value can only raise the limit; a lower or failed measurement keeps the
        // reading.
        return (canaryRan && canaryPassed && canaryEffectiveRange > maxStorageBufferRange)
            ? canaryEffectiveRange : maxStorageBufferRange;
    }

    /** 按绑定上限的像素天花板：每像素 12 B，留 20% 余量；上限未知时不设限。 */
    public long maxPixelsByBinding() {
        long range = effectiveStorageRange();
        // For range 1073741824, 1073741824/12 × 0.8 gives 71582788 px. A range of 0, as in an
        // invalid probe, gives Long.MAX_VALUE.
        return range > 0 ? (long) (range / 12.0 * 0.80) : Long.MAX_VALUE;
    }

    /** 按最大 DEVICE_LOCAL 堆的像素上限：先预留 1.5 GiB，余下按 100 B/px 计；堆大小未知时为 HARD_PIXEL_CAP。 */
    public static long maxPixelsByMemory(long heapBytes) {
        if (heapBytes <= 0) return HARD_PIXEL_CAP;
        // Heap 8589934592 − 1610612736 = 6979321856, divided by 100 gives 69793218 px. A heap
        // under 1.5 GiB gives 0.
        return Math.max(0, heapBytes - 1_610_612_736L) / 100;
    }

    /** 实际像素上限 = 按绑定上限计算的值。 */
    public long maxPixels() {
        // Returns the binding value unchanged, so an invalid probe gives Long.MAX_VALUE here.
        return maxPixelsByBinding();
    }

    /** 探测未拿到读数时视为受限。 */
    public boolean isLimited() {
        return !valid;
    }

    /** 像素上限换算成百万像素。 */
    public double maxMegapixels() {
        return maxPixels() / 1_000_000.0;
    }

    /** 对外硬件描述：“设备名 · 单缓冲 N MiB（分块）”，附 canary 实测结论；无单缓冲读数时注明无上限。 */
    public String describe() {
        if (!valid) return "设备信息读取失败";
        StringBuilder badge = new StringBuilder(device != null && !device.isEmpty() ? device : "GPU");
        if (maxStorageBufferRange > 0) {
            // Rounded to whole MiB: 134217728 B shows as 128 MiB.
            badge.append(" · 单缓冲 ").append(Math.round(maxStorageBufferRange / 1048576.0)).append(" MiB").append("（分块）");
            // A measured different value wins. A pass at the same value shows as confirmed, and a
            // run that did not pass shows as not exceeded.
            if (canaryMeasured()) badge.append(" · 实测可到 ").append(Math.round(canaryEffectiveRange / 1048576.0)).append(" MiB");
            else if (canaryRan && canaryPassed) badge.append(" · 实测确认");
            else if (canaryRan) badge.append(" · 实测未能突破");
        } else {
            // Reached when the probe is valid but the range reading is 0 or less.
            badge.append(" · 无单缓冲上限");
        }
        return badge.toString();
    }

    /** 设备规格 JSON（上报用）：探测读数 + 设备型号 + 包版本 + 本次像素预算 + canary 结果。 */
    public JSONObject reportJson(String appVersion, int appCode, String android, int sdk,
                                 String brand, String model, String hardware,
                                 long budgetPixels) {
        // If a put throws partway, the object is returned with the keys added so far.
        JSONObject o = new JSONObject();
        try {
            o.put("v", 1);
            o.put("app", appVersion);
            o.put("app_code", appCode);
            o.put("android", android);
            o.put("sdk", sdk);
            o.put("brand", brand);
            o.put("model", model);
            o.put("device", hardware);
            o.put("gpu", device == null ? "?" : device);
            o.put("api", api);
            o.put("driver", driver);
            o.put("range", maxStorageBufferRange);
            o.put("alloc", maxMemoryAllocation);
            o.put("img2d", maxImage2d);
            o.put("wg_inv", maxWorkgroupInvocations);
            o.put("wg_count", maxWorkgroupCount);
            o.put("heap0", heapDeviceLocal);
            o.put("valid", valid);
            o.put("canary_ran", canaryRan);
            o.put("canary_ok", canaryPassed);
            o.put("canary_effective", canaryEffectiveRange);
            o.put("canary_skipped", canarySkipped);
            // Stored as a JSON string rather than a nested array, so the receiver must parse it
            // again.
            o.put("canary_tiers", canaryTiers);       // canary 分档结果
            o.put("budget_px", budgetPixels);        // 本次像素预算
            o.put("limited", isLimited());
            o.put("ts", System.currentTimeMillis() / 1000);  // 上报时刻（秒）
        } catch (Throwable ignored) {
        }
        return o;
    }
}
