import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable element laid out from frames, labels and items, then painted at a position.
 */
public interface Widget
{
    void setFrame(int index, int axis, int value);

    void setOffset(int x, int y);

    void reset();

    void setSize(int w, int h);

    void addLabel(String text, Image icon, int flags);

    void addItem(int width, int height, String text, Image[] images, int flags);

    void paintAt(Graphics g, int x, int y);

    int[] getFrameData(int frameIndex);

    void moveTo(int x, int y);
}
