/*
 * Turns a cumulative present counter kept by Viewpoint into a presents-per-second figure. sample
 * reads the counter and keeps the first reading as a baseline. Once at least a second has passed,
 * it divides the counter difference by the elapsed time and caches the result in presentedFps,
 * which presentedFps() returns without sampling.
 */
package dev.norrezo;

import java.lang.reflect.Field;

/**
 * Presents-per-second read from the static {@code long} {@code viewpoint.platform.FrameTimes#count}.
 * The rate is recomputed at most once per second inside {@link #sample()}.
 */
public final class PresentCounter {
    private PresentCounter() {
    }

    private static final Guard guard = new Guard("present-counter", 3);

    private static Field countField;
    private static boolean init;
    private static long lastCount = -1;
    private static long lastSampleNs;
    private static float presentedFps = -1f;

    /**
     * Returns the most recent presents-per-second estimate (recomputed at most once a second),
     * or -1 before the first full interval or on failure.
     */
    static float sample() {
        Object v = guard.run(() -> {
            if (!init) {
                // init is set before the lookup, so if FrameTimes or its field is missing the
                // lookup is not repeated. Later calls then return -1 at the null check.
                init = true;
                Class<?> ft = Class.forName("viewpoint.platform.FrameTimes", false,
                        PresentCounter.class.getClassLoader());
                countField = ft.getDeclaredField("count");
                countField.setAccessible(true);
            }
            if (countField == null) {
                return -1f;
            }
            long c = countField.getLong(null);
            long now = System.nanoTime();
            if (lastCount < 0) {
                lastCount = c;
                lastSampleNs = now;
                return -1f;
            }
            long dt = now - lastSampleNs;
            if (dt >= 1_000_000_000L) {
                // Example: 72 presents over 1.2 s (1.2e9 ns) gives 60.0. Calls made before a full
                // second has passed return the cached value unchanged.
                presentedFps = (c - lastCount) * 1e9f / dt;
                lastCount = c;
                lastSampleNs = now;
            }
            return presentedFps;
        }, -1f);
        // Unboxes the guarded result; anything that is not a Float reads as -1.
        return v instanceof Float f ? f : -1f;
    }

    /** Cached presents-per-second from the last sample, or -1. */
    public static float presentedFps() {
        return presentedFps;
    }
}
