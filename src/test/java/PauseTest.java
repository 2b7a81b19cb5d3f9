import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause menu, AMS pause/resume, the story after a hole and saved progress across a restart. */
public class PauseTest {
    private static final int DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE;
    private final GameHarness g = new GameHarness();

    @After
    public void stop() throws Exception {
        g.stop();
    }

    private Object game() {
        return g.get("KeyConstants", "instance");
    }

    private void waitState(int s) throws InterruptedException {
        assertTrue("state " + s, GameHarness.waitUntil(() -> (Integer) g.get(game(), "stateId") == s, 15000));
    }

    private void go(int key, int cell) throws InterruptedException {
        g.key(key);
        assertTrue("cell " + cell, g.waitCell(cell, 15000));
    }

    /** Starts the game (trial on) and skips the title picture to the main menu. */
    private void boot() throws Exception {
        g.start(GameHarness.SHIPPED);
        assertTrue(g.waitCell(18, 20000));
        go(FIRE, 0);
    }

    /** Leaves the trial intro (cell 22) with its continue command once the intro shows it. */
    private void pastTrial(int cell) throws InterruptedException {
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.call("GameSystem", "getKeyState", 1) == 0, 5000));
        go(GameHarness.SOFT_LEFT, cell);
    }

    /** Moves the menu cursor with key until item i is selected. */
    private void move(int key, int i) throws InterruptedException {
        g.key(key);
        assertTrue("item " + i, GameHarness.waitUntil(() -> (Integer) g.call(
                g.get(g.get("DCEvolution", "currentBoard"), "activeSprite"), "getSelectedIndex") == i, 5000));
    }

    /** Answers the tips question and plays hole 0 past its two texts. */
    private void play() throws Exception {
        boot();
        move(DOWN, 2);
        go(FIRE, 22);
        pastTrial(13);
        go(FIRE, 30);
        g.key(FIRE);
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.get("StageSelect", "state") == 1, 5000));
        go(FIRE, 25);
        waitState(7);
        g.key(FIRE);
        waitState(8);
        g.key(FIRE);
        waitState(2);
    }

    /** One full shot sinks hole 0; its result text leads out of the game. */
    private void sink() throws Exception {
        g.press(FIRE);
        Thread.sleep(600);
        g.release(FIRE);
        waitState(9);
        g.key(FIRE);
    }

    @Test
    public void pauseMenuResumesRestartsSetsSoundAndLeaves() throws Exception {
        play();
        go(GameHarness.SOFT_LEFT, 9);
        assertEquals(-1, g.get(game(), "currentSoundId"));
        move(DOWN, 1);
        g.key(FIRE);
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.get("GameSystem", "soundState") == 0, 5000));
        move(GameHarness.UP, 0);
        go(FIRE, 25);
        assertEquals(2, g.get(game(), "stateId"));
        assertEquals(65641, g.get(game(), "currentSoundId"));
        go(GameHarness.SOFT_LEFT, 9);
        assertEquals(0, g.call(g.get(g.get("DCEvolution", "currentBoard"), "activeSprite"), "getItemSelection", 1));
        move(DOWN, 1);
        move(DOWN, 3);
        go(FIRE, 25);
        waitState(7);
        g.key(FIRE);
        waitState(8);
        g.key(FIRE);
        waitState(2);
        go(GameHarness.SOFT_LEFT, 9);
        move(GameHarness.UP, 4);
        go(FIRE, 30);
    }

    @Test
    public void midletPauseComesBackToThePauseMenu() throws Exception {
        play();
        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(g.midlet).startApp();
        assertTrue(g.waitCell(9, 15000));
        go(GameHarness.SOFT_RIGHT, 25);
        assertEquals(2, g.get(game(), "stateId"));
    }

    @Test
    public void storyPagesFollowTheHoleOnceAllGoalsAreDone() throws Exception {
        play();
        g.call("Config", "pause");  // the game's own cheat: every goal reached
        sink();
        assertTrue(g.waitCell(33, 15000));
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.get("GameScreen2", "currentState") == 1, 5000));
        g.key(FIRE);
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.get("GameScreen2", "stageIndex") == 1
                && (Integer) g.get("GameScreen2", "currentState") == 1, 5000));
        go(FIRE, 30);
        assertFalse((Boolean) g.get("GameScreen2", "enabled"));
    }

    @Test
    public void progressIsKeptAcrossARestart() throws Exception {
        play();
        sink();
        assertTrue(g.waitCell(30, 15000));
        Object stars = g.call("GameState", "getStars", 0);
        assertTrue((Short) stars > 0);
        g.stop();
        boot();
        assertTrue((Boolean) g.call("GameState", "isUnlocked", 1));
        assertEquals(stars, g.call("GameState", "getStars", 0));
        move(DOWN, 2);
        go(FIRE, 22);
        pastTrial(30);
    }
}
