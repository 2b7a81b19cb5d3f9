/**
 * Formats the pending string into the title template when mode is 1, or into the body template for
 * any other nonzero mode; mode 0 or a null pending string yields null.
 */
public class Hint {
    private static String titleText, bodyText, pending;
    private static int mode;

    public static final void tick() {
    }

    public static final void reset() {
        pending = "";
        mode = 0;
    }

    public static final String buildHint() {
        if (mode == 0 || pending == null) {
            return null;
        }
        String template = (mode == 1) ? titleText : bodyText;
        return GameSystem.format(template, new String[]{pending});
    }
}
