/*
 * The readouts of one run of frames, 20 ms each with 8 ms in Viewpoint's render and 3 ms in its
 * capture, while Viewpoint reports the GPU 80% busy.
 */
package dev.norrezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TelemetryTest {
    private static String hud;

    @BeforeAll
    static void runFrames() throws Exception {
        Mod.boot("governor=off");
        Mod.run("gpu 80");
        hud = Mod.run("frames 80 20 8 3");
    }

    @Test
    void frameTelemetry() {
        double ms = Mod.num("getFrameTimeMs");
        double p99 = Mod.num("getFrameTimeP99Ms");
        assertTrue(ms >= 19.9 && ms < 30, "frame " + ms);
        assertTrue(p99 >= ms);
        assertEquals(1000 / ms, Mod.num("getFps"), 0.01);
        assertEquals(1000 / p99, Mod.num("getFpsOnePercentLow"), 0.01);
        assertTrue(Mod.run("getStatus").startsWith(String.format("fps %.1f | frame %.1fms", 1000 / ms, ms)));
    }

    @Test
    void viewpointPassTiming() {
        Matcher m = Pattern.compile("VP render (\\d+\\.\\d) ms \\((\\d+)%\\)   capture (\\d+\\.\\d) ms").matcher(hud);
        assertTrue(m.find(), hud);
        double render = Double.parseDouble(m.group(1));
        assertTrue(render >= 8 && render < 12, hud);
        assertTrue(Double.parseDouble(m.group(3)) >= 3, hud);
        assertEquals(Mod.num("getVpRenderShare"), render / Mod.num("getFrameTimeMs"), 0.01);
    }

    @Test
    void gpuAndPresentTelemetry() {
        assertEquals(80, Mod.num("getGpuBusyPercent"));
        assertTrue(hud.contains("  |  GPU 80%"), hud);
        assertTrue(Pattern.compile("\\|   terrain \\d+\\.\\dms  far \\d+\\.\\dms  models \\d+\\.\\dms\n").matcher(hud).find(), hud);
        assertTrue(hud.contains(" (presented)   step "), hud);
        assertEquals(Mod.num("getFps"), Mod.num("getPresentedFps"), 8);
    }
}
