/*
 * Stand-in for the Viewpoint mod's floor bake settings.
 */
package viewpoint.render;

import viewpoint.platform.Setting;

/** The floor bake settings. */
public final class FloorBakes {
    public static final Setting BUDGET = new Setting(1, 12, 6);

    private FloorBakes() {
    }
}
