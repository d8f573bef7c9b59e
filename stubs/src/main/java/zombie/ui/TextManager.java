/*
 * Stand-in for the game's text renderer: it keeps the text of the rows drawn in the current frame,
 * which the stand-in host prints.
 */
package zombie.ui;

import java.util.ArrayList;
import java.util.List;

/** The game's text renderer. */
public final class TextManager {
    public static final TextManager instance = new TextManager();

    /** The rows drawn since the frame began. */
    public final List<String> rows = new ArrayList<>();

    /** Draws one row of text; the stand-in keeps its text. */
    public void DrawString(UIFont font, double x, double y, String text, double r, double g, double b, double a) {
        rows.add(text);
    }
}
