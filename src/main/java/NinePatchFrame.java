import javax.microedition.lcdui.Graphics;

/**
 * Draws a resizable frame from a sprite whose parts 0 to 8 form a 3x3 grid: part 4 is tiled over
 * the interior, parts 1, 7, 3 and 5 are tiled along the edges, and the four corner parts are drawn
 * once. selectSprite loads or reuses the sprite and reads the insets and tile step from its frame
 * data into static fields. paintNineSlice calls selectSprite first and then reads those shared
 * fields. The caller's clip is saved at the start of painting and restored at the end.
 */
public class NinePatchFrame {
    private static int[] cachedIds;
    private static Animation[] cachedSprites;
    private static int currentId;
    private static Animation currentSprite;

    private static int insetLeft, insetTop, insetRight, insetBottom;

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

    /**
     * Returns early when the same id is already current, which keeps the insets and step from the
     * last read instead of parsing the frame data again.
     */
    private static void selectSprite(int fileId) {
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
        // Part 0 (top-left corner) supplies the left and top insets, part 8 (bottom-right corner)
        // the right and bottom insets, and part 1 (top edge) the horizontal and vertical tile
        // step.
        int[] offsets = readOffsets(currentSprite);
        insetLeft = offsets[0];
        insetTop = offsets[1];
        currentSprite.setPartIndex(8);
        offsets = readOffsets(currentSprite);
        insetRight = offsets[0];
        insetBottom = offsets[1];
        currentSprite.setPartIndex(1);
        offsets = readOffsets(currentSprite);
        stepX = offsets[0];
        stepY = offsets[1];
    }

    public static void paintNineSlice(Graphics g, int fileId, int x, int y, int w, int h) {
        selectSprite(fileId);
        if (currentSprite == null) {
            return;
        }
        // A box narrower than both side insets draws nothing, while a box that is too short is
        // stretched instead; with top and bottom insets of 8, h = 10 becomes 16.
        int minW = insetLeft + insetRight;
        int minH = insetTop + insetBottom;
        if (w < minW) {
            return;
        }
        if (h < minH) {
            h = minH;
        }
        // This saved clip is put back at the end, after the intermediate clips below have replaced
        // it.
        int savedX = g.getClipX(), savedY = g.getClipY();
        int savedW = g.getClipWidth(), savedH = g.getClipHeight();
        int screenW = GameSystem.getScreenWidth(), screenH = GameSystem.getScreenHeight();

        // center
        g.setClip(x, y, w, h);
        currentSprite.setPartIndex(4);
        // The loops run while the position is at or before the far inset, so the last tile can
        // overhang the interior. With x = 0, w = 40, insets of 8 and a step of 10, tiles are drawn
        // at 8, 18 and 28; the clip to the box and the borders drawn later cover any overhang.
        for (int cy = y + insetTop; cy <= y + h - insetBottom; cy += stepY) {
            for (int cx = x + insetLeft; cx <= x + w - insetRight; cx += stepX) {
                currentSprite.draw(g, cx, cy);
            }
        }
        // Corners are drawn with only the screen as clip, since each corner sits exactly at an
        // inset position.
        g.setClip(0, 0, screenW, screenH);

        // corners
        currentSprite.setPartIndex(0);
        currentSprite.draw(g, x, y);
        currentSprite.setPartIndex(2);
        currentSprite.draw(g, x + w - insetRight, y);
        currentSprite.setPartIndex(6);
        currentSprite.draw(g, x, y + h - insetBottom);
        currentSprite.setPartIndex(8);
        currentSprite.draw(g, x + w - insetRight, y + h - insetBottom);

        // horizontal edges
        g.setClip(x + insetLeft, 0, w - insetLeft - insetRight, screenH);
        // The clip limits the top and bottom edge tiles to the span between the side insets, so a
        // tile that passes the right inset does not cover the corner.
        int bottomY = y + h - insetBottom;
        for (int cx = x + insetLeft; cx <= x + w - insetRight; cx += stepX) {
            currentSprite.setPartIndex(1);
            currentSprite.draw(g, cx, y);
            currentSprite.setPartIndex(7);
            currentSprite.draw(g, cx, bottomY);
        }
        // For the side edges, the clip is limited to the rows between the top and bottom insets.
        g.setClip(0, y + insetTop, screenW, h - insetTop - insetBottom);

        // vertical edges
        int rightX = x + w - insetRight;
        for (int cy = y + insetTop; cy <= y + h - insetBottom; cy += stepY) {
            currentSprite.setPartIndex(3);
            currentSprite.draw(g, x, cy);
            currentSprite.setPartIndex(5);
            currentSprite.draw(g, rightX, cy);
        }

        g.setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Returns two values read from the frame data of the currently selected part, starting four
     * entries past its command offset.
     */
    private static final int[] readOffsets(Animation sprite) {
        short[] data = sprite.getFrameData();
        int offset = sprite.getCommandOffset() + 4;
        return new int[]{data[offset], data[offset + 1]};
    }
}
