import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Makes every file the game loads at run time, under src/main/resources, from the readable
 * sources in tools/res (help.txt, story.txt, puzzles.txt, book.txt). Run it from the repository
 * root with "java tools/MakeResources.java"; the files it makes are committed, so a build never
 * runs it.
 *
 * Art is a blank placeholder except where a player needs to see something to play: the board
 * lines, the pieces, the cursor and target marks, the words of label strips (taken from the
 * strings the game code holds) and the digits of number strips. Image sizes and strip layouts
 * follow the drawing calls in ChessScreen and XiangqiGame.
 */
public class MakeResources {
    static final Path SRC = Paths.get("tools/res");
    static final Path OUT = Paths.get("src/main/resources");

    static final Color INK = new Color(0x4a2a0a);
    static final Color PAPER = new Color(0xf3e9d2);
    static final Color BAR = new Color(0x7a4a20);
    static final Color LIGHT = new Color(0xf0e0c0);
    static final Color GOLD = new Color(0xffe040);
    static final Color RED = new Color(0xc00000);
    static final Color GREY = new Color(0x9a8a7a);
    static final Color BLUE = new Color(0x0050d0);
    static final Color GREEN = new Color(0x30a030);
    static final Color WHITE = Color.WHITE;

    /** Board intersections: x = 15 + 26 * file, y = top + 26 * row (XiangqiGame.squarePixel). */
    static final int CELL = 26;

    static String fontName;

    public static void main(String[] args) throws Exception {
        // Set before any AWT class loads, so images and fonts work with no display.
        System.setProperty("java.awt.headless", "true");
        // labels() reads fontName, so it is picked before any strip is drawn.
        fontName = pickFont();
        Files.createDirectories(OUT);
        // Pack files carry no extension; the names are the ones the game and tests open.
        save("rsr", pack(boardPack()));
        save("dt", pack(new byte[][] {book()}));
        save("sml", pack(uiPack()));
        save("mp", pack(mapPack()));
        save("ee", pack(effectPack()));
        save("rl", pack(portraitPack()));
        save("cv", pack(menuPack()));
        save("cj", pack(puzzlePack()));
        save("last.png", png(canvas(120, 80)));
        save("shouji.png", png(canvas(60, 100)));
        for (int i = 1; i <= 3; i++) {
            save("shoujilizi" + i + ".png", png(canvas(20, 20)));
        }
        String[] sounds = {"s_a", "s_b", "s_c", "s_d", "s_e", "s_f", "s_g", "s_h", "s_i", "s_j", "s_k", "s_l",
                "s_m", "s_n", "s_o", "move", "press", "boom", "huiQi", "tuijian", "change"};
        for (String name : sounds) {
            save(name + ".b", silentWav());
        }
    }

    // ---------------------------------------------------------------- packs

    /** rsr: board overlays 0-3, boards 4-6, piece sheets 7-10, story 11, help and About 12-18. */
    static byte[][] boardPack() throws IOException {
        byte[][] e = blanks(19);
        e[0] = e[1] = e[3] = png(canvas(80, 40));
        Color[] woods = {new Color(0xe8c88a), new Color(0xe0d0a8), new Color(0xd8dcb8)};
        for (int style = 0; style < 3; style++) {
            // Top 56 puts the first board line at y 56, the top the tests tap against.
            e[4 + style] = png(board(240, 320, 56, woods[style]));
        }
        // One sheet serves all four piece styles.
        e[7] = e[8] = e[9] = e[10] = png(pieces());
        e[11] = textResource(story());
        List<List<String>> pages = helpPages();
        // Exactly seven: entries 12-18 end the pack at its 19th entry, and ResourcesTest reads
        // seven texts and then expects the end.
        if (pages.size() != 7) {
            throw new IllegalStateException("help.txt needs 6 help pages and an About page");
        }
        for (int i = 0; i < 7; i++) {
            e[12 + i] = textResource(pages.get(i));
        }
        return e;
    }

    /** sml, the ui pack: 125 entries. */
    static byte[][] uiPack() throws IOException {
        byte[][] e = blanks(125);
        for (int i = 0; i < 3; i++) {
            BufferedImage dot = canvas(12, 12);
            Graphics2D g = graphics(dot, GREEN);
            // Grows one pixel a side per dot: 6 px at (3, 3), 8 px at (2, 2), 10 px at (1, 1).
            g.fillOval(3 - i, 3 - i, 6 + 2 * i, 6 + 2 * i);
            e[i] = png(dot);
        }
        BufferedImage up = canvas(12, 8);
        graphics(up, INK).fillPolygon(new int[] {6, 0, 12}, new int[] {1, 8, 8}, 3);
        e[3] = png(up);
        BufferedImage left = canvas(10, 12);
        graphics(left, RED).fillPolygon(new int[] {0, 10, 10}, new int[] {6, 0, 12}, 3);
        e[7] = png(left);
        e[10] = png(canvas(16, 16));
        BufferedImage solved = canvas(20, 20);
        graphics(solved, new Color(0xa0e0a0)).fillOval(0, 0, 20, 20);
        e[11] = png(solved);
        e[17] = png(bookIcons(BAR, WHITE));
        e[19] = png(cursor(BLUE, new Color(0x00c0ff)));
        e[20] = png(cursor(new Color(0x00c0ff), GREEN));
        BufferedImage glow = canvas(26, 26);
        Graphics2D g = graphics(glow, RED);
        g.setStroke(new BasicStroke(2));
        g.drawOval(1, 1, 23, 23);
        e[21] = png(glow);
        BufferedImage listCursor = canvas(28, 28);
        g = graphics(listCursor, BLUE);
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, 25, 25);
        e[22] = png(listCursor);
        e[27] = e[28] = png(canvas(40, 36));
        // Book titles: XiangqiGame bookNames, one 20 px row each.
        e[32] = png(column(79, 20, INK, 14, "心武残编", "预言书", "竹香斋", "养生秘籍", "百局", "百变", "富家账本", "焦竹斋",
                "苍龙之棋", ""));
        e[33] = png(bookIcons(GOLD, INK));
        e[34] = png(bookIcons(GREY, WHITE));
        // Bluetooth roles: the strings XiangqiGame shows for server and client.
        e[72] = png(column(120, 24, INK, 16, "设置为服务器"));
        e[35] = png(column(120, 24, INK, 16, "设置为客户端"));
        e[37] = png(button(100, 30, BAR, LIGHT));
        e[38] = png(button(100, 30, new Color(0xe08020), GOLD));
        String[] tools = {"查看解法", "悔一手棋", "电脑荐子", "炸掉棋子", "互换棋子"};
        e[39] = png(column(80, 20, WHITE, 16, tools));
        e[40] = png(column(80, 20, GREY, 16, tools));
        e[41] = png(column(100, 20, INK, 16, "游戏简介", "操作指引", "行棋规则", "自由模式", "挑战模式", "残局模式", "关于游戏"));
        e[43] = png(column(100, 20, INK, 16, "难度微调"));
        String[] pause = {"继续游戏", "重新开局", "难度微调", "系统设置", "游戏帮助", "返回上级", "退出游戏"};
        e[60] = png(column(100, 20, GOLD, 16, pause));
        e[61] = png(column(100, 20, LIGHT, 16, pause));
        e[62] = png(row(40, 20, INK, 16, "确定", "返回"));
        e[63] = png(column(80, 20, INK, 16, "", "", "玩家执子", "难度选择", "先走让子"));
        String[] digits = "0 1 2 3 4 5 6 7 8 9".split(" ");
        e[64] = png(row(8, 12, INK, 12, digits));
        // copyOf pads an eleventh, null word, which row() leaves empty; the lock is drawn into
        // that cell, x 80-87.
        BufferedImage lockDigits = row(8, 12, INK, 12, Arrays.copyOf(digits, 11));
        g = graphics(lockDigits, GREY);
        g.fillRect(81, 6, 6, 5);
        g.drawArc(82, 2, 4, 7, 0, 180);
        e[65] = png(lockDigits);
        BufferedImage twoStyles = canvas(80, 24);
        g = graphics(twoStyles, RED);
        // Ten digits in one row of 8 x 12 cells, red on top and grey below.
        labels(g, 0, 0, 8, 12, 10, 12, digits);
        g.setColor(GREY);
        labels(g, 0, 12, 8, 12, 10, 12, digits);
        e[67] = png(twoStyles);
        e[68] = png(column(60, 16, INK, 14, "红先", "黑后", "随机", "初级", "中级", "高级", "特级", "是", "否", "让九子"));
        BufferedImage tick = canvas(16, 16);
        g = graphics(tick, GREEN);
        g.setStroke(new BasicStroke(3));
        g.drawPolyline(new int[] {2, 6, 14}, new int[] {8, 13, 3}, 3);
        e[69] = png(tick);
        e[71] = png(column(80, 20, INK, 16, "移动提示", "游戏特效", "音量", "棋盘", "复位游戏"));
        e[73] = png(column(60, 16, INK, 14, "苍龙", "秋风", "荷塘", "经典", "随机"));
        // The empty second row leaves a blank 20 px slot under the title.
        e[80] = png(column(120, 20, INK, 18, "对局设置", ""));
        e[85] = png(canvas(24, 24));
        e[88] = e[89] = png(canvas(16, 16));
        e[90] = png(canvas(30, 30));
        e[91] = png(canvas(48, 24));
        String[] levels = {"初级", "中级", "高级", "特级"};
        for (int i = 0; i < 4; i++) {
            BufferedImage tag = button(60, 20, PAPER, BAR);
            g = graphics(tag, INK);
            // One word in a single 60 x 20 cell, centred on the tag.
            labels(g, 0, 0, 60, 20, 1, 14, levels[i]);
            e[92 + i] = png(tag);
        }
        BufferedImage cap = canvas(6, 12);
        graphics(cap, BAR).fillRect(1, 0, 4, 12);
        e[96] = png(cap);
        BufferedImage track = canvas(140, 12);
        graphics(track, BAR).fillRect(0, 5, 140, 2);
        e[97] = png(track);
        e[98] = png(button(12, 16, BAR, LIGHT));
        e[104] = png(column(40, 20, INK, 16, "车", "马", "炮"));
        BufferedImage volume = canvas(60, 24);
        g = graphics(volume, BAR);
        for (int i = 0; i < 3; i++) {
            g.fillRect(2 + 20 * i, 1, 16, 10);
            g.drawRect(2 + 20 * i, 13, 15, 9);
        }
        e[106] = png(volume);
        e[111] = e[112] = e[113] = e[114] = png(canvas(32, 32));
        BufferedImage frame = canvas(220, 80);
        graphics(frame, new Color(0x303030)).fillRoundRect(0, 0, 220, 80, 16, 16);
        e[118] = png(frame);
        e[122] = png(canvas(100, 16));
        BufferedImage onOff = button(30, 20, GREEN, WHITE);
        BufferedImage off = button(30, 20, GREY, WHITE);
        // 60 x 20: 开 on the green half, 关 on the grey half.
        onOff = sideBySide(onOff, off);
        g = graphics(onOff, WHITE);
        labels(g, 0, 0, 30, 20, 2, 14, "开", "关");
        e[123] = png(onOff);
        return e;
    }

    /** mp, the map pack: replay board 39, story panel 40, map 42, cities 43, replay buttons 44-48. */
    static byte[][] mapPack() throws IOException {
        byte[][] e = blanks(49);
        e[39] = png(board(240, 300, 36, new Color(0xe8c88a)));
        e[40] = png(button(240, 70, PAPER, BAR));
        BufferedImage locked = canvas(20, 20);
        graphics(locked, GREY).fillOval(2, 2, 16, 16);
        e[41] = png(locked);
        BufferedImage map = canvas(240, 320);
        Graphics2D g = graphics(map, new Color(0xe6ddc0));
        g.fillRect(0, 0, 240, 320);
        // 藏经阁, the book library, is part of the map itself: its name above map cell 9 (56, 241).
        drawButton(g, 26, 213, 60, 20, PAPER, BAR);
        g.setColor(INK);
        labels(g, 26, 213, 60, 20, 1, 12, "藏经阁");
        e[42] = png(map);
        // City marks, row = map cell: the names XiangqiGame.placeNames[1..9] in that order.
        String[] cities = {"幽州", "荆州", "豫州", "青州", "兖州", "雍州", "扬州", "冀州", "并州"};
        // Nine 32 px rows; the left column plain, the right one highlighted.
        BufferedImage marks = canvas(64, 288);
        g = graphics(marks, INK);
        for (int i = 0; i < 9; i++) {
            // 20 px buttons 6 px down, centred in their 32 px row.
            drawButton(g, 1, 32 * i + 6, 30, 20, PAPER, BAR);
            drawButton(g, 33, 32 * i + 6, 30, 20, GOLD, RED);
        }
        g.setColor(INK);
        labels(g, 0, 0, 32, 32, 1, 12, cities);
        g.setColor(RED);
        labels(g, 32, 0, 32, 32, 1, 12, cities);
        e[43] = png(marks);
        BufferedImage selected = canvas(56, 28);
        g = graphics(selected, GOLD);
        g.setStroke(new BasicStroke(2));
        g.drawRoundRect(1, 1, 53, 25, 8, 8);
        e[44] = png(selected);
        for (int i = 0; i < 3; i++) {
            BufferedImage ring = canvas(32, 32);
            g = graphics(ring, RED);
            g.setStroke(new BasicStroke(2));
            // Rings grow 3 px a side: 16 px at (8, 8), 22 px at (5, 5), 28 px at (2, 2).
            g.drawOval(8 - 3 * i, 8 - 3 * i, 16 + 6 * i, 16 + 6 * i);
            e[45 + i] = png(ring);
        }
        // Replay buttons: restart, back, forward, autoplay (XiangqiGame.stepReplay).
        e[48] = png(column(48, 24, INK, 14, "重来", "后退", "前进", "自动"));
        return e;
    }

    /** ee, the effect pack: blank frames of the sizes drawn, with words where a result is told. */
    static byte[][] effectPack() throws IOException {
        byte[][] e = blanks(49);
        e[0] = e[1] = e[2] = png(canvas(30, 20));
        e[3] = e[4] = png(canvas(40, 80));
        e[5] = png(canvas(40, 40));
        e[6] = png(canvas(20, 11));
        e[7] = png(canvas(24, 30));
        e[9] = png(band(240, 120, new Color(0x3a2410)));
        e[10] = png(band(240, 120, new Color(0x202020)));
        // One win image serves entries 11-16.
        e[11] = e[12] = e[13] = e[14] = e[15] = e[16] = png(column(160, 60, GOLD, 20, "恭喜你,胜利!"));
        e[17] = png(column(160, 60, LIGHT, 20, "很遗憾,你输了!"));
        e[19] = e[25] = png(canvas(100, 60));
        e[20] = e[21] = e[22] = e[26] = e[27] = e[28] = png(canvas(120, 120));
        e[24] = png(canvas(60, 60));
        e[29] = e[30] = e[33] = png(canvas(120, 60));
        e[31] = png(outlined(60, 60, "军", 44));
        e[34] = png(outlined(60, 60, "将", 44));
        e[32] = png(band(240, 100, new Color(0x301000)));
        e[35] = png(canvas(90, 15));
        e[36] = png(canvas(68, 16));
        e[38] = png(canvas(30, 5));
        for (int i = 42; i <= 48; i++) {
            e[i] = png(canvas(40, 40));
        }
        return e;
    }

    /** rl: portraits 0-12, the speaker frame 13 and the name strip 14, all blank. */
    static byte[][] portraitPack() throws IOException {
        byte[][] e = blanks(15);
        for (int i = 0; i < 13; i++) {
            e[i] = png(canvas(40, 40));
        }
        e[13] = png(canvas(70, 80));
        e[14] = png(canvas(520, 14));
        return e;
    }

    /** cv, the menu pack: backgrounds 0 and 31, walker 4-14, menu labels 16-18 and 38-42. */
    static byte[][] menuPack() throws IOException {
        byte[][] e = blanks(43);
        e[0] = e[31] = png(band(240, 320, PAPER));
        e[4] = walker();
        for (int i = 5; i <= 14; i++) {
            e[i] = png(canvas(54, 60));
        }
        e[16] = png(canvas(120, 120));
        e[17] = png(column(120, 16, INK, 14, "按任意键"));
        // Main menu labels, ChessScreen's list: left column plain, right column highlighted.
        String[] menu = {"自由模式", "挑战模式", "残局模式", "蓝牙对战", "系统设置", "游戏帮助", "关于游戏", "退出游戏", "更多游戏"};
        // Nine words in 16 px rows fill 144 px; each column is 100 px wide.
        BufferedImage labels = canvas(200, 144);
        Graphics2D g = graphics(labels, INK);
        labels(g, 0, 0, 100, 16, 1, 14, menu);
        g.setColor(GOLD);
        labels(g, 100, 0, 100, 16, 1, 14, menu);
        e[18] = png(labels);
        e[38] = png(button(200, 24, BAR, BAR));
        BufferedImage glow = canvas(30, 16);
        graphics(glow, GOLD).fillOval(0, 2, 30, 12);
        e[39] = png(glow);
        String[] small = {"设置", "帮助", "关于", "退出"};
        e[40] = png(column(100, 20, INK, 16, small));
        e[41] = png(column(100, 20, RED, 16, small));
        e[42] = png(canvas(240, 30));
        return e;
    }

    /**
     * cj: FEN lists 0-11 (cities and books 0-8, unused 9, special 10, first ten of each city 11)
     * and the solution lists 12-20 of the cities, 80 each.
     */
    static byte[][] puzzlePack() throws IOException {
        Map<String, List<String[]>> sections = puzzles();
        // No blanks here: the loop fills 0-8 and 12-20, and 9-11 are set below.
        byte[][] e = new byte[21][];
        List<String> firstTen = new ArrayList<>();
        for (int city = 1; city <= 9; city++) {
            List<String> fens = new ArrayList<>();
            List<String> solutions = new ArrayList<>();
            // Every city list holds 99 FENs, but only the first 80 get solutions, the count
            // ResourcesTest replays.
            for (int m = 0; m < 99; m++) {
                String[] puzzle = cityPuzzle(sections, city, m);
                fens.add(puzzle[0]);
                if (m < 80) {
                    solutions.add(puzzle[1]);
                }
                if (m < 10) {
                    firstTen.add(puzzle[0]);
                }
            }
            e[city - 1] = fenList(fens);
            e[11 + city] = moveLists(solutions);
        }
        List<String> special = new ArrayList<>();
        // Lists 9 and 10 both hold only the first special puzzle.
        special.add(sections.get("special").get(0)[0]);
        e[9] = fenList(special);
        e[10] = fenList(special);
        e[11] = fenList(firstTen);
        return e;
    }

    /** Puzzle m of the given city, as {FEN, solution}; see the header of puzzles.txt. */
    static String[] cityPuzzle(Map<String, List<String[]>> sections, int city, int m) {
        // Puzzles 0-19 come from mate1, 20-49 from mate2, 50-98 from mate3.
        String name = m < 20 ? "mate1" : m < 50 ? "mate2" : "mate3";
        int start = m < 20 ? 0 : m < 50 ? 20 : 50;
        List<String[]> pool = sections.get(name);
        // The shift of 7 per city starts each city at a different place in the pool; the modulo
        // wraps, so a pool shorter than its range repeats puzzles. City 3, puzzle 25, a mate2 pool
        // of 30: (25 - 20 + 14) % 30 = 19.
        return pool.get((m - start + 7 * (city - 1)) % pool.size());
    }

    // ---------------------------------------------------------------- data formats

    /**
     * ImagePack format, version 0: version byte, u16 offset count, s32 offsets into the data area
     * (one per entry plus the end of the last), then the entries back to back.
     */
    static byte[] pack(byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        // One offset per entry plus the end; writeShort keeps 16 bits, so at most 65534 entries
        // fit.
        out.writeShort(entries.length + 1);
        int offset = 0;
        for (byte[] entry : entries) {
            out.writeInt(offset);
            offset += entry.length;
        }
        // Entries of 10 and 4 bytes give offsets 0, 10, 14; entry i spans offsets i to i + 1.
        out.writeInt(offset);
        for (byte[] entry : entries) {
            out.write(entry);
        }
        return bytes.toByteArray();
    }

    /** TextResource format: u16 line count, u8 chars per line, s32 UTF-8 length, UTF-8 text. */
    static byte[] textResource(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(lines.size());
        for (String line : lines) {
            // writeByte keeps only the low 8 bits, so a longer count would wrap.
            if (line.length() > 255) {
                throw new IllegalStateException("line longer than 255 chars: " + line);
            }
            // Counts are chars, not bytes: "@L3他说" counts 5 but takes 9 UTF-8 bytes.
            out.writeByte(line.length());
        }
        // Lines are joined with no separator; the counts alone split them again.
        byte[] text = String.join("", lines).getBytes(StandardCharsets.UTF_8);
        out.writeInt(text.length);
        out.write(text);
        return bytes.toByteArray();
    }

    /** FenList format: s32 count, then one writeUTF string per FEN, red to move. */
    static byte[] fenList(List<String> fens) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(fens.size());
        for (String fen : fens) {
            // Every FEN gets " w", so puzzles.txt gives FENs without the side to move; writeUTF
            // throws past 65535 encoded bytes.
            out.writeUTF(fen + " w");
        }
        return bytes.toByteArray();
    }

    /**
     * Move lists as XiangqiGame.loadMoveList reads them: s32 count, s32 length of each list, then
     * the lists. A move is src | dst << 8 in engine squares, and each list ends with a 0 that is
     * never played.
     */
    static byte[] moveLists(List<String> solutions) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(solutions.size());
        for (String solution : solutions) {
            // Each length counts the closing 0: "e1e2 e9e8" gives 3.
            out.writeInt(solution.split(" ").length + 1);
        }
        for (String solution : solutions) {
            for (String move : solution.split(" ")) {
                out.writeInt(square(move, 0) | square(move, 2) << 8);
            }
            out.writeInt(0);
        }
        return bytes.toByteArray();
    }

    /** ICCS square at move.charAt(at): file a..i, rank 0 (red's back rank) to 9; row 0 is black's. */
    static int square(String move, int at) {
        int file = move.charAt(at) - 'a';
        int row = 9 - (move.charAt(at + 1) - '0');
        if (file < 0 || file > 8 || row < 0 || row > 9) {
            throw new IllegalStateException("bad ICCS move " + move);
        }
        // A 16-wide array with a border of 3: "e0" is file 4, row 9, so (9 + 3) * 16 + 4 + 3 =
        // 199.
        return (row + 3) * 16 + file + 3;
    }

    /** dt entry 0, as Position.load reads it: s32 line count, then one writeUTF per opening line. */
    static byte[] book() throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : read("book.txt")) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(lines.size());
        for (String line : lines) {
            out.writeUTF(line);
        }
        return bytes.toByteArray();
    }

    /**
     * The walker in Sprite.load's layout: 10 rects (one per frame image, cv 5-14), no groups, 12
     * frames standing on the base point (10 and 11 are the walk frames mirrored) and the 6 anims
     * ChessScreen sets or tests: 0 walk left, 1 stop and turn (frame 3 ripples), 2 set off, 3 walk
     * right, 4 turn at the right edge (frame 1 ripples), 5 set off again. Every frame lasts a few
     * ticks, so each anim returns to its start.
     */
    static byte[] walker() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeShort(10);
        for (int i = 0; i < 10; i++) {
            // Rect i covers all of frame image i, 54 x 60.
            writeShorts(out, i, 0, 0, 54, 60);
        }
        // No groups.
        out.writeShort(0);
        out.writeShort(12);
        // dx -27 is half the 54 px width, centring the image on the base point, and dy 60 lifts it
        // its full height so its bottom rests there; frames 10 and 11 reuse images 0 and 1
        // mirrored.
        for (int i = 0; i < 12; i++) {
            // part: rect, dx, dy upwards, transform (2 mirrors)
            writeShorts(out, 0, 0, 1, i % 10, -27, 60, i < 10 ? 0 : 2);
        }
        // Pairs of frame and ticks: anim 1 shows frames 2, 3, 4 and 5 for 2 ticks each; walking
        // right uses the mirrored frames 10 and 11.
        int[][] anims = {{0, 3, 1, 3}, {2, 2, 3, 2, 4, 2, 5, 2}, {6, 3, 7, 3}, {10, 3, 11, 3}, {8, 3, 9, 3}, {6, 2, 7, 2}};
        out.writeShort(anims.length);
        for (int[] anim : anims) {
            // The last value is the pair count.
            writeShorts(out, 0, 0, 0, 0, 0, anim.length / 2);
            for (int v : anim) {
                out.writeShort(v);
            }
        }
        return bytes.toByteArray();
    }

    static void writeShorts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    /** SoundPlayer format 0 (WAV), then 0.1 s of silence at 8 kHz, 8-bit mono. */
    static byte[] silentWav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The leading 0 is SoundPlayer's format byte; the WAV data follows.
        bytes.write(0);
        bytes.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its own field: 36 header bytes plus 800 samples,
        // 836.
        writeLittle(bytes, 36 + samples, 4);
        bytes.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLittle(bytes, 16, 4);
        writeLittle(bytes, 1, 2);
        writeLittle(bytes, 1, 2);
        writeLittle(bytes, 8000, 4);
        // At one byte a sample the byte rate equals the sample rate; block align 1, 8 bits.
        writeLittle(bytes, 8000, 4);
        writeLittle(bytes, 1, 2);
        writeLittle(bytes, 8, 2);
        bytes.write("data".getBytes(StandardCharsets.US_ASCII));
        writeLittle(bytes, samples, 4);
        for (int i = 0; i < samples; i++) {
            // 8-bit WAV samples are unsigned, so 0x80 is the silent midpoint.
            bytes.write(0x80);
        }
        return bytes.toByteArray();
    }

    static void writeLittle(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) {
            // Little-endian: 8000 (0x1f40) is written as 0x40, 0x1f, 0, 0.
            out.write(value >> 8 * i & 0xff);
        }
    }

    // ---------------------------------------------------------------- readable sources

    static List<String> read(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(SRC.resolve(name), StandardCharsets.UTF_8)) {
            // Trimmed, so indentation never reaches the output and "[", "#" and ":" are found past
            // leading spaces.
            lines.add(line.trim());
        }
        return lines;
    }

    /** story.txt without its comment lines: the TextPager text, pages split by "split". */
    static List<String> story() throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : read("story.txt")) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** help.txt as pages: "[title]" starts a page, comment lines are dropped. */
    static List<List<String>> helpPages() throws IOException {
        List<List<String>> pages = new ArrayList<>();
        for (String line : read("help.txt")) {
            // The [title] line itself is dropped; a text line before the first one has no page and
            // throws IndexOutOfBoundsException.
            if (line.startsWith("[")) {
                pages.add(new ArrayList<>());
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                pages.get(pages.size() - 1).add(line);
            }
        }
        return pages;
    }

    /** puzzles.txt by section, each puzzle as {FEN, solution}. */
    static Map<String, List<String[]>> puzzles() throws IOException {
        Map<String, List<String[]>> sections = new LinkedHashMap<>();
        List<String[]> current = null;
        for (String line : read("puzzles.txt")) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A line ending in ":" names a section; a repeated name replaces the earlier list, and
            // LinkedHashMap keeps file order.
            if (line.endsWith(":")) {
                current = new ArrayList<>();
                sections.put(line.substring(0, line.length() - 1), current);
            } else {
                // A puzzle line before any section throws NullPointerException; one without "|"
                // throws ArrayIndexOutOfBoundsException.
                String[] parts = line.split("\\|");
                current.add(new String[] {parts[0].trim(), parts[1].trim()});
            }
        }
        return sections;
    }

    // ---------------------------------------------------------------- drawing

    /** A CJK font by family name; the generated files are committed, so any fallback is fine. */
    static String pickFont() {
        for (String name : new String[] {"WenQuanYi Micro Hei", "Droid Sans Fallback", "Noto Sans CJK SC"}) {
            // Font maps an unknown family to a fallback that may still draw 中, so the family name
            // is checked too.
            if (new Font(name, Font.PLAIN, 12).canDisplay('中') && new Font(name, Font.PLAIN, 12).getFamily().equals(name)) {
                return name;
            }
        }
        return Font.DIALOG;
    }

    static BufferedImage canvas(int w, int h) {
        // A new ARGB image is fully transparent, which png() turns into palette index 0.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /** Graphics without antialiasing, so every image keeps a few exact colours. */
    static Graphics2D graphics(BufferedImage image, Color color) {
        Graphics2D g = image.createGraphics();
        // Antialiasing would add blended edge colours and could push an image past 256 palette
        // entries.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(color);
        return g;
    }

    static BufferedImage band(int w, int h, Color color) {
        BufferedImage image = canvas(w, h);
        graphics(image, color).fillRect(0, 0, w, h);
        return image;
    }

    static BufferedImage button(int w, int h, Color fill, Color border) {
        BufferedImage image = canvas(w, h);
        drawButton(graphics(image, fill), 0, 0, w, h, fill, border);
        return image;
    }

    static void drawButton(Graphics2D g, int x, int y, int w, int h, Color fill, Color border) {
        g.setColor(fill);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(border);
        // w - 1 and h - 1 keep the border's right and bottom edges inside a w x h image.
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
    }

    static BufferedImage sideBySide(BufferedImage a, BufferedImage b) {
        // The height comes from a; any part of b below it is cut.
        BufferedImage image = canvas(a.getWidth() + b.getWidth(), a.getHeight());
        Graphics2D g = image.createGraphics();
        g.drawImage(a, 0, 0, null);
        g.drawImage(b, a.getWidth(), 0, null);
        return image;
    }

    /** Words centred in cells of w x h, filled left to right and top to bottom, cols per row. */
    static void labels(Graphics2D g, int x0, int y0, int w, int h, int cols, int size, String... words) {
        g.setFont(new Font(fontName, Font.PLAIN, size));
        FontMetrics metrics = g.getFontMetrics();
        for (int i = 0; i < words.length; i++) {
            // A 14 px word in a 20 px cell starts at x0 + 3.
            int x = x0 + i % cols * w + (w - metrics.stringWidth(words[i])) / 2;
            // The baseline that centres the glyphs: with h 20, ascent 15 and descent 4 it lands at
            // 15.
            int y = y0 + i / cols * h + (h + metrics.getAscent() - metrics.getDescent()) / 2;
            g.drawString(words[i], x, y);
        }
    }

    /** A strip of one column: row r holds words[r]. */
    static BufferedImage column(int w, int h, Color color, int size, String... words) {
        BufferedImage image = canvas(w, h * words.length);
        labels(graphics(image, color), 0, 0, w, h, 1, size, words);
        return image;
    }

    /** A strip of one row: column c holds words[c]; a null word leaves its cell empty. */
    static BufferedImage row(int w, int h, Color color, int size, String... words) {
        BufferedImage image = canvas(w * words.length, h);
        Graphics2D g = graphics(image, color);
        for (int i = 0; i < words.length; i++) {
            if (words[i] != null) {
                labels(g, i * w, 0, w, h, 1, size, words[i]);
            }
        }
        return image;
    }

    /** Big red glyph with a white rim, for the check effect. */
    static BufferedImage outlined(int w, int h, String glyph, int size) {
        BufferedImage image = canvas(w, h);
        Graphics2D g = graphics(image, WHITE);
        // Nine white copies 2 px apart, the centre one included, form the rim under the red glyph.
        for (int dx = -2; dx <= 2; dx += 2) {
            for (int dy = -2; dy <= 2; dy += 2) {
                labels(g, dx, dy, w, h, 1, size, glyph);
            }
        }
        g.setColor(RED);
        labels(g, 0, 0, w, h, 1, size, glyph);
        return image;
    }

    /** Ten 20 x 20 book icons: books 1-9, then the 藏经阁 slot. */
    static BufferedImage bookIcons(Color fill, Color ink) {
        // Ten 20 px cells, 200 px wide; the tenth holds 藏.
        BufferedImage image = canvas(200, 20);
        Graphics2D g = graphics(image, fill);
        for (int i = 0; i < 10; i++) {
            drawButton(g, 20 * i + 1, 1, 18, 18, fill, INK);
        }
        g.setColor(ink);
        labels(g, 0, 0, 20, 20, 10, 12, "1", "2", "3", "4", "5", "6", "7", "8", "9", "藏");
        return image;
    }

    /** Two 26 x 26 cursor frames side by side: corner marks around a square. */
    static BufferedImage cursor(Color first, Color second) {
        BufferedImage image = canvas(52, 26);
        Graphics2D g = graphics(image, first);
        for (int half = 0; half < 2; half++) {
            g.setColor(half == 0 ? first : second);
            int x = 26 * half;
            int[][] corners = {{0, 0, 1, 1}, {25, 0, -1, 1}, {0, 25, 1, -1}, {25, 25, -1, -1}};
            for (int[] c : corners) {
                // Math.min lets a bar point either way: for the top-right corner (25, 0, -1, 1) it
                // runs from x 18 to 25.
                g.fillRect(Math.min(x + c[0], x + c[0] + 7 * c[2]), Math.min(c[1], c[1] + c[3]), 8, 2);
                g.fillRect(Math.min(x + c[0], x + c[0] + c[2]), Math.min(c[1], c[1] + 7 * c[3]), 2, 8);
            }
        }
        return image;
    }

    /**
     * The board: 9 x 10 lines 26 px apart from (15, top), the river between rows 4 and 5 where
     * only the side lines run, and the two palaces' diagonals.
     */
    static BufferedImage board(int w, int h, int top, Color wood) {
        BufferedImage image = canvas(w, h);
        Graphics2D g = graphics(image, wood);
        g.fillRect(0, 0, w, h);
        g.setColor(INK);
        int left = 15;
        // right is 223; with top 56 the bottom line is at 290.
        int right = left + 8 * CELL;
        int bottom = top + 9 * CELL;
        for (int r = 0; r < 10; r++) {
            g.drawLine(left, top + r * CELL, right, top + r * CELL);
        }
        for (int f = 0; f < 9; f++) {
            int x = left + f * CELL;
            if (f == 0 || f == 8) {
                g.drawLine(x, top, x, bottom);
            } else {
                // Inner files stop at row 4 and start again at row 5, leaving the river open.
                g.drawLine(x, top, x, top + 4 * CELL);
                g.drawLine(x, top + 5 * CELL, x, bottom);
            }
        }
        // Palaces: rows 0-2 and 7-9, between files 3 and 5.
        for (int r : new int[] {0, 7}) {
            int y = top + r * CELL;
            g.drawLine(left + 3 * CELL, y, left + 5 * CELL, y + 2 * CELL);
            g.drawLine(left + 5 * CELL, y, left + 3 * CELL, y + 2 * CELL);
        }
        // A frame 4 px outside the outer lines.
        g.drawRect(left - 4, top - 4, right - left + 8, bottom - top + 8);
        // The river words, in two 104 px cells across row 4.
        labels(g, left, top + 4 * CELL, 4 * CELL, CELL, 2, 16, "楚河", "汉界");
        return image;
    }

    /**
     * Piece sheet: 7 columns in the engine's type order (king, advisor, elephant, horse, rook,
     * cannon, pawn), red in row 0 and black in row 1, one 26 x 26 disc each.
     */
    static BufferedImage pieces() {
        // 182 x 52, the least size ResourcesTest asks of rsr 7.
        BufferedImage image = canvas(7 * CELL, 2 * CELL);
        Graphics2D g = graphics(image, INK);
        String[][] names = {{"帅", "仕", "相", "马", "车", "炮", "兵"}, {"将", "士", "象", "马", "车", "炮", "卒"}};
        for (int side = 0; side < 2; side++) {
            Color color = side == 0 ? RED : new Color(0x101010);
            for (int type = 0; type < 7; type++) {
                int x = type * CELL;
                int y = side * CELL;
                g.setColor(new Color(0xf5e6c0));
                g.fillOval(x + 1, y + 1, 24, 24);
                g.setColor(color);
                g.drawOval(x + 1, y + 1, 23, 23);
                g.drawOval(x + 3, y + 3, 19, 19);
                labels(g, x, y, CELL, CELL, 1, 15, names[side][type]);
            }
        }
        return image;
    }

    // ---------------------------------------------------------------- files

    /** Entries nothing reads: a 1 x 1 transparent image each. */
    static byte[][] blanks(int count) throws IOException {
        byte[][] entries = new byte[count][];
        // All entries share one array; entries are only replaced, never written into.
        Arrays.fill(entries, png(canvas(1, 1)));
        return entries;
    }

    /**
     * A paletted PNG: colour type 3 with a PLTE chunk, and a tRNS chunk that makes index 0
     * transparent. ImagePack's palette themes patch PLTE, and ImageIO's writer turns some palettes
     * into grey or RGB images, so the chunks are written here directly.
     */
    static byte[] png(BufferedImage image) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        List<Integer> colors = new ArrayList<>();
        // Index 0 is kept for transparency: the tRNS chunk gives only it alpha 0.
        colors.add(0);
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Filter type 0 (none) starts each row.
            rows.write(0);
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                // Alpha under 128 counts as transparent; any other pixel keeps its RGB.
                int color = (argb >>> 24) < 128 ? 0 : argb & 0xffffff;
                if (!colors.contains(color)) {
                    colors.add(color);
                }
                // An index above 255 wraps in write(), but the check below throws before such rows
                // are used.
                rows.write(colors.indexOf(color));
            }
        }
        if (colors.size() > 256) {
            throw new IllegalStateException("more than 256 colours");
        }
        ByteArrayOutputStream palette = new ByteArrayOutputStream();
        for (int color : colors) {
            palette.write(color >> 16);
            palette.write(color >> 8 & 0xff);
            palette.write(color & 0xff);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeInt(w);
        out.writeInt(h);
        // Bit depth 8, colour type 3 (paletted), then compression, filter and interlace methods 0.
        out.write(new byte[] {8, 3, 0, 0, 0});
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(idat, new Deflater(9))) {
            rows.writeTo(zip);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(bytes, "IHDR", header.toByteArray());
        chunk(bytes, "PLTE", palette.toByteArray());
        // One tRNS entry: index 0 transparent, every later index opaque.
        chunk(bytes, "tRNS", new byte[] {0});
        chunk(bytes, "IDAT", idat.toByteArray());
        chunk(bytes, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length, as PNG defines.
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    static void save(String name, byte[] data) throws IOException {
        // Overwrites any earlier file of that name.
        Files.write(OUT.resolve(name), data);
    }
}
