/*
 * The adaptive governor driven by slow and fast frames: which side steps down, the floors, the
 * climb back, and the per-side adaptive switches.
 */
package dev.norrezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GovernorTest {

    private static boolean status(String part) {
        return Mod.run("getStatus").contains(part);
    }

    @Test
    void slowFramesStepTheBottleneckDownToTheFloorAndFastFramesClimbBack() throws Exception {
        Mod.boot();
        Mod.run("setTargetFps 60");
        Mod.run("setCpuFactorMin 0.9");
        Mod.run("setGpuFactorMin 0.9");
        String slow = "frames 10 40 30";

        // No busy reading: Viewpoint's render share (75%) makes the frames GPU-bound.
        assertTrue(Mod.until(slow, () -> Mod.num("getGpuFactor") == 0.9f));
        assertEquals(1.0, Mod.num("getCpuFactor"));
        assertTrue(status("GPU-bound"));
        assertTrue(Mod.run("getKnobDump").contains("FarWorld.REACH: 44 ("));

        // A busy reading under 55% outweighs the render share: the game thread is the bottleneck.
        Mod.run("gpu 20");
        assertTrue(Mod.until(slow, () -> Mod.num("getCpuFactor") == 0.9f));
        assertTrue(status("cpu x0.90 (10 knobs)") && status("game-thread-bound"));
        assertFalse(status("other side at floor"));
        assertTrue(Mod.run("getKnobDump").contains("ChunkBuilds.BUILD_MAX: 7.30 ("));

        assertTrue(Mod.until(slow, () -> status("at quality floor")));
        Mod.run("setCpuAdaptive true");
        String dump = Mod.run("getKnobDump");
        assertTrue(dump.contains("BUILD_MAX: 7.30 (") && dump.contains("REACH: 44 ("), dump);
        assertTrue(Mod.until("frames 50 5", () -> Mod.num("getCpuFactor") == 1 && Mod.num("getGpuFactor") == 1));
        assertTrue(Mod.run("getKnobDump").contains("ChunkBuilds.BUILD_MAX: 8 ("));

        Mod.run("setCpuAdaptive false");
        Mod.run("setGpuAdaptive false");
        assertTrue(Mod.until(slow, () -> status("at quality floor")));
        assertEquals(1.0, Mod.num("getCpuFactor"));
        assertEquals(1.0, Mod.num("getGpuFactor"));
    }
}
