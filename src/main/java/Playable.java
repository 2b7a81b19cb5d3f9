import javax.microedition.lcdui.Graphics;

/**
 * An updatable, positionable element with visibility, timing and layout controls, rendered each
 * frame.
 */
public interface Playable
{
    void setTarget(Listener callback);

    int getState();

    void update();

    boolean isActive();

    void setSpeed(int count);

    int getLength();

    boolean isVisible();

    int getWidth();

    void setDelay(int delay);

    void setItem(int width, boolean center, int index);

    void resetState();

    int getHeight();

    void show();

    void hide();

    int getDirection();

    int getCount();

    void layout(int width, int gap, int indent);

    void setPosition(int x, int y);

    void render(Graphics g);

    int lookup(int id);

    void fillRange(int field_id, int value, int length);

    void setEnabled(boolean loop);

}
