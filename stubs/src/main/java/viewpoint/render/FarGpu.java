/*
 * Stand-in for the Viewpoint mod's far upload settings.
 */
package viewpoint.render;

import viewpoint.platform.Setting;

/** The far upload settings. */
public final class FarGpu {
    public static final Setting UPLOAD_MB = new Setting(2, 64, 32);
    public static final Setting CELL_UPLOAD_MB = new Setting(1, 16, 8);

    private FarGpu() {
    }
}
