package unnamed;

/**
 * Hands out the moves of one search node: the hash move first, then every generated move with
 * captures (most valuable victim first) ahead of the two killers and then the quiet moves by
 * history score. The moves are pseudo-legal; the caller filters them with makeMove.
 */
public final class MoveSorter {
    private Searcher searcher;
    private int hashMove;
    private int[] moves;
    private int count;
    private int index;
    /** 0 before the hash move, 1 before generating, 2 while handing out the sorted list. */
    private int phase;

    public MoveSorter(Searcher searcher, int hashMove) {
        this.searcher = searcher;
        // A stale or colliding hash move may not fit this position, and makeMove trusts its input.
        this.hashMove = hashMove != 0 && searcher.position.isLegalMove(hashMove) ? hashMove : 0;
    }

    /** Returns the next move, or 0 when none is left. */
    public int next() {
        if (this.phase == 0) {
            this.phase = 1;
            // A cutoff by the hash move saves generating the other moves.
            if (this.hashMove != 0) {
                return this.hashMove;
            }
        }
        if (this.phase == 1) {
            this.phase = 2;
            Position position = this.searcher.position;
            // generate writes without bounds checks, so the array must hold every pseudo-legal
            // move of a position.
            this.moves = new int[128];
            this.count = position.generateMoves(this.moves);
            // A killer row is chosen by ply distance, which must stay below LIMIT_DEPTH.
            int[] killer = this.searcher.killers[position.distance];
            int[] values = new int[this.count];
            for (int i = 0; i < this.count; i++) {
                int mv = this.moves[i];
                int capture = position.mvvLva(mv);
                // Captures score above 1 << 30 (a pawn taking a rook gives (1 << 30) + 30), and
                // killers 1 << 29 plus 1 or 0. History scores must stay below 1 << 29 for the
                // killers to come first.
                values[i] = capture > 0 ? (1 << 30) + capture
                        : mv == killer[0] ? (1 << 29) + 1
                        : mv == killer[1] ? 1 << 29 : this.searcher.history[Searcher.historyIndex(position, mv)];
            }
            SortUtil.shellSortPairs(this.moves, values, 0, this.count);
        }
        while (this.index < this.count) {
            int mv = this.moves[this.index++];
            // The hash move was already returned in phase 0, so its copy in the list is skipped.
            // Generated moves are never 0.
            if (mv != this.hashMove) {
                return mv;
            }
        }
        return 0;
    }
}
