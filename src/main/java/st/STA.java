/*
 * Runs the MIDlet lifecycle by switching between the menu screen and the game screen, based on the
 * static MenuView.active flag. startApp shows the menu while that flag is set and otherwise calls
 * startGame, and pauseApp sends hideNotify to whichever screen is live.
 */
package st;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MenuView;
import unnamed.Painter;

public class STA extends MIDlet {
    public static STA instance;
    private static Painter gameView;
    private MenuView menuView;

    public STA() {
        instance = this;
        this.menuView = new MenuView(this);
    }

    public void startApp() {
        if (MenuView.active)
            Display.getDisplay(this).setCurrent(this.menuView);
        else
            this.startGame();
    }

    public void pauseApp() {
        if (MenuView.active) {
            if (this.menuView != null)
                this.menuView.hideNotify();
        } else if (gameView != null) {
            gameView.hideNotify();
            if ("Nokia".equals("Motorola") && Painter.sound != null) {
                try {
                    Painter.sound.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void startGame() {
        this.menuView = null;
        // gameView is static, so only the first call builds a Painter, makes it current and starts
        // its thread; later calls just resume it with showNotify.
        if (gameView != null) {
            gameView.showNotify();
        } else {
            instance = this;
            gameView = new Painter();
            Display.getDisplay(this).setCurrent(gameView);
            new Thread(gameView).start();
        }
    }
}
