/*
 * Lets the rest of the mod read and set the game and menu frame caps when the optional FrameCaps
 * class is present. init looks up the class, four static methods and the UNCAPPED field once by
 * reflection. Every public call binds through guard.run and falls back to false, -1 or
 * Integer.MIN_VALUE when the class or a member is missing.
 */
package dev.norrezo;

import java.lang.reflect.Method;

/**
 * Optional control of Viewpoint's frame caps through {@code viewpoint.game.FrameCaps}, bound lazily via reflection
 * and guarded: when the class is absent every accessor/setter simply reports unavailable.
 */
public final class FrameCapControl {

    private static final Guard guard = new Guard("frame-cap", 4);

    private static Method setGameCap;
    private static Method setMenuCap;
    private static Method getGameCap;
    private static Method getMenuCap;
    /**
     * Integer.MIN_VALUE marks that the UNCAPPED constant was not found.
     */
    private static int uncappedValue = Integer.MIN_VALUE;
    private static boolean init;

    private FrameCapControl() {
    }

    private static void init() throws Exception {
        if (init) return;
        // The flag is set before the lookups, so a missing class is probed only once; later calls
        // see null methods and return their fallbacks.
        init = true;
        Class<?> fc = Class.forName("viewpoint.game.FrameCaps", false, FrameCapControl.class.getClassLoader());
        setGameCap = fc.getMethod("setGameCap", int.class);
        setMenuCap = fc.getMethod("setMenuCap", int.class);
        getGameCap = fc.getMethod("gameCap");
        getMenuCap = fc.getMethod("menuCap");
        try {
            uncappedValue = fc.getField("UNCAPPED").getInt(null);
        } catch (Throwable t) {
            uncappedValue = Integer.MIN_VALUE;
        }
        Log.info("FrameCaps bound (UNCAPPED=" + uncappedValue + ")");
    }

    /** True when the running viewpoint exposes FrameCaps. Probes once, guarded. */
    public static boolean isAvailable() {
        Object r = guard.run(() -> {
            init();
            // getMenuCap is looked up last, so a non-null value there means all four methods were
            // bound.
            return setGameCap != null && getMenuCap != null;
        }, Boolean.FALSE);
        return Boolean.TRUE.equals(r);
    }

    public static double uncapped() {
        ensureInit();
        return uncappedValue;
    }

    public static double gameCap() {
        return cap("game");
    }

    public static double menuCap() {
        return cap("menu");
    }

    public static boolean setGameCap(double fps) {
        return setCap("game", fps);
    }

    public static boolean setMenuCap(double fps) {
        return setCap("menu", fps);
    }

    /** Sets the game cap to FrameCaps.UNCAPPED, if that constant exists. */
    public static boolean uncapGame() {
        ensureInit();
        // Returns false without calling the setter when UNCAPPED could not be read.
        if (uncappedValue == Integer.MIN_VALUE) return false;
        return setCap("game", uncappedValue);
    }

    private static void ensureInit() {
        guard.run(FrameCapControl::init);
    }

    private static double cap(String which) {
        Object r = guard.run(() -> {
            init();
            Method m = "game".equals(which) ? getGameCap : getMenuCap;
            if (m == null) return -1D;
            Object v = m.invoke(null);
            return v instanceof Number n ? n.doubleValue() : -1D;
        }, -1D);
        // Gives -1 when the getter is missing or returns something other than a Number.
        return r instanceof Number n ? n.doubleValue() : -1D;
    }

    private static boolean setCap(String which, double fps) {
        Object r = guard.run(() -> {
            init();
            Method m = "game".equals(which) ? setGameCap : setMenuCap;
            if (m == null) return false;
            // The requested rate is rounded to an int, e.g. 59.6 becomes 60; true means the invoke
            // returned without throwing.
            m.invoke(null, (int) Math.round(fps));
            return true;
        }, Boolean.FALSE);
        return Boolean.TRUE.equals(r);
    }
}
