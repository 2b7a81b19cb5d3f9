/*
 * Boots the shipped game to its menu before each test, stops it after, and calls GameSystem's
 * static methods by name through the harness to check what they return on the running game. The
 * tests cover key mapping, which soft key slot a command gets, text lookup and formatting, a
 * record's write, overwrite and delete cycle, and reading a resource by numeric id against the
 * same file on the classpath.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** GameSystem on the live game: keys, soft keys, texts, records, resources. */
public class GameSystemTest {
    /**
     * JUnit creates a new test instance per test method, so each test gets its own harness.
     */
    private final GameHarness g = new GameHarness();

    @Before
    public void boot() throws Exception {
        g.toMenu(GameHarness.SHIPPED);
    }

    @After
    public void stop() throws Exception {
        // @After runs even when the test fails, so a failed test still stops the game it booted.
        g.stop();
    }

    /**
     * Results come back as Object, so asserts compare against boxed values such as Integer 0.
     */
    private Object sys(String name, Object... args) {
        return g.call("GameSystem", name, args);
    }

    @Test
    public void keysMapToKeypadDigits() {
        // Each pair is {pressed key, expected result}: the four directions and fire become the
        // character codes of '2', '8', '4', '6' and '5', while 55, 42, 35 and the left soft key
        // pass through unchanged.
        int[][] map = {{GameHarness.UP, 50}, {GameHarness.DOWN, 56}, {GameHarness.LEFT, 52},
            {GameHarness.RIGHT, 54}, {GameHarness.FIRE, 53}, {55, 55}, {42, 42}, {35, 35},
            {GameHarness.SOFT_LEFT, GameHarness.SOFT_LEFT}};
        for (int[] m : map) {
            assertEquals("key " + m[0], m[1], sys("mapKey", m[0]));
        }
    }

    @Test
    public void softKeysCarryCommandsToTheGame() throws Exception {
        g.select(5);
        g.go(GameHarness.FIRE, 3);
        // Options: Select on the left soft key, Back (a back command) on the right one.
        assertEquals(0, sys("getSoftKeySlot", 32));
        assertEquals(1, sys("getSoftKeySlot", 5));
        assertEquals(2, sys("getCommandType", 5));
        assertEquals(0, sys("getCommandType", 32));
        // Back on the right soft key leaves the options screen for cell 0 before the slots are
        // cleared.
        g.go(GameHarness.SOFT_RIGHT, 0);

        sys("clearSoftKeys");
        assertEquals(-1, sys("getSoftKeySlot", 32));
        g.key(GameHarness.SOFT_LEFT);
        // The half-second wait lets the key be handled, so the cell check shows that a press with
        // no commands set does nothing.
        Thread.sleep(500);
        assertEquals(0, g.cell());
        // A back command goes to the right even with the left free; the next one takes the left.
        sys("setSoftKey", 13, 0);
        sys("setSoftKey", 32, 0);
        assertEquals(1, sys("getSoftKeySlot", 13));
        assertEquals(0, sys("getSoftKeySlot", 32));
    }

    @Test
    public void textsAreLookedUpAndFormatted() {
        assertEquals("Awards", sys("getText", 260));
        // The Java literal holds a backslash followed by n, not a newline, so the text keeps its
        // line breaks escaped.
        assertEquals("Time is up!\\nPress 5 to try again.", sys("getText", 74));
        assertEquals("Coins - reached", sys("format", sys("getText", 261), new String[] {"Coins"}));
        // A text with no placeholder comes back unchanged even when arguments are passed.
        assertEquals("Awards", sys("format", "Awards", new String[] {"Coins"}));
        assertNull(sys("getText", -1));
        assertNull(sys("getText", 99999));
    }

    @Test
    public void recordIsWrittenReadBackAndCleared() {
        sys("writeData", "t", new byte[] {1, 2, 3}, 0);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) sys("readData", "t"));
        // A second write replaces the whole record: {4} is read back, not the old bytes with 4
        // appended.
        sys("writeData", "t", new byte[] {4}, 0);
        assertArrayEquals(new byte[] {4}, (byte[]) sys("readData", "t"));
        // A null payload with flag 1 deletes the record, after which readData gives null.
        sys("writeData", "t", null, 1);
        assertNull(sys("readData", "t"));
    }

    @Test
    public void resourceIsReadById() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = getClass().getResourceAsStream("/r/65536")) {
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
        }
        assertArrayEquals(out.toByteArray(), (byte[]) sys("readResource", 65536));
        // Ids outside what the resource table holds, here -1 and 65535, yield null instead of
        // throwing.
        assertNull(sys("readResource", -1));
        assertNull(sys("readResource", 65535));
    }
}
