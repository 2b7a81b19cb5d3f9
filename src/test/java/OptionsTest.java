import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Options (sound, tips, reset progress) and the help and about pages. */
public class OptionsTest {
    private static final int DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE;
    private final GameHarness g = new GameHarness();

    @After
    public void stop() throws Exception {
        g.stop();
    }

    private Object menu() {
        return g.get(g.get("DCEvolution", "currentBoard"), "activeSprite");
    }

    private void go(int key, int cell) throws InterruptedException {
        g.key(key);
        assertTrue("cell " + cell, g.waitCell(cell, 15000));
    }

    private int selected() {
        return (Integer) g.call(menu(), "getSelectedIndex");
    }

    /** Leaves the trial intro (cell 22) with its continue command once the intro shows it. */
    private void pastTrial(int cell) throws InterruptedException {
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.call("GameSystem", "getKeyState", 1) == 0, 5000));
        go(GameHarness.SOFT_LEFT, cell);
    }

    /** Moves the menu cursor down to item i. */
    private void select(int i) throws InterruptedException {
        for (int n = 0; selected() != i; n++) {
            int was = selected();
            assertTrue("item " + i, n < 12);
            g.key(DOWN);
            assertTrue(GameHarness.waitUntil(() -> selected() != was, 5000));
        }
    }

    /** Starts the game (trial on), skips the title picture and opens the main menu's item. */
    private void open(int item, int cell) throws Exception {
        g.start(GameHarness.SHIPPED);
        assertTrue(g.waitCell(18, 20000));
        go(FIRE, 0);
        select(item);
        go(FIRE, cell);
    }

    private int option(int item) {
        return (Integer) g.call(menu(), "getItemSelection", item);
    }

    private void waitFor(String cls, String field, Object value) throws InterruptedException {
        assertTrue(field, GameHarness.waitUntil(() -> value.equals(g.get(cls, field)), 5000));
    }

    @Test
    public void soundOptionSwitchesSoundAndMenusPickTheirMusic() throws Exception {
        open(5, 3);
        Object game = g.get("KeyConstants", "instance");
        assertEquals(-1, g.get(game, "currentSoundId"));
        assertEquals(1, option(0));
        g.key(FIRE);
        waitFor("GameSystem", "soundState", 0);
        go(GameHarness.SOFT_RIGHT, 0);
        assertEquals(65639, g.get(game, "currentSoundId"));
        go(FIRE, 3);
        assertEquals(0, option(0));
        g.key(FIRE);
        waitFor("GameSystem", "soundState", 3);
    }

    @Test
    public void tipsOptionSwitchesTips() throws Exception {
        open(5, 3);
        assertEquals(0, option(3));
        select(3);
        g.key(FIRE);
        waitFor("TipStore", "unlocked", true);
        go(GameHarness.SOFT_RIGHT, 0);
        go(FIRE, 3);
        assertEquals(1, option(3));
        select(3);
        g.key(FIRE);
        waitFor("TipStore", "unlocked", false);
    }

    @Test
    public void resetProgressAsksTheTipsQuestionAgain() throws Exception {
        open(2, 22);
        pastTrial(13);
        go(FIRE, 30);
        assertNotNull(g.call("GameSystem", "readData", "evolutiondata"));
        go(GameHarness.SOFT_RIGHT, 0);
        select(5);
        go(FIRE, 3);
        select(7);
        g.key(FIRE);
        assertTrue(GameHarness.waitUntil(() -> g.call("GameSystem", "readData", "evolutiondata") == null, 5000));
        go(GameHarness.SOFT_RIGHT, 0);
        select(2);
        go(FIRE, 22);
        pastTrial(13);
    }

    @Test
    public void helpAndAboutPagesShowTheirTextAndGoBack() throws Exception {
        open(6, 6);
        go(FIRE, 0);
        select(5);
        go(FIRE, 3);
        select(6);
        go(FIRE, 7);
        // The page's text wraps between words.
        String text = (String) g.call("GameSystem", "getText", 115);
        String[] lines = ((String[][]) g.get(menu(), "wrappedLabel"))[0];
        assertEquals(text.replace("\\n", " "), String.join(" ", lines));
        go(FIRE, 3);
    }
}
