/*
 * Finds Viewpoint's tunable quality settings by reflection and scales them down or back up for the
 * frame governor. ensureBound walks DEFINITIONS, and bindOne turns each entry into a Knob holding
 * the setting object, its get and set methods, its range and its stock value. applyFactor and
 * restore then write values into every knob of one group, while statusShort and describe report on
 * the bound list. All public access is synchronized on the class, so binding and scaling never
 * interleave.
 */
package dev.norrezo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds Viewpoint's own quality knobs by reflection.
 *
 * <p>Each knob is a static setting object with {@code get()}, {@code set(float)} and
 * {@code min}/{@code max} fields. Knobs are grouped into CPU and GPU sets and scaled linearly
 * between their minimum and their stock value by {@link #applyFactor}. A knob whose getter or
 * setter keeps failing is quarantined by its {@link Guard}.
 */
public final class ViewpointKnobs {
    private ViewpointKnobs() {
    }

    public static final String GROUP_CPU = "cpu";
    public static final String GROUP_GPU = "gpu";

    /** One bound knob. */
    public static final class Knob {
        public final String group;
        public final String id;     // "ChunkBuilds.BUILD_MAX"
        public final String label;  // "BUILD_MAX"
        /**
         * The setting instance and its reflective accessors are resolved once in bindOne and
         * reused by read and write on every call.
         */
        final Object setting;
        final Method get, set;
        final float min, max;
        /** Value at bind time; raised whenever a higher live value is read. Factor 1 restores it. */
        float stock;

        private final Guard guard;

        Knob(String group, String id, String label, Object setting, Method get, Method set,
             float min, float max, float stock) {
            this.group = group;
            this.id = id;
            this.label = label;
            this.setting = setting;
            this.get = get;
            this.set = set;
            this.min = min;
            this.max = max;
            this.stock = stock;
            this.guard = new Guard("knob:" + id, 3);
        }

        /**
         * Returns the live value, or null when this knob's guard has tripped or the getter fails,
         * including when it does not return a Float. Failures are reported to the guard.
         */
        public Float read() {
            if (guard.isTripped()) {
                return null;
            }
            try {
                return (Float) get.invoke(setting);
            } catch (Throwable t) {
                guard.fail(t);
                return null;
            }
        }

        /**
         * Returns whether the setter ran. A tripped guard or a failed call writes nothing and
         * returns false, which keeps the knob out of applyFactor's count.
         */
        boolean write(float v) {
            if (guard.isTripped()) {
                return false;
            }
            try {
                set.invoke(setting, v);
                return true;
            } catch (Throwable t) {
                guard.fail(t);
                return false;
            }
        }
    }

    /** The knob set as {group, holder class, static field}. */
    private static final String[][] DEFINITIONS = {
            // CPU group
            {GROUP_CPU, "viewpoint.world.ChunkBuilds", "BUILD_MAX"},
            {GROUP_CPU, "viewpoint.world.ChunkBuilds", "MAX_COOKING"},
            {GROUP_CPU, "viewpoint.world.ChunkWalk", "AT_ONCE"},
            {GROUP_CPU, "viewpoint.far.FarWorld", "BUDGET"},
            {GROUP_CPU, "viewpoint.far.FarWorld", "JOBS"},
            {GROUP_CPU, "viewpoint.far.FarShell", "JOBS"},
            {GROUP_CPU, "viewpoint.render.FloorBakes", "BUDGET"},
            {GROUP_CPU, "viewpoint.render.ShellGround", "BUDGET"},
            {GROUP_CPU, "viewpoint.render.FarGpu", "UPLOAD_MB"},
            {GROUP_CPU, "viewpoint.render.FarGpu", "CELL_UPLOAD_MB"},
            // GPU group
            {GROUP_GPU, "viewpoint.far.FarWorld", "REACH"},
            {GROUP_GPU, "viewpoint.far.FarWorld", "DETAIL_1"},
            {GROUP_GPU, "viewpoint.far.FarWorld", "DETAIL_2"},
            {GROUP_GPU, "viewpoint.far.FarWorld", "DETAIL_4"},
            {GROUP_GPU, "viewpoint.models.Corpses", "LIMIT"},
    };

    /**
     * fullyBound and bindAttempts stop further binding work once all knobs are present or
     * MAX_BIND_ATTEMPTS calls have been spent.
     */
    private static final List<Knob> bound = new ArrayList<>();
    private static boolean fullyBound;
    private static int bindAttempts;

    private static final int MAX_BIND_ATTEMPTS = 40;

    /**
     * Tries to bind every knob not yet bound; each knob is bound at most once. Stops retrying
     * once all are bound or after {@link #MAX_BIND_ATTEMPTS} calls. Returns whether all are bound.
     */
    public static synchronized boolean ensureBound() {
        if (!fullyBound && bindAttempts < MAX_BIND_ATTEMPTS) {
            bindAttempts++;
            for (String[] def : DEFINITIONS) {
                // bound knobs are keyed by the holder's simple name, as built in bindOne
                if (find(def[1].substring(def[1].lastIndexOf('.') + 1) + "." + def[2]) != null) {
                    continue;
                }
                Knob k = bindOne(def[0], def[1], def[2]);
                if (k != null) {
                    bound.add(k);
                    Log.info("knob bound: [" + k.group + "] " + k.id
                            + "  range " + trim(k.min) + ".." + trim(k.max)
                            + "  stock " + trim(k.stock));
                }
            }
            // Completion is judged by count alone, so it relies on every definition producing a
            // distinct id.
            if (bound.size() == DEFINITIONS.length) {
                fullyBound = true;
                Log.info("all " + bound.size() + " Viewpoint knobs bound");
            } else if (bindAttempts == 1 || bindAttempts % 10 == 0) {
                Log.info("knobs bound so far: " + bound.size() + "/" + DEFINITIONS.length
                        + " (Viewpoint still initializing - will retry)");
            }
        }
        return fullyBound;
    }

    private static Knob bindOne(String group, String cls, String field) {
        try {
            // Loading without initialization means binding never triggers Viewpoint's static
            // setup. A missing class or field, or any reflection failure, returns null, so the
            // knob is tried again on the next ensureBound.
            Class<?> c = Class.forName(cls, false, ViewpointKnobs.class.getClassLoader());
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            Object setting = f.get(null);
            // A null setting means the holder has not created it yet; the entry stays unbound and
            // is tried again later.
            if (setting == null) {
                return null;
            }
            Method get = setting.getClass().getMethod("get");
            Method set = setting.getClass().getMethod("set", float.class);
            Field minF = setting.getClass().getDeclaredField("min");
            Field maxF = setting.getClass().getDeclaredField("max");
            minF.setAccessible(true);
            maxF.setAccessible(true);
            float min = minF.getFloat(setting);
            float max = maxF.getFloat(setting);
            float stock = (Float) get.invoke(setting);
            // a knob without a usable range is left alone
            if (min >= max) {
                return null;
            }
            // The id uses the simple name, which find and ensureBound rely on to recognize knobs
            // that are already bound.
            String id = c.getSimpleName() + "." + field;
            return new Knob(group, id, field, setting, get, set, min, max, stock);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Sets every bound knob of {@code group} to {@code min + (stock - min) * s}, with {@code s}
     * clamped to 0..1. Returns the number of knobs written.
     */
    public static synchronized int applyFactor(String group, float s) {
        // Each knob's target is min + (stock - min) * factor. With min 2 and stock 10, s 0.5 gives
        // 6, s 0 gives 2 and s 1 gives back 10; s above 1 or below 0 is clamped first.
        float factor = Math.max(0f, Math.min(1f, s));
        int written = 0;
        for (Knob k : bound) {
            if (!k.group.equals(group)) {
                continue;
            }
            Float cur = k.read();
            // stock only moves up: if the live value exceeds it, for example after the value was
            // raised outside this class, that value becomes the new level that factor 1 restores.
            // A value already scaled down is lower than stock and leaves it untouched.
            if (cur != null && cur > k.stock) {
                k.stock = cur;
            }
            if (k.write(k.min + (k.stock - k.min) * factor)) {
                written++;
            }
        }
        return written;
    }

    /** Restores every bound knob of {@code group} to its stock value. Returns the number written. */
    public static synchronized int restore(String group) {
        // Factor 1 writes stock, which applyFactor may first raise to the live value.
        return applyFactor(group, 1.0f);
    }

    public static synchronized int boundCount() {
        return bound.size();
    }

    /** Full set size regardless of how many are bound. */
    public static synchronized int totalCount() {
        return DEFINITIONS.length;
    }

    /**
     * True once at least one knob is bound, even while binding is incomplete.
     */
    public static synchronized boolean isBound() {
        return !bound.isEmpty();
    }

    public static synchronized int boundCount(String group) {
        int n = 0;
        for (Knob k : bound) {
            if (k.group.equals(group)) {
                n++;
            }
        }
        return n;
    }

    /** e.g. "cpu 3 gpu 5 bound (8/15)". */
    public static synchronized String statusShort() {
        return "cpu " + boundCount(GROUP_CPU) + " gpu " + boundCount(GROUP_GPU)
                + " bound (" + bound.size() + "/" + DEFINITIONS.length + ")";
    }

    /** One line per bound knob: group, id, live value, stock value and range. */
    public static synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        for (Knob k : bound) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // An unreadable knob prints '?' instead of its value, and the loop still lists the
            // remaining knobs.
            Float cur = k.read();
            sb.append('[').append(k.group).append("] ").append(k.id).append(": ")
                    .append(cur != null ? trim(cur) : "?")
                    .append(" (stock ").append(trim(k.stock))
                    .append(", range ").append(trim(k.min)).append('-').append(trim(k.max)).append(')');
        }
        return sb.toString();
    }

    private static Knob find(String id) {
        for (Knob k : bound) {
            if (k.id.equals(id)) {
                return k;
            }
        }
        return null;
    }

    private static String trim(float v) {
        // Whole numbers print without decimals and others with two, so 4.0 shows as 4 and 0.5 as
        // 0.50.
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format("%.2f", v);
    }
}
