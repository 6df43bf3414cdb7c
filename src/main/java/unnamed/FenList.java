package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The puzzle FENs of one 'cj' pack entry: an int count, then that many UTF strings. Everything is
 * read in the constructor, because callers release the pack before calling get.
 */
public final class FenList {
    private String[] fens;

    public FenList(DataInputStream in) throws IOException {
        // The array is sized before any string is read. A negative count throws
        // NegativeArraySizeException here.
        this.fens = new String[in.readInt()];
        for (int i = 0; i < this.fens.length; i++) {
            this.fens[i] = in.readUTF();
        }
    }

    /** Throws for an index out of range; loadPuzzleFen catches that and uses "". */
    public String get(int index) {
        return this.fens[index];
    }
}
