/*
 * Stand-in for the Viewpoint mod's GPU profiler: it splits the last render pass's time over a few
 * named passes.
 */
package viewpoint.platform;

/** GPU time of the last frame, per pass. */
public final class Profile {
    public static final String[] NAMES = {"terrain", "far", "models", "water"};
    public static final double[] recentGpuMs = new double[NAMES.length];
    private static final double[] SHARE = {0.5, 0.25, 0.15, 0.10};

    private Profile() {
    }

    /** Records a render pass of {@code ms} milliseconds. */
    public static void record(double ms) {
        for (int i = 0; i < NAMES.length; i++) recentGpuMs[i] = ms * SHARE[i];
    }
}
