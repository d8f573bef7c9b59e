/*
 * Stand-in for the game's in-game state, whose render the loader hooks to draw the mod's HUD.
 */
package zombie.gameStates;

import standin.Host;

/** The in-game state. */
public final class IngameState {
    private IngameState() {
    }

    /** Draws the in-game state; the stand-in draws nothing of its own. */
    public static void render() {
        Host.woven("zombie.gameStates.IngameState", "render", () -> { });
    }
}
