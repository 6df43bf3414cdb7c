package unnamed;

/**
 * Plays the "move"/"press" cues off the game thread. Only the last cue requested since the
 * previous one started is played.
 */
final class SoundWorker implements Runnable {
    volatile String sound;
    volatile boolean needPlay;

    public final void run() {
        // Never returns, and a requested cue starts at most about 20 ms late.
        while (true) {
            if (this.needPlay) {
                // Cleared before playing, so a request made while this cue plays is kept for the
                // next pass.
                this.needPlay = false;
                ChessScreen.playSoundCue(this.sound, false);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }
}
