/*
 * Plays single holes through harness key presses and reads the game world's fields to check each
 * effect: panning and aiming, a shot's cost, paid power-ups, pickups, rating and saving a finished
 * hole, and failing on points or time. play() brings a fresh boot to hole 0, 3 or 4 in play state
 * 2, and the tests then change progress (unlocks, coins, the score budget) directly through calls
 * or reflection to reach each case without playing up to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    private Object world() {
        return g.get(g.game(), "world");
    }

    private int call(String cls, String method, Object... args) {
        // Game methods return different numeric types (getStars gives a Short), so each is
        // narrowed to int before asserting.
        return ((Number) g.call(cls, method, args)).intValue();
    }

    private int playState() {
        return g.num("GameWorld", "playState");
    }

    /** Boots behind the trial gate, answers "No" to tips, and starts hole 0, 3 or 4 (page 1). */
    private void play(int hole) throws Exception {
        g.toLevelSelect(false);
        // Hole 4 is locked on fresh progress, so it is unlocked before the page opens.
        if (hole == 4) {
            g.call("GameState", "unlockNode", 4);
        }
        if (hole > 0) {
            g.key(DOWN);
        }
        g.openPage();
        g.go(FIRE, 25);
        // Only hole 0 shows two texts (cells 7 and 8) before play starts.
        if (hole == 0) {
            g.confirm(7);
            g.confirm(8);
        }
        g.waitState(2);
        // Checking the level proves the key path reached the requested hole.
        assertEquals(hole, g.num("GameState", "level"));
    }

    /** Hole 4: the first untimed hole that shows the score bar (hole 3 is timed: shots are free). */
    @Test
    public void aimPanAndShootCostsTheShot() throws Exception {
        play(4);
        // One-element arrays let the lambdas read values that are reassigned after the lambda is
        // written, which a plain local would not allow.
        int[] c = {g.num("GameWorld", "cameraX")};
        g.press('1');
        // Key '1' pans the camera left (cameraX falls), '9' pans it right.
        g.waitFor("pan 1", () -> g.num("GameWorld", "cameraX") < c[0]);
        g.release('1');
        c[0] = g.num("GameWorld", "cameraX");
        g.press('9');
        g.waitFor("pan 9", () -> g.num("GameWorld", "cameraX") > c[0]);
        g.release('9');
        Object golfer = g.get("GameWorld", "aimMarker");
        int[] h = {g.num(golfer, "heading")};
        g.press('4');
        // Key '4' raises the heading and '6' lowers it.
        g.waitFor("aim 4", () -> g.num(golfer, "heading") > h[0]);
        g.release('4');
        h[0] = g.num(golfer, "heading");
        g.press('6');
        g.waitFor("aim 6", () -> g.num(golfer, "heading") < h[0]);
        g.release('6');
        g.hold('5', 700);
        g.waitFor("shot", () -> g.num(world(), "count") == 1);
        // One shot costs a twelfth of the 1000 budget, in integer division: 1000 - 83 = 917.
        assertEquals(1000 - 1000 / (3 * 4), g.num(world(), "budget"));
    }

    /** The brake (unlocked by world 1) costs 2 coins; FIRE while the ball rolls uses it. */
    @Test
    public void powerUpIsPickedAndPaidWhileRolling() throws Exception {
        play(3);
        g.call("LevelNames", "unlock", 1);
        // Three coins pay for the brake once; '2' then selects it.
        g.call("Progress", "setTotal", 3);
        g.key('2');
        g.waitFor("brake", () -> g.num("LevelNames", "_selectedLevel") == 1);
        g.hold('5', 700);
        g.waitFor("rolling", () -> playState() == 4);
        // While the ball rolls (playState 4), command 40 is offered on the right soft key.
        g.waitFor("offered", () -> call("GameSystem", "getSoftKeySlot", 40) == 1);
        g.hold('5', 100);
        // A short press pays: 3 coins minus 2 leaves 1.
        g.waitFor("paid", () -> g.num("Progress", "_total") == 1);
        g.waitFor("stopped", () -> playState() != 4);
        // The brake stops the ball in a state below 2, short of the hole.
        assertTrue("braked short of the hole", playState() < 2);
    }

    /** 2/8 with nothing else unlocked says so (text 220); a power-up short of coins is refused. */
    @Test
    public void powerUpNeedsUnlockAndCoins() throws Exception {
        play(3);
        g.key('8');
        // With nothing unlocked, '8' shows text 220 in state 25 until it is confirmed.
        g.waitState(25);
        assertEquals(g.call("GameSystem", "getText", 220), g.get("GameScreen", "text"));
        g.confirm(25);
        g.call("LevelNames", "unlock", 1);
        g.call("Progress", "setTotal", 1);
        g.key('2');
        g.waitFor("brake", () -> g.num("LevelNames", "_selectedLevel") == 1);
        g.hold('5', 700);
        g.waitFor("rolling", () -> playState() == 4);
        Thread.sleep(100);
        // With one coin, command 40 is never offered, so the press that follows leaves the coins
        // alone and the ball sinks.
        assertEquals(-1, call("GameSystem", "getSoftKeySlot", 40));
        g.hold('5', 100);
        g.waitFor("sunk", () -> playState() == 9);
        assertEquals(1, g.num("Progress", "_total"));
    }

    /** A long shot on hole 0 takes the coin on the line and the pickup behind the hole. */
    @Test
    public void coinsAndThePickupAreCollected() throws Exception {
        play(0);
        g.hold('5', 1300);
        g.waitFor("pickup", () -> ((boolean[]) g.get("GameState", "bonusFound"))[0]);
        int coins = g.num("Progress", "_total");
        assertTrue(coins >= 1);
        // Each coin adds 50 to the budget; with one coin the budget must be at least 1000 - 66 +
        // 50 = 984.
        assertTrue(g.num(world(), "budget") >= 1000 - 66 + 50 * coins);
    }

    @Test
    public void finishedHoleIsRatedUnlocksTheNextAndIsSaved() throws Exception {
        play(3);
        g.hold('5', 700);
        // Result screen state 5 with stage 2 marks the finish; stages 5 and 6 below mark the two
        // failures.
        g.waitFor("result", () -> g.state() == 5 && g.num("GameFlow", "_stage") == 2);
        int budget = g.num(world(), "budget");
        assertTrue(budget >= 666);
        // The points shown equal the remaining budget, and that score earns one star and unlocks
        // hole 4.
        assertEquals(budget, g.num("GameFlow", "_points"));
        assertEquals(1, call("GameState", "getStars", 3));
        assertTrue((Boolean) g.call("GameState", "isUnlocked", 4));
        g.key(FIRE);
        assertTrue(g.waitCell(30, 10000));
        assertEquals(1, g.call(g.get("StageSelect", "pageMenu"), "getSelectedIndex"));
        g.stop();
        // start() instead of toMenu() boots without going on to the menu; cell 18 is reached
        // first, where the saved rating and unlock are already loaded.
        g.start(GameHarness.SHIPPED);
        assertTrue(g.waitCell(18, 20000));
        assertEquals(1, call("GameState", "getStars", 3));
        assertTrue((Boolean) g.call("GameState", "isUnlocked", 4));
    }

    /** A shot that uses up the score fails the hole (text 92); the right soft key leaves it. */
    @Test
    public void holeOutOfPointsIsLeft() throws Exception {
        play(4);
        java.lang.reflect.Field budget = world().getClass().getDeclaredField("budget");
        budget.setAccessible(true);
        // The private budget is set to 50 by reflection, so one short shot uses it all up.
        budget.setInt(world(), 50);
        g.hold('5', 250);
        g.waitFor("out of points", () -> g.state() == 5 && g.num("GameFlow", "_stage") == 5);
        String line = ((String[]) g.get("GameFlow", "_txtLines"))[0];
        // The shown line is the first wrapped line of text 92, so only a prefix match is checked.
        assertTrue(line, ((String) g.call("GameSystem", "getText", 92)).startsWith(line));
        // Command 7 on the right soft key leaves the failed hole with no stars.
        g.waitFor("leave offered", () -> call("GameSystem", "getSoftKeySlot", 7) == 1);
        g.go(GameHarness.SOFT_RIGHT, 30);
        assertEquals(0, call("GameState", "getStars", 4));
    }

    /** Hole 3 drains 50 points a second after the first shot: "Time is up!", FIRE plays it again. */
    @Test
    public void timedOutHoleIsRetried() throws Exception {
        play(3);
        g.hold('5', 250);
        g.waitFor("time out", () -> g.state() == 5 && g.num("GameFlow", "_stage") == 6);
        String line = ((String[]) g.get("GameFlow", "_txtLines"))[0];
        assertTrue(line, ((String) g.call("GameSystem", "getText", 74)).startsWith(line));
        // The pause gives the time-out text time to take keys before FIRE retries.
        Thread.sleep(100);
        g.key(FIRE);
        g.waitState(2);
        // A retry resets the budget to 1000 and the shot count to 0, and the failure leaves no
        // stars and hole 4 locked.
        assertEquals(1000, g.num(world(), "budget"));
        assertEquals(0, g.num(world(), "count"));
        assertEquals(0, call("GameState", "getStars", 3));
        assertFalse((Boolean) g.call("GameState", "isUnlocked", 4));
    }
}
