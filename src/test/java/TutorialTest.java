import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The tutorial holes, tips, and the rating rule behind finishing a hole. */
public class TutorialTest {
    private static final int DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE;
    private final GameHarness g = new GameHarness();

    @After
    public void stop() throws Exception {
        g.stop();
    }

    private int call(String cls, String method, Object... args) {
        // Results come back as objects; reading them as Number lets assertEquals compare plain
        // ints.
        return ((Number) g.call(cls, method, args)).intValue();
    }

    /** Waits for message state s, checks it shows text id, and confirms it. */
    private void coach(int s, int id) throws InterruptedException {
        g.waitState(s);
        // Compares against the game's own text table, not a literal string.
        assertEquals(g.call("GameSystem", "getText", id), g.get("GameScreen", "text"));
        g.confirm(s);
    }

    /** Starts the focused hole of the level select. */
    private void start(int hole) throws InterruptedException {
        g.go(FIRE, 25);
        assertEquals(hole, g.num("GameState", "level"));
    }

    @Test
    public void tutorialHolesCoachThePlayer() throws Exception {
        g.toLevelSelect(false);
        g.openPage();
        start(0);
        coach(7, 195);
        coach(8, 196);
        g.waitState(2);
        g.hold('5', 700);
        coach(9, 197);
        assertTrue(g.waitCell(30, 10000));
        start(1);
        coach(11, 199);
        g.waitState(12);
        g.key('2');
        coach(14, 201);
        g.waitState(12);
        g.hold('5', 700);
        // The short press must come only once the ball is rolling, or the next tip may not appear.
        g.waitFor("rolling", () -> g.num("GameWorld", "playState") == 4);
        g.hold('5', 100);
        coach(16, 204);
        g.waitState(2);
        g.hold('5', 700);
        coach(21, 209);
        assertTrue(g.waitCell(30, 10000));
        start(2);
        coach(22, 210);
        g.waitState(2);
        g.hold('5', 700);
        coach(24, 212);
        g.waitFor("result", () -> g.num("GameFlow", "_stage") == 2);
        g.key(FIRE);
        assertTrue(g.waitCell(30, 10000));
        // Each of the three tutorial holes ends with rating 1.
        for (int hole = 0; hole < 3; hole++) {
            assertEquals(1, call("GameState", "getStars", hole));
        }
    }

    @Test
    public void tipShowsBeforeHoleAfterYes() throws Exception {
        g.toLevelSelect(true);
        g.key(DOWN);
        g.openPage();
        start(3);
        coach(1, 140);
        g.waitState(2);
    }

    /**
     * Rating 1/2/3 by the remaining budget (666, 333, 1); only a better result is kept; any
     * rating opens the next hole, and the next page opens once every hole has rating 1 or 2.
     */
    @Test
    public void ratingFollowsTheRemainingBudget() throws Exception {
        g.toLevelSelect(false);
        // hole, budget left, rating given, rating kept
        int[][] cases = {{4, 665, 2, 2}, {4, 332, 3, 2}, {4, 666, 1, 1}, {5, 333, 2, 2}, {6, 1, 3, 3},
            {7, 0, 0, 0}};
        for (int[] c : cases) {
            assertEquals(c[2], call("GameState", "updateStars", c[0], c[1]));
            assertEquals(c[3], call("GameState", "getStars", c[0]));
        }
        // Hole 6 rated 3 still opens hole 7, while hole 7 rated 0 leaves hole 8 locked.
        assertTrue((Boolean) g.call("GameState", "isUnlocked", 7));
        assertFalse((Boolean) g.call("GameState", "isUnlocked", 8));
        // 400 lies between 333 and 666, so it rates 2. It also lifts hole 6 from 3 and hole 7 from
        // 0. Hole 13 opens only after hole 12.
        for (int hole = 3; hole < 13; hole++) {
            assertFalse((Boolean) g.call("GameState", "isUnlocked", 13));
            g.call("GameState", "updateStars", hole, 400);
        }
        assertTrue((Boolean) g.call("GameState", "isUnlocked", 13));
    }
}
