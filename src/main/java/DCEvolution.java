/*
 * Top-level game object: loads startup resources over several frames, then passes each frame's
 * update, paint and keys to the current Board. updateLoading runs one load step per call and fills
 * the first half of a progress bar. After that, the board's transition progress fills the second
 * half until the board first reports -1, and from then on the board paints itself. currentBoard is
 * a public static copy of board, refreshed on each update. pendingIntro links phase 0 to special
 * handling of the next key event.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCEvolution extends GameMidlet implements GameListener {
    private static boolean s_debugFlag = false;
    /**
     * Set by phase 0 and cleared by the next key event while a board exists.
     */
    public static boolean pendingIntro = true;
    /**
     * Both branches of the condition give false, so this starts false.
     */
    public static boolean useImages = s_debugFlag ? false : false;
    private static boolean hasUpdate = false;
    private Board pendingBoard;/*游戏配置配置信息*/
    public static Board currentBoard;/*当前游戏*/
    public static BitmapFont textFont;
    private BitmapFont menuFont;
    private BitmapFont titleFont;
    private static String[] labels = null;
    /**
     * Number of startup steps, and the next step to run.
     */
    private int stepCount;
    private int step;
    /**
     * Board loading percent mirrored each update. Once the board returns -1, it stays -1 and stops
     * being refreshed.
     */
    private int progress;
    private boolean assetsLoaded;
    private boolean bLoading;
    private boolean imagesLoaded;
    private Board board;

    /**
     * Until startup finishes, each call only advances loading.
     */
    public void update(int deltaTime) {
        if (!this.assetsLoaded) {
            this.updateLoading();
            return;
        }
        if (this.board != currentBoard) {
            currentBoard = this.board;
        }
        if (currentBoard != null) {
            currentBoard.update(deltaTime);
            if (this.progress != -1) {
                this.progress = currentBoard.progressPercent();
            }
        }
    }

    // Runs one loading step per call; stepCount steps in total.
    private void updateLoading() {
        // The first call only arms loading, calls 2 to 7 run steps 0 to 5, and call 8 installs the
        // board, making eight calls in all.
        if (!this.bLoading) {
            this.stepCount = 6;
            this.step = 0;
            this.bLoading = true;
            return;
        }
        if (this.step < this.stepCount) {
            switch (this.step) {
                case 0:
                    this.initResources();
                    break;
                case 1:
                    this.createFonts();
                    break;
                case 2:
                    this.createScrollers();
                    break;
                case 3:
                    // The Board is created after the fonts because its GameController receives all
                    // three.
                    this.pendingBoard = new Board(65536, new GameController(this, this.titleFont, textFont, this.menuFont));
                    break;
                case 4:
                    this.loadAssets();
                    break;
                case 5:
                    // Drains the whole IntMath queue within this one step.
                    while (IntMath.pendingCount() > 0) {
                        IntMath.loadNext();
                    }
                    break;
                default:
                    break;
            }
            ++this.step;
        } else {
            this.assetsLoaded = true;
            this.bLoading = false;
            this.board = this.pendingBoard;
            this.initTiming();
        }
    }

    private void initResources() {
        IntMath.init();
    }

    private void createFonts() {
        try {
            Image regularImage = null;
            Image boldImage = null;
            Image titleImage = null;
            Font regularFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
            Font titleSystemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            if (useImages) {
                regularImage = GameSystem.loadImage(-1);
                boldImage = GameSystem.loadImage(-1);
                titleImage = boldImage;
            }
            // When useImages is false, each font gets a null image and a null stream, along with
            // its system font and colours.
            textFont = new BitmapFont(regularImage, useImages ? GameSystem.openResource(-1) : null, regularFont, 0, -1);
            this.menuFont = new BitmapFont(boldImage, useImages ? GameSystem.openResource(-1) : null, boldFont, 0xFFFFFF, 0);
            this.titleFont = new BitmapFont(titleImage, useImages ? GameSystem.openResource(-1) : null, titleSystemFont, 0xFFFF00, 0);
            MenuList.setDefaultFonts(this.titleFont, textFont, this.menuFont);
        } catch (IOException e) {
        }
    }

    private void createScrollers() {
        short[][] frames = IntMath.loadFrameTable(new int[]{131099, 131101, 131100});
        short[][] altFrames = IntMath.loadFrameTable(new int[]{131102, 131104, 131103});
        MenuList.setScrollers(new Animation(frames, true), new Animation(altFrames, true));
    }

    /**
     * Records are a signed count byte, then 10 bytes each: kind, level id, image id, layer. An
     * image id of -1 adds a null image; otherwise a scaled load is tried first, with a plain load
     * as fallback.
     */
    private void loadAssets() {
        byte[] bytes = GameSystem.readResource(589873);
        int count = bytes[0];
        int pos = 1;

        for (; count > 0; --count) {
            byte kind = bytes[pos++];
            int levelId = Board.readInt(bytes, pos);
            pos += 4;
            int imageId = Board.readInt(bytes, pos);
            pos += 4;
            byte layer = bytes[pos++];
            Image image = null;
            if (imageId != -1) {
                image = IntMath.loadScaledImage(imageId, 0, 1024);
                if (image == null) {
                    image = GameSystem.loadImage(imageId);
                }
            }

            GameSystem.addLevelImage(kind, levelId, image, layer);
        }

        this.imagesLoaded = true;
    }

    public void paint(Graphics g) {
        if (this.bLoading) {
            // Startup fills 0 to 50 percent; step 3 of 6 draws 25.
            this.drawProgress(g, this.step * 50 / this.stepCount);
        } else if (currentBoard != null) {
            if (this.progress != -1) {
                // Board progress maps to 50 to 100 percent; 40 draws 70.
                this.drawProgress(g, 50 + this.progress / 2);
            } else {
                currentBoard.render(g);
            }
        }
    }

    public void handleKey(int key, int type) {
        if (pendingIntro && currentBoard != null) {
            pendingIntro = false;
            // Only when the board is at cell 0, 2 or 14 does the first key event after a reset
            // load the start screen and clear input.
            if (currentBoard.currentCell == 0 || currentBoard.currentCell == 2 || currentBoard.currentCell == 14) {
                GameSystem.loadImage(GameSystem.startScreen);
                GameSystem.resetInput();
            }
        }

        if (this.bLoading) {
            return;
        }
        if (currentBoard != null) {
            currentBoard.handleKey(key, type);
        }
    }

    /**
     * Ignored during startup. Phase 1 starts the board's view and phase 5 stops it.
     */
    public void setPhase(int phase) {
        if (this.bLoading) {
            return;
        }
        if (currentBoard != null) {
            // Phase 0 re-arms the first-key check above.
            if (phase == 0 && !pendingIntro) {
                pendingIntro = true;
            }

            if (phase == 1) {
                currentBoard.start();
            } else if (phase == 5) {
                currentBoard.stop();
            }
        }
    }

    // Clears the screen and draws a centred progress bar filled to percent.
    private void drawProgress(Graphics g, int percent) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameSystem.getWidth(), GameSystem.getHeight());
        // Bar is half the screen width and height*8/208 tall, at least 5 px. A 176 by 208 screen
        // gives 88 by 8, and 50 percent fills (88-4)*50/100 = 42 px.
        int barWidth = GameSystem.getWidth() * 88 / 176;
        int barHeight = (GameSystem.getHeight() << 3) / 208;
        if (barHeight < 5) {
            barHeight = 5;
        }

        int left = GameSystem.getWidth() - barWidth >> 1;
        int top = GameSystem.getHeight() - barHeight >> 1;
        int filled = (barWidth - 4) * percent / 100;
        g.setColor(0);
        g.drawRect(left, top, barWidth - 1, barHeight - 1);
        g.fillRect(left + 2, top + 2, filled, barHeight - 4);
    }
}
