/*
 * Stand-in for the Viewpoint mod's far shell settings.
 */
package viewpoint.far;

import viewpoint.platform.Setting;

/** The far shell settings. */
public final class FarShell {
    public static final Setting JOBS = new Setting(1, 8, 2);

    private FarShell() {
    }
}
