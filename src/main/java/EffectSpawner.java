/*
 * Scatters effects at random screen positions through EffectPool, one per 40 ms of accumulated
 * time, for the first 3000 ms after reset. initRandom must run before update spawns anything,
 * because spawnOne uses the shared Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class EffectSpawner {

    private static Random random;

    private static final int[] spawnIds = {131251, 131251, 131251};

    private static int accumulator;
    private static int totalElapsed;

    public static final void initRandom() {
        random = new Random();
    }

    public static final void shutdown() {
        random = null;
        EffectPool.reset();
    }

    public static final void reset() {
        EffectPool.clearSlots();
        accumulator = 0;
        totalElapsed = 0;
    }

    public static final void update(int dt) {
        EffectPool.advance(dt);

        int delay = 40;
        int spawnTimeout = 3000;

        accumulator += dt;
        totalElapsed += dt;

        if (totalElapsed < spawnTimeout) {
            // Leftover time carries over: a dt of 100 from an empty accumulator spawns two effects
            // and keeps 20, since 20 is not above 40.
            while (accumulator > delay) {
                accumulator -= delay;
                spawnOne();
            }
        }
    }

    private static final void spawnOne() {
        int x = random.nextInt(GameSystem.getScreenWidth());
        int y = random.nextInt(GameSystem.getScreenHeight());
        EffectPool.spawn(spawnIds[random.nextInt(spawnIds.length)], x, y);
    }

    public static final void render(Graphics g) {
        EffectPool.render(g, 0, 0);
    }
}
