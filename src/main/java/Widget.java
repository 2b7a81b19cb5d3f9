/*
 * Contract for a widget that is configured by init and layout, given a title, items and soft keys,
 * then updated, fed keys and painted at a point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Widget
{
    void init(int menuMode, int count, int flags);

    void layout(int width, int height);

    void reset();

    void setSoftKey(int key, int index);

    void setTitle(String text, Image image, int position);

    void addItem(int itemNumber, int type, String label, Image[] images, int action);

    void paintAt(Graphics g, int x, int y);

    int[] update(int delta);

    void handleKey(int key, int type);
}
