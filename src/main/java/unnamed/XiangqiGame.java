/*
 * Runs a Xiangqi game's screens as a state machine on screenId: paint, handleKeys and pollThinking
 * act for the current screen and ask for the next one through pendingScreen, which updateScreen
 * applies while running that screen's entry actions. A normal exchange goes 49, 50 (the player
 * picks a move), 51 and 52 (slide, then check or capture effect), 70 (end test), 71 (AI thinks on
 * AiThread), 74, 72 and 73 (hand and AI move) and back to 49. Position holds the real squares;
 * board is a display copy synced after animations. Ranked slots and puzzle progress persist
 * through Painter store values.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class XiangqiGame {
    /**
     * Current screen code, which paint, handleKeys and pollThinking each switch on. Codes used
     * here include 2 (result), 3 (ranked tally), 6 (pause), 7 (tools), 8 (intro), 9 (side swap),
     * 10 (bomb), 49 to 52 and 60 to 62 (player turns and hints), 70 to 76 (AI turn and replay) and
     * 90 to 92 (dialogs).
     */
    public int screenId;
    /**
     * Screen left by the last transition. updateScreen uses it to release sprites or show the
     * source square again, and screen 50 uses it to tell a fresh turn (arriving from 49) from a
     * return out of a menu.
     */
    private int prevScreen;
    /**
     * -1 means no transition is waiting. Every request goes through setPendingScreen and the
     * switch only happens when updateScreen runs, so if several requests arrive in one frame only
     * the last one is kept.
     */
    int pendingScreen;
    public ChessScreen host;
    /**
     * When true, drawSelection marks every legal destination of the selected piece.
     */
    public boolean showHints;
    /**
     * Gates the bomb flash and the capture effect; when false, a capture goes straight on to the
     * next screen.
     */
    public boolean animating;
    /**
     * Link used in Bluetooth matches. The only command sent here is 6, when the local player
     * leaves from the pause menu or a result dialog.
     */
    RemoteCommand remote;
    public boolean bluetoothMatch;
    public boolean serverMode;
    /**
     * Read by updateScreen. When false, the next screen change only swaps the ids and skips
     * cleanup and entry actions; after that the flag is true again.
     */
    private boolean transitionReady;
    private boolean paused;
    private int menuIndex;
    private int animTick;
    private boolean replaying;
    /**
     * Packed moves of the puzzle being replayed on screen 76, read by loadMoveList. It is null if
     * loading failed.
     */
    private int[] moveList;
    /**
     * Puzzle start squares, copied by setupPuzzle. The replay rebuilds replayBoard from this array
     * each time it steps back.
     */
    private byte[] startBoard;
    private byte[] replayBoard;
    /**
     * Index of the last move applied to replayBoard, or -1 while it still shows the start
     * position.
     */
    private int replayIndex;
    /**
     * Result-screen fade counters. Alpha is 50 + 10 * step, so five frames reach full opacity
     * before the win frames or the loss wipe begin.
     */
    private int lossFadeStep;
    private int wipeWidth;
    private int winFadeStep;
    private int winFrame;
    private Image selectBar;
    private Image selectGlow;
    /**
     * Alpha of the glow under the current pause item. It climbs by 2 per drawn item up to 100 and
     * restarts at 0 whenever the cursor moves.
     */
    private int selectGlowAlpha;
    /**
     * Frames since the pause menu opened; item i appears once this exceeds 7 + i.
     */
    int fadeStep;
    int rowSpacing;
    int columnOffset;
    private int sliderMax;
    /**
     * One flag per tool, 1 when offered: 0 replay, 1 take back, 2 hint, 3 bomb, 4 side swap, as
     * selectTool maps them. refreshUnlocks fills it according to the game state.
     */
    int[] optionEnabled;
    /**
     * Frames since the tool menu opened. One more tool is revealed per frame, and the count is
     * capped at 100.
     */
    int revealCount;
    private int toolCursor;
    /**
     * Set by a successful bomb; drawBoard then plays a 7-frame flash at the cursor and clears it.
     */
    private boolean flashing;
    /**
     * Shake offsets, which drawBoard cycles for 8 frames once shakeStep is non-zero. squarePixel
     * adds them to every piece.
     */
    private int shakeX;
    private int shakeY;
    private int shakeStep;
    private int flashStep;
    /**
     * Frame counter for the check and capture effects on screens 52 and 73. advanceAfterMove
     * resets it to 0.
     */
    private int phaseTick;
    private int framesPerPhase;
    private int markerFrame;
    private int highlightFrame;
    private int highlightTimer;
    private int glowAlpha;
    private int glowStep;
    /**
     * Drives the cursor marker blink, 6 frames each way. Every cursor key resets it, so the blink
     * restarts after a move.
     */
    private int idleFrames;
    /**
     * Direction of the ranked tally, fixed on entering screen 3, because scoreDelta itself counts
     * down to 0 during the tally.
     */
    private boolean scoreUp;
    private boolean scoreDown;
    private String[] statLabels;
    private String[] rankNamesTopFirst;
    private int pulseFrame;
    private int pulseTimer;
    /**
     * Parallel particle arrays for the side-swap effect. initParticles indexes them as column +
     * row * 20.
     */
    private int[] particleX;
    private int[] particleY;
    private int[] particleFrame;
    private int[] particleSpeed;
    private int[] particleBaseX;
    private int particleFrameCount;
    private int particleImage;
    /**
     * Frame size per particle sheet, with width in the low 16 bits and height above them; for
     * example 15 + (15 << 16) gives 15 x 15 frames. Screen 9 unpacks it that way.
     */
    private int[] particleSizes;
    /**
     * Frame counter shared by the intro (screen 8) and side-swap (screen 9) timelines.
     * initParticles resets it.
     */
    private int particleTick;
    /**
     * Frames per intro phase. The intro runs through 9 phases, so it lasts 36 frames with the
     * value 4.
     */
    private int phaseLength;
    private int skyOffsetY;
    private int dimAlpha;
    private int castleStep;
    private Image currentImage;
    /**
     * Created by startStory on first use and dropped by releaseStory; paintStory reads it without
     * a null check.
     */
    public TextPager storyPager;
    private int scrollX;
    /**
     * Horizontal inset of the 8-slot puzzle strip. Slot i is centred at boardMargin + (2i + 1) *
     * (240 - 2 * boardMargin) / 16, which gives 23 for slot 0 with the value 10.
     */
    private int boardMargin;
    /**
     * Added to 9 to give the number of map levels that the 1 and 3 keys cycle through.
     */
    private int extraLevels;
    /**
     * Static, so every instance shares it. It is only ever reset to 0.
     */
    private static int scrollStep = 0;
    /**
     * Page of eight puzzles shown on the strip. Every cursor step keeps it equal to puzzleIndex /
     * 8.
     */
    private int pageIndex;
    /**
     * Puzzle source: 0 city puzzles, 1 book puzzles, 2 the special puzzle. It selects the FEN
     * list, the recordSolved call and the list screen that play returns to.
     */
    private int gameMode;
    private int textScroll;
    private int cursorPulse;
    private int cursorPeriod;
    /**
     * Banner state for screens 4 and 5: 0 sliding in, 1 holding for 20 frames, 2 sliding out.
     */
    private int slideState;
    private int slideCounter;
    /**
     * Set when the last move or bomb removed a piece. Screens 52 and 73 then play the capture
     * effect instead of moving on at once.
     */
    private boolean pieceCaptured;
    /**
     * True on hint screens 60 and 61, where boardFlipped is toggled so that the AI searches for
     * the player. squareCoords and squarePixel reverse their flip test so the view does not turn.
     * updateScreen clears the flag on every transition.
     */
    private boolean mirrored;
    /**
     * False while a move animates. The position already holds the move but board does not, so
     * drawPieces hides the piece at moveFrom to avoid drawing it twice.
     */
    private boolean showSourceSquare;
    private boolean gameOver;
    private boolean justMoved;
    /**
     * True when takeBack has a snapshot to restore. It is set after the AI answers a real player
     * move, or after a bomb, and takeBack clears it, so only one step can be undone.
     */
    private boolean canRestore;
    /**
     * Cleared by a bomb and set again when the player's move reaches screen 70 or is taken back,
     * so two bombs in a row are refused.
     */
    private boolean bombReady;
    /**
     * Set by a player move or a hint move. checkGameEnd enables undo only while it is set, so an
     * AI opening move alone gives nothing to take back.
     */
    private boolean hasMoved;
    private boolean scrolling;
    /**
     * When false the player has side 0 and squares are drawn as they are; when true the player has
     * the other side and squares pass through Position.flipSquare. startTurn and syncSide decide
     * whose move it is from this flag.
     */
    private boolean boardFlipped;
    private boolean isNewGame;
    /**
     * Pixel the hand animation travels to, which is the source square of aiMove.
     */
    private int targetX;
    private int targetY;
    /**
     * -1 while the cursor is still. While drawSelection slides it 8 px a frame for 4 frames, 0
     * means right, 1 down, 2 left and 3 up.
     */
    private int moveDirection;
    private int pendingAction;
    /**
     * Thinking-spinner frame 0..3 on screens 61 and 71.
     */
    private int spinFrame;
    /**
     * Vertical jolt of ±4 px added to the board, portraits and pieces during the check effect.
     */
    private int drawYOffset;
    private int pointerFrame;
    /**
     * Cursor marker pixel. updateCursorPosition usually snaps it to a cell, and drawSelection
     * moves it 8 px a frame during a slide.
     */
    private int cursorX;
    private int cursorY;
    private int slideTicks;
    /**
     * Pixel ends of the animated move, set by handleMove from squarePixel.
     */
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    /**
     * moveSteps is the number of frames a move or hand animation takes to reach its target (at
     * least 1); stepIndex is the frame reached so far.
     */
    private int moveSteps;
    private int stepIndex;
    /**
     * Cursor cell in screen orientation, file 0..8 and rank 0..9. It becomes a square through
     * squareAt(file + 3, rank + 3) and is flipped when boardFlipped is set.
     */
    private int cursorFile;
    private int cursorRank;
    /**
     * Square of the picked piece. 0 or -1 means none, since every test is "> 0".
     */
    private int selectedSquare;
    /**
     * Move being shown: the search result on AI and hint screens, or the player's own move after
     * selectSquare. Position.moveSource and moveDest split it into squares.
     */
    private int aiMove;
    /**
     * -1 while play goes on. 0 and 2 are player wins (mate, repetition), 1 and 3 losses, 4 a
     * repetition draw and 5 the move limit. paint, updateScreen and finishGame branch on these
     * pairs.
     */
    private byte outcome;
    private int moveFrom;
    private int moveTo;
    /**
     * Pixel size of a board cell, chosen by newGame from the screen size (26 for 240 x 320).
     */
    int cellSize;
    private int screenWidth;
    private int screenHeight;
    /**
     * Left edge of the board image, which centres it: (screenWidth - image width) / 2.
     */
    int boardLeft;
    private int introX;
    private int slideY;
    /**
     * Ranked tally phase on screen 3: up to 10 is the count-in, 10 moves points, 12 is the
     * rank-up, 13 the rank-down and 14 done. drawPieces also cycles it to blink the move
     * highlight.
     */
    private int animPhase;
    private int animIndex;
    private int animSpeed;
    /**
     * Map scroll offsets. drawMap moves them toward bgTargetX and bgTargetY and keeps them between
     * -(map size - screen size) and 0.
     */
    int bgOffsetX;
    int bgOffsetY;
    private int bgTargetX;
    private int bgTargetY;
    /**
     * Map cell being scrolled to. drawMap sets its levelStatus to 1 when the scroll ends; -1 means
     * none.
     */
    private int focusedCell;
    /**
     * Index into Position.startFens; the value 4 means the handicap board built in newGame.
     */
    private int startLayout;
    private int scoreDelta;
    private int listScroll;
    private int listRows;
    private int listVisible;
    private int listColumns;
    private int menuCursor;
    /**
     * Ranked slot 0..3. It selects the 256-byte slice of savedBoards, the per-slot move counters
     * and the slot's orientation.
     */
    private int slotIndex;
    /**
     * Map level. 0 is the book shelf and 1..9 are cities; level L is unlocked by cityUnlocked[L -
     * 1], and its puzzles start at (L - 1) * 110 in the progress arrays.
     */
    private int levelIndex;
    private int unusedCounter;
    /**
     * Puzzle within the current city, 0..79 on the strip.
     */
    private int puzzleIndex;
    /**
     * Book puzzle 0..98, kept as entry listCursor + 10 of the book's block.
     */
    private int listCursor;
    /**
     * Shelf slot 0..9. Slot 0 opens the bonus book list, and slot n opens the puzzles of book n -
     * 1 once unlockedBooks[n - 1] is set.
     */
    private int bookIndex;
    /**
     * Fourteen flags: 0..9 follow the cities, and 10..13 are bonus books granted when books 0, 3,
     * 6 and 9 are completed.
     */
    private boolean[] unlockedBooks;
    /**
     * Ten blocks of 110 entries, one per city or book, followed by entries from 1100 for the
     * special puzzle. saveProgress stores each entry together with puzzleOpened as bit 1 and bit
     * 0.
     */
    private boolean[] solvedPuzzles;
    private boolean[] puzzleOpened;
    boolean[] cityUnlocked;
    /**
     * Book index whose first 16 puzzles were just cleared, or 65535 for none. startStory and
     * drawMap use it to pick the story segment.
     */
    public static int lastCompleted = 65535;
    public static int bestCompleted = 65535;
    /**
     * Display copy of position.squares: 256 cells, 16 per row. It lags behind during move
     * animations and the intro reveal.
     */
    private byte[] board;
    /**
     * Status per map cell: 99 locked, 100 open, and 1 once the map has scrolled to it.
     */
    private int[] levelStatus;
    /**
     * lastBoard is the position after the most recent AI move or bomb, and undoBoard the one
     * before it. takeBack restores undoBoard.
     */
    private byte[] undoBoard;
    private byte[] lastBoard;
    /**
     * Ends of the last AI or replay move, packed by squareCoords as rank + (file << 16), or -1 for
     * none. drawPieces draws a line between them.
     */
    private int highlightFrom;
    private int highlightTo;
    private Position position;
    private Searcher searcher;
    /**
     * Search limit in milliseconds. searchBestMove checks it only after each completed depth.
     */
    public static int thinkTime = 500;
    /**
     * Four 256-byte ranked boards, slot n starting at n << 8. checkGameEnd writes them after each
     * AI move, and saveRanked persists them.
     */
    private byte[] savedBoards;
    private int score;
    /**
     * Index into RANK_NAMES and RANK_SCORES, 0..12.
     */
    private int rankIndex;
    public int styleIndex;
    /**
     * Difficulty 0..3, used to index thinkTimes. In ranked play it equals slotIndex, so it also
     * indexes the per-slot counters that drawBoard shows.
     */
    public int opponentLevel;
    /**
     * Per-slot orientation for ranked games, copied into boardFlipped by setupRankedGame.
     */
    private boolean[] flipSides;
    /**
     * Per-slot move counters shown in ranked play; free and puzzle play use playerMoves and
     * computerMoves instead.
     */
    private int[] playerMoveCounts;
    private int[] computerMoveCounts;
    private int computerMoves;
    private int playerMoves;
    /**
     * Per-slot flag telling that savedBoards holds a game to resume.
     */
    private boolean[] slotHasSave;
    private static final String[] RANK_NAMES = {"\u4e5d\u7ea7\u68cb\u58eb", "\u516b\u7ea7\u68cb\u58eb",
            "\u4e03\u7ea7\u68cb\u58eb", "\u516d\u7ea7\u68cb\u58eb", "\u4e94\u7ea7\u68cb\u58eb",
            "\u56db\u7ea7\u68cb\u58eb", "\u4e09\u7ea7\u68cb\u58eb", "\u4e8c\u7ea7\u68cb\u58eb",
            "\u4e00\u7ea7\u68cb\u58eb", "\u4e09\u7ea7\u5927\u5e08", "\u4e8c\u7ea7\u5927\u5e08",
            "\u4e00\u7ea7\u5927\u5e08", "\u7279\u7ea7\u5927\u5e08"};
    /**
     * Score at which each rank starts; rank i is held from RANK_SCORES[i]. A new profile starts at
     * 1400, which is rank 4.
     */
    private static final int[] RANK_SCORES = {0, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 2000, 2200, 2400,
            2600};
    /**
     * Names of the four bonus books, shown by paintBookList once unlocked.
     */
    private static final String[] TITLES;
    private static final int[] cityCellOffsets;
    static int[] cellOffsets;
    /**
     * First frames of the three spark groups in the rank-down effect.
     */
    private static final int[] animStarts;
    /**
     * Spark positions for the rank-down effect, four per group, with x in the low 16 bits and y
     * above.
     */
    private static final int[] fireOffsets;
    /**
     * Five frames of the rank-up effect. Each entry packs a 3-bit sprite column, a 13-bit x
     * starting at bit 3 and a y from bit 16.
     */
    private static final int[][] frameCells;
    /**
     * Maps a level index to its map cell and to its row in the city sheets.
     */
    static final int[] puzzleOrder;
    /**
     * Maps a city to its entry in placeNames for the unlock messages.
     */
    private static final int[] bookOrder;
    static final String[] placeNames;
    /**
     * Opponent portrait per puzzle level or book; entry 10 is used for the special puzzle.
     */
    private static final int[] portraitIds;
    /**
     * Think time in milliseconds for opponent levels 0..3; puzzles use entry 3.
     */
    public static final int[] thinkTimes;
    /**
     * Number of player turns begun since newGame. The one-time hints fire on turns 1, 3, 5 and 7.
     */
    private static int tutorialStep;
    /**
     * One entry per hint, set to 1 once shown. The same flag is also written to the store, so each
     * hint appears only once.
     */
    public static int[] tutorialShown;

    static {
        TITLES = new String[]{"\u795e\u5c40\u6b8b\u9875 1", "\u795e\u5c40\u6b8b\u9875 2",
                "\u795e\u5c40\u6b8b\u9875 3", "\u795e\u5c40\u6b8b\u9875 4"};
        cityCellOffsets = new int[]{12124196, 8519749, 7667874, 9765091, 13303938, 7798797, 3670179, 4522057, 4915419,
                15794232};
        // cellOffsets shares the cityCellOffsets array and is not a copy. Each entry packs a map x
        // in the low 16 bits and a map y in the high bits, and focusMap and drawMap read it that way.
        cellOffsets = cityCellOffsets;
        animStarts = new int[]{0, 2, 4};
        fireOffsets = new int[]{7143517, 7012461, 7602275, 7340143, 7274591, 7471215, 7733341, 7929961, 7798877,
                7602286, 7995503, 8257635};
        frameCells = new int[][]{{7996256, 7865144, 7537513, 7537465, 7668458, 8389394, 7078747, 7275243, 7340955},
                {8192736, 8323976, 8717232, 6947593, 7537433, 7406457, 7472114, 7865154, 8127298, 8717058, 7078843,
                        7865195},
                {6750936, 6882208, 8848176, 8323705, 7799593, 8717249, 6882090, 8061874, 8192738, 7340923, 7603171,
                        7602859},
                {6161017, 6423553, 9175801, 6030146, 7078730, 7668602, 7930650, 7341051, 8127443, 8520483, 8061603},
                {6292082, 6161378, 7471658, 8782674, 7472139, 9241563, 9110179, 6947571}};
        puzzleOrder = new int[]{9, 0, 4, 3, 2, 1, 5, 7, 6, 8};
        bookOrder = new int[]{0, 1, 5, 4, 3, 2, 6, 8, 7, 9};
        placeNames = new String[]{"\u85cf\u7ecf\u9601", "\u5e7d\u5dde", "\u8346\u5dde", "\u8c6b\u5dde",
                "\u9752\u5dde", "\u5156\u5dde", "\u96cd\u5dde", "\u626c\u5dde", "\u5180\u5dde", "\u5e76\u5dde"};
        portraitIds = new int[]{11, 2, 6, 12, 8, 3, 10, 9, 0, 7, 3, 11};
        thinkTimes = new int[]{100, 200, 300, 300};
        tutorialStep = 0;
    }

    /**
     * Sets the defaults. cellSize and boardLeft stay 0 until newGame sizes the board, and
     * handleMove and animatePieceOff divide by cellSize, so newGame must run before any move is
     * animated.
     */
    public XiangqiGame(ChessScreen host) {
        this.prevScreen = -1;
        this.pendingScreen = -1;
        this.showHints = true;
        this.animating = true;
        this.remote = new RemoteCommand(this);
        this.transitionReady = true;
        this.paused = false;
        new StringItem("\u7ed3\u679c:", "");
        this.startBoard = new byte[256];
        this.replayBoard = new byte[256];
        this.selectGlowAlpha = 0;
        this.rowSpacing = 25;
        this.columnOffset = 15;
        this.sliderMax = 100;
        this.optionEnabled = new int[5];
        this.phaseTick = 0;
        this.framesPerPhase = 3;
        this.glowAlpha = 20;
        this.glowStep = 20;
        this.scoreUp = false;
        this.scoreDown = false;
        this.statLabels = new String[]{"\u672c\u5c40\u79ef\u5206", "\u5f53\u524d\u79ef\u5206",
                "\u5f53\u524d\u6bb5\u4f4d", "\u5347\u7ea7\u8fd8\u9700"};
        this.rankNamesTopFirst = new String[]{"\u7279\u7ea7\u5927\u5e08", "\u4e00\u7ea7\u5927\u5e08",
                "\u4e8c\u7ea7\u5927\u5e08", "\u4e09\u7ea7\u5927\u5e08", "\u4e00\u7ea7\u68cb\u58eb",
                "\u4e8c\u7ea7\u68cb\u58eb", "\u4e09\u7ea7\u68cb\u58eb", "\u56db\u7ea7\u68cb\u58eb",
                "\u4e94\u7ea7\u68cb\u58eb", "\u516d\u7ea7\u68cb\u58eb", "\u4e03\u7ea7\u68cb\u58eb",
                "\u516b\u7ea7\u68cb\u58eb", "\u4e5d\u7ea7\u68cb\u58eb"};
        this.particleFrameCount = 4;
        this.particleImage = 0;
        this.particleSizes = new int[]{983055, 1048593, 1048593, 327685};
        this.particleTick = 0;
        this.phaseLength = 4;
        this.skyOffsetY = 50;
        this.dimAlpha = 50;
        this.castleStep = 0;
        this.storyPager = null;
        this.scrollX = 0;
        this.boardMargin = 10;
        this.extraLevels = 1;
        this.pageIndex = 0;
        this.gameMode = 0;
        this.textScroll = 0;
        this.cursorPeriod = 2;
        this.pieceCaptured = false;
        this.mirrored = false;
        this.showSourceSquare = true;
        this.gameOver = false;
        this.justMoved = false;
        this.canRestore = false;
        this.bombReady = true;
        this.hasMoved = false;
        this.scrolling = false;
        this.boardFlipped = false;
        this.isNewGame = true;
        this.targetX = 0;
        this.targetY = 0;
        this.moveDirection = -1;
        this.pendingAction = 0;
        this.spinFrame = 0;
        this.drawYOffset = 0;
        this.pointerFrame = 0;
        this.slideTicks = 0;
        this.stepIndex = 0;
        this.outcome = -1;
        this.moveFrom = 0;
        this.moveTo = 0;
        this.introX = 0;
        this.slideY = -20;
        this.animPhase = 0;
        this.animIndex = 0;
        this.animSpeed = 2;
        this.bgOffsetX = 0;
        this.bgOffsetY = 0;
        this.bgTargetX = 0;
        this.bgTargetY = 0;
        this.focusedCell = -1;
        this.startLayout = 0;
        this.scoreDelta = 0;
        this.listScroll = 0;
        this.listRows = 0;
        this.listVisible = 7;
        this.listColumns = 5;
        this.menuCursor = 0;
        this.slotIndex = 0;
        this.levelIndex = 1;
        this.unusedCounter = 0;
        this.puzzleIndex = 0;
        this.listCursor = 0;
        this.bookIndex = 0;
        this.board = new byte[256];
        this.levelStatus = new int[10];
        this.undoBoard = new byte[256];
        this.lastBoard = new byte[256];
        this.position = new Position();
        this.searcher = new Searcher(this.position, 12);
        this.savedBoards = new byte[1024];
        this.score = 1400;
        this.rankIndex = 4;
        this.styleIndex = 0;
        this.opponentLevel = 0;
        this.flipSides = new boolean[4];
        this.playerMoveCounts = new int[4];
        this.computerMoveCounts = new int[4];
        this.slotHasSave = new boolean[4];
        lastCompleted = 65535;
        bestCompleted = 65535;
        this.host = host;
    }

    /**
     * Copies all 256 squares from the position to the display board. It runs when a move animation
     * ends, on the result screen and at the start of a turn.
     */
    private void syncBoard() {
        for (int n = 0; n < 256; ++n) {
            this.board[n] = this.position.squares[n];
        }
    }

    /**
     * Copies one 16-square row, row n + 3 of the 256-cell array (n = 0 gives squares 48..63), so
     * the intro and side-swap effects can uncover the board two ranks at a time.
     */
    private void syncRank(final int n) {
        for (int i = 0; i < 16; ++i) {
            this.board[(n + 3 << 4) + i] = this.position.squares[(n + 3 << 4) + i];
        }
    }

    /**
     * Applies the transition requested through pendingScreen. The leaving screen is cleaned up
     * first, then mirrored is cleared and the new screen's entry actions run. Some entry actions
     * queue another screen at once (49 to 50, 60 to 61, 70 to 2 or 71), which the next call
     * applies.
     */
    public final void updateScreen() {
        if (this.pendingScreen < 0) {
            return;
        }
        this.prevScreen = this.screenId;
        this.screenId = this.pendingScreen;
        this.pendingScreen = -1;
        // A transition requested with ready set to false skips cleanup and entry actions once;
        // only startStory asks for that here.
        if (!this.transitionReady) {
            this.transitionReady = true;
            return;
        }
        this.slideState = 0;
        this.slideCounter = 0;
        // Leaving the tally, pause, tools or intro frees their sprites. Leaving a move animation
        // shows the moving piece's source square again.
        switch (this.prevScreen) {
            case 3:
            case 6:
            case 7:
            case 8:
                ChessScreen.releaseSprites();
                break;
            case 51:
            case 62:
            case 72:
                this.showSourceSquare = true;
                break;
            default:
                break;
        }
        this.mirrored = false;
        switch (this.screenId) {
            case 2:
                // The result screen shows the final position, so the display copy first catches up
                // with any move still pending.
                this.syncBoard();
                switch (this.outcome) {
                    case 0:
                    case 2:
                        Painter.setMusic(ChessScreen.soundWin, false);
                        break;
                    case 1:
                    case 3:
                        Painter.setMusic(ChessScreen.soundLose, false);
                        this.slideY = -20;
                        break;
                    default:
                        break;
                }
                this.winFadeStep = 0;
                this.winFrame = 0;
                this.lossFadeStep = 0;
                this.wipeWidth = 0;
                return;
            case 3:
                this.animPhase = 0;
                ChessScreen.releaseSprites();
                // The tally direction is fixed here, because scoreDelta then counts toward 0 while
                // points move into score.
                this.scoreUp = this.scoreDelta > 0;
                this.scoreDown = this.scoreDelta < 0;
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                this.fadeStep = 0;
                ChessScreen.releaseSprites();
                return;
            case 7:
                this.revealCount = 0;
                // The tool cursor starts on replay when that tool is enabled, otherwise on take
                // back.
                if (this.optionEnabled[0] == 1) {
                    this.toolCursor = 0;
                    return;
                }
                this.toolCursor = 1;
                break;
            case 8:
                ChessScreen.releaseSprites();
                Painter.setMusic(ChessScreen.soundStart, false);
                this.initParticles(20, 0);
                return;
            case 9: {
                // Swapping toggles the orientation, records it for the slot indexed by
                // opponentLevel, swaps the two move counters and blanks the display board. Screen
                // 9 uncovers the board again and then hands the turn to screen 70, so the AI plays
                // the side that was the player's.
                this.boardFlipped = !this.boardFlipped;
                this.flipSides[this.opponentLevel] = !this.flipSides[this.opponentLevel];
                final int moves = this.computerMoves;
                this.computerMoves = this.playerMoves;
                this.playerMoves = moves;
                this.hasMoved = false;
                this.canRestore = false;
                this.initParticles(20, 0);
                this.clearBoard();
                this.highlightFrom = -1;
                this.highlightTo = -1;
                return;
            }
            case 10:
                // A bomb is refused while bombReady is false: the message is shown and play
                // returns to 50.
                if (!this.bombReady) {
                    this.host.showMessage("\u4e0d\u80fd\u8fde\u7eed\u70b8\u5b50", 15);
                    this.setPendingScreen(50, true);
                }
                this.selectedSquare = -1;
                return;
            case 49:
                this.setPendingScreen(50, true);
                return;
            case 50:
                this.pieceCaptured = false;
                this.selectedSquare = 0;
                // Only a fresh turn arriving from screen 49 counts toward tutorialStep; going back
                // to 50 out of a menu does not.
                if (this.prevScreen == 49) {
                    if (!this.bluetoothMatch) {
                        // one-time hints shown on the first turns of a game
                        switch (tutorialStep) {
                            case 0:
                                break;
                            case 1:
                                // Puzzle play (playMode 2) skips the first hint.
                                if (tutorialShown[0] == 0 && ChessScreen.playMode != 2) {
                                    this.host.showMessage(
                                            "\u63093\u53ef\u4f7f\u7528\u7535\u8111\u8350\u5b50", -1);
                                    tutorialShown[0] = 1;
                                    // The same flag is written to the store at index 0, so the
                                    // hint stays shown across sessions.
                                    Painter.saveValue(1, 35329, 0);
                                    Painter.flushStore();
                                }
                                break;
                            case 3:
                                if (tutorialShown[1] == 0) {
                                    this.host.showMessage("\u63091\u952e\u53ef\u6094\u68cb\u54e6", -1);
                                    tutorialShown[1] = 1;
                                    Painter.saveValue(1, 35329, 1);
                                    Painter.flushStore();
                                }
                                break;
                            case 5:
                                if (tutorialShown[2] == 0) {
                                    this.host.showMessage(
                                            "\u6e38\u620f\u8bbe\u7f6e\u4e2d\u4e09\u79cd\u4e3b\u9898\u968f\u4f60\u6362",
                                            -1);
                                    tutorialShown[2] = 1;
                                    Painter.saveValue(1, 35329, 2);
                                    Painter.flushStore();
                                }
                                break;
                            case 7:
                                if (tutorialShown[3] == 0) {
                                    this.host.showMessage("\u66f4\u591a\u529f\u80fd\u8bf7\u6309\u53f3\u8f6f\u952e",
                                            -1);
                                    tutorialShown[3] = 1;
                                    Painter.saveValue(1, 35329, 3);
                                    Painter.flushStore();
                                }
                                break;
                            default:
                                break;
                        }
                        tutorialStep++;
                    }
                    return;
                }
                break;
            case 51:
                // The player's move chosen on 50 starts its slide animation.
                this.handleMove(0);
                return;
            case 52:
                this.advanceAfterMove(0);
                return;
            case 60:
                this.mirrored = true;
                this.boardFlipped = !this.boardFlipped;
                this.setPendingScreen(61, true);
                return;
            case 61:
                this.pieceCaptured = false;
                this.mirrored = true;
                this.spinFrame = 0;
                // AiThread.begin(1) starts the hint search. pollThinking plays the answer once
                // AiThread.isDone reports true.
                AiThread.begin(1);
                return;
            case 62:
                this.hasMoved = true;
                this.handleMove(0);
                return;
            case 70: {
                this.bombReady = true;
                // Scans the display board for the two king codes, 8 and 16, and counts how many
                // are present.
                int redKing = 0;
                int blackKing = 0;
                int kings = 0;
                for (int i = 0; i < this.board.length; ++i) {
                    if (this.board[i] == 8) {
                        ++kings;
                        redKing = 1;
                    }
                    if (this.board[i] == 16) {
                        ++kings;
                        blackKing = 1;
                    }
                }
                // a missing king ends the game at once
                if (kings < 2) {
                    // Unflipped, the player owns king 8, so a surviving 16 means outcome 1 (loss)
                    // and otherwise 0. When the board is flipped, the roles swap.
                    if (!this.boardFlipped) {
                        this.outcome = (byte) (blackKing == 1 ? 1 : 0);
                    } else {
                        this.outcome = (byte) (redKing == 1 ? 1 : 0);
                    }
                    this.setPendingScreen(2, true);
                    return;
                }
                // checkGameEnd(-1) tests mate, repetition and the move limit after the player's
                // move, without touching the undo snapshots.
                if (this.checkGameEnd(-1)) {
                    this.setPendingScreen(2, true);
                    return;
                }
                this.setPendingScreen(71, true);
                return;
            }
            case 71:
                this.pieceCaptured = false;
                this.spinFrame = 0;
                AiThread.begin(1);
                return;
            case 72:
                this.handleMove(1);
                return;
            case 73:
                this.advanceAfterMove(1);
                return;
            case 74:
                this.animatePieceOff(1);
                return;
            case 75:
                // The orientation that was toggled on screen 60 for the hint search is restored
                // before the player's hand animation starts.
                this.boardFlipped = !this.boardFlipped;
                this.animatePieceOff(0);
                return;
            case 76:
                // The replay starts from the puzzle's stored start position, with no move applied.
                System.arraycopy(this.startBoard, 0, this.replayBoard, 0, 256);
                this.highlightFrom = -1;
                this.highlightTo = -1;
                this.replaying = false;
                this.replayIndex = -1;
                this.moveList = this.loadMoveList(this.puzzleIndex);
                return;
            case 90:
                this.host.showDialog("\u518d\u6765\u4e00\u5c40\uff1f", true);
                return;
            case 91:
                this.host.showDialog("\u662f\u5426\u91cd\u8bd5\uff1f", true);
                return;
            case 92:
                this.host.showConfirm("\u60a8\u53ef\u4ee5\u4f7f\u7528\u5929\u4e66\u67e5\u770b\u89e3\u6cd5", -1);
                return;
            default:
                break;
        }
    }

    /**
     * Prepares the hand that reaches for the source square of aiMove. Side 1 starts it above the
     * board at (120, -10) and side 0 below it at (120, 330). moveSteps is the longer axis distance
     * in whole cells, at least 1; for example a target at y 160 reached from y -10 with cellSize
     * 26 gives 170 / 26 = 6 steps.
     */
    private void animatePieceOff(int side) {
        int startX = 0;
        int startY = 0;
        switch (side) {
            case 0:
                startX = 120;
                startY = 330;
                break;
            case 1:
                startX = 120;
                startY = -10;
                break;
            default:
                break;
        }
        this.moveFrom = Position.moveSource(this.aiMove);
        int pixel = this.squarePixel(this.moveFrom);
        this.targetX = pixel & 0xffff;
        this.targetY = pixel >> 16;
        this.moveSteps = Math.max(Math.abs(this.targetX - startX) / this.cellSize,
                Math.abs(this.targetY - startY) / this.cellSize);
        if (this.moveSteps < 1) {
            this.moveSteps = 1;
        }
        this.stepIndex = 0;
    }

    /**
     * Chooses what follows a finished move. A check or a capture plays its sound and starts a
     * short shake, and paint for screen 52 or 73 then runs the effect and moves on. Otherwise the
     * next screen is queued at once: 70 after the player's move (side 0) and 49 after the AI's
     * (side 1).
     */
    private void advanceAfterMove(int side) {
        int next = side == 1 ? 49 : 70;
        if (this.position.isChecking()) {
            this.playImpactSound(side, 0);
            this.shakeStep = 1;
        } else if (this.pieceCaptured) {
            this.playImpactSound(side, 1);
            this.shakeStep = 1;
        } else {
            this.setPendingScreen(next, true);
        }
        // The effect timelines on 52 and 73 count from this reset.
        this.phaseTick = 0;
    }

    /**
     * kind 0 plays the check sound and any other value the capture sound; side is not read.
     */
    private void playImpactSound(int side, int kind) {
        Painter.setMusic(kind == 0 ? ChessScreen.soundCheck : ChessScreen.soundCapture, false);
    }

    /**
     * Sets up the slide of aiMove: it counts the move, hides the source square and computes the
     * pixel ends and the step count. With aiMove 0 only showSourceSquare changes.
     */
    private void handleMove(int side) {
        this.showSourceSquare = false;
        // In ranked play the per-slot counters grow; otherwise the shared playerMoves and
        // computerMoves fields grow. drawBoard shows the matching counter.
        if (this.aiMove > 0) {
            if (side == 0) {
                if (ChessScreen.playMode == 1) {
                    this.playerMoveCounts[this.slotIndex]++;
                } else {
                    this.playerMoves++;
                }
            } else if (side == 1) {
                if (ChessScreen.playMode == 1) {
                    this.computerMoveCounts[this.slotIndex]++;
                } else {
                    this.computerMoves++;
                }
            }
            this.moveFrom = Position.moveSource(this.aiMove);
            this.moveTo = Position.moveDest(this.aiMove);
            int from = this.squareCoords(this.moveFrom);
            int to = this.squareCoords(this.moveTo);
            // Only the AI's move becomes the highlighted last move; the player's own move is not
            // marked.
            if (side == 1) {
                this.highlightFrom = from;
                this.highlightTo = to;
            }
            int fromPixel = this.squarePixel(this.moveFrom);
            this.fromX = fromPixel & 0xffff;
            this.fromY = fromPixel >> 16;
            int toPixel = this.squarePixel(this.moveTo);
            this.toX = toPixel & 0xffff;
            this.toY = toPixel >> 16;
            // For example, a rook moving 4 files with cellSize 26 covers 104 px, giving 4 steps.
            // drawMoveAnimation then spends 4 frames sliding and 8 more settling.
            this.moveSteps = Math.max(Math.abs(this.toX - this.fromX) / this.cellSize,
                    Math.abs(this.toY - this.fromY) / this.cellSize);
            if (this.moveSteps < 1) {
                this.moveSteps = 1;
            }
            this.stepIndex = 0;
        }
    }

    /**
     * Public entry that lets other classes queue a screen together with its entry actions.
     */
    public final void requestScreen(int screen) {
        this.setPendingScreen(screen, true);
    }

    private void setPendingScreen(int screen, boolean ready) {
        this.transitionReady = ready;
        this.pendingScreen = screen;
    }

    /**
     * Decides what follows a result. Free play asks whether to play again (90). Ranked play
     * computes the score change and shows the tally (3). A puzzle win is recorded and play returns
     * to the puzzle's list, while a loss or draw offers the hint prompt (92).
     */
    private void finishGame() {
        switch (ChessScreen.playMode) {
            case 0:
                this.setPendingScreen(90, true);
                return;
            case 1: {
                int levelFactor = 10;
                switch (this.opponentLevel) {
                    case 0:
                        levelFactor = 10;
                        break;
                    case 1:
                        levelFactor = 11;
                        break;
                    case 2:
                        levelFactor = 14;
                        break;
                    case 3:
                        levelFactor = 16;
                        break;
                    default:
                        break;
                }
                int resultFactor = 0;
                switch (this.outcome) {
                    case 0:
                    case 2:
                        resultFactor = 10;
                        break;
                    case 1:
                    case 3:
                        resultFactor = -10;
                        break;
                    case 4:
                    case 5:
                        resultFactor = 5;
                        break;
                    default:
                        break;
                }
                int base;
                // Higher scores earn and lose fewer points per game: 32 below 2000, down to 8 from
                // 2800.
                if (this.score < 2000) {
                    base = 32;
                } else if (this.score < 2400) {
                    base = 24;
                } else if (this.score < 2800) {
                    base = 16;
                } else {
                    base = 8;
                }
                // For example, score 1400 gives base 32, and beating level 2 (factor 14) yields 32
                // * 14 * 10 / 100 = 44; a loss gives -44 and a draw 22. Integer division truncates
                // toward zero, so -4480 / 100 is -44.
                this.scoreDelta = base * levelFactor * resultFactor / 100;
                this.setPendingScreen(3, true);
                return;
            }
            case 2:
                // For puzzles, outcomes 0 and 2 are wins; 1, 3, 4 and 5 lead to the hint prompt.
                switch (this.outcome) {
                    case 0:
                    case 2:
                        switch (this.gameMode) {
                            case 0:
                                // City puzzles use block levelIndex - 1 at the strip index. Book
                                // puzzles add 10 to the list cursor, matching the numbering in
                                // paintBookPuzzles.
                                this.recordSolved(0, this.levelIndex - 1, this.puzzleIndex);
                                break;
                            case 1:
                                this.recordSolved(0, this.bookIndex - 1, this.listCursor + 10);
                                break;
                            case 2:
                                this.recordSolved(1, -1, 0);
                                break;
                            default:
                                break;
                        }
                        switch (this.gameMode) {
                            case 0:
                                ChessScreen.switchScreen(12, false);
                                Painter.playClip(ChessScreen.soundAction);
                                return;
                            case 1:
                                ChessScreen.switchScreen(15, false);
                                return;
                            case 2:
                                ChessScreen.switchScreen(14, false);
                                return;
                            default:
                                return;
                        }
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                        this.setPendingScreen(92, true);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Per-frame key handling for the result (2), ranked tally (3) and player-turn (50) screens;
     * every other screen reads its keys inside paint.
     */
    public final void handleKeys() {
        switch (this.screenId) {
            case 2:
                switch (Painter.lastKey) {
                    case -5:
                    case 53:
                    case 36866:
                        ChessScreen.playSound("press");
                        this.host.hideMessage();
                        this.finishGame();
                        // Consumed, so the lines that finishing a city starts do not skip their first.
                        Painter.lastKey = Painter.NO_KEY;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (Painter.lastKey) {
                    case -6:
                    case -5:
                    case 53:
                        // The tally must finish (scoreDelta back at 0) before the key is taken.
                        // The slot's save is wiped and the store is written twice: first with
                        // flipSides false, then with the opposite of boardFlipped. Memory ends
                        // with the current orientation while the store keeps the opposite one, and
                        // setupRankedGame reads the store through loadRanked, so the next game in
                        // this slot starts with the sides swapped.
                        if (this.scoreDelta == 0) {
                            int slot = this.slotIndex;
                            for (int i = slot << 8; i < (slot << 8) + 256; i++) {
                                this.savedBoards[i] = 0;
                            }
                            this.computerMoveCounts[this.slotIndex] = 0;
                            this.playerMoveCounts[this.slotIndex] = 0;
                            this.slotHasSave[this.slotIndex] = false;
                            this.flipSides[this.slotIndex] = false;
                            this.saveRanked();
                            this.boardFlipped = !this.boardFlipped;
                            this.flipSides[this.slotIndex] = this.boardFlipped;
                            this.saveRanked();
                            this.boardFlipped = !this.boardFlipped;
                            this.flipSides[this.slotIndex] = this.boardFlipped;
                            ChessScreen.switchTo(10);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 50:
                // Any real key press first dismisses an open message and is then consumed.
                if (Painter.lastKey != Painter.NO_KEY && this.host.messageSticky) {
                    this.host.hideMessage();
                    return;
                }
                switch (Painter.lastKey) {
                    case -7:
                        ChessScreen.playSound("press");
                        // Disabled in a Bluetooth match.
                        if (this.bluetoothMatch) {
                            return;
                        }
                        this.setPendingScreen(7, true);
                        break;
                    case -6:
                        ChessScreen.playSound("press");
                        this.setPendingScreen(6, true);
                        break;
                    case -5:
                    case 53:
                        ChessScreen.playSound("press");
                        this.selectSquare();
                        break;
                    // Key '1' (MIDP code 49) takes back when the undo tool is enabled and a
                    // snapshot exists; otherwise a warning and the alarm play.
                    case 49:
                        if (this.optionEnabled[1] != 0 && (ChessScreen.playMode == 0 || ChessScreen.playMode == 2
                                || ChessScreen.playMode == 1)) {
                            if (this.canRestore) {
                                this.takeBack();
                                this.setPendingScreen(50, true);
                                Painter.setMusic(ChessScreen.soundUndo, false);
                                break;
                            }
                            this.host.showMessage("\u73b0\u5728\u4e0d\u80fd\u6094\u68cb\uff01", 10);
                            Painter.setMusic(ChessScreen.soundAlarm, false);
                        }
                        break;
                    // Key '3' asks for a hint, which starts on screen 60.
                    case 51:
                        if (this.optionEnabled[2] != 0 && (ChessScreen.playMode == 0 || ChessScreen.playMode == 2
                                || ChessScreen.playMode == 1)) {
                            this.setPendingScreen(60, true);
                        }
                        break;
                    // Key '7' enters bomb mode; the entry actions of screen 10 send play back when
                    // bombReady is false.
                    case 55:
                        if (this.optionEnabled[3] != 0) {
                            this.setPendingScreen(10, true);
                            if (this.bombReady) {
                                this.host.showMessage(
                                        "\u8bf7\u9009\u62e9\u8981\u70b8\u6389\u7684\u68cb\u5b50\uff01", 15);
                            }
                        }
                        break;
                    // Key '9' swaps sides through screen 9.
                    case 57:
                        if (this.optionEnabled[4] != 0) {
                            this.setPendingScreen(9, true);
                        }
                        break;
                    default:
                        break;
                }
                // Cursor keys are read on every frame of screen 50, after the command keys.
                this.moveCursor();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the board cursor one cell with wrap-around, file 0..8 and rank 0..9. Once a key has
     * been held for more than 5 frames, the auto-repeat key is read instead. A new step starts
     * only after the previous slide has ended, which drawSelection signals by setting
     * moveDirection back to -1.
     */
    private void moveCursor() {
        switch (Painter.holdFrames > 5 ? Painter.repeatKey : Painter.lastKey) {
            case -4:
            case 54:
                if (this.moveDirection < 0) {
                    this.moveDirection = 0;
                    // Adding 9 before the modulo keeps the result non-negative, so file 8 + 1
                    // wraps to 0 and file 0 - 1 wraps to 8.
                    this.cursorFile = (this.cursorFile + 1 + 9) % 9;
                    this.cursorRank = (this.cursorRank + 10) % 10;
                }
                this.idleFrames = 0;
                break;
            case -3:
            case 52:
                if (this.moveDirection < 0) {
                    this.moveDirection = 2;
                    this.cursorFile = (this.cursorFile - 1 + 9) % 9;
                    this.cursorRank = (this.cursorRank + 10) % 10;
                }
                this.idleFrames = 0;
                break;
            case -2:
            case 56:
                if (this.moveDirection < 0) {
                    this.moveDirection = 1;
                    this.cursorFile = (this.cursorFile + 9) % 9;
                    this.cursorRank = (this.cursorRank + 1 + 10) % 10;
                }
                this.idleFrames = 0;
                break;
            case -1:
            case 50:
                if (this.moveDirection < 0) {
                    this.moveDirection = 3;
                    this.cursorFile = (this.cursorFile + 9) % 9;
                    this.cursorRank = (this.cursorRank - 1 + 10) % 10;
                }
                this.idleFrames = 0;
                break;
            default:
                break;
        }
        // Touch codes 4096 + cell give the tapped cell as rank * 9 + file; for example 4096 + 22
        // is rank 2, file 4. On the bomb screen a tap only moves the cursor.
        if (Painter.lastKey >= 4096 && Painter.lastKey <= 4352) {
            int cell = Painter.lastKey - 4096;
            this.cursorRank = cell / 9;
            this.cursorFile = cell % 9;
            if (this.screenId != 10) {
                this.selectSquare();
            }
        }
    }

    /**
     * Runs pause item menuCursor in free play: 0 resumes, 1 restarts after a dialog (action 31), 2
     * to 4 hand over to ChessScreen states 18, 8 and 3, and 5 leaves without saving (action 3). In
     * a Bluetooth match, item 5 tells the peer and leaves at once.
     */
    private void selectPauseItemNormal() {
        ChessScreen.playSound("press");
        switch (this.menuCursor) {
            case 0:
                this.setPendingScreen(50, true);
                return;
            case 1:
                this.pendingAction = 31;
                this.host.showDialog("\u91cd\u65b0\u5f00\u5c40\uff0c\u7ee7\u7eed\uff1f", false);
                return;
            case 2:
                ChessScreen.switchTo(18);
                return;
            case 3:
                this.setPendingScreen(50, true);
                ChessScreen.switchTo(8);
                return;
            case 4:
                this.setPendingScreen(50, true);
                ChessScreen.switchTo(3);
                return;
            case 5:
                this.pendingAction = 3;
                if (this.bluetoothMatch) {
                    this.remote.send(6);
                    ChessScreen.switchTo(2);
                    return;
                }
                this.host.showDialog("\u4e0d\u4fdd\u5b58\uff0c\u7ee7\u7eed\uff1f", false);
                break;
            default:
                break;
        }
    }

    /**
     * Same as the free-play menu, except that restart uses action 4, which drops the slot's save,
     * and "back" uses action 1, which saves the ranked slot before leaving.
     */
    private void selectPauseItemRanked() {
        ChessScreen.playSound("press");
        switch (this.menuCursor) {
            case 0:
                this.setPendingScreen(50, true);
                return;
            case 1:
                this.pendingAction = 4;
                this.host.showDialog("\u91cd\u65b0\u5f00\u5c40\uff0c\u7ee7\u7eed\uff1f", false);
                return;
            case 2:
                ChessScreen.switchTo(18);
                return;
            case 3:
                this.setPendingScreen(50, true);
                ChessScreen.switchTo(8);
                return;
            case 4:
                this.setPendingScreen(50, true);
                ChessScreen.switchTo(3);
                return;
            case 5:
                this.pendingAction = 1;
                this.host.showDialog("\u5df2\u4fdd\u5b58\uff0c\u7ee7\u7eed\uff1f", false);
                break;
            default:
                break;
        }
    }

    /**
     * Puzzle version of the pause menu. Item 2 only shows a message instead of opening state 18,
     * and leaving uses action 32, which returns to the list the puzzle came from.
     */
    private void selectPauseItemPuzzle() {
        ChessScreen.playSound("press");
        switch (this.menuCursor) {
            case 0:
                this.setPendingScreen(50, true);
                return;
            case 1:
                this.pendingAction = 31;
                this.host.showDialog("\u91cd\u65b0\u5f00\u59cb\uff0c\u7ee7\u7eed\uff1f", false);
                return;
            case 2:
                this.host.showMessageText("\u6b8b\u5c40\u6a21\u5f0f\u4e0b\u4e0d\u80fd\u8c03\u8282\u96be\u5ea6!");
                return;
            case 3:
                this.setPendingScreen(50, true);
                ChessScreen.switchTo(8);
                return;
            case 4:
                this.setPendingScreen(50, true);
                ChessScreen.switchTo(3);
                return;
            case 5:
                this.pendingAction = 32;
                this.host.showDialog("\u4e0d\u4fdd\u5b58\uff0c\u7ee7\u7eed\uff1f", false);
                break;
            default:
                break;
        }
    }

    /**
     * Called each frame to collect the AI result on the thinking screens. On 61 (hint) the found
     * move is played for the player and the hand animation follows. On 71 the AI's move is played
     * and the end test runs, followed by either the result screen or the hand animation (74).
     */
    public final void pollThinking() {
        switch (this.screenId) {
            case 61:
                if (AiThread.isDone()) {
                    this.position.makeMove(this.aiMove);
                    // After a capture the history is reset: positions from before a capture cannot
                    // recur, so repetition tests need nothing older.
                    if (this.position.captured()) {
                        this.pieceCaptured = true;
                        this.position.resetHistory();
                    }
                    this.moveFrom = Position.moveSource(this.aiMove);
                    this.selectedSquare = this.moveFrom;
                    this.justMoved = false;
                    // selectedSquare now holds the hint's source square, and the hand animation
                    // only starts when it is a real square (> 0).
                    if (this.selectedSquare > 0) {
                        this.justMoved = true;
                        this.setPendingScreen(75, true);
                    }
                }
                break;
            case 71:
                if (AiThread.isDone()) {
                    this.position.makeMove(this.aiMove);
                    // depth is only passed as checkGameEnd's side argument. Any value of 0 or
                    // above marks the test as following an AI move, which also advances the undo
                    // snapshots.
                    int depth = this.position.inCheck() ? 7 : this.position.captured() ? 5 : 3;
                    if (this.position.captured()) {
                        this.pieceCaptured = true;
                        this.position.resetHistory();
                    }
                    this.gameOver = this.checkGameEnd(depth);
                    // The final move is animated before the result screen is shown.
                    if (this.gameOver) {
                        this.handleMove(1);
                        this.setPendingScreen(2, true);
                        break;
                    }
                    this.setPendingScreen(74, true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current screen and, for most screens, reads its keys and advances its animation
     * counters; many branches end by queuing the next screen. It runs once per frame, so every
     * counter here counts frames.
     */
    public final void paint(Graphics graphics) {
        switch (this.screenId) {
            case 2:
                this.drawBoard(graphics);
                switch (this.outcome) {
                    case 0:
                    case 2:
                        // The win image fades in from alpha 50 by 10 a frame. At 100 the burst
                        // plays: frame 0 shows image 14, 1 image 15, 2 to 5 image 16, 6 image 15,
                        // 7 image 14, 8 image 11, 9 image 12, and image 13 holds after that.
                        this.currentImage = ImageUtil.withAlpha(ChessScreen.effectPack.getImage(9),
                                50 + this.winFadeStep * 10);
                        graphics.drawImage(this.currentImage, 120, 160, 3);
                        if (50 + this.winFadeStep * 10 != 100) {
                            this.winFadeStep++;
                            break;
                        }
                        if (this.winFrame < 1) {
                            graphics.drawImage(ChessScreen.effectPack.getImage(14), 120, 160, 3);
                        } else if (this.winFrame < 2) {
                            graphics.drawImage(ChessScreen.effectPack.getImage(15), 120, 160, 3);
                        } else if (this.winFrame < 4) {
                            graphics.drawImage(ChessScreen.effectPack.getImage(16), 120, 160, 3);
                        } else if (this.winFrame < 6) {
                            graphics.drawImage(ChessScreen.effectPack.getImage(16), 120, 160, 3);
                        } else if (this.winFrame < 7) {
                            graphics.drawImage(ChessScreen.effectPack.getImage(15), 120, 160, 3);
                        } else if (this.winFrame < 8) {
                            graphics.drawImage(ChessScreen.effectPack.getImage(14), 120, 160, 3);
                        } else if (this.winFrame < 9) {
                            graphics.drawImage(ChessScreen.effectPack.getImage(11), 120, 160, 3);
                        } else if (this.winFrame < 10) {
                            graphics.drawImage(ChessScreen.effectPack.getImage(12), 120, 160, 3);
                        } else {
                            graphics.drawImage(ChessScreen.effectPack.getImage(13), 120, 160, 3);
                        }
                        this.winFrame++;
                        return;
                    case 1:
                    case 3:
                        this.currentImage = ImageUtil.withAlpha(ChessScreen.effectPack.getImage(10),
                                50 + this.lossFadeStep * 10);
                        graphics.drawImage(this.currentImage, 120, 160, 3);
                        if (50 + this.lossFadeStep * 10 != 100) {
                            this.lossFadeStep++;
                            break;
                        }
                        // After the fade, the loss image is revealed by a clip that widens 10 px
                        // per frame, so all 240 px show after 24 frames. The clip is then reset to
                        // the full screen.
                        graphics.setClip(0, 0, this.wipeWidth++ * 10, 320);
                        graphics.drawImage(ChessScreen.effectPack.getImage(17), 120, 160, 3);
                        graphics.setClip(0, 0, 240, 320);
                        if (this.wipeWidth > 240) {
                            this.wipeWidth = 240;
                        }
                        return;
                    case 4:
                    case 5:
                        this.host.resetScroll(0);
                        break;
                    default:
                        break;
                }
                return;
            case 3: {
                // Frames 1 to 8 are a pause. On frame 9 one point moves, and from phase 10 on, one
                // more point moves each frame.
                if (this.animPhase < 10) {
                    this.animPhase++;
                    if (this.animPhase == 9) {
                        if (this.scoreDelta > 0) {
                            this.scoreDelta--;
                            this.score++;
                        } else if (this.scoreDelta < 0) {
                            this.scoreDelta++;
                            this.score--;
                        }
                    }
                }
                if (this.animPhase >= 10 && this.animPhase < 11) {
                    // The rank checks run before the point moves. Rising: when the score reaches
                    // the next threshold exactly (rank 4 at 1500 = RANK_SCORES[5]), phase 12
                    // starts. Falling: when the score sits one below the current threshold (1399
                    // at rank 4), phase 13 starts. Points stop moving during those phases because
                    // they leave the 10 to 11 window.
                    if (this.rankIndex < 12 && RANK_SCORES[this.rankIndex + 1] - this.score == 0 && this.scoreUp) {
                        this.animPhase = 12;
                        Painter.setMusic(ChessScreen.soundPlace, false);
                        this.animIndex = 0;
                    }
                    if (this.rankIndex > 0 && RANK_SCORES[this.rankIndex] == this.score + 1 && this.scoreDown) {
                        this.animPhase = 13;
                        this.animIndex = 0;
                        Painter.setMusic(ChessScreen.soundGameOver, false);
                    }
                    if (this.scoreDelta > 0) {
                        this.scoreDelta--;
                        this.score++;
                    } else if (this.scoreDelta < 0) {
                        this.scoreDelta++;
                        this.score--;
                    }
                }
                // The shown score never goes below 0.
                if (this.score < 0) {
                    this.score = 0;
                }
                this.drawBoard(graphics);
                // A dark band behind four rows of labels and values, 24 px apart.
                ChessScreen.fillTranslucent(0, 107, 240, 106, 0, 220);
                graphics.setColor(16777215);
                for (int i = 0; i < 4; i++) {
                    graphics.drawString(this.statLabels[i], 78, 117 + i * 24, 17);
                    switch (i) {
                        case 0:
                            drawNumber(126, 117 + i * 24, this.scoreDelta);
                            break;
                        case 1:
                            drawNumber(126, 117 + i * 24, this.score);
                            break;
                        case 2:
                            // rankNamesTopFirst lists the ranks in reverse order, so 12 - rankIndex
                            // gives the same title as RANK_NAMES[rankIndex].
                            graphics.drawString(this.rankNamesTopFirst[12 - this.rankIndex], 126, 117 + i * 24, 20);
                            break;
                        case 3: {
                            // Points still needed for the next rank; 0 at the top rank or when the
                            // score is already past the threshold.
                            int remaining = this.rankIndex >= 12 ? 0 : RANK_SCORES[this.rankIndex + 1] - this.score;
                            if (remaining < 0) {
                                remaining = 0;
                            }
                            drawNumber(126, 117 + i * 24, remaining);
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (this.animPhase == 12) {
                    // The rank-up shows the 5 frames of frameCells, each held for animSpeed (2)
                    // frames. Then rankIndex rises and the tally resumes (phase 10) or ends (phase
                    // 14).
                    if (this.animIndex >= this.animSpeed * 5) {
                        this.rankIndex++;
                        this.animPhase = this.scoreDelta == 0 ? 14 : 10;
                    }
                    if (this.animIndex / this.animSpeed < 5) {
                        ChessScreen.effectPack.getImage(36);
                        int[] cells = frameCells[this.animIndex / this.animSpeed];
                        for (int i = 0; i < cells.length; i++) {
                            // Unpacked as described at frameCells: the low 3 bits pick a 17 x 16
                            // sprite column, offset by (25, 50).
                            ChessScreen.drawImageClipped(graphics, ChessScreen.effectPack.image,
                                    (cells[i] >> 3 & 0x1fff) + 25, (cells[i] >> 16) + 50, (cells[i] & 7) * 17, 0, 17,
                                    16, 3);
                        }
                        ChessScreen.effectPack.getImage(6);
                        if (this.animIndex % 2 == 0) {
                            ChessScreen.drawImageClipped(graphics, ChessScreen.effectPack.image, 35, 165, 0, 0, 10, 11,
                                    20);
                            ChessScreen.drawImageClipped(graphics, ChessScreen.effectPack.image, 205, 165, 0, 0, 10, 11,
                                    24);
                        }
                        this.animIndex++;
                    }
                }
                if (this.animPhase == 13) {
                    // The rank-down runs 12 frames of sparks. Group i shows during frames
                    // animStarts[i] to animStarts[i] + 5 and steps one 5 x 5 sprite column per
                    // frame.
                    if (this.animIndex >= 12) {
                        this.rankIndex--;
                        this.animPhase = this.scoreDelta == 0 ? 14 : 10;
                    }
                    ChessScreen.effectPack.getImage(38);
                    for (int i = 0; i < 3; i++) {
                        if (this.animIndex >= animStarts[i] && this.animIndex <= animStarts[i] + 5) {
                            for (int j = 0; j < 4; j++) {
                                ChessScreen.drawImageClipped(graphics, ChessScreen.effectPack.image,
                                        (fireOffsets[(i << 2) + j] & 0xffff) + 30,
                                        (fireOffsets[(i << 2) + j] >> 16) + 50,
                                        (this.animIndex - animStarts[i]) * 5, 0, 5, 5, 3);
                            }
                        }
                    }
                    ChessScreen.effectPack.getImage(6);
                    if (this.animIndex % 2 == 0) {
                        ChessScreen.drawImageClipped(graphics, ChessScreen.effectPack.image, 35, 165, 10, 0, 10, 11, 20);
                        ChessScreen.drawImageClipped(graphics, ChessScreen.effectPack.image, 205, 165, 10, 0, 10, 11,
                                24);
                    }
                    this.animIndex++;
                }
                return;
            }
            case 4:
                this.drawBoard(graphics);
                // States 0 and 2 move introX left by 30 px a frame. In states 0 and 1, once introX
                // is at or left of 120, it is pinned there for 20 frames; state 2 then lets the
                // banner move off.
                if (this.slideState == 0 || this.slideState == 2) {
                    this.introX -= 30;
                }
                graphics.drawImage(ChessScreen.smlResource.image, this.introX, 162, 17);
                if ((this.slideState == 0 || this.slideState == 1) && this.introX <= 120) {
                    ChessScreen.drawImageClipped(graphics, ChessScreen.smlResource.getImage(-2), this.introX, 162, 0, 88, 121,
                            22, 17);
                    this.introX = 120;
                    this.slideCounter++;
                    this.slideState = 1;
                    if (this.slideCounter > 20) {
                        this.slideCounter = 0;
                        this.slideState = 2;
                    }
                }
                this.finishGame();
                return;
            case 5:
                this.drawBoard(graphics);
                if (this.slideState == 0 || this.slideState == 2) {
                    // The same pattern downward: slideY grows 21 px a frame from -20, is pinned at
                    // 160 for 20 frames, and once it passes 340 the result goes to finishGame.
                    this.slideY += 21;
                }
                ChessScreen.drawImageClipped(graphics, ChessScreen.smlResource.getImage(-2), 120, this.slideY, 0, 110, 121, 22,
                        17);
                if ((this.slideState == 0 || this.slideState == 1) && this.slideY >= 160) {
                    this.slideY = 160;
                    this.slideCounter++;
                    this.slideState = 1;
                    if (this.slideCounter > 20) {
                        this.slideCounter = 0;
                        this.slideState = 2;
                    }
                }
                if (this.slideY > 340) {
                    this.finishGame();
                }
                return;
            case 6: {
                this.drawBoard(graphics);
                // The confirmation dialog takes priority. The soft key and number keys use
                // dialogMode, while touch events encode the choice as 36864 + index.
                if (this.host.dialogOpen) {
                    switch (Painter.lastKey) {
                        case -7:
                            ChessScreen.playSound("press");
                            this.host.closeDialog();
                            this.setPendingScreen(50, true);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            ChessScreen.playSound("press");
                            this.host.closeDialog();
                            if (this.host.dialogMode == 0) {
                                // 0 resigns, 1 saves and leaves, 2 saves and quits, 3 leaves, 4
                                // restarts a ranked game after dropping its save, 31 restarts a
                                // free or puzzle game and 32 leaves a puzzle.
                                switch (this.pendingAction) {
                                    case 0:
                                        this.outcome = 1;
                                        this.finishGame();
                                        break;
                                    case 1:
                                        this.saveRanked();
                                        ChessScreen.switchTo(10);
                                        break;
                                    case 2:
                                        this.saveRanked();
                                        Painter.exitApp();
                                        break;
                                    case 3:
                                        ChessScreen.switchTo(2);
                                        break;
                                    case 4:
                                        this.slotHasSave[this.slotIndex] = false;
                                        this.saveRanked();
                                        this.newGame(false, true);
                                        break;
                                    case 31:
                                        this.newGame(false, true);
                                        break;
                                    case 32:
                                        switch (this.gameMode) {
                                            case 0:
                                                ChessScreen.switchScreen(12, false);
                                                Painter.playClip(ChessScreen.soundAction);
                                                break;
                                            case 1:
                                                ChessScreen.switchScreen(15, false);
                                                break;
                                            case 2:
                                                ChessScreen.switchScreen(14, false);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            this.setPendingScreen(50, true);
                            break;
                        // Touch index 0 runs the same action table as dialogMode 0 above; any
                        // other index resumes play on 50.
                        case 36864:
                        case 36865:
                            this.host.closeDialog();
                            if (Painter.lastKey - 36864 == 0) {
                                ChessScreen.playSound("press");
                                switch (this.pendingAction) {
                                    case 0:
                                        this.outcome = 1;
                                        this.finishGame();
                                        break;
                                    case 1:
                                        this.saveRanked();
                                        ChessScreen.switchTo(10);
                                        break;
                                    case 2:
                                        this.saveRanked();
                                        Painter.exitApp();
                                        break;
                                    case 3:
                                        ChessScreen.switchTo(2);
                                        break;
                                    case 4:
                                        this.slotHasSave[this.slotIndex] = false;
                                        this.saveRanked();
                                        this.newGame(false, true);
                                        break;
                                    case 31:
                                        this.newGame(false, true);
                                        break;
                                    case 32:
                                        switch (this.gameMode) {
                                            case 0:
                                                ChessScreen.switchScreen(12, false);
                                                Painter.playClip(ChessScreen.soundAction);
                                                break;
                                            case 1:
                                                ChessScreen.switchScreen(15, false);
                                                break;
                                            case 2:
                                                ChessScreen.switchScreen(14, false);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            this.setPendingScreen(50, true);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (Painter.lastKey) {
                        case -7:
                            ChessScreen.playSound("press");
                            this.setPendingScreen(50, true);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (ChessScreen.playMode) {
                                case 0:
                                    this.selectPauseItemNormal();
                                    break;
                                case 1:
                                    this.selectPauseItemRanked();
                                    break;
                                case 2:
                                    this.selectPauseItemPuzzle();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            this.selectGlowAlpha = 0;
                            // Wraps over 6 items. Item 2 (difficulty) is skipped in puzzle mode.
                            // In a Bluetooth match both items 1 and 2 are skipped.
                            this.menuCursor = Painter.stepUp(this.menuCursor, 6, true);
                            if (ChessScreen.playMode == 2 && this.menuCursor == 2) {
                                this.menuCursor = Painter.stepUp(this.menuCursor, 6, true);
                            }
                            if (this.bluetoothMatch) {
                                if (this.menuCursor == 1) {
                                    this.menuCursor = 2;
                                }
                                if (this.menuCursor == 2) {
                                    this.menuCursor = Painter.stepUp(this.menuCursor, 6, true);
                                }
                            }
                            ChessScreen.playSound("move");
                            break;
                        case -1:
                        case 50:
                            this.selectGlowAlpha = 0;
                            ChessScreen.playSound("move");
                            this.menuCursor = Painter.stepDown(this.menuCursor, 6, true);
                            if (ChessScreen.playMode == 2 && this.menuCursor == 2) {
                                this.menuCursor = Painter.stepDown(this.menuCursor, 6, true);
                            }
                            if (this.bluetoothMatch) {
                                if (this.menuCursor == 2) {
                                    this.menuCursor = 1;
                                }
                                if (this.menuCursor == 1) {
                                    this.menuCursor = Painter.stepDown(this.menuCursor, 6, true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Touch codes 4096 + n pick pause item n; tapping the item already under the
                    // cursor runs it.
                    if (Painter.lastKey >= 4096 && Painter.lastKey <= 4352) {
                        this.selectGlowAlpha = 0;
                        int previous = this.menuCursor;
                        this.menuCursor = Painter.lastKey - 4096;
                        if (previous == this.menuCursor) {
                            ChessScreen.playSound("press");
                            switch (ChessScreen.playMode) {
                                case 0:
                                    this.selectPauseItemNormal();
                                    break;
                                case 1:
                                    this.selectPauseItemRanked();
                                    break;
                                case 2:
                                    this.selectPauseItemPuzzle();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            ChessScreen.playSound("move");
                        }
                    }
                }
                // The overlay and items are drawn only while no dialog is open and no other screen
                // is queued, so once a choice queues a screen the menu is not drawn in that frame.
                if (!this.host.dialogOpen && (this.pendingScreen < 0 || this.pendingScreen == 6)) {
                    this.fadeStep++;
                    ChessScreen.fillTranslucent(0, 0, 240, 320, 3289650, 120);
                    Image image = ChessScreen.smlResource.getImage(61);
                    // The items appear one frame apart: item i from fadeStep 8 + i.
                    if (this.fadeStep > 7) {
                        this.drawPauseItem(0, image);
                    }
                    if (this.fadeStep > 8) {
                        this.drawPauseItem(1, image);
                    }
                    if (this.fadeStep > 9) {
                        this.drawPauseItem(2, image);
                    }
                    if (this.fadeStep > 10) {
                        this.drawPauseItem(3, image);
                    }
                    if (this.fadeStep > 11) {
                        this.drawPauseItem(4, image);
                    }
                    if (this.fadeStep > 12) {
                        this.drawPauseItem(5, image);
                    }
                    if (this.fadeStep > 1000) {
                        this.fadeStep = 1000;
                    }
                }
                return;
            }
            case 7: {
                this.drawBoard(graphics);
                this.drawSelection(graphics);
                switch (Painter.lastKey) {
                    case -7:
                        ChessScreen.playSound("press");
                        this.setPendingScreen(50, true);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.selectTool();
                        break;
                    case -2:
                    case 56:
                        ChessScreen.playSound("move");
                        this.toolCursor = Painter.stepUp(this.toolCursor, 5, true);
                        // Down and up skip disabled tools; the loops need at least one entry of
                        // optionEnabled to be 1.
                        while (this.optionEnabled[this.toolCursor] == 0) {
                            this.toolCursor = Painter.stepUp(this.toolCursor, 5, true);
                        }
                        break;
                    case -1:
                    case 50:
                        ChessScreen.playSound("move");
                        this.toolCursor = Painter.stepDown(this.toolCursor, 5, true);
                        while (this.optionEnabled[this.toolCursor] == 0) {
                            this.toolCursor = Painter.stepDown(this.toolCursor, 5, true);
                        }
                        break;
                    default:
                        break;
                }
                // Touch codes 20480 + n pick tool n if it is enabled; a second tap on the current
                // tool runs it.
                if (Painter.lastKey >= 20480 && Painter.lastKey <= 20496
                        && this.optionEnabled[Painter.lastKey - 20480] == 1) {
                    if (Painter.lastKey - 20480 != this.toolCursor) {
                        this.toolCursor = Painter.lastKey - 20480;
                    } else {
                        this.selectTool();
                    }
                }
                this.revealCount++;
                ImageUtil.fillAlpha(0, 0, 240, 320, 0, 150);
                // Tools are drawn from the bottom (4) up, one more each frame: at revealCount r,
                // the tools with 5 - i < r show, so tool 4 appears on frame 2 and tool 0 on frame
                // 6. Each sits one image height above the next, with its right edge at x 240, and
                // uses row i of the 5-row label sheet.
                for (int i = 4; i > -1 && 5 - i < this.revealCount; i--) {
                    boolean selected = this.toolCursor == i;
                    boolean enabled = this.optionEnabled[i] == 1;
                    Image image = ChessScreen.smlResource.getImage(selected ? 38 : 37);
                    Painter.screen.drawImage(image, 240 - image.getWidth() / 2,
                            320 - (4 - i) * image.getHeight() - image.getHeight() / 2, 3);
                    Image label = ChessScreen.smlResource.getImage(enabled ? 39 : 40);
                    ChessScreen.drawImageClipped(Painter.screen, label, 240 - image.getWidth() / 2,
                            320 - (4 - i) * image.getHeight() - image.getHeight() / 2, 0,
                            i * label.getHeight() / 5, label.getWidth(), label.getHeight() / 5, 3);
                }
                if (this.revealCount > 100) {
                    this.revealCount = 100;
                }
                return;
            }
            case 8:
                this.drawBoard(graphics);
                // castleStep indexes three images (0..2). The phases step it on every frame, so it
                // is clamped here.
                if (this.castleStep > 2) {
                    this.castleStep = 2;
                }
                if (this.castleStep < 0) {
                    this.castleStep = 0;
                }
                // Intro timeline with phaseLength frames per phase: the sky moves down, the screen
                // darkens, two images slide in, hold, slide out, the screen brightens, side images
                // close in, the screen flashes white every third frame around a centre image, and
                // the images pull back. With phaseLength 4 this takes 36 frames, after which
                // startTurn chooses who moves first.
                if (this.particleTick < this.phaseLength) {
                    this.skyOffsetY += 10;
                } else if (this.particleTick < 2 * this.phaseLength) {
                    ChessScreen.fillTranslucent(0, 0, 240, 320, 0, this.dimAlpha);
                    this.dimAlpha += 10;
                } else if (this.particleTick < 3 * this.phaseLength) {
                    graphics.drawImage(ChessScreen.effectPack.getImage(26 + this.castleStep), this.castleStep * 40,
                            80, 3);
                    graphics.drawImage(ChessScreen.effectPack.getImage(20 + this.castleStep),
                            240 - this.castleStep * 40, 240, 3);
                    this.castleStep++;
                } else if (this.particleTick < 4 * this.phaseLength) {
                    graphics.drawImage(ChessScreen.effectPack.getImage(28), this.castleStep * 40, 80, 3);
                    graphics.drawImage(ChessScreen.effectPack.getImage(22), 240 - this.castleStep * 40, 240, 3);
                } else if (this.particleTick < 5 * this.phaseLength) {
                    this.castleStep--;
                    graphics.drawImage(ChessScreen.effectPack.getImage(26 + this.castleStep), this.castleStep * 40,
                            80, 3);
                    graphics.drawImage(ChessScreen.effectPack.getImage(20 + this.castleStep),
                            240 - this.castleStep * 40, 240, 3);
                } else if (this.particleTick < 6 * this.phaseLength) {
                    this.skyOffsetY -= 10;
                    this.dimAlpha -= 10;
                    ChessScreen.fillTranslucent(0, 0, 240, 320, 0, this.dimAlpha);
                } else if (this.particleTick < 7 * this.phaseLength) {
                    graphics.drawImage(ChessScreen.effectPack.getImage(19), this.castleStep * 40, 160, 3);
                    graphics.drawImage(ChessScreen.effectPack.getImage(25), 240 - this.castleStep * 40, 160, 3);
                    this.castleStep++;
                } else if (this.particleTick < 8 * this.phaseLength) {
                    if (this.particleTick % 3 == 0) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    graphics.drawImage(ChessScreen.effectPack.getImage(19), 70, 160, 3);
                    graphics.drawImage(ChessScreen.effectPack.getImage(25), 170, 160, 3);
                    graphics.drawImage(ChessScreen.effectPack.getImage(24), 120, 160, 3);
                } else if (this.particleTick < 9 * this.phaseLength) {
                    this.castleStep--;
                    graphics.drawImage(ChessScreen.effectPack.getImage(19), this.castleStep * 40, 160, 3);
                    graphics.drawImage(ChessScreen.effectPack.getImage(25), 240 - this.castleStep * 40, 160, 3);
                    graphics.drawImage(ChessScreen.effectPack.getImage(24), 120, 160, 3);
                }
                this.particleTick++;
                // The display board is uncovered from the middle outward: ranks 4 and 5 on frame
                // 4, then one pair every second frame, up to ranks 0 and 9 on frame 12.
                switch (this.particleTick) {
                    case 4:
                        this.syncRank(4);
                        this.syncRank(5);
                        break;
                    case 6:
                        this.syncRank(3);
                        this.syncRank(6);
                        break;
                    case 8:
                        this.syncRank(2);
                        this.syncRank(7);
                        break;
                    case 10:
                        this.syncRank(1);
                        this.syncRank(8);
                        break;
                    case 12:
                        this.syncRank(0);
                        this.syncRank(9);
                        break;
                    default:
                        break;
                }
                if (this.particleTick >= 9 * this.phaseLength) {
                    this.startTurn();
                }
                return;
            case 9:
                this.drawBoard(graphics);
                ChessScreen.effectPack.getImage(35 + this.particleImage);
                // Particles still at y 160 have not started and are not drawn. Row j (index / 20)
                // starts on frame j and moves 10 to 15 px a frame up or down, with a random ±10 px
                // sideways jitter around its column.
                for (int i = 0; i < this.particleX.length; i++) {
                    if (this.particleY[i] != 160) {
                        ChessScreen.drawImageClipped(graphics, ChessScreen.effectPack.image, this.particleX[i],
                                this.particleY[i],
                                (this.particleSizes[this.particleImage] & 0xffff) * this.particleFrame[i], 0,
                                this.particleSizes[this.particleImage] & 0xffff,
                                this.particleSizes[this.particleImage] >> 16, 3);
                    }
                    this.particleFrame[i]++;
                    this.particleFrame[i] %= this.particleFrameCount;
                    this.particleX[i] = this.particleBaseX[i] + (Painter.randomInt(0, 1) == 0 ? -10 : 10);
                    if (this.particleTick >= i / (this.particleX.length / this.particleFrameCount)) {
                        this.particleY[i] += this.particleSpeed[i] * Painter.randomInt(10, 15);
                    }
                }
                this.particleTick++;
                switch (this.particleTick) {
                    case 4:
                        this.syncRank(4);
                        this.syncRank(5);
                        break;
                    case 6:
                        this.syncRank(3);
                        this.syncRank(6);
                        break;
                    case 8:
                        this.syncRank(2);
                        this.syncRank(7);
                        break;
                    case 10:
                        this.syncRank(1);
                        this.syncRank(8);
                        break;
                    case 12:
                        this.syncRank(0);
                        this.syncRank(9);
                        break;
                    default:
                        break;
                }
                // After 15 frames the swap ends and the AI turn on screen 70 follows.
                if (this.particleTick >= 15) {
                    this.setPendingScreen(70, true);
                }
                return;
            case 10:
                this.drawBoard(graphics);
                // Bomb mode reuses the board cursor, but a tap only moves it; the select key fires
                // bombSelected.
                this.moveCursor();
                this.drawSelection(graphics);
                switch (Painter.lastKey) {
                    case -7:
                        this.setPendingScreen(50, true);
                        break;
                    case -5:
                    case 53:
                        this.bombSelected();
                        // pieceCaptured is set true only by a successful bomb in this path.
                        // Otherwise it is still false from the start of the player's turn, so the
                        // failure message appears.
                        if (this.pieceCaptured) {
                            Painter.setMusic(ChessScreen.soundBoom, false);
                            return;
                        }
                        this.host.showMessage(
                                "\u70b8\u5b50\u5931\u8d25,\u8bf7\u91cd\u65b0\u9009\u62e9\u68cb\u5b50\uff01", 15);
                        return;
                    default:
                        break;
                }
                return;
            case 49:
            case 60:
            case 70:
                this.drawBoard(graphics);
                return;
            case 50:
                this.drawBoard(graphics);
                this.drawSelection(graphics);
                return;
            case 51:
                this.drawBoard(graphics);
                this.drawMoveAnimation(graphics, false, 0);
                return;
            case 52:
            case 73:
                this.drawBoard(graphics);
                // Check effect, with framesPerPhase (3) frames per phase: the check image fades in
                // at alpha 50, 60 and 70; then colour flashes come every third frame with ±4 px
                // jolts; then a second image joins; then the fade-out. After twelve frames the
                // turn continues on 49 or 70.
                if (this.position.isChecking()) {
                    if (this.phaseTick < this.framesPerPhase) {
                        graphics.drawImage(ImageUtil.withAlpha(ChessScreen.effectPack.getImage(32),
                                50 + this.phaseTick * 10), 120, 160, 3);
                    } else if (this.phaseTick < 2 * this.framesPerPhase) {
                        if (this.phaseTick % 3 == 0) {
                            graphics.setColor(16187136);
                            graphics.fillRect(0, 0, 240, 320);
                        }
                        graphics.drawImage(ChessScreen.effectPack.getImage(32), 120, 160, 3);
                        this.currentImage = ChessScreen.effectPack.getImage(34);
                        graphics.drawImage(this.currentImage, 120 - this.currentImage.getWidth() / 2, 160, 3);
                        this.drawYOffset = 0;
                        switch (this.phaseTick % 4) {
                            case 0:
                                this.drawYOffset = 4;
                                break;
                            case 1:
                                this.drawYOffset = -4;
                                break;
                            default:
                                break;
                        }
                    } else if (this.phaseTick < 3 * this.framesPerPhase) {
                        if (this.phaseTick % 3 == 0) {
                            graphics.setColor(16187136);
                            graphics.fillRect(0, 0, 240, 320);
                        }
                        graphics.drawImage(ChessScreen.effectPack.getImage(32), 120, 160, 3);
                        this.currentImage = ChessScreen.effectPack.getImage(34);
                        graphics.drawImage(this.currentImage, 120 - this.currentImage.getWidth() / 2, 160, 3);
                        this.currentImage = ChessScreen.effectPack.getImage(31);
                        graphics.drawImage(this.currentImage, 120 + this.currentImage.getWidth() / 2, 160, 3);
                        this.drawYOffset = 0;
                        switch (this.phaseTick % 4) {
                            case 0:
                                this.drawYOffset = 4;
                                break;
                            case 1:
                                this.drawYOffset = -4;
                                break;
                            default:
                                break;
                        }
                    } else if (this.phaseTick < 4 * this.framesPerPhase) {
                        // Alpha falls from 100 by 10 a tick over ticks 9 to 11.
                        graphics.drawImage(ImageUtil.withAlpha(ChessScreen.effectPack.getImage(32),
                                100 - (this.phaseTick - 9) * 10), 120, 160, 3);
                        if (this.phaseTick == 9) {
                            graphics.drawImage(ChessScreen.effectPack.getImage(33), 120, 160, 3);
                        } else if (this.phaseTick == 10) {
                            graphics.drawImage(ChessScreen.effectPack.getImage(29), 120, 160, 3);
                        } else if (this.phaseTick == 11) {
                            graphics.drawImage(ChessScreen.effectPack.getImage(30), 120, 160, 3);
                        }
                        switch (this.phaseTick % 4) {
                            case 0:
                                this.drawYOffset = 0;
                                break;
                            case 1:
                                this.drawYOffset = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    this.phaseTick++;
                    if (this.phaseTick >= 4 * this.framesPerPhase) {
                        this.setPendingScreen(this.screenId == 73 ? 49 : 70, true);
                    }
                    return;
                }
                // Capture effect: a white wash on frames 0 and 1, then images 4 and 5 above the
                // destination. After frame 10 the turn continues.
                if (this.pieceCaptured) {
                    if (!this.animating) {
                        this.setPendingScreen(this.screenId == 73 ? 49 : 70, true);
                        return;
                    }
                    int frame = this.phaseTick;
                    if (frame < 0) {
                        graphics.drawImage(ChessScreen.effectPack.getImage(3), this.toX + 2, this.toY - 75, 17);
                    } else if (frame < 2) {
                        graphics.setColor(16777215);
                        graphics.drawImage(ChessScreen.effectPack.getImage(3), this.toX + 2, this.toY - 75, 17);
                        ImageUtil.fillAlpha(0, 0, 240, 320, 16777215, 50);
                    } else if (frame < 4) {
                        graphics.drawImage(ChessScreen.effectPack.getImage(4), this.toX + 2, this.toY - 75, 17);
                    } else if (frame < 6) {
                        graphics.drawImage(ChessScreen.effectPack.getImage(5), this.toX + 2, this.toY - 75, 3);
                    }
                    this.phaseTick++;
                    if (this.phaseTick > 10) {
                        this.setPendingScreen(this.screenId == 73 ? 49 : 70, true);
                    }
                }
                return;
            case 61:
            case 71:
                this.drawBoard(graphics);
                this.spinFrame++;
                this.spinFrame %= 4;
                graphics.drawImage(ChessScreen.smlResource.getImage(111 + this.spinFrame), 120, 160, 3);
                return;
            case 62:
                this.drawBoard(graphics);
                this.drawMoveAnimation(graphics, true, 0);
                return;
            case 72:
                this.drawBoard(graphics);
                this.drawMoveAnimation(graphics, true, 1);
                return;
            case 74:
                this.drawBoard(graphics);
                this.drawHandAnimation(graphics, 1);
                return;
            case 75:
                this.drawBoard(graphics);
                this.drawHandAnimation(graphics, 0);
                return;
            case 76:
                // Auto-play advances one move every 15 frames, on animTick 14, 29 and so on.
                if (this.replaying) {
                    if (this.animTick % 15 == 14) {
                        this.stepReplay(3);
                    }
                    this.animTick++;
                }
                this.currentImage = ChessScreen.mapPack.getImage(39);
                graphics.drawImage(this.currentImage, 120, 0, 17);
                graphics.translate(0, 0);
                this.drawPieces(graphics, 1);
                graphics.translate(0, 0);
                this.currentImage = ChessScreen.mapPack.getImage(44);
                // The four buttons sit at x = (2i + 1) * 240 / 8, that is 30, 90, 150 and 210, and
                // the marker is drawn over button menuIndex.
                graphics.drawImage(this.currentImage, ((this.menuIndex + 1 << 1) - 1) * 240 / 8,
                        320 - this.currentImage.getHeight(), 17);
                this.currentImage = ChessScreen.mapPack.getImage(48);
                for (int i = 0; i < 4; i++) {
                    ChessScreen.drawImageClipped(graphics, this.currentImage, ((i + 1 << 1) - 1) * 240 / 8,
                            320 - this.currentImage.getHeight() / 4, 0, this.currentImage.getHeight() * i / 4,
                            this.currentImage.getWidth(), this.currentImage.getHeight() / 4, 17);
                }
                switch (Painter.lastKey) {
                    case -7:
                        ChessScreen.switchScreen(12, false);
                        Painter.playClip(ChessScreen.soundAction);
                        ChessScreen.playSound("press");
                        return;
                    case -6:
                    case -5:
                    case 53: {
                        // Buttons 0 to 2 call stepReplay(1..3), which restart, step back and step
                        // forward, and each stops auto-play; button 3 toggles auto-play.
                        int index = this.menuIndex;
                        if (index != 3) {
                            this.stepReplay(index + 1);
                            this.replaying = false;
                        } else {
                            this.replaying = !this.replaying;
                            this.animTick = 0;
                        }
                        ChessScreen.playSound("press");
                        return;
                    }
                    case -4:
                    case 54:
                        this.menuIndex++;
                        this.wrapMenuIndex();
                        ChessScreen.playSound("move");
                        break;
                    case -3:
                    case 52:
                        this.menuIndex--;
                        this.wrapMenuIndex();
                        ChessScreen.playSound("move");
                        return;
                    default:
                        break;
                }
                return;
            case 90:
                this.drawBoard(graphics);
                // Soft key -7 leaves to state 2. Confirming with dialogMode 0, or touching index
                // 0, starts a new game with the intro.
                if (this.host.dialogOpen) {
                    switch (Painter.lastKey) {
                        case -7:
                            this.host.closeDialog();
                            ChessScreen.switchTo(2);
                            if (this.bluetoothMatch) {
                                this.remote.send(6);
                                ChessScreen.switchTo(2);
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            this.host.closeDialog();
                            if (this.host.dialogMode == 0) {
                                this.newGame(true, true);
                                return;
                            }
                            ChessScreen.switchTo(2);
                            return;
                        case 36864:
                        case 36865:
                            this.host.closeDialog();
                            if (Painter.lastKey - 36864 == 0) {
                                this.newGame(true, true);
                                return;
                            }
                            ChessScreen.switchTo(2);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 91:
                this.drawBoard(graphics);
                if (this.host.dialogOpen) {
                    switch (Painter.lastKey) {
                        case -7:
                            this.host.closeDialog();
                            ChessScreen.switchTo(2);
                            if (this.bluetoothMatch) {
                                this.remote.send(6);
                                ChessScreen.switchTo(2);
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            this.host.closeDialog();
                            // Retry restarts through startPuzzle; declining returns to the list
                            // for the current gameMode.
                            if (this.host.dialogMode == 0) {
                                this.startPuzzle(0);
                                return;
                            }
                            switch (this.gameMode) {
                                case 0:
                                    ChessScreen.switchScreen(12, false);
                                    Painter.playClip(ChessScreen.soundAction);
                                    return;
                                case 1:
                                    ChessScreen.switchScreen(15, false);
                                    return;
                                case 2:
                                    ChessScreen.switchScreen(14, false);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 36864:
                        case 36865:
                            this.host.closeDialog();
                            if (Painter.lastKey - 36864 == 0) {
                                this.startPuzzle(0);
                                return;
                            }
                            switch (this.gameMode) {
                                case 0:
                                    ChessScreen.switchScreen(12, false);
                                    Painter.playClip(ChessScreen.soundAction);
                                    return;
                                case 1:
                                    ChessScreen.switchScreen(15, false);
                                    return;
                                case 2:
                                    ChessScreen.switchScreen(14, false);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 92:
                this.drawBoard(graphics);
                if (this.host.dialogOpen) {
                    switch (Painter.lastKey) {
                        case -7:
                        case -6:
                        case -5:
                        case 53:
                        case 36864:
                        case 36865:
                            this.host.closeDialog();
                            // Any answer to the hint prompt leads on to the retry dialog (91).
                            this.setPendingScreen(91, true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 100:
                // Keys '1' and '2' choose server or client mode; the label only shows in the frame
                // the key arrives.
                switch (Painter.lastKey) {
                    case 49:
                        this.serverMode = true;
                        graphics.setColor(16777215);
                        graphics.drawString("\u8bbe\u7f6e\u4e3a\u670d\u52a1\u5668", 120, 160, 20);
                        return;
                    case 50:
                        this.serverMode = false;
                        graphics.setColor(16777215);
                        graphics.drawString("\u8bbe\u7f6e\u4e3a\u5ba2\u6237\u7aef", 120, 160, 20);
                        break;
                    case 51:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Wraps the replay button index over 0..3: -1 becomes 3 and 4 becomes 0.
     */
    private void wrapMenuIndex() {
        if (this.menuIndex < 0) {
            this.menuIndex = 3;
        }
        if (this.menuIndex > 3) {
            this.menuIndex = 0;
        }
    }

    /**
     * Moves the replay: step 1 restarts the game, 2 steps back and 3 steps forward. replayIndex is
     * the last move applied to replayBoard, or -1 for none.
     */
    private void stepReplay(int step) {
        switch (step) {
            case 1:
                this.replayIndex = -1;
                this.newGame(true, false);
                return;
            case 2:
                // Stepping back rebuilds the board from startBoard. For example, going from index
                // 2 to 1 replays move 0 in the loop and move 1 in the call at the end, so moves 0
                // and 1 show.
                System.arraycopy(this.startBoard, 0, this.replayBoard, 0, 256);
                this.replayIndex--;
                if (this.replayIndex == -1) {
                    this.highlightFrom = -1;
                    this.highlightTo = -1;
                    return;
                }
                if (this.replayIndex == -2) {
                    this.replayIndex = -1;
                    return;
                }
                for (int i = 0; i < this.replayIndex; i++) {
                    this.applyReplayMove(this.moveList[i]);
                }
                break;
            case 3:
                this.replayIndex++;
                break;
            default:
                break;
        }
        // The last entry of moveList is never applied. Reaching it clamps replayIndex to length -
        // 2, shows the end message and stops auto-play without moving a piece.
        if (this.replayIndex >= this.moveList.length - 1) {
            this.replayIndex = this.moveList.length - 2;
            this.host.showMessage("\u80dc\u5229", 10);
            this.replaying = false;
            return;
        }
        this.applyReplayMove(this.moveList[this.replayIndex]);
    }

    private void applyReplayMove(int move) {
        // Bits 0-7 of the move give the source square and bits 8-15 the destination.
        int from = ((move >> 4 & 0xf) << 4) + (move & 0xf);
        int to = ((move >> 12 & 0xf) << 4) + (move >> 8 & 0xf);
        this.highlightFrom = this.squareCoords(from);
        this.highlightTo = this.squareCoords(to);
        // Copying over the destination is how a capture shows; the replay does no legality check.
        this.replayBoard[to] = this.replayBoard[from];
        this.replayBoard[from] = 0;
    }

    /**
     * Reads move list number index from pack entry levelIndex + 11. The stream holds a count, then
     * count lengths, then all the lists back to back. The method sums the lengths before index,
     * reads its own, and skips the rest of the table plus the earlier lists. Example: count 10,
     * lengths 5 and 7 before index 2, and 4 for it: the offset is 12, it skips (10 - 2 - 1 + 12) *
     * 4 = 76 bytes, then reads 4 ints. Any exception returns null.
     */
    private int[] loadMoveList(int index) {
        try {
            int book = this.levelIndex - 1;
            ImagePack pack = new ImagePack("cj", 0, 0);
            DataInputStream stream = pack.openStream(book + 12);
            int count = stream.readInt();
            int offset = 0;
            for (int i = 0; i < index; i++) {
                offset += stream.readInt();
            }
            int length = stream.readInt();
            stream.skip(count - index - 1 + offset << 2);
            int[] moves = new int[length];
            for (int i = 0; i < length; i++) {
                moves[i] = stream.readInt();
            }
            stream.close();
            pack.closeStream();
            return moves;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws one pause row at y 53 + rowSpacing * item, sliced from a 7-row sheet. The cursor row
     * uses the highlighted sheet plus a glow whose alpha climbs by 2 per call. Touch codes 20480 +
     * n also move the cursor here.
     */
    private void drawPauseItem(int item, Image image) {
        this.selectBar = ChessScreen.cvResource.getImage(38);
        this.selectGlow = ChessScreen.cvResource.getImage(39);
        if (this.menuCursor == item) {
            image = ChessScreen.smlResource.getImage(60);
            Painter.screen.drawImage(this.selectBar, 108 + this.columnOffset,
                    53 + this.rowSpacing * item - 2, 3);
            Painter.screen.drawImage(ImageUtil.withAlpha(this.selectGlow, this.selectGlowAlpha),
                    240 - (this.selectBar.getWidth() + this.selectGlow.getWidth() >> 1) - 24 >> 1,
                    49 + this.rowSpacing * item + 2, 3);
        } else {
            Painter.screen.drawImage(this.selectBar, 108 + this.columnOffset,
                    53 + this.rowSpacing * item - 2, 3);
        }
        if (this.selectGlowAlpha < 100) {
            this.selectGlowAlpha += 2;
        }
        ChessScreen.drawImageClipped(Painter.screen, image, 108 + this.columnOffset, 53 + this.rowSpacing * item, 0,
                (item == 88 ? 5 : item) * image.getHeight() / 7, image.getWidth(), image.getHeight() / 7, 3);
        if (Painter.lastKey >= 20480 && Painter.lastKey <= 20496) {
            this.menuCursor = Painter.lastKey - 20480;
        }
    }

    /**
     * Sets which tools the tool menu offers according to ChessScreen.state: in states 9 and 10,
     * every tool except replay; in state 12, only replay and take back. Other states keep the
     * previous flags.
     */
    public final void refreshUnlocks() {
        switch (ChessScreen.state) {
            case 9:
            case 10:
                for (int i = 0; i < 5; i++) {
                    this.optionEnabled[i] = 0;
                    if (i != 0) {
                        this.optionEnabled[i] = 1;
                    }
                }
                return;
            case 12:
                for (int i = 0; i < 5; i++) {
                    this.optionEnabled[i] = 0;
                    if (i <= 1) {
                        this.optionEnabled[i] = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes the piece under the cursor, from either side but never a king, when a bomb is
     * available. The removal goes to both board and position, and the snapshots advance so that
     * takeBack can bring the piece back.
     */
    private void bombSelected() {
        int square = Position.squareAt(this.cursorFile + 3, this.cursorRank + 3);
        if (this.boardFlipped) {
            square = Position.flipSquare(square);
        }
        // kings (8 and 16) cannot be removed
        if (this.bombReady && this.board[square] != 0) {
            if (this.board[square] != 8 && this.board[square] != 16) {
                this.flashing = true;
                this.selectedSquare = 0;
                this.board[square] = 0;
                this.position.squares[square] = 0;
                this.bombReady = false;
                this.canRestore = true;
                this.pieceCaptured = true;
                // undoBoard receives the previous snapshot and lastBoard the board after the
                // blast.
                System.arraycopy(this.lastBoard, 0, this.undoBoard, 0, 256);
                System.arraycopy(this.position.squares, 0, this.lastBoard, 0, 256);
                this.setPendingScreen(50, true);
            }
        }
    }

    /**
     * Runs tool toolCursor: 0 replay (76), 1 take back, 2 hint (60), 3 bomb (10), 4 side swap (9).
     */
    private void selectTool() {
        ChessScreen.playSound("press");
        switch (this.toolCursor) {
            case 0:
                this.setPendingScreen(76, true);
                return;
            case 1:
                if (ChessScreen.playMode != 0 && ChessScreen.playMode != 2 && ChessScreen.playMode != 1) {
                    break;
                }
                if (this.canRestore) {
                    this.takeBack();
                    this.setPendingScreen(50, true);
                    Painter.setMusic(ChessScreen.soundUndo, false);
                    return;
                }
                this.host.showMessage("\u73b0\u5728\u4e0d\u80fd\u6094\u68cb\uff01", 10);
                return;
            case 2:
                if (ChessScreen.playMode != 0 && ChessScreen.playMode != 2 && ChessScreen.playMode != 1) {
                    break;
                }
                this.setPendingScreen(60, true);
                Painter.setMusic(ChessScreen.soundRecommend, false);
                return;
            case 3:
                if (this.optionEnabled[3] != 0) {
                    this.setPendingScreen(10, true);
                    return;
                }
                break;
            case 4:
                this.setPendingScreen(9, true);
                Painter.setMusic(ChessScreen.soundChange, false);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the background, portraits, move counter and pieces, then advances the bomb flash and
     * the shake. Every board screen calls it first, so those counters advance once per frame.
     */
    private void drawBoard(Graphics graphics) {
        // Anchor 17 is the MIDP TOP | HCENTER. The background follows both the shake and the
        // drawYOffset jolts.
        graphics.drawImage(ChessScreen.rsrResource.getImage(4 + this.styleIndex), this.screenWidth / 2 + this.shakeX,
                0 + this.drawYOffset + this.shakeY, 17);
        if (this.bluetoothMatch) {
            graphics.drawImage(ChessScreen.rsrResource.getImage(0 + (this.styleIndex == 2 ? 3 : this.styleIndex)), 240,
                    320, 40);
        }
        if (ChessScreen.playMode == 2) {
            // In puzzle mode, the player's portrait depends on the level (12 below level 5,
            // otherwise 6) and the opponent's comes from portraitIds.
            int portrait = 0;
            switch (this.gameMode) {
                case 0:
                    portrait = portraitIds[this.levelIndex];
                    break;
                case 1:
                    portrait = portraitIds[this.bookIndex];
                    break;
                case 2:
                    portrait = portraitIds[10];
                    break;
                default:
                    break;
            }
            this.drawPortrait(this.levelIndex < 5 ? 12 : 6, true);
            this.drawPortrait(portrait + 1, false);
        } else {
            this.drawPortrait(6, true);
            this.drawPortrait(this.opponentLevel % 13 + 1, false);
        }
        // Hint screens 60 and 61 run with boardFlipped toggled, so the counter's row is toggled
        // back for them.
        boolean flipped = this.boardFlipped;
        if (this.screenId == 60 || this.screenId == 61) {
            flipped = !flipped;
        }
        // AI screens 70 to 74 show the AI's counter and the rest show the player's, each in the
        // digit row of its side; ranked games use the per-slot counts.
        switch (this.screenId) {
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
                if (ChessScreen.playMode == 1) {
                    this.drawCounter(this.computerMoveCounts[this.opponentLevel], flipped);
                    break;
                }
                this.drawCounter(this.computerMoves, flipped);
                break;
            default:
                if (ChessScreen.playMode == 1) {
                    this.drawCounter(this.playerMoveCounts[this.opponentLevel], !flipped);
                    break;
                }
                this.drawCounter(this.playerMoves, !flipped);
                break;
        }
        this.drawPieces(graphics, 0);
        // Bomb flash: 7 frames of explosion images from 42 at the cursor, with a white screen on
        // every even step.
        if (this.animating && this.flashing) {
            if (this.flashStep % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
            }
            ChessScreen.effectPack.getImage(42 + this.flashStep);
            graphics.drawImage(ChessScreen.effectPack.image, this.cursorX, this.cursorY - 15, 3);
            this.flashStep++;
            if (this.flashStep == 7) {
                this.flashing = false;
                this.flashStep = 0;
            }
        }
        // Shake: 8 frames cycling x +1, x -1, y -1 and y +1, then both offsets return to 0.
        if (this.shakeStep != 0) {
            if (this.shakeStep % 4 == 0) {
                this.shakeX = 1;
            }
            if (this.shakeStep % 4 == 1) {
                this.shakeX = -1;
            }
            if (this.shakeStep % 4 == 2) {
                this.shakeY = -1;
            }
            if (this.shakeStep % 4 == 3) {
                this.shakeY = 1;
            }
            this.shakeStep++;
            if (this.shakeStep >= 8) {
                this.shakeX = 0;
                this.shakeY = 0;
                this.shakeStep = 0;
            }
        }
    }

    /**
     * Slides the moving piece from (fromX, fromY) to (toX, toY) over moveSteps frames by linear
     * interpolation, optionally with the hand above it, then holds it at the target with dust
     * frames. The drop sound plays once stepIndex reaches moveSteps + 2. After 8 held frames,
     * syncBoard runs and screen 52 (next 0) or 73 (next 1) is queued. With moveSteps 4, frames 0
     * to 4 interpolate and 5 to 12 hold.
     */
    private void drawMoveAnimation(Graphics graphics, boolean withHand, int next) {
        if (this.stepIndex > this.moveSteps) {
            int frame = this.stepIndex - this.moveSteps;
            if (frame > 0 && frame < 4 && this.animating) {
                ChessScreen.effectPack.getImage(frame + 0 - 1);
                graphics.drawImage(ChessScreen.effectPack.image, this.toX, this.toY, 24);
            }
            // The colour comes from board[moveFrom], which still holds the piece because board has
            // not been synced; codes below 16 are drawn red.
            this.drawPieceAt(this.moveFrom, true, this.board[this.moveFrom] < 16, this.fromX + (this.toX - this.fromX),
                    this.fromY + (this.toY - this.fromY), 0);
            if (withHand) {
                ChessScreen.smlResource.getImage(85);
                graphics.drawImage(ChessScreen.smlResource.image, this.fromX + (this.toX - this.fromX),
                        this.fromY + (this.toY - this.fromY) - 20, 3);
            }
        } else {
            this.drawPieceAt(this.moveFrom, true, this.board[this.moveFrom] < 16,
                    this.fromX + (this.toX - this.fromX) * this.stepIndex / this.moveSteps,
                    this.fromY + (this.toY - this.fromY) * this.stepIndex / this.moveSteps, 0);
            if (withHand) {
                ChessScreen.smlResource.getImage(85);
                graphics.drawImage(ChessScreen.smlResource.image,
                        this.fromX + (this.toX - this.fromX) * this.stepIndex / this.moveSteps,
                        this.fromY + (this.toY - this.fromY) * this.stepIndex / this.moveSteps - 20, 3);
            }
        }
        this.stepIndex++;
        if (this.stepIndex == this.moveSteps + 2) {
            Painter.setMusic(ChessScreen.soundDrop, false);
        }
        if (this.stepIndex > this.moveSteps + 8) {
            this.syncBoard();
            switch (next) {
                case 0:
                    this.setPendingScreen(52, true);
                    return;
                case 1:
                    this.setPendingScreen(73, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the hand from its start, above the board for side 1 and below it for side 0, to
     * (targetX, targetY) over moveSteps frames and holds it for 8 more. It then queues the move
     * animation: 72 for the AI, 62 for the hint move.
     */
    private void drawHandAnimation(Graphics graphics, int side) {
        int startX = 0;
        int startY = 0;
        int next = 0;
        switch (side) {
            case 0:
                startX = 120;
                startY = 330;
                next = 62;
                break;
            case 1:
                startX = 120;
                startY = -10;
                next = 72;
                break;
            default:
                break;
        }
        ChessScreen.smlResource.getImage(85);
        if (this.stepIndex > this.moveSteps) {
            graphics.drawImage(ChessScreen.smlResource.image, startX + (this.targetX - startX),
                    startY + (this.targetY - startY) - 20, 3);
        } else {
            graphics.drawImage(ChessScreen.smlResource.image,
                    startX + (this.targetX - startX) * this.stepIndex / this.moveSteps,
                    startY + (this.targetY - startY) * this.stepIndex / this.moveSteps - 20, 3);
        }
        this.stepIndex++;
        if (this.stepIndex > this.moveSteps + 8) {
            this.setPendingScreen(next, true);
        }
    }

    /**
     * Draws the selected piece raised, the hint markers and the cursor. A capture target gets the
     * pulsing marker kind 3 and an empty target an animated dot. It also advances the slide
     * started by moveCursor, 8 px a frame for 4 frames, followed by a snap to the cell.
     */
    private void drawSelection(Graphics graphics) {
        if (this.selectedSquare > 0) {
            this.drawPiece(this.selectedSquare, true, this.board[this.selectedSquare] < 16, 0);
            int cursor = this.updateCursorPosition();
            if (this.selectedSquare != cursor) {
                this.drawMarker(this.squarePixel(this.selectedSquare) & 0xffff,
                        this.squarePixel(this.selectedSquare) >> 16, 2, 0);
            }
            if (this.showHints) {
                // Every square is tested with isLegalMove; BOARD_MASK leaves out the margin cells
                // of the 256-cell array.
                for (int sq = 0; sq < 256; sq++) {
                    if (Position.BOARD_MASK[sq] == 1
                            && this.position.isLegalMove(Position.encodeMove(this.selectedSquare, sq))) {
                        if (this.position.squares[sq] > 0) {
                            this.drawMarker(this.squarePixel(sq) & 0xffff, this.squarePixel(sq) >> 16, 3, 0);
                        } else {
                            graphics.drawImage(ChessScreen.smlResource.getImage(0 + this.highlightFrame),
                                    this.squarePixel(sq) & 0xffff, this.squarePixel(sq) >> 16, 3);
                        }
                    }
                }
                this.highlightTimer++;
                if (this.highlightTimer % 3 == 1) {
                    this.highlightFrame++;
                }
                if (this.highlightTimer == 100) {
                    this.highlightTimer = 0;
                }
                if (this.highlightFrame > 2) {
                    this.highlightFrame = 0;
                }
            }
        }
        if (this.moveDirection >= 0) {
            switch (this.moveDirection) {
                case 0:
                    this.cursorX += 8;
                    break;
                case 1:
                    this.cursorY += 8;
                    break;
                case 2:
                    this.cursorX -= 8;
                    break;
                case 3:
                    this.cursorY -= 8;
                    break;
                default:
                    break;
            }
            this.slideTicks++;
            if (this.slideTicks > 3) {
                this.updateCursorPosition();
                this.moveDirection = -1;
                this.slideTicks = 0;
            }
        } else {
            int cursor = this.updateCursorPosition();
            byte piece = this.board[cursor];
            if (piece > 0) {
                this.drawPiece(cursor, true, piece < 16, 0);
            }
        }
        int cursor = this.updateCursorPosition();
        byte piece = this.board[cursor];
        // Cursor marker: kind 0 over a piece and 1 over an empty cell. It blinks only over pieces
        // of the side to move.
        this.drawMarker(this.cursorX - 1, this.cursorY, piece > 0 ? 0 : 1,
                (piece & Position.sideTag(this.position.sideToMove)) != 0 ? 2 : 1);
    }

    /**
     * Draws marker kind 0..3 from images 19 (kind 0), 20 (kinds 1 and 2) and 21 (kind 3). Kinds 0
     * to 2 use half of a two-frame image: kind 0 the half given by markerFrame, 1 the left half
     * and 2 the right. Blink mode 2 switches frames every 6 calls. Kind 3 draws the whole image
     * with glowAlpha, which steps by 20 and turns above 80 and below 20: 20, 40, 60, 80, 100, 80,
     * down to 0, then 20.
     */
    private void drawMarker(int x, int y, int kind, int blink) {
        this.currentImage = ChessScreen.smlResource.getImage(19 + (kind == 0 ? 0 : kind != 1 && kind != 2 ? 2 : 1));
        int half = this.currentImage.getWidth() / 2;
        switch (blink) {
            case 0:
                this.markerFrame = 0;
                break;
            case 1:
                this.markerFrame = 1;
                break;
            case 2:
                this.updateCursorPosition();
                this.idleFrames++;
                this.markerFrame = this.idleFrames % 12 < 6 ? 1 : 0;
                break;
            default:
                break;
        }
        switch (kind) {
            case 0:
                ChessScreen.drawImageClipped(Painter.screen, ChessScreen.smlResource.image, x, y, this.markerFrame * half,
                        0, half, this.currentImage.getHeight(), 3);
                return;
            case 1:
                ChessScreen.drawImageClipped(Painter.screen, ChessScreen.smlResource.image, x, y, 0, 0, half,
                        this.currentImage.getHeight(), 3);
                return;
            case 2:
                ChessScreen.drawImageClipped(Painter.screen, ChessScreen.smlResource.image, x, y, half, 0, half,
                        this.currentImage.getHeight(), 3);
                return;
            case 3:
                Painter.screen.drawImage(ImageUtil.withAlpha(this.currentImage, this.glowAlpha), x, y, 3);
                this.glowAlpha += this.glowStep;
                if (this.glowAlpha > 80) {
                    this.glowStep = -20;
                    return;
                }
                if (this.glowAlpha < 20) {
                    this.glowStep = 20;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Converts the cursor cell to a square, flipped when the board is, and snaps cursorX and
     * cursorY to that square's pixel; returns the square.
     */
    private int updateCursorPosition() {
        int square = Position.squareAt(this.cursorFile + 3, this.cursorRank + 3);
        if (this.boardFlipped) {
            square = Position.flipSquare(square);
        }
        int pixel = this.squarePixel(square);
        this.cursorX = pixel & 0xffff;
        this.cursorY = pixel >> 16;
        this.pointerFrame++;
        this.pointerFrame %= 4;
        return square;
    }

    /**
     * Draws value as text at x 126 and the given y with anchor 20 (TOP | LEFT).
     */
    private static void drawNumber(int x, int y, int value) {
        Painter.screen.drawString("" + value, 126, y, 20);
    }

    /**
     * Draws value, clamped to 0..999, as three digits from a sheet of 10 columns and 2 rows,
     * centred on x 120 at y 20. top picks row 0, otherwise row 1. For example, 57 shows 0, 5 and
     * 7.
     */
    private void drawCounter(int value, boolean top) {
        if (value > 999) {
            value = 999;
        }
        if (value < 0) {
            value = 0;
        }
        ChessScreen.smlResource.getImage(67);
        int digitWidth = ChessScreen.smlResource.image.getWidth() / 10;
        int digitHeight = ChessScreen.smlResource.image.getHeight() / 2;
        ChessScreen.drawImageClipped(Painter.screen, ChessScreen.smlResource.image, 120 - digitWidth, 20,
                value / 100 * digitWidth, top ? 0 : digitHeight, digitWidth, digitHeight, 17);
        ChessScreen.drawImageClipped(Painter.screen, ChessScreen.smlResource.image, 120, 20,
                value / 10 % 10 * digitWidth, top ? 0 : digitHeight, digitWidth, digitHeight, 17);
        ChessScreen.drawImageClipped(Painter.screen, ChessScreen.smlResource.image, digitWidth + 120, 20,
                value % 10 * digitWidth, top ? 0 : digitHeight, digitWidth, digitHeight, 17);
    }

    /**
     * Draws the last-move highlight and every piece, from board (source 0) or from replayBoard
     * (source 1).
     */
    private void drawPieces(Graphics graphics, int source) {
        // The highlight shows on the play screens 49 to 76 and on the result screen, except 72 and
        // 74, where the AI's move is still travelling. It blinks off one frame in ten and draws a
        // 3-px line with a pulsing dot at its start.
        if (this.highlightFrom != -1 && this.highlightTo != -1
                && (this.screenId >= 49 && this.screenId <= 76 || this.screenId == 2) && this.screenId != 72
                && this.screenId != 74) {
            // highlightFrom packs the rank low and the file high, which cellPixel takes as row and
            // column.
            int from = this.cellPixel(this.highlightFrom & 0xffff, this.highlightFrom >> 16);
            int to = this.cellPixel(this.highlightTo & 0xffff, this.highlightTo >> 16);
            graphics.setColor(16711680);
            int endY = to >> 16;
            int endX = to & 0xffff;
            int startY = from >> 16;
            int startX = from & 0xffff;
            this.animPhase++;
            if (this.animPhase > 100) {
                this.animPhase = 0;
            }
            if (this.animPhase % 10 != 0) {
                this.currentImage = ChessScreen.smlResource.getImage(0 + this.pulseFrame);
                Painter.screen.drawImage(this.currentImage, startX, startY, 3);
                this.pulseTimer++;
                if (this.pulseTimer % 3 == 1) {
                    this.pulseFrame++;
                }
                if (this.pulseTimer == 100) {
                    this.pulseTimer = 0;
                }
                if (this.pulseFrame > 2) {
                    this.pulseFrame = 0;
                }
                Painter.screen.setColor(3891308);
                Painter.screen.drawLine(startX - 1, startY - 1, endX - 1, endY - 1);
                Painter.screen.drawLine(startX, startY, endX, endY);
                Painter.screen.drawLine(startX + 1, startY + 1, endX + 1, endY + 1);
            }
        }
        for (int sq = 0; sq < 256; sq++) {
            byte piece;
            // Only board squares are drawn, and the moving piece's source is skipped while
            // showSourceSquare is false.
            if (Position.inBoard(sq) && (piece = source == 0 ? this.board[sq] : this.replayBoard[sq]) > 0
                    && (this.showSourceSquare || sq != this.moveFrom)) {
                this.drawPiece(sq, false, piece < 16, source);
            }
        }
    }

    /**
     * Draws one piece at pixel (x, y) from a sheet of 7 columns and 2 rows: column piece % 8, row
     * 0 for red and row 1 for black. Sheets 7 and 8 are the flat ones and 9 and 10 the raised
     * ones; style 0 uses the first of each pair, styles 1 and 2 the second. For example, code 12
     * uses column 4.
     */
    private void drawPieceAt(int square, boolean raised, boolean red, int x, int y, int source) {
        int sheet = 0;
        switch (this.styleIndex) {
            case 0:
                sheet = 0 + (raised ? 2 : 0);
                break;
            case 1:
            case 2:
                sheet = 1 + (raised ? 2 : 0);
                break;
            default:
                break;
        }
        this.currentImage = ChessScreen.rsrResource.getImage(sheet + 7);
        int type = (source == 0 ? this.board[square] : this.replayBoard[square]) % 8;
        int width = this.currentImage.getWidth() / 7;
        int height = this.currentImage.getHeight() / 2;
        ChessScreen.drawImageClipped(Painter.screen, this.currentImage, x, y + this.drawYOffset, type * width,
                !red ? height : 0, width, height, 3);
    }

    private void drawPiece(int square, boolean raised, boolean red, int source) {
        int pixel = this.squarePixel(square);
        this.drawPieceAt(square, raised, red, pixel & 0xffff, (pixel >> 16) + this.drawYOffset, source);
    }

    /**
     * Returns a square's cell in display orientation, packed as rank + (file << 16), both counted
     * from the first playing cell (hence the - 3). mirrored reverses the flip test to cancel the
     * toggle made for the hint search.
     */
    private int squareCoords(int sq) {
        int square = this.boardFlipped ? Position.flipSquare(sq) : sq;
        if (this.mirrored) {
            square = !this.boardFlipped ? Position.flipSquare(sq) : sq;
        }
        int file = Position.fileOf(square) - 3;
        int rank = Position.rankOf(square) - 3;
        return rank + (file << 16);
    }

    /**
     * Pixel centre of a square, packed as x + (y << 16): x = boardLeft + file * cellSize + 15 and
     * y = rank * cellSize + 56, 20 px higher on the replay screen, plus the shake. With cellSize
     * 26 and boardLeft 3, file 4 and rank 2 give x 122 and y 108. Callers unpack with & 0xffff and
     * >> 16, which needs x in 0..65535.
     */
    private int squarePixel(int sq) {
        int square = this.boardFlipped ? Position.flipSquare(sq) : sq;
        if (this.mirrored) {
            square = !this.boardFlipped ? Position.flipSquare(sq) : sq;
        }
        int file = Position.fileOf(square) - 3;
        int rank = Position.rankOf(square) - 3;
        int x = this.boardLeft + file * this.cellSize + 11 + 4;
        int y = 2 + rank * this.cellSize + 2 + 10 + 42;
        if (this.screenId == 76) {
            y -= 20;
        }
        return x + this.shakeX + (y + this.shakeY << 16);
    }

    /**
     * Like squarePixel, but for a cell already in display orientation and without boardLeft or the
     * shake.
     */
    private int cellPixel(int row, int column) {
        int x = 0 + column * this.cellSize + 11 + 4;
        int y = 2 + row * this.cellSize + 2 + 10 + 42;
        if (this.screenId == 76) {
            y -= 20;
        }
        return x + (y << 16);
    }

    /**
     * Sets up 20 columns x 6 particles for the swap effect. Particles in each column sit 11 px apart
     * from x 10, and alternate up and down.
     */
    private void initParticles(int count, int kind) {
        this.particleImage = 0;
        this.particleFrameCount = 6;
        this.particleX = new int[20 * this.particleFrameCount];
        this.particleY = new int[20 * this.particleFrameCount];
        this.particleFrame = new int[20 * this.particleFrameCount];
        this.particleSpeed = new int[20 * this.particleFrameCount];
        this.particleBaseX = new int[20 * this.particleFrameCount];
        this.particleTick = 0;
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < this.particleFrameCount; j++) {
                // Index i + j * 20 is column i, row j. Screen 9 lets row j move from frame j, and
                // every particle starts at y 160, where it is not drawn.
                this.particleFrame[i + j * 20] = Painter.randomInt(0, this.particleFrameCount - 1);
                this.particleX[i + j * 20] = 10 + i * 220 / 20;
                this.particleBaseX[i + j * 20] = 10 + i * 220 / 20;
                this.particleSpeed[i + j * 20] = (i + j * 20) % 2 == 0 ? 1 : -1;
                this.particleY[i + j * 20] = 160;
            }
        }
    }

    private void clearBoard() {
        for (int i = 0; i < 256; i++) {
            this.board[i] = 0;
        }
    }

    /**
     * Resets all turn, animation and counter state, sizes the board and builds the start position
     * for playMode (free, ranked or puzzle). It then either queues the intro (screen 8) or goes
     * straight to startTurn. It serves new games, restarts and the replay restart.
     */
    protected final void newGame(boolean isNewGame, boolean withIntro) {
        this.isNewGame = isNewGame;
        this.slideState = 0;
        this.slideCounter = 0;
        this.mirrored = false;
        this.transitionReady = true;
        this.phaseTick = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.pieceCaptured = false;
        this.moveDirection = -1;
        this.pendingAction = 0;
        this.spinFrame = 0;
        this.menuCursor = 0;
        this.drawYOffset = 0;
        this.slideTicks = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        this.slideTicks = 0;
        this.fromX = 0;
        this.fromY = 0;
        this.toX = 0;
        this.toY = 0;
        this.moveSteps = 0;
        this.stepIndex = 0;
        this.showSourceSquare = true;
        this.outcome = -1;
        this.moveFrom = 0;
        this.moveTo = 0;
        this.gameOver = false;
        this.justMoved = false;
        this.introX = 0;
        this.slideY = -20;
        this.animPhase = 0;
        this.animIndex = 0;
        this.animSpeed = 2;
        this.canRestore = false;
        this.hasMoved = false;
        this.scoreDelta = 0;
        this.highlightFrom = -1;
        this.highlightTo = -1;
        this.cursorFile = 7;
        this.cursorRank = 7;
        this.selectedSquare = 0;
        this.aiMove = 0;
        this.bombReady = true;
        int cell = this.cellPixel(this.cursorFile, this.cursorRank);
        this.cursorX = cell & 0xffff;
        this.cursorY = cell >> 16;
        this.computerMoveCounts[this.slotIndex] = 0;
        this.playerMoveCounts[this.slotIndex] = 0;
        this.computerMoves = 0;
        this.playerMoves = 0;
        this.screenWidth = 240;
        this.screenHeight = 320;
        // width of the board image, read from its header in the resource pack
        ImagePack pack = ChessScreen.rsrResource;
        int boardWidth;
        // Reads a big-endian int from bytes 16 to 19 of resource 4. With no such entry, boardWidth
        // stays 0 and boardLeft becomes 120.
        if (4 >= pack.count) {
            boardWidth = 0;
        } else {
            int offset = pack.offsets[4];
            boardWidth = 0xff & pack.data[offset + 19] | (0xff & pack.data[offset + 18]) << 8
                    | (0xff & pack.data[offset + 17]) << 16 | (0xff & pack.data[offset + 16]) << 24;
        }
        this.boardLeft = (this.screenWidth - boardWidth) / 2;
        // The cell size is the smaller of width / 9 and height / 10, rounded down to 40, 36, 26,
        // 19 or 14; 240 x 320 gives min(26, 32) = 26.
        this.cellSize = Math.min(this.screenWidth / 9, this.screenHeight / 10);
        if (this.cellSize >= 40) {
            this.cellSize = 40;
        } else if (this.cellSize >= 36) {
            this.cellSize = 36;
        } else if (this.cellSize >= 26) {
            this.cellSize = 26;
        } else if (this.cellSize >= 19) {
            this.cellSize = 19;
        } else {
            this.cellSize = 14;
        }
        switch (ChessScreen.playMode) {
            case 0: {
                if (ChessScreen.playMode == 0) {
                    this.opponentLevel = this.host.levelSetting;
                    thinkTime = thinkTimes[this.opponentLevel];
                    // handicapSetting 0 selects the handicap builder (layout 4), while 1 and 2
                    // pick start FENs 0 and 3.
                    switch (this.host.handicapSetting) {
                        case 0:
                            this.startLayout = 4;
                            break;
                        case 1:
                            this.startLayout = 0;
                            break;
                        case 2:
                            this.startLayout = 3;
                            break;
                        default:
                            break;
                    }
                }
                // colorSetting 1 gives the player the second side.
                this.boardFlipped = this.host.colorSetting == 1;
                this.clearBoard();
                if (this.startLayout < 4) {
                    this.position.fromFen(Position.startFens[this.startLayout]);
                } else {
                    // handicap setup: rooks, knights and cannons may be removed
                    String left = "";
                    String right = "";
                    // The back-rank pieces on each side of the palace are built from both ends:
                    // the rook as 'R' or '1', then the knight as 'N' or '1', so each side's text
                    // grows toward the centre.
                    switch (this.host.handicaps[0]) {
                        case 0:
                            left = "R";
                            right = "R";
                            break;
                        case 1:
                            left = "R";
                            right = "1";
                            break;
                        case 2:
                            left = "1";
                            right = "1";
                            break;
                        default:
                            break;
                    }
                    switch (this.host.handicaps[1]) {
                        case 0:
                            left = left + "N";
                            right = "N" + right;
                            break;
                        case 1:
                            left = left + "1";
                            right = "N" + right;
                            break;
                        case 2:
                            left = left + "1";
                            right = "1" + right;
                            break;
                        default:
                            break;
                    }
                    String cannons = "";
                    // Cannon rank: both cannons, one of them removed, or none (9 empty files).
                    switch (this.host.handicaps[2]) {
                        case 0:
                            cannons = "1C5C1";
                            break;
                        case 1:
                            cannons = "1C7";
                            break;
                        case 2:
                            cannons = "9";
                            break;
                        default:
                            break;
                    }
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("rnbakabnr/9/1c5c1/p1p1p1p1p1/9/9/P1P1P1P1P/");
                    buffer.append(cannons);
                    buffer.append("/9/");
                    // Adjacent empties are merged into one FEN digit. With handicaps {1, 2, 0},
                    // left is 'R' + '1' = 'R1' and right is '1' + '1' = '11', which becomes '2',
                    // so the rank reads 'R1BAKAB2', nine files wide.
                    if (left.equals("11")) {
                        left = "2";
                    }
                    buffer.append(left);
                    buffer.append("BAKAB");
                    if (right.equals("11")) {
                        right = "2";
                    }
                    buffer.append(right);
                    buffer.append(" w - - 0 1");
                    this.position.fromFen(buffer.toString());
                }
                // Both snapshots start at the initial position, so there is nothing to take back
                // yet.
                for (int i = 0; i < 256; i++) {
                    this.lastBoard[i] = this.position.squares[i];
                    this.undoBoard[i] = this.position.squares[i];
                }
                this.computerMoves = 0;
                this.playerMoves = 0;
                break;
            }
            case 1:
                this.setupRankedGame();
                break;
            case 2:
                this.setupPuzzle();
                break;
            default:
                break;
        }
        this.outcome = -1;
        if (withIntro) {
            this.setPendingScreen(8, true);
        }
        // boardSetting 3 picks a random board style for each game.
        if (this.host.boardSetting == 3) {
            this.styleIndex = Painter.randomInt(0, 2);
        }
        tutorialStep = 0;
        if (!withIntro) {
            this.startTurn();
        }
    }

    /**
     * Loads the ranked profile and sets up slot slotIndex, taking difficulty and orientation from
     * the slot. A saved slot rebuilds the position piece by piece from its 256-byte slice and
     * restores its move counters; otherwise the first start FEN is used.
     */
    private void setupRankedGame() {
        this.loadRanked();
        this.opponentLevel = this.slotIndex;
        thinkTime = thinkTimes[this.opponentLevel];
        this.boardFlipped = this.flipSides[this.slotIndex];
        if (this.slotHasSave[this.slotIndex]) {
            this.clearBoard();
            this.position.clearSquares();
            for (int i = 0; i < 256; i++) {
                byte piece;
                if ((piece = this.savedBoards[256 * this.slotIndex + i]) > 0) {
                    this.position.addPiece(i, piece);
                }
            }
            this.position.resetHistory();
            this.computerMoveCounts[this.slotIndex] = Painter.readRecord(16836, this.slotIndex);
            this.playerMoveCounts[this.slotIndex] = Painter.readRecord(16580, this.slotIndex);
            // The save is taken after an AI move, so syncSide gives the move back to the player.
            this.syncSide();
        } else {
            this.syncSide();
            this.clearBoard();
            this.position.fromFen(Position.startFens[0]);
        }
        for (int i = 0; i < 256; i++) {
            this.lastBoard[i] = this.position.squares[i];
            this.undoBoard[i] = this.position.squares[i];
        }
    }

    /**
     * Loads the puzzle FEN, always unflipped with the player to move, and uses the longest think
     * time. It also keeps a copy of the start squares for the replay.
     */
    private void setupPuzzle() {
        this.clearBoard();
        String fen = this.loadPuzzleFen();
        new StringBuffer().append("fen:").append(fen).toString();
        this.position.fromFen(fen);
        this.boardFlipped = false;
        this.syncSide();
        for (int i = 0; i < 256; i++) {
            this.lastBoard[i] = this.position.squares[i];
            this.undoBoard[i] = this.position.squares[i];
        }
        this.playerMoveCounts[this.opponentLevel] = 0;
        this.computerMoveCounts[this.opponentLevel] = 0;
        thinkTime = thinkTimes[3];
        this.computerMoves = 0;
        this.playerMoves = 0;
        System.arraycopy(this.position.squares, 0, this.startBoard, 0, 256);
    }

    /**
     * Finds the FEN of the current puzzle in pack 'cj'. City puzzles 0 to 9 share entry 11 at
     * index (levelIndex - 1) * 10 + puzzleIndex, and later ones come from entry levelIndex - 1.
     * Book puzzles come from entry bookIndex - 1 at listCursor, and the special puzzle is entry
     * 10, item 0. Any exception returns an empty string.
     */
    private String loadPuzzleFen() {
        try {
            ImagePack pack = new ImagePack("cj", 0, 0);
            String fen = "";
            switch (this.gameMode) {
                case 0: {
                    if (this.puzzleIndex < 10) {
                        FenList list = new FenList(pack.openStream(11));
                        pack.closeStream();
                        fen = list.get((this.levelIndex - 1) * 10 + this.puzzleIndex);
                        break;
                    }
                    FenList list = new FenList(pack.openStream(0 + (this.levelIndex - 1)));
                    pack.closeStream();
                    fen = list.get(this.puzzleIndex);
                    break;
                }
                case 1: {
                    FenList list = new FenList(pack.openStream(0 + (this.bookIndex - 1)));
                    pack.closeStream();
                    fen = list.get(this.listCursor);
                    break;
                }
                case 2: {
                    FenList list = new FenList(pack.openStream(10));
                    pack.closeStream();
                    fen = list.get(0);
                    break;
                }
                default:
                    break;
            }
            return fen;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Syncs the display board and picks who opens. The player (49) does when the side to move
     * matches the orientation (side 0 unflipped, the other side flipped) or when a saved ranked
     * slot was resumed; otherwise the AI (70).
     */
    private void startTurn() {
        this.syncBoard();
        if (ChessScreen.playMode == 1 && this.slotHasSave[this.slotIndex]
                || (this.position.sideToMove == 0 ? !this.boardFlipped : this.boardFlipped)) {
            this.setPendingScreen(49, true);
            return;
        }
        this.setPendingScreen(70, true);
    }

    /**
     * Handles a select on the cursor square. A piece of the side to move becomes the selection;
     * otherwise, with a selection, the move is encoded and tried. A move that isLegalMove accepts
     * but makeMove refuses shows one warning, an illegal move another, and a move that is made
     * goes to screen 51.
     */
    private void selectSquare() {
        int square = Position.squareAt(this.cursorFile + 3, this.cursorRank + 3);
        if (this.boardFlipped) {
            square = Position.flipSquare(square);
        }
        byte piece = this.board[square];
        this.justMoved = false;
        if (this.screenId == 10) {
            if ((piece & Position.sideTag(this.position.sideToMove)) != 0) {
                if (this.selectedSquare == square) {
                    this.bombSelected();
                    Painter.setMusic(ChessScreen.soundBoom, false);
                    this.shakeStep = 1;
                    return;
                }
                this.aiMove = 0;
                this.selectedSquare = square;
                Painter.setMusic(null, false);
            }
        } else {
            if ((piece & Position.sideTag(this.position.sideToMove)) != 0) {
                this.aiMove = 0;
                this.selectedSquare = square;
                Painter.setMusic(null, false);
                return;
            }
            if (this.selectedSquare > 0) {
                int move = Position.encodeMove(this.selectedSquare, square);
                boolean moved;
                if (this.position.isLegalMove(move)) {
                    if (this.position.makeMove(move)) {
                        if (this.position.captured()) {
                            this.pieceCaptured = true;
                            this.position.resetHistory();
                        }
                        this.selectedSquare = 0;
                        // handleMove on screen 51 animates whatever aiMove holds, so the player's
                        // move is stored here as well.
                        this.aiMove = move;
                        this.hasMoved = true;
                        moved = true;
                    } else {
                        this.host.showMessage("\u5bf9\u65b9\u5c06\u519b\uff01", 10);
                        Painter.setMusic(ChessScreen.soundAlarm, false);
                        moved = false;
                    }
                } else {
                    this.host.showMessage("\u4e0d\u80fd\u8fd9\u4e48\u8d70\u68cb\uff01", 10);
                    Painter.setMusic(ChessScreen.soundAlarm, false);
                    moved = false;
                }
                if (moved) {
                    this.justMoved = true;
                    this.setPendingScreen(51, true);
                }
            }
        }
    }

    /**
     * Tests the position after a move and sets outcome. side < 0 means the player just moved, side
     * >= 0 the AI. Mate of the side to move is a win (0) after the player's move and a loss (1)
     * after the AI's. More than 100 moves gives a draw (5).
     */
    private boolean checkGameEnd(int side) {
        if (this.position.isMate()) {
            this.outcome = side < 0 ? (byte) 0 : (byte) 1;
            return true;
        }
        int repetition;
        // repValue is scored for the side to move and negated after the AI's move, so value is
        // always seen from the AI's side: above WIN_VALUE is a player loss (3), below -WIN_VALUE a
        // player win (2), anything else a draw (4).
        if ((repetition = this.position.repStatus(3)) > 0) {
            int value = side < 0 ? this.position.repValue(repetition) : -this.position.repValue(repetition);
            this.outcome = value > Searcher.WIN_VALUE ? (byte) 3 : value < -Searcher.WIN_VALUE ? (byte) 2 : (byte) 4;
            return true;
        }
        if (this.position.moveCount > 100) {
            this.outcome = 5;
            return true;
        }
        // Only after an AI move that ends nothing do the undo snapshots advance; undo becomes
        // possible once the player has really moved.
        if (side >= 0) {
            switch (ChessScreen.playMode) {
                case 0:
                    System.arraycopy(this.lastBoard, 0, this.undoBoard, 0, 256);
                    System.arraycopy(this.position.squares, 0, this.lastBoard, 0, 256);
                    if (this.hasMoved) {
                        this.canRestore = true;
                    }
                    break;
                case 1:
                    // Ranked play also copies the position into the slot's slice of savedBoards,
                    // so a resumed slot always opens on the player's move.
                    System.arraycopy(this.position.squares, 0, this.savedBoards, this.slotIndex << 8, 256);
                    System.arraycopy(this.lastBoard, 0, this.undoBoard, 0, 256);
                    System.arraycopy(this.position.squares, 0, this.lastBoard, 0, 256);
                    this.slotHasSave[this.slotIndex] = true;
                    if (this.hasMoved) {
                        this.canRestore = true;
                    }
                    break;
                case 2:
                    System.arraycopy(this.lastBoard, 0, this.undoBoard, 0, 256);
                    System.arraycopy(this.position.squares, 0, this.lastBoard, 0, 256);
                    if (this.hasMoved) {
                        this.canRestore = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Fills aiMove for the side to move within thinkTime ms. An opening book move is used if it
     * does not walk straight into repetition. Otherwise legal moves are counted, and a single
     * legal move is played without search. If there are more, iterative deepening clears the hash
     * table, killers and history and searches from depth 1 up to LIMIT_DEPTH.
     */
    public final void searchBestMove() {
        Searcher searcher = this.searcher;
        int timeLimit = thinkTime;
        searcher.bestMove = searcher.position.bookMove();
        if (searcher.bestMove > 0) {
            searcher.position.makeMove(searcher.bestMove);
            if (searcher.position.repStatus(3) == 0) {
                searcher.position.undoMove();
                this.aiMove = searcher.bestMove;
                return;
            }
            searcher.position.undoMove();
        }
        int legalCount = 0;
        int[] moves = new int[128];
        // Each generated move is tried with makeMove, and the last legal one stays in bestMove, so
        // a lone legal move needs no search.
        int count = searcher.position.generateMoves(moves);
        for (int i = 0; i < count; i++) {
            if (searcher.position.makeMove(moves[i])) {
                searcher.position.undoMove();
                searcher.bestMove = moves[i];
                legalCount++;
            }
        }
        // iterative deepening unless only one legal move exists
        if (legalCount != 1) {
            for (int i = 0; i <= searcher.hashMask; i++) {
                HashEntry entry = searcher.hashTable[i];
                entry.flag = 0;
                entry.depth = 0;
                entry.value = 0;
                entry.lock = 0;
                entry.move = 0;
            }
            for (int i = 0; i < Position.LIMIT_DEPTH; i++) {
                searcher.killers[i][1] = 0;
                searcher.killers[i][0] = 0;
            }
            for (int i = 0; i < 4096; i++) {
                searcher.history[i] = 0;
            }
            searcher.bestMove = 0;
            searcher.nodes = 0;
            searcher.position.distance = 0;
            long start = System.currentTimeMillis();
            for (int depth = 1; depth <= Position.LIMIT_DEPTH; depth++) {
                int best = -Position.MATE_VALUE;
                MoveSorter sorter = new MoveSorter(searcher, searcher.bestMove);
                int move;
                while ((move = sorter.next()) > 0) {
                    if (searcher.position.makeMove(move)) {
                        // A move that gives check keeps the full depth instead of losing a ply.
                        int newDepth = searcher.position.inCheck() ? depth : depth - 1;
                        int value;
                        // Principal variation search at the root: the first move gets the full
                        // window, later ones a null window just above best, with a full re-search
                        // only when they beat it.
                        if (best == -Position.MATE_VALUE) {
                            value = -searcher.searchFull(-Position.MATE_VALUE, Position.MATE_VALUE, newDepth);
                        } else if ((value = -searcher.searchZeroWindow(-best - 1, -best, newDepth)) > best) {
                            value = -searcher.searchFull(-Position.MATE_VALUE, -best, newDepth);
                        }
                        searcher.position.undoMove();
                        if (value > best) {
                            best = value;
                            searcher.bestMove = move;
                            // Scores that are not mates get a random shift of -7..7, so equal
                            // moves are not always chosen the same way; a shift that lands exactly
                            // on drawValue is moved down by 1. For example, best 30 becomes any of
                            // 23..37.
                            if (best > -Searcher.WIN_VALUE && best < Searcher.WIN_VALUE) {
                                int jittered = best
                                        + ((Position.random.nextInt() & 7) - (Position.random.nextInt() & 7));
                                best = jittered == searcher.position.drawValue() ? jittered - 1 : jittered;
                            }
                        }
                    }
                }
                searcher.recordBest(searcher.bestMove, depth);
                if (best > Searcher.WIN_VALUE || best < -Searcher.WIN_VALUE) {
                    break;
                }
                // The time is checked only between depths, and a mate score stops the loop early,
                // so a depth in progress always finishes.
                searcher.elapsed = (int) (System.currentTimeMillis() - start);
                if (searcher.elapsed > timeLimit) {
                    break;
                }
            }
        }
        this.aiMove = searcher.bestMove;
    }

    /**
     * Gives the player the move: side 0 when unflipped and the other side when flipped, calling
     * changeSide only if needed.
     */
    private void syncSide() {
        if (!this.boardFlipped && this.position.sideToMove != 0) {
            this.position.changeSide();
        }
        if (this.boardFlipped && this.position.sideToMove == 0) {
            this.position.changeSide();
        }
    }

    /**
     * Steps back to undoBoard. The position is rebuilt piece by piece, the player gets the move,
     * the history is reset, and both snapshots become that position, so a second take back is
     * refused until new moves are made. Example: the player moves from P and the AI answers with
     * Q, leaving undoBoard P and lastBoard Q, so this restores P.
     */
    private void takeBack() {
        this.bombReady = true;
        System.arraycopy(this.undoBoard, 0, this.lastBoard, 0, 256);
        this.position.clearSquares();
        for (int i = 0; i < 256; i++) {
            byte piece;
            if ((piece = this.lastBoard[i]) > 0) {
                this.position.addPiece(i, piece);
            }
        }
        this.syncSide();
        this.position.resetHistory();
        System.arraycopy(this.lastBoard, 0, this.undoBoard, 0, 256);
        this.syncBoard();
        this.canRestore = false;
        this.hasMoved = false;
        this.computerMoves--;
        this.playerMoves--;
        this.highlightFrom = -1;
        this.highlightTo = -1;
    }

    /**
     * Marks every map cell locked, stops scrolling and restores the last chosen ranked slot from
     * the store.
     */
    public final void resetMap() {
        for (int i = 0; i < this.levelStatus.length; i++) {
            this.levelStatus[i] = 99;
        }
        this.focusedCell = -1;
        this.scrolling = false;
        this.bgOffsetX = 0;
        this.bgOffsetY = 0;
        this.bgTargetX = 0;
        this.bgTargetY = 0;
        this.slotIndex = Painter.readRecord(16497, 0);
        this.textScroll = 0;
    }

    /**
     * Reads puzzle and city progress from the store, creating the arrays on the first call, marks
     * which map cells are open and puts the cursor on the first open level.
     */
    public final void loadProgress() {
        if (this.unlockedBooks == null) {
            this.unlockedBooks = new boolean[14];
        }
        if (this.solvedPuzzles == null) {
            this.solvedPuzzles = new boolean[1104];
        }
        if (this.puzzleOpened == null) {
            this.puzzleOpened = new boolean[1104];
        }
        if (this.cityUnlocked == null) {
            this.cityUnlocked = new boolean[10];
        }
        for (int i = 0; i < this.unlockedBooks.length; i++) {
            this.unlockedBooks[i] = Painter.readRecord(17441, i) == 1;
        }
        for (int i = 0; i < this.solvedPuzzles.length; i++) {
            // Each stored puzzle value keeps solved in bit 1 and opened in bit 0, so 3 means
            // solved and opened.
            this.solvedPuzzles[i] = (Painter.readRecord(17665, i) >> 1 & 1) == 1;
        }
        for (int i = 0; i < this.puzzleOpened.length; i++) {
            // The first 16 puzzles of each 110-entry block always count as open.
            this.puzzleOpened[i] = i % 110 < 16 ? true : (Painter.readRecord(17665, i) & 1) == 1;
        }
        for (int i = 0; i < 10; i++) {
            this.cityUnlocked[i] = Painter.readRecord(17153, i) == 1;
        }
        bestCompleted = Painter.readRecord(17316, 0);
        this.levelStatus[puzzleOrder[0]] = 100;
        int firstOpen = 0;
        // Level i needs cityUnlocked[i - 1], and firstOpen ends as the lowest such level.
        for (int i = 1; i < this.levelStatus.length; i++) {
            if (this.cityUnlocked[i - 1]) {
                if (firstOpen == 0) {
                    firstOpen = i;
                }
                this.levelStatus[puzzleOrder[i]] = this.cityUnlocked[i - 1] ? 100 : 99;
            } else {
                this.levelStatus[puzzleOrder[i]] = 99;
            }
        }
        this.focusedCell = -1;
        this.scrolling = false;
        this.bgOffsetX = 0;
        this.bgOffsetY = 0;
        this.bgTargetX = 0;
        this.bgTargetY = 0;
        this.textScroll = 0;
        // With no city unlocked, the first run plays the opening story. The repeated switchTo,
        // applyPendingState and start calls have no further effect.
        if (!this.cityUnlocked[0]) {
            lastCompleted = 65535;
            this.levelStatus[puzzleOrder[0]] = 99;
            this.setLevel(0);
            ChessScreen.switchTo(13);
            this.host.applyPendingState();
            this.storyPager.start(0);
            ChessScreen.switchTo(13);
            this.host.applyPendingState();
            this.storyPager.start(0);
            return;
        }
        this.setLevel(firstOpen);
    }

    /**
     * Draws the scrolling map with its city markers and advances the scroll. States 12, 10 and 13
     * get a blinking cursor ring: three images for cursorPeriod frames each, then nothing until 4
     * * cursorPeriod. States 12 and 13 draw each city as locked, selected or plain; state 10 draws
     * the ranked slot badge. Touch codes 20480 + n select level n.
     */
    private void drawMap(Graphics graphics) {
        this.currentImage = ChessScreen.mapPack.getImage(42);
        graphics.drawImage(this.currentImage, this.bgOffsetX, this.bgOffsetY, 20);
        if (ChessScreen.state == 12 || ChessScreen.state == 10 || ChessScreen.state == 13) {
            if (this.cursorPulse < this.cursorPeriod) {
                this.currentImage = ChessScreen.mapPack.getImage(45);
            } else if (this.cursorPulse < 2 * this.cursorPeriod) {
                this.currentImage = ChessScreen.mapPack.getImage(46);
            } else if (this.cursorPulse < 3 * this.cursorPeriod) {
                this.currentImage = ChessScreen.mapPack.getImage(47);
            }
            if (this.cursorPulse < 3 * this.cursorPeriod) {
                graphics.drawImage(this.currentImage,
                        this.bgOffsetX + (cellOffsets[puzzleOrder[this.levelIndex]] & 0xffff),
                        this.bgOffsetY + (cellOffsets[puzzleOrder[this.levelIndex]] >> 16), 3);
            } else if (this.cursorPulse > 4 * this.cursorPeriod) {
                this.cursorPulse = 0;
            }
        }
        if (ChessScreen.state != 12 && ChessScreen.state != 13) {
            if (ChessScreen.state == 10) {
                this.currentImage = ChessScreen.smlResource.getImage(92 + this.slotIndex);
                graphics.drawImage(this.currentImage,
                        this.bgOffsetX + (cellOffsets[puzzleOrder[this.levelIndex]] & 0xffff),
                        this.bgOffsetY + (cellOffsets[puzzleOrder[this.levelIndex]] >> 16), 3);
            }
        } else {
            this.currentImage = ChessScreen.mapPack.getImage(43);
            for (int i = 1; i < 10; i++) {
                if (!this.cityUnlocked[i - 1]) {
                    graphics.drawImage(ChessScreen.mapPack.getImage(41),
                            this.bgOffsetX + (cellOffsets[puzzleOrder[i]] & 0xffff),
                            this.bgOffsetY + (cellOffsets[puzzleOrder[i]] >> 16), 3);
                } else if (i == this.levelIndex) {
                    ChessScreen.drawImageClipped(graphics, this.currentImage,
                            this.bgOffsetX + (cellOffsets[puzzleOrder[i]] & 0xffff),
                            this.bgOffsetY + (cellOffsets[puzzleOrder[i]] >> 16) - 18,
                            this.currentImage.getWidth() >> 1, puzzleOrder[i] * this.currentImage.getHeight() / 9,
                            this.currentImage.getWidth() >> 1, this.currentImage.getHeight() / 9, 3);
                } else if (ChessScreen.state != 13) {
                    ChessScreen.drawImageClipped(graphics, this.currentImage,
                            this.bgOffsetX + (cellOffsets[puzzleOrder[i]] & 0xffff),
                            this.bgOffsetY + (cellOffsets[puzzleOrder[i]] >> 16) - 18, 0,
                            puzzleOrder[i] * this.currentImage.getHeight() / 9, this.currentImage.getWidth() >> 1,
                            this.currentImage.getHeight() / 9, 3);
                }
            }
        }
        // On the level map, when levelIndex - 1 equals lastCompleted or bestCompleted, the screen
        // switches to the story (state 13).
        if (ChessScreen.state == 12
                && (lastCompleted == this.levelIndex - 1 || bestCompleted == this.levelIndex - 1)) {
            ChessScreen.switchTo(13);
            this.host.applyPendingState();
        }
        if (Painter.lastKey >= 20480 && Painter.lastKey <= 20480 + placeNames.length - 1) {
            this.levelIndex = Painter.lastKey - 20480;
            this.selectLevel(this.levelIndex);
            ChessScreen.playSound("move");
        }
        this.cursorPulse++;
        if (this.cursorPulse > 100) {
            this.cursorPulse = 50;
        }
        this.currentImage = ChessScreen.mapPack.getImage(42);
        if (this.currentImage != null) {
            // scroll the map towards the selected city
            if (this.bgOffsetX == this.bgTargetX && this.bgOffsetY == this.bgTargetY) {
                if (this.scrolling) {
                    this.scrolling = false;
                    this.levelStatus[this.focusedCell] = 1;
                }
                return;
            }
            if (this.bgOffsetX != this.bgTargetX) {
                this.scrolling = true;
                // The offset moves at most 15 px a frame and then snaps, so going from 0 to a
                // target of -40 passes -15, -30 and -40. It is clamped between -(width - 240) and
                // 0 so the map always covers the screen.
                if (Math.abs(this.bgTargetX - this.bgOffsetX) > 15) {
                    this.bgOffsetX += this.bgTargetX > this.bgOffsetX ? 15 : -15;
                } else {
                    this.bgOffsetX += this.bgTargetX - this.bgOffsetX;
                }
                if (Math.abs(this.bgOffsetX) > this.currentImage.getWidth() - 240) {
                    this.bgOffsetX = -(this.currentImage.getWidth() - 240);
                }
                if (this.bgOffsetX > 0) {
                    this.bgOffsetX = 0;
                }
            }
            if (this.bgOffsetY != this.bgTargetY) {
                this.scrolling = true;
                if (Math.abs(this.bgTargetY - this.bgOffsetY) > 15) {
                    this.bgOffsetY += this.bgTargetY > this.bgOffsetY ? 15 : -15;
                } else {
                    this.bgOffsetY += this.bgTargetY - this.bgOffsetY;
                }
                if (Math.abs(this.bgOffsetY) > this.currentImage.getHeight() - 320) {
                    this.bgOffsetY = -(this.currentImage.getHeight() - 320);
                }
                if (this.bgOffsetY > 0) {
                    this.bgOffsetY = 0;
                }
            }
        }
    }

    /**
     * Creates the story pager from resource 11 on first use and starts the segment for the current
     * progress: 2 * lastCompleted + 2 right after a city is completed, otherwise 2 * bestCompleted
     * + 1, otherwise segment 0. 65535 marks "none". For example, lastCompleted 2 loads segment 6.
     * Exceptions are ignored.
     */
    public final void startStory() {
        try {
            if (this.storyPager == null) {
                this.storyPager = new TextPager(ChessScreen.rsrResource.openStream(11), this.host);
                ChessScreen.rsrResource.closeStream();
            }
            // If no pager could be made, the story is skipped and the level map (12) is queued
            // without entry actions.
            if (this.storyPager == null) {
                this.setPendingScreen(12, false);
                return;
            }
            if (lastCompleted != 65535) {
                this.storyPager.loadSegment((lastCompleted << 1) + 1 + 1, true);
                return;
            }
            if (bestCompleted != 65535) {
                this.storyPager.start((bestCompleted << 1) + 1);
                return;
            }
            this.storyPager.start(0);
        } catch (Exception e) {
        }
    }

    public final void resetStory() {
        if (this.storyPager != null) {
            this.storyPager.reset();
        }
    }

    /**
     * Drops the pager and asks for garbage collection to free its text.
     */
    public final void releaseStory() {
        if (this.storyPager != null) {
            this.storyPager.release();
            this.storyPager = null;
            System.gc();
        }
    }

    /**
     * Marks a solved puzzle and applies the unlocks. kind 0 is a city or book puzzle in block book
     * (110 entries each); kind 1 is the special puzzle, stored from index 1100. Progress is saved
     * and flushed every time.
     */
    private void recordSolved(int kind, int book, int puzzle) {
        if (kind == 0) {
            boolean allSolved = true;
            // Puzzles 0 to 15 gate the next city only while that city is still locked.
            if (puzzle < 16 && !this.cityUnlocked[book + 1]) {
                this.solvedPuzzles[book * 110 + puzzle] = true;
                for (int i = book * 110; i < book * 110 + 16; i++) {
                    if (!this.solvedPuzzles[i]) {
                        allSolved = false;
                        break;
                    }
                }
                // the first 16 puzzles of a city unlock the rest and the next city
                if (allSolved) {
                    // Example: solving the last of entries 220 to 235 (book 2) opens entries 220
                    // to 299, sets lastCompleted to 2, unlocks book 2 and then unlocks city 3
                    // through unlockCity. Books 0, 3, 6 and 9 also unlock bonus book 10 + book /
                    // 3.
                    for (int i = 0; i < 80; i++) {
                        this.puzzleOpened[book * 110 + i] = true;
                    }
                    int city = book;
                    lastCompleted = city;
                    this.unlockedBooks[city] = true;
                    if (city % 3 == 0) {
                        this.unlockedBooks[10 + city / 3] = true;
                    }
                    String[] numerals = {"\u96f6", "\u58f9", "\u8d30", "\u53c1", "\u8086", "\u4f0d", "\u9646",
                            "\u67d2", "\u634c", "\u7396"};
                    // Books 0 to 7 get three lines naming the reward and the next city; later
                    // books get the closing lines.
                    if (city < 8) {
                        String nextCity = "\u3010" + placeNames[bookOrder[city + 2]] + "\u3011";
                        String currentCity = "\u3010" + placeNames[bookOrder[city + 1]] + "\u3011";
                        String reward = "\u5f97\u5230\u3010\u4e0a\u53e4\u6b8b\u7bc7" + numerals[city + 1]
                                + "\u4e4b\u5377\u3011";
                        String remaining = currentCity + "\u5269\u4f59" + 64
                                + "\u4e2a\u6b8b\u5c40\u89e3\u9501";
                        String opened = "\u65b0\u573a\u666f" + nextCity + "\u5f00\u542f!";
                        this.host.showLines(new String[]{reward, remaining, opened});
                        Painter.setMusic(ChessScreen.soundSwitch, false);
                    } else {
                        this.host.showLines(new String[]{"\u606d\u559c\u60a8\u6253\u901a\u5168\u5173",
                                "\u672c\u6a21\u5f0f\u5171720\u4e2a\u6b8b\u5c40",
                                "\u60a8\u53ef\u4ee5\u968f\u65f6\u6311\u6218\u5269\u4f59\u7684\u6b8b\u5c40\u3002"});
                        Painter.setMusic(ChessScreen.soundSwitch, false);
                    }
                    ChessScreen.switchTo(13);
                    this.host.applyPendingState();
                    if (city < 8) {
                        city++;
                        bestCompleted = city;
                        this.unlockCity(city, false);
                    }
                    this.openPuzzle(book, 16);
                    this.saveProgress();
                    Painter.flushStore();
                } else if (puzzle < 15) {
                    this.openPuzzle(book, puzzle + 1);
                }
            } else if (puzzle >= 16) {
                this.solvedPuzzles[book * 110 + puzzle] = true;
                if (puzzle < 108) {
                    this.openPuzzle(book, puzzle + 1);
                }
            } else if (puzzle < 108) {
                this.solvedPuzzles[book * 110 + puzzle] = true;
            }
            this.saveProgress();
            Painter.flushStore();
            return;
        }
        this.solvedPuzzles[puzzle + 1100] = true;
        this.saveProgress();
        Painter.flushStore();
    }

    /**
     * Unlocks city and its first puzzle, moves the level (one further when advance is set) and the
     * book to it, refocuses the map and saves.
     */
    public final void unlockCity(int city, boolean advance) {
        this.cityUnlocked[city] = true;
        this.puzzleOpened[city * 110] = true;
        this.levelIndex = advance ? city + 1 : city;
        if (advance) {
            this.puzzleIndex = 0;
            scrollStep = 0;
            this.pageIndex = 0;
        }
        this.bookIndex = city + 1;
        this.puzzleIndex = 0;
        scrollStep = 0;
        this.setLevel(advance ? city + 1 : city);
        this.saveProgress();
        Painter.flushStore();
    }

    /**
     * Opens puzzle puzzleIndex of block book and moves the strip to it. Indexes of 80 and above
     * are ignored because the strip has 80 slots. For example, 17 lands on page 2.
     */
    private void openPuzzle(int book, int puzzleIndex) {
        if (puzzleIndex >= 80) {
            return;
        }
        this.puzzleOpened[book * 110 + puzzleIndex] = true;
        this.puzzleIndex = puzzleIndex;
        this.pageIndex = this.puzzleIndex / 8;
        this.saveProgress();
        Painter.flushStore();
    }

    /**
     * Draws the map backdrop, the skip hint and the speaker portraits, then lets the pager update
     * and read keys: the repeating key for paging and the raw key for commands.
     */
    public final void paintStory(Graphics graphics) {
        this.drawMap(graphics);
        String hint = "\u6309\u53f3\u8f6f\u952e\u53ef\u8df3\u8fc7\u5267\u60c5\u3002 ";
        this.drawTicker(graphics, hint, 240 - graphics.getFont().stringWidth(hint) >> 1, 0, 240, 25, 1);
        if (this.storyPager.leftHead != -1) {
            this.drawSpeaker(0, 254, this.storyPager.leftHead, true);
        }
        if (this.storyPager.rightHead != -1) {
            this.drawSpeaker(240, 254, this.storyPager.rightHead, false);
        }
        this.storyPager.update();
        this.storyPager.onKey(Painter.repeatKey);
        this.storyPager.onCommand(Painter.lastKey);
    }

    /**
     * Level map screen. levelIndex 0 shows a shelf of 10 slots: slot 0 leads to the bonus list,
     * and slots 1 to 9 are books, greyed while locked. Other levels show an 8-slot strip for the
     * current page, with locked slots, numbers and solved marks. The keys move through puzzles or
     * books, pages and unlocked cities, or start a puzzle.
     */
    public final void paintPuzzleMap(Graphics graphics) {
        this.drawMap(graphics);
        if (this.levelIndex == 0) {
            this.host.overlay.reset();
            this.scrollX = 0;
            while (0 + this.scrollX + this.bookIndex * 21 < 0) {
                this.scrollX += 21;
            }
            while (0 + this.scrollX + this.bookIndex * 21 > 219) {
                this.scrollX -= 21;
            }
            for (int i = 0; i < 10; i++) {
                this.currentImage = ChessScreen.effectPack.getImage(7);
                graphics.drawImage(this.currentImage, i * 240 / 10 + 12, 320, 33);
                if (i == 0) {
                    this.currentImage = ChessScreen.smlResource.getImage(17);
                    ChessScreen.drawImageClipped(graphics, this.currentImage, i * 240 / 10 + 12, 287,
                            9 * this.currentImage.getWidth() / 10, 0, this.currentImage.getWidth() / 10,
                            this.currentImage.getHeight(), 3);
                } else if (!this.unlockedBooks[i - 1]) {
                    this.currentImage = ChessScreen.smlResource.getImage(34);
                    ChessScreen.drawImageClipped(graphics, this.currentImage, i * 240 / 10 + 12, 287,
                            (i - 1) * this.currentImage.getWidth() / 10, 0, this.currentImage.getWidth() / 10,
                            this.currentImage.getHeight(), 3);
                } else {
                    this.currentImage = ChessScreen.smlResource.getImage(17);
                    ChessScreen.drawImageClipped(graphics, this.currentImage, i * 240 / 10 + 12, 287,
                            (i - 1) * this.currentImage.getWidth() / 10, 0, this.currentImage.getWidth() / 10,
                            this.currentImage.getHeight(), 3);
                }
            }
            this.currentImage = ChessScreen.smlResource.getImage(33);
            if (this.bookIndex == 0) {
                ChessScreen.drawImageClipped(graphics, this.currentImage, this.bookIndex * 240 / 10 + 12, 287,
                        9 * this.currentImage.getWidth() / 10, 0, this.currentImage.getWidth() / 10,
                        this.currentImage.getHeight(), 3);
            } else {
                ChessScreen.drawImageClipped(graphics, this.currentImage, this.bookIndex * 240 / 10 + 12, 287,
                        (this.bookIndex - 1) * this.currentImage.getWidth() / 10, 0,
                        this.currentImage.getWidth() / 10, this.currentImage.getHeight(), 3);
            }
        } else if (this.levelIndex > 0) {
            this.host.overlay.reset();
            this.scrollX = 0;
            while (5 + this.scrollX + this.puzzleIndex * 30 < 5) {
                this.scrollX += 30;
            }
            while (5 + this.scrollX + this.puzzleIndex * 30 > 205) {
                this.scrollX -= 30;
            }
            // The pulsing dot marks the selected slot at x = boardMargin + (2 * (puzzleIndex % 8)
            // + 1) * 220 / 16 when boardMargin is 10.
            graphics.drawImage(ChessScreen.smlResource.getImage(0 + this.highlightFrame),
                    this.boardMargin + ((this.puzzleIndex % 8 + 1 << 1) - 1) * (240 - (this.boardMargin << 1)) / 16,
                    272, 3);
            this.highlightTimer++;
            if (this.highlightTimer % 3 == 1) {
                this.highlightFrame++;
            }
            if (this.highlightTimer == 100) {
                this.highlightTimer = 0;
            }
            if (this.highlightFrame > 2) {
                this.highlightFrame = 0;
            }
            this.currentImage = ChessScreen.smlResource.getImage(65);
            int first = this.pageIndex << 3;
            for (int i = 0; i < 8; i++) {
                if (!this.puzzleOpened[(this.levelIndex - 1) * 110 + (first + i)]) {
                    ChessScreen.drawImageClipped(graphics, this.currentImage,
                            this.boardMargin + ((i + 1 << 1) - 1) * (240 - (this.boardMargin << 1)) / 16, 287,
                            this.currentImage.getWidth() / 11 * 10, 0, this.currentImage.getWidth() / 11,
                            this.currentImage.getHeight(), 3);
                } else {
                    int x = this.boardMargin + ((i + 1 << 1) - 1) * (240 - (this.boardMargin << 1)) / 16;
                    int number = i + first + 1;
                    ChessScreen.smlResource.getImage(65);
                    Image digits = ChessScreen.smlResource.image;
                    if (number == 0) {
                        ChessScreen.drawImageClipped(Painter.screen, digits, x, 287, 0, 0, digits.getWidth() / 11,
                                digits.getHeight(), 3);
                    } else {
                        // digits are drawn right to left
                        while (number > 0) {
                            // A two-digit number first shifts right by a third of a digit, then
                            // each digit moves left by two thirds. So 23 draws '3' at x + w/3 and
                            // '2' at x - w/3, w being one digit's width.
                            if (number > 9) {
                                x += digits.getWidth() / 11 / 3;
                            }
                            ChessScreen.drawImageClipped(Painter.screen, digits, x, 287,
                                    number % 10 * digits.getWidth() / 11, 0, digits.getWidth() / 11,
                                    digits.getHeight(), 3);
                            number /= 10;
                            x -= (digits.getWidth() << 1) / 11 / 3;
                        }
                    }
                }
                if (this.solvedPuzzles[(this.levelIndex - 1) * 110 + i + first]) {
                    graphics.drawImage(ChessScreen.smlResource.getImage(69),
                            this.boardMargin + ((i + 1 << 1) - 1) * (240 - (this.boardMargin << 1)) / 16, 287, 17);
                }
            }
            this.host.drawSway(120, 263, 295, 17, 17);
        }
        this.drawTicker(graphics,
                "\u63094/6\u952e\u9009\u62e9\u5173\u5361\uff0c\u63092/8\u952e\u53ef\u7ffb\u9875\uff0c\u63091/3\u952e\u53ef\u5207\u6362\u89e3\u9501\u540e\u7684\u57ce\u6c60\uff0c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355\u3002",
                0, 0, 240, 25, 1);
        ChessScreen.smlResource.getImage(90);
        graphics.drawImage(ChessScreen.smlResource.image, 240 - ChessScreen.smlResource.image.getWidth() - 2,
                260 - (ChessScreen.smlResource.image.getHeight() << 1), 20);
        if (Painter.lastKey != Painter.NO_KEY) {
            this.host.hideMessage();
        }
        switch (Painter.lastKey) {
            case -7:
                this.puzzleIndex = 0;
                scrollStep = 0;
                this.pageIndex = 0;
                ChessScreen.playSound("press");
                ChessScreen.switchTo(2);
                return;
            case -6:
            case -5:
            case 53:
                if (this.levelIndex == 0) {
                    if (this.bookIndex == 0) {
                        ChessScreen.switchTo(14);
                        return;
                    }
                    if (!this.unlockedBooks[this.bookIndex - 1]) {
                        this.host.showMessage("\u5c1a\u672a\u83b7\u5f97\u8fd9\u672c\u68cb\u4e66\uff01", 20);
                        ChessScreen.playSound("press");
                        return;
                    }
                    ChessScreen.switchTo(15);
                    return;
                }
                this.startPuzzle(0);
                break;
            case -4:
            case 54:
                // Left and right move through the city's 80 puzzles (or the 10 shelf slots) and
                // keep pageIndex on the cursor's page.
                if (this.levelIndex == 0) {
                    this.bookIndex = Painter.stepUp(this.bookIndex, 10, true);
                } else {
                    this.puzzleIndex = Painter.stepUp(this.puzzleIndex, 80, true);
                    this.pageIndex = this.puzzleIndex / 8;
                }
                ChessScreen.playSound("move");
                return;
            case -3:
            case 52:
                if (this.levelIndex == 0) {
                    this.bookIndex = Painter.stepDown(this.bookIndex, 10, true);
                } else {
                    this.puzzleIndex = Painter.stepDown(this.puzzleIndex, 80, true);
                    this.pageIndex = this.puzzleIndex / 8;
                }
                ChessScreen.playSound("move");
                return;
            case -2:
            case 56:
                // Up and down change the page over 10 pages and put the cursor on the page's first
                // puzzle.
                this.pageIndex = Painter.stepUp(this.pageIndex, 10, true);
                this.puzzleIndex = this.pageIndex << 3;
                scrollStep = 0;
                ChessScreen.playSound("move");
                return;
            case -1:
            case 50:
                this.pageIndex = Painter.stepDown(this.pageIndex, 10, true);
                this.puzzleIndex = this.pageIndex << 3;
                scrollStep = 0;
                ChessScreen.playSound("move");
                return;
            case 49: {
                this.puzzleIndex = 0;
                scrollStep = 0;
                this.pageIndex = 0;
                int fallback = 1;
                boolean allUnlocked = true;
                // fallback becomes the highest unlocked level, which is the first index whose city
                // flag is false, or 9 when every flag is set. Stepping down from level 1 past 0
                // lands there.
                for (int i = 0; i < 9 + this.extraLevels; i++) {
                    if (!this.cityUnlocked[i]) {
                        fallback = i;
                        allUnlocked = false;
                        break;
                    }
                }
                if (allUnlocked) {
                    fallback = 9;
                }
                do {
                    this.levelIndex = Painter.stepDown(this.levelIndex, 9 + this.extraLevels, true);
                } while (this.levelIndex > 0 && !this.cityUnlocked[this.levelIndex - 1]);
                if (this.levelIndex == 0) {
                    this.levelIndex = fallback;
                }
                this.selectLevel(this.levelIndex);
                ChessScreen.playSound("move");
                return;
            }
            case 51:
                this.puzzleIndex = 0;
                scrollStep = 0;
                this.pageIndex = 0;
                // Stepping up skips locked levels, and wrapping to 0 lands on level 1.
                do {
                    this.levelIndex = Painter.stepUp(this.levelIndex, 9 + this.extraLevels, true);
                } while (this.levelIndex > 0 && !this.cityUnlocked[this.levelIndex - 1]);
                if (this.levelIndex == 0) {
                    this.levelIndex = 1;
                }
                this.selectLevel(this.levelIndex);
                ChessScreen.playSound("move");
                return;
            default:
                break;
        }
    }

    /**
     * Starts a puzzle of the given gameMode unless it is locked. City puzzles need their
     * puzzleOpened flag and the special puzzle needs bonus book 10; book puzzles are not checked
     * here.
     */
    private void startPuzzle(int gameMode) {
        this.gameMode = gameMode;
        switch (this.gameMode) {
            case 0:
                if (this.levelIndex == 0) {
                    this.levelIndex = 1;
                }
                if (!this.puzzleOpened[(this.levelIndex - 1) * 110 + this.puzzleIndex]) {
                    this.host.showMessage("\u8be5\u6b8b\u5c40\u5c1a\u672a\u5f00\u542f!", 20);
                    ChessScreen.playSound("press");
                    return;
                }
                break;
            case 2:
                if (!this.unlockedBooks[10]) {
                    this.host.showMessage("\u5c1a\u672a\u83b7\u5f97\u8be5\u6b8b\u5c40\uff01", 20);
                    ChessScreen.playSound("press");
                    return;
                }
                break;
            default:
                break;
        }
        this.host.startGame(2);
    }

    /**
     * Ranked slot picker. The ticker shows rank, score and points to the next rank. Select, or a
     * second tap on the same slot, stores the slot and starts the game; any direction key steps
     * the slot over 4 and refocuses the map.
     */
    public final void paintRankedSelect(Graphics graphics) {
        if (ChessScreen.cvResource.getImage(0) != null) {
            graphics.drawImage(ChessScreen.cvResource.image, 0, 0, 20);
        } else {
            graphics.setColor(13492703);
            graphics.fillRect(0, 0, 240, 320);
        }
        graphics.setColor(16777215);
        String status = RANK_NAMES[this.rankIndex] + " \u5f53\u524d\u79ef\u5206\uff1a" + this.score
                + " \u5347\u7ea7\u8fd8\u5dee\uff1a";
        String line;
        if (this.rankIndex == 12) {
            line = status + "0\u5206";
        } else {
            // Points still missing, so 1444 at rank 4 shows 1500 - 1444 = 56.
            line = status + (RANK_SCORES[this.rankIndex + 1] - this.score);
        }
        this.drawTicker(graphics, line, 0, 0, 240, 25, 1);
        if (Painter.lastKey != Painter.NO_KEY) {
            this.host.hideMessage();
        }
        switch (Painter.lastKey) {
            case -7:
                ChessScreen.playSound("press");
                ChessScreen.switchTo(2);
                return;
            case -6:
            case -5:
            case 53:
                this.opponentLevel = this.slotIndex;
                ChessScreen.playSound("press");
                // The slot is stored before the game starts, and resetMap reads it back.
                Painter.saveValue(this.slotIndex, 16497, 0);
                Painter.flushStore();
                this.host.startGame(1);
                return;
            case -4:
            case -2:
            case 54:
            case 56:
                ChessScreen.playSound("move");
                this.slotIndex = Painter.stepUp(this.slotIndex, 4, true);
                this.selectSlot(this.slotIndex);
                return;
            case -3:
            case -1:
            case 50:
            case 52:
                this.slotIndex = Painter.stepDown(this.slotIndex, 4, true);
                break;
            case 4096:
            case 4097:
            case 4098:
            case 4099: {
                int previous = this.slotIndex;
                this.slotIndex = Painter.lastKey - 4096;
                if (previous == this.slotIndex) {
                    this.opponentLevel = this.slotIndex;
                    ChessScreen.playSound("press");
                    Painter.saveValue(this.slotIndex, 16497, 0);
                    Painter.flushStore();
                    this.host.startGame(1);
                    return;
                }
                break;
            }
            default:
                return;
        }
        this.selectSlot(this.slotIndex);
        ChessScreen.playSound("move");
    }

    /**
     * Lists the four bonus books, 10 to 13, with their titles once unlocked; both soft keys return
     * to the level map.
     */
    protected final void paintBookList(Graphics graphics) {
        ChessScreen.drawBackgroundImage(graphics);
        ChessScreen.drawLeftSoftKey(Painter.screen);
        ChessScreen.drawRightSoftKey(Painter.screen);
        switch (Painter.lastKey) {
            case -7:
            case -6:
                ChessScreen.switchScreen(12, false);
                Painter.playClip(ChessScreen.soundAction);
                break;
            default:
                break;
        }
        int y = 60;
        for (int i = 0; i < 4; i++) {
            this.currentImage = ChessScreen.smlResource.getImage(this.unlockedBooks[i + 10] ? 28 : 27);
            graphics.drawImage(this.currentImage, 55, y, 20);
            graphics.setColor(0);
            graphics.drawString(this.unlockedBooks[i + 10] ? TITLES[i] : "\u5c1a\u672a\u83b7\u5f97", 105, y + 2, 20);
            y += 40;
        }
    }

    protected final void resetList() {
        this.listScroll = 0;
        this.listRows = 0;
        this.listCursor = 0;
    }

    /**
     * Keeps the cursor row inside the 7-row window. Above the window, the window jumps to the row;
     * below it, the window moves down one row, which is enough because the cursor moves at most
     * one row per key. For example, cursor 37 is row 7, so with listScroll 0 the window scrolls to
     * 1.
     */
    private void scrollList() {
        int row;
        if ((row = this.listCursor / this.listColumns) < this.listScroll) {
            this.listScroll = row;
        }
        if (row >= this.listScroll + this.listVisible) {
            this.listScroll++;
        }
    }

    /**
     * Grid of a book's 99 puzzles, 5 per row with 7 rows visible. Solved puzzles get a mark, and
     * each cell shows its number from 1 to 99.
     */
    protected final void paintBookPuzzles(Graphics graphics) {
        ChessScreen.drawBackgroundImage(graphics);
        ChessScreen.drawLeftSoftKey(Painter.screen);
        ChessScreen.drawRightSoftKey(Painter.screen);
        // Book puzzle list has 99 entries in rows of listColumns. The row count rounds up, so 99
        // / 5 gives 20.
        this.listRows = 99 / this.listColumns;
        if (99 % this.listColumns != 0) {
            this.listRows++;
        }
        switch (Painter.lastKey) {
            case -7:
                ChessScreen.switchScreen(12, false);
                Painter.playClip(ChessScreen.soundAction);
                break;
            case -6:
            case -5:
            case 53:
                this.startPuzzle(1);
                break;
            default:
                break;
        }
        switch (Painter.lastKey) {
            case -4:
            case 54:
                if (this.listCursor < 98) {
                    this.listCursor++;
                    this.scrollList();
                }
                break;
            case -3:
            case 52:
                if (this.listCursor > 0) {
                    this.listCursor--;
                    this.scrollList();
                }
                break;
            case -2:
            case 56:
                if (this.listCursor + this.listColumns <= 98) {
                    this.listCursor += this.listColumns;
                    this.scrollList();
                }
                break;
            case -1:
            case 50:
                if (this.listCursor - this.listColumns >= 0) {
                    this.listCursor -= this.listColumns;
                    this.scrollList();
                }
                break;
            default:
                break;
        }
        ChessScreen.smlResource.getImage(32);
        ChessScreen.drawImageClipped(graphics, ChessScreen.smlResource.image, 120, 20, 0, 20 * puzzleOrder[this.bookIndex],
                79, 20, 17);
        int y = 60;
        graphics.setColor(11501077);
        graphics.setColor(11501077);
        graphics.setColor(8212525);
        for (int row = this.listScroll; row < this.listScroll + this.listVisible && row < this.listRows; row++) {
            for (int column = 0; column < this.listColumns && row * this.listColumns + column < 99; column++) {
                // Cells map to entries 10 to 108 of the book's 110-entry block, and the label is
                // that index - 10 + 1.
                int puzzle = (this.bookIndex - 1) * 110 + 10 + row * this.listColumns + column;
                // Column centres are (2c + 1) * 240 / 10: 24, 72, 120, 168 and 216.
                int x = ((column + 1 << 1) - 1) * 240 / (this.listColumns << 1);
                if (this.solvedPuzzles[puzzle]) {
                    ChessScreen.smlResource.getImage(11);
                    Painter.screen.drawImage(ChessScreen.smlResource.image, x, y, 3);
                }
                int number = puzzle % 110 - 10 + 1;
                int top = y - 10;
                int left = x - 10;
                this.currentImage = ChessScreen.smlResource.getImage(64);
                // The tens digit is drawn with anchor 10 and the units with anchor 6, one pixel
                // apart, so the pair meets in the cell; numbers below 10 show a leading 0.
                ChessScreen.drawImageClipped(Painter.screen, ChessScreen.smlResource.image, left + 12, top + 12,
                        number / 10 > 0 ? number / 10 * this.currentImage.getWidth() / 10 : 0, 0,
                        this.currentImage.getWidth() / 10, this.currentImage.getHeight(), 10);
                ChessScreen.drawImageClipped(Painter.screen, ChessScreen.smlResource.image, left + 11, top + 12,
                        number % 10 * this.currentImage.getWidth() / 10, 0, this.currentImage.getWidth() / 10,
                        this.currentImage.getHeight(), 6);
            }
            y += 30;
        }
        int cursorLeft = ((this.listCursor % this.listColumns + 1 << 1) - 1) * 240 / (this.listColumns << 1);
        int cursorTop = 60 + (this.listCursor / this.listColumns - this.listScroll) * 30 + 12;
        ChessScreen.smlResource.getImage(22);
        Painter.screen.drawImage(ChessScreen.smlResource.image, cursorLeft, cursorTop, 3);
    }

    /**
     * Draws text with a one-pixel outline made of four diagonal copies in the outline colour,
     * which are skipped when both colours match. Every copy uses anchor 17.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color,
            int outline) {
        if (color != outline) {
            graphics.setColor(outline);
            graphics.drawString(text, x + 1, y + 1, 17);
            graphics.setColor(outline);
            graphics.drawString(text, x - 1, y + 1, 17);
            graphics.setColor(outline);
            graphics.drawString(text, x + 1, y - 1, 17);
            graphics.setColor(outline);
            graphics.drawString(text, x - 1, y - 1, 17);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, 17);
    }

    /**
     * Draws four black copies offset one pixel up, down, left and right, then the text in colour
     * on top, all with the given anchor.
     */
    public static void drawShadowed(Graphics graphics, String text, int x, int y, int anchor, int color,
            int shadow) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.setColor(0);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Top banner: a translucent band 27 px high, then the text, either still when it fits in 240
     * px or scrolling left 4 px a frame from the right edge. For example, 400 px of text restarts
     * once textScroll * 4 exceeds 640, at 161 frames.
     */
    private void drawTicker(Graphics graphics, String text, int x, int y, int width, int height, int color) {
        ImageUtil.fillAlpha(0, 0, 240, 27, 0, 160);
        if (Painter.font.stringWidth(text) <= 240) {
            drawShadowed(graphics, text, x + 5, 6, 20, 16777215, 0);
            return;
        }
        // text wider than the screen scrolls from right to left
        graphics.setClip(x, 0, 240, 28);
        graphics.setColor(16777215);
        graphics.drawString(text, x + 240 - (this.textScroll << 2), 3, 20);
        this.textScroll++;
        if (this.textScroll << 2 > Painter.font.stringWidth(text) + 240) {
            this.textScroll = 0;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Sets the scroll target so the cell lands at screen point (120, 80); for example, a cell at
     * map x 300 gives bgTargetX -180.
     */
    private void focusMap(int focusedCell) {
        this.focusedCell = focusedCell;
        this.bgTargetX = 120 - (cellOffsets[focusedCell] & 0xffff);
        this.bgTargetY = 80 - (cellOffsets[focusedCell] >> 16);
    }

    /**
     * Draws the four ranked slot rows 24 px apart, with side arrows around the selected one.
     */
    public final void paintSlots(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            if (this.slotIndex == i) {
                this.host.drawSideArrows(graphics, 96, 144, 132 + i * 24, 3, 3);
            }
            this.host.drawOptionValue(graphics, i + 3, 120, 136 + i * 24, 3);
        }
        ChessScreen.drawLeftSoftKey(graphics);
        ChessScreen.drawRightSoftKey(graphics);
    }

    private void selectLevel(int levelIndex) {
        this.levelIndex = levelIndex;
        this.focusMap(puzzleOrder[this.levelIndex]);
        this.cursorPulse = 0;
    }

    /**
     * Ranked slots reuse the level focus: slot n focuses the map cell of level n.
     */
    private void selectSlot(int slotIndex) {
        this.slotIndex = slotIndex;
        this.levelIndex = slotIndex;
        this.focusMap(puzzleOrder[this.levelIndex]);
    }

    private void setLevel(int levelIndex) {
        this.levelIndex = levelIndex;
        this.focusMap(puzzleOrder[levelIndex]);
    }

    public final void drawBadge(int x, int y) {
        this.currentImage = ChessScreen.smlResource.getImage(10);
        Painter.screen.drawImage(this.currentImage, x, y, 20);
    }

    /**
     * Reads the ranked profile. A first run, detected by readRecord(1, 0) returning 0, writes the
     * defaults (1400 points, rank 4) and reads nothing else. Otherwise boards, per-slot
     * orientation, score, rank, last slot and save flags come from the store.
     */
    public final void loadRanked() {
        boolean firstRun = false;
        if (Painter.readRecord(1, 0) == 0) {
            firstRun = true;
            Painter.saveValue(1, 1, 0);
            this.score = 1400;
            this.rankIndex = 4;
            Painter.saveValue(this.score, 16404, 0);
            Painter.saveValue(this.rankIndex, 16465, 0);
            Painter.flushStore();
        }
        if (!firstRun) {
            // savedBoards holds four 256-byte boards, with slot n starting at n * 256.
            for (int i = 0; i < 1024; i++) {
                this.savedBoards[i] = (byte) Painter.readRecord(17, i);
            }
            for (int i = 0; i < 4; i++) {
                this.flipSides[i] = Painter.readRecord(16513, i) == 1;
            }
            this.score = Painter.readRecord(16404, 0);
            this.rankIndex = Painter.readRecord(16465, 0);
            this.opponentLevel = Painter.readRecord(16497, 0);
            this.slotHasSave = new boolean[4];
            for (int i = 0; i < 4; i++) {
                this.slotHasSave[i] = Painter.readRecord(17089, i) == 1;
            }
        }
    }

    /**
     * Writes the whole ranked profile, including every slot's boards, counters, orientation and
     * save flag, then flushes the store.
     */
    public final void saveRanked() {
        for (int i = 0; i < 1024; i++) {
            Painter.saveValue(this.savedBoards[i], 17, i);
        }
        Painter.saveValue(this.score, 16404, 0);
        Painter.saveValue(this.rankIndex, 16465, 0);
        Painter.saveValue(this.opponentLevel, 16497, 0);
        for (int i = 0; i < 4; i++) {
            Painter.saveValue(this.computerMoveCounts[i], 16836, i);
            Painter.saveValue(this.playerMoveCounts[i], 16580, i);
        }
        for (int i = 0; i < 4; i++) {
            Painter.saveValue(this.flipSides[i] ? 1 : 0, 16513, i);
        }
        for (int i = 0; i < 4; i++) {
            Painter.saveValue(this.slotHasSave[i] ? 1 : 0, 17089, i);
        }
        Painter.flushStore();
    }

    public final void saveProgress() {
        if (this.unlockedBooks != null && this.solvedPuzzles != null) {
            for (int i = 0; i < this.unlockedBooks.length; i++) {
                Painter.saveValue(this.unlockedBooks[i] ? 1 : 0, 17441, i);
            }
            for (int i = 0; i < this.solvedPuzzles.length; i++) {
                Painter.saveValue((this.solvedPuzzles[i] ? 1 : 0) << 1 | (this.puzzleOpened[i] ? 1 : 0), 17665, i);
            }
            for (int i = 0; i < 10; i++) {
                Painter.saveValue(this.cityUnlocked[i] ? 1 : 0, 17153, i);
            }
            Painter.saveValue(bestCompleted, 17316, 0);
            Painter.saveValue(lastCompleted, 17380, 0);
            Painter.flushStore();
        }
    }

    /**
     * Clears the ranked profile in memory to 1400 points and rank 4; nothing is written until
     * saveRanked runs.
     */
    public final void resetRanked() {
        for (int i = 0; i < 1024; i++) {
            this.savedBoards[i] = 0;
        }
        this.computerMoveCounts[this.slotIndex] = 0;
        this.playerMoveCounts[this.slotIndex] = 0;
        for (int i = 0; i < 4; i++) {
            this.slotHasSave[i] = false;
        }
        this.score = 1400;
        this.rankIndex = 4;
        this.opponentLevel = 0;
        this.boardFlipped = false;
        for (int i = 0; i < 4; i++) {
            this.flipSides[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            this.slotHasSave[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            this.computerMoveCounts[i] = 0;
            this.playerMoveCounts[i] = 0;
        }
    }

    /**
     * Draws portrait index (image index - 1) with its label: the left one at the top-left corner,
     * the right one mirrored against the right edge. In puzzle mode, portrait 12 is labelled as 6.
     */
    private void drawPortrait(int index, boolean left) {
        this.currentImage = ChessScreen.rlResource.getImage(0 + (index - 1));
        if (left) {
            Painter.screen.drawImage(this.currentImage, 0, 2 + this.drawYOffset, 20);
            if (ChessScreen.playMode == 2 && index == 12) {
                index = 6;
            }
            this.host.drawLabelBox(Painter.screen, index, this.currentImage.getWidth() / 2 + 30,
                    -1 + this.drawYOffset, 17);
            return;
        }
        Painter.drawMirrored(this.currentImage, 240, 2 + this.drawYOffset, 24);
        this.host.drawLabelBox(Painter.screen, index, 240 - (this.currentImage.getWidth() / 2 + 30),
                -1 + this.drawYOffset, 17);
    }

    /**
     * Draws a story speaker: frame image 13, then the head 5 px higher, anchored bottom-left (36)
     * on the left or mirrored and anchored bottom-right (40) on the right.
     */
    public final void drawSpeaker(int x, int y, int speaker, boolean left) {
        this.currentImage = ChessScreen.rlResource.getImage(13);
        if (left) {
            Painter.screen.drawImage(this.currentImage, x, y, 36);
        } else {
            Painter.drawMirrored(this.currentImage, x, y, 40);
        }
        this.currentImage = ChessScreen.rlResource.getImage(speaker + 0);
        if (left) {
            Painter.screen.drawImage(this.currentImage, x, y - 5, 36);
            return;
        }
        Painter.drawMirrored(this.currentImage, x, y - 5, 40);
    }
}
