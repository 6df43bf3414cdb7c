package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest {
    /**
     * Loading ends on the intro, where the walker walks across the rippling panel; any key goes to
     * the main menu, whose keys play the "move" cue.
     */
    @Test
    public void loadingShowsTheIntroAndAKeyOpensTheMainMenu() throws Exception {
        final Game game = Game.start(true);
        final Object chess = game.chess();
        // The walker's first position; a change shows it has moved.
        final int startX = ((Integer) Game.field(chess, "posX")).intValue();
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) Game.field(chess, "posX")).intValue() != startX;
            }
        });
        game.key(Game.SOFT_RIGHT);
        game.waitForState(2);
        // Moves the menu cursor to row 1, which plays the cue checked below.
        game.key(Game.DOWN);
        assertEquals(1, ((Integer) Game.field(chess, "selected")).intValue());
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return game.get("ChessScreen", "currentSound") != null;
            }
        });
        assertNotNull(game.get("ChessScreen", "soundAction"));
    }

    /** On a screen wider than tall, loading ends on the rotate prompt, which leads to the intro. */
    @Test
    public void aLandscapeScreenShowsTheRotatePromptBeforeTheIntro() throws Exception {
        // A 320 x 240 screen, wider than tall.
        Game game = Game.start(true, "--resizableDevice", "320", "240");
        assertEquals(11, game.state());
        // State 126 is where the prompt goes on to.
        assertEquals(126, ((Integer) game.get("ChessScreen", "previousState")).intValue());
        game.key(Game.FIRE);
        game.waitForState(2);
    }
}
