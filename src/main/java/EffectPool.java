/*
 * Runs up to 30 timed effect instances, each playing one of up to 5 shared animations at a world
 * position. spawn fills the first free slot (resource -1 marks it free) and uses the animation's
 * total time as the slot's lifetime. advance adds elapsed time to every live slot and frees those
 * whose time has run out. render seeks each live animation to its slot's elapsed time and draws it
 * offset by the camera. acquire keeps one Animation per resource id, and reset releases those
 * animations and clears the slots.
 */
import javax.microedition.lcdui.Graphics;

public class EffectPool {

    private static final int MAX_ANIMATIONS = 5;
    private static final int MAX_INSTANCES = 30;

    // slot: [resourceId, elapsedTime, maxTime, posX, posY]
    private static int[][] slots;
    private static int[] ids;
    private static Animation[] animations;

    public static final void initSlots() {
        if (slots != null) {
            return;
        }
        // Each row follows the slot layout described above, and only index 0 is set, so every slot
        // starts free.
        slots = new int[MAX_INSTANCES][5];
        for (int i = 0; i < MAX_INSTANCES; i++) {
            slots[i][0] = -1;
        }
    }

    /**
     * Returns the cached animation for rid, or loads one into the first empty entry; once all 5
     * entries hold other ids it returns null.
     */
    public static final Animation acquire(int rid) {
        if (animations == null) {
            animations = new Animation[MAX_ANIMATIONS];
            ids = new int[MAX_ANIMATIONS];
        }
        for (int i = 0; i < MAX_ANIMATIONS; i++) {
            if (ids[i] == rid) {
                return animations[i];
            }
            if (animations[i] == null) {
                animations[i] = new Animation(IntMath.readData(rid, true), false);
                ids[i] = rid;
                return animations[i];
            }
        }
        return null;
    }

    public static final void advance(int dt) {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < MAX_INSTANCES; i++) {
            int[] slot = slots[i];
            if (slot[0] != -1) {
                slot[1] += dt;
                // A slot spawned with a total time of 500 is freed on the advance that brings its
                // elapsed time to 500 or more.
                if (slot[1] >= slot[2]) {
                    slot[0] = -1;
                }
            }
        }
    }

    public static final void render(Graphics g, int camX, int camY) {
        if (slots == null) {
            return;
        }
        Animation animation = null;
        // single bubble pass: moves empty slots and larger posY towards the end so nearer effects draw last
        for (int i = 0; i < 29; i++) {
            int[] slot = slots[i];
            int[] other = slots[i + 1];
            if (slot[4] > other[4] || slot[0] == -1) {
                slots[i] = other;
                slots[i + 1] = slot;
            }
        }
        for (int i = 0; i < MAX_INSTANCES; i++) {
            int[] slot = slots[i];
            int rid = slot[0];
            if (rid == -1) {
                continue;
            }
            // The animation for each live slot is looked up in the shared table that acquire
            // fills.
            for (int j = 0; j < MAX_ANIMATIONS; j++) {
                if (ids[j] == rid) {
                    animation = animations[j];
                    break;
                }
            }
            animation.seek(slot[1]);
            animation.drawAt(g, slot[3] - camX, slot[4] - camY);
        }
    }

    public static final void spawn(int rid, int x, int y) {
        initSlots();
        Animation animation = acquire(rid);
        for (int i = 0; i < MAX_INSTANCES; i++) {
            int[] slot = slots[i];
            if (slot[0] == -1) {
                slot[0] = rid;
                slot[1] = 0;
                slot[2] = animation.getTotalTime();
                slot[3] = x;
                slot[4] = y;
                return;
            }
        }
    }

    public static final void clearSlots() {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < MAX_INSTANCES; i++) {
            slots[i][0] = -1;
        }
    }

    public static final void reset() {
        clearSlots();
        if (animations == null) {
            return;
        }
        for (int i = 0; i < MAX_ANIMATIONS; i++) {
            if (animations[i] != null) {
                animations[i].release();
                animations[i] = null;
            }
            // ids go back to their initial 0 along with the emptied animation entries.
            ids[i] = 0;
        }
    }
}
