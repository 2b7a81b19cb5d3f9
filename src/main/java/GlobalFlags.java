/**
 * Holds one static unlock flag set through setFlag; init does nothing.
 */
public class GlobalFlags {

    private static boolean cheatsUnlocked = false;

    public static void init() {
    }

    public static void setFlag(boolean unlocked) {
        cheatsUnlocked = unlocked;
    }
}
