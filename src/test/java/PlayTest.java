import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** Playing a hole: shots, power-ups, pickups, finishing and failing. */
public class PlayTest {
    private static final int DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE;
    private final GameHarness g = new GameHarness();

    @After
    public void stop() throws Exception {
        g.stop();
    }

    private void waitFor(String what, BooleanSupplier c) throws InterruptedException {
        assertTrue(what, GameHarness.waitUntil(c, 30000));
    }

    private int num(Object target, String field) {
        return ((Number) g.get(target, field)).intValue();
    }

    private Object world() {
        return g.get(game(), "menuPanel");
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

    private int in() {
        return num("GameWorld", "in");
    }

    /** Waits for state s (and for its start, which drops queued keys, to pass). */
    private void waitState(int s) throws InterruptedException {
        waitFor("state " + s, () -> state() == s);
        Thread.sleep(100);
    }

    /** Confirms state s with FIRE. */
    private void confirm(int s) throws InterruptedException {
        waitState(s);
        for (int i = 0; i < 5 && state() == s; i++) {
            g.key(FIRE);
            GameHarness.waitUntil(() -> state() != s, 1000);
        }
        assertTrue(state() != s);
    }

    private void hold(int key, int ms) throws InterruptedException {
        g.press(key);
        Thread.sleep(ms);
        g.release(key);
    }

    /** Boots behind the trial gate, answers "No" to tips, and starts hole 0, 3 or 4 (page 1). */
    private void play(int hole) throws Exception {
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
        g.key(DOWN);
        g.key(FIRE);
        assertTrue(g.waitCell(30, 10000));
        if (hole == 4) {
            g.call("GameState", "unlockNode", 4);
        }
        if (hole > 0) {
            g.key(DOWN);
        }
        g.key(FIRE);
        waitFor("page", () -> num("StageSelect", "state") == 1);
        g.key(FIRE);
        assertTrue(g.waitCell(25, 10000));
        if (hole == 0) {
            confirm(7);
            confirm(8);
        }
        waitState(2);
        assertEquals(hole, num("GameState", "mode"));
    }

    /** Hole 4: the first untimed hole that shows the score bar (hole 3 is timed: shots are free). */
    @Test
    public void aimPanAndShootCostsTheShot() throws Exception {
        play(4);
        int[] c = {num("GameWorld", "cameraX")};
        g.press('1');
        waitFor("pan 1", () -> num("GameWorld", "cameraX") < c[0]);
        g.release('1');
        c[0] = num("GameWorld", "cameraX");
        g.press('9');
        waitFor("pan 9", () -> num("GameWorld", "cameraX") > c[0]);
        g.release('9');
        Object golfer = g.get("GameWorld", "aimMarker");
        int[] h = {num(golfer, "heading")};
        g.press('4');
        waitFor("aim 4", () -> num(golfer, "heading") > h[0]);
        g.release('4');
        h[0] = num(golfer, "heading");
        g.press('6');
        waitFor("aim 6", () -> num(golfer, "heading") < h[0]);
        g.release('6');
        hold('5', 700);
        waitFor("shot", () -> num(world(), "count") == 1);
        assertEquals(1000 - 1000 / (3 * 4), num(world(), "budget"));
    }

    /** The brake (unlocked by world 1) costs 2 coins; FIRE while the ball rolls uses it. */
    @Test
    public void powerUpIsPickedAndPaidWhileRolling() throws Exception {
        play(3);
        g.call("LevelNames", "setFlag", 1);
        g.call("Progress", "setTotal", 3);
        g.key('2');
        waitFor("brake", () -> num("LevelNames", "_distance") == 1);
        hold('5', 700);
        waitFor("rolling", () -> in() == 4);
        waitFor("offered", () -> call("GameSystem", "getKeyState", 40) == 1);
        hold('5', 100);
        waitFor("paid", () -> num("Progress", "_total") == 1);
        waitFor("stopped", () -> in() != 4);
        assertTrue("braked short of the hole", in() < 2);
    }

    /** 2/8 with nothing else unlocked says so (text 220); a power-up short of coins is refused. */
    @Test
    public void powerUpNeedsUnlockAndCoins() throws Exception {
        play(3);
        g.key('8');
        waitState(25);
        assertEquals(g.call("GameSystem", "getText", 220), g.get("GameScreen", "text"));
        confirm(25);
        g.call("LevelNames", "setFlag", 1);
        g.call("Progress", "setTotal", 1);
        g.key('2');
        waitFor("brake", () -> num("LevelNames", "_distance") == 1);
        hold('5', 700);
        waitFor("rolling", () -> in() == 4);
        Thread.sleep(100);
        assertEquals(-1, call("GameSystem", "getKeyState", 40));
        hold('5', 100);
        waitFor("sunk", () -> in() == 9);
        assertEquals(1, num("Progress", "_total"));
    }

    /** A long shot on hole 0 takes the coin on the line and the pickup behind the hole. */
    @Test
    public void coinsAndThePickupAreCollected() throws Exception {
        play(0);
        hold('5', 1300);
        waitFor("pickup", () -> ((boolean[]) g.get("GameState", "hintShown"))[0]);
        int coins = num("Progress", "_total");
        assertTrue(coins >= 1);
        assertTrue(num(world(), "budget") >= 1000 - 66 + 50 * coins);
    }

    @Test
    public void finishedHoleIsRatedUnlocksTheNextAndIsSaved() throws Exception {
        play(3);
        hold('5', 700);
        waitFor("result", () -> state() == 5 && num("GameFlow", "_stage") == 2);
        int budget = num(world(), "budget");
        assertTrue(budget >= 666);
        assertEquals(budget, num("GameFlow", "_points"));
        assertEquals(1, call("GameState", "getStars", 3));
        assertTrue((Boolean) g.call("GameState", "isUnlocked", 4));
        g.key(FIRE);
        assertTrue(g.waitCell(30, 10000));
        assertEquals(1, g.call(g.get("StageSelect", "pageMenu"), "getSelectedIndex"));
        g.stop();
        g.start(GameHarness.SHIPPED);
        assertTrue(g.waitCell(18, 20000));
        assertEquals(1, call("GameState", "getStars", 3));
        assertTrue((Boolean) g.call("GameState", "isUnlocked", 4));
    }

    /** Hole 3 drains 50 points a second after the first shot: "Time is up!", FIRE plays it again. */
    @Test
    public void timedOutHoleIsRetried() throws Exception {
        play(3);
        hold('5', 250);
        waitFor("time out", () -> state() == 5 && num("GameFlow", "_stage") == 6);
        String line = ((String[]) g.get("GameFlow", "_txt"))[0];
        assertTrue(line, ((String) g.call("GameSystem", "getText", 74)).startsWith(line));
        Thread.sleep(100);
        g.key(FIRE);
        waitState(2);
        assertEquals(1000, num(world(), "budget"));
        assertEquals(0, num(world(), "count"));
        assertEquals(0, call("GameState", "getStars", 3));
        assertFalse((Boolean) g.call("GameState", "isUnlocked", 4));
    }
}
