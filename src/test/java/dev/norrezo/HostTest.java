/*
 * The mod's settings and features driven through the stand-in host's frames and Bridge calls.
 */
package dev.norrezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import viewpoint.platform.Pool;

class HostTest {

    @BeforeAll
    static void boot() throws Exception {
        Mod.boot("targetFps=30");
        Mod.run("frames 1 5");
    }

    private static void assertKnobs(String buildMax, String reach) {
        String dump = Mod.run("getKnobDump");
        assertTrue(dump.contains("ChunkBuilds.BUILD_MAX: " + buildMax + " (")
                && dump.contains("FarWorld.REACH: " + reach + " ("), dump);
    }

    @Test
    void allViewpointKnobsBindOnTheFirstFrame() {
        assertTrue(Mod.run("getCapabilities").startsWith("cpu 10 gpu 5 bound (15/15) | "));
        String dump = Mod.run("getKnobDump");
        assertEquals(15, dump.lines().count());
        assertTrue(dump.contains("[gpu] Corpses.LIMIT: "), dump);
    }

    @Test
    void modesScaleOrRestoreTheKnobs() {
        Mod.run("setGovernor fixed");
        Mod.run("setCpuFactorFixed 0.5");
        Mod.run("setGpuFactorFixed 0.25");
        assertKnobs("4.50", "18");
        Mod.run("setGovernor off");
        assertKnobs("8", "48");
        Mod.run("setGovernor fixed");
        assertKnobs("4.50", "18");
        Mod.run("setEnabled false");
        assertKnobs("8", "48");
        Mod.run("setEnabled true");
        assertKnobs("4.50", "18");
        Mod.run("restoreStock");
        assertKnobs("8", "48");
        Mod.run("setGovernor adaptive");
        assertKnobs("4.50", "20");
    }

    @Test
    void settersSaveAndAHandEditIsReloadedAndApplied() throws Exception {
        Mod.run("setTargetFps 1000");
        assertEquals(480, Mod.num("getTargetFps"));
        assertTrue(Files.readAllLines(Config.FILE).contains("targetFps=480"));
        Mod.write("governor=fixed", "cpuFactorFixed=0.5", "targetFps=fast");
        assertTrue(Mod.until("frames 5 5", () -> Mod.run("getGovernor").equals("fixed")));
        assertEquals(60, Mod.num("getTargetFps"));
        assertKnobs("4.50", "48");
    }

    @Test
    void memoryScaleRescalesThePoolsAndVramFollows() {
        Mod.run("setMemoryScale 0.5");
        String dump = Mod.run("getMemoryDump");
        assertTrue(dump.contains("near meshes: 288 MiB (used 288) [stock 512]")
                && dump.contains("far: 448 MiB") && dump.contains("corpses: 40 MiB"), dump);
        assertEquals(4096, Mod.num("getVramTotalMiB"));
        assertEquals(4096 - (288 + 448 + 144 + 40), Mod.num("getVramFreeMiB"));
        assertTrue(Mod.num("getVramEvictions") > 0);
        Mod.run("setMemoryScale 2");
        String twice = Mod.run("getMemoryDump");
        Mod.run("setMemoryScale 2");
        assertEquals(twice, Mod.run("getMemoryDump"));
        assertTrue(twice.contains("near meshes: 960 MiB"), twice);
        Mod.run("setMemoryScale 1");
        assertTrue(Mod.run("getMemoryDump").contains("near meshes: 512 MiB (used 400) [stock 512]"));
        Mod.run("setMemoryScale 2");
        Mod.run("restoreStock");
        assertTrue(Mod.run("getMemoryDump").contains("near meshes: 512 MiB (used 400) [stock 512]"));
        Pool.NEAR_MESHES.chosen.set(1000); // Viewpoint raises it near its max
        Mod.run("setMemoryScale 2");
        assertEquals(4096 - (1024 + 1408 + 480 + 112), Mod.num("getVramFreeMiB"));
    }

    @Test
    void frameCaps() {
        assertEquals("true", Mod.run("isFrameCapAvailable"));
        assertEquals("true", Mod.run("setGameCap 74.6"));
        assertEquals(75, Mod.num("getGameCap"));
        assertEquals("true", Mod.run("setMenuCap 20"));
        assertEquals(20, Mod.num("getMenuCap"));
        assertEquals(0, Mod.num("getUncappedValue"));
        assertEquals("true", Mod.run("uncapGame"));
        assertEquals(0, Mod.num("getGameCap"));
    }

    @Test
    void hudRowsFollowTheOverlaySwitches() {
        Mod.run("setOverlayEnabled true");
        Mod.run("setOverlayDetail true");
        List<String> rows = Mod.run("frames 2 10 4").lines().toList();
        assertEquals(6, rows.size(), rows.toString());
        assertTrue(rows.get(0).startsWith("NORREZO 3.1.0  |  "));
        assertTrue(rows.get(2).startsWith("VP render ") && rows.get(3).startsWith("cpu x"));
        assertTrue(rows.get(5).startsWith("F8 panel  |  VRAM "));
        Mod.run("setOverlayDetail false");
        assertEquals(4, Mod.run("frames 1 5").lines().count());
        Mod.run("setOverlayEnabled false");
        assertEquals("", Mod.run("frames 1 5"));
        Mod.run("setOverlayEnabled true");
    }

    @Test
    void theOverlayKeyTogglesOncePerPressButNotWhileTyping() throws Exception {
        Mod.run("setOverlayEnabled true");
        Mod.run("frames 1 5");
        Mod.run("key 67");
        Mod.run("frames 1 5");
        assertEquals("false", Mod.run("isOverlayEnabled"));
        assertTrue(Files.readAllLines(Config.FILE).contains("overlay=false"));
        Mod.run("key 67");
        Mod.run("frames 1 5");
        assertEquals("false", Mod.run("isOverlayEnabled"));
        Mod.run("typing on");
        Mod.run("frames 1 5");
        Mod.run("key 67");
        Mod.run("frames 1 5");
        assertEquals("false", Mod.run("isOverlayEnabled"));
        Mod.run("typing off");
        Mod.run("setOverlayKey 66");
        Mod.run("key 66");
        Mod.run("frames 1 5");
        assertEquals("true", Mod.run("isOverlayEnabled"));
        Mod.run("setOverlayKey 67");
    }

    @Test
    void statsExportWritesACsvRowWhileOn() throws Exception {
        Path csv = Mod.HOME.resolve("Logs/norrezo-stats.csv");
        Mod.run("frames 2 5");
        assertFalse(Files.exists(csv));
        Mod.run("setStatsExport true");
        Mod.run("frames 3 5");
        Mod.run("setStatsExport false");
        List<String> lines = Files.readAllLines(csv);
        assertEquals(2, lines.size());
        assertEquals("time,fps,frameMs,frameP90Ms,frameP99Ms,gpuBusyPercent,vpRenderMs,captureMs,"
                + "cpuFactor,gpuFactor", lines.get(0));
        assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d(,-?\\d+\\.\\d\\d){9}"),
                lines.get(1));
    }
}
