/*
 * Stand-in for the game's UI fonts.
 */
package zombie.ui;

/** The fonts the HUD draws with. */
public enum UIFont {
    Small,
    Medium
}
