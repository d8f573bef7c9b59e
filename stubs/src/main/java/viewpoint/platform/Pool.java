/*
 * Stand-in for the Viewpoint mod's memory pools: each holds what it needs up to its limit, and
 * evicts when a new limit falls below what it holds.
 */
package viewpoint.platform;

import java.util.ArrayList;
import java.util.List;

/** A memory budget pool. */
public final class Pool {
    private static final long MIB = 1024 * 1024;
    static final List<Pool> ALL = new ArrayList<>();

    public static final Pool NEAR_MESHES = new Pool("near meshes", 64, 1024, 512, 400);
    public static final Pool FAR = new Pool("far", 128, 2048, 768, 900);
    public static final Pool MODEL_MESHES = new Pool("model meshes", 32, 512, 256, 100);
    public static final Pool CORPSES = new Pool("corpses", 16, 256, 64, 48);

    public final String name;
    /** The limit chosen for this pool, in MiB. */
    public final Setting chosen;
    private final long need;
    private long limit;

    private Pool(String name, float min, float max, float stock, long needMiB) {
        this.name = name;
        this.chosen = new Setting(min, max, stock);
        this.need = needMiB * MIB;
        this.limit = (long) stock * MIB;
        ALL.add(this);
    }

    /** Bytes held. */
    public long used() {
        return Math.min(need, limit);
    }

    /** Sets the limit in bytes, evicting what no longer fits. */
    public void limit(long bytes) {
        if (bytes < used()) VideoMemory.evictions++;
        limit = bytes;
    }

    static long limitBytes() {
        long sum = 0;
        for (Pool p : ALL) sum += p.limit;
        return sum;
    }
}
