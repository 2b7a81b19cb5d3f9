/*
 * Drives the game through a GameHarness to check start-up, the main menu's Exit item, a
 * player-name setting and a digit code that sets an "unlocked" flag. Each test starts the harness,
 * sometimes with a copy of GameHarness.SHIPPED that has one setting changed. It sends keys, then
 * polls screen pixels, cell numbers or fields read by name until a timeout. The @After method
 * stops the harness after every test.
 */
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Jobs: start-up to the main menu, exit from the menu, the cheat code, the player page. */
public class StartTest {
    private final GameHarness g = new GameHarness();

    @After
    public void stop() throws Exception {
        g.stop();
    }

    /**
     * Counts near-black pixels in rows 100 to 239 of a 240-wide screen, indices 24000 to 57599;
     * the mask clears the low five bits of each channel, so 0xFF1F1F1F counts but 0xFF202020 does
     * not.
     */
    private int dark(int[] s) {
        int n = 0;
        for (int i = 100 * 240; i < 240 * 240; i++) {
            n += (s[i] & 0xE0E0E0) == 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startShowsLoadingBarTitleThenMenuAndKeySkipsTitle() throws Exception {
        g.start(GameHarness.SHIPPED);
        // the loading bar: white screen, black outline of the centred 120x12 bar
        assertTrue(GameHarness.waitUntil(() -> {
            int[] s = g.screen();
            // Column 60 is the left edge of a 120-wide bar centred in 240, since (240 - 120) / 2 =
            // 60; -1 is opaque white.
            return s[0] == -1 && s[154 * 240 + 60] == 0xFF000000;
        }, 10000));
        // the splash picture (cell 17, 32x32) stays up until its timer runs out
        assertTrue(g.waitCell(17, 15000));
        // A second later the cell must still be 17, so the splash is not left early.
        Thread.sleep(1000);
        assertEquals(17, g.cell());
        int[] splash = g.screen();
        // The 32x32 picture at centre column 120 spans about columns 104 to 135, so column 160
        // stays white.
        assertNotEquals(-1, splash[160 * 240 + 120]);
        assertEquals(-1, splash[160 * 240 + 160]);
        assertTrue(g.waitCell(18, 15000));
        assertEquals(false, g.get("SplashScreen", "running"));
        int[] title = g.screen();
        assertNotEquals(-1, title[160 * 240 + 120]);
        // The title has no dark lower pixels, while the menu has more than 200, which tells the
        // two screens apart.
        assertEquals(0, dark(title));
        long t = System.currentTimeMillis();
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(0, 15000));
        // FIRE skips the title: the menu shows within 3 seconds rather than after the title's own
        // wait.
        assertTrue(System.currentTimeMillis() - t < 3000);
        assertTrue(GameHarness.waitUntil(() -> g.selected() == 0, 2000));
        assertTrue(dark(g.screen()) > 200);
    }

    @Test
    public void exitItemEndsTheMidlet() throws Exception {
        g.toMenu(GameHarness.SHIPPED);
        // Item 10 is Exit, the last item the cursor reaches.
        g.select(10);
        g.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitUntil(g::exited, 10000));
    }

    @Test
    public void playerSettingShowsMenuItemWhosePageNamesThePlayer() throws Exception {
        // Copied so the shared SHIPPED map is left unchanged for other tests; Setting-23 supplies
        // the name.
        Map<String, String> p = new HashMap<String, String>(GameHarness.SHIPPED);
        p.put("Setting-23", "Alice");
        g.toMenu(p);
        g.select(9);
        g.go(GameHarness.FIRE, 8);
        Object page = g.get(g.get("DCEvolution", "currentBoard"), "activeMenu");
        // Row 0 of the wrapped label holds the first line's words, so "Player:" and "Alice" join
        // back into one string.
        assertEquals("Player: Alice", String.join(" ", ((String[][]) g.get(page, "wrappedLabel"))[0]));
        g.go(GameHarness.FIRE, 0);
    }

    @Test
    public void cheatCodeUnlocksHolesAndPlayKeys() throws Exception {
        Map<String, String> p = new HashMap<String, String>(GameHarness.SHIPPED);
        // Setting-16 turns the cheat feature on; the digits are then typed on the main menu.
        p.put("Setting-16", "1");
        g.toMenu(p);
        for (char c : "7863224328".toCharArray()) {
            g.key(c);
        }
        assertTrue(GameHarness.waitUntil(() -> (Boolean) g.get(g.game(), "unlocked"), 5000));
        g.pastTrial();
        assertTrue(g.waitCell(13, 15000));
        g.key(GameHarness.DOWN);
        g.go(GameHarness.FIRE, 30); // no tips
        g.key(GameHarness.DOWN);
        g.openPage();
        g.key(GameHarness.DOWN);
        // '1' in the hole list unlocks the highlighted hole 5 (id 4) and rates it 1
        g.key('1');
        assertTrue(GameHarness.waitUntil(() -> (Boolean) g.call("GameState", "isUnlocked", 4), 5000));
        assertEquals((short) 1, g.call("GameState", "getStars", 4));
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(25, 20000));
        assertTrue(GameHarness.waitUntil(() -> g.state() == 2, 15000));
        // The total is read before the key so that '1' can be shown to add exactly one coin.
        int coins = (Integer) g.call("Progress", "getTotal");
        g.key('1');
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.call("Progress", "getTotal") == coins + 1, 5000));
        g.key('2');
        assertTrue(GameHarness.waitUntil(() -> (Boolean) g.call("Config", "isDone"), 5000));
    }

    @Test
    public void cheatCodeIsIgnoredWithoutTheFeature() throws Exception {
        g.toMenu(GameHarness.SHIPPED);
        for (char c : "7863224328".toCharArray()) {
            g.key(c);
        }
        // the code's 2s and 8s move the cursor round to Exit once all keys are taken
        assertTrue(GameHarness.waitUntil(() -> g.selected() == 10, 5000));
        // Without the feature the flag stays false, even though all ten keys were taken.
        assertEquals(false, g.get(g.game(), "unlocked"));
    }
}
