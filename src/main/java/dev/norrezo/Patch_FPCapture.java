/*
 * Wraps Viewpoint's FP.captureWorld in FrameGovernor capture start and end calls, timing each
 * capture separately from the render pass.
 */
package dev.norrezo;

import me.zed_0xff.zombie_buddy.Patch;

/** Measures Viewpoint's {@code captureWorld}. */
@Patch(className = "viewpoint.FP", methodName = "captureWorld")
public class Patch_FPCapture {
    @Patch.OnEnter
    public static void enter() {
        FrameGovernor.onCaptureStart();
    }

    @Patch.OnExit
    public static void exit() {
        FrameGovernor.onCaptureEnd();
    }
}
