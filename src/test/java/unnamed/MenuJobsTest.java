package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MenuJobsTest {
    private Game game;
    private Object chess;

    @Before
    public void openMainMenu() throws Exception {
        game = Game.start(true);
        chess = game.chess();
        // Any key leaves the intro; every test here starts on the main menu, state 2.
        game.keys(Game.FIRE);
        game.waitForState(2);
    }

    @After
    public void stop() throws Exception {
        // Clears running on the Painter instance so this game stops before the next test starts
        // another.
        Game.set(game.get("Painter", "instance"), "running", false);
    }

    /** 退出游戏 asks first; "yes" shows 更多游戏, whose confirm opens the portal and closes the game. */
    @Test
    public void moreGamesOpensThePortalAndCloses() throws Exception {
        final Vector<String> shown = new Vector<String>();
        Message.addListener((level, title, text, e) -> shown.add(text));
        // A different current MIDlet afterwards shows the game has closed.
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        // One UP from the first row reaches 退出游戏, whose question is state 124.
        game.keys(Game.UP, Game.FIRE);
        game.waitForState(124);
        // The left soft key is yes; state 123 is 更多游戏.
        game.keys(Game.SOFT_LEFT);
        game.waitForState(123);
        // Held rather than pressed: the game may be gone before Game.key sees the key taken.
        game.hold(Game.FIRE, () -> shown.toString().contains("http://portal.example/more")
                && MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(125, game.state());
        assertTrue((Boolean) Game.field(chess, "exiting"));
    }

    /** 退出游戏 asks first, and "no" goes back to the main menu with the game still running. */
    @Test
    public void exitNoGoesBackToTheMenu() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.keys(Game.UP, Game.FIRE);
        game.waitForState(124);
        game.keys(Game.SOFT_RIGHT);
        game.waitForState(2);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Help pages turn with left/right and scroll while up/down is held, stopping at the last line. */
    @Test
    public void helpPagesTurnAndScroll() throws Exception {
        // Five DOWNs reach 游戏帮助; state 3 is help.
        game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitForState(3);
        game.keys(Game.RIGHT, Game.RIGHT);
        assertEquals(2, Game.field(chess, "currentPage"));
        // Ten lines fit on the screen, so the scroll stops with totalLines - 10 at the top.
        int last = (Integer) Game.field(chess, "totalLines") - 10;
        assertTrue(last > 1);
        // Held a few frames past the last line, to show the scroll stops there.
        game.hold(Game.DOWN, () -> (Integer) game.get("Painter", "holdFrames") > last + 3);
        assertEquals(last, Game.field(chess, "scrollTop"));
        game.hold(Game.UP, () -> Game.field(chess, "scrollTop").equals(0));
        game.keys(Game.SOFT_RIGHT);
        game.waitForState(2);
    }

    /** The four-row menu (state 17) waits for a key, and its third row opens 关于游戏. */
    @Test
    public void theFourRowMenuWaitsThenOpensAbout() throws Exception {
        game.type("ChessScreen").getMethod("switchTo", int.class).invoke(null, 17);
        game.waitForState(17);
        // Still 17 after the pause: this menu does not move on by itself.
        Thread.sleep(300);
        assertEquals(17, game.state());
        game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitForState(19);
    }

    /** About shows the last text page, which fits on the screen, so a held key does not scroll it. */
    @Test
    public void aboutShowsTheLastPage() throws Exception {
        game.keys(Game.UP, Game.UP, Game.FIRE);
        // Page 6 is the About page, after the six help pages.
        game.waitFor(() -> game.state() == 19 && Game.field(chess, "currentPage").equals(6));
        int lines = (Integer) Game.field(chess, "totalLines");
        assertTrue(lines > 0 && lines <= 10);
        game.hold(Game.DOWN, () -> (Integer) game.get("Painter", "holdFrames") > 5);
        assertEquals(0, Game.field(chess, "scrollTop"));
        game.keys(Game.SOFT_LEFT);
        game.waitForState(2);
    }
}
