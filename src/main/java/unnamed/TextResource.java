/*
 * Loads a block of text lines from a binary stream and serves them by index, and works out where a
 * string must break to fit a pixel width. The stream holds a line count, one length byte per line,
 * a byte count, then UTF-8 text that is cut into lines by those lengths.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TextResource {
    private String[] lines;
    public int lineCount;

    public TextResource() {
    }

    public TextResource(DataInputStream dis) throws IOException {
        this.readLines(dis);
    }

    public final void load(DataInputStream dis) {
        try {
            this.readLines(dis);
        } catch (Exception e) {
            e.printStackTrace();
            // A text that failed to load has no lines, so getLine gives empty strings.
            this.lineCount = 0;
        }
    }

    private void readLines(DataInputStream dis) throws IOException {
        this.lineCount = dis.readUnsignedShort();
        int[] offsets = new int[this.lineCount + 1];
        for (int i = 1; i <= this.lineCount; i++) {
            // Running sums become substring bounds. Each line is at most 255 characters.
            offsets[i] = dis.readUnsignedByte() + offsets[i - 1];
        }
        int length = dis.readInt();
        byte[] buffer = new byte[length];
        dis.readFully(buffer, 0, length);
        String content = new String(buffer, 0, length, "UTF-8");
        this.lines = new String[this.lineCount];
        for (int i = 0; i < this.lineCount; i++) {
            // E.g. lengths 3 and 5 give bounds 0, 3, 8, so the lines are content[0,3) and
            // content[3,8).
            this.lines[i] = content.substring(offsets[i], offsets[i + 1]);
        }
        new StringBuffer().append("Text File End, Lines = ").append(this.lineCount).toString();
        System.gc();
    }

    public final void release() {
        for (int i = 0; i < this.lineCount; i++) {
            this.lines[i] = null;
        }
        this.lines = null;
    }

    public final String getLine(int index) {
        // An out-of-range index gives an empty string instead of throwing.
        return index >= 0 && index < this.lineCount ? this.lines[index] : "";
    }

    /**
     * The result holds the segment count at [0] and each segment's length after it; e.g. a text
     * that fits on one line gives {1, length}.
     */
    public static byte[] wrapLines(String text, int maxWidth, int charsTested) {
        int totalLength = text.length();
        int chunkSize = charsTested;
        int offset = 0;
        int segmentCount = 0;
        // Every cut segment has at least charsTested characters, so this many slots are enough;
        // charsTested must be above zero.
        byte[] segmentLengths = new byte[totalLength / charsTested + 2];
        while (totalLength > offset + chunkSize) {
            // Measures one character more than chunkSize; the loop bound keeps offset + chunkSize
            // + 1 inside the text.
            int width = Painter.font.substringWidth(text, offset, chunkSize + 1);
            if (width > maxWidth) {
                segmentCount++;
                segmentLengths[segmentCount] = (byte) chunkSize;
                offset += chunkSize;
                chunkSize = charsTested;
            } else {
                chunkSize++;
            }
        }
        segmentLengths[segmentCount + 1] = (byte) (totalLength - offset);
        segmentLengths[0] = (byte) (segmentCount + 1);
        return segmentLengths;
    }
}
