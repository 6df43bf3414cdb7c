package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ChallengeTest {
    private Game game;

    /**
     * 挑战模式: slot 0 resumes its saved game, red king e0 and pawn a3 against the black king f9
     * and rooks i1 and h5, where any red move allows mate on h0. The lost game takes 32 * 10 * -10
     * / 100 off the score, which drops the rank from 4 to 3, and both are saved.
     */
    @Test
    public void aLostRankedGameLowersScoreAndRank() throws Exception {
        resume(199, 8, 147, 14, 56, 16, 187, 20, 122, 20);
        // From the cursor's start (file 7, row 7) to the pawn (file 0, row 6), then one step up.
        for (int i = 0; i < 7; i++) {
            game.boardKeys(Game.LEFT);
        }
        game.boardKeys(Game.UP);
        // Picks the pawn; the next UP and FIRE play it one row forward, after which black mates.
        game.boardKeys(Game.FIRE);
        game.boardKeys(Game.UP);
        game.boardKeys(Game.FIRE);
        waitFor("screenId", 2);
        game.key(Game.FIRE);
        waitFor("screenId", 3);
        waitFor("scoreDelta", 0);
        game.key(Game.FIRE);
        game.waitForState(10);
        // The loss clears slot 0's saved flag.
        assertEquals(0, game.readRecord(17089, 0));
        // The restart reads the records back, so the checks that follow see the saved values.
        game = game.restart();
        // 32 * 10 * -10 / 100 = -32, so 1368 means the score was 1400 before this game.
        assertEquals(1368, game.readRecord(16404, 0));
        assertEquals(3, game.readRecord(16465, 0));
    }

    /** Starts afresh with square/piece pairs as slot 0's saved board and resumes it. */
    private void resume(int... pieces) throws Exception {
        game = Game.start(true);
        byte[][] records = (byte[][]) game.get("Painter", "records");
        for (int i = 0; i < pieces.length; i += 2) {
            // record id 17: the saved boards; id 17089: the slot's saved flag
            records[0][1 + pieces[i]] = (byte) pieces[i + 1];
        }
        // Record 17089 lies in array 17089 >> 14 = 1 at byte 17089 >> 4 & 1023 = 44, and is one
        // byte wide.
        records[1][44] = 1;
        game.key(Game.SOFT_RIGHT);
        game.waitForState(2);
        game.keys(Game.DOWN, Game.FIRE);
        game.waitForState(10);
        game.key(Game.FIRE);
        waitFor("screenId", 50);
    }

    private void waitFor(final String field, final int value) throws Exception {
        game.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) Game.field(game.scene(), field)).intValue() == value;
            }
        });
    }
}
