/*
 * Boots the mod: it logs the target, loads the config and starts a daemon thread running the
 * config watch loop. It then registers Bridge with the exposer, so scripts can reach it under the
 * name NORREZOBridge. All steps share one catch, so a boot failure is logged rather than thrown, and
 * a failure before registration skips the remaining steps.
 */
package dev.norrezo;

import java.lang.reflect.Method;

/**
 * Entry point invoked by ZombieBuddy at game start. Loads the file config,
 * starts the config watcher, registers the Lua Bridge with ZombieBuddy's
 * Exposer, and leaves the engine work to FrameGovernor, which activates
 * lazily on the first frame.
 */
public final class Main {

    public static final String VERSION = "3.1.0";
    public static final String TARGET_GAME = "Project Zomboid Build 42.21";
    public static final String TARGET_VIEWPOINT = "Project Viewpoint (Workshop 3809306528)";

    private Main() {}

    public static void main(String[] args) {
        try {
            Log.info("Viewpoint FPS Optimization v" + VERSION + " booting");
            Log.info("target: " + TARGET_GAME + " + " + TARGET_VIEWPOINT);
            Config.load();
            Log.info("config: " + Config.describe());

            Thread watch = new Thread(Config::watchLoop, "NORREZO-ConfigWatch");
            // A daemon thread does not keep the JVM running at shutdown.
            watch.setDaemon(true);
            watch.start();

            registerWithExposer();
        } catch (Throwable t) {
            Log.error("boot failed: " + t);
        }
    }

    private static void registerWithExposer() {
        // A fresh guard with a budget of one makes registration a single attempt; a failure is
        // logged as a warning and then dropped.
        new Guard("lua-expose", 1).run(() -> {
            // Loads the class through the default class loader, which initializes it. Invoking
            // with a null target calls the static exposeClass(Class, String).
            Class<?> exposer = Class.forName("me.zed_0xff.zombie_buddy.Exposer");
            Method expose = exposer.getMethod("exposeClass", Class.class, String.class);
            expose.invoke(null, Bridge.class, "NORREZOBridge");
            Log.info("Bridge registered with ZombieBuddy Exposer as NORREZOBridge");
        });
    }
}
