import javax.microedition.lcdui.Graphics;

public class NinePatchFrame {
    private static int[] cachedIds;
    private static Animation[] cachedSprites;
    private static int currentId;
    private static Animation currentSprite;

    private static int leftInsetX, leftInsetY, rightInsetX, rightInsetY;

    private static int stepX, stepY;

    static {
        currentId = -1;
        currentSprite = null;
    }

    /**
     * Holds up to five sprites, in first-come slots. When all slots are full, a new id is not
     * cached. Slots fill in order, so an empty slot's id of 0 is never matched ahead of a filled
     * slot.
     */
    public static void cacheSprite(int fileId) {
        if (cachedSprites == null) {
            cachedSprites = new Animation[5];
            cachedIds = new int[5];
        }
        for (int i = 0; i < 5; i++) {
            if (cachedSprites[i] != null && cachedIds[i] == fileId) {
                return;
            }
            if (cachedSprites[i] == null) {
                cachedSprites[i] = new Animation(IntMath.loadData(fileId, true), false);
                cachedIds[i] = fileId;
                return;
            }
        }
    }

    private static void selectSprite(int fileId) {
        // Reading the insets again is skipped while the same id stays selected.
        if (fileId == currentId) {
            return;
        }
        cacheSprite(fileId);
        // If the cache was full, no slot matches and the sprite is loaded without caching it.
        currentSprite = null;
        for (int i = 0; i < 5; i++) {
            if (cachedIds[i] == fileId) {
                currentSprite = cachedSprites[i];
                break;
            }
        }
        if (currentSprite == null) {
            currentSprite = new Animation(IntMath.loadData(fileId, true), false);
        }
        currentId = fileId;
        // read per-part inset/step offsets
        currentSprite.setPartIndex(0);
        int[] r = readOffsets(currentSprite);
        leftInsetX = r[0];
        leftInsetY = r[1];
        currentSprite.setPartIndex(8);
        r = readOffsets(currentSprite);
        rightInsetX = r[0];
        rightInsetY = r[1];
        currentSprite.setPartIndex(1);
        r = readOffsets(currentSprite);
        stepX = r[0];
        stepY = r[1];
    }

    public static void paintNineSlice(Graphics g, int fileId, int x, int y, int w, int h) {
        selectSprite(fileId);
        if (currentSprite == null) {
            return;
        }
        int minW = leftInsetX + rightInsetX;
        int minH = leftInsetY + rightInsetY;
        // A frame narrower than both insets is skipped. A frame that is too short is stretched up
        // to the minimum height.
        if (w < minW) {
            return;
        }
        if (h < minH) {
            h = minH;
        }
        int savedX = g.getClipX(), savedY = g.getClipY();
        int savedW = g.getClipWidth(), savedH = g.getClipHeight();
        int screenW = GameSystem.getScreenWidth(), screenH = GameSystem.getScreenHeight();

        // center
        g.setClip(x, y, w, h);
        currentSprite.setPartIndex(4);
        // stepX and stepY must be positive, or these loops never end.
        for (int cy = y + leftInsetY; cy <= y + h - rightInsetY; cy += stepY) {
            for (int cx = x + leftInsetX; cx <= x + w - rightInsetX; cx += stepX) {
                currentSprite.draw(g, cx, cy);
            }
        }
        g.setClip(0, 0, screenW, screenH);

        // corners
        currentSprite.setPartIndex(0);
        currentSprite.draw(g, x, y);
        currentSprite.setPartIndex(2);
        currentSprite.draw(g, x + w - rightInsetX, y);
        currentSprite.setPartIndex(6);
        currentSprite.draw(g, x, y + h - rightInsetY);
        currentSprite.setPartIndex(8);
        currentSprite.draw(g, x + w - rightInsetX, y + h - rightInsetY);

        // horizontal edges
        g.setClip(x + leftInsetX, 0, w - leftInsetX - rightInsetX, screenH);
        int by = y + h - rightInsetY;
        for (int cx = x + leftInsetX; cx <= x + w - rightInsetX; cx += stepX) {
            currentSprite.setPartIndex(1);
            currentSprite.draw(g, cx, y);
            currentSprite.setPartIndex(7);
            currentSprite.draw(g, cx, by);
        }
        g.setClip(0, y + leftInsetY, screenW, h - leftInsetY - rightInsetY);

        // vertical edges
        int rx = x + w - rightInsetX;
        for (int cy = y + leftInsetY; cy <= y + h - rightInsetY; cy += stepY) {
            currentSprite.setPartIndex(3);
            currentSprite.draw(g, x, cy);
            currentSprite.setPartIndex(5);
            currentSprite.draw(g, rx, cy);
        }

        // The caller's clip is restored at the end.
        g.setClip(savedX, savedY, savedW, savedH);
    }

    private static final int[] readOffsets(Animation a) {
        short[] data = a.getFrameData();
        int o = a.getCommandOffset() + 4;
        return new int[]{data[o], data[o + 1]};
    }
}
