/*
 * Drives the game's screens: a state number chooses what paint draws and which keys it reads each
 * frame. Screen changes are queued by switchTo or switchScreen and carried out by
 * applyPendingState, which frees the old screen's resources and sets up the new one. loadStage
 * fills the shared image packs, records and sounds in steps that must run before any screen is
 * drawn. On top of the screens it keeps a yes/no dialog, timed messages and sliding text pages,
 * shared by every state and drawn at the end of paint. It also holds helpers for clipped sprite
 * drawing, translucent bands and option menus, plus Bluetooth match setup and parsing of
 * comma-separated match messages.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import st.STA;

/**
 * Mixes static state read by other classes (current state, image packs, sound players, scene,
 * Bluetooth link) with per-instance menu and overlay state. paint and applyPendingState both work
 * on the static state number, so they are expected to run in the same frame loop, with
 * applyPendingState before paint.
 */
public final class ChessScreen {
    public Overlay overlay;
    /**
     * Current screen number that paint dispatches on each frame; -1 after construction until the
     * first queued switch is applied. Numbers 120 to 126 are the activation, exit and rotation
     * screens handled apart from the menus and play.
     */
    static int state;
    /**
     * Queued target screen, -1 when none. switchScreen only writes it and applyPendingState
     * consumes it, so several requests within one frame leave only the last one.
     */
    private static int pendingState = -1;
    /**
     * Screen active before the latest switch. Help, about, settings and the level slider return
     * with switchTo(previousState), and settings and the slider test it for 6 to know a game is
     * running.
     */
    public static int previousState = -1;
    /**
     * Set to 0 on each full switch; the intro keeps it as a 0 to 7 blink counter.
     */
    public static int frameTick;
    /**
     * Cursor row in the main menu (0 to 7) and in the four-row menu of state 17.
     */
    private int selected;
    public static Painter mainView;
    private Image tempImage;
    public static XiangqiGame scene;
    public static ImagePack rsrResource;
    public static ImagePack smlResource;
    public static ImagePack mapPack;
    public static ImagePack effectPack;
    public static ImagePack cvResource;
    public static ImagePack rlResource;
    private String debugInfo = "";
    /**
     * Passed from switchScreen to applyPendingState. When false, the next switch only changes the
     * state numbers and plays a sound, skipping exit cleanup and entry setup, and the flag goes
     * back to true.
     */
    private static boolean instantSwitch = true;
    /**
     * Number of text pages loadTextList reads. Help cycles with a range of itemCount - 1, while
     * the about screen opens the last page.
     */
    private int itemCount = 7;
    /**
     * Walker position on screen in the intro; 106 starts it near the middle of the 240-pixel
     * width.
     */
    private int posX = 106;
    private int posY = 240;
    /**
     * Used only in the edge checks that turn the walker around.
     */
    private int walkerWidth = 54;
    /**
     * Random blur point in the main menu, chosen inside the panel's area.
     */
    private int blurX;
    private int blurY;
    private Sprite walker;
    /**
     * Pixels the walker moves per frame: -2 left, 2 right, 0 while a turn animation plays.
     */
    private int speedX = -2;
    private int walkCounter = 0;
    private int facing = 0;
    private BlurView panel;
    /**
     * Random delay in frames before the next intro turn or menu blur; eventTicks counts frames
     * toward it and is reset when the event fires.
     */
    private int nextEventTick = Integer.MAX_VALUE;
    private int eventTicks = 0;
    private TextResource[] textPages;
    private int totalLines;
    /**
     * First visible text line; help and about show 10 lines from here.
     */
    private int scrollTop;
    private int currentPage;
    private int scrollUpHint;
    private int scrollDownHint;
    /**
     * Row being edited in the settings, free-mode and Bluetooth option menus; subValue holds that
     * row's value while keys change it.
     */
    private int subCursor;
    private int subValue;
    /**
     * Counts up to 3 after a row change and is reset by loadOption and prepareSubOption.
     */
    private int menuTick;
    /**
     * Knob x on the level slider, kept between the track's end caps.
     */
    private int sliderX;
    private int blinkTick;
    /**
     * Shared swing offset for every arrow helper; each call moves it by swingStep, so the swing
     * speed depends on how many arrow pairs a frame draws.
     */
    private int swingOffset;
    private int swingStep;
    private Image selectGlow;
    private Image selectBar;
    /**
     * Alpha passed to ImageUtil.withAlpha for the menu glow, 0 after a cursor move and rising to
     * 100.
     */
    private int fadeLevel;
    /**
     * Main-menu entry shown in the top slot. Seven slots show eight entries, so it is only ever 0
     * or 1.
     */
    private int firstVisible;
    /**
     * Players for soundKeys, filled by initSounds and on demand by playSoundCue.
     */
    private static SoundPlayer[] soundClips;
    private static String[] soundKeys = {"move", "press"};
    /**
     * Player playSoundCue started last; stopped before the next one starts.
     */
    private static SoundPlayer currentSound;
    private static SoundWorker soundWorker = null;
    /**
     * Width of the menu highlight wipe. The main menu sets 26 on a move and adds 20 per frame,
     * with 0 meaning done; state 17 sets 120 and takes 40 per frame.
     */
    private int highlightWidth;
    public boolean dialogOpen;
    /**
     * 0 when the yes choice is highlighted, 1 for no, -1 for a text-only confirm with no choices.
     */
    public int dialogMode;
    private String dialogText;
    /**
     * 0 hides the message; otherwise counts frames shown, starting from 1.
     */
    private int messageState;
    private String messageText;
    /**
     * Wrap table from TextResource.wrapLines: entry 0 is the line count, entry k the length of
     * line k - 1.
     */
    private byte[] messageWrap;
    /**
     * Frames a message stays up; -1 keeps it until hideMessage.
     */
    private int messageDuration;
    public boolean messageSticky;
    /**
     * Vertical offset added to the message position.
     */
    private int scrollOffset;
    private int pageIndex;
    /**
     * Pages shown one after another by showLines; pageIndex is the current one.
     */
    private String[] pages;
    /**
     * Horizontal offset of sliding text, from 120 down to 0.
     */
    private int textX;
    private boolean typing;
    /**
     * Volume step 0 to 3, converted to and from Painter.soundLevel.
     */
    private int volumeLevel;
    public int boardSetting;
    public int colorSetting;
    public int levelSetting;
    /**
     * Handicap choice; when it is 0 the three per-piece rows 3 to 5 are open and handicaps holds
     * their values.
     */
    public int handicapSetting;
    public int[] handicaps;
    /**
     * Start mode set by startGame; the level slider leaves the level alone when returning to a
     * game of mode 1.
     */
    public static int playMode = 0;
    /**
     * Tile used by fillTranslucent; tileColor and tileAlpha record what it was last built for, so
     * it is rebuilt only when they change.
     */
    private static Image blankTile = null;
    private static int[] tileBuffer = null;
    private static int tileColor = 0;
    private static int tileAlpha = 255;
    private int flashTick;
    public static ColorTheme[] themes = {new ColorTheme(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
            new ColorTheme(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
            new ColorTheme(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
            new ColorTheme(new int[]{10812, 4892}, new int[]{10812, 4892}),
            new ColorTheme(new int[]{3699636, 4226239, 4752840, 13556460, 14214649},
                    new int[]{14378272, 14378272, 15890737, 16773854, 16777194})};
    public static SoundPlayer soundAction;
    private static SoundPlayer soundCursor;
    private static SoundPlayer soundConfirm;
    public static SoundPlayer soundDrop;
    public static SoundPlayer soundCapture;
    public static SoundPlayer soundCheck;
    public static SoundPlayer soundGameOver;
    public static SoundPlayer soundPlace;
    public static SoundPlayer soundAlarm;
    public static SoundPlayer soundUndo;
    public static SoundPlayer soundStart;
    public static SoundPlayer soundBoom;
    public static SoundPlayer soundRetreat;
    public static SoundPlayer soundRecommend;
    public static SoundPlayer soundChange;
    public static SoundPlayer soundSwitch;
    public static SoundPlayer soundWin;
    public static SoundPlayer soundLose;
    public static SoundPlayer soundDraw;
    public boolean messageReceived;
    /**
     * Step of the Bluetooth screen: 0 role choice, 1 server options, 2 send options and start, 4
     * speaker choice, 5 waiting, 6 search and connection.
     */
    static byte subState;
    private int speakerIndex;
    /**
     * Role picked on the Bluetooth screen, 0 until the player picks one.
     */
    private static int bluetoothRole = 0;
    private int rowCursor;
    public static BluetoothSearch bluetooth = null;
    private String promoText;
    private Image cachedImage;
    private Image lastImage;
    /**
     * Read by the activation screen: 2 returns to the main menu after it, anything else to the
     * game.
     */
    private static byte payOrigin = -1;
    private static byte confirmChoice = 0;
    /**
     * Wrap table for the activation screens, in the same format as messageWrap.
     */
    private byte[] wrapLines;
    /**
     * Frame counter for the dots on the activation-in-progress screen, 0 to 29.
     */
    private int blinkCount;
    /**
     * Scroll offset of the promotional text, 0 at the top and negative when scrolled down.
     */
    private int scrollY;
    private boolean moreGamesChosen;
    private boolean exiting;
    /**
     * Frame counter of the rotation hint; each four frames form one phase, and animRepeat counts
     * how many times the sequence has played.
     */
    private int animStep;
    private int animRepeat;
    private Image phoneImage;
    private Image phoneFrame1;
    private Image phoneFrame2;
    private Image phoneFrame3;

    static {
        Painter.font.stringWidth("正");
    }

    /**
     * Sets defaults and state -1, so no screen-specific drawing happens until switchTo queues a
     * screen and applyPendingState applies it. The painter is stored in the static mainView.
     */
    public ChessScreen(Painter painter) {
        Calendar.getInstance();
        menuTick = 0;

        swingOffset = 0;
        swingStep = 1;

        fadeLevel = 0;
        highlightWidth = 26;

        dialogOpen = false;
        dialogMode = 0;
        dialogText = "";
        messageState = 0;
        messageText = "";
        messageDuration = 10;
        messageSticky = false;
        scrollOffset = 0;
        pageIndex = 0;
        pages = null;
        textX = 0;
        typing = false;
        volumeLevel = 1;
        boardSetting = 0;
        colorSetting = 0;
        levelSetting = 0;
        // Starts at 1, so the per-piece handicap rows stay closed until the player sets this to 0.
        handicapSetting = 1;
        handicaps = new int[3];

        // Wrapped to 230 pixels when state 122 is entered and drawn there.
        promoText = "哆啦A梦2009年度电影同名手游火热上市，获得游戏完整版，只须激活费用" + 12 +
                "元，一次激活终身使用（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！";

        blinkCount = 0;
        scrollY = 0;
        animStep = 0;
        animRepeat = 0;
        mainView = painter;

        state = -1;

        overlay = new Overlay(this);
    }

    /**
     * 按阶段加载游戏资源，每阶段结束后把剩余内存追加到 debugInfo。
     */
    public final void loadStage(int stage) {
        // stage / 10 picks the step, so callers count in tens: stages 0 to 9 run step 0, 47 runs
        // step 4, and 100 to 109 load the sounds. Tens 3, 5, 7 and 9, and anything above 109, do
        // nothing. Every loading step ends with System.gc() and appends the free memory to
        // debugInfo.
        switch (stage / 10) {
            case 0:
                System.gc();
                debugInfo += Runtime.getRuntime().freeMemory() + ",";

                // scene is created here in step 0 because step 8 calls scene.loadRanked on it.
                scene = new XiangqiGame(this);
                System.gc();
                debugInfo += Runtime.getRuntime().freeMemory() + ",";

                // The rsr pack is opened again by loadTextList, at entry 12, to read the help
                // pages.
                rsrResource = new ImagePack("rsr", 12, 10);
                rsrResource.closeStream();

                ImageUtil.init();

                // tileBuffer holds one 30x30 tile (900 pixels). fillTranslucent refills it, so
                // this stage has to run before any tiled background is drawn.
                if (tileBuffer == null) {
                    tileBuffer = new int[900];
                }
                // 30x30 的黑色方块，用于半透明遮罩
                if (blankTile == null) {
                    blankTile = Image.createImage(30, 30);
                    blankTile.getGraphics().setColor(0);
                    blankTile.getGraphics().fillRect(0, 0, 30, 30);
                }
                System.gc();
                debugInfo += Runtime.getRuntime().freeMemory() + ",";
                return;

            case 1: {
                // The dt pack is used once: its next block goes to Position.load and the pack is
                // closed, not kept in a field.
                ImagePack dtData = new ImagePack("dt", 0, 0);
                Position.load(dtData.advance());
                dtData.closeStream();
                System.gc();
                debugInfo += Runtime.getRuntime().freeMemory() + ",";
                return;
            }

            case 2:
                // Steps 0, 2, 4 and 6 load the five packs that releaseSprites clears, and most
                // screen entries call releaseSprites, so these steps have to finish before the
                // first screen switch is applied.
                smlResource = new ImagePack("sml", 125, 125);
                smlResource.closeStream();

                mapPack = new ImagePack("mp", 49, 49);
                mapPack.closeStream();
                System.gc();
                debugInfo += Runtime.getRuntime().freeMemory() + ",";
                return;

            case 4:
                effectPack = new ImagePack("ee", 49, 49);
                effectPack.closeStream();

                rlResource = new ImagePack("rl", 15, 15);
                rlResource.closeStream();
                System.gc();
                debugInfo += Runtime.getRuntime().freeMemory() + ",";
                return;

            case 6:
                cvResource = new ImagePack("cv", 43, 43);
                cvResource.closeStream();
                System.gc();
                debugInfo += Runtime.getRuntime().freeMemory() + ",";
                return;

            case 8:
                Painter.initGraphics();

                scene.loadRanked();

                // The four tutorial flags are read from record 35329 only once; later calls keep
                // the array already in XiangqiGame.tutorialShown.
                if (XiangqiGame.tutorialShown == null) {
                    XiangqiGame.tutorialShown = new int[4];
                    for (int i = 0; i < 4; i++) {
                        XiangqiGame.tutorialShown[i] = Painter.readRecord(35329, i);
                    }
                }

                System.gc();
                debugInfo += Runtime.getRuntime().freeMemory() + ",";
                return;

            case 9:
                return;

            case 10:
                // Every player is created inside one try, so a failure stops the rest: players
                // after the failing one stay null and the exception is dropped. initSounds catches
                // its own errors, so it does not break this chain.
                try {
                    soundAction = new SoundPlayer("s_a");
                    soundConfirm = new SoundPlayer("s_c");
                    soundCursor = new SoundPlayer("s_b");
                    soundDrop = new SoundPlayer("s_d");
                    soundCapture = new SoundPlayer("s_e");
                    soundCheck = new SoundPlayer("s_f");
                    soundStart = new SoundPlayer("s_j");
                    soundSwitch = new SoundPlayer("s_k");
                    soundWin = new SoundPlayer("s_l");
                    soundLose = new SoundPlayer("s_m");
                    soundDraw = new SoundPlayer("s_n");
                    soundUndo = new SoundPlayer("s_o");
                    initSounds();
                    soundBoom = new SoundPlayer("boom");
                    soundRetreat = new SoundPlayer("huiQi");
                    soundRecommend = new SoundPlayer("tuijian");
                    soundChange = new SoundPlayer("change");
                    soundAlarm = new SoundPlayer("s_g");
                    soundGameOver = new SoundPlayer("s_h");
                    soundPlace = new SoundPlayer("s_i");
                } catch (Exception e) {
                }

                System.gc();
                debugInfo += Runtime.getRuntime().freeMemory() + ",";
                break;
            default:
                break;
        }
    }

    /**
     * Plays the s_a clip through a new player, but only while the intro (0, 11) or the main menu
     * (2) is showing; an exception while creating or playing it is ignored.
     */
    public static void playStartSound() {
        switch (state) {
            case 0:
            case 2:
            case 11:
                try {
                    Painter.playClip(new SoundPlayer("s_a"));
                    return;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Clears the cached images of the five packs rsr, cv, ee, mp and sml (rlResource is left
     * alone) and then asks for garbage collection. Screens call it on entry so the old screen's
     * images can be collected before the new ones are fetched.
     */
    public static void releaseSprites() {
        rsrResource.clearCache();
        cvResource.clearCache();
        effectPack.clearCache();
        mapPack.clearCache();
        smlResource.clearCache();
        System.gc();
    }

    /**
     * Performs the switch recorded by switchScreen. It runs once per frame and does nothing while
     * no state is pending (pendingState < 0).
     */
    public final void applyPendingState() {
        // Each call does at most one switch: record the old state, move to the pending one, clear
        // the queue, run the per-state steps, then either the short non-instant path or exit
        // cleanup followed by entry setup.
        if (pendingState < 0) {
            return;
        }
        previousState = state;
        state = pendingState;
        // The queue is cleared before any setup runs, so a switchTo issued during setup is kept
        // for the next frame.
        pendingState = -1;
        // These steps run for every switch, instant or not. They reset the main-menu and game
        // images and stop the sound on the activation and exit screens.
        switch (state) {
            case 2: // 主菜单
                moreGamesChosen = false;
                lastImage = null;
                break;
            case 6: // 对局
                cachedImage = null;
                break;
            case 120: // 激活说明
                Painter.stopSound();
                wrapLines = TextResource.wrapLines(((PaymentSession) null).getInfoText(), 230, 6);
                break;
            case 121: // 激活中
                Painter.stopSound();
                ((PaymentSession) null).clearParams();
                ((PaymentSession) null).setParam("sender", "202");
                ((PaymentSession) null).setParam("cpId", "YOUR_CP_ID");
                ((PaymentSession) null).setParam("cpServiceId", "YOUR_CP_SERVICE_ID");
                ((PaymentSession) null).setParam("channelId", "1000");
                ((PaymentSession) null).send();
                blinkCount = 0;
                break;
            case 122: // 激活
                Painter.stopSound();
                wrapLines = TextResource.wrapLines(promoText, 230, 6);
                break;
            // The image is loaded only when lastImage is null, and entering the main menu sets it
            // back to null, so each visit after the menu loads it again.
            case 123: // 更多游戏
                Painter.stopSound();
                if (lastImage == null) {
                    try {
                        lastImage = Image.createImage("/last.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 124: // 确认退出
                Painter.stopSound();
                break;
            // Unlocks and stops the sound, then openWebsite asks the platform to open a page and
            // ends the MIDlet.
            case 125: // 打开网页并退出
                Painter.setLocked(false);
                Painter.stopSound();
                openWebsite();
                break;
            default:
                break;
        }

        // A non-instant switch stops here: it only plays the open sound for the listed states.
        // frameTick, the exit cleanup, the overlay and the entry setup below are all left as they
        // were.
        if (!instantSwitch) {
            instantSwitch = true;
            switch (state) {
                case 0:
                case 2:
                case 3:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                case 16:
                case 19:
                case 30:
                    Painter.playClip(soundAction);
                    break;
                default:
                    break;
            }
            return;
        }

        // Exit cleanup for the state being left; it runs before the entry setup, so resources of
        // the old screen are freed before the new screen allocates its own.
        frameTick = 0;
        switch (previousState) {
            case 0:
            case 11:
                releaseSprites();
                // States 0, 11 and 2 all create panel on entry, so on exit it is always present
                // and can be released here. States 0 and 11 also own walker.
                panel.release();
                panel = null;
                walker.release();
                walker = null;
                break;
            case 2:
                releaseSprites();
                panel.release();
                panel = null;
                break;
            // Drops the help pages; itemCount bounds the loop because loadTextList made the array
            // that size.
            case 3:
                for (int i = 0; i < itemCount; i++) {
                    textPages[i] = null;
                }
                textPages = null;
                break;
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 17:
                releaseSprites();
                break;
            case 13:
                scene.releaseStory();
                break;
            // Drops the four rotation-hint images that the entry of state 126 loaded.
            case 126:
                phoneImage = null;
                phoneFrame1 = null;
                phoneFrame2 = null;
                phoneFrame3 = null;
                break;
            default:
                break;
        }

        // The overlay is reset between exit and entry and updated once entry setup is done.
        overlay.reset();
        switch (state) {
            case 0: // 开场画面
            // Intro setup: cv images 5 to 14 become the walker's ten frames and cv entry 4 its
            // animation data. If loading fails, walker stays null. The first random turn comes
            // after a delay from Painter.randomInt(30, 60), which replaces the MAX_VALUE set just
            // before.
            case 11: {
                releaseSprites();
                speedX = -2;
                walkCounter = 0;
                facing = 0;
                nextEventTick = Integer.MAX_VALUE;
                eventTicks = 0;
                nextEventTick = Painter.randomInt(30, 60);
                Image[] walkFrames = new Image[10];
                for (int i = 0; i < 10; i++) {
                    walkFrames[i] = cvResource.getImage(i + 5);
                }
                try {
                    walker = Sprite.load(cvResource.openStream(4), walkFrames);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The panel is placed at (20, 160), size 200x160; the intro turns walker
                // coordinates into panel coordinates with posX - 20 and posY - 160.
                panel = new BlurView(cvResource.getImage(31), 20, 160, 200, 160);
                Painter.playClip(soundAction);
                break;
            }

            case 2: // 主菜单
                // Entering the main menu ends any Bluetooth link, schedules the first blur after
                // 20 to 60 frames, puts the cursor on the first entry and clears scene.screenId
                // and the match flag.
                scene.resetStory();
                if (bluetooth != null) {
                    bluetooth.disconnect();
                    bluetooth = null;
                }
                eventTicks = 0;
                nextEventTick = Painter.randomInt(20, 60);
                panel = new BlurView(cvResource.getImage(31), 0, 25, 240, 100);
                blurX = 100;
                blurY = 80;
                Painter.playClip(soundAction);
                releaseSprites();
                scene.bluetoothMatch = false;
                selected = 0;
                firstVisible = 0;
                scene.screenId = 0;
                break;
            case 3: // 游戏帮助
                releaseSprites();
                scrollTop = 0;
                currentPage = 0;
                // Help opens on page 0; totalLines limits how far the page can scroll.
                loadTextList();
                // loadTextList leaves textPages[0] null if reading fails, so this line needs the rsr
                // pack to be readable.
                totalLines = textPages[currentPage].lineCount;
                Painter.playClip(soundAction);
                break;
            case 6: // 对局
                Painter.stopSound();
                releaseSprites();
                break;
            case 8: // 系统设置
                releaseSprites();
                subCursor = 0;
                // Maps soundLevel back to a 0 to 3 step; the +10 offsets the truncation of 80 *
                // level / 3 in applySubOption. For example level 2 stores 53, and (53 + 10) * 3 /
                // 80 = 2 again.
                if (Painter.soundLevel == 0) {
                    volumeLevel = 0;
                } else {
                    volumeLevel = (Painter.soundLevel + 10) * 3 / 80;
                }
                prepareSubOption();
                Painter.playClip(soundAction);
                break;
            case 9: // 自由模式设置
                scene.refreshUnlocks();
                releaseSprites();
                subCursor = 0;
                // subCursor is 0 here, so loadOption copies colorSetting into subValue.
                loadOption();
                Painter.playClip(soundAction);
                break;
            case 10: // 挑战模式
                scene.refreshUnlocks();
                releaseSprites();
                scene.resetMap();
                Painter.playClip(soundAction);
                break;
            case 12: // 残局模式
                scene.refreshUnlocks();
                releaseSprites();
                scene.loadProgress();
                Painter.playClip(soundAction);
                break;
            case 13:
                scene.startStory();
                Painter.playClip(soundAction);
                break;
            case 15:
                scene.resetList();
                Painter.playClip(soundAction);
                break;
            case 16: // 蓝牙对战
                Painter.setLocked(false);
                scene.bluetoothMatch = true;
                subState = 0;
                releaseSprites();
                // The server starts with color 0 and the client with color 1, taken from
                // scene.serverMode.
                if (scene.serverMode) {
                    colorSetting = 0;
                } else {
                    colorSetting = 1;
                }
                subCursor = 0;
                Painter.playClip(soundAction);
                break;
            case 17:
                releaseSprites();
                selected = 0;
                break;
            case 18: // 难度：滑块从当前难度的位置开始
                tempImage = smlResource.getImage(97);
                // Puts the knob where the current level sits on a track running from 120 - w/2 +
                // 10 to 120 + w/2 - 10. With a 140-pixel track image and level 2 this gives 60 + 2
                // * 120 / 3 = 140.
                sliderX = 120 - tempImage.getWidth() / 2 + 10 + scene.opponentLevel * (tempImage.getWidth() - 20) / 3;
                break;
            case 19: // 关于游戏：显示最后一页说明
                scrollTop = 0;
                currentPage = 0;
                loadTextList();
                // The about screen shows the last text page, the one help cannot reach.
                currentPage = textPages.length - 1;
                totalLines = textPages[currentPage].lineCount;
                Painter.playClip(soundAction);
                break;
            case 126: // 旋转屏幕提示
                // The rotation hint loads its phone image and three frame images; on IOException
                // the rest stay null and the trace is printed.
                try {
                    phoneImage = Image.createImage("/shouji.png");
                    phoneFrame1 = Image.createImage("/shoujilizi1.png");
                    phoneFrame2 = Image.createImage("/shoujilizi2.png");
                    phoneFrame3 = Image.createImage("/shoujilizi3.png");
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            default:
                break;
        }

        // The overlay is updated after the entry setup, so it sees the new screen's fields.
        overlay.update();
    }

    /**
     * Reads itemCount pages in order from the rsr pack starting at entry 12, one advance() per
     * page. If any read throws, the rest of the array stays null and the error is only printed.
     */
    private void loadTextList() {
        try {
            textPages = new TextResource[itemCount];

            rsrResource.openStream(12);
            for (int i = 0; i < itemCount; i++) {
                textPages[i] = new TextResource(rsrResource.advance());
            }
            rsrResource.closeStream();
            return;
        } catch (Exception e) {
            new StringBuffer().append("load txt err @:").append(e.getMessage()).toString();
            e.printStackTrace();
            return;
        }
    }

    /**
     * 请求切换状态，实际切换在下一次 applyPendingState() 中执行。
     */
    public static void switchTo(int targetState) {
        // Target 5 gets the whole 240x320 screen painted white at once, before the switch itself
        // happens on the next applyPendingState. Every switch made through here is instant.
        if (targetState == 5) {
            Painter.screen.setColor(16777215);
            Painter.screen.fillRect(0, 0, 240, 320);
        }
        switchScreen(targetState, true);
    }

    /**
     * Only records the request; applyPendingState carries it out on the next frame.
     */
    public static void switchScreen(int s, boolean instant) {
        instantSwitch = instant;
        pendingState = s;
    }

    /**
     * 左下角带描边的软键文字。
     */
    public static void drawOutlinedLabel(String text, int color, int borderColor) {
        // Left label at x 3 with anchor LEFT|TOP; drawRightLabel uses x 237 with RIGHT|TOP, so the
        // two labels sit 3 pixels in from the screen sides.
        drawOutlinedString(Painter.screen, text, 3, 300, 20, color, borderColor);
    }

    /**
     * 右下角带描边的软键文字。
     */
    public static void drawRightLabel(String text, int color, int borderColor) {
        drawOutlinedString(Painter.screen, text, 237, 300, 24, color, borderColor);
    }

    /**
     * How many wide characters fit in width pixels, measured with one CJK glyph. With a 12-pixel
     * glyph, 140 / 12 gives 11.
     */
    private static int charsFitting(int width) {
        return width / Painter.font.charWidth('哈');
    }

    /**
     * Runs once per frame in two passes: the first switch handles the activation and exit screens
     * (120 to 124), the second all the others. Both read the same Painter.lastKey, so the screen
     * code sees a key before the sliding-text code at the end, which may then consume it. After
     * the screen come overlay.rebuild, sliding text or else the dialog and message, and finally
     * scene screens 31, 32 and 101 to 106, drawn over any screen except play.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 120: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                drawWrappedText(g, ((PaymentSession) null).getInfoText(), 120, 140, 17, 16777215, wrapLines);
                if (PaymentSession.confirmed) {
                    drawOutlinedLabel("继续", 0, 16777215);
                } else {
                    drawOutlinedLabel("返回", 0, 16777215);
                    drawRightLabel("退出", 0, 16777215);
                }
                // Once PaymentSession.confirmed is set, keys -6, -5 and 53 write a flag record
                // (35409 when accepted, otherwise 35393 with confirmChoice 1), lock Painter, then
                // go to the main menu when payOrigin is 2 or to the game's screen 1. Before that,
                // the same keys open page 122 and -7 exits.
                switch (Painter.lastKey) {
                    case -7:
                        if (!PaymentSession.confirmed) {
                            Painter.exitApp();
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (PaymentSession.confirmed) {
                            if (((PaymentSession) null).accepted) {
                                Painter.writeRecord((byte) 1, 35409);
                                Painter.resetKeys();
                            } else {
                                confirmChoice = 1;
                                Painter.writeRecord((byte) 1, 35393);
                                Painter.resetKeys();
                            }
                            Painter.setLocked(true);
                            if (payOrigin == 2) {
                                switchTo(2);
                                break;
                            }
                            switchTo(6);
                            scene.requestScreen(1);
                            break;
                        }
                        confirmChoice = 0;
                        switchTo(122);
                        break;
                    default:
                        break;
                }
                break;
            }

            case 121: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                // The label sits one line above the centre. blinkCount cycles 0 to 29, and
                // blinkCount / 5 gives 0 to 5 dots, 8 pixels apart from x 103; for example 17
                // draws 3 dots.
                int lineHeight = Painter.textHeight;
                int y = 160 - lineHeight;
                g.drawString("激活中", 120, y, 17);
                blinkCount++;
                blinkCount %= 30;
                for (int i = 0; i < blinkCount / 5; i++) {
                    g.fillRect(103 + (i << 3), y + lineHeight + 5, 2, 2);
                }
                break;
            }
            case 122: {
                // The text scrolls only when lines + 1 times 18 pixels exceeds the 320-pixel
                // screen, that is from 17 lines on.
                byte lineCount = wrapLines[0];
                boolean scrollable = (lineCount + 1) * 18 > 320;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                if (!scrollable) {
                    // Short text is centred: 5 lines give 160 - 5/2*18 = 124 as the top.
                    drawWrappedText(g, promoText, 120, 160 - lineCount / 2 * 18, 17, 16777215, wrapLines);
                } else {
                    // Long text is clipped to a 270-pixel band starting at y 18; the triangles
                    // show that more text lies above (scrollY below 0) or below.
                    g.setClip(0, 18, 240, 270);
                    drawWrappedText(g, promoText, 120, 18 + scrollY, 17, 16777215, wrapLines);
                    g.setClip(0, 0, 240, 320);
                    if (scrollY < 0) {
                        g.fillTriangle(120, 2, 114, 6, 126, 6);
                    }
                    if (scrollY > 270 - lineCount * 18) {
                        g.fillTriangle(120, 318, 114, 314, 126, 314);
                    }
                }
                drawOutlinedLabel("激活", 0, 16777215);
                drawRightLabel("退出", 0, 16777215);
                switch (Painter.lastKey) {
                    case -7:
                        Painter.exitApp();
                        break;
                    case -6:
                        Painter.setLocked(false);
                        switchTo(121);
                        break;
                    // Scrolling moves 18 pixels per press and stops at 270 - lines * 18. For 20
                    // lines that is -90, which leaves the last line at the bottom of the band.
                    case -2:
                    case 56:
                        scrollY -= 18;
                        if (scrollY < 270 - lineCount * 18) {
                            scrollY = 270 - lineCount * 18;
                        }
                        break;
                    case -1:
                    case 50:
                        // The upward scroll stops at 0, where the first line sits at the top of
                        // the band.
                        scrollY += 18;
                        if (scrollY > 0) {
                            scrollY = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 123: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (lastImage != null) {
                    g.drawImage(lastImage, 120, 160, 3);
                }
                g.setColor(16777215);
                g.drawString("wap.gamesite.example", 120, 161, 17);
                g.drawString("尽在游戏频道", 120, 133, 17);
                g.drawString("更多精彩游戏", 120, 115, 17);
                drawOutlinedLabel("确认", 0, 16777215);
                drawRightLabel("退出", 0, 16777215);
                // Keys -6, -5 and 53 set moreGamesChosen and go to 125, which opens the web page
                // and ends the MIDlet on entry; -7 exits directly.
                switch (Painter.lastKey) {
                    case -7:
                        Painter.exitApp();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        moreGamesChosen = true;
                        switchTo(125);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 124: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("确认退出？", 120, 151, 17);
                drawOutlinedLabel("是", 0, 16777215);
                drawRightLabel("否", 0, 16777215);
                // Key -7 returns to the main menu; keys -6, -5 and 53 go on to the more-games page
                // 123 rather than ending the MIDlet here.
                switch (Painter.lastKey) {
                    case -7:
                        switchTo(2);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switchTo(123);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }

        switch (state) {
            case 0: // 开场画面
            case 11: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

                // NO_KEY means nothing was pressed. Any other key skips the intro and goes to the
                // main menu.
                if (Painter.lastKey != Painter.NO_KEY) {
                    switchTo(2);
                }

                // The panel is blurred under the walker on frame 3 of animation 1 and frame 1 of
                // animation 4, using panel coordinates.
                if (walker.getAnim() == 1 && walker.getFrame() == 3 || walker.getAnim() == 4 && walker.getFrame() == 1) {
                    panel.blurAt(posX - 20, posY - 160, 3, 250);
                }

                panel.paint(g);
                if (state != 2) {
                    tempImage = cvResource.getImage(42);
                    g.drawImage(tempImage, 120, 319, 33);
                }
                posX += speedX;
                eventTicks++;
                // A random turn starts only while the walker is walking (animation 0) or in
                // animation 4, and only at the start of a cycle. It flips facing, stops movement
                // and picks the next delay from 20 to 60 frames.
                if (nextEventTick < eventTicks && (walker.getAnim() == 0 || walker.getAnim() == 4) && walker.isAtStart()) {
                    eventTicks = 0;
                    nextEventTick = Painter.randomInt(20, 60);
                    walker.setAnim(1);
                    walker.setNextAnim(facing == 0 ? 0 : 3);
                    facing = facing == 0 ? 1 : 0;
                    speedX = 0;
                }
                // Left edge: with walkerWidth 54 this fires once posX drops below 47 while walking
                // left. It turns the walker to face right.
                if (posX - walkerWidth / 2 < 20 && walker.getAnim() == 0 && walker.isAtStart()) {
                    walker.setAnim(1);
                    walker.setNextAnim(0);
                    facing = 1;
                    eventTicks = 0;
                    speedX = 0;
                }
                // Right edge: fires once posX passes 146 (posX + 54 > 200) while walking right,
                // starting animation 4 facing left.
                if (posX + walkerWidth > 200 && walker.getAnim() == 3 && walker.isAtStart()) {
                    walker.setAnim(4);
                    facing = 0;
                    eventTicks = 0;
                    speedX = 0;
                }
                // The sprite is updated before the checks below, so isAtStart reports a cycle that
                // has just wrapped and the next animation starts on this frame.
                walker.update();
                // After animation 2 or 5 the walker walks again in the direction given by facing:
                // animation 3 at +2 to the right, 0 at -2 to the left.
                if (walker.isAtStart() && (walker.getAnim() == 2 || walker.getAnim() == 5)) {
                    walker.setAnim(facing == 1 ? 3 : 0);
                    speedX = facing == 1 ? 2 : -2;
                }
                if (walker.isAtStart() && walker.getAnim() == 1) {
                    walker.setAnim(2);
                    speedX = facing == 1 ? 2 : -2;
                }
                if (walker.isAtStart() && walker.getAnim() == 4) {
                    walker.setAnim(0);
                    speedX = facing == 1 ? 2 : -2;
                }
                walker.paint(g, posX, posY);
                // 提示文字每 8 帧闪烁一次
                if (((frameTick = ++frameTick & 7) & 7) < 4) {
                    cvResource.getImage(17);
                    Painter.screen.drawImage(cvResource.image, 120, 280, 17);
                }
                break;
            }

            case 2: { // 主菜单
                if (Painter.lastKey != Painter.NO_KEY) {
                    hideMessage();
                }
                drawBackground(Painter.screen);

                // Every 150 to 200 frames the menu panel is blurred at a random point, x 10 to 230
                // and y 10 to 90.
                if (nextEventTick < eventTicks) {
                    eventTicks = 0;
                    nextEventTick = Painter.randomInt(150, 200);
                    blurX = Painter.randomInt(10, 230);
                    blurY = Painter.randomInt(10, 90);
                    panel.blurAt(blurX, blurY, 3, 250);
                }
                eventTicks++;

                panel.paint(g);
                if (state != 2) {
                    tempImage = cvResource.getImage(42);
                    g.drawImage(tempImage, 120, 319, 33);
                }
                selectBar = cvResource.getImage(38);
                selectGlow = cvResource.getImage(39);

                // 1985495568L 每 4 位保存一个菜单行对应的图标行与功能序号
                for (int i = 0; i < 7; i++) {
                    // Image 18 holds nine label rows in two halves: unselected rows draw the left
                    // half, the selected row the right half. The row comes from the same nibble
                    // table as the commands.
                    tempImage = cvResource.getImage(18);
                    tempImage.getHeight();
                    // Unselected rows are centred 8 + h/9 pixels apart from y 129. For the row in
                    // slot 3 with firstVisible 0, the shift is 12 bits and the nibble is 4, so
                    // label row 4 is drawn.
                    if (selected != firstVisible + i) {
                        drawImageClipped(g, tempImage, 120, 124 + i * (8 + tempImage.getHeight() / 9) + 5, 0,
                                tempImage.getHeight() / 9 * (int) (1985495568L >> (firstVisible + i << 2) & 0xfL),
                                tempImage.getWidth() >> 1, tempImage.getHeight() / 9, 17);
                    }
                    // Wipe on the selected row: the clip grows by highlightWidth, showing the bar
                    // and glow only up to that width, and the label is split so that the part left
                    // of the wipe edge comes from the right half and the rest from the left half.
                    if (selected == firstVisible + i && highlightWidth != 0) {
                        // Left edge of the clip, chosen so the bar and glow start together.
                        int clipX = 240 - selectBar.getWidth() - selectGlow.getWidth() >> 1;
                        g.setClip(clipX, 124 + i * (8 + tempImage.getHeight() / 9) - 2, highlightWidth,
                                selectBar.getHeight() + 8);
                        // The bar and glow are drawn while the wipe clip is set; drawImageClipped
                        // resets the clip to the full screen, so it has to come after these two
                        // calls.
                        g.drawImage(selectBar, 120, 124 + i * (8 + tempImage.getHeight() / 9) - 2, 17);
                        g.drawImage(ImageUtil.withAlpha(selectGlow, fadeLevel),
                                240 - selectBar.getWidth() + (selectGlow.getWidth() >> 1) >> 1,
                                124 + i * (8 + tempImage.getHeight() / 9) + 2, 17);
                        // The split is capped at the label's width: visibleWidth is the wipe's
                        // width within the label, and splitWidth subtracts the gap between the
                        // clip edge and the label.
                        int visibleWidth = highlightWidth > tempImage.getWidth() >> 1 ? tempImage.getWidth() >> 1 : highlightWidth;
                        int drawX = 240 - (tempImage.getWidth() >> 1) >> 1;
                        int splitWidth = visibleWidth - (drawX - clipX);
                        drawImageClipped(g, tempImage, drawX, 124 + i * (8 + tempImage.getHeight() / 9) + 2,
                                tempImage.getWidth() >> 1,
                                tempImage.getHeight() / 9 * (int) (1985495568L >> (firstVisible + i << 2) & 0xfL),
                                splitWidth, tempImage.getHeight() / 9, 20);
                        drawImageClipped(g, tempImage, drawX + splitWidth, 124 + i * (8 + tempImage.getHeight() / 9) + 2,
                                splitWidth,
                                tempImage.getHeight() / 9 * (int) (1985495568L >> (firstVisible + i << 2) & 0xfL),
                                (tempImage.getWidth() >> 1) - splitWidth, tempImage.getHeight() / 9, 20);
                        // Widths step 26, 46, 66, 86, 106 and then 126 (over 120), which becomes
                        // 0: the wipe takes five frames and the static drawing below takes over.
                        highlightWidth += 20;
                        if (highlightWidth > 120) {
                            highlightWidth = 0;
                        }
                    }
                    if (highlightWidth == 0 && selected == firstVisible + i) {
                        g.drawImage(selectBar, 120, 124 + i * (8 + tempImage.getHeight() / 9) - 2, 17);
                        g.drawImage(ImageUtil.withAlpha(selectGlow, fadeLevel),
                                240 - selectBar.getWidth() + (selectGlow.getWidth() >> 1) >> 1,
                                124 + i * (8 + tempImage.getHeight() / 9) + 2, 17);
                        drawImageClipped(g, tempImage, 120, 124 + i * (8 + tempImage.getHeight() / 9) + 2,
                                tempImage.getWidth() >> 1,
                                tempImage.getHeight() / 9 * (int) (1985495568L >> (firstVisible + i << 2) & 0xfL),
                                tempImage.getWidth() >> 1, tempImage.getHeight() / 9, 17);
                    }
                    // Raised inside the row loop, so the glow alpha grows by 14 per frame and
                    // passes 100 after about eight frames.
                    if (fadeLevel < 100) {
                        fadeLevel += 2;
                    }
                }
                // command stays -1 unless keys -6, -5 or 53 select the current row or a touch
                // repeats it.
                int command = -1;
                switch (Painter.lastKey) {
                    case -6:
                    case -5:
                    case 53:
                        playSound("press");
                        command = selected;
                        break;
                    case -2:
                    case 56:
                        playSound("move");
                        // Painter.stepUp moves the cursor over eight entries with wrapping. A wrap
                        // to entry 0 shows the top again; reaching the slot past the seventh
                        // scrolls the window by one.
                        selected = Painter.stepUp(selected, 8, true);
                        fadeLevel = 0;
                        highlightWidth = 26;
                        if (selected == 0) {
                            firstVisible = 0;
                            break;
                        }
                        if (selected >= firstVisible + 7) {
                            firstVisible++;
                        }
                        break;
                    case -1:
                    case 50:
                        playSound("move");
                        selected = Painter.stepDown(selected, 8, true);
                        fadeLevel = 0;
                        highlightWidth = 26;
                        // A wrap to entry 7 shows the window starting at 1; otherwise the window
                        // scrolls up when the cursor moves above firstVisible.
                        if (selected == 7) {
                            firstVisible = 1;
                            break;
                        }
                        if (firstVisible > 0 && firstVisible > selected) {
                            firstVisible--;
                        }
                        break;
                    default:
                        break;
                }
                // 触屏点击：0x1000 起为菜单行
                if (Painter.lastKey >= 4096 && Painter.lastKey <= 4127) {
                    int previous = selected;
                    selected = Painter.lastKey - 4096 + firstVisible;
                    highlightWidth = 26;
                    fadeLevel = 0;
                    if (selected == previous) {
                        command = selected;
                    } else {
                        playSound("move");
                    }
                    Painter.releaseKey(Painter.lastKey);
                    Painter.lastKey = Painter.NO_KEY;
                }
                // Turns a row into its command through the nibble table. Row 3 shifts by 12 bits
                // and reads 4 (settings); row 4 reads 8 (web page). Row 0 reads 0 and is left as
                // it is.
                if (command > 0 && command != Painter.NO_KEY) {
                    command = (int) (1985495568L >> (command << 2) & 0xfL);
                }
                // Commands lead to: 0 free mode (9), 1 challenge (10), 2 puzzles (12), 4 settings
                // (8), 5 help (3), 6 about (19), 7 exit confirm (124), 8 web page (125); -1 does
                // nothing.
                switch (command) {
                    case 0:
                        switchTo(9);
                        break;
                    case 1:
                        switchTo(10);
                        break;
                    case 2:
                        switchScreen(12, true);
                        break;
                    case 4:
                        switchTo(8);
                        break;
                    case 5:
                        switchTo(3);
                        break;
                    case 6:
                        switchTo(19);
                        break;
                    case 7:
                        playSound("press");
                        switchTo(124);
                        break;
                    case 8:
                        Painter.setLocked(false);
                        switchTo(125);
                        break;
                    default:
                        break;
                }
                break;
            }

            case 3: // 游戏帮助
                drawItemList(g);
                break;

            case 6: // 对局
                // Play order per frame: screen update, key handling, polling the engine's search,
                // then drawing.
                scene.updateScreen();
                scene.handleKeys();
                scene.pollThinking();
                scene.paint(g);
                break;

            case 8: // 系统设置
                drawSettingsMenu(g);
                break;

            case 9: // 自由模式设置
                drawGameOptions(g);
                break;

            case 10: // 挑战模式
                scene.paintRankedSelect(g);
                scene.paintSlots(g);
                break;

            case 12: // 残局模式
                scene.paintPuzzleMap(g);
                break;

            case 13:
                scene.paintStory(g);
                break;
            case 14:
                scene.paintBookList(g);
                break;
            case 15:
                scene.paintBookPuzzles(g);
                break;
            case 16: { // 蓝牙对战
                drawBackgroundImage(g);
                drawLeftSoftKey(g);
                drawRightSoftKey(g);
                g.setColor(0);

                switch (subState) {
                    case 0: {
                        // Touch 4096 or 4097 selects a role row; touching the selected row again
                        // starts it, the same way the keys do below.
                        if (Painter.lastKey == 4096 || Painter.lastKey == 4097) {
                            if (rowCursor == Painter.lastKey - 4096) {
                                if (rowCursor == 0) {
                                    subState = 1;
                                    // Server: mode -1, which the status line shows as the server
                                    // being ready, and the options step comes next. Client: mode
                                    // -2, searching starts at once and the step goes straight to
                                    // 6.
                                    bluetooth = new BluetoothSearch(-1, this, 0);
                                    scene.remote.isServer = true;
                                } else {
                                    subState = 5;
                                    bluetooth = new BluetoothSearch(-2, this, 1);
                                    subState = 6;
                                    bluetooth.startSearch();
                                    scene.remote.isServer = false;
                                }
                                // bluetoothRole records the role as 1 (server) or 2 (client). The
                                // search screen uses it to pick where to go once connected.
                                bluetoothRole = rowCursor + 1;
                            } else {
                                rowCursor = Painter.lastKey - 4096;
                            }
                        }
                        switch (Painter.lastKey) {
                            case -7:
                                playSound("press");
                                switchTo(2);
                                break;
                            case -6:
                            case -5:
                                playSound("press");
                                if (rowCursor == 0) {
                                    subState = 1;
                                    bluetooth = new BluetoothSearch(-1, this, 0);
                                    scene.remote.isServer = true;
                                } else {
                                    subState = 5;
                                    bluetooth = new BluetoothSearch(-2, this, 1);
                                    subState = 6;
                                    bluetooth.startSearch();
                                    scene.remote.isServer = false;
                                }
                                bluetoothRole = rowCursor + 1;
                                break;
                            case -2:
                            case 56:
                                // The two roles sit at y 106 and 213; keys -2 and 56 pick the
                                // lower row, keys -1 and 50 the upper.
                                rowCursor = 1;
                                playSound("move");
                                break;
                            case -1:
                            case 50:
                                rowCursor = 0;
                                playSound("move");
                                break;
                            default:
                                break;
                        }

                        g.drawImage(smlResource.getImage(72), 120, 106, 3);
                        g.drawImage(smlResource.getImage(35), 120, 213, 3);

                        tempImage = smlResource.getImage(7);
                        // The arrow is drawn mirrored at x 60, beside whichever role row is
                        // selected.
                        Painter.drawMirrored(smlResource.image, 60, rowCursor == 0 ? 106 : 213, 10);
                        break;
                    }
                    case 1: {
                        int optionCount = 0;
                        // Values per row: two for rows 0 and 1, three for the handicap row 2 and
                        // the per-piece rows 3 to 5.
                        switch (subCursor) {
                            case 0:
                                optionCount = 2;
                                break;
                            case 1:
                                optionCount = 2;
                                break;
                            case 2:
                                optionCount = 3;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                optionCount = 3;
                                break;
                            default:
                                break;
                        }
                        switch (Painter.lastKey) {
                            case -7:
                                playSound("press");
                                switchTo(2);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                playSound("press");
                                // Keys -6, -5 and 53 start searching as the server and move to the
                                // connection step.
                                bluetooth.startSearch();
                                subState = 6;
                                break;
                            case -4:
                            case 54:
                                subValue = Painter.stepUp(subValue, optionCount, true);
                                storeOption();
                                playSound("move");
                                break;
                            case -3:
                            case 52:
                                subValue = Painter.stepDown(subValue, optionCount, true);
                                storeOption();
                                playSound("move");
                                break;
                            case -2:
                            case 56:
                                // Row 1 (level) is skipped in both directions, so only color,
                                // handicap and the per-piece rows can be edited in a match.
                                subCursor = Painter.stepUp(subCursor, 6, true);
                                if (subCursor == 1) {
                                    subCursor = Painter.stepUp(subCursor, 6, true);
                                }
                                loadOption();
                                playSound("move");
                                break;
                            case -1:
                            case 50:
                                // The per-piece rows 3 to 5 are in the cycle only when
                                // handicapSetting is 0; otherwise the cursor wraps over rows 0 to
                                // 2.
                                if (handicapSetting == 0) {
                                    subCursor = Painter.stepDown(subCursor, 6, true);
                                    if (subCursor == 1) {
                                        subCursor = Painter.stepDown(subCursor, 6, true);
                                    }
                                } else {
                                    subCursor = Painter.stepDown(subCursor, 3, true);
                                    if (subCursor == 1) {
                                        subCursor = Painter.stepDown(subCursor, 3, true);
                                    }
                                }
                                loadOption();
                                playSound("move");
                                break;
                            case 4096:
                            case 4097:
                            case 4098:
                            case 4099:
                            case 4100:
                            case 4101: {
                                // A touched row becomes the cursor, except row 1, which keeps the
                                // cursor where it was.
                                int row = Painter.lastKey - 4096;
                                if (row != 1) {
                                    subCursor = row;
                                }
                                loadOption();
                                playSound("move");
                                break;
                            }
                            default:
                                break;
                        }
                        drawBackgroundImage(g);
                        drawLeftSoftKey(g);
                        drawRightSoftKey(g);
                        tempImage = smlResource.getImage(80);
                        drawImageClipped(g, tempImage, 120, 25, 0, 0, tempImage.getWidth(), tempImage.getHeight() / 2, 17);
                        menuTick++;
                        if (menuTick > 3) {
                            menuTick = 3;
                        }
                        // Only label rows 0 and 2 are drawn, matching the rows the cursor can
                        // reach.
                        for (int i = 0; i < 3; i++) {
                            switch (i) {
                                case 0:
                                    drawMenuItem(g, 0, 43, 80 + i * 15, 20);
                                    break;
                                case 2:
                                    drawMenuItem(g, 2, 43, 80 + i * 15, 20);
                                    break;
                                default:
                                    break;
                            }
                            if (subCursor != i) {
                                tempImage.getHeight();
                            }
                        }
                        for (int i = 0; i < 3; i++) {
                            switch (i) {
                                case 0:
                                    drawOptionValue(g, colorSetting, 170, 80 + i * 15 - 2, 17);
                                    break;
                                case 2:
                                    drawImageClipped(g, smlResource.getImage(68), 170, 80 + i * 15 - 2, 0,
                                            smlResource.image.getHeight() / 10 * (7 + handicapSetting),
                                            smlResource.image.getWidth(), smlResource.image.getHeight() / 10, 17);
                                    // One line per piece type, 35 pixels apart below the handicap
                                    // row. Each shows a label from image 104 and the count, with
                                    // arrows on the line the cursor is on.
                                    for (int p = 0; p < handicaps.length; p++) {
                                        int dy = 80 + i * 15 + p * 35 + 35;
                                        tempImage = smlResource.getImage(104);
                                        drawImageClipped(g, tempImage, 70, dy, 0, tempImage.getHeight() / 3 * p,
                                                tempImage.getWidth(), tempImage.getHeight() / 3, 20);
                                        if (subCursor >= 2 && subCursor != p + 3) {
                                            tempImage.getHeight();
                                        }
                                        if (subCursor == p + 3) {
                                            drawSideArrows(g, 156, 190, dy, 24, 20);
                                        }
                                        // Positive counts use the first digit row of image 67 and
                                        // zero the second.
                                        if (handicaps[p] > 0) {
                                            drawNumber(67, handicaps[p], 0, 167, dy + 3, 20);
                                        } else {
                                            drawNumber(67, handicaps[p], 1, 167, dy + 3, 20);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (subCursor <= 2) {
                            drawSideArrows(g, 144, 196, 80 + 15 * subCursor, 24, 20);
                            tempImage.getHeight();
                            tempImage.getHeight();
                        }
                        break;
                    }
                    case 2:
                        // The server sends its options, which start the client's game, and starts
                        // its own.
                        scene.remote.send(2);
                        // Runs once: startGame queues the switch to play, so this step does not
                        // repeat after the switch.
                        startGame(0);
                        break;
                    // Choosing a speaker, then confirming, moves to the waiting step.
                    case 4: {
                        switch (Painter.lastKey) {
                            case -7:
                                playSound("press");
                                switchTo(16);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                playSound("press");
                                Painter.lastKey = Painter.NO_KEY;
                                subState = 5;
                                break;
                            case -4:
                            case 54:
                                playSound("move");
                                speakerIndex++;
                                // speakerIndex cycles from 1 to 13 and never reaches 0 or 14.
                                if (speakerIndex == 14) {
                                    speakerIndex = 1;
                                }
                                break;
                            case -3:
                            case 52:
                                speakerIndex--;
                                if (speakerIndex == 0) {
                                    speakerIndex = 13;
                                }
                                playSound("move");
                                break;
                            default:
                                break;
                        }
                        scene.drawSpeaker(120, 160, speakerIndex, true);
                        break;
                    }
                    case 5:
                        // The client waits until handleMessage reports a message, then starts its
                        // game with the options received.
                        if (messageReceived) {
                            startGame(0);
                            scene.remote.reset();
                            scene.remote.reset();
                        }
                        g.drawString("等待开始", 120, 160, 17);
                        break;

                    case 6: {
                        BluetoothSearch search = bluetooth;
                        // Connection changes arrive in connectState and are handed over once here:
                        // the old status is kept, the new one applied and connectState set to -1.
                        // Status 0 also resets the search.
                        if (search.connectState >= 0) {
                            search.previousStatus = search.status;
                            search.status = search.connectState;
                            search.connectState = -1;
                            switch (search.status) {
                                case 0:
                                    search.resetState();
                                    break;
                                default:
                                    break;
                            }
                        }

                        search = bluetooth;
                        switch (search.status) {
                            case 0:
                                search.listener.showStatus(search.mode == -1 ? "服务器就绪" : "客户端就绪");
                                switch (Painter.lastKey) {
                                    case -6:
                                        search.startSearch();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                search.listener.showStatus(search.message);
                                break;
                            case 2:
                                search.listener.showStatus(search.message);
                                switch (Painter.lastKey) {
                                    case -7:
                                        search.disconnect();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                search.listener.showStatus(search.message);
                                switch (Painter.lastKey) {
                                    case -6:
                                        search.disconnect();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Device list: the title shows whether a scan is running, found
                            // nothing, or found devices. Each name line is 20 pixels from y 30,
                            // and the selected one gets a blue bar.
                            case 4: {
                                String title;
                                if (search.scanPhase == 1) {
                                    title = "正在搜索设备";
                                } else if (search.devices.size() == 0) {
                                    title = "没有发现蓝牙设备";
                                } else {
                                    title = "设备列表";
                                }
                                if (search.scanPhase == 0) {
                                    search.devices.size();
                                }
                                ChessScreen host = search.listener;
                                String[] names = search.names;
                                int selectedIndex = search.selectedIndex;
                                Painter.clearFrame(0);
                                drawBackgroundImage(Painter.screen);
                                drawLeftSoftKey(Painter.screen);
                                drawRightSoftKey(Painter.screen);
                                Painter.screen.setColor(16711680);
                                Painter.screen.drawString(title, 120, 0, 17);
                                Painter.screen.setColor(16777215);
                                Painter.screen.drawLine(0, 20, 240, 20);
                                if (names != null && names.length > 0) {
                                    for (int i = 0; i < names.length; i++) {
                                        if (names[i] != null) {
                                            if (i == selectedIndex) {
                                                Painter.screen.setColor(255);
                                                Painter.screen.fillRect(0, 30 + i * 20 - 1, 240, 19);
                                            }
                                            Painter.screen.setColor(16711680);
                                            Painter.screen.drawString(names[i], 10, 30 + i * 20, 20);
                                        }
                                    }
                                }
                                host.goBackIfCancel();
                                // When services are found, the background and right soft key are
                                // drawn again over the list.
                                if (search.services != null && search.services.length > 0) {
                                    ChessScreen owner = search.listener;
                                    drawBackgroundImage(Painter.screen);
                                    drawRightSoftKey(Painter.screen);
                                    owner.goBackIfCancel();
                                }
                                search.updateList();
                                break;
                            }
                            default:
                                break;
                        }

                        // Once connected (status 1), the server goes to subState 2, which sends the
                        // options, and the client to the waiting screen (5).
                        if (bluetooth.status == 1) {
                            switch (bluetoothRole) {
                                case 1:
                                    subState = 2;
                                    break;
                                case 2:
                                    subState = 5;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case 17: {
                drawBackground(Painter.screen);
                // A four-row menu in the style of the main menu, with its own cursor movement and
                // an exit dialog.
                g.drawImage(cvResource.getImage(31), 120, 40, 3);

                cvResource.getImage(16);
                drawImageClipped(g, cvResource.image, 120, 100, 0, cvResource.image.getHeight() / 6 << 2,
                        cvResource.image.getWidth(), cvResource.image.getHeight() / 6, 17);

                for (int i = 0; i < 4; i++) {
                    cvResource.getImage(40);
                    if (selected != i) {
                        drawImageClipped(g, cvResource.image, 120, 130 + i * 29 + 5, 0, cvResource.image.getHeight() / 4 * i,
                                cvResource.image.getWidth(), cvResource.image.getHeight() / 4, 17);
                    }
                    // When the cursor moves, two copies of the label start 120 pixels apart on
                    // either side and close in by 40 per frame: 120, 80, 40, then 0, when the
                    // highlighted label is drawn on its own.
                    if (selected == i && highlightWidth != 0) {
                        drawImageClipped(g, cvResource.image, 120 + highlightWidth, 130 + i * 29 - 1, 0,
                                cvResource.image.getHeight() / 4 * i, cvResource.image.getWidth(),
                                cvResource.image.getHeight() / 4, 17);
                        drawImageClipped(g, cvResource.image, 120 - highlightWidth, 130 + i * 29 - 1, 0,
                                cvResource.image.getHeight() / 4 * i, cvResource.image.getWidth(),
                                cvResource.image.getHeight() / 4, 17);
                        highlightWidth -= 40;
                        if (highlightWidth < 0) {
                            highlightWidth = 0;
                        }
                    }
                    if (highlightWidth == 0 && selected == i) {
                        cvResource.getImage(41);
                        drawImageClipped(g, cvResource.image, 120, 130 + i * 29 + 2, 0, cvResource.image.getHeight() / 4 * i,
                                cvResource.image.getWidth(), cvResource.image.getHeight() / 4, 17);
                    }
                }

                // While the exit dialog is open only dialog keys count: keys -6, -5 and 53 end the
                // MIDlet when yes is chosen (mode 0), and -7 closes the dialog.
                if (dialogOpen) {
                    switch (Painter.lastKey) {
                        case -7:
                            Painter.setMusic(soundConfirm, false);
                            closeDialog();
                            break;
                        case -6:
                        case -5:
                        case 53:
                            Painter.setMusic(soundConfirm, false);
                            closeDialog();
                            if (dialogMode == 0) {
                                Painter.exitApp();
                                break;
                            }
                            closeDialog();
                            break;
                        // Touch codes 36864 and 36865 are the two dialog buttons; offset 0, the
                        // first button, is yes and ends the MIDlet.
                        case 36864:
                        case 36865:
                            closeDialog();
                            if (Painter.lastKey - 36864 == 0) {
                                Painter.exitApp();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    int command = -1;
                    switch (Painter.lastKey) {
                        case -7:
                            switchTo(2);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            Painter.setMusic(soundConfirm, false);
                            command = selected;
                            break;
                        case -2:
                        case 56:
                            Painter.setMusic(soundCursor, false);
                            selected = Painter.stepUp(selected, 4, true);
                            highlightWidth = 120;
                            break;
                        case -1:
                        case 50:
                            Painter.setMusic(soundCursor, false);
                            selected = Painter.stepDown(selected, 4, true);
                            highlightWidth = 120;
                            break;
                        default:
                            break;
                    }
                    // Touch codes 4096 to 4112 pick a row; touching the selected row runs it.
                    if (Painter.lastKey >= 4096 && Painter.lastKey <= 4112) {
                        int previous = selected;
                        selected = Painter.lastKey - 4096;
                        if (selected == previous) {
                            command = selected;
                        } else {
                            Painter.setMusic(soundCursor, false);
                        }
                    }

                    // This menu's four rows become commands 4 to 7 through the +4 offset, matching
                    // the main menu's settings, help, about and exit.
                    switch (command + 4) {
                        case 4:
                            switchTo(8);
                            break;
                        case 5:
                            switchTo(3);
                            break;
                        case 6:
                            switchTo(19);
                            break;
                        case 7:
                            Painter.setMusic(soundConfirm, false);
                            showDialog("确定退出？", false);
                            break;
                        default:
                            break;
                    }
                }
                scene.drawBadge(240 - smlResource.getImage(10).getWidth(), 320 - smlResource.getImage(10).getHeight());
                break;
            }

            case 18:
                drawLevelSlider(g);
                break;

            case 19: { // 关于游戏
                switch (Painter.lastKey) {
                    case -7:
                    case -6:
                        playSound("press");
                        switchTo(previousState);
                        break;
                    default:
                        break;
                }
                switch (Painter.repeatKey) {
                    case -2:
                    case 56:
                        if (scrollTop + 10 < totalLines) {
                            scrollTop = Painter.stepUp(scrollTop, totalLines, false);
                        }
                        break;
                    case -1:
                    case 50:
                        if (scrollTop > 0) {
                            scrollTop = Painter.stepDown(scrollTop, totalLines, false);
                        }
                        break;
                    default:
                        break;
                }
                drawBackgroundImage(g);
                drawLeftSoftKey(g);
                drawRightSoftKey(g);
                smlResource.getImage(41);
                // Image 41 holds seven title rows, one per text page, picked by currentPage.
                drawImageClipped(g, smlResource.image, 120, 12, 0, currentPage * (smlResource.image.getHeight() / 7),
                        smlResource.image.getWidth(), smlResource.image.getHeight() / 7, 17);
                int lineY = 62;
                // The scroll arrows appear only when the page has more than the 10 visible lines.
                if (totalLines > 10) {
                    tempImage = smlResource.getImage(3);
                    g.drawImage(tempImage, 240 - (tempImage.getWidth() << 1), 62, 20);
                    Painter.drawIcon(tempImage, 240 - (tempImage.getWidth() << 1), 257, 20);
                }

                g.setColor(11501077);
                g.setColor(8212525);
                for (int line = scrollTop; line < scrollTop + 10 && line < totalLines; line++) {
                    g.drawString(textPages[currentPage].getLine(line), 46, lineY, 20);
                    lineY += 20;
                }
                break;
            }

            // Draws the background, soft keys and label row 4 of image 18 as a title; it reads no
            // keys.
            case 20:
                drawBackgroundImage(g);
                drawLeftSoftKey(g);
                drawRightSoftKey(g);
                cvResource.getImage(18);
                drawImageClipped(g, cvResource.image, 120, 15, 0, cvResource.image.getHeight() / 9 << 2,
                        cvResource.image.getWidth() >> 1, cvResource.image.getHeight() / 9, 17);
                break;

            case 99: { // 蓝牙未开启提示
                drawBackgroundImage(g);
                drawLeftSoftKey(g);
                drawRightSoftKey(g);

                String str = "请确认已开启蓝牙功能后重新连接！";
                // 按固定宽度逐行截断绘制
                if (str.length() <= charsFitting(140)) {
                    g.drawString(str, 50, 160, 20);
                } else {
                    for (int p = 0; p < str.length() / charsFitting(140) + 1; p++) {
                        if (p == str.length() / charsFitting(140)) {
                            g.drawSubstring(str, p * charsFitting(140), str.length() - p * charsFitting(140), 50,
                                    160 + p * 30, 20);
                        } else {
                            g.drawSubstring(str, p * charsFitting(140), charsFitting(140), 50, 160 + p * 30, 20);
                        }
                    }
                }

                // Any of keys -7, -6, -5 or 53 returns to the Bluetooth role choice and clears the
                // key so the next screen does not see it.
                switch (Painter.lastKey) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        subState = 0;
                        switchTo(16);
                        Painter.lastKey = Painter.NO_KEY;
                        break;
                    default:
                        break;
                }
                break;
            }

            case 126: { // 旋转屏幕提示动画
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // animStep / 4 picks a phase, so phases 0 to 3 last four frames each. Phase 4
                // lasts one frame: the first time it restarts the sequence, the second time it
                // resets the counters and goes to the intro state 11.
                switch (animStep / 4) {
                    case 0:
                        g.drawImage(phoneImage, 120, 160, 3);
                        animStep++;
                        break;
                    case 1:
                        g.drawImage(phoneImage, 120, 160, 3);
                        g.drawImage(phoneFrame1, 120, 134, 40);
                        Painter.drawTransformed(phoneFrame1, 120, 186, 20, 3);
                        animStep++;
                        break;
                    case 2:
                        g.drawImage(phoneImage, 120, 160, 3);
                        g.drawImage(phoneFrame2, 107, 134, 24);
                        Painter.drawTransformed(phoneFrame2, 133, 186, 36, 3);
                        Painter.drawRotated(phoneImage, 94, 147, 5);
                        animStep++;
                        break;
                    case 3:
                        Painter.drawRotated(phoneImage, 94, 147, 5);
                        g.drawImage(phoneFrame3, 94, 147, 40);
                        Painter.drawTransformed(phoneFrame3, 146, 173, 20, 3);
                        animStep++;
                        break;
                    case 4:
                        Painter.drawRotated(phoneImage, 94, 147, 5);
                        if (animRepeat == 0) {
                            animRepeat++;
                            animStep = 0;
                            break;
                        }
                        animStep = 0;
                        animRepeat = 0;
                        switchTo(11);
                        break;
                    default:
                        break;
                }
                g.setColor(255, 255, 255);
                g.drawString("请旋转手机屏幕", 120, 240, 17);
                break;
            }
            default:
                break;
        }

        overlay.rebuild();

        // Any key while text slides in skips to the next page and is cleared. Past the last page
        // typing stays false, which ends the sequence; the screen code above has already seen that
        // key this frame.
        if (typing && Painter.lastKey != Painter.NO_KEY) {
            typing = false;
            textX = 120;
            pageIndex++;
            if (pageIndex < pages.length) {
                startText(pages[pageIndex]);
            }
            Painter.lastKey = Painter.NO_KEY;
        }
        // Sliding text and the dialog or message are not drawn on the same frame.
        if (typing) {
            drawTextScroll(g);
        } else {
            drawDialog(g);
            drawMessage(g);
        }
        // Scene screens 31, 32 and 101 to 106 are drawn over any screen except play, which draws
        // the scene itself.
        if (scene != null && state != 6 && (scene.screenId >= 101 && scene.screenId <= 106
                || scene.screenId == 31 || scene.screenId == 32)) {
            scene.updateScreen();
            scene.paint(g);
        }
    }

    /**
     * 绘制游戏主背景
     */
    private void drawBackground(Graphics g) {
        // Draws cv image 0 over a plain fill, or a second fill if that image is missing. Screens
        // other than the main menu also get image 42 at the bottom edge.
        g.setColor(15187059);
        g.fillRect(0, 0, 240, 320);

        if (cvResource.getImage(0) != null) {
            g.drawImage(cvResource.image, 120, 0, 17);
        } else {
            g.setColor(13492703);
            g.fillRect(0, 0, 240, 320);
        }
        if (state == 2) {
            return;
        }
        tempImage = cvResource.getImage(42);
        if (state != 2) {
            g.drawImage(tempImage, 120, 319, 33);
        }
        g.setColor(16777215);
    }

    /**
     * Help screen: left and right change page and go back to its top; up and down scroll. Arrows
     * nudge 10 pixels while scrolling.
     */
    private void drawItemList(Graphics g) {
        scrollUpHint = 0;
        scrollDownHint = 0;
        switch (Painter.lastKey) {
            case -7:
            case -6:
                playSound("press");
                switchTo(previousState);
                break;
            case -4:
            case 54:
                playSound("move");
                // The page range passed is itemCount - 1, which keeps the seventh page, the one
                // the about screen opens, out of the help cycle.
                currentPage = Painter.stepUp(currentPage, itemCount - 1, true);
                scrollTop = 0;
                totalLines = textPages[currentPage].lineCount;
                break;
            case -3:
            case 52:
                playSound("move");
                currentPage = Painter.stepDown(currentPage, itemCount - 1, true);
                scrollTop = 0;
                totalLines = textPages[currentPage].lineCount;
                break;
            default:
                break;
        }
        switch (Painter.repeatKey) {
            case -2:
            case 56:
                // The view scrolls down only while more lines remain below its last visible line,
                // so it stops with the final line at the bottom.
                if (scrollTop + 10 < totalLines) {
                    scrollTop = Painter.stepUp(scrollTop, totalLines, false);
                }
                scrollDownHint = 10;
                break;
            case -1:
            case 50:
                if (scrollTop > 0) {
                    scrollTop = Painter.stepDown(scrollTop, totalLines, false);
                }
                scrollUpHint = 10;
                break;
            default:
                break;
        }
        drawBackgroundImage(g);
        drawLeftSoftKey(g);
        drawRightSoftKey(g);
        smlResource.getImage(41);
        drawImageClipped(g, smlResource.image, 120, 15, 0, currentPage * (smlResource.image.getHeight() / 7),
                smlResource.image.getWidth(), smlResource.image.getHeight() / 7, 17);
        int lineY = 65;
        g.setColor(11501077);
        g.setColor(11501077);

        tempImage = smlResource.getImage(3);
        g.drawImage(tempImage, 240 - (tempImage.getWidth() << 1), 63 - scrollUpHint, 20);
        Painter.drawIcon(tempImage, 240 - (tempImage.getWidth() << 1), 250 + scrollDownHint, 20);

        g.setColor(8212525);
        // Lines are 20 pixels apart from y 65, up to 10 at once, from the current page.
        for (int i = scrollTop; i < scrollTop + 10 && i < totalLines; i++) {
            g.drawString(textPages[currentPage].getLine(i), 46, lineY, 20);
            lineY += 20;
        }

        drawSideArrows(g, 75, 165, 20, 10, 6);
    }

    /**
     * Applies subValue to the settings row under the cursor. For rows 0 and 1 the value 0 means
     * on; volume and board return early after their own sound, so only the two switch rows reach
     * the sound at the end.
     */
    private void applySubOption() {
        switch (subCursor) {
            case 0:
                scene.showHints = subValue == 0;
                break;
            case 1:
                scene.animating = subValue == 0;
                break;
            case 2:
                // Volume steps 0 to 3 become soundLevel 0, 26, 53 or 80. At 0 the sound stops,
                // otherwise the open sound plays at the new level.
                volumeLevel = subValue;
                Painter.soundLevel = 80 * volumeLevel / 3;
                playSound("move");
                if (Painter.soundLevel == 0) {
                    Painter.stopSound();
                    return;
                }
                Painter.playClip(soundAction);
                return;
            case 3:
                boardSetting = subValue;
                switch (boardSetting) {
                    case 3:
                        // Board value 3 picks a style from Painter.randomInt(0, 2) each time it is
                        // chosen; values 0 to 2 use that style directly.
                        scene.styleIndex = Painter.randomInt(0, 2);
                        playSound("move");
                        return;
                    default:
                        scene.styleIndex = boardSetting;
                        playSound("move");
                        return;
                }
            default:
                return;
        }
        playSound("move");
    }

    /**
     * Loads the current row's value into subValue before it is edited. Rows 0 and 1 are switches
     * whose value 0 is on.
     */
    private void prepareSubOption() {
        switch (subCursor) {
            case 0:
                subValue = scene.showHints ? 0 : 1;
                break;
            case 1:
                subValue = scene.animating ? 0 : 1;
                break;
            case 2:
                subValue = volumeLevel;
                break;
            case 3:
                subValue = boardSetting;
                break;
            default:
                break;
        }
        // Reset on every row change.
        menuTick = 0;
    }

    private void drawLevelSlider(Graphics g) {
        drawBackgroundImage(g);
        drawLeftSoftKey(Painter.screen);
        drawRightSoftKey(Painter.screen);
        tempImage = smlResource.getImage(43);
        g.drawImage(tempImage, 120, 22, 3);

        tempImage = smlResource.getImage(97);
        g.drawImage(tempImage, 120, 160, 3);
        int sliderWidth = tempImage.getWidth();
        // A held key moves the knob 5 pixels per frame; it is clamped to the track afterwards.
        switch (Painter.repeatKey) {
            case -4:
            case 54:
                sliderX += 5;
                break;
            case -3:
            case 52:
                sliderX -= 5;
                break;
            default:
                break;
        }
        switch (Painter.lastKey) {
            case -7:
            case -6:
            case -5:
            case 53:
                switchTo(previousState);
                break;
            default:
                break;
        }
        if (sliderX < 120 - tempImage.getWidth() / 2 + 10) {
            sliderX = 120 - tempImage.getWidth() / 2 + 10;
        }
        if (sliderX > 120 + tempImage.getWidth() / 2 - 10) {
            sliderX = 120 + tempImage.getWidth() / 2 - 10;
        }
        // The knob's place on the track sets the level, 0 to 3 from left to right. A ranked game
        // keeps its slot's level.
        if (previousState != 6 || playMode != 1) {
            // The slider position is rounded to the nearest of four levels. With a 140-pixel track
            // (ends 60 and 180), a knob at 90 gives (30 * 3 + 60) / 120 = 1 and one at 140 gives
            // 2.
            levelSetting = scene.opponentLevel = ((sliderX - 120 + sliderWidth / 2 - 10) * 3 + (sliderWidth - 20) / 2) / (sliderWidth - 20);
            XiangqiGame.thinkTime = XiangqiGame.thinkTimes[levelSetting];
        }
        g.drawImage(smlResource.getImage(96), 120 - tempImage.getWidth() / 2 + 10, 160, 10);
        g.drawImage(smlResource.getImage(96), 120 + tempImage.getWidth() / 2 - 13, 160, 6);
        // Images 92 to 95 show the four levels above the track.
        g.drawImage(smlResource.getImage(92 + scene.opponentLevel), 120, 130, 33);
        g.drawImage(smlResource.getImage(98), sliderX, 160, 3);

        drawSideArrows(g, 120 - sliderWidth / 2 - 20, 120 + sliderWidth / 2 + 10, 150, 20, 20);
    }

    /**
     * Draws the outline at four offsets of one pixel up, down, left and right in borderColor, then
     * the text over them in textColor.
     */
    private static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int textColor, int borderColor) {
        g.setColor(borderColor);
        g.drawString(text, x - 1, 300, anchor);
        g.drawString(text, x + 1, 300, anchor);
        g.drawString(text, x, 299, anchor);
        g.drawString(text, x, 301, anchor);
        g.setColor(textColor);
        g.drawString(text, x, 300, anchor);
    }

    /**
     * Image 123 has an on half (left) and an off half (right), drawn centred at x 156.
     */
    private void drawSwitch(int x, int y, boolean on) {
        tempImage = smlResource.getImage(123);
        drawImageClipped(Painter.screen, tempImage, 156, y, tempImage.getWidth() / 2 * (on ? 0 : 1), 0,
                tempImage.getWidth() / 2, tempImage.getHeight(), 3);
    }

    /**
     * Image 62 holds both soft-key icons side by side: the left half goes to the bottom-left
     * corner and the right half to the bottom-right, each 3 pixels above the bottom.
     */
    public static void drawLeftSoftKey(Graphics g) {
        drawImageClipped(g, smlResource.getImage(62), 5, 317 - smlResource.image.getHeight(), 0, 0,
                smlResource.image.getWidth() >> 1, smlResource.image.getHeight(), 20);
    }

    public static void drawRightSoftKey(Graphics g) {
        drawImageClipped(g, smlResource.getImage(62), 240 - (smlResource.image.getWidth() >> 1) - 5,
                317 - smlResource.image.getHeight(), smlResource.image.getWidth() >> 1, 0,
                smlResource.image.getWidth() >> 1, smlResource.image.getHeight(), 20);
    }

    /**
     * Settings screen with five rows: hints, animation, volume, board style and reset of the
     * ranked score. Row 4 is a centred action with no value.
     */
    private void drawSettingsMenu(Graphics g) {
        drawBackgroundImage(g);
        drawLeftSoftKey(g);
        drawRightSoftKey(g);

        tempImage = cvResource.getImage(18);
        drawImageClipped(g, tempImage, 120, 25, 0, tempImage.getHeight() / 9 << 2, tempImage.getWidth() >> 1,
                tempImage.getHeight() / 9, 17);

        int row = 0;
        for (int i = 0; i < 5; i++) {
            int iy = 88 + row * 41 - 5;
            int ix = 240 - tempImage.getWidth() >> 1;
            if (subCursor == i) {
                // Row 4 puts its arrows around the centred label; the other rows put them around
                // the value at the right.
                drawSideArrows(g, i == 4 ? ix - 50 - 10 : 120, 194 - smlResource.getImage(7).getWidth(), iy, 20, 20);
            }
            tempImage = smlResource.getImage(71);
            // Image 71 holds the five row labels; row 4 is centred, the others start at x 43.
            drawImageClipped(g, tempImage, i == 4 ? 120 : 43, 81 + row * 41, 0, tempImage.getHeight() / 5 * i,
                    tempImage.getWidth(), tempImage.getHeight() / 5, i == 4 ? 17 : 20);
            switch (i) {
                case 0:
                    drawSwitch(156, 88 + row * 41, scene.showHints);
                    break;
                case 1:
                    drawSwitch(156, 88 + row * 41, scene.animating);
                    break;
                case 2:
                    tempImage = smlResource.getImage(106);
                    // The bottom half of image 106 is the empty bar and the top half is drawn over
                    // it up to volumeLevel thirds of the width; level 2 shows two thirds.
                    drawImageClipped(g, tempImage, 136, 75 + row * 41, 0, tempImage.getHeight() / 2, tempImage.getWidth(),
                            tempImage.getHeight() / 2, 20);
                    drawImageClipped(g, tempImage, 136, 75 + row * 41, 0, 0, tempImage.getWidth() / 3 * volumeLevel,
                            tempImage.getHeight() / 2, 20);
                    break;
                case 3: {
                    // 棋盘风格序号映射到图片中的行
                    int style = boardSetting % 4;
                    // For example board 2 uses row 3 of image 73 and board 3 (random) row 4.
                    int frame = style == 0 ? 2 : style == 1 ? 1 : style == 2 ? 3 : 4;
                    tempImage = smlResource.getImage(73);
                    drawImageClipped(g, tempImage, 156, 88 + row * 41, 0, tempImage.getHeight() / 5 * frame,
                            tempImage.getWidth(), tempImage.getHeight() / 5, 3);
                    break;
                }
                default:
                    break;
            }
            row++;
        }
        // While the reset dialog is open, only its keys are handled. Choosing yes resets and saves
        // the ranked data; both paths return before the normal row keys.
        if (dialogOpen) {
            switch (Painter.lastKey) {
                case -7:
                    playSound("press");
                    closeDialog();
                    break;
                case -6:
                case -5:
                case 53:
                    playSound("press");
                    closeDialog();
                    if (dialogMode == 0) {
                        scene.resetRanked();
                        scene.saveRanked();
                    }
                    closeDialog();
                    return;
                case 36864:
                case 36865:
                    closeDialog();
                    if (Painter.lastKey - 36864 == 0) {
                        scene.resetRanked();
                        scene.saveRanked();
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        int optionCount = 0;
        switch (subCursor) {
            case 0:
            case 4:
                optionCount = 2;
                break;
            case 1:
                optionCount = 2;
                break;
            case 2:
                optionCount = 4;
                break;
            case 3:
                optionCount = 4;
                break;
            default:
                break;
        }
        switch (Painter.lastKey) {
            case -7:
                playSound("press");
                switchTo(previousState);
                break;
            case -6:
            case -5:
            case 53:
                // Row 4 resets the ranked score: during a game it only shows a message; when
                // record 16404 slot 0 holds something other than 1400 it asks first; otherwise it
                // resets at once and says so.
                if (subCursor == 4) {
                    if (previousState == 6) {
                        showMessageText("请先退出棋局！");
                        playSound("press");
                        return;
                    }
                    if (Painter.readRecord(16404, 0) != 1400) {
                        showDialog("确定复位段位积分？", false);
                        return;
                    }
                    showMessage("积分已初始化！", 10);
                    scene.resetRanked();
                    scene.saveRanked();
                    playSound("press");
                    return;
                }
                // On any other row these keys just leave settings for the previous screen.
                playSound("press");
                switchTo(previousState);
                return;
            case -4:
            case 54:
                // Changes are applied at once through applySubOption; there is no separate confirm
                // step.
                subValue = Painter.stepUp(subValue, optionCount, true);
                applySubOption();
                return;
            case -3:
            case 52:
                subValue = Painter.stepDown(subValue, optionCount, true);
                applySubOption();
                return;
            case -2:
            case 56:
                // Moving the row loads that row's current value into subValue before it can be
                // edited.
                subCursor = Painter.stepUp(subCursor, 5, true);
                prepareSubOption();
                playSound("move");
                return;
            case -1:
            case 50:
                subCursor = Painter.stepDown(subCursor, 5, true);
                prepareSubOption();
                playSound("move");
                return;
            default:
                break;
        }
    }

    /**
     * Stores subValue into the free-mode option under the cursor. Choosing handicap 0 moves the
     * cursor to the first per-piece row and stores the value there; any other handicap clears all
     * three per-piece counts.
     */
    private void storeOption() {
        switch (subCursor) {
            case 0:
                colorSetting = subValue;
                return;
            case 1:
                levelSetting = subValue;
                scene.opponentLevel = levelSetting;
                return;
            case 2:
                handicapSetting = subValue;
                if (handicapSetting == 0) {
                    subCursor = 3;
                    storeOption();
                    return;
                }
                for (int i = 0; i < handicaps.length; i++) {
                    handicaps[i] = 0;
                }
                return;
            case 3:
            case 4:
            case 5:
                // Rows 3 to 5 map to handicaps 0 to 2.
                handicaps[subCursor - 3] = subValue;
                break;
            default:
                break;
        }
    }

    /**
     * Copies the option under the cursor into subValue. The per-piece rows are only reachable with
     * handicap 0; otherwise the cursor is sent back to row 0 and that row's value is loaded.
     */
    private void loadOption() {
        switch (subCursor) {
            case 0:
                subValue = colorSetting;
                break;
            case 1:
                subValue = levelSetting;
                break;
            case 2:
                subValue = handicapSetting;
                break;
            case 3:
            case 4:
            case 5:
                if (handicapSetting != 0) {
                    subCursor = 0;
                    loadOption();
                    break;
                }
                subValue = handicaps[subCursor - 3];
                break;
            default:
                break;
        }
        menuTick = 0;
    }

    /**
     * Free-mode options screen: color, opponent level, handicap and, with handicap 0, three
     * per-piece counts. Edits are stored at once, and the start keys begin a game with the current
     * values.
     */
    private void drawGameOptions(Graphics g) {
        int optionCount = 0;
        switch (subCursor) {
            case 0:
                optionCount = 2;
                break;
            case 1:
                optionCount = 4;
                break;
            case 2:
                optionCount = 3;
                break;
            case 3:
            case 4:
            case 5:
                optionCount = 3;
                break;
            default:
                break;
        }
        switch (Painter.lastKey) {
            case -7:
                playSound("press");
                switchTo(2);
                break;
            // Key -6 on the level row opens the level slider (state 18) instead of starting a
            // game; keys -5 and 53 always start.
            case -6:
                playSound("press");
                if (subCursor != 1) {
                    startGame(0);
                    break;
                }
                switchTo(18);
                break;
            case -5:
            case 53:
                playSound("press");
                startGame(0);
                break;
            case -4:
            case 54:
                subValue = Painter.stepUp(subValue, optionCount, true);
                storeOption();
                playSound("move");
                break;
            case -3:
            case 52:
                subValue = Painter.stepDown(subValue, optionCount, true);
                storeOption();
                playSound("move");
                break;
            case -2:
            case 56:
                subCursor = Painter.stepUp(subCursor, 6, true);
                loadOption();
                playSound("move");
                break;
            case -1:
            case 50:
                // With a handicap other than 0 the cursor wraps over rows 0 to 2 only; going the
                // other way, loadOption sends cursor positions past row 2 back to row 0.
                if (handicapSetting == 0) {
                    subCursor = Painter.stepDown(subCursor, 6, true);
                } else {
                    subCursor = Painter.stepDown(subCursor, 3, true);
                }
                loadOption();
                playSound("move");
                break;
            // Touches on rows 3 to 5 go through loadOption too, so they land on row 0 unless the
            // handicap is 0.
            case 4096:
            case 4097:
            case 4098:
            case 4099:
            case 4100:
            case 4101:
                subCursor = Painter.lastKey - 4096;
                loadOption();
                playSound("move");
                break;
            default:
                break;
        }

        drawBackgroundImage(g);

        // On the level row the left soft key is hidden and image 122 blinks at the bottom-left
        // instead, four frames on and four off.
        if (subCursor != 1) {
            drawLeftSoftKey(Painter.screen);
        }

        drawRightSoftKey(Painter.screen);

        g.setColor(0);
        tempImage = smlResource.getImage(80);
        drawImageClipped(g, tempImage, 120, 25, 0, 0, tempImage.getWidth(), tempImage.getHeight() / 2, 17);
        menuTick++;
        if (menuTick > 3) {
            menuTick = 3;
        }

        for (int i = 0; i < 3; i++) {
            drawMenuItem(g, i, 43, 80 + i * 35, 20);
        }

        // Values are rows of image 68: color 0 to 1 uses rows 0 and 1, level 0 to 3 rows 3 to 6,
        // and handicap 0 to 2 rows 7 to 9.
        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    drawOptionValue(g, colorSetting, 170, 80 + i * 35 - 2, 17);
                    break;
                case 1:
                    drawOptionValue(g, 3 + levelSetting, 170, 80 + i * 35 - 2, 17);
                    break;
                case 2:
                    drawOptionValue(g, 7 + handicapSetting, 170, 80 + i * 35 - 2, 17);

                    for (int p = 0; p < handicaps.length; p++) {
                        int dy = 80 + i * 35 + p * 35 + 35;
                        tempImage = smlResource.getImage(104);
                        drawImageClipped(g, tempImage, 70, dy, 0, tempImage.getHeight() / 3 * p, tempImage.getWidth(),
                                tempImage.getHeight() / 3, 20);
                        if (subCursor >= 2 && subCursor != p + 3) {
                            tempImage.getHeight();
                        }
                        if (subCursor == p + 3) {
                            drawSideArrows(g, 156, 190, dy, 24, 20);
                        }
                        if (handicaps[p] > 0) {
                            drawNumber(67, handicaps[p], 0, 167, dy + 3, 20);
                        } else {
                            drawNumber(67, handicaps[p], 1, 167, dy + 3, 20);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (subCursor <= 2) {
            drawSideArrows(g, 144, 196, 80 + 35 * subCursor, 24, 20);
            tempImage.getHeight();
            tempImage.getHeight();
        }
        if (subCursor == 1) {
            tempImage = smlResource.getImage(122);
            if (tempImage != null && blinkTick < 4) {
                g.drawImage(tempImage, 5, 315, 36);
            }
        }
        blinkTick++;
        blinkTick &= 7;
    }

    /**
     * Draws row index of image 68, which is split into ten equal rows.
     */
    public final void drawOptionValue(Graphics g, int index, int x, int y, int anchor) {
        tempImage = smlResource.getImage(68);
        int width = tempImage.getWidth();
        int rowHeight = tempImage.getHeight() / 10;
        drawImageClipped(g, tempImage, x, y, 0, index * rowHeight, width, rowHeight, anchor);
    }

    /**
     * 左右两侧来回摆动的箭头。
     */
    public final void drawSideArrows(Graphics g, int leftX, int rightX, int y, int leftAnchor, int rightAnchor) {
        // Both arrows move apart and together by swingOffset, which runs from 0 to 6, turns, goes
        // down to -1 and turns back. The right arrow is the same image mirrored.
        y += 5;
        tempImage = smlResource.getImage(7);
        g.drawImage(tempImage, leftX - swingOffset, y, leftAnchor);
        Painter.drawMirrored(smlResource.image, rightX + swingOffset, y, rightAnchor);
        swingOffset += swingStep;
        if (swingOffset > 5 || swingOffset < 0) {
            swingStep = -swingStep;
        }
    }

    /**
     * 上下两侧来回摆动的箭头。
     */
    public final void drawSway(int x, int topY, int bottomY, int topAnchor, int bottomAnchor) {
        tempImage = smlResource.getImage(7);
        Painter.drawTransformed(tempImage, 120, 263 - swingOffset, 17, 5);
        Painter.drawTransformed(smlResource.image, 120, 300 + swingOffset, 17, 7);
        swingOffset += swingStep;
        if (swingOffset > 5 || swingOffset < 0) {
            swingStep = -swingStep;
        }
    }

    /**
     * Draws num with digits from image 67, ten per row and two rows, style 0 using the upper row.
     * Digits go from right to left: 12 puts 2 at x right and 1 one digit width to the left. Zero
     * draws a single 0 at x 167.
     */
    private void drawNumber(int imageId, int num, int style, int right, int y, int anchor) {
        smlResource.getImage(67);
        int row = style == 0 ? 0 : 1;
        int yOffset = (smlResource.image.getHeight() >> 1) * row;
        if (num == 0) {
            drawImageClipped(Painter.screen, smlResource.image, 167, y, 0, yOffset, smlResource.image.getWidth() / 10,
                    smlResource.image.getHeight() >> 1, 20);
            return;
        }
        while (num > 0) {
            drawImageClipped(Painter.screen, smlResource.image, right, y, num % 10 * smlResource.image.getWidth() / 10,
                    yOffset, smlResource.image.getWidth() / 10, smlResource.image.getHeight() >> 1, 20);
            num /= 10;
            right -= smlResource.image.getWidth() / 10;
        }
    }

    /**
     * Sets the mode, starts a new game in the scene and queues play; the switch happens on the
     * next applyPendingState.
     */
    public final void startGame(int mode) {
        playMode = mode;
        scene.newGame(true, true);
        switchTo(6);
    }

    /**
     * Builds one player per entry in soundKeys. A failure leaves that entry and all later ones
     * null; playSoundCue creates them again when they are asked for.
     */
    private static void initSounds() {
        soundClips = new SoundPlayer[soundKeys.length];
        int i = 0;
        try {
            for (; i < soundKeys.length; i++) {
                soundClips[i] = new SoundPlayer(soundKeys[i]);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * 交给后台线程播放音效
     */
    public static void playSound(String sound) {
        // The worker thread is started once, on the first call. Each call only overwrites the
        // worker's sound name and sets needPlay, so a second call before the worker picks it up
        // replaces the first.
        if (soundWorker == null) {
            soundWorker = new SoundWorker();
            new Thread(soundWorker).start();
        }
        soundWorker.sound = sound;
        soundWorker.needPlay = true;
    }

    /**
     * 立即播放音效
     */
    public static void playSoundCue(String sound, boolean loop) {
        // Nothing plays at volume 0. An unknown sound name stops the current sound and returns
        // without playing another.
        if (Painter.soundLevel == 0) {
            return;
        }
        try {
            if (soundClips == null) {
                initSounds();
            }
            if (currentSound != null) {
                currentSound.stop();
            }
            int index = -1;
            for (int k = 0; k < soundKeys.length; k++) {
                if (sound.equals(soundKeys[k])) {
                    index = k;
                    break;
                }
            }
            if (index < 0) {
                return;
            }
            if (soundClips[index] == null) {
                soundClips[index] = new SoundPlayer(sound);
            }
            currentSound = soundClips[index];
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (currentSound == null) {
                return;
            }
            // Plays only when prepare reports success; errors from either step are printed and
            // ignored.
            if (currentSound.prepare()) {
                currentSound.play();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * 按锚点裁剪绘制图片中的一块区域
     */
    public static void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        // Applies the anchor the way Graphics.drawImage would, then clips to a w by h window and
        // shifts the image so the (srcX, srcY) corner lands in it. For example anchor 17 (HCENTER
        // | TOP) at x 120 with w 100 puts the window at x 70. The clip is then reset to the full
        // 240x320 screen, which also drops any clip the caller set earlier.
        int tempX = x;
        int tempY = y;
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            tempX -= w;
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            tempY -= h;
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            tempX -= w >> 1;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            tempY -= h >> 1;
        }
        g.setClip(tempX, tempY, w, h);
        g.drawImage(img, tempX - srcX, tempY - srcY, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * yesSelected true puts the highlight on yes (mode 0); false puts it on no (mode 1).
     */
    public final void showDialog(String text, boolean yesSelected) {
        dialogOpen = true;
        dialogMode = yesSelected ? 0 : 1;
        dialogText = text;
    }

    /**
     * Mode -1: a message with no yes/no choice, so drawDialog ignores the left and right keys and
     * shows no buttons.
     */
    public final void showConfirm(String text, int key) {
        dialogOpen = true;
        dialogMode = -1;
        dialogText = text;
    }

    /**
     * Only hides the dialog; dialogMode keeps its last value for callers that read it after
     * closing.
     */
    public final void closeDialog() {
        dialogOpen = false;
        dialogText = "";
    }

    private void drawDialog(Graphics g) {
        if (!dialogOpen) {
            return;
        }
        // Left and right (keys -3, -4, 52, 54) switch the highlight between yes and no.
        switch (Painter.lastKey) {
            case -4:
            case -3:
            case 52:
            case 54:
                if (dialogMode >= 0) {
                    playSound("move");
                    dialogMode = dialogMode == 0 ? 1 : 0;
                }
                break;
            default:
                break;
        }
        drawMessageFrame();
        g.setColor(16181684);
        // With choices, the text sits 21 pixels above centre to leave room for the buttons at y
        // 166.
        XiangqiGame.drawOutlinedText(g, dialogText, 120, 160 - (dialogMode >= 0 ? 21 : 0), 17, 16777215, 2039583);
        if (dialogMode >= 0) {
            // The highlighted choice is white with a black outline; the other is grey.
            if (dialogMode == 1) {
                XiangqiGame.drawOutlinedText(g, "是", 85, 166, 17, 11579568, 11579568);
                XiangqiGame.drawOutlinedText(g, "否", 155, 166, 17, 16777215, 0);
                return;
            }
            XiangqiGame.drawOutlinedText(g, "是", 85, 166, 17, 16777215, 0);
            XiangqiGame.drawOutlinedText(g, "否", 155, 166, 17, 11579568, 11579568);
        }
    }

    /**
     * Draws cv image 0 from the top-left corner, or a flat fill when it is missing.
     */
    public static void drawBackgroundImage(Graphics g) {
        cvResource.getImage(0);
        if (cvResource.image != null) {
            g.drawImage(cvResource.image, 0, 0, 20);
            return;
        }
        g.setColor(13492703);
        g.fillRect(0, 0, 240, 320);
    }

    public final void resetScroll(int nDirection) {
        scrollOffset = 0;
    }

    /**
     * duration is set before showMessageText runs, because that call checks it for -1 to mark the
     * message sticky.
     */
    public final void showMessage(String s, int duration) {
        messageDuration = duration;
        showMessageText(s);
        scrollOffset = 0;
    }

    /**
     * Starts a message without changing its duration, wrapped to 200 pixels, and counts its frames
     * from 1.
     */
    public final void showMessageText(String s) {
        scrollOffset = 0;
        messageState = 1;
        messageText = s;
        messageWrap = TextResource.wrapLines(messageText, 200, 6);
        if (messageDuration == -1) {
            messageSticky = true;
        }
    }

    /**
     * Hides the message and restores the default 10-frame duration for the next showMessageText.
     */
    public final void hideMessage() {
        messageState = 0;
        messageWrap = null;
        messageDuration = 10;
        messageSticky = false;
    }

    /**
     * pages must be non-null with at least one entry; the first page starts sliding in at once.
     */
    public final void showLines(String[] pages) {
        this.pages = pages;
        pageIndex = 0;
        startText(pages[pageIndex]);
    }

    /**
     * Starts the slide with textX 120, so the text centre begins at the right edge of the screen.
     */
    private void startText(String text) {
        messageText = text;
        messageWrap = TextResource.wrapLines(messageText, 200, 6);
        textX = 120;
        typing = true;
    }

    /**
     * 从右侧滑入的提示文字，最多两行
     */
    private void drawTextScroll(Graphics g) {
        if (!typing) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        int x = textX;
        // Each wrapped line takes 20 pixels; the text is centred vertically on the 80-pixel band
        // from y 120.
        int height = 20 * messageWrap[0] + 2;
        fillTranslucent(0, 120, 240, 80, 0, 100);
        g.setColor(16777215);
        g.drawRect(0, 119, 240, 81);
        int y = 160 - height / 2;
        // A single line is drawn whole; longer text uses the wrap table, with at most two lines
        // shown.
        if (messageWrap[0] == 1) {
            g.setColor(16777215);
            g.drawString(messageText, x + 120, y + 2, 17);
        } else {
            int lineStart = 0;
            // Line i starts at the sum of the earlier line lengths and ends after its own length;
            // the last line runs to the end of the string. For a table {2, 5, 3}, the lines are
            // characters 0 to 5 and 5 to 8.
            for (int i = 0; i < 2 && i < messageWrap[0]; i++) {
                if (i == 0) {
                    lineStart = 0;
                } else {
                    lineStart += messageWrap[i];
                }
                int lineEnd;
                if (i + 1 >= messageWrap[0]) {
                    lineEnd = messageText.length();
                } else {
                    lineEnd = lineStart + messageWrap[i + 1];
                }
                if (lineEnd >= messageText.length()) {
                    lineEnd = messageText.length();
                }
                g.setColor(16777215);
                g.drawString(messageText.substring(lineStart, lineEnd), x + 120, y + 2 + i * 20, 17);
            }
        }
        // Moves 10 pixels per frame, so the text reaches the centre after 12 frames and stays
        // there.
        textX -= 10;
        if (textX < 0) {
            textX = 0;
        }
    }

    private static void drawMessageFrame() {
        // The frame is image 118 drawn at alpha 60 in the middle of the screen; when it is missing
        // nothing is drawn.
        if (smlResource.getImage(118) != null) {
            Painter.screen.drawImage(ImageUtil.withAlpha(smlResource.image, 60), 120, 160, 3);
            Painter.screen.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws the current message with shadowed lines over the frame, then counts the frame. It
     * hides itself once the count reaches messageDuration, unless the duration is -1.
     */
    private void drawMessage(Graphics g) {
        if (messageState <= 0) {
            return;
        }
        int height = 20 * messageWrap[0] + 2;
        drawMessageFrame();
        int y = 160 - height / 2 + scrollOffset;
        if (messageWrap[0] == 1) {
            XiangqiGame.drawShadowed(g, messageText, 120, y + 2, 17, 16777215, 0);
        } else {
            int lineStart = 0;
            for (int i = 0; i < messageWrap[0]; i++) {
                if (i == 0) {
                    lineStart = 0;
                } else {
                    lineStart += messageWrap[i];
                }
                int lineEnd;
                if (i + 1 >= messageWrap[0]) {
                    lineEnd = messageText.length();
                } else {
                    lineEnd = lineStart + messageWrap[i + 1];
                }
                if (lineEnd >= messageText.length()) {
                    lineEnd = messageText.length();
                }
                XiangqiGame.drawShadowed(g, messageText.substring(lineStart, lineEnd), 120, y + 2 + i * 20, 17, 16777215, 0);
            }
        }
        messageState++;
        if (messageDuration == -1) {
            return;
        }
        if (messageState >= messageDuration) {
            hideMessage();
        }
    }

    /**
     * Task 1 runs the scene's best-move search; any other number does nothing.
     */
    public static void runEngineTask(int task) {
        switch (task) {
            case 1:
                scene.searchBestMove();
                break;
            default:
                break;
        }
    }

    /**
     * 绘制闪烁图标
     */
    final void drawFlashingIcons() {
        // Image 40 of mp sits at the bottom centre. Image 91 flips between its two halves every
        // four frames, and the icon over it (89 in state 13, 88 otherwise) drops 2 pixels on the
        // second half.
        tempImage = mapPack.getImage(40);
        Painter.screen.drawImage(tempImage, 120, 320, 33);

        Image imgSwitch = smlResource.getImage(91);
        Image icon = state == 13 ? smlResource.getImage(89) : smlResource.getImage(88);
        Painter.drawRegion(imgSwitch, 240 - (imgSwitch.getWidth() >> 1) - 2 >> 1,
                320 - imgSwitch.getHeight() - 3 - 66,
                (flashTick > 3 ? 1 : 0) * (imgSwitch.getWidth() >> 1), 0,
                imgSwitch.getWidth() >> 1, imgSwitch.getHeight());
        Painter.screen.drawImage(icon, 240 - (imgSwitch.getWidth() >> 1) + 4 >> 1,
                320 - imgSwitch.getHeight() - 3 + (flashTick > 3 ? 2 : 0) - 66, 20);
        flashTick++;
        flashTick &= 7;
    }

    /**
     * 用 30x30 的半透明方块铺满一条横向区域
     */
    public static void fillTranslucent(int x, int yStart, int width, int height, int color, int alpha) {
        // The tile is rebuilt only when color or alpha change: each pixel becomes color with alpha
        // in the top byte, and createRGBImage builds a 30x30 image with alpha from the buffer.
        // tileBuffer must already exist, which step 0 of loadStage ensures.
        if (tileColor != color || tileAlpha != alpha) {
            tileColor = color;
            tileAlpha = alpha;
            for (int i = 0; i < tileBuffer.length; i++) {
                tileBuffer[i] = tileColor | alpha << 24;
            }
            try {
                blankTile = Image.createRGBImage(tileBuffer, 30, 30, true);
            } catch (Exception e) {
                new StringBuffer().append("create rgb img error : ").append(e.getMessage()).toString();
            }
        }
        Painter.screen.setClip(0, yStart, 240, height);
        int rows;
        // For height 80, height / 30 gives 2 rows; 2 % 30 is not 0, so a third row is added. The
        // 90 pixels of tiles are clipped to the 80-pixel band.
        if ((rows = height / 30) % 30 != 0) {
            rows++;
        }
        if (rows <= 0) {
            rows = 1;
        }
        // Nine columns of 30 pixels cover 270 pixels, enough for the 240-pixel width.
        for (int j = 0; j < 9; j++) {
            for (int i = 0; i < rows; i++) {
                Painter.screen.drawImage(blankTile, 0 + j * 30, yStart + i * 30, 20);
            }
        }
        Painter.screen.setClip(0, 0, 240, 320);
    }

    private void drawMenuItem(Graphics g, int index, int x, int y, int anchor) {
        // Image 63 holds five label rows; index picks row index + 2, at x 43.
        tempImage = smlResource.getImage(63);
        drawImageClipped(g, tempImage, 43, y, 0, tempImage.getHeight() / 5 * (index + 2), tempImage.getWidth(),
                tempImage.getHeight() / 5, 20);
    }

    final void drawLabelBox(Graphics g, int index, int x, int y, int anchor) {
        // Image 14 of rl is split into 13 cells in a row; index counts them from 1 and the source
        // x is moved one pixel left.
        tempImage = rlResource.getImage(14);
        drawImageClipped(g, tempImage, x, y, (index - 1) * tempImage.getWidth() / 13 - 1, 0, tempImage.getWidth() / 13,
                tempImage.getHeight(), 17);
    }

    /**
     * Full status screen: clears it, draws the background and soft keys, the title in red at the
     * top and a white line at y 20, then returns to the main menu if -7 was pressed.
     */
    public final void showStatus(String title) {
        Painter.clearFrame(0);
        drawBackgroundImage(Painter.screen);
        drawLeftSoftKey(Painter.screen);
        drawRightSoftKey(Painter.screen);
        Painter.screen.setColor(16711680);
        Painter.screen.drawString(title, 120, 0, 17);
        Painter.screen.setColor(16777215);
        Painter.screen.drawLine(0, 20, 240, 20);
        goBackIfCancel();
    }

    /**
     * 解析以逗号分隔的蓝牙消息，第一个字段为消息类型
     */
    public final void handleMessage(String message, int messageType) {
        RemoteCommand remote = scene.remote;
        String data = message;
        int count = 0;
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == ',') {
                count++;
            }
        }
        String[] fields = new String[count];
        for (int i = 0; i < count; i++) {
            // Each pass takes the text up to the next comma, then RemoteCommand.skipField moves
            // past that field.
            fields[i] = data.substring(0, data.indexOf(","));
            data = RemoteCommand.skipField(0, data);
        }
        // An empty field list only logs to the console; the received flags below stay as they
        // were.
        if (fields.length <= 0) {
            System.out.println("\u7a7a\u6570\u636e\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
        } else {
            // Integer.parseInt throws NumberFormatException on a field that is not a number, and
            // nothing here catches it.
            switch (Integer.parseInt(fields[0])) {
                case 2:
                    // Type 2 on the client stores the dotted list in field 3 as the received
                    // handicaps and prints each value. Type 6 returns to the main menu.
                    if (!remote.isServer) {
                        Integer.parseInt(fields[1]);
                        Integer.parseInt(fields[2]);
                        remote.receivedHandicaps = remote.parseDotted(fields[3]);
                        System.arraycopy(remote.parseDotted(fields[3]), 0, remote.receivedHandicaps, 0,
                                remote.parseDotted(fields[3]).length);
                        for (int i = 0; i < remote.receivedHandicaps.length; i++) {
                            System.out.println("msg_rangArry======" + remote.receivedHandicaps[i]);
                        }
                    }
                    break;
                case 5:
                    Integer.parseInt(fields[1]);
                    break;
                case 6:
                    switchTo(2);
                    break;
                default:
                    break;
            }
            // Every message with fields sets the host's received flag, which the waiting step
            // checks, and flips remote.ready.
            remote.owner.host.messageReceived = true;
            remote.ready = !remote.ready;
        }
        goBackIfCancel();
    }

    private void goBackIfCancel() {
        // Key -7 anywhere these screens are shown returns to the main menu.
        if (Painter.lastKey == -7) {
            switchTo(2);
        }
    }

    /**
     * Draws each wrapped line centred at x 120, 18 pixels apart from y, using the same table
     * format as messageWrap, and skips empty lines.
     */
    private static void drawWrappedText(Graphics g, String text, int x, int y, int anchor, int color, byte[] lines) {
        g.setFont(Painter.font);
        g.setColor(color);
        int start = 0;
        for (int i = 0; i < lines[0]; i++) {
            if (i == 0) {
                start = 0;
            } else {
                start += lines[i];
            }
            int end;
            if (i + 1 >= lines[0]) {
                end = text.length();
            } else {
                end = start + lines[i + 1];
            }
            if (end >= text.length()) {
                end = text.length();
            }
            if (start < end) {
                g.drawString(text.substring(start, end), 120, y + 18 * i, 17);
            }
        }
    }

    /**
     * Opens the activation information screen (state 120).
     */
    public final void openPromo() {
        switchTo(120);
    }

    private void openWebsite() {
        // Asks the platform to open a page, ignoring any exception, and then ends the MIDlet with
        // notifyDestroyed.
        exiting = false;
        try {
            STA.instance.platformRequest("http://portal.example/more");
        } catch (Exception e) {
        }
        exiting = true;
        STA.instance.notifyDestroyed();
    }
}
