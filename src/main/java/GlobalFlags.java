public class GlobalFlags {

    private static boolean flag = false;

    public static void init() {
    }

    public static void setFlag(boolean b) {
        // The flag is stored here but never read.
        flag = b;
    }
}
