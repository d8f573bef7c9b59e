/*
 * Stand-in for the Viewpoint mod's far world settings.
 */
package viewpoint.far;

import viewpoint.platform.Setting;

/** The far world settings. */
public final class FarWorld {
    public static final Setting BUDGET = new Setting(1, 20, 8);
    public static final Setting JOBS = new Setting(1, 8, 4);
    public static final Setting REACH = new Setting(8, 64, 48);
    public static final Setting DETAIL_1 = new Setting(1, 4, 2);
    public static final Setting DETAIL_2 = new Setting(2, 8, 4);
    public static final Setting DETAIL_4 = new Setting(4, 16, 8);

    private FarWorld() {
    }
}
