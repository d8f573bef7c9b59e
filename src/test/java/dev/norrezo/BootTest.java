/*
 * A first run in the stand-in host: boot, the Bridge under its Lua name, and the log.
 */
package dev.norrezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BootTest {

    @BeforeAll
    static void boot() throws Exception {
        Mod.boot();
    }

    @Test
    void firstRunLoadsDefaultsWithTheCoreProfileAndRegistersTheBridge() {
        int cores = Runtime.getRuntime().availableProcessors();
        assertEquals(cores <= 4 ? 45 : 60, Mod.num("getTargetFps"));
        assertEquals(cores >= 12 ? 0.5 : 0.3, Mod.num("getCpuFactorMin"), 1e-6);
        assertEquals("adaptive", Mod.run("getGovernor"));
        assertEquals("norrezo-3.1.0", Mod.run("ping"));
        assertEquals("3.1.0", Mod.run("getVersion"));
        assertTrue(Mod.run("getCapabilities").endsWith(" | frameCap available"));
    }

    @Test
    void linesGoToTheLogFileAndDebugAddsTheGovernorsLines() throws Exception {
        Path log = Mod.HOME.resolve("Logs/norrezo.log");
        Mod.run("frames 400 5");
        assertTrue(Files.readString(log).contains("INFO  Bridge registered"));
        assertFalse(Files.readString(log).contains("DEBUG"));
        Mod.run("setDebug true");
        Mod.run("frames 400 5");
        assertTrue(Files.readString(log).contains("DEBUG governor: at quality ceiling"));
        Files.delete(Config.FILE);
        Mod.run("saveConfig");
        assertTrue(Files.readAllLines(Config.FILE).contains("debug=true"));
    }
}
