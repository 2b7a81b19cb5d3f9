import javax.microedition.lcdui.Graphics;

/**
 * A hole in play: it loads and unloads a level in stages, takes keys and actions, steps the game
 * each frame and renders it.
 */
public interface Playable
{
    void setListener(Listener listener);

    int getPower();

    void unloadLevel();

    boolean isTimed();

    void postAction(int code);

    int getPlayState();

    boolean isRolling();

    int getLastLoadStage();

    void loadStage(int stage);

    void selectLevel(int levelId, boolean showPickups, int itemValue);

    void resetState();

    int getDifficulty();

    void cancelCharge();

    void clearKeys();

    int getBudget();

    int getShotCount();

    void setGolfer(int markerType, int speedScale, int cameraYaw);

    void setViewSize(int width, int height);

    void render(Graphics g);

    int update(int timePassed);

    void handleKey(int key, int type, int action);

    void setCheatsEnabled(boolean enabled);

}
