import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** The awards screen (cell 32, Config) shows goals reached in play. */
public class AwardsTest {
    private final GameHarness g = new GameHarness();

    @After
    public void tearDown() throws Exception {
        g.stop();
    }

    private void waitFor(BooleanSupplier c) throws Exception {
        assertTrue(GameHarness.waitUntil(c, 20000));
    }

    private int selected() {
        return ((Integer) g.call(g.get(g.get("DCEvolution", "currentBoard"), "activeSprite"),
                "getSelectedIndex")).intValue();
    }

    /** Moves down a menu to item and confirms it. */
    private void pick(int item) throws Exception {
        while (selected() != item) {
            int s = selected();
            g.key(GameHarness.DOWN);
            waitFor(() -> selected() != s);
        }
        g.key(GameHarness.FIRE);
    }

    private int gameState() {
        return ((Integer) g.get(g.get("KeyConstants", "instance"), "stateId")).intValue();
    }

    private int selectState() {
        return ((Integer) g.get("StageSelect", "state")).intValue();
    }

    @Test
    public void holeInOneShowsReachedOnAwards() throws Exception {
        g.start(GameHarness.SHIPPED);
        assertTrue(g.waitCell(0, 20000));
        pick(2);
        assertTrue(g.waitCell(22, 20000));
        waitFor(() -> g.get(g.get("GameSystem", "scene"), "current") != null);
        g.key(GameHarness.SOFT_LEFT);
        assertTrue(g.waitCell(13, 20000));
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(30, 20000));
        g.key(GameHarness.FIRE);
        waitFor(() -> selectState() == 1);
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(25, 20000));
        // hole 0: confirm texts 195 and 196, then one shot
        for (int s : new int[] {7, 8}) {
            waitFor(() -> gameState() == s);
            g.key(GameHarness.FIRE);
        }
        waitFor(() -> gameState() == 2);
        g.press(GameHarness.FIRE);
        Thread.sleep(600);
        g.release(GameHarness.FIRE);
        waitFor(() -> gameState() == 9);
        g.key(GameHarness.SOFT_LEFT);
        assertTrue(g.waitCell(30, 20000));
        g.key(GameHarness.SOFT_RIGHT);
        waitFor(() -> selectState() == 0);
        g.key(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitCell(0, 20000));
        pick(5);
        assertTrue(g.waitCell(3, 20000));
        pick(5);
        assertTrue(g.waitCell(32, 20000));
        String[][] goals = (String[][]) g.get(g.get("Config", "menu"), "wrappedLabel");
        assertEquals("Score a hole in one - reached", String.join(" ", goals[11]));
        assertEquals("Score 5 holes in one", String.join(" ", goals[12]));
        g.key(GameHarness.SOFT_RIGHT);
        assertTrue(g.waitCell(3, 20000));
    }
}
