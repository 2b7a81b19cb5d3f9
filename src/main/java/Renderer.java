import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A per-index cell renderer used by MenuList. Each index selects a row or layout.
 */
public interface Renderer {
    int indexAt(int index, int value);
    void attachAt(int index, int value, MenuList menu);
    boolean isLocked(int index);
    void setCellState(int index, int value);
    void paintRow(int index, Graphics g);
    void paintRowWith(int index, Graphics g, MenuList menu);
    void setCellColor(int index, int value, int color);
    String formatLabel(int index, int value, int extra);
    boolean canSelect(int index, int value);
    int rowHeight(int index);
    int cellWidth(int index);
    int rowCount(int index);
    void setEnabled(int index, boolean enabled);
    void moveCursor(int index, int value);
    void pressAt(int x, int y);
    void releaseAt(int x, int y);
    void dragTo(int x, int y);
    boolean isVisible(int index);
    void begin();
    void end();
    void attach(int index, MenuList menu, int id);
    boolean isHighlighted(int index);
    void attachGrid(int index, MenuList menu, int first, int second, int id);
    void attachText(int index, MenuList menu, String text, Animation icon, int id);
    void attachImageText(int index, MenuList menu, String text, Image image, int id);
    void attachRow(int index, MenuList menu, int value, int id);
    void attachCard(int index, MenuList menu, int first, int second, String text, Animation icon, Image[] images, int id);
    void attachDetailed(int index, MenuList menu, int value, String text, Animation icon, Image[] images, String[] texts, Animation badge, Image[] badgeImages, int id);
    void attachBorder(int index, MenuList menu, int value);
    void attachTo(int index, MenuList menu);
    void paintLayout(Graphics g, int index);
}
