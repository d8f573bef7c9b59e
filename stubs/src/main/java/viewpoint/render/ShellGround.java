/*
 * Stand-in for the Viewpoint mod's shell ground settings.
 */
package viewpoint.render;

import viewpoint.platform.Setting;

/** The shell ground settings. */
public final class ShellGround {
    public static final Setting BUDGET = new Setting(1, 10, 4);

    private ShellGround() {
    }
}
