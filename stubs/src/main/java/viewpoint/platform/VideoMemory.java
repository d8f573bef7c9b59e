/*
 * Stand-in for the Viewpoint mod's VRAM meter: a card of fixed size, of which the pools' limits are
 * taken.
 */
package viewpoint.platform;

/** Video memory figures. */
public final class VideoMemory {
    private static final float TOTAL_MIB = 4096;
    static int evictions;

    private VideoMemory() {
    }

    public static float totalMiB() {
        return TOTAL_MIB;
    }

    public static float freeMiB() {
        return TOTAL_MIB - Pool.limitBytes() / (1024f * 1024f);
    }

    public static int evictions() {
        return evictions;
    }
}
