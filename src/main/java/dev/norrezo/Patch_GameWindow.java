/*
 * Hooks the entry and exit of GameWindow.frameStep so FrameGovernor sees where every frame begins
 * and ends, giving it per-frame timing.
 */
package dev.norrezo;

import me.zed_0xff.zombie_buddy.Patch;

/** The frame pump: marks the start and end of each {@code GameWindow.frameStep} for the governor. */
@Patch(className = "zombie.GameWindow", methodName = "frameStep")
public class Patch_GameWindow {
    @Patch.OnEnter
    public static void enter() {
        FrameGovernor.onFrameStart();
    }

    @Patch.OnExit
    public static void exit() {
        FrameGovernor.onFrameEnd();
    }
}
