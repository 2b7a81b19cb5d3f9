import javax.microedition.lcdui.Graphics;

/**
 * An updatable, positionable element with visibility, timing and layout controls, rendered each
 * frame.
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

    void handleKey(int playerid, int type, int key);

    void setCheatsEnabled(boolean enabled);

}
