package unnamed;

/**
 * A palette recolouring for ImagePack: mode 0 keeps the colours, mode 1 swaps colorA for colorB.
 */
public final class ColorTheme {
    public int mode;
    public int colorA;
    public int colorB;

    public ColorTheme(int[] from, int[] to) {
        for (int i = 0; i < from.length; i++) {
            if (from[i] != to[i]) {
                this.mode = 1;
            }
        }
        this.colorA = from[0];
        this.colorB = to[0];
    }
}
