/*
 * A start with settings saved by an earlier session, and a PZ_Optimization folder in the home.
 */
package dev.norrezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class StartTest {
    private static String hud;

    @BeforeAll
    static void start() throws Exception {
        Mod.home("memoryScale=0.5", "deferToPZOpt=off");
        Files.createDirectories(Mod.HOME.resolve("pzopt"));
        Host.boot();
        hud = Mod.run("frames 1 5");
    }

    @Test
    void aSavedMemoryScaleIsAppliedOnTheFirstFrame() {
        String dump = Mod.run("getMemoryDump");
        assertTrue(dump.contains("near meshes: 288 MiB") && dump.contains("far: 448 MiB"), dump);
    }

    @Test
    void deferToPZOptOffKeepsTheOverlayBesidePZOpt() {
        assertEquals("PZ_Optimization: detected", Mod.run("getCompatibility"));
        assertTrue(hud.startsWith("NORREZO 3.1.0  |  ADAPTIVE  |  target 60 fps  |  PZO: on\n"), hud);
    }
}
