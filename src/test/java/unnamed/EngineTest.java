package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The engine through Position and Searcher as XiangqiGame calls them. Moves are written in ICCS
 * ("h2e2"): files a..i, ranks 0..9 from red's back rank.
 */
public class EngineTest {
    private final Position p = new Position();

    /** ICCS square such as "e0" (red king) or "e9" (black king). */
    private static int sq(String s) {
        // ICCS file a is column 3 and rank r is row 12 - r; for example h2 is squareAt(10, 10).
        return Position.squareAt(s.charAt(0) - 'a' + 3, 12 - (s.charAt(1) - '0'));
    }

    private static int mv(String s) {
        return Position.encodeMove(sq(s.substring(0, 2)), sq(s.substring(2)));
    }

    private boolean legal(String fen, String move) {
        p.fromFen(fen);
        return p.isLegalMove(mv(move));
    }

    /**
     * Counts the positions depth plies ahead; moves that makeMove refuses are not counted.
     */
    private long perft(int depth) {
        if (depth == 0) {
            return 1;
        }
        int[] mvs = new int[128];
        int n = p.generateMoves(mvs);
        long total = 0;
        for (int i = 0; i < n; i++) {
            // A refused move leaves the position unchanged, so undoMove follows only a successful
            // one.
            if (p.makeMove(mvs[i])) {
                total += perft(depth - 1);
                p.undoMove();
            }
        }
        return total;
    }

    @Test
    public void startPositionHasTheKnownMoveTreeAndUndoRestoresIt() {
        p.fromFen(Position.startFens[0]);
        // Copied, so that the position after all the undos can be compared with the start.
        byte[] start = p.squares.clone();
        // 79666 is the known number of positions three plies from the xiangqi start.
        assertEquals(79666, perft(3));
        assertArrayEquals(start, p.squares);
        assertEquals(0, p.sideToMove);
    }

    @Test
    public void pieceRules() {
        // Kings only: black on d9, red on f0.
        String kings = "3k5/9/9/9/9/9/9/9/9/5K3 w";
        assertTrue(legal(kings, "f0f1"));
        assertFalse(legal(kings, "f0g0")); // out of the palace
        assertFalse(legal(kings, "f0e1"));
        // An advisor on e1 may step diagonally to d2 inside the palace.
        assertTrue(legal("3k5/9/9/9/9/9/9/9/4A4/5K3 w", "e1d2"));
        assertFalse(legal("3k5/9/9/9/9/9/9/3A5/9/5K3 w", "d2c3")); // advisor stays home
        String bishop = "3k5/9/9/9/9/2B6/9/9/9/5K3 w";
        assertTrue(legal(bishop, "c4e2"));
        assertFalse(legal(bishop, "c4e6")); // across the river
        assertFalse(legal("3k5/9/9/9/9/2B6/3p5/9/9/5K3 w", "c4e2")); // elephant eye
        String knight = "3k5/9/9/9/9/9/9/9/9/1N3K3 w";
        assertTrue(legal(knight, "b0c2"));
        assertFalse(legal("3k5/9/9/9/9/9/9/9/1P7/1N3K3 w", "b0c2")); // leg blocked
        assertTrue(legal("3k5/9/9/9/9/9/9/9/1P7/1N3K3 w", "b0d1"));
        String cannon = "3k3r1/9/7p1/9/9/9/9/7C1/9/5K3 w";
        assertTrue(legal(cannon, "h2h9")); // one screen
        assertFalse(legal(cannon, "h2h7")); // a cannon captures only over a screen
        assertFalse(legal(cannon, "h2h8")); // no quiet move past a piece
        assertFalse(legal("3k3r1/7p1/7p1/9/9/9/9/7C1/9/5K3 w", "h2h9")); // two screens
        assertFalse(legal("3k5/9/9/9/9/9/2P6/9/9/5K3 w", "c3d3")); // no sideways before the river
        assertTrue(legal("3k5/9/9/9/2P6/9/9/9/9/5K3 w", "c5d5"));
        assertFalse(legal("3k5/9/9/9/2P6/9/9/9/9/5K3 w", "c5c4")); // never backwards
        // Flying general: the move is pseudo-legal, but makeMove refuses it and changes nothing.
        p.fromFen("4k4/9/9/9/9/9/9/9/9/3K5 w");
        assertTrue(p.isLegalMove(mv("d0e0")));
        assertFalse(p.makeMove(mv("d0e0")));
        // d0 still holds 8, red's king, so the refused move changed nothing.
        assertEquals(8, p.squares[sq("d0")]);
        p.fromFen("4k4/9/9/9/4R4/9/9/9/9/4K4 w");
        assertFalse(p.makeMove(mv("e5d5"))); // the rook was the only piece between the kings
        // Move 0 is refused as well.
        assertFalse(p.makeMove(0));
    }

    @Test
    public void checkAndMate() {
        p.fromFen("R3k4/1R7/9/9/9/9/9/9/9/3K5 b");
        assertTrue(p.isChecking());
        assertTrue(p.inCheck());
        assertTrue(p.isMate());
        p.fromFen("R3k4/9/9/9/9/9/9/9/9/3K5 b");
        assertTrue(p.inCheck());
        assertFalse(p.isMate()); // the king escapes to e8
        p.fromFen("4k4/9/3N5/9/9/9/9/9/9/3K5 b");
        assertTrue(p.isChecking());
        p.fromFen("4k4/3a5/3N5/9/9/9/9/9/9/3K5 b");
        assertFalse(p.isChecking()); // the knight's leg is blocked
        p.fromFen("4k4/9/9/9/4p4/9/9/9/9/3KC4 b");
        assertTrue(p.isChecking()); // the pawn is the cannon's screen
        p.fromFen("4k4/9/9/9/9/9/9/9/9/3KC4 w");
        assertTrue(p.makeMove(mv("e0e5")));
        assertFalse(p.inCheck()); // no screen, no check
        assertTrue(p.makeMove(mv("e9e8")) && p.makeMove(mv("d0e0")));
        assertFalse(p.isChecking()); // the cannon stands between the kings
    }

    @Test
    public void repetitionAndPerpetualCheck() {
        p.fromFen("3k5/9/9/9/9/9/9/9/R8/5K3 w");
        String[] shuffle = {"a1a2", "d9d8", "a2a1", "d8d9"};
        for (int i = 0; i < 4; i++) {
            // No repetition is reported while the four moves are being played.
            assertEquals(0, p.repStatus(1));
            assertTrue(p.makeMove(mv(shuffle[i])));
        }
        // After the four moves the starting position has come back, with red to move again.
        int status = p.repStatus(1);
        assertTrue(status > 0);
        assertEquals(p.drawValue(), p.repValue(status));
        assertEquals(0, p.repStatus(2));
        // Red checks on every move: the position repeats with black to move, which wins.
        p.fromFen("3k5/9/9/9/9/9/9/9/R8/5K3 w");
        // Each red move checks; after e1d1 the position that followed a1d1 recurs.
        String[] checks = {"a1d1", "d9e9", "d1e1", "e9d9", "e1d1"};
        for (int i = 0; i < 5; i++) {
            assertTrue(p.makeMove(mv(checks[i])));
        }
        status = p.repStatus(1);
        assertTrue(p.repValue(status) > 9800);
    }

    @Test
    public void fenFromTheHandicapBuilder() {
        // XiangqiGame writes a ten-file black pawn row; the extra file is ignored.
        p.fromFen("rnbakabnr/9/1c5c1/p1p1p1p1p1/9/9/P1P1P1P1P/9/9/2BAKAB2 w - - 0 1");
        // In the rank 6 row "p1p1p1p1p1" the fifth pawn lands on i6; 22 is a black pawn.
        assertEquals(22, p.squares[sq("i6")]);
        // 10 is the red bishop that the last row puts on c0.
        assertEquals(10, p.squares[sq("c0")]); // later rows stay in place
    }

    @Test
    public void searchBestMoveFindsMateInOne() throws Exception {
        XiangqiGame game = new XiangqiGame(null);
        Field position = XiangqiGame.class.getDeclaredField("position");
        position.setAccessible(true);
        ((Position) position.get(game)).fromFen("4k4/1R7/9/9/9/9/9/9/9/R2K5 w - - 0 1");
        game.searchBestMove();
        Field aiMove = XiangqiGame.class.getDeclaredField("aiMove");
        aiMove.setAccessible(true);
        assertEquals(mv("a0a9"), aiMove.getInt(game));
    }
}
