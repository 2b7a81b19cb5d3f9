import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Jobs: start-up to the main menu, exit from the menu, the cheat code. */
public class StartTest {
    private final GameHarness g = new GameHarness();

    @After
    public void stop() throws Exception {
        g.stop();
    }

    private int sel() {
        Object m = g.get(g.get("DCEvolution", "currentBoard"), "activeSprite");
        return m == null ? -1 : (Integer) g.call(m, "getSelectedIndex");
    }

    /** Moves the main menu's cursor down to item. */
    private void pick(int item) throws Exception {
        GameHarness.waitUntil(() -> sel() >= 0, 2000);
        for (int i = 0; i < 6 && sel() != item; i++) {
            int s = sel();
            g.key(GameHarness.DOWN);
            GameHarness.waitUntil(() -> sel() != s, 2000);
        }
        assertEquals(item, sel());
    }

    private void menu(Map<String, String> props) throws Exception {
        g.start(props);
        assertTrue(g.waitCell(18, 15000));
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(0, 15000));
    }

    /** Presses a soft key once it holds command cmd. */
    private void soft(int key, int cmd) throws Exception {
        int slot = key == GameHarness.SOFT_LEFT ? 0 : 1;
        assertTrue(GameHarness.waitUntil(() -> ((int[]) g.get("GameSystem", "softKeys"))[slot] == cmd, 5000));
        g.key(key);
    }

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
            return s[0] == -1 && s[154 * 240 + 60] == 0xFF000000;
        }, 10000));
        assertTrue(g.waitCell(18, 15000));
        assertEquals(false, g.get("SplashScreen", "running"));
        int[] title = g.screen();
        assertNotEquals(-1, title[160 * 240 + 120]);
        assertEquals(0, dark(title));
        long t = System.currentTimeMillis();
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(0, 15000));
        assertTrue(System.currentTimeMillis() - t < 3000);
        assertTrue(GameHarness.waitUntil(() -> sel() == 0, 2000));
        assertTrue(dark(g.screen()) > 200);
    }

    @Test
    public void exitItemEndsTheMidlet() throws Exception {
        menu(GameHarness.SHIPPED);
        pick(10);
        g.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitUntil(g::exited, 10000));
    }

    @Test
    public void cheatCodeUnlocksHolesAndPlayKeys() throws Exception {
        Map<String, String> p = new HashMap<String, String>(GameHarness.SHIPPED);
        p.put("Setting-16", "1");
        menu(p);
        for (char c : "7863224328".toCharArray()) {
            g.key(c);
        }
        Object kc = g.get("KeyConstants", "instance");
        assertTrue(GameHarness.waitUntil(() -> (Boolean) g.get(kc, "unlocked"), 5000));
        pick(2);
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(22, 15000));
        soft(GameHarness.SOFT_LEFT, 1);
        assertTrue(g.waitCell(13, 15000));
        g.key(GameHarness.DOWN);
        g.key(GameHarness.FIRE); // no tips
        assertTrue(g.waitCell(30, 15000));
        g.key(GameHarness.DOWN);
        g.key(GameHarness.FIRE);
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.get("StageSelect", "state") == 1, 5000));
        g.key(GameHarness.DOWN);
        // '1' in the hole list unlocks the highlighted hole 5 (id 4) and rates it 1
        g.key('1');
        assertTrue(GameHarness.waitUntil(() -> (Boolean) g.call("GameState", "isUnlocked", 4), 5000));
        assertEquals((short) 1, g.call("GameState", "getStars", 4));
        g.key(GameHarness.FIRE);
        assertTrue(g.waitCell(25, 20000));
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.get(kc, "stateId") == 2, 15000));
        int coins = (Integer) g.call("Progress", "getTotal");
        g.key('1');
        assertTrue(GameHarness.waitUntil(() -> (Integer) g.call("Progress", "getTotal") == coins + 1, 5000));
        g.key('2');
        assertTrue(GameHarness.waitUntil(() -> (Boolean) g.call("Config", "isDone"), 5000));
    }

    @Test
    public void cheatCodeIsIgnoredWithoutTheFeature() throws Exception {
        menu(GameHarness.SHIPPED);
        for (char c : "7863224328".toCharArray()) {
            g.key(c);
        }
        // the code's 2s and 8s move the cursor round to Exit once all keys are taken
        assertTrue(GameHarness.waitUntil(() -> sel() == 10, 5000));
        assertEquals(false, g.get(g.get("KeyConstants", "instance"), "unlocked"));
    }
}
