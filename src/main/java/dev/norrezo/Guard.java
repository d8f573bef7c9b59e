/*
 * Runs optional, failure-prone code and counts its exceptions, disabling the feature once the
 * count reaches its budget. Callers pass a Body or a Supplier, and any Throwable is caught and
 * logged through fail. The caller then gets a silent no-op or its own fallback value. Every method
 * synchronizes on the instance, so a guarded body also runs under that lock.
 */
package dev.norrezo;

/**
 * Reflective-feature guard with a failure budget: a given optional feature
 * may throw this many times before it auto-disables for the rest of the
 * session. Every guarded entry point swallows its exception at the call
 * site — a guard miss must not propagate into the rendering loop.
 */
public final class Guard {

    @FunctionalInterface
    public interface Body {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface Supplier {
        Object get() throws Exception;
    }

    private final String name;
    private final int maxFailures;
    private int failures;
    private boolean tripped;
    private String lastError = "";

    public Guard(String name, int maxFailures) {
        this.name = name;
        // A budget below one is raised to one, so the first failure trips such a guard.
        this.maxFailures = Math.max(1, maxFailures);
    }

    public synchronized boolean isTripped() {
        return tripped;
    }

    public synchronized void run(Body body) {
        if (tripped) return;
        try {
            body.run();
        } catch (Throwable t) {
            // Catching Throwable rather than Exception means errors such as a missing class or a
            // linkage failure also count toward the budget.
            fail(t);
        }
    }

    public synchronized Object run(Supplier supplier, Object fallback) {
        if (tripped) return fallback;
        try {
            return supplier.get();
        } catch (Throwable t) {
            fail(t);
            return fallback;
        }
    }

    /**
     * Public so callers can record a failure they caught outside run. The tripped state holds
     * until reset is called.
     */
    public synchronized void fail(Throwable t) {
        failures++;
        lastError = t.getClass().getSimpleName()
                + (t.getMessage() != null ? ": " + t.getMessage() : "");
        Log.warn("guard '" + name + "' failure #" + failures + " - " + lastError);
        if (failures >= maxFailures) {
            tripped = true;
            Log.warn("guard '" + name + "' TRIPPED - feature disabled until the next launch");
        }
    }

    public synchronized void reset() {
        failures = 0;
        tripped = false;
        lastError = "";
    }

    public synchronized String describe() {
        if (tripped) return name + ": DISABLED (" + lastError + ")";
        return name + ": ok" + (failures > 0 ? " (" + failures + " non-fatal)" : "");
    }
}
