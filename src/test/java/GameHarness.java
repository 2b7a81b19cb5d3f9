import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs DCEvolution in MicroEmulator's headless mode inside this JVM.
 * Each start() loads the game classes in a new MIDletClassLoader, so the game's statics start
 * clean. Game classes named directly in a test are other copies: read game state with get().
 * Record stores live in memory in this object: they are kept across stop()/start() and are empty
 * in a new GameHarness.
 */
public class GameHarness {
    /** MIDP key codes of MicroEmulator's devices. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The trial settings that the build writes into the JAD (pom.xml, trial.*). */
    public static final Map<String, String> SHIPPED = new java.util.HashMap<String, String>();

    static {
        SHIPPED.put("Setting-10", "http://localhost:8080/buy");
        SHIPPED.put("Setting-11", "300");
        SHIPPED.put("Setting-12", "10");
    }

    public final RecordStoreManager stores = new MemoryRecordStoreManager();
    public MIDlet midlet;
    /** Last URL the game passed to platformRequest. */
    public volatile String url;

    /** Starts the game; props become its app properties (e.g. "Setting-11" -> "60"), may be null. */
    public void start(Map<String, String> props) throws Exception {
        // Must be set before AWT initialises to take effect.
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        // The JAD holds only the name plus props, one "key: value" line each; null props give the
        // name alone.
        StringBuilder text = new StringBuilder("MIDlet-Name: DCEvolution\n");
        if (props != null) {
            for (Map.Entry<String, String> e : props.entrySet()) {
                text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
        }
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        // Takes the EmulatorContext that a new Headless builds, read from its private field.
        Field f = Headless.class.getDeclaredField("context");
        f.setAccessible(true);
        Common emulator = new Common((EmulatorContext) f.get(new Headless())) {
            public boolean platformRequest(String u) {
                url = u;
                // In MIDP, false means the MIDlet need not exit before the request is served, so
                // the game keeps running.
                return false;
            }
        };
        // initParams removes what it reads, so the list must be mutable.
        List<String> args = new ArrayList<String>(Arrays.asList("--quiet",
                "--resizableDevice", "240", "320", "DCEvolution", "--propertiesjad", jad.getPath()));
        // The 240 x 320 device size matches the image that screen() paints into.
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set before initMIDlet, so the game opens its record stores from this manager.
        emulator.setRecordStoreManager(stores);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Another MIDlet being current here means the game was not started.
        if (midlet == null || !midlet.getClass().getName().equals("DCEvolution")) {
            throw new IllegalStateException("DCEvolution did not start");
        }
    }

    /** Destroys the game (destroyApp(true)) unless it has already exited. */
    public void stop() throws Exception {
        // Skipped once the game has exited, so destroyApp is not called twice.
        if (midlet != null && !exited()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /** True once the game has called notifyDestroyed (or after stop()). */
    public boolean exited() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Posts a key press and release through the display's event queue. */
    public void key(int code) {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(code);
        d.keyReleased(code);
    }

    /** Posts a key press only (a held key), through the display's event queue. */
    public void press(int code) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
    }

    /** Posts a key release, through the display's event queue. */
    public void release(int code) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
    }

    /** The Board cell now shown (DCEvolution.currentBoard.currentCell), -99 before the board. */
    public int cell() {
        Object board = get("DCEvolution", "currentBoard");
        return board == null ? -99 : ((Integer) get(board, "currentCell")).intValue();
    }

    /**
     * Waits until the Board shows cell c and no transition is pending, then for the next frame:
     * the Board names the new cell before it resets its menu and soft keys in the same frame.
     */
    public boolean waitCell(final int c, long timeoutMs) throws InterruptedException {
        // targetCell -1 means no transition is pending.
        if (!waitUntil(() -> cell() == c
                && ((Integer) get(get("DCEvolution", "currentBoard"), "targetCell")).intValue() == -1,
                timeoutMs)) {
            return false;
        }
        Object game = get("GameMidlet", "instance");
        int frame = num(game, "frameIndex");
        // A changed frameIndex means one more frame ran after the cell was named.
        return waitUntil(() -> num(game, "frameIndex") != frame, timeoutMs);
    }

    /** Calls a method of a game object, or a static one when target is a game class name. */
    public Object call(Object target, String name, Object... args) {
        try {
            // Names resolve through the game's class loader, so the call reaches the running
            // copy's statics.
            Class<?> c = target instanceof String
                    ? midlet.getClass().getClassLoader().loadClass((String) target)
                    : target.getClass();
            for (; c != null; c = c.getSuperclass()) {
                for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                    // The first method with that name and argument count wins, searching the
                    // subclass first; overloads with the same count are not told apart.
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        // invoke unboxes wrapper arguments for primitive parameters; a static
                        // method gets null as target.
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Rethrows the game's own exception so the test reports it.
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /** What the game draws now (GameMidlet.paint into a 240x320 image), as ARGB pixels. */
    public int[] screen() {
        // Same size as the emulated device.
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        call(get("GameMidlet", "instance"), "paint", img.getGraphics());
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** The shown Displayable (splash, GameSystem.system, ...). */
    public Displayable current() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    /** GameSystem.system, the game canvas. */
    public Canvas canvas() {
        return (Canvas) get("GameSystem", "system");
    }

    /** A field of a game object, or a static field when target is a game class name. */
    public Object get(Object target, String name) {
        try {
            Class<?> c = target instanceof String
                    ? midlet.getClass().getClassLoader().loadClass((String) target)
                    : target.getClass();
            // null reads a static field.
            Object obj = target instanceof String ? null : target;
            for (; c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(obj);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** GameController.instance, the game. */
    public Object game() {
        return get("GameController", "instance");
    }

    /** A number field of a game object, or a static one when target is a game class name. */
    public int num(Object target, String field) {
        return ((Number) get(target, field)).intValue();
    }

    /** The game's state (GameController.stateId). */
    public int state() {
        return num(game(), "stateId");
    }

    /** The selected item of the shown menu, -1 without one. */
    public int selected() {
        Object m = get(get("DCEvolution", "currentBoard"), "activeMenu");
        return m == null ? -1 : (Integer) call(m, "getSelectedIndex");
    }

    /** Asserts that c comes true within 30 s. */
    public void waitFor(String what, BooleanSupplier c) throws InterruptedException {
        assertTrue(what, waitUntil(c, 30000));
    }

    /** Waits for state s (and for its start, which drops queued keys, to pass). */
    public void waitState(int s) throws InterruptedException {
        waitFor("state " + s, () -> state() == s);
        // Keys posted during the new state's start would be dropped.
        Thread.sleep(100);
    }

    /** Confirms state s with FIRE. */
    public void confirm(int s) throws InterruptedException {
        waitState(s);
        // Up to five presses, each given 1 s to leave the state, in case one lands while keys are
        // dropped.
        for (int i = 0; i < 5 && state() == s; i++) {
            key(FIRE);
            waitUntil(() -> state() != s, 1000);
        }
        assertTrue("left state " + s, state() != s);
    }

    /** Presses a soft key once the shown menu has put command cmd on it. */
    public void soft(int key, int cmd) throws InterruptedException {
        // Any key other than SOFT_LEFT is treated as the right soft key, slot 1.
        int slot = key == SOFT_LEFT ? 0 : 1;
        assertTrue(waitUntil(() -> ((int[]) get("GameSystem", "softKeys"))[slot] == cmd, 5000));
        key(key);
    }

    /** Holds key down for ms. */
    public void hold(int key, int ms) throws InterruptedException {
        press(key);
        Thread.sleep(ms);
        release(key);
    }

    /** Presses key and asserts that the Board comes to cell c. */
    public void go(int key, int c) throws InterruptedException {
        key(key);
        assertTrue("cell " + c, waitCell(c, 20000));
    }

    /** Moves the menu cursor down to item i. */
    public void select(int i) throws InterruptedException {
        waitFor("menu", () -> selected() >= 0);
        for (int n = 0; selected() != i; n++) {
            int was = selected();
            // Gives up after 12 moves, so a missing item fails instead of looping.
            assertTrue("item " + i, n < 12);
            key(DOWN);
            // Waits for each move to show before the next press, so presses are not lost.
            waitFor("item " + i, () -> selected() != was);
        }
    }

    /** Starts the game, skips the splash (cell 17) and the title picture (cell 18) with FIRE. */
    public void toMenu(Map<String, String> props) throws Exception {
        start(props);
        assertTrue("cell 17", waitCell(17, 20000));
        key(FIRE);
        assertTrue("cell 18", waitCell(18, 20000));
        go(FIRE, 0);
        waitFor("canvas", () -> current() == canvas());
        // The title key has spent the flush that the menu's first key does.
        waitFor("first key", () -> !(Boolean) get("DCEvolution", "pendingIntro"));
    }

    /** Main menu Play -> trial intro (cell 22), left with continue once its page shows. */
    public void pastTrial() throws InterruptedException {
        select(2);
        go(FIRE, 22);
        // The page is up once a scene is current and slot 1 holds command 0.
        waitFor("trial page", () -> get(get("GameSystem", "scene"), "current") != null
                && (Integer) call("GameSystem", "getSoftKeySlot", 1) == 0);
        key(SOFT_LEFT);
    }

    /** Boots behind the trial gate to the level select (cell 30), answering the tips question. */
    public void toLevelSelect(boolean tips) throws Exception {
        toMenu(SHIPPED);
        pastTrial();
        assertTrue("cell 13", waitCell(13, 20000));
        // DOWN picks the second answer to the tips question.
        if (!tips) {
            key(DOWN);
        }
        go(FIRE, 30);
    }

    /** Opens the level select's focused page (StageSelect.state 1). */
    public void openPage() throws InterruptedException {
        key(FIRE);
        waitFor("page", () -> num("StageSelect", "state") == 1);
    }

    /** Polls condition every 10 ms; false if it is still false after timeoutMs. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a zero timeout still checks once.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
