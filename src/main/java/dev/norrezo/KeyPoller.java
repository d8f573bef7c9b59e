/*
 * Toggles the overlay flag and saves the config once per press of the configured key, polled each
 * frame through a reflectively found isKeyDown. The first poll binds the keyboard method and,
 * optionally, the game's text-entry check. Every poll runs inside a Guard that stops polling after
 * five failures. lastDown carries the key state between frames for edge detection.
 */
package dev.norrezo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Java-side hotkey for the live overlay. Polls Keyboard.isKeyDown each
 * frame (fully reflective, Guard-wrapped) and toggles the overlay on the
 * key's rising edge, skipping the check while the game reports text entry
 * so typing in a text field does not toggle the overlay.
 */
public final class KeyPoller {

    private static final Guard guard = new Guard("key-poller", 5);

    private static Method isKeyDown;
    private static Object inputInstance;
    private static Method isDoingTextEntry;
    private static boolean init;
    private static boolean lastDown;

    private KeyPoller() {}

    /** Called every frame from FrameGovernor.onFrameStart(). */
    static void poll() {
        guard.run(KeyPoller::pollOnce);
    }

    private static void pollOnce() throws Exception {
        if (!init) {
            // The flag is set before the lookups, so binding is tried only once even if it throws.
            init = true;
            Class<?> keyboard = Class.forName("org.lwjglx.input.Keyboard", false,
                    KeyPoller.class.getClassLoader());
            isKeyDown = keyboard.getMethod("isKeyDown", int.class);

            // The inner catch keeps a missing text-entry API from failing the whole binding. If it
            // fails, the check below is skipped because one of the two fields stays null.
            try {
                Class<?> input = Class.forName("zombie.core.input.Input", false,
                        KeyPoller.class.getClassLoader());
                Field instanceField = input.getDeclaredField("instance");
                instanceField.setAccessible(true);
                inputInstance = instanceField.get(null);
                isDoingTextEntry = input.getMethod("isDoingTextEntry");
            } catch (Throwable t) {
                // Text-entry check is optional: without it the hotkey is
                // polled unconditionally.
            }
            Log.info("key poller bound (overlayKey=" + Config.overlayKey + ")");
        }

        // Suppress while a text field has keyboard focus.
        if (isDoingTextEntry != null && inputInstance != null) {
            Object typing = isDoingTextEntry.invoke(inputInstance);
            if (Boolean.TRUE.equals(typing)) {
                // Clearing lastDown means a key still held when text entry ends counts as a new
                // press on the next poll.
                lastDown = false;
                return;
            }
        }

        // The unboxing cast throws if the call returns null, and the guard counts that as a
        // failure.
        boolean down = (Boolean) isKeyDown.invoke(null, Config.overlayKey);
        // Toggles only on the rising edge, so holding the key flips the overlay once.
        if (down && !lastDown) {
            Config.overlay = !Config.overlay;
            Config.save();
            Log.info("overlay toggled to " + Config.overlay
                    + " (key " + Config.overlayKey + ", Java-polled)");
        }
        lastDown = down;
    }
}
