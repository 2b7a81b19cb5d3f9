/*
 * Paints a HUD made of a top bar from panelSprite, the Progress display, and a bottom ledge from
 * ledgeSprite. Both bars show their value in 1/1024ths of full width by clipping the fill part.
 * load must run before paint, since it loads the sprites and reads the bar and tick ranges from
 * the frame data. unload drops the sprites and releases Progress.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusBar {
    private static Image barImage, frameImage;
    private static Animation panelSprite;
    private static int barOffset, barWidth;
    /**
     * Start offsets from the bar's center and spans of the three tick ranges, read from parts 1 to
     * 3.
     */
    private static int tick1Start, tick1Span, tick2Start, tick2Span,
            tick3Start, tick3Span;
    private static Animation ledgeSprite, footerSprite;

    /**
     * Each range gets tickCount - 1 marks, so a value of 0 or 1 draws none.
     */
    private static int tickCount;

    static {
        barImage = null;
        frameImage = null;
    }

    public static final void load() {
        AssetManager am = AssetManager.getInstance();
        panelSprite = am.getResource(131166);
        am.getResource(-1);

        panelSprite.setPartIndex(0);
        // Part 0's x bound becomes the fill's offset from center, and its width becomes the full
        // fill width.
        int[] r = frameBounds(panelSprite);
        barOffset = r[0];
        barWidth = r[2];

        panelSprite.setPartIndex(1);
        r = frameBounds(panelSprite);
        tick1Start = r[0];
        tick1Span = r[2];

        panelSprite.setPartIndex(2);
        r = frameBounds(panelSprite);
        tick2Start = r[0];
        tick2Span = r[2];

        panelSprite.setPartIndex(3);
        r = frameBounds(panelSprite);
        tick3Start = r[0];
        tick3Span = r[2];

        ledgeSprite = am.getResource(131167);

        Progress.init();

        footerSprite = am.getResource(131168);
    }

    /**
     * When the command word is 0, returns the whole sprite as (0, 0, width, height); otherwise
     * returns the four values two to five entries past the command offset.
     */
    private static final int[] frameBounds(Animation a) {
        short[] data = a.getFrameData();
        int o = a.getCommandOffset();
        if (data[o] == 0) {
            return new int[]{0, 0, a.getWidth(), a.getHeight()};
        }
        return new int[]{data[o + 2], data[o + 3], data[o + 4], data[o + 5]};
    }

    public static final void unload() {
        panelSprite = null;
        ledgeSprite = null;
        footerSprite = null;
        Progress.release();
    }

    public static final void update(int elapsed) {
        Progress.update(elapsed);
    }

    public static final void paint(Graphics g, int barLevel, int barStyle, int footerLevel) {
        // In the tutorial, the bar appears only after level 1 and Progress only after level 0; the
        // footer is always painted, and the clip is reset to the full screen afterward.
        if (!GameState.isTutorial() || GameState.getLevel() > 1) {
            paintBar(g, barLevel, barStyle);
        }
        if (!GameState.isTutorial() || GameState.getLevel() != 0) {
            Progress.paint(g);
        }
        paintFooter(g, footerLevel);
        g.setClip(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
    }

    private static final void paintBar(Graphics g, int v, int style) {
        // -9999 hides the bar.
        if (v == -9999) {
            return;
        }
        int w = GameSystem.getScreenWidth();
        int h = GameSystem.getScreenHeight();
        int cx = w >> 1, y = h >> 6;
        g.setClip(0, 0, w, h);
        panelSprite.setPartIndex(0);
        panelSprite.draw(g, cx, y);
        // The fill width is barWidth * v >> 10; with barWidth 100 and v 512, fw is 50.
        int fx = cx + barOffset, fw = barWidth * v >> 10;
        g.setClip(fx, 0, fw, h);
        // The style selects which fill part is drawn inside the clip.
        panelSprite.setPartIndex(style);
        panelSprite.draw(g, cx, y);
        g.setClip(0, 0, w, h);
        panelSprite.setPartIndex(5);
        panelSprite.draw(g, cx, y);
        // Style 4 draws no tick marks.
        if (style != 4) {
            panelSprite.setPartIndex(6);
            int start = cx + tick1Start;
            for (int i = 1; i < tickCount; i++) {
                // Mark i sits at i / tickCount of the span, multiplied before dividing; with a
                // span of 60 and tickCount 4, marks fall at 15, 30 and 45.
                panelSprite.draw(g, start + tick1Span * i / tickCount, y);
            }
            start = cx + tick2Start;
            for (int i = 1; i < tickCount; i++) {
                panelSprite.draw(g, start + tick2Span * i / tickCount, y);
            }
            start = cx + tick3Start;
            for (int i = 1; i < tickCount; i++) {
                panelSprite.draw(g, start + tick3Span * i / tickCount, y);
            }
        }
        panelSprite.setPartIndex(7);
        // Part 7 is drawn at the fill's right edge, and part 7 + style is drawn last over the bar.
        panelSprite.draw(g, fx + fw, y);
        panelSprite.setPartIndex(7 + style);
        panelSprite.draw(g, cx, y);
    }

    /**
     * Returns 0 before load; otherwise the bar's top margin (screen height / 64) plus the sprite
     * height, for example 5 + height on a 320-pixel screen.
     */
    public static final int getTopOffset() {
        if (panelSprite == null) {
            return 0;
        }
        return (GameSystem.getScreenHeight() >> 6) + panelSprite.getHeight();
    }

    private static final void paintFooter(Graphics g, int v) {
        if (v == -9999) {
            return;
        }
        int w = GameSystem.getScreenWidth();
        int h = GameSystem.getScreenHeight();
        int cx = w >> 1, y = h >> 5;
        int fw = ledgeSprite.getWidth();
        int originX = ledgeSprite.getOriginX();
        // The ledge sits height / 32 above the bottom; on a 320-pixel screen that is y = 310.
        int px = cx, py = h - y;
        ledgeSprite.setPartIndex(0);
        ledgeSprite.draw(g, px, py);
        // The fill clip starts at the sprite's left edge (center minus origin) and covers v / 1024
        // of its width.
        g.setClip(cx - originX, 0, fw * v >> 10, h);
        ledgeSprite.setPartIndex(1);
        ledgeSprite.draw(g, px, py);
        g.setClip(0, 0, w, h);
        ledgeSprite.setPartIndex(2);
        ledgeSprite.draw(g, px, py);
    }

    public static final void setTicks(int t) {
        tickCount = t;
    }
}
