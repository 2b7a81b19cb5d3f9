/*
 * Tracks which hint texts have been shown and whether the tips prompt is still pending, all in
 * static state shared by every caller. Entries are pairs of ints in flagData: a flag (1 means show
 * even with tips off) and a marker (-1 means never show). getString hands out an entry's text at
 * most once and marks it shown. read and write save promptPending and the shown flags in the same
 * order, and reset sets everything back to its starting values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TipStore {
    /**
     * Two ints per entry: index 2i holds the flag and 2i+1 the marker.
     */
    private static final int[] flagData;
    /**
     * Same pair layout as flagData; getString reads element 2i+1 as the string id to load.
     */
    private static final int[] stringIds;
    /**
     * True at startup and after reset; cleared only by clearPrompt or by read.
     */
    private static boolean promptPending;
    public static boolean tipsOn;
    /**
     * One slot per flagData pair, allocated in the static block.
     */
    private static boolean[] shown;

    public static final boolean isPromptPending() {
        return TipStore.promptPending;
    }

    public static final void clearPrompt() {
        TipStore.promptPending = false;
    }

    public static final boolean areTipsOn() {
        return TipStore.tipsOn;
    }

    public static final void setTipsOn(final boolean value) {
        TipStore.tipsOn = value;
    }

    /**
     * Returns null when the entry was already shown, has marker -1, or is off (flag not 1 and
     * tips not on). A returned text marks the entry as shown. index must be below
     * shown.length.
     */
    public static final String getString(final int index) {
        // Example: index 3 reads flagData[6] = 0 and flagData[7] = 140 and stringIds[7] = 140, so
        // the text loads only when tips are on, and only once.
        final int flag = TipStore.flagData[index << 1];
        final int marker = TipStore.flagData[1 + (index << 1)];
        final int stringId = TipStore.stringIds[1 + (index << 1)];
        String text = null;
        if (!TipStore.shown[index] && marker != -1 && (TipStore.tipsOn || flag == 1)) {
            // The entry is marked shown after loading, so a second call for the same index returns
            // null.
            text = GameSystem.loadString(stringId);
            markShown(index);
        }
        return text;
    }

    private static final void markShown(final int index) {
        TipStore.shown[index] = true;
    }

    /**
     * Must mirror write: one prompt-pending boolean, then one boolean per entry. Changing the entry count
     * breaks saved data.
     */
    public static final void read(final DataInputStream stream) throws IOException {
        TipStore.promptPending = stream.readBoolean();
        int i = 0;
        while (i < TipStore.shown.length) {
            TipStore.shown[i] = stream.readBoolean();
            ++i;
        }
    }

    public static final void write(final DataOutputStream stream) throws IOException {
        stream.writeBoolean(TipStore.promptPending);
        int i = 0;
        while (i < TipStore.shown.length) {
            stream.writeBoolean(TipStore.shown[i]);
            ++i;
        }
    }

    /**
     * Shows every hint again and asks about tips again; tipsOn is left as it was.
     */
    public static final void reset() {
        TipStore.promptPending = true;
        int i = 0;
        while (i < TipStore.shown.length) {
            TipStore.shown[i] = false;
            ++i;
        }
    }

    static {
        flagData = new int[] {
            0, -1, 0, -1, 0, -1, 0, 140, 0, -1, 0, 141, 0, -1, 0, -1, 0, -1, 0, 217,
            0, -1, 0, 215, 0, -1, 0, -1, 0, -1, 0, 219, 0, -1, 0, -1, 0, -1, 0, -1,
            0, -1, 0, -1, 0, -1, 1, -1, 0, 214, 0, -1, 0, -1, 0, 152, 0, -1, 0, -1,
            0, 153, 0, -1, 0, -1, 0, 154, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1,
            0, -1, 0, -1, 0, 218, 0, -1, 0, -1, 0, -1, 0, 156, 0, -1, 0, -1,
            1, 158, 0, -1, 1, 164, 0, 165, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 213,
            0, 168, 0, -1, 0, 166, 0, -1, 0, 216, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1,
            0, -1, 0, -1, 0, -1, 0, -1, 1, 170, 0, -1, 1, 176, 0, -1, 0, 177, 0, -1,
            0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 178, 0, -1,
            0, -1, 0, -1, 0, -1, 0, 180, 0, -1, 0, -1, 0, -1, 1, 182, 0, -1, 0, -1,
            1, 136
        };
        stringIds = new int[] {
            0, -1, 0, -1, 0, -1, 0, 140, 0, -1, 0, 141, 0, -1, 0, -1, 0, -1, 0, 217,
            0, -1, 0, 215, 0, -1, 0, -1, 0, -1, 0, 219, 0, -1, 0, -1, 0, -1, 0, -1,
            0, -1, 0, -1, 0, -1, 1, -1, 0, 214, 0, -1, 0, -1, 0, 152, 0, -1, 0, -1,
            0, 153, 0, -1, 0, -1, 0, 154, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1,
            0, -1, 0, -1, 0, 218, 0, -1, 0, -1, 0, -1, 0, 156, 0, -1, 0, -1,
            1, 158, 0, -1, 1, 164, 0, 165, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 213,
            0, 168, 0, -1, 0, 166, 0, -1, 0, 216, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1,
            0, -1, 0, -1, 0, -1, 0, -1, 1, 170, 0, -1, 1, 176, 0, -1, 0, 177, 0, -1,
            0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 178, 0, -1,
            0, -1, 0, -1, 0, -1, 0, 180, 0, -1, 0, -1, 0, -1, 1, 182, 0, -1, 0, -1,
            1, 136
        };
        // Before any read, the prompt counts as pending, so a first run asks about tips.
        TipStore.promptPending = true;
        // The entry count is derived from flagData, and read and write use it, so adding pairs
        // changes the saved data layout.
        TipStore.shown = new boolean[TipStore.flagData.length >> 1];
    }
}
