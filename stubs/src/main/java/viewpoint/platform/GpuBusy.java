/*
 * Stand-in for the Viewpoint mod's GPU busy meter: it reports what the stand-in host's gpu command
 * set.
 */
package viewpoint.platform;

/** The GPU busy percentage. */
public final class GpuBusy {
    /** Set by the host; -1 means no reading. */
    public static float busy = -1;

    private GpuBusy() {
    }

    public static float percent() {
        return busy;
    }
}
