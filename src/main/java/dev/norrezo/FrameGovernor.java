/*
 * Measures per-frame, Viewpoint-render and capture durations, and in adaptive mode moves separate
 * CPU and GPU indices down or up a fixed factor ladder to keep frame time near a target budget.
 * The host calls onFrameStart and onFrameEnd around every frame, and the paired render and capture
 * hooks around those stages. The first onFrameStart binds the knobs and memory pools and applies
 * the configured mode and memory scale. Every onFrameEnd records a sample and may run one
 * controller decision. All state is static and shared, and the readouts derive fps, lows and the
 * CPU/GPU load split from the same three sample rings.
 */
package dev.norrezo;

/**
 * Frame-time governor: holds the current CPU/GPU quality indices, the
 * adaptive controller, and the frame / Viewpoint-render / capture timing
 * rings used for the fps and one-percent-low readouts.
 */
public final class FrameGovernor {

    /** Adaptive controller quality steps; the controller walks this ladder. */
    private static final float[] FACTOR_STEPS = {0.30f, 0.40f, 0.50f, 0.60f, 0.70f, 0.80f, 0.90f, 1.00f};

    // One-percent-low / smoothing ring: ~4s of frames at 60 FPS.
    private static final int FRAME_HISTORY = 240;
    /**
     * Decisions run at most every 500ms, and after any applied step a further 1000ms cooldown must
     * pass. Climbing needs three consecutive good windows, so an upward step needs at least 1.5s
     * of stable frames.
     */
    private static final int DECISION_INTERVAL_MS = 500;
    private static final int COOLDOWN_MS = 1000;
    private static final int STABLE_WINDOWS_TO_CLIMB = 3;
    private static final int WARMUP_FRAMES = 30;
    /**
     * Fallback GPU-bound test, used when no busy percentage is available: the Viewpoint render
     * share of mean frame time is at or above 45%. Otherwise a GPU busy reading at or above 55%
     * decides.
     */
    private static final float RENDER_SHARE_GPU_BOUND = 0.45f;
    private static final float GPU_BUSY_THRESHOLD = 55.0f;
    private static final int EXPORT_INTERVAL_MS = 5000;

    private static final Stats frameMs = new Stats(FRAME_HISTORY);
    private static final Stats vpRenderMs = new Stats(FRAME_HISTORY);
    private static final Stats captureMs = new Stats(FRAME_HISTORY);

    private static long frameStartNs;
    private static long vpRenderStartNs;
    private static long captureStartNs;

    /**
     * A value of -1 means no decision has run yet, so the first tick is not rate-limited.
     * lastChangeAt starts at 0, so the cooldown is already over.
     */
    private static long lastDecisionAt = -1;
    private static long lastChangeAt;
    private static long lastExportAt;
    private static int stableWindows;

    /**
     * Both sides start at the top step, factor 1.00, and only move within minIdx(side) up to the
     * last index.
     */
    private static int cpuIdx = FACTOR_STEPS.length - 1;
    private static int gpuIdx = FACTOR_STEPS.length - 1;

    private static String lastAction = "idle";
    private static boolean initialized;

    private FrameGovernor() {}

    /** Called at the start of each frame; performs one-time setup on the first call. */
    public static void onFrameStart() {
        // Setup waits for the first frame, and the flag makes knob and pool binding and the
        // initial applies run once. The flag is set first, so a setup step that throws is not
        // retried on later frames.
        if (!initialized) {
            initialized = true;
            ViewpointKnobs.ensureBound();
            ViewpointMemory.ensureBound();
            ViewpointMemory.applyScale(Config.memoryScale);
            PZOCompat.init();
            applyAll("initial apply");
        }
        KeyPoller.poll();
        // The timestamp is taken after polling, so hotkey handling is not counted in the frame
        // sample.
        frameStartNs = System.nanoTime();
    }

    /** Called at the end of each frame. */
    public static void onFrameEnd() {
        // Converts nanoseconds to float milliseconds, e.g. 16_666_667ns becomes about 16.67ms.
        frameMs.push((System.nanoTime() - frameStartNs) / 1_000_000f);
        PresentCounter.sample();

        // The controller ticks only when the knobs are bound, the mod is enabled and the mode is
        // adaptive. Stats export runs in every mode.
        if (ViewpointKnobs.ensureBound()
                && Config.enabled
                && Config.governor == Config.GovernorMode.ADAPTIVE) {
            tick();
        }
        maybeExportStats();
    }

    public static void onVpRenderStart() {
        vpRenderStartNs = System.nanoTime();
    }

    public static void onVpRenderEnd() {
        // A zero start marks no open measurement, so an end without a matching start is ignored
        // and each start is counted at most once.
        if (vpRenderStartNs != 0) {
            vpRenderMs.push((System.nanoTime() - vpRenderStartNs) / 1_000_000f);
            vpRenderStartNs = 0;
        }
    }

    public static void onCaptureStart() {
        captureStartNs = System.nanoTime();
    }

    public static void onCaptureEnd() {
        if (captureStartNs != 0) {
            captureMs.push((System.nanoTime() - captureStartNs) / 1_000_000f);
            captureStartNs = 0;
        }
    }

    // --- adaptive controller ------------------------------------------------

    private static void tick() {
        long now = System.currentTimeMillis();
        if (lastDecisionAt >= 0 && now - lastDecisionAt < DECISION_INTERVAL_MS) return;
        lastDecisionAt = now;
        // Until 30 frame samples exist no step is taken, but the decision window is still used up.
        if (frameMs.size() < WARMUP_FRAMES) return;
        if (now - lastChangeAt < COOLDOWN_MS) return; // let the previous step take effect

        // Example at targetFps 60: the budget is 16.67ms. The controller steps down when p90
        // exceeds 20.0ms and counts a stable window when the mean is below 13.33ms. Anything in
        // between is the dead band, which resets the climb counter.
        float budget = frameBudgetMs();
        float p90 = frameMs.percentile(0.90f);
        float avg = frameMs.mean();

        if (p90 > budget * 1.20f) {
            stableWindows = 0;
            stepDown(budget, p90, gpuBound());
        } else if (avg < budget * 0.80f) {
            if (++stableWindows >= STABLE_WINDOWS_TO_CLIMB) {
                stableWindows = 0;
                stepUp(budget, avg);
            }
        } else {
            stableWindows = 0; // inside the dead band — hold
        }
    }

    private static boolean gpuBound() {
        float gpuBusy = GpuStats.gpuBusyPercent();
        if (gpuBusy >= 0) return gpuBusy >= GPU_BUSY_THRESHOLD;
        return vpShare() >= RENDER_SHARE_GPU_BOUND;
    }

    /**
     * Steps down the bottleneck side first (GPU when gpuBound, else CPU). The other side moves
     * only if the first is not adaptive or is at its floor, and the reason is then tagged as a
     * fallback. If neither side can move, nothing is applied and the cooldown is not restarted.
     */
    private static void stepDown(float budget, float p90, boolean gpuBound) {
        String why = String.format("p90 %.1fms > %.1fms, %s", p90, budget * 1.2f,
                gpuBound ? "GPU-bound" : "game-thread-bound");
        if (gpuBound) {
            if (stepIdxDown(gpuIdx, "gpu", Config.gpuAdaptive, why, false)) {
                return;
            }
            if (stepIdxDown(cpuIdx, "cpu", Config.cpuAdaptive, why, true)) {
                return;
            }
        } else {
            if (stepIdxDown(cpuIdx, "cpu", Config.cpuAdaptive, why, false)) {
                return;
            }
            if (stepIdxDown(gpuIdx, "gpu", Config.gpuAdaptive, why, true)) {
                return;
            }
        }
        lastAction = "at quality floor - " + why;
        Log.debug("governor: " + lastAction);
    }

    /**
     * Climbs in the opposite order: the side that is not the bottleneck is raised first. The
     * bottleneck side is raised only when the other side is at the top or not adaptive.
     */
    private static void stepUp(float budget, float avg) {
        String why = String.format("mean %.1fms < %.1fms, stable", avg, budget * 0.8f);
        if (gpuBound()) {
            if (stepIdxUp(cpuIdx, "cpu", Config.cpuAdaptive, why)) {
                return;
            }
            if (stepIdxUp(gpuIdx, "gpu", Config.gpuAdaptive, why)) {
                return;
            }
        } else {
            if (stepIdxUp(gpuIdx, "gpu", Config.gpuAdaptive, why)) {
                return;
            }
            if (stepIdxUp(cpuIdx, "cpu", Config.cpuAdaptive, why)) {
                return;
            }
        }
        lastAction = "at quality ceiling - " + why;
        Log.debug("governor: " + lastAction);
    }

    /**
     * Takes the index by value and writes the decremented value back to the matching static field.
     * The floor comes from the configured minimum factor, so the index never goes below
     * minIdx(side). Returns true only when a step was applied.
     */
    private static boolean stepIdxDown(int idx, String side, boolean allowed, String why, boolean fallback) {
        if (!allowed) return false;
        int floor = minIdx(side);
        if (idx <= floor) return false;
        idx--;
        if ("gpu".equals(side)) {
            gpuIdx = idx;
        } else {
            cpuIdx = idx;
        }
        apply(side, FACTOR_STEPS[idx], why + (fallback ? " (other side at floor)" : ""));
        return true;
    }

    private static boolean stepIdxUp(int idx, String side, boolean allowed, String why) {
        if (!allowed) return false;
        // The ceiling is always the last ladder step; no maximum factor is configured.
        if (idx >= FACTOR_STEPS.length - 1) return false;
        idx++;
        if ("gpu".equals(side)) {
            gpuIdx = idx;
        } else {
            cpuIdx = idx;
        }
        apply(side, FACTOR_STEPS[idx], why);
        return true;
    }

    private static void apply(String side, float factor, String why) {
        // Records the change time, which starts the cooldown checked in tick.
        int knobs = ViewpointKnobs.applyFactor(side, factor);
        lastAction = String.format("%s x%.2f (%d knobs) - %s", side, factor, knobs, why);
        lastChangeAt = System.currentTimeMillis();
        Log.info("governor: " + lastAction);
    }

    /** Apply the current mode to all knobs. */
    public static void applyAll(String why) {
        // Disabled overrides every governor mode: both sides go back to Viewpoint's stock values.
        if (!Config.enabled) {
            lastAction = "disabled - restoring Viewpoint stock values";
            ViewpointKnobs.restore("cpu");
            ViewpointKnobs.restore("gpu");
            return;
        }
        switch (Config.governor) {
            case OFF -> {
                ViewpointKnobs.restore("cpu");
                ViewpointKnobs.restore("gpu");
                lastAction = "governor off - Viewpoint stock values (" + why + ")";
            }
            case FIXED -> {
                // The indices snap to the nearest ladder step, while the knobs get the exact
                // configured factor. For example, 0.74 is applied as 0.74 but reported as x0.70,
                // and a later switch to adaptive starts from step 0.70.
                cpuIdx = nearestIdx(Config.cpuFactorFixed);
                gpuIdx = nearestIdx(Config.gpuFactorFixed);
                ViewpointKnobs.applyFactor("cpu", Config.cpuFactorFixed);
                ViewpointKnobs.applyFactor("gpu", Config.gpuFactorFixed);
                lastAction = String.format("fixed mode - cpu x%.2f gpu x%.2f (%s)",
                        Config.cpuFactorFixed, Config.gpuFactorFixed, why);
            }
            // Adaptive mode keeps the current indices, clamped to the configured floor, and applies
            // their factors (stock at the top step). The controller moves them on later ticks.
            default -> {
                clampIdx();
                ViewpointKnobs.applyFactor("cpu", FACTOR_STEPS[cpuIdx]);
                ViewpointKnobs.applyFactor("gpu", FACTOR_STEPS[gpuIdx]);
                lastAction = "adaptive mode armed (" + why + ")";
            }
        }
    }

    private static void maybeExportStats() {
        if (!Config.statsExport) return;
        long now = System.currentTimeMillis();
        // Rows are written at most every 5s while export is enabled.
        if (now - lastExportAt < EXPORT_INTERVAL_MS) return;
        lastExportAt = now;
        StatsExporter.writeRow(fps(), frameMean(), frameMs.percentile(0.90f), frameP99(),
                GpuStats.gpuBusyPercent(), vpRenderMs.mean(), captureMs.mean(),
                cpuFactor(), gpuFactor());
    }

    // --- readouts -----------------------------------------------------------

    public static float fps() {
        float m = frameMs.mean();
        // A mean frame time under 0.01ms, which includes an empty ring, reads as 0 fps rather than
        // dividing by almost zero. A 16ms mean gives 62.5 fps.
        return m > 0.01f ? 1000f / m : 0f;
    }

    public static float fpsOnePercentLow() {
        // The one-percent low is the inverse of the 99th-percentile frame time, e.g. a p99 of 25ms
        // gives 40 fps.
        float p99 = frameP99();
        return p99 > 0.01f ? 1000f / p99 : 0f;
    }

    public static float frameMean() {
        return frameMs.mean();
    }

    public static float frameP99() {
        return frameMs.percentile(0.99f);
    }

    public static float vpRenderMean() {
        return vpRenderMs.mean();
    }

    public static float captureMean() {
        return captureMs.mean();
    }

    /** Fraction of frame time spent in Viewpoint's render routines (probe estimate). */
    public static float vpShare() {
        float total = frameMs.mean();
        if (total < 0.01f) return 0f;
        // Clamped to 0..1 because the two means come from different rings and can disagree. For
        // example, a 6ms render in a 15ms frame gives 0.40.
        return Math.max(0f, Math.min(1f, vpRenderMs.mean() / total));
    }

    public static float cpuFactor() {
        return FACTOR_STEPS[cpuIdx];
    }

    public static float gpuFactor() {
        return FACTOR_STEPS[gpuIdx];
    }

    public static String lastAction() {
        return lastAction;
    }

    /** Presented frame rate as reported by PresentCounter. */
    public static float presentedFps() {
        return PresentCounter.presentedFps();
    }

    public static String status() {
        return String.format(
                "fps %.1f | frame %.1fms | p99 %.1fms | gpu-busy %.0f%% | vp-render %.1fms | capture %.1fms | cpu x%.2f gpu x%.2f | %s",
                fps(), frameMean(), frameP99(), GpuStats.gpuBusyPercent(),
                vpRenderMs.mean(), captureMs.mean(), cpuFactor(), gpuFactor(), lastAction);
    }

    // --- internals ----------------------------------------------------------

    private static float frameBudgetMs() {
        // Target fps is floored at 15, so the budget is at most about 66.7ms. A target of 60 fps
        // gives 16.67ms.
        return 1000f / Math.max(15, Config.targetFps);
    }

    private static int minIdx(String side) {
        float min = "gpu".equals(side) ? Config.gpuFactorMin : Config.cpuFactorMin;
        // Returns the first step at or above the configured minimum, with 0.001 slack for float
        // rounding. A minimum of 0.5 gives index 2, and a minimum above 1.00 pins the side at the
        // top step.
        for (int i = 0; i < FACTOR_STEPS.length; i++) {
            if (FACTOR_STEPS[i] >= min - 0.001f) return i;
        }
        return FACTOR_STEPS.length - 1;
    }

    private static void clampIdx() {
        cpuIdx = Math.max(minIdx("cpu"), Math.min(FACTOR_STEPS.length - 1, cpuIdx));
        gpuIdx = Math.max(minIdx("gpu"), Math.min(FACTOR_STEPS.length - 1, gpuIdx));
    }

    private static int nearestIdx(float factor) {
        int best = 0;
        float bestDelta = Float.MAX_VALUE;
        // The strict less-than keeps the lower index when two steps are equally distant.
        for (int i = 0; i < FACTOR_STEPS.length; i++) {
            float d = Math.abs(FACTOR_STEPS[i] - factor);
            if (d < bestDelta) {
                bestDelta = d;
                best = i;
            }
        }
        return best;
    }
}
