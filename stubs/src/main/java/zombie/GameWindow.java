/*
 * Stand-in for the game's GameWindow: one frame renders the Viewpoint world, draws the in-game
 * state and presents, taking the time the stand-in host planned for it.
 */
package zombie;

import standin.Host;
import viewpoint.FP;
import viewpoint.platform.FrameTimes;
import zombie.gameStates.IngameState;
import zombie.ui.TextManager;

/** The game's frame pump. */
public final class GameWindow {
    private GameWindow() {
    }

    /** One game frame, with the loader's hooks woven around it. */
    public static void frameStep() {
        Host.woven("zombie.GameWindow", "frameStep", () -> {
            long end = System.nanoTime() + Host.frameMs * 1_000_000L;
            TextManager.instance.rows.clear();
            FP.renderWorld();
            FP.captureWorld();
            IngameState.render();
            Host.sleepUntil(end);
            FrameTimes.count++;
        });
    }
}
