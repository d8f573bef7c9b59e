/*
 * Stand-in for the Viewpoint mod's present counter.
 */
package viewpoint.platform;

/** Counts the frames presented. */
public final class FrameTimes {
    /** One more for each frame presented. */
    public static long count;

    private FrameTimes() {
    }
}
