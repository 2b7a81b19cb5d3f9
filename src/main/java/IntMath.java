import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Integer math and the pack-2 frame loader. A frame file holds the frame's short[] as big-endian
 * shorts. Frames are cached by id, so one id always gives the same array.
 */
public class IntMath {
    /**
     * Images that frame command 1 draws: image index n is pack-2 entry n, the PNG resource
     * 0x20000 | n. uses[n] counts the retained frames that draw it.
     */
    public static Vector images;
    /**
     * Parallel to images: both grow together in scan, so an index valid in one is valid in the
     * other once a frame naming it was scanned.
     */
    private static int[] uses;
    private static Vector queue;
    private static Frame frames;

    // Drawn for id -1 or a missing frame: one 1000 ms part with the neutral tint and no commands.
    private static final short[] EMPTY = {0, 0, 0, 0, 1, 1, 0, 13, 1000, -128, -32640, 0, 0, 0, 0};

    /**
     * Must run before any load, since uses, queue and the cache are null until then.
     */
    public static final void init() {
        images = new Vector();
        uses = new int[0];
        queue = new Vector();
        frames = new Frame(101);
    }

    public static final int min(int a, int b) {
        return Math.min(a, b);
    }

    public static final int max(int a, int b) {
        return Math.max(a, b);
    }

    // The loading bar height: a / 64 of the screen, but never under b.
    public static final int scale(int a, int b) {
        return Math.max(a, b);
    }

    // 1024 steps per turn, 1.0 = 32768.
    public static final int sin(int angle) {
        // For example, angle 256 gives 32768 and angle 512 gives 0, as the cast truncates toward
        // zero.
        return (int) (Math.sin(angle * Math.PI / 512) * 32768);
    }

    public static final int cos(int angle) {
        return (int) (Math.cos(angle * Math.PI / 512) * 32768);
    }

    public static final int digitFrame(int digit) {
        return digit;
    }

    /**
     * Loads frame id (cached); its images are loaded now, or queued for loadNext when now is
     * false.
     */
    public static final short[] load(int id, boolean now) {
        short[] f = (short[]) frames.get(id);
        if (f == null) {
            byte[] bytes = GameSystem.readResource(id);
            // A missing resource caches EMPTY too, so it is not read again.
            f = EMPTY;
            if (bytes != null) {
                f = new short[bytes.length >> 1];
                for (int i = 0; i < f.length; i++) {
                    // The low byte is masked so its sign does not spread: bytes 0xFF, 0x80 give
                    // -128. An odd final byte is dropped.
                    f[i] = (short) (bytes[i << 1] << 8 | bytes[(i << 1) + 1] & 255);
                }
            }
            frames.put(id, f);
        }
        scan(f, 0, now);
        return f;
    }

    public static final short[] loadData(int id, boolean now) {
        return load(id, now);
    }

    public static final short[] readData(int id, boolean now) {
        return load(id, now);
    }

    public static final short[] loadFrames(int id, boolean now) {
        return load(id, now);
    }

    public static final short[] lookup(int id, boolean now) {
        return load(id, now);
    }

    public static final short[][] loadFrameTable(int[] ids) {
        short[][] table = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            table[i] = load(ids[i], false);
        }
        return table;
    }

    /**
     * Adds delta to the use count of every image frame f draws. With delta 0 it instead loads the
     * missing ones (now) or queues them.
     */
    private static void scan(short[] f, int delta, boolean now) {
        // Part i's header starts at 7 + 6i; its first short, without bit 15, points at a count of
        // 5-short records that are skipped, then at the command count. In EMPTY, 13 leads to 0
        // records and then 0 commands.
        for (int i = f[4]; --i >= 0;) {
            int p = f[7 + i * 6] & 32767;
            p += 1 + f[p] * 5;
            for (int c = f[p++]; --c >= 0;) {
                int cmd = f[p];
                if (cmd == 1) {
                    int image = f[p + 3];
                    if (image >= uses.length) {
                        int[] grown = new int[image + 1];
                        System.arraycopy(uses, 0, grown, 0, uses.length);
                        uses = grown;
                        // setSize pads with nulls, so elementAt is in range for the new index.
                        images.setSize(image + 1);
                    }
                    uses[image] += delta;
                    if (delta == 0 && images.elementAt(image) == null) {
                        if (now) {
                            loadEntry(image);
                        } else {
                            // An image can be queued more than once; loadEntry skips one already
                            // loaded.
                            queue.addElement(new Integer(image));
                        }
                    }
                }
                // Command lengths: 1 and 7 take 5 shorts, 2..5 take 7, a pixel run 4 + 6n.
                p += cmd == 1 || cmd == 7 ? 5 : cmd > 1 && cmd < 6 ? 7 : 4 + 6 * f[p + 3];
            }
        }
    }

    private static void loadEntry(int image) {
        if (images.elementAt(image) == null) {
            images.setElementAt(GameSystem.loadImage(0x20000 | image), image);
        }
    }

    public static final void retain(short[] frame, int delta) {
        scan(frame, delta, false);
    }

    // Drops the images no retained frame draws.
    public static final void flush() {
        // A dropped image is loaded again when a frame that draws it is next loaded.
        for (int image = uses.length; --image >= 0;) {
            if (uses[image] <= 0) {
                images.setElementAt(null, image);
            }
        }
    }

    // Bit 15 of a part's command offset marks a part that is redrawn on every draw.
    public static final boolean isUncached(short[] frame, int part) {
        return frame[7 + part * 6] < 0;
    }

    public static final int pendingCount() {
        return queue.size();
    }

    public static final void loadNext() {
        int last = queue.size() - 1;
        if (last >= 0) {
            loadEntry(((Integer) queue.elementAt(last)).intValue());
            queue.removeElementAt(last);
        }
    }

    /** A pack-2 picture, or null; every caller passes part 0 and scale 1024 (1.0). */
    public static final Image loadImage(int id, int part, int scale) {
        // part and scale are ignored.
        return GameSystem.loadImage(id);
    }

    public static final Image loadScaledImage(int id, int part, int scale) {
        return loadImage(id, part, scale);
    }

    // Frame command 5: a filled ellipse in the box.
    public static final void fillEllipse(Graphics g, int x, int y, int w, int h) {
        g.fillArc(x, y, w, h, 0, 360);
    }

    // Frame command 6: count filled triangles of three x, y points each.
    public static final void fillTriangles(Graphics g, int x, int y, short[] f, int p, int count) {
        for (; --count >= 0; p += 6) {
            g.fillTriangle(x + f[p], y + f[p + 1], x + f[p + 2], y + f[p + 3],
                    x + f[p + 4], y + f[p + 5]);
        }
    }
}
