package unnamed;

/**
 * A palette recolouring for ImagePack: mode 0 keeps the colours, mode 1 swaps fromColor for
 * toColor.
 */
public final class ColorTheme {
    public int mode;
    public int fromColor;
    public int toColor;

    public ColorTheme(int[] from, int[] to) {
        for (int i = 0; i < from.length; i++) {
            if (from[i] != to[i]) {
                this.mode = 1;
            }
        }
        // Only the first pair is swapped; a difference at any index sets mode 1. from must not be
        // empty.
        this.fromColor = from[0];
        this.toColor = to[0];
    }
}
