package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The xiangqi position: a 16x16 board of piece codes with the playing area at files 3..11 and
 * ranks 3..12 (red at the bottom, ranks 8..12), a move history for undo and repetition, and the
 * opening book. Squares off the board always hold 0, so every step is tested with BOARD_MASK.
 */
public final class Position {
    /** A mate found at distance d scores d - MATE_VALUE for the side to move. */
    static final int MATE_VALUE = 10000;
    /** A perpetual check loses with BAN_VALUE - distance, still beyond the 9800 decisive mark. */
    static final int BAN_VALUE = 9900;
    /**
     * drawValue gives -20 or +20 by the parity of distance.
     */
    static final int DRAW_VALUE = 20;
    /** Search stops at this distance; Searcher.killers has this many rows. */
    static final int LIMIT_DEPTH = 64;

    public static final String[] startFens = {
            "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1",
            "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/R1BAKABNR w - - 0 1",
            "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/R1BAKAB1R w - - 0 1",
            // 让九子: red gives up both knights, both cannons and all five pawns.
            "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/9/9/9/R1BAKAB1R w - - 0 1"};

    /**
     * 1 on the 90 playing squares. The margin of 3 files and 3 ranks around them keeps steps of up
     * to 34 inside the array: 0x33 - 34 = 17 and 0xcb + 34 = 237.
     */
    public static final byte[] BOARD_MASK = new byte[256];
    public static Random random = new Random();

    /**
     * Files 6..8, ranks 3..5 for black and 10..12 for red.
     */
    private static final boolean[] IN_PALACE = new boolean[256];
    /**
     * A rank is 16 squares, so ±16 steps one rank and ±1 one file.
     */
    private static final int[] KING_DELTA = {-16, -1, 1, 16};
    private static final int[] ADVISOR_DELTA = {-17, -15, 15, 17};
    /** Knight targets for each leg direction of KING_DELTA; the leg square must be empty. */
    private static final int[][] KNIGHT_DELTA = {{-33, -31}, {-18, 14}, {-14, 18}, {31, 33}};
    /**
     * Squares a knight attacks the king from, for each diagonal of ADVISOR_DELTA: the knight's leg is
     * then the king's diagonal neighbour.
     */
    private static final int[][] KNIGHT_CHECK_DELTA = {{-33, -18}, {-31, -14}, {14, 31}, {18, 33}};
    /** Capture order weight by piece type: king, advisor, bishop, knight, rook, cannon, pawn. */
    private static final int[] MVV_VALUE = {5, 1, 1, 3, 4, 3, 2};
    /** Piece-square values in red's frame; black reads them at the flipped square. */
    private static final int[][] PIECE_VALUE = new int[7][256];
    /** Zobrist numbers at ((piece - 8) << 8) + square. */
    private static final int[] KEYS = new int[15 << 8];
    private static final int[] LOCKS = new int[15 << 8];
    private static final int SIDE_KEY;
    private static final int SIDE_LOCK;
    /**
     * No bounds checks: moveCount, search plies included, must stay below 512.
     */
    private static final int HISTORY_SIZE = 512;

    private static int[] bookLocks;
    private static int[] bookMoves;
    private static int[] bookWeights;
    private static int bookSize;

    public byte[] squares = new byte[256];
    public int sideToMove;
    public int distance;
    /** Entries in the move history, the sentinel included, so 1 right after resetHistory. */
    public int moveCount = 1;
    /**
     * key and lock are two independent 32-bit hashes of the pieces and side. Both must match for
     * two positions to count as equal.
     */
    int key;
    int lock;
    /**
     * Piece-square sums for each side, kept current by toggle.
     */
    private int redValue;
    private int blackValue;
    private int[] moveStack = new int[HISTORY_SIZE];
    private int[] capturedStack = new int[HISTORY_SIZE];
    private int[] keyStack = new int[HISTORY_SIZE];
    private int[] lockStack = new int[HISTORY_SIZE];
    private boolean[] checkStack = new boolean[HISTORY_SIZE];

    static {
        for (int sq = 0; sq < 256; sq++) {
            int file = fileOf(sq);
            int rank = rankOf(sq);
            if (file < 3 || file > 11 || rank < 3 || rank > 12) {
                continue;
            }
            BOARD_MASK[sq] = 1;
            IN_PALACE[sq] = file >= 6 && file <= 8 && (rank <= 5 || rank >= 10);
            // advance counts ranks from red's back rank; center is the distance from the middle
            // file.
            int advance = 12 - rank;
            // File 3 gives center 4, and file 7, the middle, gives 0.
            int center = file > 7 ? file - 7 : 7 - file;
            // The king loses 3 for each rank it leaves its back rank.
            PIECE_VALUE[0][sq] = -3 * advance;
            PIECE_VALUE[1][sq] = advance == 1 && center == 0 ? 22 : 20;
            PIECE_VALUE[2][sq] = advance == 2 && center == 0 ? 22 : 20;
            // A knight on the middle file four ranks up scores 88 + 8 + 3 = 99; a knight on an
            // edge file of the back rank scores 88 - 6 = 82.
            PIECE_VALUE[3][sq] = 88 + 2 * (4 - center) + (advance >= 5 ? 8 : advance >= 2 ? 3 : 0)
                    - (center == 4 ? 6 : 0);
            PIECE_VALUE[4][sq] = 200 + (advance >= 5 ? 6 : 0) - (advance == 0 && center == 4 ? 4 : 0);
            PIECE_VALUE[5][sq] = 96 + (center == 0 ? 6 : 0);
            // A pawn six ranks up on the middle file scores 20 + 12 + 6 = 38; on the last rank
            // (advance 9) it drops to 14.
            PIECE_VALUE[6][sq] = advance < 5 ? (advance == 4 ? 12 : 10)
                    : advance == 9 ? 14 : 20 + 3 * (4 - center) + (advance <= 8 && advance >= 6 ? 6 : 0);
        }
        for (int i = 0; i < KEYS.length; i++) {
            // Random is unseeded, so the keys differ on each run, and hashes and the book hold
            // only within one run.
            KEYS[i] = random.nextInt();
            LOCKS[i] = random.nextInt();
        }
        SIDE_KEY = random.nextInt();
        SIDE_LOCK = random.nextInt();
    }

    public static int squareAt(int file, int rank) {
        // File 3, rank 12 gives 3 + 192 = 195 (0xc3).
        return file + (rank << 4);
    }

    /** Turns the board half a circle: file f becomes 14 - f and rank r becomes 15 - r. */
    public static int flipSquare(int sq) {
        // 0x33 (file 3, rank 3) becomes 0xcb (file 11, rank 12).
        return 254 - sq;
    }

    public static int fileOf(int sq) {
        return sq & 15;
    }

    public static int rankOf(int sq) {
        return sq >> 4;
    }

    public static boolean inBoard(int sq) {
        return BOARD_MASK[sq] != 0;
    }

    /** 8 for red and 16 for black; a piece code is its side's tag plus its type. */
    public static int sideTag(int side) {
        return 8 + (side << 3);
    }

    public static int encodeMove(int src, int dst) {
        // The source is in the low byte and the destination in the next. With both on the board, a
        // move is never 0.
        return src + (dst << 8);
    }

    public static int moveSource(int mv) {
        return mv & 255;
    }

    public static int moveDest(int mv) {
        return mv >> 8 & 255;
    }

    /** Red's half is ranks 8..12, the squares with bit 7 set. */
    private static boolean homeHalf(int sq, int side) {
        return ((sq & 0x80) != 0) == (side == 0);
    }

    /**
     * Reads the opening book: a line count, then one UTF string per line of ICCS moves from the
     * normal start. Each line is replayed up to its first illegal move, and every (lock, move) pair
     * is kept with its number of occurrences as the weight. A read error leaves the book empty.
     */
    public static void load(DataInputStream in) {
        bookSize = 0;
        try {
            String[] lines = new String[in.readInt()];
            int capacity = 0;
            for (int i = 0; i < lines.length; i++) {
                lines[i] = in.readUTF();
                // A move is 4 characters plus a separator, so a line of n moves is 5n - 1 long,
                // and (5n - 1 + 1) / 5 = n.
                capacity += (lines[i].length() + 1) / 5;
            }
            int[] moves = new int[capacity];
            int[] keys = new int[capacity];
            int count = 0;
            Position p = new Position();
            for (int i = 0; i < lines.length; i++) {
                // Every line starts from the normal start position.
                p.fromFen(startFens[0]);
                String line = lines[i];
                for (int j = 0; j + 3 < line.length(); j += 5) {
                    // ICCS files a..i map to files 3..11, and ranks 0..9 map to ranks 12..3. h2e2
                    // becomes 0xaa to 0xa7, the move 0xa7aa.
                    int mv = encodeMove(squareAt(line.charAt(j) - 'a' + 3, 12 - (line.charAt(j + 1) - '0')),
                            squareAt(line.charAt(j + 2) - 'a' + 3, 12 - (line.charAt(j + 3) - '0')));
                    // The lock before the move identifies the position in which the move is
                    // played.
                    int lock = p.lock;
                    // isLegalMove comes first because makeMove does not check the piece rules.
                    if (!p.isLegalMove(mv) || !p.makeMove(mv)) {
                        break;
                    }
                    moves[count] = mv;
                    // ~lock reverses the order, so the descending sort leaves the locks ascending.
                    keys[count++] = ~lock;
                }
            }
            SortUtil.shellSortPairs(moves, keys, 0, count);
            bookLocks = new int[count];
            bookMoves = new int[count];
            bookWeights = new int[count];
            int groupStart = 0;
            for (int i = 0; i < count; i++) {
                int lock = ~keys[i];
                // A new lock starts a new group, and duplicates are looked for only within it.
                if (bookSize == 0 || bookLocks[bookSize - 1] != lock) {
                    groupStart = bookSize;
                }
                int k = groupStart;
                while (k < bookSize && bookMoves[k] != moves[i]) {
                    k++;
                }
                // First sighting of the pair: it gets weight 0, raised to 1 below.
                if (k == bookSize) {
                    bookLocks[k] = lock;
                    bookMoves[k] = moves[i];
                    bookSize++;
                }
                bookWeights[k]++;
            }
        } catch (IOException e) {
            bookSize = 0;
        }
    }

    /** Empties the board and sets red to move. Callers reset the history afterwards. */
    public void clearSquares() {
        for (int i = 0; i < 256; i++) {
            this.squares[i] = 0;
        }
        this.sideToMove = 0;
        this.rebuild();
    }

    public void addPiece(int sq, int pc) {
        this.squares[sq] = (byte) pc;
        this.toggle(sq, pc, 1);
    }

    private void delPiece(int sq, int pc) {
        this.squares[sq] = 0;
        this.toggle(sq, pc, -1);
    }

    /** Adds (sign 1) or removes (sign -1) a piece's share of the hash key, lock and values. */
    private void toggle(int sq, int pc, int sign) {
        // A red king (8) on 0xc7 gives index 0xc7; a black king (16) gives 0x8c7.
        int i = (pc - 8 << 8) + sq;
        this.key ^= KEYS[i];
        this.lock ^= LOCKS[i];
        // Codes below 16 are red. Black reads the flipped square, so one table serves both sides.
        if (pc < 16) {
            this.redValue += sign * PIECE_VALUE[pc & 7][sq];
        } else {
            this.blackValue += sign * PIECE_VALUE[pc & 7][flipSquare(sq)];
        }
    }

    /**
     * Recomputes the key, lock and values from squares, which the bomb tool edits directly.
     */
    private void rebuild() {
        this.key = 0;
        this.lock = 0;
        this.redValue = 0;
        this.blackValue = 0;
        for (int sq = 0; sq < 256; sq++) {
            if (this.squares[sq] != 0) {
                this.toggle(sq, this.squares[sq], 1);
            }
        }
        if (this.sideToMove == 1) {
            this.key ^= SIDE_KEY;
            this.lock ^= SIDE_LOCK;
        }
    }

    /**
     * Reads the board and side of a FEN. The first row is rank 3 (black's back rank). Empty squares
     * running past the row end (XiangqiGame's handicap row "p1p1p1p1p1") and an empty string, which
     * gives an empty board, are harmless.
     */
    public void fromFen(String fen) {
        this.clearSquares();
        int file = 3;
        int rank = 3;
        int i = 0;
        for (; i < fen.length() && fen.charAt(i) != ' '; i++) {
            char c = fen.charAt(i);
            if (c == '/') {
                file = 3;
                rank++;
            } else if (c >= '1' && c <= '9') {
                file += c - '0';
            } else {
                // Indexes 0..6 are red and 7..13 black. type + 8 gives 8..14, and type + 9 gives
                // 16..22. An unknown letter only skips a file.
                int type = "KABNRCPkabnrcp".indexOf(c);
                if (type >= 0) {
                    this.addPiece(squareAt(file, rank), type < 7 ? type + 8 : type + 9);
                }
                file++;
            }
        }
        // Only a 'b' right after the first space sets black to move.
        if (i + 1 < fen.length() && fen.charAt(i + 1) == 'b') {
            this.sideToMove = 1;
        }
        this.resetHistory();
    }

    /**
     * Starts a new history with one sentinel entry and rebuilds the incremental state, so
     * moveCount counts the plies since the last capture plus one.
     */
    public void resetHistory() {
        this.rebuild();
        this.moveStack[0] = 0;
        this.capturedStack[0] = 0;
        // The sentinel holds the check state of the start position, which inCheck reads.
        this.checkStack[0] = this.isChecking();
        this.moveCount = 1;
        this.distance = 0;
    }

    public void changeSide() {
        this.sideToMove ^= 1;
        this.key ^= SIDE_KEY;
        this.lock ^= SIDE_LOCK;
        // Entry moveCount - 1 belongs to the position now on the board.
        this.checkStack[this.moveCount - 1] = this.isChecking();
    }

    /** Fills mvs with every pseudo-legal move of the side to move and returns the count. */
    public int generateMoves(int[] mvs) {
        return this.generate(mvs, false);
    }

    /** Generates all pseudo-legal moves, or only the captures. */
    int generate(int[] mvs, boolean capturesOnly) {
        int n = 0;
        int self = sideTag(this.sideToMove);
        // XOR with 24 turns tag 8 into 16 and back.
        int opp = self ^ 24;
        // 0x33 and 0xcb are the first and last playing squares. Off-board squares between them
        // hold 0 and fail the tag test.
        for (int src = 0x33; src <= 0xcb; src++) {
            int pc = this.squares[src];
            if ((pc & self) == 0) {
                continue;
            }
            switch (pc & 7) {
                case 0:
                case 1: {
                    int[] deltas = (pc & 7) == 0 ? KING_DELTA : ADVISOR_DELTA;
                    for (int i = 0; i < 4; i++) {
                        int dst = src + deltas[i];
                        if (IN_PALACE[dst] && this.canMoveTo(dst, self, capturesOnly)) {
                            mvs[n++] = encodeMove(src, dst);
                        }
                    }
                    break;
                }
                case 2:
                    for (int i = 0; i < 4; i++) {
                        int eye = src + ADVISOR_DELTA[i];
                        int dst = eye + ADVISOR_DELTA[i];
                        // ((src ^ dst) & 0x80) == 0 keeps the bishop on its own half. A piece on
                        // the eye blocks the move.
                        if (BOARD_MASK[dst] != 0 && ((src ^ dst) & 0x80) == 0 && this.squares[eye] == 0
                                && this.canMoveTo(dst, self, capturesOnly)) {
                            mvs[n++] = encodeMove(src, dst);
                        }
                    }
                    break;
                case 3:
                    for (int i = 0; i < 4; i++) {
                        // A piece on the leg square blocks both targets in that direction.
                        if (this.squares[src + KING_DELTA[i]] != 0) {
                            continue;
                        }
                        for (int j = 0; j < 2; j++) {
                            int dst = src + KNIGHT_DELTA[i][j];
                            if (BOARD_MASK[dst] != 0 && this.canMoveTo(dst, self, capturesOnly)) {
                                mvs[n++] = encodeMove(src, dst);
                            }
                        }
                    }
                    break;
                case 4:
                case 5:
                    for (int i = 0; i < 4; i++) {
                        int delta = KING_DELTA[i];
                        int dst = src + delta;
                        while (BOARD_MASK[dst] != 0 && this.squares[dst] == 0) {
                            if (!capturesOnly) {
                                mvs[n++] = encodeMove(src, dst);
                            }
                            dst += delta;
                        }
                        // A cannon captures the first piece beyond the screen.
                        if ((pc & 7) == 5) {
                            dst += delta;
                            while (BOARD_MASK[dst] != 0 && this.squares[dst] == 0) {
                                dst += delta;
                            }
                        }
                        if (BOARD_MASK[dst] != 0 && (this.squares[dst] & opp) != 0) {
                            mvs[n++] = encodeMove(src, dst);
                        }
                    }
                    break;
                default: {
                    // Red pawns move toward rank 3 (-16), black pawns toward rank 12.
                    int dst = src + (this.sideToMove == 0 ? -16 : 16);
                    if (BOARD_MASK[dst] != 0 && this.canMoveTo(dst, self, capturesOnly)) {
                        mvs[n++] = encodeMove(src, dst);
                    }
                    // A pawn moves sideways only after crossing the river.
                    if (!homeHalf(src, this.sideToMove)) {
                        for (int delta = -1; delta <= 1; delta += 2) {
                            dst = src + delta;
                            if (BOARD_MASK[dst] != 0 && this.canMoveTo(dst, self, capturesOnly)) {
                                mvs[n++] = encodeMove(src, dst);
                            }
                        }
                    }
                    break;
                }
            }
        }
        return n;
    }

    private boolean canMoveTo(int dst, int self, boolean capturesOnly) {
        int pc = this.squares[dst];
        // The destination must be empty or hold an enemy piece; with capturesOnly, an enemy piece
        // only.
        return (pc & self) == 0 && (!capturesOnly || pc != 0);
    }

    /**
     * Tests a move against the piece rules only; leaving the own king in check is left to
     * makeMove. Any int is safe, including 0 and moves to the source square.
     */
    public boolean isLegalMove(int mv) {
        int src = moveSource(mv);
        int dst = moveDest(mv);
        int self = sideTag(this.sideToMove);
        int pc = this.squares[src];
        // moveSource and moveDest each take one byte, so any int indexes within the 256 squares.
        if ((pc & self) == 0 || BOARD_MASK[dst] == 0 || (this.squares[dst] & self) != 0) {
            return false;
        }
        int delta = dst - src;
        switch (pc & 7) {
            case 0:
                return IN_PALACE[dst] && (delta == 1 || delta == -1 || delta == 16 || delta == -16);
            case 1:
                return IN_PALACE[dst] && (delta == 15 || delta == -15 || delta == 17 || delta == -17);
            case 2:
                // ±30 and ±34 are two diagonal steps. (src + dst) >> 1 is the eye, so 0xc5 to 0xa7
                // checks 0xb6.
                return ((src ^ dst) & 0x80) == 0 && (delta == 30 || delta == -30 || delta == 34 || delta == -34)
                        && this.squares[(src + dst) >> 1] == 0;
            case 3:
                for (int i = 0; i < 4; i++) {
                    if (KNIGHT_DELTA[i][0] == delta || KNIGHT_DELTA[i][1] == delta) {
                        // The leg direction sits at the same index as the row holding the delta.
                        return this.squares[src + KING_DELTA[i]] == 0;
                    }
                }
                return false;
            case 4:
            case 5: {
                int step;
                if (rankOf(src) == rankOf(dst)) {
                    step = delta < 0 ? -1 : 1;
                } else if (fileOf(src) == fileOf(dst)) {
                    step = delta < 0 ? -16 : 16;
                } else {
                    return false;
                }
                int between = 0;
                // Counts the occupied squares strictly between src and dst.
                for (int sq = src + step; sq != dst; sq += step) {
                    if (this.squares[sq] != 0) {
                        between++;
                    }
                }
                // A cannon needs exactly one screen to capture and a clear path otherwise.
                return between == ((pc & 7) == 5 && this.squares[dst] != 0 ? 1 : 0);
            }
            default:
                return delta == (this.sideToMove == 0 ? -16 : 16)
                        || (delta == 1 || delta == -1) && !homeHalf(src, this.sideToMove);
        }
    }

    /**
     * Tells whether the king of side is attacked, the two kings facing each other on an open
     * file included. A side without a king is never in check.
     */
    private boolean checked(int side) {
        int self = sideTag(side);
        int opp = self ^ 24;
        int king = 0;
        // The king is searched for in the palace only: ranks 10..12 for red, 3..5 for black.
        for (int rank = side == 0 ? 10 : 3, last = rank + 2; rank <= last; rank++) {
            for (int file = 6; file <= 8; file++) {
                if (this.squares[squareAt(file, rank)] == self) {
                    king = squareAt(file, rank);
                }
            }
        }
        if (king == 0) {
            return false;
        }
        // Pawns: from the front, or from the side since any enemy pawn here has crossed.
        int pawn = opp + 6;
        if (this.squares[king + (side == 0 ? -16 : 16)] == pawn || this.squares[king - 1] == pawn
                || this.squares[king + 1] == pawn) {
            return true;
        }
        for (int i = 0; i < 4; i++) {
            // The knight's leg is the king's diagonal neighbour, so a piece there blocks both
            // checks.
            if (this.squares[king + ADVISOR_DELTA[i]] == 0
                    && (this.squares[king + KNIGHT_CHECK_DELTA[i][0]] == opp + 3
                    || this.squares[king + KNIGHT_CHECK_DELTA[i][1]] == opp + 3)) {
                return true;
            }
        }
        for (int i = 0; i < 4; i++) {
            int delta = KING_DELTA[i];
            int sq = king + delta;
            while (BOARD_MASK[sq] != 0 && this.squares[sq] == 0) {
                sq += delta;
            }
            if (BOARD_MASK[sq] == 0) {
                continue;
            }
            // The enemy king can only be met on the king's file: the flying general.
            if (this.squares[sq] == opp + 4 || this.squares[sq] == opp) {
                return true;
            }
            // Past the first piece (the screen), the next piece is tested for an enemy cannon.
            sq += delta;
            while (BOARD_MASK[sq] != 0 && this.squares[sq] == 0) {
                sq += delta;
            }
            if (BOARD_MASK[sq] != 0 && this.squares[sq] == opp + 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays a pseudo-legal move. It returns false and leaves the position unchanged when the move
     * would leave the own king attacked, or when the source holds no piece of the side to move
     * (so makeMove(0) does nothing).
     */
    public boolean makeMove(int mv) {
        int src = moveSource(mv);
        int dst = moveDest(mv);
        int pc = this.squares[src];
        if ((pc & sideTag(this.sideToMove)) == 0) {
            return false;
        }
        // Saved so that undoMove restores both hashes exactly, the side bit included.
        int oldKey = this.key;
        int oldLock = this.lock;
        int captured = this.squares[dst];
        // The captured piece is removed before the mover is added, so toggle sees each change
        // once.
        if (captured != 0) {
            this.delPiece(dst, captured);
        }
        this.delPiece(src, pc);
        this.addPiece(dst, pc);
        // Tested before push, while sideToMove is still the mover.
        if (this.checked(this.sideToMove)) {
            // Reverses the steps above in the opposite order, so the hashes and values return to
            // their old numbers.
            this.delPiece(dst, pc);
            this.addPiece(src, pc);
            if (captured != 0) {
                this.addPiece(dst, captured);
            }
            return false;
        }
        this.push(mv, captured, oldKey, oldLock);
        // After push, sideToMove is the opponent, so the new top entry records whether the move
        // gave check.
        this.checkStack[this.moveCount - 1] = this.checked(this.sideToMove);
        return true;
    }

    /** Records a history entry and hands the move to the other side. */
    private void push(int mv, int captured, int oldKey, int oldLock) {
        this.moveStack[this.moveCount] = mv;
        this.capturedStack[this.moveCount] = captured;
        this.keyStack[this.moveCount] = oldKey;
        this.lockStack[this.moveCount] = oldLock;
        // makeMove sets this right after; after a null move it stays false.
        this.checkStack[this.moveCount] = false;
        this.moveCount++;
        this.distance++;
        this.sideToMove ^= 1;
        this.key ^= SIDE_KEY;
        this.lock ^= SIDE_LOCK;
    }

    /** Takes back the last move, or the last null move. */
    public void undoMove() {
        this.moveCount--;
        this.distance--;
        this.sideToMove ^= 1;
        int mv = this.moveStack[this.moveCount];
        // A null move (0) moved no piece; only the side and the hashes go back.
        if (mv != 0) {
            int dst = moveDest(mv);
            int pc = this.squares[dst];
            this.delPiece(dst, pc);
            this.addPiece(moveSource(mv), pc);
            if (this.capturedStack[this.moveCount] != 0) {
                this.addPiece(dst, this.capturedStack[this.moveCount]);
            }
        }
        // Restoring the saved hashes also undoes the side bit.
        this.key = this.keyStack[this.moveCount];
        this.lock = this.lockStack[this.moveCount];
    }

    /** Passes the turn for null-move pruning; undoMove takes it back. */
    void nullMove() {
        this.push(0, 0, this.key, this.lock);
    }

    /**
     * A null move is tried only after a real move and with enough pieces left that passing is
     * unlikely to be the best choice (zugzwang).
     */
    boolean nullOkay() {
        // A king on its back rank and two rooks of 200 each sum to 400, which is not enough.
        return this.moveStack[this.moveCount - 1] != 0 && (this.sideToMove == 0 ? this.redValue : this.blackValue) > 400;
    }

    /** The side to move is in check, as recorded when the last move was made. */
    public boolean inCheck() {
        // Valid only once makeMove, changeSide or resetHistory has set the top entry.
        return this.checkStack[this.moveCount - 1];
    }

    /** The side to move is in check, read from the board. */
    public boolean isChecking() {
        return this.checked(this.sideToMove);
    }

    public boolean captured() {
        // False at the sentinel.
        return this.capturedStack[this.moveCount - 1] != 0;
    }

    /** No legal move for the side to move; in xiangqi stalemate loses just as mate does. */
    public boolean isMate() {
        // generate writes without bounds checks, so 128 must exceed the moves of any position.
        int[] mvs = new int[128];
        int count = this.generateMoves(mvs);
        for (int i = 0; i < count; i++) {
            if (this.makeMove(mvs[i])) {
                this.undoMove();
                return false;
            }
        }
        return true;
    }

    /** Static score for the side to move, with a small bonus for having the move. */
    int evaluate() {
        // Equal piece-square sums give 3.
        return (this.sideToMove == 0 ? this.redValue - this.blackValue : this.blackValue - this.redValue) + 3;
    }

    /** Capture order score: most valuable victim first, then least valuable attacker. */
    int mvvLva(int mv) {
        int victim = this.squares[moveDest(mv)];
        return victim == 0 ? 0 : (MVV_VALUE[victim & 7] << 3) - MVV_VALUE[this.squares[moveSource(mv)] & 7];
    }

    /**
     * Looks back through the moves since the last capture or null move for the current position.
     * It returns 0 when it has not occurred recur times before; otherwise 1, plus 2 when every move
     * of the side to move in the cycle gave check, plus 4 when every opponent move did.
     */
    public int repStatus(int recur) {
        boolean self = false;
        boolean selfPerpetual = true;
        boolean oppPerpetual = true;
        // Stops at the sentinel, at a null move or at a capture, since no earlier position can
        // repeat across them.
        for (int i = this.moveCount - 1; this.moveStack[i] != 0 && this.capturedStack[i] == 0; i--) {
            // The first entry read is the opponent's last move; after that, entries alternate
            // between the two sides.
            if (self) {
                selfPerpetual = selfPerpetual && this.checkStack[i];
                // keyStack[i] holds the hashes from before move i. On every second entry this is a
                // position with the same side to move.
                if (this.keyStack[i] == this.key && this.lockStack[i] == this.lock && --recur == 0) {
                    return 1 + (selfPerpetual ? 2 : 0) + (oppPerpetual ? 4 : 0);
                }
            } else {
                oppPerpetual = oppPerpetual && this.checkStack[i];
            }
            self = !self;
        }
        return 0;
    }

    /** The score of a repetition for the side to move: the perpetual checker loses. */
    public int repValue(int status) {
        // If only the side to move checked perpetually at distance 4, the score is 4 - 9900 =
        // -9896. If both sides did, the terms cancel and the position scores as a draw.
        int value = ((status & 2) == 0 ? 0 : this.distance - BAN_VALUE)
                + ((status & 4) == 0 ? 0 : BAN_VALUE - this.distance);
        return value == 0 ? this.drawValue() : value;
    }

    /** A draw is slightly bad for the side that moves at the search root (even distance). */
    public int drawValue() {
        return (this.distance & 1) == 0 ? -DRAW_VALUE : DRAW_VALUE;
    }

    /**
     * Picks a book move for this position at random, weighted by how many book lines play it, or
     * returns 0. It first rebuilds the key, which a bomb may have left stale, and returns the move
     * only if it is fully legal.
     */
    public int bookMove() {
        this.rebuild();
        int low = 0;
        int high = bookSize;
        while (low < high) {
            // bookLocks is ascending, so low ends at the first entry with this lock.
            int mid = (low + high) >> 1;
            if (bookLocks[mid] < this.lock) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        int total = 0;
        for (int i = low; i < bookSize && bookLocks[i] == this.lock; i++) {
            total += bookWeights[i];
        }
        if (total == 0) {
            return 0;
        }
        // & 0x7fffffff clears the sign. Weights 3 and 1 give the first move 3 picks in 4.
        int pick = (random.nextInt() & 0x7fffffff) % total;
        int i = low;
        while (pick >= bookWeights[i]) {
            pick -= bookWeights[i++];
        }
        int mv = bookMoves[i];
        if (this.isLegalMove(mv) && this.makeMove(mv)) {
            this.undoMove();
            return mv;
        }
        return 0;
    }
}
