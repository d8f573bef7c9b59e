/*
 * Stand-in for the Viewpoint mod's frame caps: the game and menu caps it holds.
 */
package viewpoint.game;

/** Frame rate caps in game and in the menus. */
public final class FrameCaps {
    /** The cap value that means no cap. */
    public static final int UNCAPPED = 0;
    private static int game = 60;
    private static int menu = 30;

    private FrameCaps() {
    }

    public static void setGameCap(int fps) {
        game = fps;
    }

    public static void setMenuCap(int fps) {
        menu = fps;
    }

    public static int gameCap() {
        return game;
    }

    public static int menuCap() {
        return menu;
    }
}
