/*
 * The sample ring behind every frame readout, and the guard behind every reflective feature.
 */
package dev.norrezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CoreTest {

    @Test
    void statsReadOnlyTheNewestSamplesAfterTheRingWraps() {
        assertEquals(0f, new Stats(3).percentile(0.5f));
        Stats s = new Stats(4);
        for (int v = 1; v <= 6; v++) s.push(v);
        assertEquals(4, s.size());
        assertEquals(3f, s.percentile(0f));
        assertEquals(6f, s.percentile(0.99f));
        assertEquals(4.5f, s.mean());
        assertEquals(6f, s.max());
    }

    @Test
    void guardTripsAtItsBudgetAndThenReturnsTheFallbackWithoutRunning() {
        Guard g = new Guard("test", 2);
        int[] calls = {0};
        Guard.Supplier failing = () -> {
            calls[0]++;
            throw new IllegalStateException("boom");
        };
        assertEquals("value", g.run(() -> "value", "fallback"));
        assertEquals("fallback", g.run(failing, "fallback"));
        assertFalse(g.isTripped());
        assertEquals("fallback", g.run(failing, "fallback"));
        assertTrue(g.isTripped());
        assertEquals("fallback", g.run(() -> "value", "fallback"));
        g.run(() -> calls[0]++);
        assertEquals(2, calls[0]);
        assertEquals("test: DISABLED (IllegalStateException: boom)", g.describe());
    }
}
