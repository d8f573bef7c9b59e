/*
 * Gives the Lua side one static class for reading telemetry and changing settings. Getters pass
 * straight through to FrameGovernor, GpuStats, ViewpointMemory, PZOCompat and FrameCapControl.
 * Setters clamp the incoming value, write the matching static Config field and persist it with
 * Config.save; for settings that change scaling they then call FrameGovernor.applyAll or
 * ViewpointMemory.applyScale. The Config write must come before save, because save serialises the
 * current fields. Save also records the new file time, so the five-second config watcher does not
 * treat the Lua change as an outside edit and reload it.
 */
package dev.norrezo;

import me.zed_0xff.zombie_buddy.Exposer;

/**
 * Static facade exposed to the PZ Lua scripting layer via ZombieBuddy's
 * {@link me.zed_0xff.zombie_buddy.Exposer.LuaClass}: Lua can read the live FPS telemetry and drive the governor
 * settings.
 *
 * <pre>
 *   print(NORREZOBridge.getFps(), NORREZOBridge.getGpuBusyPercent())
 *   NORREZOBridge.setGovernor("fixed")
 *   NORREZOBridge.setCpuFactorFixed(0.5)
 * </pre>
 *
 * The configuration setters persist to {@code norrezo.properties}, so Lua changes survive restarts.
 */
@Exposer.LuaClass(name = "NORREZOBridge")
public final class Bridge {

    /**
     * The class holds only static entry points and is never instantiated.
     */
    private Bridge() {
    }

    public static String ping() {
        return "norrezo-" + Main.VERSION;
    }

    public static String getVersion() {
        return Main.VERSION;
    }

    /** Supported-knob dump (see {@link ViewpointKnobs#statusShort()}). */
    public static String getCapabilities() {
        // Joins the knob, memory and frame-cap summaries with " | "; the frame-cap part calls
        // FrameCapControl.isAvailable, which binds that class on first use.
        return ViewpointKnobs.statusShort()
                + " | " + ViewpointMemory.statusShort()
                + " | frameCap " + (FrameCapControl.isAvailable() ? "available" : "unavailable");
    }

    // ---- telemetry ----------------------------------------------------------------------------------------------

    public static String getStatus() {
        // Telemetry getters keep no state here; each value is whatever the named class reports at
        // the moment of the call.
        return FrameGovernor.status();
    }

    public static String getKnobDump() {
        return ViewpointKnobs.describe();
    }

    public static String getMemoryDump() {
        return ViewpointMemory.describe();
    }

    public static String getCompatibility() {
        return PZOCompat.status();
    }

    public static double getFps() {
        return FrameGovernor.fps();
    }

    public static double getPresentedFps() {
        return FrameGovernor.presentedFps();
    }

    public static double getFpsOnePercentLow() {
        return FrameGovernor.fpsOnePercentLow();
    }

    public static double getFrameTimeMs() {
        return FrameGovernor.frameMean();
    }

    public static double getFrameTimeP99Ms() {
        return FrameGovernor.frameP99();
    }

    public static double getGpuBusyPercent() {
        return GpuStats.gpuBusyPercent();
    }

    public static double getVpRenderShare() {
        return FrameGovernor.vpShare();
    }

    public static double getCpuFactor() {
        return FrameGovernor.cpuFactor();
    }

    public static double getGpuFactor() {
        return FrameGovernor.gpuFactor();
    }

    public static double getVramFreeMiB() {
        return ViewpointMemory.vramFreeMiB();
    }

    public static double getVramTotalMiB() {
        return ViewpointMemory.vramTotalMiB();
    }

    public static double getVramEvictions() {
        return ViewpointMemory.vramEvictions();
    }

    // ---- configuration ------------------------------------------------------------------------------------------

    public static void setEnabled(boolean enabled) {
        // Sets the field, persists it, then has the governor re-apply, passing the string "lua".
        Config.enabled = enabled;
        Config.save();
        FrameGovernor.applyAll("lua");
    }

    public static boolean isEnabled() {
        return Config.enabled;
    }

    /** @param mode "adaptive", "fixed" or "off" */
    public static void setGovernor(String mode) {
        // Only "adaptive" and "off" are recognised, in any letter case; every other input,
        // including a misspelling or null, selects FIXED, e.g. "Adaptive" gives ADAPTIVE but
        // "adaptve" gives FIXED.
        Config.governor = "adaptive".equalsIgnoreCase(mode) ? Config.GovernorMode.ADAPTIVE
                : "off".equalsIgnoreCase(mode) ? Config.GovernorMode.OFF : Config.GovernorMode.FIXED;
        Config.save();
        FrameGovernor.applyAll("lua");
    }

    public static String getGovernor() {
        // Returns the lower-case enum name, so the value read back is one of the strings
        // setGovernor accepts.
        return Config.governor.name().toLowerCase();
    }

    public static void setTargetFps(double fps) {
        // Rounds before clamping to 15..480, e.g. 59.6 becomes 60 and 1000 becomes 480; this
        // setter does not call applyAll.
        Config.targetFps = (int) Math.max(15, Math.min(480, Math.round(fps)));
        Config.save();
    }

    public static double getTargetFps() {
        return Config.targetFps;
    }

    public static void setCpuAdaptive(boolean on) {
        Config.cpuAdaptive = on;
        Config.save();
        FrameGovernor.applyAll("lua");
    }

    public static boolean isCpuAdaptive() {
        return Config.cpuAdaptive;
    }

    public static void setGpuAdaptive(boolean on) {
        Config.gpuAdaptive = on;
        Config.save();
        FrameGovernor.applyAll("lua");
    }

    public static boolean isGpuAdaptive() {
        return Config.gpuAdaptive;
    }

    public static void setCpuFactorMin(double minimum) {
        // Clamped to 0.1..1.0, so 0.05 becomes 0.1, and saved without re-applying the governor.
        Config.cpuFactorMin = (float) Math.max(0.1, Math.min(1.0, minimum));
        Config.save();
    }

    public static double getCpuFactorMin() {
        return Config.cpuFactorMin;
    }

    public static void setGpuFactorMin(double minimum) {
        Config.gpuFactorMin = (float) Math.max(0.1, Math.min(1.0, minimum));
        Config.save();
    }

    public static double getGpuFactorMin() {
        return Config.gpuFactorMin;
    }

    public static void setCpuFactorFixed(double factor) {
        // Clamped to 0.1..1.0; the knobs are re-applied at once only in FIXED mode, the mode
        // Config.GovernorMode documents as using the fixed factors, and otherwise the value is
        // just stored.
        Config.cpuFactorFixed = (float) Math.max(0.1, Math.min(1.0, factor));
        Config.save();
        if (Config.governor == Config.GovernorMode.FIXED) {
            FrameGovernor.applyAll("lua");
        }
    }

    public static double getCpuFactorFixed() {
        return Config.cpuFactorFixed;
    }

    public static void setGpuFactorFixed(double factor) {
        Config.gpuFactorFixed = (float) Math.max(0.1, Math.min(1.0, factor));
        Config.save();
        if (Config.governor == Config.GovernorMode.FIXED) {
            FrameGovernor.applyAll("lua");
        }
    }

    public static double getGpuFactorFixed() {
        return Config.gpuFactorFixed;
    }

    /** Restores the stock CPU/GPU knobs and memory settings. */
    public static void restoreStock() {
        // Resets the CPU and GPU knobs, then memory; Bridge itself changes and saves no Config
        // field here, so the settings on disk stay as they were.
        ViewpointKnobs.restore("cpu");
        ViewpointKnobs.restore("gpu");
        ViewpointMemory.restore();
    }

    // ---- VRAM ---------------------------------------------------------------------------------------------------

    /** Clamped to 0.3-2.0 and applied immediately. */
    public static void setMemoryScale(double scale) {
        // Example: 2.5 is stored as 2.0 and 0.1 as 0.3; the clamped field, not the raw argument,
        // goes to applyScale, so the running value matches the saved one.
        Config.memoryScale = (float) Math.max(0.3, Math.min(2.0, scale));
        Config.save();
        ViewpointMemory.applyScale(Config.memoryScale);
    }

    public static double getMemoryScale() {
        return Config.memoryScale;
    }

    // ---- frame cap (optional) -----------------------------------------------------------------------------------

    public static boolean isFrameCapAvailable() {
        return FrameCapControl.isAvailable();
    }

    public static double getGameCap() {
        // Frame-cap getters give -1 when the FrameCaps getter is missing or returns no number, and
        // the setters give false when the call could not be made.
        return FrameCapControl.gameCap();
    }

    public static double getMenuCap() {
        return FrameCapControl.menuCap();
    }

    public static boolean setGameCap(double fps) {
        return FrameCapControl.setGameCap(fps);
    }

    public static boolean setMenuCap(double fps) {
        return FrameCapControl.setMenuCap(fps);
    }

    public static boolean uncapGame() {
        return FrameCapControl.uncapGame();
    }

    public static double getUncappedValue() {
        // Gives Integer.MIN_VALUE as a double when the FrameCaps UNCAPPED constant could not be
        // read.
        return FrameCapControl.uncapped();
    }

    // ---- overlay / export / diagnostics -------------------------------------------------------------------------

    public static void setOverlayEnabled(boolean enabled) {
        // Overlay, export and debug flags are only stored and saved; none of these setters
        // triggers a re-apply.
        Config.overlay = enabled;
        Config.save();
    }

    public static boolean isOverlayEnabled() {
        return Config.overlay;
    }

    public static void setOverlayKey(double keyCode) {
        // Rounded, then clamped to 1..400, e.g. 66.7 stores 67; the int key code is handed to Lua
        // as a double.
        Config.overlayKey = (int) Math.max(1, Math.min(400, Math.round(keyCode)));
        Config.save();
    }

    public static double getOverlayKey() {
        return Config.overlayKey;
    }

    public static void setOverlayDetail(boolean detail) {
        Config.overlayDetail = detail;
        Config.save();
    }

    public static boolean isOverlayDetail() {
        return Config.overlayDetail;
    }

    public static void setStatsExport(boolean on) {
        Config.statsExport = on;
        Config.save();
    }

    public static boolean isStatsExport() {
        return Config.statsExport;
    }

    public static void setDebug(boolean debug) {
        Config.debug = debug;
        Config.save();
    }

    public static boolean isDebug() {
        return Config.debug;
    }

    /** Force a save. */
    public static void saveConfig() {
        // Rewrites the whole file from the current fields, as each setter above already does for
        // its own change.
        Config.save();
    }
}
