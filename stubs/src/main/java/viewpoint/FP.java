/*
 * Stand-in for the Viewpoint mod's world passes: each takes the time the stand-in host planned for
 * it, and the render pass records its GPU time per pass in Profile.
 */
package viewpoint;

import standin.Host;
import viewpoint.platform.Profile;

/** Viewpoint's world render and capture passes. */
public final class FP {
    private FP() {
    }

    /** Renders the far world. */
    public static void renderWorld() {
        Host.woven("viewpoint.FP", "renderWorld", () -> {
            long start = System.nanoTime();
            Host.spend(Host.vpMs);
            Profile.record((System.nanoTime() - start) / 1e6);
        });
    }

    /** Captures the world for the far view. */
    public static void captureWorld() {
        Host.woven("viewpoint.FP", "captureWorld", () -> Host.spend(Host.capMs));
    }
}
