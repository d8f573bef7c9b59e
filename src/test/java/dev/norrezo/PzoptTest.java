/*
 * A start with a PZ_Optimization folder in the home and the default deferToPZOpt.
 */
package dev.norrezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.Host;

class PzoptTest {

    @Test
    void aPzoptFolderTurnsTheOverlayOff() throws Exception {
        Mod.home();
        Files.createDirectories(Mod.HOME.resolve("pzopt"));
        Host.boot();
        assertEquals("", Mod.run("frames 1 5"));
        assertEquals("false", Mod.run("isOverlayEnabled"));
        assertEquals("PZ_Optimization: detected", Mod.run("getCompatibility"));
    }
}
