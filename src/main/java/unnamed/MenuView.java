package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import st.STA;

/**
 * The screen STA can show before the game. It stays inactive, so STA starts the game at once.
 */
public final class MenuView extends Canvas {
    public static boolean active = false;

    /**
     * The midlet is not kept; nothing here uses it.
     */
    public MenuView(STA midlet) {
    }

    protected final void paint(Graphics g) {
    }

    public final void hideNotify() {
    }
}
