import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Config (the goals) on the live game: reached by events, saved with the other stores, reset. */
public class ConfigTest {
    private final GameHarness g = new GameHarness();

    @Before
    public void boot() throws Exception {
        g.toMenu(GameHarness.SHIPPED);
    }

    @After
    public void stop() throws Exception {
        g.stop();
    }

    private void fire(int id, int times) {
        for (int i = 0; i < times; i++) {
            // Alternates the two entry points so both are counted toward the goal.
            g.call("Config", i % 2 == 0 ? "trigger" : "fireEvent", id);
        }
    }

    private byte[] counts() {
        return (byte[]) g.get("Config", "counts");
    }

    /** Main menu -> Options (cell 3), then DOWN n times and FIRE. */
    private void options(int n) throws Exception {
        g.select(5);
        g.go(GameHarness.FIRE, 3);
        for (int i = 0; i < n; i++) {
            g.key(GameHarness.DOWN);
        }
        g.key(GameHarness.FIRE);
    }

    @Test
    public void goalIsReachedByItsEventsAndListedSo() throws Exception {
        fire(15, 19);   // target 20
        fire(16, 10);   // target 10
        fire(17, 200);  // target 100: counting stops there, so the byte never wraps
        // Goal 15 is one event short, so not every goal is reached.
        assertFalse((Boolean) g.call("Config", "isDone"));
        options(2);
        assertTrue(g.waitCell(32, 15000));
        String[][] labels = (String[][]) g.get(g.get("Config", "menu"), "wrappedLabel");
        assertEquals("Fall off 20 times", labels[15][0]);
        assertEquals("Collect 10 coins - reached", labels[16][0]);
        assertEquals("Collect 100 coins - reached", labels[17][0]);
        g.call("Config", "reachAll");
        assertTrue((Boolean) g.call("Config", "isDone"));
    }

    @Test
    public void goalsAreSavedAndLoadedWithTheOtherStores() throws Exception {
        fire(16, 10);
        fire(1, 3);
        g.call("Progress", "setTotal", 7);
        // stop and toMenu give fresh game statics, but the harness keeps the record stores, so the
        // counts below come from the saved record.
        g.call(g.game(), "saveProgress");
        g.stop();
        g.toMenu(GameHarness.SHIPPED);
        assertEquals(10, counts()[16]);
        assertEquals(3, counts()[1]);
        // A goal with no events stays at zero after the round trip.
        assertEquals(0, counts()[2]);
        // Progress comes after Config in the record: it only reads back if Config kept its size.
        assertEquals(7, g.call("Progress", "getTotal"));
    }

    @Test
    public void resetProgressClearsGoalsAndRecord() throws Exception {
        fire(16, 10);
        g.call(g.game(), "saveProgress");
        assertNotNull(g.call("GameSystem", "readData", "evolutiondata"));
        options(4);
        // Polled, because the menu key is handled on the game's own thread.
        assertTrue(GameHarness.waitUntil(() -> counts()[16] == 0, 15000));
        assertNull(g.call("GameSystem", "readData", "evolutiondata"));
    }
}
