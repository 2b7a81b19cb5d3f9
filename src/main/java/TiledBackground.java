/*
 * Tiles one background animation over the screen, shifted by an offset; setBackground ignores -1,
 * and releaseBackground can drop the reference with or without freeing it.
 */
import javax.microedition.lcdui.Graphics;

public class TiledBackground {
    private static Animation background;

    public static final void setBackground(int fileId) {
        if (fileId == -1) {
            return;
        }
        background = new Animation(IntMath.loadData(fileId, true));
    }

    public static final void releaseBackground(boolean free) {
        if (background != null) {
            if (free) {
                background.release();
            }
            background = null;
        }
    }

    public static final void paintTiled(Graphics g, int ox, int oy) {
        if (background == null) {
            return;
        }
        int w = GameSystem.getScreenWidth();
        int h = GameSystem.getScreenHeight();
        int tw = background.getWidth();
        int th = background.getHeight();
        int ax = background.getOriginX();
        int ay = background.getOriginY();
        // The offset wraps so the first tile starts at or left of the screen edge; with a tile
        // width of 32, ox 40 gives 8 and then -24, while -40 gives -8, since Java's % keeps the
        // sign.
        int x = ox % tw;
        int y = oy % th;
        if (x > 0) {
            x -= tw;
        }
        if (y > 0) {
            y -= th;
        }
        for (int cy = y; cy < h; cy += th) {
            for (int cx = x; cx < w; cx += tw) {
                // Adding the origin places each tile's top-left corner on the grid.
                background.draw(g, cx + ax, cy + ay);
            }
        }
    }
}
