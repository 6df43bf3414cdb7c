package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActivationTest {
    /**
     * "激活" on the promotion screen sends the SMS request (121); the stand-in answers unpaid, so
     * the result screen 120 stays up with confirmed false.
     */
    @Test
    public void activationEndsOnTheUnpaidResult() throws Exception {
        Game game = Game.start(true);
        // The frame loop takes pendingState, and the test then waits until state 122 is reached.
        game.set("ChessScreen", "pendingState", 122);
        game.waitForState(122);
        // Set true first, so a false value at the end shows that the unpaid answer cleared it.
        game.set("PaymentSession", "confirmed", true);
        game.key(Game.SOFT_LEFT);
        game.waitForState(120);
        // Waits a little longer, so that a later change of state would show in the asserts.
        Thread.sleep(300);
        assertEquals(120, game.state());
        assertFalse((Boolean) game.get("PaymentSession", "confirmed"));
    }

    /** A disturbance displaces the pixels around it and leaves the rest of the region as it was. */
    @Test
    public void rippleMovesOnlyThePixelsAroundTheDisturbance() {
        BlurFilter blur = new BlurFilter();
        // A 40 x 40 region: pixels, buffer, src and dst each hold 40 * 40 = 1600 entries.
        blur.width = blur.height = 40;
        blur.level = 16;
        blur.pixels = new int[1600];
        blur.buffer = new int[1600];
        int[] src = new int[1600];
        int[] dst = new int[1600];
        for (int i = 0; i < src.length; i++) {
            // Each pixel holds its own index, so a pixel taken from anywhere else differs from
            // src.
            src[i] = i;
        }
        blur.setCenter(20, 20, 3, 250, blur.phase);
        blur.apply(src, dst);
        int moved = 0;
        for (int i = 0; i < src.length; i++) {
            if (dst[i] != src[i]) {
                // i % 40 is the column and i / 40 the row; both must lie within 4 of (20, 20).
                assertTrue("far pixel " + i, Math.abs(i % 40 - 20) < 5 && Math.abs(i / 40 - 20) < 5);
                moved++;
            }
        }
        assertTrue(moved > 8);
    }
}
