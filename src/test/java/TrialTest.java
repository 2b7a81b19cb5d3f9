/*
 * Checks the trial gate's messages and exits through the harness. Each test reaches the main menu
 * with settings based on SHIPPED, sometimes after seeding the "pc" record store with a one-byte
 * play count. It then reads the trial screen's text and checks which soft key continues, opens the
 * buy link or exits. The shown helper waits for GameSystem's current scene screen, then joins row
 * 1 of its wrapped label.
 */
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The trial gate (TrialMenu, settings 10-12): intro, plays used up, time limit, offer. */
public class TrialTest {
    /**
     * The shipped buy link, compared with the URL the harness records when the game opens one.
     */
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

    private Object shownScreen() {
        return g.get(g.get("GameSystem", "scene"), "current");
    }

    /** The text of the trial screen, once it shows. */
    private String shown() throws Exception {
        g.waitFor("trial page", () -> shownScreen() != null);
        // Row 1 holds the message words, joined with single spaces to match the asserted
        // sentences.
        return String.join(" ", ((String[][]) g.get(shownScreen(), "wrappedLabel"))[1]);
    }

    /** Main menu Play (item 2) -> pair 35 -> trial cell 22. */
    private void play() throws Exception {
        g.select(2);
        g.go(GameHarness.FIRE, 22);
    }

    @Test
    public void introShowsPlaysLeftThenPlayGoesOn() throws Exception {
        g.toMenu(GameHarness.SHIPPED);
        play();
        assertEquals("This is a trial version. Plays left: 10", shown());
        // SOFT_LEFT on the intro goes on to cell 13.
        g.go(GameHarness.SOFT_LEFT, 13);
    }

    @Test
    public void usedUpPlaysBuyOpensLinkAndCloses() throws Exception {
        // A stored count of 10 matches the 10 plays the intro offers on an empty store, so the
        // gate reports them used up.
        g.stores.openRecordStore("pc", true).addRecord(new byte[] {10}, 0, 1);
        g.toMenu(GameHarness.SHIPPED);
        play();
        assertEquals("You have used all your plays. Buy the full game to keep playing.", shown());
        g.key(GameHarness.SOFT_LEFT);
        g.waitFor("exit", g::exited);
        assertEquals(LINK, g.url);
    }

    @Test
    public void timeLimitEndsPlayThenExit() throws Exception {
        // Setting-11 set to "3" gives the time limit that sends play to cell 23.
        g.toMenu(shipped("Setting-11", "3"));
        g.pastTrial();
        assertTrue(g.waitCell(13, 20000));
        g.go(GameHarness.FIRE, 30);
        g.openPage();
        g.go(GameHarness.FIRE, 25);
        assertTrue(g.waitCell(23, 20000));
        assertEquals("Enjoy the trial. Buy the full game to keep playing.", shown());
        g.key(GameHarness.SOFT_RIGHT);
        g.waitFor("exit", g::exited);
        // Exiting through SOFT_RIGHT opens no link.
        assertNull(g.url);
    }

    @Test
    public void fullVersionOfferContinuesBack() throws Exception {
        g.toMenu(GameHarness.SHIPPED);
        g.go(GameHarness.FIRE, 24);
        assertEquals("Get the full game with all 100 holes.", shown());
        g.go(GameHarness.SOFT_RIGHT, 0);
    }

    /** "nolink": no buy command. A count past a byte's range stays used up: Exit only. */
    @Test
    public void noLinkOfferOnlyExitsOncePlaysAreUsedUp() throws Exception {
        // 127 is the largest positive byte value.
        g.stores.openRecordStore("pc", true).addRecord(new byte[] {127}, 0, 1);
        Map<String, String> p = shipped("Setting-10", "nolink");
        g.toMenu(p);
        // Restarts with the same record stores, so the second run starts from whatever count the
        // first one left.
        g.stop();
        g.toMenu(p);
        g.go(GameHarness.FIRE, 24);
        assertEquals("The full game has all 100 holes.", shown());
        // Only soft key 6 is set and the right key is -1, so the screen offers Exit alone.
        g.waitFor("exit only", () -> java.util.Arrays.equals(new int[] {6, -1}, (int[]) g.get("GameSystem", "softKeys")));
        g.key(GameHarness.SOFT_LEFT);
        g.waitFor("exit", g::exited);
        assertNull(g.url);
    }
}
