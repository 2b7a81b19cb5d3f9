import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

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

    private void waitFor(String what, BooleanSupplier c) throws InterruptedException {
        assertTrue(what, GameHarness.waitUntil(c, 15000));
    }

    private int num(Object target, String field) {
        return ((Number) g.get(target, field)).intValue();
    }

    private Object game() {
        return g.get("KeyConstants", "instance");
    }

    private int state() {
        return num(game(), "stateId");
    }

    private int call(String cls, String method, Object... args) {
        return ((Number) g.call(cls, method, args)).intValue();
    }

    /** Boots behind the trial gate to the level select, answering the tips question. */
    private void levelSelect(boolean tips) throws Exception {
        g.start(GameHarness.SHIPPED);
        assertTrue(g.waitCell(18, 20000));
        g.key(FIRE);
        assertTrue(g.waitCell(0, 10000));
        g.key(DOWN);
        g.key(FIRE);
        assertTrue(g.waitCell(22, 10000));
        // The trial screen takes keys once it has built its first page.
        waitFor("trial", () -> g.get(g.get(game(), "gameLogic"), "current") != null);
        g.key(GameHarness.SOFT_LEFT);
        assertTrue(g.waitCell(13, 10000));
        if (!tips) {
            g.key(DOWN);
        }
        g.key(FIRE);
        assertTrue(g.waitCell(30, 10000));
    }

    /** Waits for state s (and for its start, which drops queued keys, to pass). */
    private void waitState(int s) throws InterruptedException {
        waitFor("state " + s, () -> state() == s);
        Thread.sleep(100);
    }

    /** Waits for message state s, checks it shows text id, and confirms it. */
    private void coach(int s, int id) throws InterruptedException {
        waitState(s);
        assertEquals(g.call("GameSystem", "getText", id), g.get("GameScreen", "text"));
        for (int i = 0; i < 5 && state() == s; i++) {
            g.key(FIRE);
            GameHarness.waitUntil(() -> state() != s, 1000);
        }
        assertTrue(state() != s);
    }

    private void hold(int ms) throws InterruptedException {
        g.press('5');
        Thread.sleep(ms);
        g.release('5');
    }

    /** Starts the focused hole of the level select. */
    private void start(int mode) throws InterruptedException {
        g.key(FIRE);
        assertTrue(g.waitCell(25, 10000));
        assertEquals(mode, num("GameState", "mode"));
    }

    @Test
    public void tutorialHolesCoachThePlayer() throws Exception {
        levelSelect(false);
        g.key(FIRE);
        waitFor("page", () -> num("StageSelect", "state") == 1);
        start(0);
        coach(7, 195);
        coach(8, 196);
        waitState(2);
        hold(700);
        coach(9, 197);
        assertTrue(g.waitCell(30, 10000));
        start(1);
        coach(11, 199);
        waitState(12);
        g.key('2');
        coach(14, 201);
        waitState(12);
        hold(700);
        waitFor("rolling", () -> num("GameWorld", "in") == 4);
        hold(100);
        coach(16, 204);
        waitState(2);
        hold(700);
        coach(21, 209);
        assertTrue(g.waitCell(30, 10000));
        start(2);
        coach(22, 210);
        waitState(2);
        hold(700);
        coach(24, 212);
        waitFor("result", () -> num("GameFlow", "_stage") == 2);
        g.key(FIRE);
        assertTrue(g.waitCell(30, 10000));
        for (int hole = 0; hole < 3; hole++) {
            assertEquals(1, call("GameState", "getStars", hole));
        }
    }

    @Test
    public void tipShowsBeforeHoleAfterYes() throws Exception {
        levelSelect(true);
        g.key(DOWN);
        g.key(FIRE);
        waitFor("page", () -> num("StageSelect", "state") == 1);
        start(3);
        coach(1, 140);
        waitState(2);
    }

    /**
     * Rating 1/2/3 by the remaining budget (666, 333, 1); only a better result is kept; any
     * rating opens the next hole, and the next page opens once every hole has rating 1 or 2.
     */
    @Test
    public void ratingFollowsTheRemainingBudget() throws Exception {
        levelSelect(false);
        // hole, budget left, rating given, rating kept
        int[][] cases = {{4, 665, 2, 2}, {4, 332, 3, 2}, {4, 666, 1, 1}, {5, 333, 2, 2}, {6, 1, 3, 3},
            {7, 0, 0, 0}};
        for (int[] c : cases) {
            assertEquals(c[2], call("GameState", "updateStars", c[0], c[1]));
            assertEquals(c[3], call("GameState", "getStars", c[0]));
        }
        assertTrue((Boolean) g.call("GameState", "isUnlocked", 7));
        assertFalse((Boolean) g.call("GameState", "isUnlocked", 8));
        for (int hole = 3; hole < 13; hole++) {
            assertFalse((Boolean) g.call("GameState", "isUnlocked", 13));
            g.call("GameState", "updateStars", hole, 400);
        }
        assertTrue((Boolean) g.call("GameState", "isUnlocked", 13));
    }
}
