/*
 * Stand-in for the Viewpoint mod's setting type: a float value kept within its range.
 */
package viewpoint.platform;

/** One tunable setting. */
public final class Setting {
    public final float min;
    public final float max;
    private float value;

    public Setting(float min, float max, float stock) {
        this.min = min;
        this.max = max;
        this.value = stock;
    }

    public float get() {
        return value;
    }

    /** Sets the value, held within min..max. */
    public void set(float v) {
        value = Math.max(min, Math.min(max, v));
    }
}
