package unnamed;

/**
 * One transposition table slot. flag is 0 when empty, else UPPER, LOWER or EXACT (see
 * Searcher); value holds mate scores relative to the node, not to the root.
 */
public final class HashEntry {
    public byte flag;
    public byte depth;
    public short value;
    /**
     * The position's second hash (Position.lock), which tells apart positions that land in the
     * same slot.
     */
    public int lock;
    /** An int, because a move reaches 0xcbcb, past the range of a short. */
    public int move;
}
