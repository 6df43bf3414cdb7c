package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as a player would: MicroEmulator's Headless host starts st.STA (which creates
 * Painter, which runs ChessScreen), keys go in through the display's key events, and the game's
 * fields are read back by reflection, because its classes live in the emulator's MIDlet class
 * loader. The record store is a file store under user.home, so a restart keeps it.
 */
final class Game {
    /**
     * Arrow, fire and soft keys have negative codes; digit keys send their characters, 48 to 57.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private ClassLoader loader;
    private Object painter;

    /**
     * Starts the MIDlet and waits for the intro. A fresh start first deletes the record store.
     * Options such as --resizableDevice go to the host before the MIDlet.
     */
    static Game start(boolean fresh, String... options) throws Exception {
        File home = new File(System.getProperty("user.home"));
        if (fresh) {
            delete(new File(home, ".microemulator"));
        }
        // A null ALSA device lets the emulator's players open where the machine has no sound card.
        home.mkdirs();
        FileWriter alsa = new FileWriter(new File(home, ".asoundrc"));
        alsa.write("pcm.!default { type null }\nctl.!default { type null }\n");
        alsa.close();
        Game game = new Game();
        Object old = MIDletBridge.getCurrentMIDlet();
        // The host options come first, then the fixed arguments, with the MIDlet class last.
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[]{"--rms", "file", "--quiet", "st.STA"}, 0, args, options.length, 4);
        Headless.main(args);
        // Waits for a MIDlet other than the previous run's, so that a restart does not pick up the
        // old one.
        while (MIDletBridge.getCurrentMIDlet() == old) {
            Thread.sleep(20);
        }
        // The game's classes must come from this loader; classes of the same name on the test path
        // are different classes.
        game.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        game.waitForIntro();
        return game;
    }

    private void waitForIntro() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Read again on every poll, because the new run sets Painter.instance.
                painter = get("Painter", "instance");
                Object chess = painter == null ? null : field(painter, "chess");
                // State 11 is the intro that follows the rotate prompt.
                return chess != null && (state() == 0 || state() == 11) && field(chess, "panel") != null;
            }
        });
    }

    /**
     * Stops this run's frame loop, so it writes no more records; the frame under way ends within
     * 80 ms.
     */
    void stop() throws Exception {
        set(this.painter, "running", false);
        // 200 ms leaves room beyond the 80 ms that the last frame may take.
        Thread.sleep(200);
    }

    /**
     * Stops this run and starts the MIDlet again on the same record store.
     */
    Game restart() throws Exception {
        stop();
        // Not fresh, so the record store written by this run is kept.
        return start(false);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, so those are deleted or ignored
        // without recursing.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    Class<?> type(String name) throws Exception {
        // Initialized, so that static fields hold their values before they are read.
        return Class.forName("unnamed." + name, true, this.loader);
    }

    Object get(String type, String name) throws Exception {
        Field field = type(type).getDeclaredField(name);
        field.setAccessible(true);
        // A null target, so only static fields can be read this way.
        return field.get(null);
    }

    void set(String type, String name, Object value) throws Exception {
        Field field = type(type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not by its
        // superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    int state() throws Exception {
        return ((Integer) get("ChessScreen", "state")).intValue();
    }

    Object chess() throws Exception {
        return field(this.painter, "chess");
    }

    Object scene() throws Exception {
        return get("ChessScreen", "scene");
    }

    int readRecord(int id, int index) throws Exception {
        // An id packs the array (id >> 14), the byte offset (id >> 4 & 1023) and the width in
        // bytes (id & 15); 16404 gives array 1, offset 1, 4 bytes.
        byte[] data = ((byte[][]) get("Painter", "records"))[id >> 14];
        int value = 0;
        for (int i = 0; i < (id & 15); i++) {
            // Big-endian; & 255 keeps a negative byte from spreading its sign into value.
            value = value << 8 | data[(id >> 4 & 1023) + index * (id & 15) + i] & 255;
        }
        return value;
    }

    /**
     * Presses and releases a key, waiting until the frame loop has taken it, the release has
     * arrived (key events come on the display's own thread) and the frame that used it has ended.
     */
    void key(final int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // repeatKey first: keyPressed sets pendingKey before it, so the key is taken
                // once pendingKey no longer holds it.
                return ((Integer) get("Painter", "repeatKey")).intValue() == code
                        && ((Integer) get("Painter", "pendingKey")).intValue() != code;
            }
        });
        // Released only after the frame loop has taken the press, so the press cannot be lost.
        display.keyReleased(code);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("Painter", "repeatKey").equals(Painter.NO_KEY)
                        && get("Painter", "lastKey").equals(Painter.NO_KEY);
            }
        });
    }

    /**
     * Taps a point of the game's 240x320 screen, which Painter centres on the device's canvas.
     * The events reach Painter on the display's own thread, so callers wait for the tap's effect.
     */
    void tap(int x, int y) throws Exception {
        Canvas canvas = (Canvas) this.painter;
        // Adds the centring margin; a 480 x 640 canvas, for example, moves the tap by (120, 160).
        x += (canvas.getWidth() - 240) / 2;
        y += (canvas.getHeight() - 320) / 2;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        // Returns without waiting for the game to react.
        display.pointerReleased(x, y);
    }

    void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /**
     * Keys on the board, each once the cursor has ended its slide.
     */
    void boardKeys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // A negative moveDirection means the cursor has stopped sliding.
                    return ((Integer) field(scene(), "moveDirection")).intValue() < 0;
                }
            });
        }
    }

    /**
     * Holds a key down until the condition holds.
     */
    void hold(int code, Callable<Boolean> until) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        waitFor(until);
        display.keyReleased(code);
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        // Each wait fails after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                // Fails the test and reports the state where the game stopped.
                throw new AssertionError("timed out at state " + state());
            }
            Thread.sleep(10);
        }
    }

    void waitForScreen(final int screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) field(scene(), "screenId")).intValue() == screen;
            }
        });
    }

    void waitForState(final int state) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == state;
            }
        });
    }
}
