/*
 * Stand-in for the game's keyboard: the one key that the stand-in host holds down in a frame.
 */
package org.lwjglx.input;

/** The keyboard state. */
public final class Keyboard {
    /** The key held down in the next frame, or 0 (no key); the host clears it after each frame. */
    public static int down;

    private Keyboard() {
    }

    /** True while the key is down. */
    public static boolean isKeyDown(int key) {
        return key == down;
    }
}
