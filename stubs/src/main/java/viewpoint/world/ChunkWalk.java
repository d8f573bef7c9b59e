/*
 * Stand-in for the Viewpoint mod's chunk walk settings.
 */
package viewpoint.world;

import viewpoint.platform.Setting;

/** The chunk walk settings. */
public final class ChunkWalk {
    public static final Setting AT_ONCE = new Setting(1, 32, 16);

    private ChunkWalk() {
    }
}
