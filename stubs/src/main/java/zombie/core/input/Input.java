/*
 * Stand-in for the game's input state: whether a text field has the keyboard, as the stand-in host
 * sets it.
 */
package zombie.core.input;

/** The game's input state. */
public final class Input {
    public static final Input instance = new Input();

    /** Set by the host's {@code typing} command. */
    public boolean typing;

    /** True while the player types into a text field. */
    public boolean isDoingTextEntry() {
        return typing;
    }
}
