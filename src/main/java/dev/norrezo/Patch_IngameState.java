/*
 * Runs Overlay.render after each IngameState.render returns, so the HUD draws over the in-game
 * frame.
 */
package dev.norrezo;

import me.zed_0xff.zombie_buddy.Patch;

/** Draws the HUD after {@code IngameState.render}. */
@Patch(className = "zombie.gameStates.IngameState", methodName = "render")
public class Patch_IngameState {
    @Patch.OnExit
    public static void exit() {
        Overlay.render();
    }
}
