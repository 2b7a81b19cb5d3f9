import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** IntMath on the live game: math, frames by id, the image queue and use counts. */
public class IntMathTest {
    private final GameHarness g = new GameHarness();

    @Before
    public void boot() throws Exception {
        g.toMenu(GameHarness.SHIPPED);
    }

    @After
    public void stop() throws Exception {
        g.stop();
    }

    private Object im(String name, Object... args) {
        return g.call("IntMath", name, args);
    }

    /** Draws frame id through the game's Animation at (4, 4) on a white 40x40 image. */
    private int[] draw(int id) {
        // The id goes through AssetManager, so the frame is drawn by the Animation it returns, not
        // read directly.
        Object anim = g.call(g.call("AssetManager", "getInstance"), "getResource", id);
        Image img = Image.createImage(40, 40);
        g.call(anim, "drawAt", img.getGraphics(), 4, 4);
        int[] px = new int[40 * 40];
        // The scan length is 40, so pixel (x, y) is at y * 40 + x.
        img.getRGB(px, 0, 40, 0, 0, 40, 40);
        return px;
    }

    @Test
    public void sinCosHaveTheirSignsAndScale() {
        // Angle units: 256 is a quarter turn and -256 equals 768. Results are scaled so that 32768
        // stands for 1.0.
        int[][] sinCos = {{0, 0, 32768}, {256, 32768, 0}, {512, 0, -32768}, {768, -32768, 0},
            {-256, -32768, 0}};
        for (int[] s : sinCos) {
            assertEquals("sin " + s[0], s[1], im("sin", s[0]));
            assertEquals("cos " + s[0], s[2], im("cos", s[0]));
        }
        assertEquals(-7, im("min", 3, -7));
        assertEquals(3, im("max", 3, -7));
    }

    @Test
    public void frameIsReadByIdAndDrawnThroughAnimation() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/r/131273"));
        // The resource is a run of big-endian shorts. The length comes from available(), read
        // once.
        short[] want = new short[in.available() / 2];
        for (int i = 0; i < want.length; i++) {
            want[i] = in.readShort();
        }
        short[] f = (short[]) im("load", 131273, true);
        assertArrayEquals(want, f);
        // A second load returns the same cached array, not a new copy.
        assertSame(f, im("load", 131273, true));
        // A 32x32 box 0x2A4A6A with a 0x335577 square inset by 4.
        int[] px = draw(131273);
        // (5, 5) lies inside the box drawn at offset 4. (20, 20) lies in the inset square. (37,
        // 37) is past 4 + 32 = 36 and stays white. The mask drops alpha.
        assertEquals(0x2A4A6A, px[5 * 40 + 5] & 0xFFFFFF);
        assertEquals(0x335577, px[20 * 40 + 20] & 0xFFFFFF);
        assertEquals(0xFFFFFF, px[37 * 40 + 37] & 0xFFFFFF);
    }

    @Test
    public void imagesAreQueuedLoadedAndDroppedWhenUnused() {
        // No shipped frame draws an image, so one that draws image 4 (/r/131076, a 32x32 PNG of
        // 0x3CA03C) is cached under the free id 131274.
        short[] f = {0, 0, 32, 32, 1, 1, 0, 13, 100, (short) 0xFF80, (short) 0x8080, 0, 0,
            0, 1, 1, 0, 0, 4, 0};
        g.call(g.get("IntMath", "frames"), "put", 131274, f);
        Vector<?> images = (Vector<?>) g.get("IntMath", "images");
        int pending = (Integer) im("pendingCount");
        // With false the image is only queued: its slot stays null until loadNext loads it.
        im("load", 131274, false);
        assertNull(images.elementAt(4));
        assertEquals(pending + 1, im("pendingCount"));
        im("loadNext");
        assertEquals(pending, im("pendingCount"));
        assertNotNull(images.elementAt(4));

        // The Animation retains the frame: flush keeps its image until it is released.
        assertEquals(0x3CA03C, draw(131274)[10 * 40 + 10] & 0xFFFFFF);
        // The frame is still held by the Animation, so flush must not drop the image.
        im("flush");
        assertNotNull(images.elementAt(4));
        g.call(g.call(g.call("AssetManager", "getInstance"), "getResource", 131274), "release");
        assertNull(images.elementAt(4));
    }
}
