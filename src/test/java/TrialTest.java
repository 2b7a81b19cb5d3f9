import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The trial gate (TrialMenu, settings 10-12): intro, plays used up, time limit, offer. */
public class TrialTest {
    private static final String LINK = GameHarness.SHIPPED.get("Setting-10");
    private final GameHarness g = new GameHarness();

    @After
    public void tearDown() throws Exception {
        g.stop();
    }

    private static Map<String, String> shipped(String key, String value) {
        Map<String, String> p = new HashMap<String, String>(GameHarness.SHIPPED);
        p.put(key, value);
        return p;
    }

    private void boot(Map<String, String> p) throws Exception {
        g.start(p);
        assertTrue(g.waitCell(0, 20000));
    }

    private void waitFor(java.util.function.BooleanSupplier c) throws Exception {
        assertTrue(GameHarness.waitUntil(c, 20000));
    }

    private Object shownScreen() {
        return g.get(g.get("GameSystem", "scene"), "current");
    }

    /** The text of the trial screen, once it shows. */
    private String shown() throws Exception {
        waitFor(() -> shownScreen() != null);
        return String.join(" ", ((String[][]) g.get(shownScreen(), "wrappedLabel"))[1]);
    }

    /** Main menu Play (item 2) -> pair 35 -> trial cell 22. */
    private void play() throws Exception {
        g.key(GameHarness.DOWN);
        waitFor(() -> ((Integer) g.call(g.get(g.get("DCEvolution", "currentBoard"), "activeSprite"),
                "getSelectedIndex")).intValue() == 2);
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(22, 20000));
    }

    @Test
    public void introShowsPlaysLeftThenPlayGoesOn() throws Exception {
        boot(GameHarness.SHIPPED);
        play();
        assertEquals("This is a trial version. Plays left: 10", shown());
        g.key(GameHarness.SOFT_LEFT);
        assertTrue(g.waitCell(13, 20000));
    }

    @Test
    public void usedUpPlaysBuyOpensLinkAndCloses() throws Exception {
        g.stores.openRecordStore("pc", true).addRecord(new byte[] {10}, 0, 1);
        boot(GameHarness.SHIPPED);
        play();
        assertEquals("You have used all your plays. Buy the full game to keep playing.", shown());
        g.key(GameHarness.SOFT_LEFT);
        waitFor(g::exited);
        assertEquals(LINK, g.url);
    }

    @Test
    public void timeLimitEndsPlayThenExit() throws Exception {
        boot(shipped("Setting-11", "3"));
        play();
        shown();
        g.key(GameHarness.SOFT_LEFT);
        assertTrue(g.waitCell(13, 20000));
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(30, 20000));
        g.key(GameHarness.FIRE);
        waitFor(() -> ((Integer) g.get("StageSelect", "state")).intValue() == 1);
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(25, 20000));
        assertTrue(g.waitCell(23, 20000));
        assertEquals("Enjoy the trial. Buy the full game to keep playing.", shown());
        g.key(GameHarness.SOFT_RIGHT);
        waitFor(g::exited);
        assertNull(g.url);
    }

    @Test
    public void fullVersionOfferContinuesBack() throws Exception {
        boot(GameHarness.SHIPPED);
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(24, 20000));
        assertEquals("Get the full game with all 100 holes.", shown());
        g.key(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitCell(0, 20000));
    }

    /** "nolink": no buy command. A count past a byte's range stays used up: Exit only. */
    @Test
    public void noLinkOfferOnlyExitsOncePlaysAreUsedUp() throws Exception {
        g.stores.openRecordStore("pc", true).addRecord(new byte[] {127}, 0, 1);
        Map<String, String> p = shipped("Setting-10", "nolink");
        boot(p);
        g.stop();
        boot(p);
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(24, 20000));
        assertEquals("The full game has all 100 holes.", shown());
        waitFor(() -> java.util.Arrays.equals(new int[] {6, -1}, (int[]) g.get("GameSystem", "softKeys")));
        g.key(GameHarness.SOFT_LEFT);
        waitFor(g::exited);
        assertNull(g.url);
    }
}
