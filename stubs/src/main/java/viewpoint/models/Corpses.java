/*
 * Stand-in for the Viewpoint mod's corpse settings.
 */
package viewpoint.models;

import viewpoint.platform.Setting;

/** The corpse settings. */
public final class Corpses {
    public static final Setting LIMIT = new Setting(10, 200, 100);

    private Corpses() {
    }
}
