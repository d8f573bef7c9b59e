/*
 * Detects whether PZ_Optimization is installed and, once per session, turns this mod's overlay off
 * when it is. isDetected runs detect at most once and caches the answer in detected, which init
 * and status both read. init also records in policyApplied that the policy has run, so only its
 * first call can change Config.overlay.
 */
package dev.norrezo;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Coexistence with the <b>PZ_Optimization</b> mod.
 *
 * <p>Detection checks for its cache directory under {@code ~/Zomboid/pzopt} and for a few of
 * its likely classes. When it is present and {@code Config.deferToPZOpt} is not OFF, our
 * overlay is switched off because PZ_Optimization brings its own.
 */
public final class PZOCompat {
    private PZOCompat() {
    }

    /** Directory whose presence indicates a PZ_Optimization install. */
    private static final Path PZOPT_CACHE_DIR =
            Path.of(System.getProperty("user.home", "."), "Zomboid", "pzopt");

    /** Likely PZO classes; any match counts. */
    private static final String[] PROBE_CLASSES = {
            "pzopt.Main",
            "pzopt.Opts",
            "pzopt.PZOpt",
            "pzopt.Properties",
    };

    /**
     * Null means detection has not run yet; the boxed type keeps that apart from a false result.
     */
    private static Boolean detected;
    private static boolean policyApplied;

    /** Detects once and caches the result. */
    public static synchronized boolean isDetected() {
        if (detected == null) {
            detected = detect();
        }
        return detected;
    }

    private static boolean detect() {
        try {
            // A failure to check the directory counts as not found, and the class probes still
            // run.
            if (Files.exists(PZOPT_CACHE_DIR)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        for (String probe : PROBE_CLASSES) {
            try {
                // Passing false loads the class without running its static initializers. Any
                // Throwable, including linkage errors, just means that name is absent and the next
                // probe is tried.
                Class.forName(probe, false, PZOCompat.class.getClassLoader());
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /** One-shot coexistence policy; later calls do nothing. */
    public static synchronized void init() {
        if (policyApplied) {
            return;
        }
        // Set before detection, so a second call returns at once even if this one goes on to log
        // or change config.
        policyApplied = true;
        if (!isDetected()) {
            Log.info("PZ_Optimization not detected - running standalone");
            return;
        }

        Log.info("PZ_Optimization detected - compatible. Its class overrides and our ZombieBuddy"
                + " hooks stack cleanly; no code is shared (PZO carries no open license). Our"
                + " mesh budget and Viewpoint-side features stay active.");

        boolean deferOverlay = Config.deferToPZOpt != Config.PzoDefer.OFF;
        // Only an overlay that is currently on is switched off; with deferToPZOpt OFF the setting
        // is left as configured.
        if (deferOverlay && Config.overlay) {
            Config.overlay = false;
            Log.info("deferToPZOpt: our overlay is OFF while PZ_Optimization is installed"
                    + " (it has its own F9 overlay). Set overlay=true to force ours on.");
        }
    }

    /** Short status text for display. */
    public static String status() {
        return isDetected() ? "PZ_Optimization: detected" : "PZ_Optimization: absent";
    }
}
