/*
 * The config file: what load makes of a hand-written file, a setter's save read back, and which
 * changes of the file maybeReload takes.
 */
package dev.norrezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigTest {

    @BeforeEach
    void emptyHome() throws Exception {
        Mod.home();
    }

    @Test
    void loadDefaultsMissingKeysClampsNumbersAndFallsBackOnBadValues() throws Exception {
        Mod.write("governor=Fixed", "targetFps=1000", "cpuFactorMin=abc", "memoryScale=0.1",
                "overlay=maybe", "overlayKey=66.9", "deferToPZOpt=sometimes");
        Config.load();
        assertEquals(Config.GovernorMode.FIXED, Config.governor);
        assertEquals(480, Config.targetFps);
        assertEquals(0.3f, Config.cpuFactorMin);
        assertEquals(0.3f, Config.memoryScale);
        assertTrue(Config.overlay);
        assertEquals(66, Config.overlayKey);
        assertEquals(Config.PzoDefer.AUTO, Config.deferToPZOpt);
        assertTrue(Config.gpuAdaptive);
        assertEquals(1.0f, Config.gpuFactorFixed);
    }

    @Test
    void aBridgeSetterClampsAndSavesWhatLoadReadsBack() {
        Bridge.setCpuFactorMin(0.05);
        Bridge.setOverlayKey(66.7);
        Config.cpuFactorMin = 0.9f;
        Config.overlayKey = 1;
        Config.load();
        assertEquals(0.1f, Config.cpuFactorMin, 1e-6);
        assertEquals(67, Config.overlayKey);
    }

    @Test
    void maybeReloadTakesAnOutsideEditButNotTheProcesssOwnSave() throws Exception {
        Bridge.setTargetFps(50);
        Config.targetFps = 99;
        Config.maybeReload();
        assertEquals(99, Config.targetFps);
        Mod.write("targetFps=30");
        Config.maybeReload();
        assertEquals(30, Config.targetFps);
    }
}
