/*
 * Reads a packed resource file of images and hands them out as LCDUI Image objects. The
 * constructor reads a header of offsets and keeps the first preloadCount entries in memory.
 * getImage and getCachedImage decode entries from that buffer, can recolour them through
 * ImageTools and ChessScreen.themes, and keep recent results in a small least-recently-used cache.
 * openStream, advance and closeStream give raw stream access to an entry instead, by reopening the
 * file and skipping to the entry's offset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImagePack {
    public int preloadCount;
    /**
     * Start of each entry, counted from the end of the header, with the per-entry version bias
     * removed; each entry ends where the next one begins.
     */
    public int offsets[];
    /**
     * Preloaded entry bytes, with the version value subtracted from every byte.
     */
    public byte data[];
    public Image image;
    private DataInputStream stream;
    public int count;
    /**
     * Entry the stream is positioned at; advance bumps it once the caller has read one entry.
     */
    private int currentIndex;
    private int version;
    private String path;
    private short cacheSize;
    private Image[] imageCache;
    /**
     * Entry index per cache slot, -1 while the slot is empty; a hit also needs the matching
     * cacheTypes and cacheAlphas.
     */
    private short[] cacheKeys;
    /**
     * Recency rank per slot, a permutation of 0..cacheSize-1 in which 0 is the next slot to evict.
     */
    private short[] cacheOrder;
    private byte[] cacheTypes;
    private int[] cacheAlphas;

    public ImagePack(String filename, int preloadCount, int cacheCount) {
        this.count = 0;
        this.preloadCount = 0;
        this.version = 0;
        this.cacheSize = 0;
        this.path = filename;
        this.preloadCount = preloadCount;
        this.cacheSize = (short) cacheCount;
        this.stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(filename).toString()));
        this.readHeader();
        new StringBuffer().append("Bin Files ").append(filename).append(" OK").toString();
    }

    private void readHeader() {
        try {
            this.currentIndex = 0;
            this.version = this.stream.readUnsignedByte();
            // The stored count is biased by the version byte, and each offset by version times its
            // position; e.g. version 2 with stored offsets 0, 52, 104 gives 0, 50, 100.
            this.count = this.stream.readUnsignedShort() - this.version;
            this.offsets = new int[this.count];
            for (int i = 0; i < this.count; i++) {
                this.offsets[i] = this.stream.readInt() - this.version * i;
            }
            if (this.preloadCount <= 0) {
                return;
            }
            // Keeps only the bytes before offsets[preloadCount]. A count of 0 or less skips both the
            // data and the cache.
            this.data = new byte[this.offsets[this.preloadCount]];
            this.stream.readFully(this.data);
            for (int i = 0; i < this.data.length; i++) {
                // Removes the per-byte bias so the buffer holds plain image data.
                this.data[i] = (byte) (this.data[i] - this.version);
            }
            if (this.cacheSize > 0) {
                this.imageCache = new Image[this.cacheSize];
                this.cacheKeys = new short[this.cacheSize];
                this.cacheOrder = new short[this.cacheSize];
                this.cacheTypes = new byte[this.cacheSize];
                this.cacheAlphas = new int[this.cacheSize];
                this.clearCache();
            }
            // The stream now sits just past the preloaded bytes, at the start of entry
            // preloadCount.
            this.currentIndex = this.preloadCount;
        } catch (Throwable throwable) {
            // Any read failure, including a missing resource, leaves the constructor through this
            // rethrow and is not swallowed.
            throw rethrow(throwable);
        }
    }

    public final DataInputStream openStream(int idx) throws IOException {
        // Closing first keeps one stream open at a time, so any stream handed out earlier can no
        // longer be used.
        this.closeStream();
        this.stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(this.path).toString()));
        // Skips the 3-byte header (version byte and count short), then 4 bytes per offset, then
        // the entry's own offset; e.g. count 10 and offsets[idx] 500 skip 543 bytes.
        this.stream.skip(3 + (this.count << 2) + this.offsets[idx]);
        this.currentIndex = idx;
        return this.stream;
    }

    public final void closeStream() {
        try {
            this.stream.close();
        } catch (Exception exception) {
        }
        // The field is cleared even if close failed; a second call meets a null stream, and that
        // exception is swallowed here as well.
        this.stream = null;
    }

    public final DataInputStream advance() {
        // Does not move the stream; it only records that the caller has read past one entry.
        this.currentIndex++;
        return this.stream;
    }

    public final void clearCache() {
        this.image = null;
        for (short i = 0; i < this.cacheSize; i = (short) (i + 1)) {
            this.cacheKeys[i] = -1;
            this.cacheOrder[i] = i;
            this.cacheTypes[i] = -1;
            this.cacheAlphas[i] = -1;
            this.imageCache[i] = null;
        }
    }

    public final Image getImage(int index) {
        // Type -1 selects the raw decode and alpha 100 keeps the stored opacity, so this returns
        // the plain image.
        return getCachedImage(index, (byte) -1, 100);
    }

    /**
     * Cache entries are keyed on index, type and alpha together. cacheOrder 0 marks the least
     * recently used slot, which is the one replaced on a miss.
     */
    public Image getCachedImage(int index, byte type, int alpha) {
        this.image = null;
        if (this.cacheSize > 0) {
            short slot = 0;
            boolean found = false;
            for (slot = 0; slot < this.cacheSize; slot = (short) (slot + 1)) {
                if (this.cacheKeys[slot] == index && this.cacheTypes[slot] == type && this.cacheAlphas[slot] == alpha) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Picks the slot ranked 0, the least recently used one, which is slot 0 right
                // after clearCache.
                short oldestSlot = 0;
                for (short i = 0; i < this.cacheSize; i = (short) (i + 1)) {
                    if (this.cacheOrder[i] == 0) {
                        oldestSlot = i;
                        break;
                    }
                }
                this.imageCache[oldestSlot] = this.createImage(index, type, alpha);
                this.cacheKeys[oldestSlot] = (short) index;
                this.cacheTypes[oldestSlot] = type;
                this.cacheAlphas[oldestSlot] = alpha;
                slot = oldestSlot;
            }
            // Moves the used slot to the top rank: it is set to cacheSize, then every rank above
            // its old rank drops by one, so the ranks stay 0..cacheSize-1. E.g. ranks {0,1,2} and
            // a hit on slot 0 give {2,0,1}.
            short order = this.cacheOrder[slot];
            this.cacheOrder[slot] = this.cacheSize;
            for (short i = 0; i < this.cacheSize; i = (short) (i + 1)) {
                if (this.cacheOrder[i] > order) {
                    this.cacheOrder[i]--;
                }
            }
            this.image = this.imageCache[slot];
        } else {
            // With no cache, every call decodes the entry again.
            this.image = this.createImage(index, type, alpha);
        }
        return this.image;
    }

    private Image createImage(int index, byte type, int alpha) {
        Image result = null;
        try {
            int off = this.offsets[index];
            // offsets[index + 1] must exist, so the last offset works as an end marker, and the
            // entry has to lie inside the preloaded data.
            int len = this.offsets[index + 1] - this.offsets[index];
            if (len == 0) {
                // A zero-length entry yields null, and on a cache miss that null is what gets
                // stored in the slot.
                return null;
            }
            // A negative type decodes the bytes as they are; any other type works on a copy,
            // because ImageTools rewrites its buffer in place.
            if (type < 0) {
                result = Image.createImage(this.data, off, len);
            } else {
                byte[] temp = new byte[len];
                System.arraycopy(this.data, off, temp, 0, len);
                // Type 100 means greyscale. Any other type indexes ChessScreen.themes, and that
                // theme's mode picks the palette change; a mode outside 0 to 2 leaves result null.
                if (type == 100) {
                    result = ImageTools.toGrayImage(temp);
                } else {
                    switch (ChessScreen.themes[type].mode) {
                        case 0:
                            result = ImageTools.replaceColor(temp, 0, 0);
                            break;
                        case 1:
                            result = ImageTools.replaceColor(temp, ChessScreen.themes[type].fromColor, ChessScreen.themes[type].toColor);
                            break;
                        case 2:
                            result = ImageTools.fillColor(temp, 0);
                            break;
                    }
                }
            }
            // An alpha of 100 leaves the image unchanged.
            if (alpha != 100) {
                result = ImageUtil.withAlpha(result, alpha);
            }
        } catch (Exception e) {
            new StringBuffer().append("ERR ").append(this.path).toString();
            new StringBuffer().append("createRawTemp @ ").append(index).toString();
        }
        return result;
    }

    // Lets a checked exception escape without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
