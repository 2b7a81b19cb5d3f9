/*
 * Wraps MIDP for the game: a full-screen canvas that paints the game through GameMidlet.instance
 * and draws a soft-key bar over it, a key queue filled on the event thread and drained by
 * beginFrame, texts parsed once from /texts.txt, resources read from /r/<id> with an image cache,
 * one-record RMS stores, app-property settings and one WAV player at a time. All state is static.
 * attach must run before any call that goes through midlet or system, which includes the screen
 * size, key mapping, flush and settings calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Platform layer over MIDP: canvas, key queue, soft keys, texts, resources, RMS, settings, sound. */
public class GameSystem {
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    /**
     * The soft-key labels are drawn in this font, and the bar height is its height plus 4 pixels.
     */
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * attach sets system and surface to the same canvas.
     */
    public static Surface system;
    public static Surface surface;
    // Nothing is loaded for it; loadImage(-1) gives null.
    public static int startScreen = -1;

    private static MIDlet midlet;
    /**
     * Set by setCurrentState; while true, paint skips the game but still draws the soft-key bar.
     */
    private static boolean paused;
    /**
     * Made once by createScene; getFrameData forwards frame times to it, and does nothing before
     * it exists.
     */
    private static Scene scene;
    private static Hashtable texts;
    /**
     * Command id to label, set by addCommand; label looks here before falling back to text 1000 +
     * id.
     */
    private static final Hashtable labels = new Hashtable();
    /**
     * Decoded PNG resources; releaseCache empties this map but never levelImages, which loadImage
     * checks first.
     */
    private static final Hashtable images = new Hashtable();
    private static final Hashtable levelImages = new Hashtable();
    // Command ids on the left (0, accept) and right (1) soft key, -1 = none.
    private static final int[] softKeys = {-1, -1};
    // Queued (key, type) pairs.
    private static final int[] queue = new int[64];
    /**
     * Counts ints, not events: each event takes two slots, so at most 32 events wait and post
     * drops any beyond that.
     */
    private static int queued;
    private static Player player;
    /**
     * Only 0 changes behaviour here: playSound then reads nothing, and setSoundState(0) stops the
     * player.
     */
    private static int soundState = 3;

    /** The game canvas; it also takes the frame time for the trial clock. */
    public static final class Surface extends Canvas {
        Surface() {
            setFullScreenMode(true);
        }

        /**
         * The bar is drawn after the game so it overlays the game's bottom rows; the clip is reset
         * first because the game's paint may leave a smaller one.
         */
        protected void paint(Graphics g) {
            if (!paused) {
                GameMidlet.instance.paint(g);
            }
            int left = softKeys[0];
            int right = softKeys[1];
            if (left != -1 || right != -1) {
                int w = getWidth();
                int h = getHeight();
                // For a font 12 pixels high the bar is 16 pixels, filled from y = h - 16 to the
                // bottom edge.
                int bar = getBarHeight();
                g.setClip(0, 0, w, h);
                g.setColor(0);
                g.fillRect(0, h - bar, w, bar);
                g.setColor(0xFFFFFF);
                g.setFont(FONT);
                if (left != -1) {
                    g.drawString(label(left), 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
                }
                if (right != -1) {
                    g.drawString(label(right), w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }

        /**
         * Soft keys never post their raw code: they post the command id shown on them with type 3,
         * and nothing if the slot is empty. Other keys post their code with type 0 (press).
         */
        protected void keyPressed(int key) {
            int slot = key == LEFT_SOFT ? 0 : key == RIGHT_SOFT ? 1 : -1;
            if (slot == -1) {
                post(key, 0);
            } else if (softKeys[slot] != -1) {
                post(softKeys[slot], 3);
            }
        }

        /**
         * Soft-key releases are dropped so that a command gives exactly one event; other releases
         * post type 1.
         */
        protected void keyReleased(int key) {
            if (key != LEFT_SOFT && key != RIGHT_SOFT) {
                post(key, 1);
            }
        }

        /**
         * Not a Canvas callback; it only forwards the frame time to the scene.
         */
        public void getFrameData(int ms) {
            if (scene != null) {
                scene.setLevel(ms);
            }
        }
    }

    public static final void attach(MIDlet m) {
        midlet = m;
        system = surface = new Surface();
    }

    public static final void setActive(boolean active) {
        // Nothing to switch: the canvas is made in attach and the trial scene keeps its own state.
    }

    public static final void initSystem() {
        texts();
    }

    public static final void setCurrentState(int state) {
        // 0 paused (no game paint), 1 resumed (show the canvas again), 2 frame ready.
        paused = state == 0;
        if (state == 1) {
            Display.getDisplay(midlet).setCurrent(system);
        }
    }

    public static final void flush() {
        // serviceRepaints blocks until the pending paint has run, so the frame is on screen when
        // flush returns.
        system.repaint();
        system.serviceRepaints();
    }

    /**
     * Hands queued events to the game, oldest first, until the queue is empty. The lock is
     * released before handleKey, so the event thread can post meanwhile, and anything posted
     * during handling is drained in this same call.
     */
    public static final void beginFrame() {
        while (true) {
            int key;
            int type;
            synchronized (queue) {
                if (queued == 0) {
                    return;
                }
                key = queue[0];
                type = queue[1];
                queued -= 2;
                // Shifts the remaining pairs to the front: with queued 6, after taking one pair
                // queued is 4 and slots 2..5 move to 0..3.
                System.arraycopy(queue, 2, queue, 0, queued);
            }
            GameMidlet.instance.handleKey(key, type);
        }
    }

    private static void post(int key, int type) {
        synchronized (queue) {
            if (queued < queue.length) {
                queue[queued++] = key;
                queue[queued++] = type;
            }
        }
    }

    /**
     * Drops pending keys and stops sound, but keeps the soft keys and all caches.
     */
    public static final void suspend() {
        flushEvents();
        stopSound();
    }

    public static final void releaseResources() {
        stopSound();
        releaseCache();
    }

    /**
     * Like releaseResources, but it also drops queued keys and clears both soft keys.
     */
    public static final void dispose() {
        releaseResources();
        flushInput();
    }

    public static final Surface getCanvas() {
        return system;
    }

    /**
     * Returns the same TrialMenu on every call after the first.
     */
    public static final Scene createScene() {
        if (scene == null) {
            scene = new TrialMenu();
        }
        return scene;
    }

    public static final int getScreenWidth() {
        return system.getWidth();
    }

    public static final int getWidth() {
        return getScreenWidth();
    }

    public static final int getScreenHeight() {
        return system.getHeight();
    }

    public static final int getHeight() {
        return getScreenHeight();
    }

    public static final int getViewHeight() {
        return getScreenHeight();
    }

    /**
     * For a 14-pixel font the bar is 18 pixels; the other bar and inset getters return this same
     * value.
     */
    public static final int getBarHeight() {
        return FONT.getHeight() + 4;
    }

    public static final int getBottomBarHeight() {
        return getBarHeight();
    }

    public static final int getBottomInset() {
        return getBarHeight();
    }

    /**
     * Digits 48..57, '*' (42) and '#' (35) pass unchanged. Other keys are mapped by game action to
     * the digit codes: UP to 50 ('2'), DOWN 56, LEFT 52, RIGHT 54, FIRE 53. A key with no game
     * action, or one getGameAction rejects, is returned as it came.
     */
    public static final int mapKey(int key) {
        if (key >= 48 && key <= 57 || key == 42 || key == 35) {
            return key;
        }
        int action = 0;
        try {
            action = system.getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.UP: return 50;
            case Canvas.DOWN: return 56;
            case Canvas.LEFT: return 52;
            case Canvas.RIGHT: return 54;
            case Canvas.FIRE: return 53;
        }
        return key;
    }

    public static final int getKeyCode(int key) {
        return mapKey(key);
    }

    public static final int keyToAction(int key) {
        return mapKey(key);
    }

    // Shows a command: p 4 or a back command takes the right soft key, any other the left one if
    // it is free, else the right one.
    public static final void setSoftKey(int cmd, int p) {
        // Negative ids and a command already on either key are ignored, so repeated calls do not
        // move it.
        if (cmd < 0 || softKeys[0] == cmd || softKeys[1] == cmd) {
            return;
        }
        // With both keys free, command 7 goes left; then command 5 (a back type) goes right. A
        // further command finds the left key taken and replaces whatever is on the right.
        softKeys[p == 4 || getCommandType(cmd) == 2 || softKeys[0] != -1 ? 1 : 0] = cmd;
    }

    public static final void setAction(int cmd, int p) {
        setSoftKey(cmd, p);
    }

    public static final void setKeyState(int cmd, int p) {
        setSoftKey(cmd, p);
    }

    public static final void clearSoftKeys() {
        softKeys[0] = softKeys[1] = -1;
    }

    public static final void clearKeys() {
        clearSoftKeys();
    }

    /** Drops queued key events; the soft keys stay. */
    public static final void flushEvents() {
        synchronized (queue) {
            queued = 0;
        }
    }

    public static final void resetInput() {
        flushEvents();
    }

    public static final void flushInput() {
        flushEvents();
        clearSoftKeys();
    }

    /** The soft key a command is on: 0 left (accept), 1 right, -1 not shown. */
    public static final int getSoftKeySlot(int cmd) {
        return cmd == softKeys[0] ? 0 : cmd == softKeys[1] ? 1 : -1;
    }

    /** 2 (Command.BACK) for the back commands 5 (back), 13 (page grid back), 14 (close). */
    public static final int getCommandType(int cmd) {
        return cmd == 5 || cmd == 13 || cmd == 14 ? 2 : 0;
    }

    /** Relabels a command with a text; p is not used. */
    public static final void addCommand(int cmd, int textId, String[] args, int p) {
        // With no text for textId, format returns null and any earlier label for cmd stays.
        String text = format(getText(textId), args);
        if (text != null) {
            labels.put(new Integer(cmd), text);
        }
    }

    private static String label(int cmd) {
        String text = (String) labels.get(new Integer(cmd));
        // Fallback chain: addCommand's label, then text 1000 + cmd, then the number itself, so
        // command 5 with neither shows "5".
        text = text != null ? text : getText(1000 + cmd);
        return text != null ? text : "" + cmd;
    }

    /**
     * Parses /texts.txt once into id-to-text pairs. If the file is missing or unreadable, no lines
     * are parsed and the map stays empty. A line is kept only if it has an '=' after its first
     * character and does not start with '#'. The id before the '=' is trimmed, and an id that is
     * not a number drops the line.
     */
    private static Hashtable texts() {
        if (texts == null) {
            texts = new Hashtable();
            String all = "";
            try {
                all = new String(read("/texts.txt"), "UTF-8");
            } catch (Exception e) {
            }
            for (int pos = 0, end; pos < all.length(); pos = end + 1) {
                end = all.indexOf('\n', pos);
                if (end < 0) {
                    end = all.length();
                }
                // Strips a trailing CR so CRLF files parse; the end > pos test keeps an empty line
                // from reading the character before it.
                String line = all.substring(pos, end > pos && all.charAt(end - 1) == '\r' ? end - 1 : end);
                int eq = line.indexOf('=');
                if (eq > 0 && line.charAt(0) != '#') {
                    try {
                        // Everything after the first '=' is kept untrimmed, so "12 = Hi" stores id
                        // 12 with the value " Hi".
                        texts.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return texts;
    }

    public static final String getText(int id) {
        return (String) texts().get(new Integer(id));
    }

    public static final String getString(int id) {
        return getText(id);
    }

    public static final String loadString(int id) {
        return getText(id);
    }

    /** Puts args[0] in place of the template's "{0}". */
    public static final String format(String template, String[] args) {
        if (template == null || args == null || args.length == 0) {
            return template;
        }
        int at = template.indexOf("{0}");
        return at < 0 ? template : template.substring(0, at) + args[0] + template.substring(at + 3);
    }

    public static final String formatText(String template, String[] args) {
        return format(template, args);
    }

    /**
     * Reads a classpath resource whole in 1 KB chunks; returns null if the resource is missing or
     * an IOException occurs.
     */
    private static byte[] read(String name) {
        try {
            InputStream in = GameSystem.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int count; (count = in.read(buf)) > 0; ) {
                out.write(buf, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Resources live at /r/<id>; id -1 returns null without reading anything.
     */
    public static final byte[] readResource(int id) {
        return id == -1 ? null : read("/r/" + id);
    }

    public static final byte[] loadLevel(int id) {
        return readResource(id);
    }

    /** A PNG resource, or an image registered by addLevelImage; cached until releaseCache. */
    public static final Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) levelImages.get(key);
        if (image == null) {
            image = (Image) images.get(key);
        }
        if (image == null) {
            byte[] bytes = readResource(id);
            if (bytes == null) {
                return null;
            }
            image = Image.createImage(bytes, 0, bytes.length);
            images.put(key, image);
        }
        return image;
    }

    public static final DataInputStream openResource(int id) {
        byte[] bytes = readResource(id);
        return bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /** Registers a record's image under its id for loadImage; kind and layer are not used. */
    public static final void addLevelImage(int kind, int id, Image image, int layer) {
        // A null image is ignored, so an earlier registration under the same id stays.
        if (image != null) {
            levelImages.put(new Integer(id), image);
        }
    }

    public static final void releaseCache() {
        images.clear();
    }

    // Record stores hold one record (id 1).
    public static final byte[] readData(String name) {
        RecordStore store = null;
        try {
            // With createIfNecessary false, a missing store throws, and the catch turns that into
            // null.
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early return of the record.
            close(store);
        }
    }

    public static final byte[] loadRecord(String name) {
        return readData(name);
    }

    /** Writes at once whatever the mode; null data deletes the store. */
    public static final void writeData(String name, byte[] data, int mode) {
        RecordStore store = null;
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    public static final void saveRecord(String name, byte[] data, int mode) {
        writeData(name, data, mode);
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // Settings are the MIDlet's app properties "Setting-<id>".
    public static final String getSetting(int id) {
        // For id 11 this reads the property "Setting-11"; getAppProperty gives null when it is not
        // set.
        return midlet.getAppProperty("Setting-" + id);
    }

    public static final String getFeature(int id) {
        return getSetting(id);
    }

    /** The value of feature 23, which is what enables the name in text 47. */
    public static final String getPlayerName() {
        return getSetting(23);
    }

    /**
     * Any earlier sound is stopped first. With sound off, or no resource for id, nothing plays.
     * loops goes to setLoopCount, where MIDP treats -1 as looping until stopped.
     */
    public static final void playSound(int id, int loops) {
        stopSound();
        byte[] bytes = soundState == 0 ? null : readResource(id);
        if (bytes == null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable t) {
            // Closes a player that was created but failed to start, so no half-built player stays
            // in the field.
            stopSound();
        }
    }

    public static final void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
            // The field is cleared even if close threw, so the next playSound starts from a clean
            // slot.
            player = null;
        }
    }

    public static final int getSoundState() {
        return soundState;
    }

    public static final void setSoundState(int state) {
        soundState = state;
        if (state == 0) {
            stopSound();
        }
    }
}
