/*
 * Holds every user setting as a volatile static field and moves the settings to and from a
 * properties file. load rebuilds all fields from the file with defaults and clamps, and save
 * writes all fields back through a temporary file. watchLoop polls maybeReload every five seconds,
 * which reloads and re-applies only when the file's modification time differs from lastLoaded.
 * load, save and maybeReload are synchronized on the class, so a setter's save and the watcher's
 * reload cannot interleave; readers of the fields take no lock and rely on volatile for
 * visibility.
 */
package dev.norrezo;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;

/**
 * User configuration for Viewpoint FPS Optimization.
 *
 * <p>Stored at {@code ~/Zomboid/norrezo.properties}: missing keys default, unknown keys are ignored, invalid values
 * fall back to the default and numbers are clamped to their range. The file is checked every 5 s by the watch
 * thread and reloaded when it changed on disk.
 */
public final class Config {

    /**
     * Read from the file case-insensitively by mode(); load falls back to ADAPTIVE for an unknown
     * name.
     */
    public enum GovernorMode {
        /** Adaptive CPU/GPU scale factors. */
        ADAPTIVE,
        /** CPU/GPU scale factors fixed at the cpuFactorFixed / gpuFactorFixed values. */
        FIXED,
        /** No scaling at all. */
        OFF
    }

    /** When to defer to PZO. */
    public enum PzoDefer {
        /** Decide automatically. */
        AUTO,
        /** Always defer. */
        ON,
        /** Never defer. */
        OFF
    }

    static final Path FILE = Path.of(System.getProperty("user.home", "."), "Zomboid", "norrezo.properties");

    // ---- general ----
    public static volatile boolean enabled = true;
    public static volatile GovernorMode governor = GovernorMode.ADAPTIVE;
    public static volatile int targetFps = 60;

    // ---- knob governor ----
    public static volatile boolean cpuAdaptive = true;
    public static volatile boolean gpuAdaptive = true;
    public static volatile float cpuFactorMin = 0.30f;
    public static volatile float gpuFactorMin = 0.30f;
    public static volatile float cpuFactorFixed = 1.0f;
    public static volatile float gpuFactorFixed = 1.0f;

    // ---- VRAM ----
    /** Memory scale, clamped to 0.3-2.0. */
    public static volatile float memoryScale = 1.0f;

    // ---- overlay ----
    public static volatile boolean overlay = true;
    public static volatile boolean overlayDetail = true;
    public static volatile int overlayKey = 67; // LWJGL Keyboard.KEY_F9

    // ---- diagnostics / export ----
    public static volatile boolean statsExport = false;

    public static volatile PzoDefer deferToPZOpt = PzoDefer.AUTO;

    /** First launch only: adjust the cpu-factor floor and target by logical core count. */
    public static volatile boolean autoProfile = true;
    public static volatile boolean debug = false;
    // ---------------------------------------------------------------------------------------------------------------

    private static long lastLoaded = -1L;
    /**
     * Limits the core-count profile to one run per process, even if load runs again before a file
     * exists.
     */
    private static boolean profiled = false;

    private Config() {
    }

    public static synchronized void load() {
        // A missing file marks a first run; the fields still get their defaults, and load creates
        // no file.
        boolean firstRun = !Files.exists(FILE);
        Properties p = new Properties();
        if (!firstRun) {
            try (InputStream in = Files.newInputStream(FILE)) {
                p.load(in);
                lastLoaded = Files.getLastModifiedTime(FILE).toMillis();
            } catch (Throwable t) {
                // On a read error lastLoaded is left unchanged, so the watcher retries on its next
                // pass; keys that were not parsed fall back to defaults.
                Log.warn("could not read " + FILE + " (" + t + ") - defaults in use");
            }
        }
        // Every field is reassigned from p, so a key deleted from the file reverts to its default
        // rather than keeping its in-memory value.
        enabled = bool(p, "enabled", true);
        governor = mode(p.getProperty("governor"), GovernorMode.ADAPTIVE);
        // The cast truncates after clamping: "59.9" gives 59, "1000" gives 480 and "abc" gives 60.
        targetFps = (int) clampD(num(p, "targetFps", 60), 15, 480);
        cpuAdaptive = bool(p, "cpuAdaptive", true);
        gpuAdaptive = bool(p, "gpuAdaptive", true);
        cpuFactorMin = (float) clampD(num(p, "cpuFactorMin", 0.3), 0.1, 1.0);
        gpuFactorMin = (float) clampD(num(p, "gpuFactorMin", 0.3), 0.1, 1.0);
        cpuFactorFixed = (float) clampD(num(p, "cpuFactorFixed", 1.0), 0.1, 1.0);
        gpuFactorFixed = (float) clampD(num(p, "gpuFactorFixed", 1.0), 0.1, 1.0);
        memoryScale = (float) clampD(num(p, "memoryScale", 1.0), 0.3, 2.0);
        overlay = bool(p, "overlay", true);
        overlayDetail = bool(p, "overlayDetail", true);
        overlayKey = (int) clampD(num(p, "overlayKey", 67), 1, 400);
        statsExport = bool(p, "statsExport", false);
        deferToPZOpt = pzoDefer(p.getProperty("deferToPZOpt"), PzoDefer.AUTO);
        autoProfile = bool(p, "autoProfile", true);
        debug = bool(p, "debug", false);

        // Examples: 4 logical cores keep the floor at 0.30 and cap the target at 45; 16 cores
        // raise the floor to 0.50; 5 to 11 cores change nothing. load does not write these values
        // back itself.
        if (firstRun && autoProfile && !profiled) {
            profiled = true;
            int cores = Runtime.getRuntime().availableProcessors();
            if (cores <= 4) {
                cpuFactorMin = 0.30f;
                targetFps = Math.min(targetFps, 45);
            } else if (cores >= 12) {
                cpuFactorMin = 0.50f;
            }
            Log.info("autoProfile: " + cores + " logical cores -> cpuFactorMin=" + trim(cpuFactorMin) + ", targetFps="
                    + targetFps);
        }
    }

    public static synchronized void save() {
        try {
            Files.createDirectories(FILE.getParent());
            // The full contents go to a sibling .tmp file first and only then replace the real
            // file, so the old file stays whole if writing fails; errors are logged and not thrown
            // to the caller.
            Path tmp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            try (BufferedWriter w = Files.newBufferedWriter(tmp)) {
                w.write("# Viewpoint FPS Optimization - live-tunable, edits hot-reload within ~5 s");
                w.newLine();
                for (var e : snapshot().entrySet()) {
                    w.write(e.getKey() + "=" + e.getValue());
                    w.newLine();
                }
            }
            Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING);
            // Recording the new time stops maybeReload from seeing this process's own write as an
            // outside change.
            lastLoaded = Files.getLastModifiedTime(FILE).toMillis();
        } catch (Throwable t) {
            Log.warn("could not save config: " + t);
        }
    }

    /** Re-load when the file changed on disk. Safe no-op otherwise. */
    public static synchronized void maybeReload() {
        try {
            if (!Files.exists(FILE)) return;
            long mtime = Files.getLastModifiedTime(FILE).toMillis();
            // An equal time means nothing changed since the last read or write; any different
            // value, older or newer, triggers a reload.
            if (mtime == lastLoaded) return;
            Log.info("config change detected - reloading");
            load();
            // After reloading, both the governor and the memory scale are re-applied, so edits
            // take effect without a restart.
            FrameGovernor.applyAll("config reload");
            // memoryScale hot-applies too
            ViewpointMemory.applyScale(memoryScale);
        } catch (Throwable t) {
            // swallow - the watcher thread must never die
        }
    }

    /**
     * Runs until its thread is interrupted during the sleep; maybeReload catches its own errors,
     * so they do not end the loop.
     */
    static void watchLoop() {
        while (true) {
            maybeReload();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static String describe() {
        return "governor=" + governor.name().toLowerCase()
                + " targetFps=" + targetFps
                + " cpu[" + (cpuAdaptive ? "adaptive" : "off") + " >=" + trim(cpuFactorMin) + "]"
                + " gpu[" + (gpuAdaptive ? "adaptive" : "off") + " >=" + trim(gpuFactorMin) + "]"
                + " memoryScale=" + trim(memoryScale)
                + " overlay=" + overlay + " statsExport=" + statsExport + " enabled=" + enabled;
    }

    /**
     * TreeMap sorts the keys alphabetically, so the saved file keeps a stable order; it holds the
     * same keys load reads, so a save followed by load restores the values apart from trim's
     * rounding.
     */
    private static TreeMap<String, String> snapshot() {
        TreeMap<String, String> m = new TreeMap<>();
        m.put("enabled", String.valueOf(enabled));
        m.put("governor", governor.name().toLowerCase());
        m.put("targetFps", String.valueOf(targetFps));
        m.put("cpuAdaptive", String.valueOf(cpuAdaptive));
        m.put("gpuAdaptive", String.valueOf(gpuAdaptive));
        m.put("cpuFactorMin", trim(cpuFactorMin));
        m.put("gpuFactorMin", trim(gpuFactorMin));
        m.put("cpuFactorFixed", trim(cpuFactorFixed));
        m.put("gpuFactorFixed", trim(gpuFactorFixed));
        m.put("memoryScale", trim(memoryScale));
        m.put("overlay", String.valueOf(overlay));
        m.put("overlayDetail", String.valueOf(overlayDetail));
        m.put("overlayKey", String.valueOf(overlayKey));
        m.put("statsExport", String.valueOf(statsExport));
        m.put("deferToPZOpt", deferToPZOpt.name().toLowerCase());
        m.put("autoProfile", String.valueOf(autoProfile));
        m.put("debug", String.valueOf(debug));
        return m;
    }

    // Locale.ROOT keeps the decimal point so Double.parseDouble can read the value back
    private static String trim(float v) {
        // Whole values print without decimals and others with two: 1.0f gives "1", 0.3f gives
        // "0.30" and 0.333f gives "0.33".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v);
    }

    private static boolean bool(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        if (v == null) return def;
        // Accepts true/yes/1/on and false/no/0/off in any case after trimming; anything else, like
        // "maybe", yields the default.
        return switch (v.trim().toLowerCase()) {
            case "true", "yes", "1", "on" -> true;
            case "false", "no", "0", "off" -> false;
            default -> def;
        };
    }

    /**
     * A value that does not parse as a double yields the default; load applies the range check
     * afterwards with clampD.
     */
    private static double num(Properties p, String key, double def) {
        String v = p.getProperty(key);
        if (v == null) return def;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double clampD(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private static GovernorMode mode(String v, GovernorMode def) {
        if (v == null) return def;
        try {
            return GovernorMode.valueOf(v.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    private static PzoDefer pzoDefer(String v, PzoDefer def) {
        if (v == null) return def;
        try {
            return PzoDefer.valueOf(v.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
