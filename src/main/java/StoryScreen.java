/*
 * Plays a two-page story screen. Each page shows a picture sprite under a frame sprite, with
 * wrapped text in a nine-slice box over a tiled background. Loading runs enterState for states 0
 * to 2 (sprites and frame gaps, then texts, then background). enter then starts a wipe in, waits
 * in state 1 for input, plays a 700 ms page turn between pages and wipes out. update returns -2
 * once the closing wipe finishes and -1 otherwise. The unseen flag, cleared by enter, is all that
 * load and save store.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class StoryScreen {

    /**
     * One picture per page; the length of this array sets the page count that update checks.
     */
    private static final int[] resourceIds = {131208, 131207};
    private static Animation[] sprites;
    private static Animation mainSprite;
    private static Animation pageTurnSprite;
    private static int gapTop;
    private static int gapBottom;

    private static final int[] textIds = {193, 194};
    private static String[] texts;

    private static int currentState;
    private static int elapsed;
    private static int pageIndex;
    private static boolean nextPressed;
    private static boolean closePressed;

    private static BitmapFont font;

    private static String[] lines;

    private static int textX;
    private static int textY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int drawX;
    private static int drawY;
    /**
     * True until the screen is first entered.
     */
    private static boolean unseen = true;

    public static final int getLoadSteps() {
        return 3;
    }

    /**
     * State 0 sets the gaps and state 1 the texts; layout needs both, so both must run before
     * enter. The font is stored first because layout and renderText use it.
     */
    public static final void enterState(int state, BitmapFont font) {
        StoryScreen.font = font;
        switch (state) {
            case 0:
                AssetManager assets = AssetManager.getInstance();
                sprites = new Animation[resourceIds.length];
                for (int i = 0; i < resourceIds.length; i++) {
                    sprites[i] = assets.getResource(resourceIds[i]);
                }
                mainSprite = assets.getResource(131206);
                pageTurnSprite = assets.getResource(131261);
                // Reads two values from the frame's first part, three and five entries past its
                // command offset: gapTop lifts the sprites above the text box, and gapBottom is
                // space kept below it.
                mainSprite.setPartIndex(0);
                short[] data = mainSprite.getFrameData();
                int offset = mainSprite.getCommandOffset();
                offset += 3;
                gapTop = data[offset];
                offset += 2;
                gapBottom = data[offset];
                break;

            case 1:
                texts = new String[textIds.length];
                for (int i = 0; i < textIds.length; i++) {
                    texts[i] = GameSystem.getString(textIds[i]);
                }
                break;

            case 2:
                TiledBackground.setBackground(131273);
                break;
        }
    }

    public static final void release() {
        sprites = null;
        mainSprite = null;
        pageTurnSprite = null;
        texts = null;
        TiledBackground.releaseBackground(true);
    }

    public static final void enter() {
        elapsed = 0;
        pageIndex = 0;
        nextPressed = false;
        closePressed = false;
        changeState(0);
        unseen = false;
    }

    /**
     * Every state change clears pending presses and the state timer and removes the soft keys;
     * state 1 sets keys 12 and 14 again, and states 0 and 1 recompute the layout for the current
     * page.
     */
    private static final void changeState(int state) {
        nextPressed = false;
        closePressed = false;
        elapsed = 0;
        currentState = state;
        GameSystem.clearSoftKeys();
        switch (state) {
            case 0:
                WipeTransition.start(0, 1100, GameController.nullLayer());
                layout();
                break;

            case 1:
                GameSystem.setSoftKey(12, 0);
                GameSystem.setSoftKey(14, 4);
                layout();
                break;

            case 2:
                // Rewinds the page-turn animation so each turn plays from its start.
                pageTurnSprite.seek(0);
                break;

            case 3:
                WipeTransition.start(1, 1100, GameController.nullLayer());
                break;
        }
    }

    public static final int update(int dt) {
        elapsed += dt;
        mainSprite.advance(dt);
        switch (currentState) {
            case 0:
                if (WipeTransition.advance(dt) == 2) {
                    changeState(1);
                }
                break;

            case 1:
                // A next press moves to the next page through the page animation, or closes on
                // the last page; a close press always closes.
                if (nextPressed) {
                    if (pageIndex < resourceIds.length - 1) {
                        changeState(2);
                    } else {
                        changeState(3);
                    }
                } else if (closePressed) {
                    changeState(3);
                }
                break;

            case 2:
                pageTurnSprite.advance(dt);
                // elapsed was reset on entering state 2, so the turn lasts 700 ms before the page
                // index advances and state 1 lays out the new page.
                if (elapsed >= 700) {
                    pageIndex++;
                    changeState(1);
                }
                break;

            case 3:
                if (WipeTransition.advance(dt) == 2) {
                    // -2 tells the caller the screen is done.
                    return -2;
                }
                break;
        }
        return -1;
    }

    public static final void render(Graphics g) {
        TiledBackground.paintTiled(g, 0, 0);
        switch (currentState) {
            case 0:
            case 3:
                // During the wipes the page is drawn as in state 1, with the wipe painted over it.
                sprites[pageIndex].drawAt(g, drawX, drawY);
                mainSprite.drawAt(g, drawX, drawY);
                renderText(g);
                WipeTransition.paint(g);
                break;

            case 1:
                sprites[pageIndex].drawAt(g, drawX, drawY);
                mainSprite.drawAt(g, drawX, drawY);
                renderText(g);
                break;

            // While the page turns, the turn animation replaces the picture and no text box is
            // drawn.
            case 2:
                pageTurnSprite.drawAt(g, drawX, drawY);
                mainSprite.drawAt(g, drawX, drawY);
                break;
        }
    }

    private static final void renderText(Graphics g) {
        NinePatchFrame.paintNineSlice(g, 131262, boxX, boxY, boxWidth, boxHeight);

        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], textX, textY + (i * font.getHeight()), Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Splits the height left after the text box and gapBottom into thirds. On a 240 × 320 screen,
     * boxX is 240 >> 6 = 3 and boxWidth is 234. With 4 lines of height 16 and gapBottom 100,
     * freeSpace is 320 − 164 = 156 and spacing is 52. The box then starts at y 52, and the sprites
     * at 52 + 64 + 52 − gapTop.
     */
    private static final void layout() {
        int screenWidth = GameSystem.getScreenWidth();
        int screenHeight = GameSystem.getScreenHeight();
        int centerX = screenWidth >> 1;
        boxX = 0 + (screenWidth >> 6);
        boxWidth = screenWidth - boxX - boxX;
        lines = MenuList.wrapText(texts[pageIndex], font, boxWidth);
        boxHeight = lines.length * font.getHeight();
        int freeSpace = screenHeight - (boxHeight + gapBottom);
        int spacing = freeSpace / 3;
        textY = spacing;
        boxY = spacing;
        textX = centerX;
        drawX = centerX;
        drawY = spacing + (boxHeight + spacing) - gapTop;
    }

    public static final void onEvent(int keyCode, int eventType) {
        if (currentState == 1) {
            // Event type 3 with key 12, or type 0 with a key that maps to 53, asks for the next
            // page; type 3 with key 14 asks to close. Presses outside state 1 are ignored.
            if (eventType == 3 && keyCode == 12 || eventType == 0 && GameSystem.getKeyCode(keyCode) == 53) {
                nextPressed = true;
            } else if (eventType == 3 && keyCode == 14) {
                closePressed = true;
            }
        }
    }

    public static final boolean isUnseen() {
        return unseen;
    }

    public static final void load(java.io.DataInputStream dis) throws IOException {
        unseen = dis.readBoolean();
    }

    public static final void save(java.io.DataOutputStream dos) throws IOException {
        dos.writeBoolean(unseen);
    }

    public static final void reset() {
        unseen = true;
    }
}
