/*
 * Stand-in for the Viewpoint mod's chunk build settings.
 */
package viewpoint.world;

import viewpoint.platform.Setting;

/** The chunk build settings. */
public final class ChunkBuilds {
    public static final Setting BUILD_MAX = new Setting(1, 16, 8);
    public static final Setting MAX_COOKING = new Setting(1, 8, 4);

    private ChunkBuilds() {
    }
}
