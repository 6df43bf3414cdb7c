package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class FreePlayTest {
    private Game game;

    /** The next test deletes the record store, which a game left running would write again. */
    @After
    public void stopGame() throws Exception {
        game.stop();
    }

    /**
     * 自由模式: the options screen starts a match against the computer. A diagonal cannon step is
     * refused, a legal move is played, the computer answers, 1 takes the pair back and 3 lets the
     * computer play the player's move.
     */
    @Test
    public void freePlayAgainstTheComputer() throws Exception {
        startFreePlay();
        Position p = new Position();
        p.fromFen(Position.startFens[0]);
        // The match starts from the first standard FEN.
        assertArrayEquals(p.squares, board());
        // The cursor starts on red's right cannon (file 7, row 7, square 170).
        game.boardKeys(Game.FIRE, Game.DOWN, Game.LEFT, Game.FIRE);
        assertArrayEquals(p.squares, board());
        // UP, LEFT, LEFT brings the cursor to file 4, row 7.
        game.boardKeys(Game.UP, Game.LEFT, Game.LEFT, Game.FIRE);
        // 170 to 167 stays on the same row three files to the left, that is h2e2.
        assertTrue(p.makeMove(Position.encodeMove(170, 167)));
        assertArrayEquals(p.squares, board());
        waitForScreen(50);
        // The computer's reply is not fixed, so the board only has to be one legal move further
        // on.
        assertTrue(reachable(p, board(), 1));
        // The first tutorial message takes the next key.
        game.key(48);
        // 49 is the "1" key; it takes back both the computer's reply and the player's move.
        game.key(49);
        // p holds only the player's move, so a single undo should match the board.
        p.undoMove();
        assertArrayEquals(p.squares, board());
        // 51 is the "3" key: the computer moves for the player (screen 75), then it is the
        // player's turn again.
        game.key(51);
        waitForScreen(75);
        waitForScreen(50);
        // Two plies: the move played for the player and the computer's reply.
        assertTrue(reachable(p, board(), 2));
    }

    /** The last first-game tip, on the right soft key, is saved as shown and so comes only once. */
    @Test
    public void theRightSoftKeyTipIsKeptAsShown() throws Exception {
        startFreePlay();
        // The tips come on the player's turns 2, 4, 6 and 8 of a game; this move ends turn 7.
        game.set("XiangqiGame", "tutorialStep", 7);
        // FIRE picks the cannon, and three LEFTs with FIRE play h2e2.
        game.boardKeys(Game.FIRE, Game.LEFT, Game.LEFT, Game.LEFT, Game.FIRE);
        waitForScreen(50);
        assertEquals("更多功能请按右软键", Game.field(game.chess(), "messageText"));
        game = game.restart();
        // Index 3 is the fourth tip, which is still marked as shown after the restart.
        assertEquals(1, ((int[]) game.get("XiangqiGame", "tutorialShown"))[3]);
    }

    /**
     * On the options screen a row steps from its own value when the cursor comes back to it, and
     * the difficulty slider sets the level that the game then plays.
     */
    @Test
    public void optionRowsKeepTheirValuesAndTheSliderSetsTheLevel() throws Exception {
        openOptions();
        final Object chess = game.chess();
        // Handicap option 2, then up to the difficulty row and one step right.
        game.keys(Game.DOWN, Game.DOWN, Game.RIGHT, Game.UP, Game.RIGHT);
        assertEquals(2, Game.field(chess, "handicapSetting"));
        assertEquals(1, Game.field(chess, "levelSetting"));
        game.key(Game.SOFT_LEFT);
        // State 18 holds the slider; RIGHT stays down until levelSetting reaches 3.
        game.waitForState(18);
        game.hold(Game.RIGHT, () -> Game.field(chess, "levelSetting").equals(3));
        // SOFT_RIGHT goes back to the options screen, state 9.
        game.key(Game.SOFT_RIGHT);
        game.waitForState(9);
        game.key(Game.FIRE);
        waitForScreen(50);
        // The game plays the level that the slider set.
        assertEquals(3, Game.field(game.scene(), "opponentLevel"));
    }

    /** Restarting a free game from the game menu leaves the ranked slot's saved game alone. */
    @Test
    public void aFreeRestartKeepsTheRankedSave() throws Exception {
        startFreePlay();
        // record 17089: slot 0 holds a saved ranked game
        ((byte[][]) game.get("Painter", "records"))[1][44] = 1;
        game.keys(Game.SOFT_LEFT, Game.DOWN, Game.FIRE, Game.LEFT, Game.FIRE);
        // Waits for the dialog to close, then for the new game's first turn.
        game.waitFor(() -> Game.field(game.chess(), "dialogOpen").equals(false));
        waitForScreen(50);
        // The free restart has left the ranked slot's flag at 1.
        assertEquals(1, game.readRecord(17089, 0));
    }

    /**
     * Once a piece is picked and the sides are swapped, the computer plays red, and its mate ends
     * the game as a loss.
     */
    @Test
    public void theComputersMateAfterASwapEndsTheGame() throws Exception {
        startFreePlay();
        Object scene = game.scene();
        // Red: king e0, rooks a8 and b0 (b0-b9 mates), and a cannon on the cursor's h2; black: king d9.
        Game.field(scene, "position").getClass().getMethod("fromFen", String.class)
                .invoke(Game.field(scene, "position"), "3k5/R8/9/9/9/9/9/7C1/9/1R2K4 w");
        Method sync = scene.getClass().getDeclaredMethod("syncBoard");
        sync.setAccessible(true);
        // Called after the position was changed by reflection, so the scene takes up the new
        // position.
        sync.invoke(scene);
        // FIRE picks the cannon under the cursor on h2.
        game.boardKeys(Game.FIRE);
        // 57 is the "9" key, which swaps the sides here.
        game.key(57);
        waitForScreen(2);
        // Outcome 1 is the loss.
        assertEquals((byte) 1, Game.field(scene, "outcome"));
    }

    /** A fresh start, then 自由模式 with the default options, up to the player's first turn. */
    private void startFreePlay() throws Exception {
        openOptions();
        game.key(Game.FIRE);
        waitForScreen(50);
    }

    private void openOptions() throws Exception {
        game = Game.start(true);
        game.key(Game.SOFT_RIGHT);
        game.waitForState(2);
        game.key(Game.FIRE);
        game.waitForState(9);
    }

    private byte[] board() throws Exception {
        // Copied, so that later moves cannot change an array already taken.
        return ((byte[]) Game.field(Game.field(game.scene(), "position"), "squares")).clone();
    }

    /** Waits for a screen; 50, the player's turn, only once the computer has moved. */
    private void waitForScreen(final int screen) throws Exception {
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object scene = game.scene();
                return ((Integer) Game.field(scene, "screenId")).intValue() == screen && (screen != 50
                        || ((Integer) Game.field(Game.field(scene, "position"), "sideToMove")).intValue() == 0);
            }
        });
    }

    /** Tells whether plies legal moves lead from p to target. */
    private static boolean reachable(Position p, byte[] target, int plies) {
        if (plies == 0) {
            return Arrays.equals(p.squares, target);
        }
        int[] moves = new int[128];
        int count = p.generateMoves(moves);
        boolean found = false;
        // Stops at the first match, and each successful move is undone, so p is returned as it
        // came.
        for (int i = 0; i < count && !found; i++) {
            if (p.makeMove(moves[i])) {
                found = reachable(p, target, plies - 1);
                p.undoMove();
            }
        }
        return found;
    }
}
