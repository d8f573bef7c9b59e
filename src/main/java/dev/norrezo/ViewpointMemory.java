/*
 * Binds the engine's memory pools by reflection on first use, keeping one PoolKnob per pool. Each
 * knob pairs the pool with its chosen setting object and the reflected getter, setter and limit
 * method. ensureBound must run before applyScale, restore, describe or statusShort have anything
 * to act on. They all walk the shared static pools list, which is filled once and never cleared.
 * VRAM reads use a separate set of static methods resolved lazily, each call run through vmemGuard
 * with -1 as the fallback.
 */
package dev.norrezo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds Viewpoint's memory budget pools (viewpoint.platform.Pool) by
 * reflection, shows their live state, and offers one multiplier that rescales
 * all pool limits at once. VRAM figures come from the engine's
 * viewpoint.platform.VideoMemory class, also reached reflectively.
 */
public final class ViewpointMemory {
    private ViewpointMemory() {}

    /**
     * One pool's bound knob. Values are live reads of the engine's own
     * registry; write just writes through it.
     */
    public static final class PoolKnob {
        public final String name;
        /**
         * pool is the static instance read from a Pool field; chosen is that pool's own chosen
         * object, whose get and set hold the limit in MiB.
         */
        final Object pool, chosen;
        final Method chosenGet, chosenSet, limitMethod;
        /**
         * Read from the chosen object's min and max fields at bind; pools with min >= max are
         * never turned into knobs.
         */
        final float min, max;
        float stock; // the pool's MiB value captured at bind, raised if Viewpoint later sets a larger one
        Float written; // the value this mod's last write left in the pool; never taken as stock

        PoolKnob(String name, Object pool, Object chosen, Method chosenGet,
                 Method chosenSet, Method limitMethod, float min, float max,
                 float stock) {
            this.name = name; this.pool = pool; this.chosen = chosen;
            this.chosenGet = chosenGet; this.chosenSet = chosenSet;
            this.limitMethod = limitMethod; this.min = min; this.max = max;
            this.stock = stock;
        }

        /** The pool's current limit (MiB) — the registry is the truth. */
        public Float readMiB() {
            try { return (Float) chosenGet.invoke(chosen); }
            catch (Throwable t) { return null; }
        }

        /** Current userspace usage (MiB), null when the call fails. */
        public Float usedMiB() {
            try {
                Object u = pool.getClass().getMethod("used").invoke(pool);
                // used() is taken as a byte count, so 536870912 becomes 512 MiB; a non-Number
                // result gives null.
                return u instanceof Number n ? n.longValue() / (1024f * 1024f) : null;
            } catch (Throwable t) { return null; }
        }

        /**
         * Sets the chosen value first, then passes the same figure to limit in bytes, truncated
         * toward zero: 384.5 MiB becomes 403177472. Failures are swallowed and nothing is reported
         * to the caller.
         */
        void write(float mib) {
            try {
                chosenSet.invoke(chosen, mib);
                written = readMiB();
                limitMethod.invoke(pool, (long) (mib * 1024f * 1024f));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Static field names on the engine's Pool class, tried in this order, which also sets the
     * order of pools and of the describe lines.
     */
    private static final String[] POOL_FIELDS = {
        "NEAR_MESHES", "LIGHT_GRIDS", "SHELL", "FAR", "RELIEF",
        "MODEL_MESHES", "CPU", "FLOORS", "PACKS", "IRIS", "CORPSES", "SOUNDS"
    };

    private static final List<PoolKnob> pools = new ArrayList<>();
    /**
     * Set on the first ensureBound call even when binding fails, so the lookup is never retried.
     */
    private static boolean poolInit;
    private static final Guard guard = new Guard("vp-memory", 4);

    /**
     * Hands out the internal list itself, not a copy.
     */
    public static synchronized List<PoolKnob> pools() { return pools; }

    /** Binds on the first call only; later calls just report whether any pool is bound. */
    public static synchronized boolean ensureBound() {
        if (poolInit) return !pools.isEmpty();
        poolInit = true;
        try {
            // Loading with initialize false defers the engine's static setup until the first field
            // read below.
            Class<?> pool = Class.forName("viewpoint.platform.Pool", false,
                ViewpointMemory.class.getClassLoader());
            for (String field : POOL_FIELDS) {
                try {
                    Field f = pool.getDeclaredField(field);
                    f.setAccessible(true);
                    Object p = f.get(null);
                    if (p == null) continue;
                    Field name = pool.getDeclaredField("name");
                    name.setAccessible(true);
                    // A null label falls back to the field name, both in the knob and in the log
                    // line.
                    String label = (String) name.get(p);
                    Field chosenField = pool.getDeclaredField("chosen");
                    chosenField.setAccessible(true);
                    Object chosen = chosenField.get(p);
                    if (chosen == null) continue;
                    Method get = chosen.getClass().getMethod("get");
                    Method set = chosen.getClass().getMethod("set", float.class);
                    Method limit = pool.getMethod("limit", long.class);
                    Field minF = chosen.getClass().getDeclaredField("min");
                    Field maxF = chosen.getClass().getDeclaredField("max");
                    minF.setAccessible(true); maxF.setAccessible(true);
                    float min = minF.getFloat(chosen), max = maxF.getFloat(chosen);
                    if (min >= max) continue; // pinned range — not a knob
                    // The bind-time value becomes the baseline that applyScale scales from.
                    float stock = (float) get.invoke(chosen);
                    pools.add(new PoolKnob(label != null ? label : field, p,
                        chosen, get, set, limit, min, max, stock));
                    Log.info("memory pool bound: " + (label != null ? label : field)
                        + "  range " + trim(min) + ".." + trim(max) + " MiB  stock " + trim(stock));
                } catch (Throwable t) {
                    // a pool that fails to bind is skipped; the rest still bind
                }
            }
            Log.info("memory pools bound: " + pools.size() + "/" + POOL_FIELDS.length);
        } catch (Throwable t) {
            Log.warn("Pool class not found: " + t);
        }
        return !pools.isEmpty();
    }

    /** One multiplier for all pools: 1.0 = stock, 0.5 = half, 2.0 = double. */
    public static synchronized int applyScale(double multiplier) {
        // clamp 0.1..2.0
        double m = Math.max(0.1, Math.min(2.0, multiplier));
        // Scales the distance above the pool's min, then writes both the chosen
        // value and the live limit. Scale is always applied to the stock value
        // captured at bind (or a larger value Viewpoint set since), so repeated
        // apply does not compound.
        int applied = 0;
        for (PoolKnob pk : pools) {
            Float cur = pk.readMiB();
            // stock only rises, and only for a value this mod did not write: with min 64 and stock
            // 512, applying 2.0 writes 960, and the next call reads 960 and keeps 512 as stock.
            if (cur != null && cur > pk.stock && !cur.equals(pk.written)) pk.stock = cur;
            // Only the span above min is scaled: min 64, stock 512, m 0.5 gives 64 + 448 × 0.5 =
            // 288. The target is held at the pool's max: max 1024, stock 1000, m 2.0 gives 1024.
            float target = Math.min(pk.max, pk.min + (float) ((pk.stock - pk.min) * m));
            pk.write(target);
            // Counts every pool visited, including those whose write failed silently.
            applied++;
        }
        return applied;
    }

    /**
     * With m 1.0, the target is min + (stock − min), so each pool gets its stock value back.
     */
    public static synchronized int restore() { return applyScale(1.0); }

    // --- VRAM telemetry: the engine's own, called reflectively so a missing
    // class or method degrades to -1 / "?" instead of breaking ---

    private static Method vmemFree, vmemTotal, vmemEvictions;
    /**
     * Set before any lookup, so a missing class or method is not retried. Methods found before a
     * failure stay set, and the rest stay null.
     */
    private static boolean vmemInit;
    private static final Guard vmemGuard = new Guard("vp-vram", 4);

    public static float vramFreeMiB() { return vram("free"); }
    public static float vramTotalMiB() { return vram("total"); }
    public static int vramEvictions() {
        Object result = vmemGuard.run(() -> {
            initVmem();
            // The engine methods are static, hence invoke(null); an unresolved method yields -1.
            return vmemEvictions == null ? -1 : vmemEvictions.invoke(null);
        }, -1);
        // Any non-Number result, including the fallback path, ends as -1.
        return result instanceof Number n ? n.intValue() : -1;
    }

    private static float vram(String which) {
        Object result = vmemGuard.run(() -> {
            initVmem();
            Method m = "free".equals(which) ? vmemFree : vmemTotal;
            return m == null ? -1f : m.invoke(null);
        }, -1f);
        return result instanceof Number n ? n.floatValue() : -1f;
    }

    private static void initVmem() throws Exception {
        if (vmemInit) return;
        vmemInit = true;
        Class<?> v = Class.forName("viewpoint.platform.VideoMemory", false,
            ViewpointMemory.class.getClassLoader());
        vmemFree = v.getDeclaredMethod("freeMiB"); vmemFree.setAccessible(true);
        vmemTotal = v.getDeclaredMethod("totalMiB"); vmemTotal.setAccessible(true);
        vmemEvictions = v.getDeclaredMethod("evictions"); vmemEvictions.setAccessible(true);
    }

    /** One-line-per-pool report. */
    public static synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        for (PoolKnob pk : pools) {
            // A newline is added only between entries, so there is no trailing newline and an
            // empty list gives "".
            if (sb.length() > 0) sb.append('\n');
            Float cur = pk.readMiB();
            Float used = pk.usedMiB();
            sb.append(pk.name).append(": ")
              .append(cur != null ? trim(cur) : "?").append(" MiB")
              .append(used != null ? " (used " + trim(used) + ")" : "")
              .append(" [stock ").append(trim(pk.stock)).append(']');
        }
        return sb.toString();
    }

    public static synchronized String statusShort() {
        float free = vramFreeMiB(), total = vramTotalMiB();
        // Usage is total minus free: free 2048 and total 8192 give "VRAM 6144/8192 MiB". A
        // negative free, the failure value, gives "VRAM ?".
        String vram = free >= 0 ? String.format("VRAM %.0f/%.0f MiB", total - free, total) : "VRAM ?";
        return vram + " | pools " + pools.size() + " bound";
    }

    private static String trim(float v) {
        // Whole values print as integers. Others are rounded by %.0f, so 287.6 prints as 288.
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format("%.0f", v);
    }
}
