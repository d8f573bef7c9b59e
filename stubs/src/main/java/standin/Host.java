/*
 * Stand-in host: does the part of the ZombieBuddy loader and of the game that the mod needs to run
 * outside the game. It boots the mod through dev.norrezo.Main.main, finds the mod's @Patch classes
 * in its package and weaves their hooks around the stand-in game methods, runs game frames, and
 * hands commands typed on standard input to the class registered with Exposer as NORREZOBridge.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import me.zed_0xff.zombie_buddy.Exposer;
import me.zed_0xff.zombie_buddy.Patch;
import org.lwjglx.input.Keyboard;
import viewpoint.platform.GpuBusy;
import zombie.GameWindow;
import zombie.core.input.Input;
import zombie.ui.TextManager;

/**
 * Commands, one a line, until end of input or {@code quit}: {@code frames N MS [VP [CAP]]},
 * {@code key CODE}, {@code typing on|off}, {@code gpu PCT}, or {@code NAME ARG...} for a
 * NORREZOBridge method.
 */
public final class Host {

    private static final String MOD_PACKAGE = "dev.norrezo";
    private static final Map<String, List<Method>> ENTER = new HashMap<>();
    private static final Map<String, List<Method>> EXIT = new HashMap<>();

    /** The plan of the frames being run: whole frame, Viewpoint render and capture, in ms. */
    public static int frameMs, vpMs, capMs;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String out = command(line);
            if (!out.isEmpty()) System.out.println(out);
        }
    }

    /** Starts the mod as the loader does and weaves its hooks. */
    public static void boot() throws Exception {
        ClassLoader loader = Host.class.getClassLoader();
        for (URL dir : Collections.list(loader.getResources(MOD_PACKAGE.replace('.', '/')))) {
            try (Stream<Path> files = Files.list(Path.of(dir.toURI()))) {
                for (Path f : (Iterable<Path>) files::iterator) weave(loader, f);
            }
        }
        dev.norrezo.Main.main(new String[0]);
    }

    /** Registers the hooks of a mod class that carries @Patch. */
    private static void weave(ClassLoader loader, Path file) throws ClassNotFoundException {
        String name = file.getFileName().toString();
        if (!name.endsWith(".class")) return;
        Class<?> c = Class.forName(MOD_PACKAGE + "." + name.replace(".class", ""), false, loader);
        Patch p = c.getAnnotation(Patch.class);
        if (p == null) return;
        String target = p.className() + "." + p.methodName();
        for (Method m : c.getMethods()) {
            if (m.isAnnotationPresent(Patch.OnEnter.class)) {
                ENTER.computeIfAbsent(target, k -> new ArrayList<>()).add(m);
            }
            if (m.isAnnotationPresent(Patch.OnExit.class)) {
                EXIT.computeIfAbsent(target, k -> new ArrayList<>()).add(m);
            }
        }
    }

    /** Runs a game method's body between the hooks woven into it. */
    public static void woven(String className, String methodName, Runnable body) {
        String target = className + "." + methodName;
        hooks(ENTER.get(target));
        body.run();
        hooks(EXIT.get(target));
    }

    private static void hooks(List<Method> methods) {
        if (methods == null) return;
        try {
            for (Method m : methods) m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Busy time of the given length, as the game spends it in a frame. */
    public static void spend(long ms) {
        sleepUntil(System.nanoTime() + ms * 1_000_000L);
    }

    /** Waits until System.nanoTime reaches {@code end}. */
    public static void sleepUntil(long end) {
        for (long left; (left = end - System.nanoTime()) > 0; ) LockSupport.parkNanos(left);
    }

    /** Runs one command line and returns what it prints, or "" when it prints nothing. */
    public static String command(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> {
                    return "";
                }
                case "frames" -> {
                    int n = Integer.parseInt(w[1]);
                    frameMs = Integer.parseInt(w[2]);
                    vpMs = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                    capMs = w.length > 4 ? Integer.parseInt(w[4]) : 0;
                    for (int i = 0; i < n; i++) {
                        GameWindow.frameStep();
                        Keyboard.down = 0;
                    }
                    return String.join("\n", TextManager.instance.rows);
                }
                case "key" -> Keyboard.down = Integer.parseInt(w[1]);
                case "typing" -> Input.instance.typing = onOff(w[1]);
                case "gpu" -> GpuBusy.busy = Float.parseFloat(w[1]);
                default -> {
                    return lua(w);
                }
            }
            return "";
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return "bad argument: " + line.trim();
        }
    }

    private static boolean onOff(String s) {
        if (!s.equals("on") && !s.equals("off")) throw new IllegalArgumentException(s);
        return s.equals("on");
    }

    /** Calls NORREZOBridge.NAME with the arguments converted to its parameter types. */
    private static String lua(String[] w) {
        Class<?> bridge = Exposer.exposed("NORREZOBridge");
        if (bridge == null) return "NORREZOBridge is not registered";
        for (Method m : bridge.getMethods()) {
            if (!m.getName().equals(w[0]) || !Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] types = m.getParameterTypes();
            if (types.length != w.length - 1) throw new IllegalArgumentException(w[0]);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String a = w[i + 1];
                if (types[i] == double.class) {
                    args[i] = Double.parseDouble(a);
                } else if (types[i] == boolean.class && (a.equals("true") || a.equals("false"))) {
                    args[i] = a.equals("true");
                } else if (types[i] == String.class) {
                    args[i] = a;
                } else {
                    throw new IllegalArgumentException(a);
                }
            }
            try {
                Object r = m.invoke(null, args);
                return r == null ? "" : String.valueOf(r);
            } catch (ReflectiveOperationException e) {
                return w[0] + " failed: " + e.getCause();
            }
        }
        return "unknown command or method: " + w[0];
    }
}
