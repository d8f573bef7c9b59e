/*
 * Reads Viewpoint's GPU busy percentage and per-pass GPU times by reflection, each behind its own
 * Guard with a budget of four failures. The class and member lookups happen on first use and are
 * cached in static fields. Callers get -1 or an empty string whenever data is missing or a guard
 * has tripped.
 */
package dev.norrezo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Optional, fully guarded reads of the Viewpoint timing data: the rolling
 * GPU busy percentage (viewpoint.platform.GpuBusy) and per-pass GPU times
 * (viewpoint.platform.Profile).
 */
public final class GpuStats {

    private static final Guard busyGuard = new Guard("gpu-busy", 4);
    private static final Guard passGuard = new Guard("gpu-passes", 4);

    private static Method percentMethod;
    private static boolean busyInit;

    private static String[] passNames;
    private static double[] recentGpuMs;
    private static boolean passInit;

    private GpuStats() {}

    /** GPU busy estimate 0-100, or -1 when unavailable/disabled. */
    public static float gpuBusyPercent() {
        Object v = busyGuard.run(() -> {
            // The init flag is set before the lookup, so a failed lookup is not repeated.
            // percentMethod then stays null, and later calls return -1 without any reflection.
            if (!busyInit) {
                busyInit = true;
                Class<?> clazz = Class.forName("viewpoint.platform.GpuBusy", false,
                        GpuStats.class.getClassLoader());
                percentMethod = clazz.getDeclaredMethod("percent");
                percentMethod.setAccessible(true);
            }
            if (percentMethod == null) return -1f;
            Object r = percentMethod.invoke(null);
            return r instanceof Number n ? n.floatValue() : -1f;
        }, -1f);
        // Unboxes the guarded result; anything that is not a Float reads as -1.
        return v instanceof Float f ? f : -1f;
    }

    /** Slowest passes by GPU ms, largest first. */
    public static String topPasses(int max) {
        Object v = passGuard.run(() -> {
            if (!passInit) {
                passInit = true;
                Class<?> clazz = Class.forName("viewpoint.platform.Profile", false,
                        GpuStats.class.getClassLoader());
                Field namesField = clazz.getDeclaredField("NAMES");
                namesField.setAccessible(true);
                Field msField = clazz.getDeclaredField("recentGpuMs");
                msField.setAccessible(true);
                // The fields are read once, and later calls read the current contents of these
                // same array objects.
                passNames = (String[]) namesField.get(null);
                recentGpuMs = (double[]) msField.get(null);
            }
            if (passNames == null || recentGpuMs == null) return "";
            // Only indices present in both arrays are considered.
            int n = Math.min(passNames.length, recentGpuMs.length);
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) order[i] = i;
            // Sorts pass indices by descending GPU ms, so the loop below can stop at the first
            // pass of 0.01ms or less. The result looks like "name 2.3ms  name 0.8ms", with two
            // spaces between entries.
            Arrays.sort(order, (a, b) -> Double.compare(recentGpuMs[b], recentGpuMs[a]));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Math.min(max, n); i++) {
                double ms = recentGpuMs[order[i]];
                if (ms <= 0.01) break;
                if (sb.length() > 0) sb.append("  ");
                sb.append(passNames[order[i]]).append(' ')
                        .append(String.format("%.1f", ms)).append("ms");
            }
            return sb.toString();
        }, "");
        return v instanceof String s ? s : "";
    }

    public static boolean isAvailable() {
        return gpuBusyPercent() >= 0;
    }
}
