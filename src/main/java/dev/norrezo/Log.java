/*
 * Formats each message with a millisecond timestamp and a level, prints it to standard output and
 * appends it to a log file under the user's home directory. Debug lines are written only when
 * Config.debug is set.
 */
package dev.norrezo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Minimal mod logger: stdout plus a best-effort append to
 * Zomboid/Logs/norrezo.log. The first file failure disables file output
 * so logging can never break the renderer.
 */
public final class Log {

    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final Path DIR =
            Path.of(System.getProperty("user.home", "."), "Zomboid", "Logs");
    private static final Path FILE = DIR.resolve("norrezo.log");
    private static boolean fileOk = true;

    private Log() {}

    public static void info(String msg) {
        write("INFO ", msg);
    }

    public static void warn(String msg) {
        write("WARN ", msg);
    }

    public static void error(String msg) {
        write("ERROR", msg);
    }

    public static void debug(String msg) {
        if (Config.debug) write("DEBUG", msg);
    }

    private static void write(String level, String msg) {
        String line = TS.format(LocalTime.now()) + " " + level + " " + msg;
        System.out.println("[NORREZO] " + line);
        // fileOk stays false after the first failure of any kind, so for the rest of the run later
        // lines go to stdout only.
        if (!fileOk) return;
        try {
            // The directory is created if needed, and the file is opened and closed for every
            // line; the first write creates it.
            Files.createDirectories(DIR);
            Files.writeString(FILE, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable t) {
            fileOk = false;
        }
    }
}
