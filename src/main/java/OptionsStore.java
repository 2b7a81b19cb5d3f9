/*
 * Static hooks for an options screen whose only persistent setting is the sound flag. enterState,
 * enter, paint and onEvent do nothing, and update returns -1. releaseAll drops the cached
 * animations and labels and releases the tiled background. readState and writeState move soundOn
 * as a single boolean, so both must sit at the same stream position; reset turns sound back on.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class OptionsStore {
    private static final int[] emptySlots = new int[]{-1, -1, -1, -1, -1, -1};
    private static Animation[] iconAnimations;
    private static Animation cursorAnimation;
    private static Animation frameAnimation;
    private static final int[] resourceIds = new int[]{187, 188, 189, 190, 191, 192};
    private static String[] labels;
    private static boolean soundOn = true;

    /**
     * The number of load steps is fixed at 3.
     */
    public static final int getLoadSteps() {
        return 3;
    }

    public static final void enterState(int step, BitmapFont font) {
    }

    public static final void releaseAll() {
        iconAnimations = null;
        cursorAnimation = null;
        frameAnimation = null;
        labels = null;
        TiledBackground.releaseBackground(true);
    }

    public static final void enter() {
    }

    public static final int update(int elapsed) {
        // Always -1: the screen never ends on its own.
        return -1;
    }

    public static final void paint(Graphics g) {
    }

    public static final void onEvent(int key, int type) {
    }

    public static final void readState(DataInputStream stream) throws IOException {
        soundOn = stream.readBoolean();
    }

    public static final void writeState(DataOutputStream stream) throws IOException {
        stream.writeBoolean(soundOn);
    }

    public static final void reset() {
        soundOn = true;
    }
}
