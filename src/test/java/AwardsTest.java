/*
 * Plays hole 0 from the level select to a hole in one with a single held FIRE shot, then walks
 * back through the pages to the main menu and opens the awards list (cell 32). It checks that goal
 * 11 is marked reached and goal 12 (five holes in one) is not. The labels come from the menu's
 * wrappedLabel field by reflection, with each goal's wrapped lines joined by spaces.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The awards screen (cell 32, Config) shows goals reached in play. */
public class AwardsTest {
    private final GameHarness g = new GameHarness();

    @After
    public void tearDown() throws Exception {
        g.stop();
    }

    @Test
    public void holeInOneShowsReachedOnAwards() throws Exception {
        g.toLevelSelect(true);
        g.openPage();
        g.go(GameHarness.FIRE, 25);
        // hole 0: confirm texts 195 and 196, then one shot
        g.confirm(7);
        g.confirm(8);
        g.waitState(2);
        g.hold(GameHarness.FIRE, 600);
        g.waitState(9);
        g.go(GameHarness.SOFT_LEFT, 30);
        g.soft(GameHarness.SOFT_RIGHT, 5);
        g.waitFor("pages", () -> g.num("StageSelect", "state") == 0);
        g.soft(GameHarness.SOFT_RIGHT, 13);
        assertTrue("cell 0", g.waitCell(0, 20000));
        g.select(5);
        g.go(GameHarness.FIRE, 3);
        g.select(5);
        g.go(GameHarness.FIRE, 32);
        String[][] goals = (String[][]) g.get(g.get("Config", "menu"), "wrappedLabel");
        assertEquals("Score a hole in one - reached", String.join(" ", goals[11]));
        assertEquals("Score 5 holes in one", String.join(" ", goals[12]));
        g.go(GameHarness.SOFT_RIGHT, 3);
    }
}
