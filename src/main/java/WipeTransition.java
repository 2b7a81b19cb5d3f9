/*
 * Runs a wipe in which phase 0 is idle, 1 is running and 2 is done. Direction 1 closes toward
 * black: when time runs out, the first advance sets finished and the next one ends the phase, so
 * one fully black frame is held in between. paint scales a centered window by elapsed / duration,
 * draws the optional overlay in it, and fills the screen around the window with near-black.
 */
import javax.microedition.lcdui.Graphics;

public class WipeTransition {
    private static int phase, finished, direction, duration;
    private static Animation overlay;
    private static int elapsed;

    public static final void start(int dir, int length, Animation anim) {
        direction = dir;
        overlay = anim;
        duration = length;
        phase = 1;
        elapsed = 0;
        finished = 0;
    }

    public static final int advance(int dt) {
        if (phase == 1) {
            elapsed += dt;
            if (finished == 1) {
                phase = 2;
            } else if (elapsed >= duration) {
                elapsed = duration;
                if (direction == 1) {
                    finished = 1;
                } else {
                    phase = 2;
                }
            }
        }
        return phase;
    }

    public static final void paint(Graphics g) {
        if (phase == 0) {
            return;
        }
        int w = GameSystem.getScreenWidth(), h = GameSystem.getScreenHeight();
        g.setColor(0x010101);
        if (finished == 1) {
            g.fillRect(0, 0, w, h);
            return;
        }
        // Progress in 1/1024ths, reversed for direction 1; elapsed 250 of 1000 gives 256, and 768
        // when closing.
        int frac = (elapsed << 10) / duration;
        if (direction == 1) {
            frac = 1024 - frac;
        }
        if (overlay != null) {
            // With an overlay, the window grows to three times the overlay's size; a 100-wide
            // overlay at full progress gives a 300-wide window.
            frac *= 3;
        }
        int cx = w >> 1, cy = h >> 1;
        int bw = w, bh = h;
        if (overlay != null) {
            bw = overlay.getWidth();
            bh = overlay.getHeight();
        }
        int sw = bw * frac >> 10, sh = bh * frac >> 10;
        // The window is centered on the screen.
        int x = cx - (sw >> 1), y = cy - (sh >> 1);
        if (overlay != null) {
            overlay.draw(g, x, y, 0xFF808080, 0, frac << 10 >> 10);
        }
        // Four bands cover above, below, left and right of the window; the corners are filled
        // twice, and a band is skipped when the window reaches that screen edge.
        if (y > 0) {
            g.fillRect(0, 0, w, y);
        }
        if (y + sh < h) {
            g.fillRect(0, y + sh, w, h - y - sh);
        }
        if (x > 0) {
            g.fillRect(0, 0, x, h);
        }
        if (x + sw < w) {
            g.fillRect(x + sw, 0, w - x - sw, h);
        }
    }
}
