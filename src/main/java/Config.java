import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The 20 goals and the screen that lists them (Board cell 32). Goal i counts its events and is
 * reached at TARGETS[i]; an event that fires a run of ids feeds tiers with rising targets.
 */
public class Config {
    // 0-2 pickups, 3 Tutorial and 4-7 worlds 1-4 cleared, 8-10 power-ups, 11-13 holes in one, 14-15 falls,
    // 16-17 coins, 18 top rating, 19 bonus level rating.
    private static final byte[] TARGETS = {
        1, 5, 20, 1, 1, 1, 1, 1, 1, 10, 50, 1, 5, 20, 1, 20, 10, 100, 1, 1
    };
    /**
     * One byte per goal, indexed like TARGETS. trigger never lets a count pass its target, and the
     * largest target is 100, so a count always fits below the byte limit of 127.
     */
    private static byte[] counts = new byte[20];
    private static MenuList menu;

    /**
     * enterState builds the whole list in one call and ignores step, so one step is enough.
     */
    public static final int getLoadSteps() {
        return 1;
    }

    /**
     * Builds the list: the title text 260, then goal i as text 240 + i, wrapped in template 261
     * once reached. Back (command 5) leaves.
     */
    public static final void enterState(int step, BitmapFont font) {
        menu = new MenuList();
        // 20 items, one per goal. Item i carries action i.
        menu.init(0, 20, 2);
        menu.setTitle(GameSystem.getText(260), null, 1);
        for (int i = 0; i < 20; i++) {
            String text = GameSystem.getText(240 + i);
            // Counts are capped by trigger, so a reached goal's count equals its target.
            if (counts[i] >= TARGETS[i]) {
                text = GameSystem.format(GameSystem.getText(261), new String[] {text});
            }
            menu.addItem(i, 0, text, null, i);
        }
        menu.setSoftKey(5, 1);
        menu.setStyle(2);
        menu.setLocation(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight()
                - GameSystem.getBottomBarHeight());
    }

    // The screen is now current.
    public static final void enter() {
        menu.reset();
    }

    // -1 stays; -2 follows the cell's link once back is pressed.
    public static final int update(int dt) {
        int[] r = menu.update(dt);
        // A null result stays on the screen, and so does any result whose first element is not 0.
        return r != null && r[0] == 0 ? -2 : -1;
    }

    public static final void paint(Graphics g) {
        Background.paintBackground(g);
        menu.paint(g);
    }

    public static final void onEvent(int key, int type) {
        menu.handleKey(key, type);
    }

    public static final void release() {
        menu = null;
    }

    public static final void save(DataOutputStream out) throws IOException {
        // Exactly 20 bytes with no length prefix. load depends on this fixed size to find where
        // the next store's data begins.
        out.write(counts);
    }

    public static final void load(DataInputStream in) throws IOException {
        // Fills the existing array in place. A record shorter than 20 bytes makes readFully throw
        // EOFException.
        in.readFully(counts);
    }

    public static final void reset() {
        // A fresh zeroed array, so every goal shows as not reached.
        counts = new byte[20];
    }

    // Counts one event for goal id; counting stops at the target.
    public static final void trigger(int id) {
        // id must be 0..19, or this throws ArrayIndexOutOfBoundsException. Tiers fed by one event
        // stop one by one. For example, goals 16 and 17 share an event: after 10 events goal 16
        // stays at 10 while goal 17 keeps counting to 100.
        if (counts[id] < TARGETS[id]) {
            counts[id]++;
        }
    }

    public static final void fireEvent(int id) {
        trigger(id);
    }

    public static final boolean isDone() {
        for (int i = 0; i < 20; i++) {
            if (counts[i] < TARGETS[i]) {
                return false;
            }
        }
        return true;
    }

    // All goals reached unlock power-up 0's alternative form.
    public static final boolean isAltEdition() {
        return isDone();
    }

    // Cheat: reaches every goal.
    public static final void reachAll() {
        // Afterwards every count equals its target, so isDone and isAltEdition return true.
        System.arraycopy(TARGETS, 0, counts, 0, 20);
    }
}
