import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs: the level select (pages, holes, icons, back) and the bonus hole. */
public class LevelSelectTest {
    private final GameHarness g = new GameHarness();

    @After
    public void stop() throws Exception {
        g.stop();
    }

    private int state() {
        // 0 is the page list, 1 the hole list and 2 the hole info.
        return (Integer) g.get("StageSelect", "state");
    }

    /** Presses key and waits for StageSelect to be in state s. */
    private void key(int key, int s) throws Exception {
        g.key(key);
        // Fails the test if the state is not reached within 5 seconds.
        assertTrue(GameHarness.waitUntil(() -> state() == s, 5000));
    }

    /** Main menu, Play, trial intro, tips question: to the page list. */
    private void select() throws Exception {
        g.toLevelSelect(true);
        assertEquals(0, state());
    }

    private Object rate(int hole, int score) {
        return g.call("GameState", "updateStars", hole, score);
    }

    /** The icon pixel of list row i. */
    private int icon(int[] s, int i) {
        // Rows are 26 pixels apart from y = 61, sampled at x = 19 on the 240-wide screen. Row 2 is
        // at (61 + 52) * 240 + 19.
        return s[(61 + 26 * i) * 240 + 19];
    }

    @Test
    public void pagesAndHolesShowLockSpecialAndRatingIconsThenBack() throws Exception {
        select();
        // Tutorial and world 1-1 open, the rest locked
        assertArrayEquals(new int[] {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
                (int[]) g.get("StageSelect", "lockFlags"));
        int[] s = g.screen();
        assertEquals(icon(s, 0), icon(s, 1));
        assertNotEquals(icon(s, 1), icon(s, 2));
        key(GameHarness.DOWN, 0);
        key(GameHarness.FIRE, 1);
        // holes 4..7 played: ratings 1, 2, 3, and a hole in one
        rate(3, 1000);
        rate(4, 500);
        rate(5, 100);
        rate(6, 700);
        g.call("GameState", "recordHoleInOne", 6, true);
        // Back to the page list and in again, so cellStates is rebuilt from the new ratings.
        g.soft(GameHarness.SOFT_RIGHT, 5);
        assertTrue(GameHarness.waitUntil(() -> state() == 0, 5000));
        key(GameHarness.DOWN, 0);
        key(GameHarness.FIRE, 1);
        assertArrayEquals(new int[] {2, 3, 4, 1, 5, -1, -1, -1, -1, -1, 0},
                (int[]) g.get("StageSelect", "cellStates"));
        s = g.screen();
        // The six rows shown must all have different icons.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < i; j++) {
                assertNotEquals(icon(s, i), icon(s, j));
            }
        }
        g.soft(GameHarness.SOFT_RIGHT, 5);
        assertTrue(GameHarness.waitUntil(() -> state() == 0, 5000));
        // Back from the page list returns to the main menu (cell 0).
        g.soft(GameHarness.SOFT_RIGHT, 13);
        assertTrue(g.waitCell(0, 15000));
    }

    @Test
    public void bonusHoleStaysShutUntilWorld4IsDoneThenPlays() throws Exception {
        select();
        // Twelve DOWNs move to the last page of the list.
        for (int i = 0; i < 12; i++) {
            g.key(GameHarness.DOWN);
        }
        key(GameHarness.FIRE, 1);
        assertEquals(4, g.call("GameState", "getCurrentStage"));
        // highlighting the trailing cell opens the info; locked, its only key goes back
        for (int i = 0; i < 2; i++) {
            // Up to five DOWNs per pass. The loop stops as soon as the info state shows, so the
            // ignored waitUntil result does not matter.
            for (int j = 0; j < 5 && state() == 1; j++) {
                g.key(GameHarness.DOWN);
                GameHarness.waitUntil(() -> state() == 2, 500);
            }
            assertEquals(2, state());
            if (i == 0) {
                // Command 1 on the left soft key returns to the hole list (cell 30).
                g.soft(GameHarness.SOFT_LEFT, 1);
                assertTrue(GameHarness.waitUntil(() -> state() == 1, 5000));
                assertEquals(30, g.cell());
                // every hole of world 4's last page rated: the bonus hole unlocks
                for (int h = 95; h < 99; h++) {
                    rate(h, 500);
                }
            }
        }
        g.soft(GameHarness.SOFT_LEFT, 32);
        assertTrue(g.waitCell(25, 20000));
        assertEquals(99, g.call("GameState", "getLevel"));
        // the bonus hole's own tip (text 136) shows before play
        assertTrue(GameHarness.waitUntil(() -> g.state() == 1, 15000));
    }

    @Test
    public void lockedHoleCannotBeEnteredAndNextPageOpensOnlyWhenAllRated1Or2() throws Exception {
        select();
        key(GameHarness.DOWN, 0);
        key(GameHarness.FIRE, 1);
        Object menu = g.get("StageSelect", "pageMenu");
        g.key(GameHarness.DOWN);
        g.key(GameHarness.FIRE); // hole 5 is locked
        g.key(GameHarness.DOWN); // taken only if FIRE left no result
        // Index 2 means both DOWNs moved the list, so FIRE on the locked hole opened nothing.
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.call(menu, "getSelectedIndex") == 2, 5000));
        assertTrue(g.waitCell(30, 1000));
        assertEquals(1, state());
        for (int h = 3; h < 12; h++) {
            rate(h, 1000);
        }
        rate(3, 100); // a worse score keeps the best rating
        assertEquals((short) 1, g.call("GameState", "getStars", 3));
        rate(12, 100); // rating 3 does not clear the page
        assertFalse((Boolean) g.call("GameState", "isNodeCleared", 1, 1));
        assertEquals(9, g.get("StageSelect", "focusIndex"));
        // Rating 1 on the last hole clears node (1, 1) and unlocks hole 13.
        rate(12, 1000);
        assertTrue((Boolean) g.call("GameState", "isNodeCleared", 1, 1));
        assertTrue((Boolean) g.call("GameState", "isUnlocked", 13));
        assertEquals(1, g.call("GameState", "getCurrentNode"));
    }
}
