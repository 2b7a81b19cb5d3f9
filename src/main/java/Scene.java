/*
 * Contract for a scene: painting, pointer and key input, a title, level and block checks, a state
 * value and release.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
    void paint(Graphics g);
    void pointerPressed(int x, int y);
    int keyResult(int keyCode);
    String getTitle();
    boolean isBlocked(int value);
    void setLevel(int level);
    void release();
    int getState();
}
