package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    private static final int DOWN = Game.DOWN, UP = Game.UP, LEFT = Game.LEFT, RIGHT = Game.RIGHT;
    private Game game;

    /**
     * Hints, effects, volume and board change with the rows and left/right keys and are still set
     * when the screen is entered again; the reset asks first and "yes" puts the score back to 1400.
     */
    @Test
    public void settingsStaySetAndTheResetAsksFirst() throws Exception {
        game = Game.start(true);
        game.keys(Game.FIRE);
        game.waitForState(2);
        open();
        // One left/right press on each of the first four rows, then the right soft key leaves.
        game.keys(RIGHT, DOWN, RIGHT, DOWN, LEFT, DOWN, RIGHT, Game.SOFT_RIGHT);
        game.waitForState(2);
        // Entering again must take the screen's volume level from soundLevel.
        Object chess = game.chess();
        // Cleared so the check below shows that entering restores it.
        Game.set(chess, "volumeLevel", 0);
        open();
        game.waitFor(() -> Game.field(chess, "volumeLevel").equals(2));
        Object scene = game.scene();
        assertFalse((Boolean) Game.field(scene, "showHints"));
        assertFalse((Boolean) Game.field(scene, "animating"));
        assertEquals(53, game.get("Painter", "soundLevel"));
        assertEquals(1, Game.field(chess, "boardSetting"));
        assertEquals(1, Game.field(scene, "styleIndex"));

        byte[] record = ((byte[][]) game.get("Painter", "records"))[1];
        // The score is bytes 3 and 4, high byte first: 5 * 256 + 220 = 1500.
        record[3] = 5;
        record[4] = (byte) 220;
        assertEquals(1500, game.readRecord(16404, 0));
        game.keys(UP, Game.FIRE);
        assertTrue((Boolean) Game.field(chess, "dialogOpen"));
        // Opening the dialog alone changes nothing.
        assertEquals(1500, game.readRecord(16404, 0));
        // LEFT moves to yes, and FIRE resets the score.
        game.keys(LEFT, Game.FIRE);
        assertFalse((Boolean) Game.field(chess, "dialogOpen"));
        assertEquals(1400, game.readRecord(16404, 0));
    }

    /** Opens 系统设置, the fourth main menu row. */
    private void open() throws Exception {
        game.keys(DOWN, DOWN, DOWN, Game.FIRE);
        game.waitForState(8);
    }
}
