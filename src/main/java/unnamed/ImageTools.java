/*
 * Recolours PNG images held as byte arrays by editing their PLTE palette chunk in place, then
 * builds an Image from the edited bytes. Each public method finds the palette with locatePalette
 * and changes its entries: to greyscale, to one fill colour, or by colour-for-colour swaps through
 * swapPaletteEntry. It then has to call writePngCrc before decoding, because the chunk's CRC
 * covers the changed bytes. The caller's array is modified, and decode errors are printed and give
 * null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageTools {

    public static Image toGrayImage(byte[] data) {
        Image result = null;
        int[] paletteInfo = new int[3];
        locatePalette(data, paletteInfo);

        int pos = paletteInfo[0];
        int count = paletteInfo[2];
        int i = 0;
        while (i < count) {
            int r = data[pos] & 0xFF;
            int g = data[pos + 1] & 0xFF;
            int b = data[pos + 2] & 0xFF;
            // Plain average of the three channels; e.g. (255, 0, 0) becomes 85 in every channel.
            byte gray = (byte) ((r + g + b) / 3);
            data[pos] = gray;
            data[pos + 1] = gray;
            data[pos + 2] = gray;
            pos += 3;
            i++;
        }
        writePngCrc(data, paletteInfo);

        try {
            result = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("getGrayImage  &&  " + e.toString());
        }
        return result;
    }

    public static Image fillColor(byte[] data, int color) {
        Image result = null;
        int[] paletteInfo = new int[3];
        locatePalette(data, paletteInfo);

        int pos = paletteInfo[0];
        int count = paletteInfo[2];
        int i = 0;
        while (i < count) {
            // Uses the 0xRRGGBB layout, so 0xFF8000 writes 255, 128, 0 into every entry.
            data[pos] = (byte) (color >> 16);
            data[pos + 1] = (byte) (color >> 8);
            data[pos + 2] = (byte) color;
            pos += 3;
            i++;
        }
        writePngCrc(data, paletteInfo);

        try {
            result = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("getGrayImage  &&  " + e.toString());
        }
        return result;
    }

    public static Image remapPalette(byte[] data, int[] fromColors, int[] toColors) {
        Image result = null;
        int[] paletteInfo = new int[3];
        locatePalette(data, paletteInfo);

        int count = fromColors.length;
        // Pairs are matched by position, so toColors needs at least as many entries as fromColors;
        // each pair changes at most one palette entry.
        for (int i = 0; i < count; i++) {
            swapPaletteEntry(data, paletteInfo, fromColors[i], toColors[i]);
        }
        writePngCrc(data, paletteInfo);

        try {
            result = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("getPalettedImage  &&  " + e.toString());
        }
        return result;
    }

    public static Image replaceColor(byte[] data, int fromColor, int toColor) {
        Image result = null;
        int[] paletteInfo = new int[3];
        locatePalette(data, paletteInfo);

        swapPaletteEntry(data, paletteInfo, fromColor, toColor);
        writePngCrc(data, paletteInfo);

        try {
            result = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("getPalettedImage  &&  " + e.toString());
        }
        return result;
    }

    // Finds the PNG "PLTE" chunk: info[0] = first entry, info[1] = CRC position, info[2] = entry count.
    private static void locatePalette(byte[] data, int[] info) {
        // Chunks start right after the 8-byte PNG signature.
        int base = 8;
        int totalSize = 0;

        // The input must contain a PLTE chunk; otherwise indexing runs past the array and the
        // exception reaches the caller, because this call sits outside the try blocks.
        while (data[base + 4] != 0x50 || data[base + 5] != 0x4C || data[base + 6] != 0x54 || data[base + 7] != 0x45) {
            int chunkLen = readBigEndianInt(data, base);
            // Each chunk is 4 length bytes, 4 type bytes, its data and a 4-byte CRC; e.g. a
            // 13-byte IHDR at 8 moves base to 33.
            int stride = chunkLen + 8 + 4;
            base += stride;
        }

        totalSize = readBigEndianInt(data, base);
        int colorCount = totalSize / 3;

        // E.g. a 48-byte palette at base 33 gives 16 colours, entries starting at 41 and the CRC
        // at 89.
        info[0] = base + 8;
        info[2] = colorCount;
        info[1] = base + 8 + totalSize;
    }

    private static int readBigEndianInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    private static void swapPaletteEntry(byte[] data, int[] info, int fromColor, int toColor) {
        byte fr = (byte) (fromColor >> 16);
        byte fg = (byte) (fromColor >> 8);
        byte fb = (byte) fromColor;

        int count = info[2];
        int pos = info[0];
        int i = 0;

        while (i < count) {
            // Only the first matching entry is changed; a colour that is absent leaves the palette
            // as it was.
            if (fr == data[pos] && fg == data[pos + 1] && fb == data[pos + 2]) {
                data[pos] = (byte) (toColor >> 16);
                data[pos + 1] = (byte) (toColor >> 8);
                data[pos + 2] = (byte) toColor;
                return;
            }
            pos += 3;
            i++;
        }
    }

    // Recomputes the CRC-32 of the palette chunk (type and data) after its entries changed.
    private static void writePngCrc(byte[] data, int[] info) {
        int[] crcTable = new int[256];
        int crc = -1;
        // The CRC starts at the 4 type bytes just before the entries and covers them plus count *
        // 3 data bytes.
        int start = info[0] - 4;
        int length = info[2] * 3 + 4;

        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int b = 0; b < 8; b++) {
                if ((c & 1) == 1) {
                    // Builds the standard CRC-32 table for the reflected polynomial 0xEDB88320,
                    // the one PNG uses.
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[i] = c;
        }

        for (int i = start; i < start + length; i++) {
            int idx = (crc ^ data[i]) & 0xFF;
            crc = crcTable[idx] ^ (crc >>> 8);
        }

        // Final inversion; the result is then written big-endian over the chunk's old CRC.
        crc = ~crc;
        int offset = info[1];

        data[offset] = (byte) (crc >>> 24);
        data[offset + 1] = (byte) (crc >> 16);
        data[offset + 2] = (byte) (crc >> 8);
        data[offset + 3] = (byte) crc;
    }
}
