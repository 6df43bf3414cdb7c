package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import st.STA;

/**
 * The game canvas. Its thread loads ChessScreen, then runs the frame loop: every frame latches at
 * most one key, lets ChessScreen apply a pending state and draw (and read keys) on a 240x320
 * offscreen buffer, and shows that buffer.
 */
public final class Painter extends Canvas implements Runnable {
    /**
     * The "no key" value of lastKey and repeatKey.
     */
    static final int NO_KEY = 268435455;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int textHeight = font.getHeight();
    private static Image buffer = Image.createImage(240, 320);
    public static Graphics screen = buffer.getGraphics();
    /**
     * The key pressed since the last frame, valid for one frame only.
     */
    public static int lastKey = NO_KEY;
    /**
     * The key held down now, and for how many frames it has been held.
     */
    public static int repeatKey = NO_KEY;
    /**
     * Raised once per frame while repeatKey is set, and back to 0 on a new press or a release.
     */
    public static int holdFrames = 0;
    /**
     * Written by the event thread under the Painter lock, then read and cleared by the frame loop.
     */
    private static int pendingKey = NO_KEY;
    /**
     * Volume 0-100 that SoundPlayer applies. 0 keeps every sound silent.
     */
    public static int soundLevel = 80;
    public static SoundPlayer sound;
    private static Random random = new Random();
    private static Painter instance;
    private ChessScreen chess;
    private boolean running = true;
    private boolean paused = false;

    public Painter() {
        instance = this;
        this.setFullScreenMode(true);
    }

    public final void run() {
        // Created on this thread, so loading runs while the canvas is already shown.
        this.chess = new ChessScreen(this);
        // Eleven stages from 0 to 100. Stage 30 fills 160 * 30 / 100 = 48 pixels of the bar.
        for (int stage = 0; stage <= 100; stage += 10) {
            this.chess.loadStage(stage);
            // Progress bar between the stages.
            clearFrame(0);
            screen.setColor(16777215);
            screen.drawRect(40, 200, 160, 8);
            screen.fillRect(40, 200, 160 * stage / 100, 8);
            this.repaint();
            // Loading keeps this thread busy, so serviceRepaints waits until the bar is on screen.
            this.serviceRepaints();
        }
        // A screen held the wrong way (wider than tall) first shows the rotate prompt.
        ChessScreen.switchTo(this.getWidth() > this.getHeight() ? 126 : 0);
        while (this.running) {
            long start = System.currentTimeMillis();
            if (!this.paused) {
                synchronized (this) {
                    // Taken under the lock, so a press between frames is seen in exactly one
                    // frame. A second press before the frame replaces the first.
                    lastKey = pendingKey;
                    pendingKey = NO_KEY;
                    if (repeatKey != NO_KEY) {
                        holdFrames++;
                    }
                }
                this.chess.applyPendingState();
                this.chess.paint(screen);
                // Cleared after the draw, so only this frame's key handling sees the press.
                lastKey = NO_KEY;
                this.repaint();
                this.serviceRepaints();
            }
            // Aims at one frame per 80 ms. A frame taking 75 ms still sleeps 10 ms, not 5, so
            // other threads get to run.
            long wait = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        // Anchor 20 is TOP | LEFT. The buffer is centred, and pointerPressed subtracts the same
        // offsets.
        g.drawImage(buffer, (this.getWidth() - 240) / 2, (this.getHeight() - 320) / 2, 20);
    }

    public final void hideNotify() {
        this.paused = true;
        // Keys are dropped so that a key held while hidden does not repeat on return.
        resetKeys();
        stopSound();
    }

    public final void showNotify() {
        this.paused = false;
        ChessScreen.playStartSound();
    }

    protected final synchronized void keyPressed(int keyCode) {
        pendingKey = keyCode;
        repeatKey = keyCode;
        // A new press restarts the hold count.
        holdFrames = 0;
    }

    protected final synchronized void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    /**
     * A tap gives the code of the touch region under it, latched for one frame like a key press.
     * It does not repeat.
     */
    protected final void pointerPressed(int x, int y) {
        // Before ChessScreen exists, taps are ignored. Coordinates are moved into the buffer's
        // frame, at the offset paint draws it.
        int code = this.chess == null ? -1
                : this.chess.overlay.codeAt(x - (this.getWidth() - 240) / 2, y - (this.getHeight() - 320) / 2);
        // A tap outside every region leaves pendingKey alone. repeatKey is never set here, so taps
        // do not repeat.
        if (code >= 0) {
            synchronized (this) {
                pendingKey = code;
            }
        }
    }

    public static synchronized void resetKeys() {
        lastKey = NO_KEY;
        pendingKey = NO_KEY;
        repeatKey = NO_KEY;
        holdFrames = 0;
    }

    /**
     * Ends the hold of a key, so it no longer repeats.
     */
    public static void releaseKey(int keyCode) {
        if (repeatKey == keyCode) {
            repeatKey = NO_KEY;
            holdFrames = 0;
        }
    }

    public static int stepUp(int value, int count, boolean wrap) {
        // stepUp(4, 5, true) gives 0; with wrap false it stays at 4.
        return ++value < count ? value : wrap ? 0 : count - 1;
    }

    public static int stepDown(int value, int count, boolean wrap) {
        // stepDown(0, 5, true) gives 4; with wrap false it stays at 0.
        return --value >= 0 ? value : wrap ? count - 1 : 0;
    }

    /**
     * Both ends are included.
     */
    public static int randomInt(int min, int max) {
        // >>> 1 clears the sign, so the remainder is never negative. randomInt(3, 5) gives 3, 4 or
        // 5. max must not be below min.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    public static void initGraphics() {
        screen.setFont(font);
        screen.setClip(0, 0, 240, 320);
        textHeight = font.getHeight();
    }

    public static void clearFrame(int color) {
        screen.setClip(0, 0, 240, 320);
        screen.setColor(color);
        screen.fillRect(0, 0, 240, 320);
    }

    public static void drawTransformed(Image img, int x, int y, int anchor, int transform) {
        // Draws the whole image with a Sprite transform constant.
        screen.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static void drawRotated(Image img, int x, int y, int transform) {
        drawTransformed(img, x, y, 20, transform);
    }

    public static void drawMirrored(Image img, int x, int y, int anchor) {
        // Transform 2 is Sprite.TRANS_MIRROR, a left-right flip.
        drawTransformed(img, x, y, anchor, 2);
    }

    /**
     * Draws the image upside down.
     */
    public static void drawIcon(Image img, int x, int y, int anchor) {
        // Transform 1 is Sprite.TRANS_MIRROR_ROT180.
        drawTransformed(img, x, y, anchor, 1);
    }

    public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int width, int height) {
        screen.drawRegion(img, srcX, srcY, width, height, 0, x, y, 20);
    }

    /**
     * Repaints the canvas.
     */
    public static void playClip(SoundPlayer player) {
        setMusic(player, false);
    }

    /**
     * Plays a clip in place of the current one. A null clip or volume 0 plays nothing.
     */
    public static void setMusic(SoundPlayer player, boolean loop) {
        if (player == null || soundLevel == 0) {
            return;
        }
        // Only one clip plays at a time; the old one stops before the new one is prepared.
        stopSound();
        sound = player;
        try {
            // When prepare returns false, play is skipped without an error.
            if (player.prepare()) {
                player.play();
            }
        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        try {
            if (sound != null) {
                sound.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * ChessScreen unlocks before the activation, the portal and Bluetooth, and locks again after a
     * paid activation; nothing on this host depends on it.
     */
    public static void setLocked(boolean value) {
    }

    public static void exitApp() {
        stopSound();
        // running false ends the frame loop after its current frame. notifyDestroyed tells the
        // platform the MIDlet has ended.
        instance.running = false;
        STA.instance.notifyDestroyed();
    }

    /**
     * Shows the view unless it is shown already: the host hides the canvas on a repeated
     * setCurrent, which would pause the frame loop.
     */
    public static void setView(Painter view) {
        Display display = Display.getDisplay(STA.instance);
        if (display.getCurrent() != view) {
            display.setCurrent(view);
        }
    }

    public static void refresh() {
        instance.repaint();
    }

    /**
     * Three records, kept in memory after the first read. A value id packs record << 14,
     * byte offset << 4 and byte width; index steps by the width.
     */
    private static byte[][] records;

    private static byte[] field(int id) {
        if (records == null) {
            // Fixed sizes per record. An absent or unreadable store leaves all three zero-filled,
            // so every value reads 0.
            records = new byte[][]{new byte[1025], new byte[1184], new byte[256]};
            try {
                // RMS numbers records from 1, hence i + 1.
                RecordStore store = RecordStore.openRecordStore("xiangqi", true);
                for (int i = 0; i < store.getNumRecords(); i++) {
                    byte[] data = store.getRecord(i + 1);
                    System.arraycopy(data, 0, records[i], 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // id >> 14 picks the record: 0, 1 or 2.
        return records[id >> 14];
    }

    public static int readRecord(int id, int index) {
        byte[] data = field(id);
        int width = id & 15;
        // id (1 << 14) | (20 << 4) | 2 means record 1, offset 20 and width 2, so index 3 covers
        // bytes 26 and 27.
        int offset = (id >> 4 & 1023) + index * width;
        int value = 0;
        for (int i = 0; i < width; i++) {
            // Big-endian, each byte unsigned: 0x01 0x2c reads as 300.
            value = value << 8 | data[offset + i] & 255;
        }
        return value;
    }

    public static void saveValue(int value, int id, int index) {
        byte[] data = field(id);
        int width = id & 15;
        int offset = (id >> 4 & 1023) + index * width;
        for (int i = width - 1; i >= 0; i--) {
            // Fills from the last byte back. 300 at width 2 stores 0x01 0x2c, and bits beyond the
            // width are dropped.
            data[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    public static void writeRecord(byte value, int id) {
        // Writes index 0, then saves all three records.
        saveValue(value, id, 0);
        flushStore();
    }

    public static void flushStore() {
        // Loads the records first, so a save before any read keeps the stored values rather than
        // zeros.
        field(0);
        try {
            RecordStore store = RecordStore.openRecordStore("xiangqi", true);
            for (int i = 0; i < records.length; i++) {
                // Existing records are overwritten in place. The others are added, which numbers
                // them i + 1 on a fresh store.
                if (i < store.getNumRecords()) {
                    store.setRecord(i + 1, records[i], 0, records[i].length);
                } else {
                    store.addRecord(records[i], 0, records[i].length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
