/*
 * Checks the committed resource files by reading them through the game's own readers. Two tests
 * hand a Runnable check class to runAsMidlet, which first calls startDevice and then builds and
 * runs the check inside a MIDletClassLoader. The third test builds a one-line text resource in
 * memory and hands it to TextPager one byte per read. The emulated device and the resource class
 * loader are static, and each test sets them again, so startDevice must run before any Image or
 * Font use.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * Opens the resources in src/main/resources the way the game does. The game reads them with
 * "".getClass().getResourceAsStream, which finds nothing on a JavaSE 9+ class path, so each check
 * runs inside MicroEmulator's MIDletClassLoader, which rewrites those calls to read from its own
 * class path.
 */
public class ResourcesTest {
    @Test
    public void everyPackEntryTextAndSpriteOpens() throws Exception {
        // Only the class is passed, so runAsMidlet can load it again through the rewriting loader;
        // an instance built here would come from the test's loader, with its resource calls left
        // as they are.
        runAsMidlet(OpenAll.class);
    }

    @Test
    public void puzzleSolutionsMateAndBookLinesAreLegal() throws Exception {
        runAsMidlet(ReplayAll.class);
    }

    /**
     * A story text comes whole from a stream that gives one byte a read, and its line whose head
     * marker has no closing '@' is shown as it is.
     */
    @Test
    public void aTextReadInPiecesKeepsALineWithAnOpenHeadMarker() throws Exception {
        startDevice();
        // A head marker with no closing '@', followed by two CJK characters: 5 chars, 9 UTF-8
        // bytes.
        String line = "@L3\u4ed6\u8bf4";
        byte[] text = line.getBytes("UTF-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout MakeResources.textResource writes: line count 1, that line's length in chars
        // (5), the UTF-8 byte count (9), then the bytes.
        out.writeShort(1);
        out.writeByte(line.length());
        out.writeInt(text.length);
        out.write(text);
        // Each bulk read hands back at most one byte, so the test passes only if the reader keeps
        // reading until all 9 bytes have come.
        InputStream pieces = new ByteArrayInputStream(bytes.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        TextPager pager = new TextPager(new DataInputStream(pieces), null);
        pager.start(0);
        assertEquals(line, Game.field(pager, "text"));
    }

    /**
     * Runs check inside a MIDletClassLoader over the main and test classes, which rewrites the
     * classes it defines. Classes outside its path must be java.*, javax.* or named here, so the
     * parent loads them: the rewritten calls go to Injected, and the checks use Assert.
     */
    static void runAsMidlet(Class<? extends Runnable> check) throws Exception {
        startDevice();
        // The parent is the test's own loader, which loads the classes this loader leaves to it.
        MIDletClassLoader loader = new MIDletClassLoader(ResourcesTest.class.getClassLoader());
        // The code sources of the game classes and of the test classes, so OpenAll, ReplayAll and
        // the game classes they call are all defined, and rewritten, by this loader.
        loader.addURL(ImagePack.class.getProtectionDomain().getCodeSource().getLocation());
        loader.addURL(ResourcesTest.class.getProtectionDomain().getCodeSource().getLocation());
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(Assert.class);
        // A static field: it keeps pointing at this loader after the check returns, until the next
        // runAsMidlet replaces it.
        MIDletResourceLoader.classLoader = loader;
        ((Runnable) loader.loadClass(check.getName()).newInstance()).run();
    }

    /** A headless emulated device, which Image and Font need. */
    static void startDevice() {
        final FontManager fonts = new J2SEFontManager();
        // A one-element holder, because the display is built from the context and the context must
        // return that same display later.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return null;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return null;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The display must exist before device.init, and setDevice makes this device the one that
        // Image and Font use.
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
    }

    public static class OpenAll implements Runnable {
        public void run() {
            try {
                // Packs as loadStage opens them; every entry before index must decode, except
                // the raw story (rsr 11) and walker (cv 4).
                String[] names = {"rsr", "sml", "mp", "ee", "rl", "cv"};
                // Each loop below checks entries 0 to sizes[p] - 1, so for rsr only 0-11 are
                // opened as images and the texts from 12 on are not.
                int[] sizes = {12, 125, 49, 49, 15, 43};
                ImagePack[] packs = new ImagePack[names.length];
                for (int p = 0; p < names.length; p++) {
                    packs[p] = new ImagePack(names[p], sizes[p], sizes[p]);
                    for (int i = 0; i < sizes[p]; i++) {
                        if (!(p == 0 && i == 11) && !(p == 5 && i == 4)) {
                            assertNotNull(names[p] + " " + i, packs[p].getImage(i));
                        }
                    }
                }
                // Images cut with drawRegion or getRGB, which throw outside the image.
                int[][] least = {{0, 7, 182, 52}, {1, 32, 79, 200}, {3, 6, 20, 11}, {3, 35, 90, 15}, {3, 36, 68, 16},
                    {3, 38, 30, 5}, {5, 31, 240, 320}, {0, 4, 240, 320}};
                // Each row is {pack index, entry, least width, least height}; for example, {0, 7,
                // 182, 52} needs the rsr piece sheet to be at least 7 x 26 by 2 x 26 pixels.
                for (int i = 0; i < least.length; i++) {
                    Image image = packs[least[i][0]].getImage(least[i][1]);
                    assertTrue(names[least[i][0]] + " " + least[i][1],
                            image.getWidth() >= least[i][2] && image.getHeight() >= least[i][3]);
                }

                // Opens at entry 12, the first help text; the seven advance calls then read the
                // help and About texts in turn.
                ImagePack rsr = new ImagePack("rsr", 12, 10);
                rsr.openStream(12);
                for (int i = 0; i < 7; i++) {
                    TextResource text = new TextResource(rsr.advance());
                    assertTrue(text.lineCount > 0);
                    for (int line = 0; line < text.lineCount; line++) {
                        // No line may hold a NUL char.
                        assertEquals(-1, text.getLine(line).indexOf('\0'));
                    }
                }
                // read() returning -1 means no bytes follow the seventh text.
                assertEquals("help texts end the pack", -1, rsr.advance().read());

                // Each of the 19 story pages must name a speaker on one side, using an index in
                // 0-12, the 13 portraits of rl.
                TextPager story = new TextPager(rsr.openStream(11), null);
                for (int page = 0; page <= 18; page++) {
                    story.start(page);
                    assertTrue("speaker on page " + page, story.leftHead >= 0 && story.leftHead <= 12
                            || story.rightHead >= 0 && story.rightHead <= 12);
                }

                // The walker's ten frame images are cv entries 5-14, and its layout is entry 4.
                ImagePack cv = new ImagePack("cv", 43, 43);
                Image[] frames = new Image[10];
                for (int i = 0; i < 10; i++) {
                    frames[i] = cv.getImage(i + 5);
                }
                Sprite walker = Sprite.load(cv.openStream(4), frames);
                Image screen = Image.createImage(240, 320);
                // Each of the six anims is painted and stepped until isAtStart holds again, and
                // must get there within 99 ticks.
                for (int anim = 0; anim < 6; anim++) {
                    walker.setAnim(anim);
                    assertEquals(anim, walker.getAnim());
                    int ticks = 0;
                    do {
                        walker.paint(screen.getGraphics(), 106, 240);
                        walker.update();
                        assertTrue("anim " + anim + " comes back to its start", ++ticks < 100);
                    } while (!walker.isAtStart());
                }

                // Lists 0-8 hold 99 FENs each, 9 and 10 hold one, and 11 holds 90, ten for each of
                // the nine cities; reading the last index proves the list is at least that long,
                // and the " w" suffix shows red is to move.
                int[] fenCounts = {99, 99, 99, 99, 99, 99, 99, 99, 99, 1, 1, 90};
                for (int i = 0; i < fenCounts.length; i++) {
                    FenList list = new FenList(new ImagePack("cj", 0, 0).openStream(i));
                    assertTrue(list.get(fenCounts[i] - 1).endsWith(" w"));
                }
            } catch (Exception e) {
                // Runnable.run cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        }
    }

    public static class ReplayAll implements Runnable {
        public void run() {
            try {
                Position position = new Position();
                // Puzzles 0-9 of a city come from list 11 at (city - 1) * 10 + m, the rest from
                // the city's own list at m. For city 3, m = 4 reads list 11 entry 24 and m = 12
                // reads list 2 entry 12.
                for (int city = 1; city <= 9; city++) {
                    FenList first = new FenList(new ImagePack("cj", 0, 0).openStream(11));
                    FenList rest = new FenList(new ImagePack("cj", 0, 0).openStream(city - 1));
                    // The solution stream holds a count, one length per list, and then the lists;
                    // only the first 80 puzzles are replayed.
                    DataInputStream in = new ImagePack("cj", 0, 0).openStream(11 + city);
                    int[] lengths = new int[in.readInt()];
                    assertTrue(lengths.length >= 80);
                    for (int i = 0; i < lengths.length; i++) {
                        lengths[i] = in.readInt();
                    }
                    // One Position is reused, and fromFen resets it for each puzzle.
                    for (int m = 0; m < 80; m++) {
                        String fen = m < 10 ? first.get((city - 1) * 10 + m) : rest.get(m);
                        position.fromFen(fen);
                        assertTrue(fen, position.sideToMove == 0 && !position.isChecking() && !position.isMate());
                        // lengths[m] counts the closing 0 as well, so only lengths[m] - 1 moves
                        // are played before that 0 is read.
                        for (int i = 0; i < lengths[m] - 1; i++) {
                            int move = in.readInt();
                            assertTrue(fen + " move " + i, position.isLegalMove(move) && position.makeMove(move));
                        }
                        assertEquals("list ends with 0", 0, in.readInt());
                        // Every solution must leave black to move and mated.
                        assertTrue(fen + " ends in mate", position.sideToMove == 1 && position.isMate());
                    }
                }

                DataInputStream book = new ImagePack("dt", 0, 0).advance();
                for (int lines = book.readInt(); lines > 0; lines--) {
                    String line = book.readUTF();
                    position.fromFen(Position.startFens[0]);
                    // Moves sit 5 chars apart, as in "h2e2 b9c7", and i + 3 < length makes sure
                    // all four chars of the last move are there.
                    for (int i = 0; i + 3 < line.length(); i += 5) {
                        int move = square(line, i) | square(line, i + 2) << 8;
                        assertTrue(line, position.isLegalMove(move) && position.makeMove(move));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        static int square(String iccs, int at) {
            // The file letter a-i becomes 3-11 and the rank digit 0-9 becomes row 12-3; for
            // example, "e2" gives squareAt(7, 10).
            return Position.squareAt(iccs.charAt(at) - 'a' + 3, 12 - (iccs.charAt(at + 1) - '0'));
        }
    }
}
