package unnamed;

/**
 * A water ripple over a pixel region. pixels and buffer are two wave-height maps; phase picks the
 * current one. Each apply spreads the waves by one step, damps them by 1/level and draws the source
 * displaced by the wave slopes. The 1-pixel edge of the region shows the source unmoved.
 */
public final class BlurFilter {
    public int[] pixels;
    public int[] buffer;
    public int width;
    public int height;
    public int phase;
    public int level;

    /**
     * Raises the waves of map `which` by strength over a square of the given radius.
     */
    public final void setCenter(int x, int y, int radius, int strength, int which) {
        int[] map = which == 0 ? this.pixels : this.buffer;
        // The bounds stay off the 1-pixel edge, which apply never updates. The upper bounds are
        // exclusive, so the square is 2 * radius wide.
        for (int j = Math.max(1, y - radius); j < Math.min(this.height - 1, y + radius); j++) {
            for (int i = Math.max(1, x - radius); i < Math.min(this.width - 1, x + radius); i++) {
                map[j * this.width + i] += strength;
            }
        }
    }

    public final void apply(int[] src, int[] dst) {
        int[] current = this.phase == 0 ? this.pixels : this.buffer;
        int[] next = this.phase == 0 ? this.buffer : this.pixels;
        int w = this.width;
        // The loop writes only the inner pixels, so this copy is what the edge keeps.
        System.arraycopy(src, 0, dst, 0, src.length);
        for (int y = 1; y < this.height - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                // The sum of the four neighbours halved, minus the older height. Neighbours of 10
                // each with next 8 give 40 >> 1 = 20, then 12.
                int v = (current[i - 1] + current[i + 1] + current[i - w] + current[i + w] >> 1) - next[i];
                // The damping. With level 4, a height of 12 becomes 12 - 3 = 9. level must not be
                // 0, and level 1 clears every wave at once.
                v -= v / this.level;
                next[i] = v;
                // The slope across x shifts the read by an eighth of it. Left 40 and right 8 give
                // 32 >> 3 = 4 pixels to the right, clamped to the region.
                int sx = Math.min(w - 1, Math.max(0, x + (current[i - 1] - current[i + 1] >> 3)));
                int sy = Math.min(this.height - 1, Math.max(0, y + (current[i - w] - current[i + w] >> 3)));
                dst[i] = src[sy * w + sx];
            }
        }
        // The map just written becomes current on the next apply.
        this.phase ^= 1;
    }
}
