/*
 * Callbacks fall into three groups: per-frame work (update, paint and key handling by screen),
 * resource loading counted in steps per kind and per screen with a percentage for the loading
 * display, and menu construction. For menu construction, a MenuList receives a title, soft keys,
 * items, option items and a style, and is then laid out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens' callbacks used by Board: per-screen update, keys, actions, loading and painting.
 * Each screen is a Board cell; a kind is a group of screens that share loaded resources.
 */
public interface Renderer {
    int updateScreen(int screen, int elapsed);
    void enterScreen(int previousScreen, int screen, MenuList currentContainer);
    boolean isLocked(int n);
    void doAction(int screen, int action);
    void paintScreen(int screen, Graphics graphics);
    void paintMenu(int screen, Graphics graphics, MenuList list);
    void handleKey(int screen, int key, int type);
    String formatLabel(int screen, int textId, int item);
    /**
     * Takes two kinds and decides whether they can share loaded resources.
     */
    boolean canShare(int kind, int otherKind);
    /**
     * Step counts for loading a kind or a screen; loadKindStep and loadScreenStep receive a step
     * index.
     */
    int kindLoadSteps(int kind);
    int screenLoadSteps(int screen);
    int reservePercent(int screen);
    void setLoading(int screen, boolean loading);
    void loadKindStep(int kind, int step);
    void loadScreenStep(int screen, int step);
    void releaseKind(int kind, int nextKind);
    void leaveScreen(int screen, int nextScreen);
    boolean keepsHistory(int screen);
    void begin();
    void end();
    void prepareMenu(int screen, MenuList list, int phase);
    boolean shouldBuildMenu(int screen);
    void initMenu(int screen, MenuList list, int menuMode, int count, int flags);
    void attachTitle(int screen, MenuList list, String text, Animation animation, int position);
    void attachImageTitle(int screen, MenuList list, String text, Image image, int position);
    void attachSoftKey(int screen, MenuList list, int action, int slot);
    void attachItem(int screen, MenuList list, int item, int type, String label, Animation animation, Image[] images, int action);
    /**
     * An option item carries its own label visuals plus a list of options with a separate
     * animation and images.
     */
    void attachOptionItem(int screen, MenuList list, int item, String label, Animation animation, Image[] images, String[] options, Animation optionAnimation, Image[] optionImages, int action);
    void attachStyle(int screen, MenuList list, int style);
    void layoutMenu(int screen, MenuList list);
    /**
     * Receives the loading progress as a percentage.
     */
    void paintLoading(Graphics graphics, int percent);
}
