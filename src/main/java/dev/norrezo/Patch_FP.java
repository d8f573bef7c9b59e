/*
 * Brackets Viewpoint's FP.renderWorld with FrameGovernor start and end calls so the governor can
 * time each Viewpoint render pass.
 */
package dev.norrezo;

import me.zed_0xff.zombie_buddy.Patch;

/** Measures the Viewpoint pass inside its own {@code renderWorld}. */
@Patch(className = "viewpoint.FP", methodName = "renderWorld")
public class Patch_FP {
    @Patch.OnEnter
    public static void enter() {
        FrameGovernor.onVpRenderStart();
    }

    @Patch.OnExit
    public static void exit() {
        FrameGovernor.onVpRenderEnd();
    }
}
