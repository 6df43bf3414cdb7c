package unnamed;

/**
 * A layer over every state: reset on each state switch, updated after the new state is set up and
 * drawn every frame. Nothing in the game draws on it.
 */
public final class Overlay {
    public Overlay(ChessScreen host) {
    }

    public final void reset() {
    }

    public final void update() {
    }

    public final void draw() {
    }
}
