/*
 * Test helper: lays out a clean test home, boots the mod in the stand-in host as the loader does,
 * and runs host commands as a user types them.
 */
package dev.norrezo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.Host;

final class Mod {
    static final Path HOME = Path.of(System.getProperty("user.home"), "Zomboid");

    private Mod() {
    }

    /** Empties the test home and writes the config lines, if any (none: a first run). */
    static void home(String... config) throws IOException {
        if (Files.exists(HOME)) {
            try (Stream<Path> s = Files.walk(HOME)) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        if (config.length > 0) write(config);
    }

    static void boot(String... config) throws Exception {
        home(config);
        Host.boot();
    }

    /** Writes the config file as a hand edit would, with a newer modification time. */
    static void write(String... lines) throws IOException {
        Files.createDirectories(HOME);
        long before = Files.exists(Config.FILE) ? Files.getLastModifiedTime(Config.FILE).toMillis() : 0;
        Files.write(Config.FILE, List.of(lines));
        Files.setLastModifiedTime(Config.FILE, FileTime.fromMillis(Math.max(before + 2000,
                System.currentTimeMillis())));
    }

    static String run(String line) {
        return Host.command(line);
    }

    static double num(String line) {
        return Double.parseDouble(run(line));
    }

    /** Runs the frames command until done holds, for 20 s at most; false when it never did. */
    static boolean until(String frames, BooleanSupplier done) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            run(frames);
        }
        return true;
    }
}
