import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of up to 30 effect instances that share at most 5 loaded Animations, one per resource
 * id. A slot whose first entry is -1 is free.
 */
public class EffectPool {

    private static final int MAX_PLAYERS = 5;
    private static final int MAX_INSTANCES = 30;

    // slot: [resourceId, elapsedTime, maxTime, posX, posY]
    private static int[][] slots;
    private static int[] ids;
    private static Animation[] objects;

    public static final void initSlots() {
        if (slots != null) {
            return;
        }
        // Created once; later calls keep live effects. Only column 0 is set here, and spawn fills
        // the rest before a slot is used.
        slots = new int[MAX_INSTANCES][5];
        for (int i = 0; i < MAX_INSTANCES; i++) {
            slots[i][0] = -1;
        }
    }

    /**
     * Returns the shared Animation for rid, loading it into the first empty entry on a miss.
     * Returns null once all 5 entries hold other ids.
     */
    public static final Animation acquire(int rid) {
        if (objects == null) {
            objects = new Animation[MAX_PLAYERS];
            ids = new int[MAX_PLAYERS];
        }
        for (int i = 0; i < 5; i++) {
            if (ids[i] == rid) {
                return objects[i];
            }
            if (objects[i] == null) {
                objects[i] = new Animation(IntMath.readData(rid, true), false);
                ids[i] = rid;
                return objects[i];
            }
        }
        return null;
    }

    /**
     * Adds dt to each live effect's elapsed time and frees the slot once it reaches the total
     * time. For example, with a total of 500 and dt 40, the slot frees on the 13th call (520).
     */
    public static final void advance(int dt) {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < MAX_INSTANCES; i++) {
            int[] s = slots[i];
            if (s[0] != -1) {
                s[1] += dt;
                if (s[1] >= s[2]) {
                    s[0] = -1;
                }
            }
        }
    }

    public static final void render(Graphics g, int camX, int camY) {
        if (slots == null) {
            return;
        }
        Animation lb = null;
        // single bubble pass: moves empty slots and larger posY towards the end so nearer effects draw last
        for (int i = 0; i < 29; i++) {
            int[] s = slots[i];
            int[] other = slots[i + 1];
            if (s[4] > other[4] || s[0] == -1) {
                slots[i] = other;
                slots[i + 1] = s;
            }
        }
        // Each live slot draws the shared Animation, seeked to that slot's own elapsed time, at
        // its position relative to the camera.
        for (int i = 0; i < MAX_INSTANCES; i++) {
            int[] s = slots[i];
            int rid = s[0];
            if (rid == -1) {
                continue;
            }
            for (int j = 0; j < 5; j++) {
                if (ids[j] == rid) {
                    lb = objects[j];
                    break;
                }
            }
            lb.seek(s[1]);
            lb.drawAt(g, s[3] - camX, s[4] - camY);
        }
    }

    /**
     * Takes the first free slot. When all 30 are live, the effect is dropped without notice. The
     * lifetime is the Animation's full length.
     */
    public static final void spawn(int rid, int x, int y) {
        initSlots();
        Animation lb = acquire(rid);
        for (int i = 0; i < MAX_INSTANCES; i++) {
            int[] s = slots[i];
            if (s[0] == -1) {
                s[0] = rid;
                s[1] = 0;
                s[2] = lb.getTotalTime();
                s[3] = x;
                s[4] = y;
                return;
            }
        }
    }

    /**
     * Frees every slot but keeps the loaded Animations for reuse.
     */
    public static final void clearSlots() {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < MAX_INSTANCES; i++) {
            slots[i][0] = -1;
        }
    }

    /**
     * Also releases the Animations and zeroes their ids, so the next acquire loads them again.
     */
    public static final void reset() {
        clearSlots();
        if (objects == null) {
            return;
        }
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (objects[i] != null) {
                objects[i].release();
                objects[i] = null;
            }
            ids[i] = 0;
        }
    }
}
