package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class PuzzleTest {
    private Game game;
    private Object scene;

    /**
     * A fresh 残局模式 plays story pages 0 and 1, then the map opens city 1; its puzzle 0, played
     * from the cj solution, is won, recorded as solved and still solved after a restart.
     */
    @Test
    public void storyThenFirstPuzzleIsSolvedAndKept() throws Exception {
        game = Game.start(true);
        scene = game.scene();
        openPuzzles();
        // State 13 is the story; holding DOWN pages through it until the map, state 12, opens.
        game.waitForState(13);
        final boolean[] pages = new boolean[3];
        game.hold(Game.DOWN, () -> {
            Object pager = Game.field(scene, "storyPager");
            if (pager != null) {
                // Every page past 1 marks the third slot, so the check below catches any extra
                // page.
                pages[Math.min(2, (Integer) Game.field(pager, "pageIndex"))] = true;
            }
            return game.state() == 12;
        });
        assertArrayEquals(new boolean[]{true, true, false}, pages);
        assertEquals(1, Game.field(scene, "levelIndex"));

        solve(0);
        game.waitForState(12);
        assertTrue(((boolean[]) Game.field(scene, "solvedPuzzles"))[0]);

        // The solved mark must come back from the record store after the restart.
        game = game.restart();
        scene = game.scene();
        assertEquals(3, game.readRecord(17665, 0));
        openPuzzles();
        game.waitFor(() -> game.state() == 12 && Game.field(scene, "solvedPuzzles") != null
                && ((boolean[]) Game.field(scene, "solvedPuzzles"))[0]);

        // With puzzles 1-14 solved too, puzzle 15 finishes the city: its reward line comes first.
        Arrays.fill((boolean[]) Game.field(scene, "solvedPuzzles"), 1, 15, true);
        // Moves the puzzle cursor to 15, which solve checks first.
        game.keys(Game.DOWN, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        solve(15);
        assertEquals(13, game.state());
        assertEquals(0, Game.field(game.chess(), "pageIndex"));
        assertEquals("得到【上古残篇壹之卷】", Game.field(game.chess(), "messageText"));

        // The book that city 1 gives is read in 藏经阁, which only a tap on its map cell picks. The
        // finished game first passes one frame on the map, which sends it back to the story.
        game.waitFor(() -> game.get("ChessScreen", "pendingState").equals(-1));
        game.keys(Game.FIRE, Game.FIRE, Game.FIRE, Game.SOFT_RIGHT);
        game.waitForState(12);
        // Map cell 9, where the map draws 藏经阁.
        game.tap(56, 241);
        game.waitFor(() -> Game.field(scene, "levelIndex").equals(0));
        // Finishing city 1 left the book cursor on book 2.
        game.keys(Game.LEFT, Game.LEFT, Game.FIRE);
        game.waitForState(14);
        game.keys(Game.SOFT_RIGHT, Game.RIGHT, Game.FIRE);
        game.waitForState(15);
        game.keys(Game.FIRE);
        game.waitFor(() -> Game.field(scene, "screenId").equals(50));
        // A tap on a board cell selects the piece there, here red's king.
        byte[] squares = (byte[]) Game.field(Game.field(scene, "position"), "squares");
        int king = 0;
        while (squares[king] != 8) {
            king++;
        }
        // Squares are (row + 3) * 16 + file + 3, drawn 26 px apart from (15, 56). Red's king on e0
        // is square 199, tapped at (119, 290).
        game.tap(15 + 26 * ((king & 15) - 3), 56 + 26 * ((king >> 4) - 3));
        final int square = king;
        game.waitFor(() -> Game.field(scene, "selectedSquare").equals(square));
    }

    /** A puzzle drawn by the move limit leaves its result screen for the hint, as a lost one does. */
    @Test
    public void aDrawnPuzzleLeavesItsResultScreen() throws Exception {
        game = Game.start(true);
        scene = game.scene();
        openPuzzles();
        game.waitForState(13);
        game.hold(Game.DOWN, () -> game.state() == 12);
        game.keys(Game.FIRE);
        game.waitFor(() -> Game.field(scene, "screenId").equals(50));
        // Puzzle 0 of city 1 is 3k5/9/9/9/9/9/9/9/4R4/4K4; the rook e1-e2 is the 101st ply.
        Game.set(Game.field(scene, "position"), "moveCount", 100);
        // 183 is e1 and 167 is e2: (8 + 3) * 16 + 4 + 3 = 183.
        play(183);
        play(167);
        game.waitFor(() -> Game.field(scene, "screenId").equals(2));
        // Outcome 5 is the draw here; a won puzzle gives 0, as solve checks.
        assertEquals((byte) 5, Game.field(scene, "outcome"));
        game.keys(Game.FIRE);
        game.waitFor(() -> Game.field(scene, "screenId").equals(92));
    }

    /** Opens the chosen puzzle of city 1, plays it from the cj solution and takes the result. */
    private void solve(int puzzle) throws Exception {
        assertEquals(puzzle, Game.field(scene, "puzzleIndex"));
        game.keys(Game.FIRE);
        // loadMoveList is private, hence setAccessible.
        Method loader = scene.getClass().getDeclaredMethod("loadMoveList", int.class);
        loader.setAccessible(true);
        int[] moves = (int[]) loader.invoke(scene, puzzle);
        // Red's moves are the even entries (the engine plays black); the last is an end mark.
        for (int i = 0; i < moves.length - 1; i += 2) {
            game.waitFor(() -> Game.field(scene, "screenId").equals(50));
            // The low byte is the source, the next byte the destination; the source must be
            // selected first.
            play(moves[i] & 255);
            assertEquals(moves[i] & 255, Game.field(scene, "selectedSquare"));
            play(moves[i] >> 8 & 255);
        }
        game.waitFor(() -> Game.field(scene, "screenId").equals(2));
        assertEquals((byte) 0, Game.field(scene, "outcome"));
        game.keys(Game.FIRE);
    }

    private void openPuzzles() throws Exception {
        game.keys(Game.FIRE);
        game.waitForState(2);
        game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
    }

    /** Moves the cursor onto an engine square (file + rank * 16) and presses fire. */
    private void play(int square) throws Exception {
        int file = (square & 15) - 3;
        int rank = (square >> 4) - 3;
        while (true) {
            // Waits until the cursor stops moving (moveDirection < 0) before reading where it is.
            game.waitFor(() -> (Integer) Game.field(scene, "moveDirection") < 0);
            int dx = file - (Integer) Game.field(scene, "cursorFile");
            int dy = rank - (Integer) Game.field(scene, "cursorRank");
            if (dx == 0 && dy == 0) {
                break;
            }
            // One step a pass, across before up or down, until the cursor sits on the square.
            game.keys(dx > 0 ? Game.RIGHT : dx < 0 ? Game.LEFT : dy > 0 ? Game.DOWN : Game.UP);
        }
        game.keys(Game.FIRE);
    }
}
