import javax.microedition.lcdui.Graphics;

/**
 * Hooks whose start, paint and clear methods do nothing; the public enabled flag is the only
 * state.
 */
public class NullHooks {
    public static boolean enabled = true;

    public static final void onStart(int level) {
    }

    public static final void onPaint(Graphics g) {
    }

    public static final void clear() {
    }
}
