package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The touch layer: the regions of the screen shown, each with the code that the screen's own key
 * handling reads when it is tapped. It is reset on each state switch, set after the new state is
 * set up and again after every frame is drawn, so a region follows its item. Codes are 4096 + n
 * for rows, slots and board cells (rank * 9 + file), 20480 + n for tools and map cities, and 36864
 * + n for the dialog's 是/否 (0, 1) and the result screen (2).
 */
public final class Overlay {
    private final ChessScreen host;
    /**
     * x, y, width, height and code of each region, in the order added.
     */
    private final int[] regions = new int[5 * 100];
    /**
     * Regions below count are valid. reset and rebuild set it to 0, and add raises it by one.
     */
    private int count;

    public Overlay(ChessScreen host) {
        this.host = host;
    }

    public final synchronized void reset() {
        this.count = 0;
    }

    public final void update() {
        this.rebuild();
    }

    /**
     * Synchronized with codeAt, which runs on the input thread, so a tap never sees a half-built
     * list.
     */
    public final synchronized void rebuild() {
        this.count = 0;
        XiangqiGame scene = ChessScreen.scene;
        if (this.host.dialogOpen) {
            // The dialog takes every key while it is open; a text-only dialog (-1) has no choice.
            if (this.host.dialogMode >= 0) {
                this.add(50, 161, 70, 30, 36864);
                this.add(120, 161, 70, 30, 36865);
            }
            // Returning here adds none of the state's own regions, so taps reach only the dialog.
            return;
        }
        switch (ChessScreen.state) {
            case 2: {
                Image label = ChessScreen.cvResource.getImage(18);
                Image bar = ChessScreen.cvResource.getImage(38);
                // The row pitch: a label image 180 pixels high gives 8 + 20 = 28.
                int height = 8 + label.getHeight() / 9;
                for (int i = 0; i < 7; i++) {
                    this.add(120 - bar.getWidth() / 2, 122 + i * height, bar.getWidth(), height, 4096 + i);
                }
                return;
            }
            case 6:
                this.addScene(scene);
                return;
            case 9:
                for (int i = 0; i < 6; i++) {
                    this.add(0, 78 + i * 35, 240, 35, 4096 + i);
                }
                return;
            case 10: {
                Image slot = ChessScreen.smlResource.getImage(68);
                for (int i = 0; i < 4; i++) {
                    this.add(120 - slot.getWidth() / 2, 124 + i * 24, slot.getWidth(), 24, 4096 + i);
                }
                return;
            }
            case 12:
                // 藏经阁 (0) and the open cities, at their map cells: the name above, the mark below.
                for (int i = 0; i < XiangqiGame.placeNames.length; i++) {
                    // cityUnlocked starts at city 1, so place i reads index i - 1.
                    if (i == 0 || scene.cityUnlocked[i - 1]) {
                        // The cell packs y in the high 16 bits and x in the low 16 bits.
                        // 0x00640050 gives x 80, y 100 and a 32x50 region from (64, 66), plus the
                        // map offsets.
                        int cell = XiangqiGame.cellOffsets[XiangqiGame.puzzleOrder[i]];
                        this.add(scene.bgOffsetX + (cell & 0xffff) - 16, scene.bgOffsetY + (cell >> 16) - 34, 32, 50,
                                20480 + i);
                    }
                }
                return;
            case 16:
                if (ChessScreen.subState == 0) {
                    this.addCentred(ChessScreen.smlResource.getImage(72), 106, 4096);
                    this.addCentred(ChessScreen.smlResource.getImage(35), 213, 4097);
                } else if (ChessScreen.subState == 1) {
                    // Row 1 is not drawn in this layout; rows 3 to 5 are the piece rows.
                    this.add(0, 78, 240, 30, 4096);
                    this.add(0, 108, 240, 35, 4098);
                    for (int i = 0; i < 3; i++) {
                        this.add(0, 143 + i * 35, 240, 35, 4099 + i);
                    }
                }
                return;
            case 17: {
                Image row = ChessScreen.cvResource.getImage(40);
                for (int i = 0; i < 4; i++) {
                    this.add(120 - row.getWidth() / 2, 129 + i * 29, row.getWidth(), 29, 4096 + i);
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * The match screens: the result, the pause menu, the tool menu and the board.
     */
    private void addScene(XiangqiGame scene) {
        switch (scene.screenId) {
            case 2:
                this.add(0, 100, 240, 120, 36866);
                return;
            case 6: {
                // Items appear one per frame once the fade has run 7 frames.
                if (scene.pendingScreen >= 0 && scene.pendingScreen != 6) {
                    return;
                }
                Image item = ChessScreen.smlResource.getImage(61);
                // Item i becomes tappable once fadeStep passes 7 + i, so fadeStep 10 gives items 0
                // to 2.
                for (int i = 0; i < 6 && scene.fadeStep > 7 + i; i++) {
                    this.add(108 + scene.columnOffset - item.getWidth() / 2,
                            53 + scene.rowSpacing * i - scene.rowSpacing / 2, item.getWidth(), scene.rowSpacing,
                            4096 + i);
                }
                return;
            }
            case 7: {
                Image tool = ChessScreen.smlResource.getImage(37);
                // Tools stack up from the bottom right, tool 4 lowest. revealCount 3 reaches tools
                // 4 and 3, and a disabled tool still uses up its step.
                for (int i = 4; i > -1 && 5 - i < scene.revealCount; i--) {
                    if (scene.optionEnabled[i] == 1) {
                        this.add(240 - tool.getWidth(), 320 - (5 - i) * tool.getHeight(), tool.getWidth(),
                                tool.getHeight(), 20480 + i);
                    }
                }
                return;
            }
            case 10:
            case 50:
                for (int rank = 0; rank < 10; rank++) {
                    for (int file = 0; file < 9; file++) {
                        // Each cell is centred on its intersection. With cellSize 24 and boardLeft
                        // 0, rank 0 file 0 spans (3, 44) to (27, 68), and rank 2 file 4 has code
                        // 4118.
                        this.add(scene.boardLeft + file * scene.cellSize + 15 - scene.cellSize / 2,
                                56 + rank * scene.cellSize - scene.cellSize / 2, scene.cellSize, scene.cellSize,
                                4096 + rank * 9 + file);
                    }
                }
                return;
            default:
                return;
        }
    }

    private void addCentred(Image image, int y, int code) {
        this.add(120 - image.getWidth() / 2, y - image.getHeight() / 2, image.getWidth(), image.getHeight(), code);
    }

    private void add(int x, int y, int width, int height, int code) {
        int at = this.count * 5;
        this.regions[at] = x;
        this.regions[at + 1] = y;
        this.regions[at + 2] = width;
        this.regions[at + 3] = height;
        this.regions[at + 4] = code;
        this.count++;
    }

    /**
     * The code of the region at x, y on the 240x320 screen, or -1 where there is none.
     */
    public final synchronized int codeAt(int x, int y) {
        // Where regions overlap, the one added first wins.
        for (int at = 0; at < this.count * 5; at += 5) {
            if (x >= this.regions[at] && y >= this.regions[at + 1] && x < this.regions[at] + this.regions[at + 2]
                    && y < this.regions[at + 1] + this.regions[at + 3]) {
                return this.regions[at + 4];
            }
        }
        return -1;
    }
}
