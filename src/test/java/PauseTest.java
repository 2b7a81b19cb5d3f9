/*
 * Plays hole 0 through harness key presses and checks the pause menu, a pause and resume sent as
 * the platform's application manager would send them, the story pages after a sunk hole, and
 * progress kept after the game is stopped and booted again. The helpers share the sequence: play()
 * reaches a hole in play state 2, sink() takes it to state 9 and out, and move() waits for each
 * cursor step so the next key is not pressed before the menu has moved.
 */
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

    /** Moves the menu cursor with key until item i is selected. */
    private void move(int key, int i) throws InterruptedException {
        g.key(key);
        // Waiting on the selection makes each key press count as exactly one step.
        assertTrue("item " + i, GameHarness.waitUntil(() -> g.selected() == i, 5000));
    }

    /** Answers the tips question and plays hole 0 past its two texts. */
    private void play() throws Exception {
        g.toLevelSelect(true);
        g.openPage();
        // FIRE on the page enters cell 25; the two confirms dismiss the hole's texts in cells 7
        // and 8.
        g.go(FIRE, 25);
        g.confirm(7);
        g.confirm(8);
        g.waitState(2);
    }

    /** One full shot sinks hole 0; its result text leads out of the game. */
    private void sink() throws Exception {
        g.hold(FIRE, 600);
        g.waitState(9);
        g.key(FIRE);
    }

    @Test
    public void pauseMenuResumesRestartsSetsSoundAndLeaves() throws Exception {
        play();
        // The left soft key opens the pause menu (cell 9) while no music is playing.
        g.go(GameHarness.SOFT_LEFT, 9);
        assertEquals(-1, g.get(g.game(), "currentSoundId"));
        move(DOWN, 1);
        g.key(FIRE);
        // Item 1 toggles the sound, and soundState turns to 0.
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.get("GameSystem", "soundState") == 0, 5000));
        move(GameHarness.UP, 0);
        g.go(FIRE, 25);
        assertEquals(2, g.state());
        // Resuming returns to play state 2, now with the hole's music.
        assertEquals(65641, g.get(g.game(), "currentSoundId"));
        g.go(GameHarness.SOFT_LEFT, 9);
        // Reopened, the sound item shows the 0 just chosen.
        assertEquals(0, g.call(g.get(g.get("DCEvolution", "currentBoard"), "activeMenu"), "getItemSelection", 1));
        move(DOWN, 1);
        move(DOWN, 3);
        // Item 3 restarts the hole, so both texts come back before play.
        g.go(FIRE, 25);
        g.confirm(7);
        g.confirm(8);
        g.waitState(2);
        g.go(GameHarness.SOFT_LEFT, 9);
        // One UP from the first item wraps to item 4, which leaves the hole for cell 30.
        move(GameHarness.UP, 4);
        g.go(FIRE, 30);
    }

    @Test
    public void midletPauseComesBackToThePauseMenu() throws Exception {
        play();
        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
        // The game must come back to the pause menu rather than straight to play; the right soft
        // key then resumes to state 2.
        MIDletBridge.getMIDletAccess(g.midlet).startApp();
        assertTrue(g.waitCell(9, 15000));
        g.go(GameHarness.SOFT_RIGHT, 25);
        assertEquals(2, g.state());
    }

    @Test
    public void storyPagesFollowTheHoleOnceAllGoalsAreDone() throws Exception {
        play();
        g.call("Config", "reachAll");  // the game's own cheat: every goal reached
        sink();
        assertTrue(g.waitCell(33, 15000));
        // Sinking with every goal reached opens the story (cell 33); FIRE moves from page 0 to
        // page 1.
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.get("StoryScreen", "currentState") == 1, 5000));
        g.key(FIRE);
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.get("StoryScreen", "pageIndex") == 1
                && (Integer) g.get("StoryScreen", "currentState") == 1, 5000));
        g.go(FIRE, 30);
        // After the story is left, unseen is false.
        assertFalse((Boolean) g.get("StoryScreen", "unseen"));
    }

    @Test
    public void progressIsKeptAcrossARestart() throws Exception {
        play();
        sink();
        assertTrue(g.waitCell(30, 15000));
        // getStars returns a Short, so the value is kept as Object and compared after the restart.
        Object stars = g.call("GameState", "getStars", 0);
        assertTrue((Short) stars > 0);
        g.stop();
        g.toMenu(GameHarness.SHIPPED);
        // The next hole's unlock and the star count must both come back from the saved record.
        assertTrue((Boolean) g.call("GameState", "isUnlocked", 1));
        assertEquals(stars, g.call("GameState", "getStars", 0));
        g.pastTrial();
        assertTrue(g.waitCell(30, 20000));
    }
}
