/*
 * Drives the options menu, help and about pages with harness key presses and checks the game's own
 * fields for the effect. menu() reads whichever menu the current board shows, option() reads the
 * value displayed for one item, and waitFor polls a static field for up to five seconds, because
 * each toggle takes effect on the game's thread after the key press returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Options (sound, tips, reset progress) and the help and about pages. */
public class OptionsTest {
    private static final int FIRE = GameHarness.FIRE;
    /**
     * A new harness for each test, since JUnit makes a new instance per test method.
     */
    private final GameHarness g = new GameHarness();

    @After
    public void stop() throws Exception {
        g.stop();
    }

    private Object menu() {
        // currentBoard is read on every call, so the menu returned always belongs to the screen
        // shown now.
        return g.get(g.get("DCEvolution", "currentBoard"), "activeMenu");
    }

    /** Starts the game (trial on), skips the title picture and opens the main menu's item. */
    private void open(int item, int cell) throws Exception {
        g.toMenu(GameHarness.SHIPPED);
        g.select(item);
        g.go(FIRE, cell);
    }

    private int option(int item) {
        return (Integer) g.call(menu(), "getItemSelection", item);
    }

    private void waitFor(String cls, String field, Object value) throws InterruptedException {
        // equals() compares the boxed Integer or Boolean by value; the field name becomes the
        // failure message.
        assertTrue(field, GameHarness.waitUntil(() -> value.equals(g.get(cls, field)), 5000));
    }

    @Test
    public void soundOptionSwitchesSoundAndMenusPickTheirMusic() throws Exception {
        open(5, 3);
        Object game = g.game();
        // The options screen starts with no music (-1), while sound shows choice 1.
        assertEquals(-1, g.get(game, "currentSoundId"));
        assertEquals(1, option(0));
        g.key(FIRE);
        waitFor("GameSystem", "soundState", 0);
        g.go(GameHarness.SOFT_RIGHT, 0);
        // Once the sound is toggled and the menu reopened, the main menu starts its music.
        assertEquals(65639, g.get(game, "currentSoundId"));
        g.go(FIRE, 3);
        // The displayed choice follows the toggle to 0; a second FIRE moves soundState to 3.
        assertEquals(0, option(0));
        g.key(FIRE);
        waitFor("GameSystem", "soundState", 3);
    }

    @Test
    public void tipsOptionSwitchesTips() throws Exception {
        open(5, 3);
        // Tips start at choice 0; after one toggle tipsOn is true and the item shows 1.
        assertEquals(0, option(3));
        g.select(3);
        g.key(FIRE);
        waitFor("TipStore", "tipsOn", true);
        g.go(GameHarness.SOFT_RIGHT, 0);
        g.go(FIRE, 3);
        assertEquals(1, option(3));
        g.select(3);
        g.key(FIRE);
        waitFor("TipStore", "tipsOn", false);
    }

    @Test
    public void resetProgressAsksTheTipsQuestionAgain() throws Exception {
        g.toLevelSelect(true);
        // Reaching the level select leaves a saved "evolutiondata" record, which the reset must
        // delete.
        assertNotNull(g.call("GameSystem", "readData", "evolutiondata"));
        g.go(GameHarness.SOFT_RIGHT, 0);
        g.select(5);
        g.go(FIRE, 3);
        // Item 7 of the options menu is the reset; the record vanishing proves it ran.
        g.select(7);
        g.key(FIRE);
        assertTrue(GameHarness.waitUntil(() -> g.call("GameSystem", "readData", "evolutiondata") == null, 5000));
        g.go(GameHarness.SOFT_RIGHT, 0);
        g.pastTrial();
        // With the save gone, passing the trial gate reaches cell 13 again.
        assertTrue(g.waitCell(13, 20000));
    }

    @Test
    public void helpAndAboutPagesShowTheirTextAndGoBack() throws Exception {
        open(6, 6);
        g.go(FIRE, 0);
        g.select(5);
        g.go(FIRE, 3);
        g.select(6);
        g.go(FIRE, 7);
        // The page's text wraps between words.
        String text = (String) g.call("GameSystem", "getText", 115);
        String[] lines = ((String[][]) g.get(menu(), "wrappedLabel"))[0];
        // Replacing each escaped line break with a space and joining the wrapped lines with spaces
        // give the same string only if every line ends at a space or at an escaped break.
        assertEquals(text.replace("\\n", " "), String.join(" ", lines));
        g.go(FIRE, 3);
    }
}
