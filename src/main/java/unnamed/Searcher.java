package unnamed;

/**
 * Alpha-beta search for XiangqiGame.searchBestMove, which runs the root loop itself. Scores are
 * for the side to move: a mate found at distance d is worth d - 10000 to the mated side, and the
 * static evaluation stays far inside the +-9800 range that marks decisive scores.
 */
public final class Searcher {
    /** Hash entry flags: the value is at most, at least or exactly the true score. */
    private static final int UPPER = 1;
    private static final int LOWER = 2;
    private static final int EXACT = 3;
    /** Scores beyond this are mates (or perpetual-check losses) and are stored node-relative. */
    static final int WIN_VALUE = 9800;
    /** probe's answer when the hash entry cannot settle the node. */
    private static final int NO_VALUE = -20000;

    public Position position;
    public int hashMask;
    /** Every slot is allocated up front, because searchBestMove clears each one in place. */
    public HashEntry[] hashTable;
    /** Two killer moves per distance from the root. */
    public int[][] killers = new int[Position.LIMIT_DEPTH][2];
    /** Quiet move scores at historyIndex: piece code (low four bits) and destination. */
    public int[] history = new int[4096];
    public int nodes;
    /** Time taken by the last search in milliseconds, kept by searchBestMove. */
    public int elapsed;
    public int bestMove;

    public Searcher(Position position, int hashLevel) {
        this.position = position;
        // A hashLevel of 20 gives a mask of 0xFFFFF and 1,048,576 slots. The key is reduced to a
        // slot index with this mask.
        this.hashMask = (1 << hashLevel) - 1;
        this.hashTable = new HashEntry[this.hashMask + 1];
        for (int i = 0; i <= this.hashMask; i++) {
            this.hashTable[i] = new HashEntry();
        }
    }

    /** Red codes 8..14 and black codes 16..22 keep their low four bits, so the index is below 3840. */
    static int historyIndex(Position position, int mv) {
        return ((position.squares[Position.moveSource(mv)] & 15) << 8) + Position.moveDest(mv);
    }

    /**
     * Rewards a move that was best or caused a cutoff at the current distance: its history score
     * grows by depth squared and it becomes the first killer. A move of 0 is ignored.
     */
    public void recordBest(int mv, int depth) {
        if (mv == 0) {
            return;
        }
        this.history[historyIndex(this.position, mv)] += depth * depth;
        int[] killer = this.killers[this.position.distance];
        // The list shifts only when a new move becomes the first killer, so the two killers never
        // hold the same move twice.
        if (killer[0] != mv) {
            killer[1] = killer[0];
            killer[0] = mv;
        }
    }

    private HashEntry entry() {
        return this.hashTable[this.position.key & this.hashMask];
    }

    /** Returns the stored value when it settles the window at this depth, else NO_VALUE. */
    private int probe(int alpha, int beta, int depth) {
        HashEntry entry = this.entry();
        // The lock rejects a different position that shares the slot. A shallower entry cannot
        // vouch for this depth.
        if (entry.lock != this.position.lock || entry.depth < depth) {
            return NO_VALUE;
        }
        int value = entry.value;
        // Mate scores are stored relative to the node and turned back into root distance here. A
        // value stored as 9992 and probed at distance 5 gives 9987.
        if (value > WIN_VALUE) {
            value -= this.position.distance;
        } else if (value < -WIN_VALUE) {
            value += this.position.distance;
        }
        return entry.flag == EXACT || entry.flag == LOWER && value >= beta || entry.flag == UPPER && value <= alpha
                ? value : NO_VALUE;
    }

    private void store(int flag, int value, int depth, int mv) {
        HashEntry entry = this.entry();
        entry.flag = (byte) flag;
        entry.depth = (byte) depth;
        // The value must fit in a short and the depth in a byte, because the casts keep only the
        // low bits.
        entry.value = (short) (value > WIN_VALUE ? value + this.position.distance
                : value < -WIN_VALUE ? value - this.position.distance : value);
        entry.lock = this.position.lock;
        entry.move = mv;
    }

    private int hashMove() {
        HashEntry entry = this.entry();
        // The stored move is reused for ordering even when its depth is too shallow for probe.
        return entry.lock == this.position.lock ? entry.move : 0;
    }

    /**
     * What both searches settle before trying moves: quiescence at depth 0, mate-distance pruning
     * (no score here can beat a mate one ply further away), repetition, the depth limit and the
     * hash table. NO_VALUE means the node has to be searched.
     */
    private int settle(int alpha, int beta, int depth) {
        Position p = this.position;
        if (depth <= 0) {
            return this.quiesce(alpha, beta);
        }
        this.nodes++;
        // Being mated right here is the worst this node can score. If even that reaches beta, the
        // node fails high at once.
        int value = p.distance - Position.MATE_VALUE;
        if (value >= beta) {
            return value;
        }
        // Mating on the very next ply is the best this node can score.
        value = Position.MATE_VALUE - p.distance - 1;
        if (value <= alpha) {
            return value;
        }
        int status = p.repStatus(1);
        if (status > 0) {
            return p.repValue(status);
        }
        if (p.distance >= Position.LIMIT_DEPTH) {
            return p.evaluate();
        }
        return this.probe(alpha, beta, depth);
    }

    /**
     * Principal variation search: the first legal move gets the full window, the others a null
     * window and a re-search when they land inside it. A move that gives check keeps its depth.
     */
    public int searchFull(int alpha, int beta, int depth) {
        Position p = this.position;
        int value = this.settle(alpha, beta, depth);
        if (value != NO_VALUE) {
            return value;
        }
        int best = -Position.MATE_VALUE;
        int bestMv = 0;
        int flag = UPPER;
        MoveSorter sorter = new MoveSorter(this, this.hashMove());
        int mv;
        while ((mv = sorter.next()) != 0) {
            if (!p.makeMove(mv)) {
                continue;
            }
            int newDepth = p.inCheck() ? depth : depth - 1;
            // Best still holding its start value means this is the first legal move.
            if (best == -Position.MATE_VALUE) {
                value = -this.searchFull(-beta, -alpha, newDepth);
            } else {
                value = -this.searchZeroWindow(-alpha - 1, -alpha, newDepth);
                // Only a score strictly inside the window needs an exact value from a full-window
                // search.
                if (value > alpha && value < beta) {
                    value = -this.searchFull(-beta, -alpha, newDepth);
                }
            }
            p.undoMove();
            if (value > best) {
                best = value;
                if (value >= beta) {
                    flag = LOWER;
                    bestMv = mv;
                    break;
                }
                if (value > alpha) {
                    flag = EXACT;
                    bestMv = mv;
                    alpha = value;
                }
            }
        }
        // No legal move is scored as being mated at this distance.
        if (best == -Position.MATE_VALUE) {
            return p.distance - Position.MATE_VALUE;
        }
        // After a fail low, bestMv is still 0, and recordBest skips it.
        this.store(flag, best, depth, bestMv);
        this.recordBest(bestMv, depth);
        return best;
    }

    /**
     * Null-window search around beta = alpha + 1. It also tries a null move (reduction 2), since
     * if passing still reaches beta a real move will too, and searches late quiet moves shallower.
     */
    public int searchZeroWindow(int alpha, int beta, int depth) {
        Position p = this.position;
        int value = this.settle(alpha, beta, depth);
        if (value != NO_VALUE) {
            return value;
        }
        boolean inCheck = p.inCheck();
        if (!inCheck && p.nullOkay()) {
            p.nullMove();
            // depth - 3 is the normal ply plus the reduction of 2.
            value = -this.searchZeroWindow(-beta, 1 - beta, depth - 3);
            p.undoMove();
            // A mate seen after passing is not proven for the real moves, so it only counts as beta.
            if (value >= beta) {
                return value > WIN_VALUE ? beta : value;
            }
        }
        int best = -Position.MATE_VALUE;
        int tried = 0;
        MoveSorter sorter = new MoveSorter(this, this.hashMove());
        int mv;
        while ((mv = sorter.next()) != 0) {
            if (!p.makeMove(mv)) {
                continue;
            }
            int newDepth = p.inCheck() ? depth : depth - 1;
            // Late quiet moves are first searched one ply shallower, and again in full only if
            // they still reach beta.
            value = beta;
            // tried counts legal moves, so only the fourth and later ones are reduced. Checks,
            // check evasions and captures are never reduced.
            if (tried++ >= 3 && depth >= 3 && !inCheck && newDepth < depth && !p.captured()) {
                value = -this.searchZeroWindow(-beta, 1 - beta, newDepth - 1);
            }
            if (value >= beta) {
                value = -this.searchZeroWindow(-beta, 1 - beta, newDepth);
            }
            p.undoMove();
            if (value > best) {
                best = value;
                if (value >= beta) {
                    this.store(LOWER, value, depth, mv);
                    this.recordBest(mv, depth);
                    return value;
                }
            }
        }
        if (best == -Position.MATE_VALUE) {
            return p.distance - Position.MATE_VALUE;
        }
        // On a fail low no move is best, so none is stored.
        this.store(UPPER, best, depth, 0);
        return best;
    }

    /**
     * Quiescence: stands pat on the evaluation and tries captures only, or every evasion when in
     * check, where having none is mate.
     */
    private int quiesce(int alpha, int beta) {
        Position p = this.position;
        this.nodes++;
        int value = p.distance - Position.MATE_VALUE;
        if (value >= beta) {
            return value;
        }
        int status = p.repStatus(1);
        if (status > 0) {
            return p.repValue(status);
        }
        if (p.distance >= Position.LIMIT_DEPTH) {
            return p.evaluate();
        }
        int best = -Position.MATE_VALUE;
        boolean inCheck = p.inCheck();
        if (!inCheck) {
            best = p.evaluate();
            if (best >= beta) {
                return best;
            }
            if (best > alpha) {
                alpha = best;
            }
        }
        // This assumes generate never yields more than 128 moves.
        int[] mvs = new int[128];
        int count = p.generate(mvs, !inCheck);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = p.mvvLva(mvs[i]);
        }
        SortUtil.shellSortPairs(mvs, values, 0, count);
        for (int i = 0; i < count; i++) {
            if (!p.makeMove(mvs[i])) {
                continue;
            }
            value = -this.quiesce(-beta, -alpha);
            p.undoMove();
            if (value > best) {
                // A fail high returns before best is updated.
                if (value >= beta) {
                    return value;
                }
                best = value;
                if (value > alpha) {
                    alpha = value;
                }
            }
        }
        return best == -Position.MATE_VALUE ? p.distance - Position.MATE_VALUE : best;
    }
}
