/*
 * Keeps one Animation per entry of a fixed slot table, advanced by elapsed time, and paints the
 * backdrop as two stacked gradients. initSlots must run before updateSlots, which indexes the
 * array it creates.
 */
import javax.microedition.lcdui.Graphics;

public class Background
{
    private static final int[] emptySlots = new int[] {-1, -1, -1, -1};

    private static Animation[] slots;

    public static final void initSlots()
    {
        slots = new Animation[emptySlots.length];
        for (int i = 0; i < emptySlots.length; i++)
        {
            slots[i] = new Animation(IntMath.load(emptySlots[i], true), true);
        }
    }

    public static final void updateSlots(int deltaTime)
    {
        for (int i = 0; i < slots.length; i++)
        {
            slots[i].advance(deltaTime);
        }
    }

    public static final void paintBackground(Graphics g)
    {
        // Draw two gradients, one for each half of the screen
        int screenWidth = GameSystem.getScreenWidth();
        int screenHeight = GameSystem.getScreenHeight();

        // The lower gradient starts where the upper one ends.
        int halfHeight = screenHeight >> 1;

        MenuList.fillGradient(g, 0, 0, screenWidth, halfHeight, 0x44E3FF, 0xFFFFFF, 5);
        MenuList.fillGradient(g, 0, halfHeight, screenWidth, halfHeight, 0x87ED73, 0x52993E, 5);
    }
}
