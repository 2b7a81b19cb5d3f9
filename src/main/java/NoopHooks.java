/*
 * Empty show, hide and paint hooks that do nothing when called.
 */
import javax.microedition.lcdui.Graphics;

public class NoopHooks {
    public static void onShow() {
    }

    public static void onHide() {
    }

    public static void paint(Graphics g) {
    }
}
