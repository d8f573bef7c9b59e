/*
 * Draws a multi-line performance HUD each frame by calling the game's text renderer through
 * reflection. render checks Config and then, inside the guard, binds once through init. init finds
 * the TextManager instance, the Small and Medium UIFont constants and an eight-parameter
 * DrawString overload, and caches the method, its parameter types and the position of its String
 * argument. Each HUD row goes through line, which builds the argument array from that cached
 * signature, converts numbers with convert, and returns the y for the next row, LINE_H below.
 */
package dev.norrezo;

import java.lang.reflect.Method;

/**
 * Debug HUD drawn through {@code zombie.ui.TextManager.DrawString}, looked up by reflection.
 *
 * <p>Called once per {@code IngameState.render}. The numeric argument types of the
 * {@code DrawString} overload are probed once from its parameter list and cached, and each
 * value is converted to the type the overload expects. Drawing runs inside a {@link Guard}.
 */
public final class Overlay {
    private Overlay() {
    }

    /**
     * Screen position of the first row and the vertical step between rows. The step is fixed and
     * does not depend on the font.
     */
    private static final int X = 10;
    private static final int Y = 36;
    private static final int LINE_H = 15;

    private static final Guard guard = new Guard("overlay", 5);

    /**
     * Binding state filled once by init. render and line read it afterwards without further
     * checks.
     */
    private static boolean initDone;
    private static Object textManager;
    private static Method drawString;
    private static Class<?>[] drawSignature;
    private static int stringIndex = -1;       // index of the String argument in the signature
    private static Object fontSmall;
    private static Object fontMedium;

    /** Called from {@code IngameState.render} @OnExit. */
    public static void render() {
        // Both switches are read every frame, so clearing Config.overlay (as PZOCompat.init may)
        // hides the HUD from the next render on.
        if (!Config.enabled || !Config.overlay) {
            return;
        }
        guard.run(() -> {
            if (!initDone) {
                init();
            }
            if (drawString == null) {
                return;            // no usable overload was bound
            }

            int y = Y;
            float gpu = GpuStats.gpuBusyPercent();
            // A negative GPU busy value leaves the GPU segment out, and the PZO tag appears only
            // when that mod was detected.
            String title = "NORREZO " + Main.VERSION + "  |  " + Config.governor
                    + "  |  target " + Config.targetFps + " fps"
                    + (gpu >= 0 ? "  |  GPU " + String.format("%.0f%%", gpu) : "")
                    + (PZOCompat.isDetected() ? "  |  PZO: on" : "");
            y = line(fontMedium, y, title, 1f, 0.9f, 0.4f);

            float fps = FrameGovernor.fps();
            float presented = FrameGovernor.presentedFps();
            float target = Config.targetFps;
            // Colour is judged on presented fps when a present rate is available, otherwise on
            // step fps. With a 60 fps target, 57 and up is green, 42 up to 57 is amber, and below
            // 42 is red.
            float shown = presented > 0 ? presented : fps;
            float r;
            float g;
            float b;
            if (shown >= target * 0.95f) {
                r = 0.35f;
                g = 0.95f;
                b = 0.45f;
            } else if (shown >= target * 0.7f) {
                r = 0.95f;
                g = 0.8f;
                b = 0.25f;
            } else {
                r = 0.95f;
                g = 0.35f;
                b = 0.3f;
            }
            if (presented > 0) {
                // presented fps first, with the step fps beside it
                y = line(fontSmall, y, String.format("FPS %.1f (presented)   step %.1f   1%% low %.1f   p99 %.1f ms",
                        presented, fps, FrameGovernor.fpsOnePercentLow(), FrameGovernor.frameP99()), r, g, b);
            } else {
                y = line(fontSmall, y, String.format("FPS %.1f (1%% low %.1f)   frame %.1f ms   p99 %.1f ms",
                        fps, FrameGovernor.fpsOnePercentLow(), FrameGovernor.frameMean(), FrameGovernor.frameP99()), r, g, b);
            }
            // Two extra rows of timings, scale factors, VRAM and knob status appear only with
            // overlayDetail. VRAM is shown as used over total and is left out when free memory
            // reads negative.
            if (Config.overlayDetail) {
                String passes = GpuStats.topPasses(3);
                y = line(fontSmall, y, String.format("VP render %.1f ms (%.0f%%)   capture %.1f ms%s",
                        FrameGovernor.vpRenderMean(), FrameGovernor.vpShare() * 100f, FrameGovernor.captureMean(),
                        passes.isEmpty() ? "" : "   |   " + passes), 0.8f, 0.85f, 0.9f);
                float free = ViewpointMemory.vramFreeMiB();
                float total = ViewpointMemory.vramTotalMiB();
                String vram = free >= 0 ? String.format("VRAM %.0f/%.0f MiB", total - free, total) : "";
                y = line(fontSmall, y, String.format("cpu x%.2f   gpu x%.2f   |   mem x%.2f%s   |   %s",
                        FrameGovernor.cpuFactor(), FrameGovernor.gpuFactor(), Config.memoryScale,
                        vram.isEmpty() ? "" : "   " + vram,
                        ViewpointKnobs.statusShort()), 0.8f, 0.85f, 0.9f);
            }
            // The last two rows are drawn in grey, and the final call ignores the returned y
            // because nothing is drawn after it.
            y = line(fontSmall, y, FrameGovernor.lastAction(), 0.6f, 0.65f, 0.7f);
            line(fontSmall, y, "F8 panel  |  " + ViewpointMemory.statusShort(), 0.6f, 0.65f, 0.7f);
        });
    }

    private static void init() throws Exception {
        // Marked done before any lookup, so an exception below leaves init finished with
        // drawString null. render then returns early instead of repeating the reflection every
        // frame.
        initDone = true;
        Class<?> tmClass = Class.forName("zombie.ui.TextManager");
        textManager = tmClass.getField("instance").get(null);
        Class<?> fontClass = Class.forName("zombie.ui.UIFont");
        for (Object c : fontClass.getEnumConstants()) {
            String name = ((Enum<?>) c).name();
            if ("Small".equals(name)) {
                fontSmall = c;
            }
            if ("Medium".equals(name)) {
                fontMedium = c;
            }
        }
        // If no Small constant exists, the Medium font is used for every row.
        if (fontSmall == null) {
            fontSmall = fontMedium;
        }

        for (Method m : tmClass.getMethods()) {
            if (!m.getName().equals("DrawString")) {
                continue;
            }
            Class<?>[] p = m.getParameterTypes();
            // Only overloads with eight parameters whose first is UIFont are considered, and the
            // first one whose String sits at index 1 or 3 is kept. When several match, getMethods
            // order decides which is kept.
            if (p.length != 8 || p[0] != fontClass) {
                continue;
            }
            // Find the String argument among positions 1..3; only position 1 or 3 is accepted.
            int si = -1;
            for (int i = 1; i < 4; i++) {
                if (p[i] == String.class) {
                    si = i;
                    break;
                }
            }
            if (si != 1 && si != 3) {
                continue;
            }
            drawString = m;
            drawSignature = p;
            stringIndex = si;
            break;
        }
        if (drawString == null) {
            throw new IllegalStateException("no usable TextManager.DrawString overload found");
        }
        Log.info("overlay bound to " + drawString);
    }

    /**
     * Fills the arguments by position: index 0 gets the font and stringIndex gets the text.
     * Numbers before the String get X and then y, and numbers after it get r, g, b and then 1.0.
     * With the String at index 3 the call is (font, 10, y, text, r, g, b, 1.0), and the method
     * returns y plus LINE_H for the next row.
     */
    private static int line(Object font, int y, String text, float r, float g, float b) throws Exception {
        Object[] a = new Object[drawSignature.length];
        int putIndex = 0;
        for (int i = 0; i < a.length; i++) {
            if (i == 0) {
                a[i] = font;
            } else if (i == stringIndex) {
                a[i] = text;
            } else {
                float v;
                if (i < stringIndex) {
                    // the first numeric argument before the String is x, the rest take y
                    v = putIndex++ == 0 ? X : y;
                } else {
                    // r, g, b, then 1.0f for alpha and anything after it
                    switch (i - stringIndex - 1) {
                        case 0 -> v = r;
                        case 1 -> v = g;
                        case 2 -> v = b;
                        default -> v = 1.0f;
                    }
                }
                a[i] = convert(drawSignature[i], v);
            }
        }
        drawString.invoke(textManager, a);
        return y + LINE_H;
    }

    /**
     * Matches the float to the parameter's declared type: floats pass through, doubles widen, ints
     * are rounded (36.6 becomes 37) and longs are truncated toward zero.
     */
    private static Object convert(Class<?> want, float v) {
        if (want == float.class || want == Float.class) {
            return v;
        }
        if (want == double.class || want == Double.class) {
            return (double) v;
        }
        if (want == int.class || want == Integer.class) {
            return Math.round(v);
        }
        if (want == long.class || want == Long.class) {
            return (long) v;
        }
        return null;
    }
}
