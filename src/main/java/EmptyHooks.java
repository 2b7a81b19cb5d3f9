/**
 * Entry points for start, per-tick state and reset, each with an empty body, so calls change
 * nothing; alongside them sit a tick counter, two five-colour tables and three five-point
 * coordinate tables.
 */
public class EmptyHooks
{
    private static int tick = 0;

    private static final int[] palette1 = {
        0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF
    };

    private static final int[] palette2 = {
        0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF
    };

    private static final int[][] pathA = {{0xFF, 0x80}, {0x80, 0x17C}, {0xFF, 0xBF}, {0x00, 0xBF}, {0x00, 0x80}};
    private static final int[][] pathB = {{0x54, 0x80}, {0x80, 0xB4}, {0x54, 0x9C}, {0xAA, 0x9C}, {0xAA, 0x80}};
    private static final int[][] pathC = {{0x19, 0x80}, {0x7F, 0x80}, {0x19, 0x80}, {0xE6, 0x80}, {0xE6, 0x80}};

    public static final void onStart()
    {
    }

    public static final void onTick(int state)
    {
    }

    public static final void reset()
    {
    }
}
