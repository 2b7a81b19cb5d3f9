/*
 * Drives the game's screens by numeric id: each public method switches on a screen, list or load
 * kind, and either handles it here or passes it to a static helper such as GameState, Config,
 * OptionsStore or StoryScreen. Screen 25 runs its own play state machine. enterState sets stateId
 * and the panel, refreshHud offers that state's soft-key actions, handleKeyEvent reads them back
 * as type-3 keys, stepState advances each frame and paintContent draws, while the world reports
 * events to dispatch. Flags such as pendingReset, exitRequested, backPressed and restartPending
 * are set by one call and consumed by a later one. Progress goes to and from the "evolutiondata"
 * record in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameController implements Renderer, Listener
{
    public static Image moreGamesImage;
    /**
     * This class only ever clears it: in the static block, and on a confirm key on screen 5.
     */
    public static boolean showMoreGames;
    /**
     * Set to the newest controller by the constructor.
     */
    public static GameController instance;
    private GameListener display;
    /**
     * Created once in the constructor with the screen size as its view size. This controller is
     * its listener, so world events arrive in dispatch.
     */
    private Playable world;
    private Image splashBase;
    /**
     * Milliseconds left on the splash. updateScreen counts it down on screens 17 and 18, and
     * paintScreen picks the logo for screen 17 from its 3000 ms band.
     */
    private int splashTimer;
    private Image splashLogo0;
    private Image splashLogo1;
    private Image splashLogo2;
    private Image splashImage;
    /**
     * The list passed to the last enterScreen. handleKey and doAction read its selection and
     * option items.
     */
    private MenuList currentContainer;
    /**
     * Screen id from the last enterScreen. tickDemo sends its injected keys here, and paintLoading
     * checks it for screen 6.
     */
    private int currentScreen;
    /**
     * Copied from currentScreen at the start of every updateScreen call, before any early return.
     */
    static int lastScreenId;
    /**
     * Set by begin and cleared by the next updateScreen, which then returns 6 on screen 25 or
     * restarts the music on any other screen.
     */
    private boolean pendingReset;
    /**
     * Id of the track now playing, or -1 for none. updateMusic compares against it so that an
     * unchanged track is not restarted.
     */
    private int currentSoundId;
    private boolean initialized;
    private int lastMusicId;
    /**
     * Ten action codes. When the last ten type-0 actions on screen 0 equal them in order, unlocked
     * is set.
     */
    private static final int[] cheatCodeSequence;
    /**
     * Once set it is never cleared here. It blocks saveProgress and enables tickDemo, toggleCheat
     * and the extra raw keys in play state 2.
     */
    private boolean unlocked;
    /**
     * Ring buffer of recent actions, as long as cheatCodeSequence and created on first use.
     */
    private int[] keyHistory;
    /**
     * Count of recorded actions. Its remainder by the sequence length is the slot written next.
     */
    private int keyIndex;
    private MenuList dialog;
    /**
     * Milliseconds before the dialog is released. It is counted down at the end of updateScreen.
     */
    private int dialogTimeout;
    private boolean startFlag;
    private boolean readyFlag;
    private boolean hasOptionalFeature;
    /**
     * True when the scene state, or the last nonzero keyResult, was 4. formatLabel then swaps the
     * text of list 2, item 0 for id -2.
     */
    private boolean demoMode;
    private Scene gameLogic;
    /**
     * Sampled by loadKindStep(3, 0) from gameLogic.isBlocked(2). It is read by load step 1 of kind
     * 3 and by isLocked(35).
     */
    private boolean bonusAvailable;
    private boolean exitRequested;
    private BitmapFont defaultFont;
    public static BitmapFont titleFont;
    public static BitmapFont textFont;
    public static BitmapFont menuFont;
    /**
     * Set by the first kind-0 load and cleared by releaseKind(0). While it is set, kind 0 reports
     * no load steps, so the pause is not repeated.
     */
    private boolean paused;
    private boolean backPressed;
    private static final int[] backgroundImageIds;
    /**
     * Loaded once by loadBackgrounds. While it is null, paintLoading draws the plain progress bar.
     */
    private Animation[] backgroundImages;
    private String loadingText;
    /**
     * Play state of screen 25. It is changed only through enterState, so refreshHud always sees
     * the new value.
     */
    private int stateId;
    private int stateTicks;
    /**
     * Last world play state seen by stepState, starting at 0, so the first different state
     * triggers a HUD refresh.
     */
    private int lastAnimState;
    /**
     * Tutorial hint flags. Each lets its panel appear once per stage, and resetStage clears them
     * all.
     */
    private boolean hintShownLevel1;
    private boolean hintShownLevel0;
    private boolean hintShownLevel2;
    private boolean hintShownLevel3;
    private boolean hintShownLevel4;
    private boolean hintShownHole2;
    private boolean animating;
    /**
     * Set by stepState for play state 4. offerLevelSoftKey adds the level key only while this
     * holds.
     */
    private boolean atLastFrame;
    /**
     * Set by markRestart or doAction 13 so that the next resetStage keeps the current stage
     * instead of rebuilding it.
     */
    private boolean restartPending;
    private static final int[] emptySlots;
    /**
     * Resource id for each hole index, read by doAction 4.
     */
    private static final int[] stageResourceIds;
    /**
     * Milliseconds since the last injected demo event. An event fires once this exceeds 50.
     */
    private int demoTimer;
    /**
     * Which of the four injected events comes next, cycling 0..3.
     */
    private int demoStep;
    /**
     * Turned on by toggleCheat. tickDemo turns it off after a full cycle once cheatToggled is
     * false.
     */
    private boolean demoActive;
    private boolean cheatToggled;
    
    /**
     * Builds the world and scene, keeps the three fonts in static fields for the helpers and the
     * loading screen, then reads saved progress before the empty start hooks and
     * Background.initSlots run.
     */
    public GameController(final GameListener display, final BitmapFont titleFont, final BitmapFont textFont, final BitmapFont menuFont) {
        // 12000 ms covers the four 3000 ms logo bands of screen 17.
        this.splashTimer = 12000;
        this.currentSoundId = -1;
        this.lastMusicId = -1;
        this.demoMode = false;
        this.cheatToggled = false;
        GameController.instance = this;
        this.display = display;
        (this.world = new GameWorld()).setViewSize(GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
        this.world.setListener(this);
        GameController.titleFont = titleFont;
        GameController.textFont = textFont;
        GameController.menuFont = menuFont;
        this.startFlag = false;
        this.readyFlag = false;
        // Feature 23 decides whether menu item 9 is added and whether text 47 receives the player
        // name.
        this.hasOptionalFeature = (GameSystem.getFeature(23) != null);
        this.gameLogic = GameSystem.createScene();
        // demoMode starts from the scene state. updateScreen replaces it with later nonzero
        // keyResult values.
        this.demoMode = (this.gameLogic.getState() == 4);
        try {
            // If the font cannot be built, defaultFont stays null and prepareMenu passes null fonts
            // for lists 6 and 7.
            this.defaultFont = new BitmapFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        }
        catch (IOException ex) {}
        // A missing record makes loadProgress return at once, and no store is read.
        this.loadProgress();
        // Cleared so that the first updateMusic call starts its track.
        this.currentSoundId = -1;
        this.initialized = true;
        this.onStart();
        this.onInit();
        this.onReady();
        Background.initSlots();
    }
    
    /**
     * Disposes the dialog, if there is one, and drops the reference, which also stops paintMenu
     * from drawing it.
     */
    private void releaseDialog() {
        if (this.dialog != null) {
            this.dialog.dispose();
            this.dialog = null;
        }
    }
    
    /**
     * Builds the one-item notice shown over screen 0 after the key sequence matches. updateScreen
     * releases it after 2000 ms of frames.
     */
    private void createDialog() {
        // The dialog is 3/4 of the screen width and 3/4 of the height minus the bar, centred on
        // the full screen. "w - width >> 1" parses as (w - width) >> 1. For example, on 240x320
        // with a 20-pixel bar: width 180, height 220, x 30, y 50.
        final int width = GameSystem.getScreenWidth() - (GameSystem.getScreenWidth() >> 2);
        final int height = GameSystem.getScreenHeight() - (GameSystem.getScreenHeight() >> 2) - GameSystem.getBarHeight();
        final int x = GameSystem.getScreenWidth() - width >> 1;
        final int y = GameSystem.getScreenHeight() - height >> 1;
        this.dialogTimeout = 2000;
        (this.dialog = new MenuList()).init(1, 1, 3);
        this.dialog.addItem(0, 1, GameSystem.getText(18), null, -1);
        this.dialog.setSoftKey(1, 0);
        this.dialog.setStyle(4);
        this.dialog.setLocation(x, y, width, height);
    }
    
    /**
     * Requests a restart. The next updateScreen returns 6 on screen 25, or calls updateMusic on
     * any other screen. Clearing currentSoundId makes that call start the track again, even when
     * it is the same one.
     */
    public void begin() {
        this.pendingReset = true;
        this.currentSoundId = -1;
    }
    
    /**
     * Per-frame update for the given screen, with the elapsed time. It returns -1 to stay, or a
     * result for the caller. The demo runs first so injected keys land before this frame's update.
     * An exit request takes priority over everything else and returns 0.
     */
    public int updateScreen(final int screen, int elapsed) {
        this.tickDemo(elapsed);
        lastScreenId = this.currentScreen;
        // GameMidlet.skipTiming runs on every screen except 25.
        if (screen != 25) {
            GameMidlet.skipTiming();
        }
        if (this.exitRequested) {
            this.exitRequested = false;
            NullHooks.enabled = false;
            return 0;
        }
        // On screen 25 the reset is reported to the caller as 6 before any frame logic runs.
        if (this.pendingReset) {
            this.pendingReset = false;
            if (screen == 25) {
                return 6;
            }
            this.updateMusic(screen);
        }
        NullHooks.onStart(elapsed);
        switch (screen) {
            case 22:
            case 23:
            case 24:
            case 27:
            case 28: {
                // Any nonzero key result leaves these screens, with -3 from screen 24 and -2 from
                // the others. A result of 4 also sets demoMode.
                final int keyResult = this.gameLogic.keyResult(elapsed);
                if (keyResult != 0) {
                    this.demoMode = (keyResult == 4);
                    if (screen != 24) {
                        return -2;
                    }
                    return -3;
                }
                break;
            }
            case 17:
            case 18: {
                // The splash ends once the timer drops below zero. It starts at 12000, or 5000
                // when screen 18 is entered, and a confirm key in handleKey sets it to 0.
                this.splashTimer -= elapsed;
                if (this.splashTimer < 0) {
                    return -2;
                }
                break;
            }
            // Without a pending back press, screen 0 falls through, so its background slots
            // animate like those of the other menu screens.
            case 0: {
                if (this.backPressed) {
                    this.backPressed = false;
                    return 2;
                }
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14: {
                Background.updateSlots(elapsed);
                break;
            }
            // Screen 25 returns its own state result, so the dialog countdown below never runs
            // there.
            case 25: {
                return this.stepState(elapsed);
            }
            case 30:
            // Music is checked every frame here. This costs nothing while the track is unchanged,
            // because updateMusic only plays on a change.
            case 65536: {
                this.updateMusic(screen);
                return GameState.update(elapsed);
            }
            case 31: {
                return OptionsStore.update(elapsed);
            }
            case 32: {
                return Config.update(elapsed);
            }
            case 33: {
                return StoryScreen.update(elapsed);
            }
        }
        // Reached only by screens that did not return above. The dialog disappears once such
        // frames add up to 2000 ms.
        if (this.dialogTimeout > 0) {
            this.dialogTimeout -= elapsed;
            if (this.dialogTimeout <= 0) {
                this.releaseDialog();
            }
        }
        return -1;
    }
    
    /**
     * Screen 18 shows splashImage centred on white. loadKindStep(4, 1) loads it, and
     * releaseKind(4) drops it.
     */
    private void drawSplash(final Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
        graphics.drawImage(this.splashImage, GameSystem.getScreenWidth() >> 1, GameSystem.getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    /**
     * Draws the given screen, and then lets NullHooks paint over it on every screen.
     */
    public void paintScreen(final int screen, final Graphics graphics) {
        switch (screen) {
            case 22:
            case 23:
            case 24:
            case 27:
            case 28: {
                this.drawBackground(graphics, screen);
                this.gameLogic.paint(graphics);
                break;
            }
            case 32: {
                Config.paint(graphics);
                break;
            }
            case 33: {
                StoryScreen.render(graphics);
                break;
            }
            case 18: {
                this.drawSplash(graphics);
                break;
            }
            // Screen 17 shows one image per 3000 ms band of splashTimer, from splashLogo0 down to
            // splashBase. A missing image drops the timer to the lower edge of its band. For
            // example, a null splashLogo1 at 8000 sets 6000, which already lies in the splashLogo2
            // band, so the next paint shows that logo. At 0 or below only the white fill is drawn.
            case 17: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
                if (this.splashTimer > 9000 && this.splashTimer <= 12000) {
                    if (this.splashLogo0 == null) {
                        this.splashTimer = 9000;
                        break;
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
                    graphics.drawImage(this.splashLogo0, GameSystem.getScreenWidth() / 2, GameSystem.getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                else if (this.splashTimer > 6000 && this.splashTimer <= 9000) {
                    if (this.splashLogo1 == null) {
                        this.splashTimer = 6000;
                        break;
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
                    graphics.drawImage(this.splashLogo1, GameSystem.getScreenWidth() / 2, GameSystem.getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                else if (this.splashTimer > 3000 && this.splashTimer <= 6000) {
                    if (this.splashLogo2 == null) {
                        this.splashTimer = 3000;
                        break;
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
                    graphics.drawImage(this.splashLogo2, GameSystem.getScreenWidth() / 2, GameSystem.getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                else if (this.splashTimer > 0 && this.splashTimer <= 3000) {
                    if (this.splashBase == null) {
                        this.splashTimer = 0;
                        break;
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
                    graphics.drawImage(this.splashBase, GameSystem.getScreenWidth() >> 1, GameSystem.getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                else {
                    break;
                }
            }
            case 31: {
                OptionsStore.paint(graphics);
                break;
            }
            case 30: {
                GameState.render(graphics);
                break;
            }
            case 25: {
                this.paintContent(graphics);
                break;
            }
        }
        NullHooks.onPaint(graphics);
    }
    
    /**
     * Sets up the screen being entered, then switches the music and records the container and
     * screen id that handleKey, doAction and tickDemo use afterwards.
     */
    public void enterScreen(final int previousScreen, final int screen, final MenuList currentContainer) {
        switch (screen) {
            // Screen 18 gets a shorter, 5000 ms splash than the 12000 ms the constructor gives
            // screen 17.
            case 18: {
                this.splashTimer = 5000;
                break;
            }
            // Runs resetStage, which keeps the current stage when restartPending is set.
            case 25: {
                this.resetStage();
                break;
            }
            case 0: {
                if (previousScreen == 3) {
                    this.onStart();
                }
                if (previousScreen == 21) {
                    // Coming back from screen 21 selects item 7 of the main list.
                    currentContainer.selectItem(7);
                }
                break;
            }
            case 31: {
                OptionsStore.enter();
                break;
            }
            case 32: {
                Config.enter();
                break;
            }
            case 33: {
                StoryScreen.enter();
                break;
            }
            case 30: {
                // GameState.enter gets true only when coming from screen 13 or 43.
                if (previousScreen == 13 || previousScreen == 43) {
                    GameState.enter(true);
                    break;
                }
                GameState.enter(false);
                break;
            }
            case 9:
            case 65536: {
                NullHooks.clear();
                break;
            }
        }
        this.updateMusic(screen);
        this.currentContainer = currentContainer;
        this.currentScreen = screen;
    }
    
    private void pauseGame() {
        this.paused = true;
    }
    
    private void resumeGame() {
        this.paused = false;
    }
    
    /**
     * Key and pointer input for the given screen. key is the key code and type is the event type.
     * confirm holds either type 0 with action 53 or type 3 while the key state is 0.
     */
    public void handleKey(final int screen, final int key, final int type) {
        final int action = GameSystem.keyToAction(key);
        final boolean confirm = (type == 0 && action == 53) || (type == 3 && GameSystem.getSoftKeySlot(key) == 0);
        switch (screen) {
            case 0: {
                // Confirm on item 2 of screen 0 sets backPressed. The next updateScreen call
                // consumes it and returns 2.
                if (this.currentContainer.getSelectedIndex() == 2 && ((type == 0 && GameSystem.keyToAction(key) == 53) || (type == 3 && key == 32))) {
                    this.backPressed = true;
                }
                // The sequence check runs only for type-0 events, and only while feature 16
                // exists.
                if (type == 0 && GameSystem.getFeature(16) != null) {
                    if (this.keyHistory == null) {
                        this.keyHistory = new int[GameController.cheatCodeSequence.length];
                    }
                    // The current action overwrites the oldest slot, since keyIndex modulo the
                    // length cycles through all ten slots.
                    this.keyHistory[this.keyIndex % GameController.cheatCodeSequence.length] = action;
                    // Compare the most recent keys, oldest first, against the code sequence
                    boolean mismatch = false;
                    int i = 0;
                    while (i < GameController.cheatCodeSequence.length && !mismatch) {
                        // The history is a ring buffer as long as the sequence. Starting at
                        // keyIndex+1 reads from the oldest stored key to the one just written at
                        // keyIndex. For example, with a length of 10 and keyIndex 11, the newest
                        // key is in slot 1 and the check reads slots 2..9, then 0, then 1, against
                        // sequence entries 0..9. Any difference sets mismatch, so the code only
                        // matches when the last ten presses equal the sequence in order.
                        if (this.keyHistory[(this.keyIndex + i + 1) % GameController.cheatCodeSequence.length] != GameController.cheatCodeSequence[i]) {
                            mismatch = true;
                        }
                        ++i;
                    }
                    // A match passes unlocked to the world, to GameState.setFastMode and to
                    // GlobalFlags, and shows the notice dialog.
                    if (!mismatch) {
                        this.unlocked = true;
                        this.world.setCheatsEnabled(this.unlocked);
                        GameState.setFastMode(this.unlocked);
                        GlobalFlags.setFlag(this.unlocked);
                        this.createDialog();
                    }
                    // keyIndex advances after the check, so the next action lands in the slot that
                    // now holds the oldest key.
                    ++this.keyIndex;
                }
                break;
            }
            case 7:
            case 22:
            case 23:
            case 24:
            case 27:
            case 28: {
                this.gameLogic.pointerPressed(key, type);
                break;
            }
            case 17:
            case 18:
            case 65536: {
                // Zeroing the timer ends the splash on the next updateScreen call with a positive
                // elapsed time.
                if (confirm) {
                    this.splashTimer = 0;
                    break;
                }
                break;
            }
            case 31: {
                OptionsStore.onEvent(key, type);
                break;
            }
            case 32: {
                Config.onEvent(key, type);
                break;
            }
            case 33: {
                StoryScreen.onEvent(key, type);
                break;
            }
            // Screen 25 passes every key to the panel and to the play state machine. Key 48 then
            // calls toggleCheat, which only acts while unlocked.
            case 25: {
                GameScreen.handleKey(key, type);
                this.handleKeyEvent(key, type, action);
                if (key == 48 && type == 0) {
                    this.toggleCheat();
                    break;
                }
                break;
            }
            case 30: {
                GameScreen.handleKey(key, type);
                GameState.onEvent(key, type, action);
                break;
            }
            case 5: {
                if (confirm) {
                    GameController.showMoreGames = false;
                    break;
                }
                break;
            }
            case 19:
            case 20:
            case 21:
            case 26:
            case 29: {
                GameScreen.handleKey(key, type);
                GameState.onEvent(key, type, action);
                break;
            }
        }
    }
    
    /**
     * Id 36 is always locked. Id 35 follows bonusAvailable, which loadKindStep(3, 0) sets.
     */
    public boolean isLocked(final int n) {
        boolean locked = false;
        switch (n) {
            // Ids 38 and 39 ask the scene whether its ids 3 and 5 are blocked.
            case 38: {
                locked = this.gameLogic.isBlocked(3);
                break;
            }
            case 39: {
                locked = this.gameLogic.isBlocked(5);
                break;
            }
            // Id 42 is locked while Config reports done and StoryScreen is still unseen.
            case 42: {
                locked = (Config.isDone() && StoryScreen.isUnseen());
                break;
            }
            // Id 43 is locked while a tip prompt is pending.
            case 43: {
                locked = TipStore.isPromptPending();
                break;
            }
            case 34:
            case 37:
            case 40:
            case 41: {
                locked = false;
                break;
            }
            case 36: {
                locked = true;
                break;
            }
            case 35: {
                locked = this.bonusAvailable;
                break;
            }
            default: {
                locked = false;
                break;
            }
        }
        return locked;
    }
    
    /**
     * Draws the background, then the list. The notice dialog is drawn over screen 0 only, and only
     * while it exists.
     */
    public void paintMenu(final int screen, final Graphics graphics, final MenuList list) {
        this.drawBackground(graphics, screen);
        list.paint(graphics);
        if (screen == 0 && this.dialog != null) {
            this.dialog.paint(graphics);
        }
    }
    
    /**
     * Draws the shared background. The screen argument is not used.
     */
    private void drawBackground(final Graphics graphics, final int screen) {
        Background.paintBackground(graphics);
    }
    
    /**
     * Menu actions, selected by the action id.
     */
    public void doAction(final int screen, final int action) {
        switch (action) {
            case 1: {
                this.initialized = true;
                this.onStart();
                break;
            }
            // Actions 3, 20 and 24 only set the midlet's quit flag.
            case 3:
            case 20:
            case 24: {
                GameMidlet.getInstance().quitRequested = true;
                break;
            }
            case 4: {
                final int hole = GameState.getLevel();
                // stageResourceIds holds 100 entries, so the hole must be within 0..99. The
                // bonus-found flag is inverted before being passed, along with hole+1.
                this.world.selectLevel(GameController.stageResourceIds[hole], !GameState.isBonusFound(hole), hole + 1);
                break;
            }
            case 9: {
                this.markRestart();
                break;
            }
            case 10:
            case 16: {
                // Action 16 reads item 0 and action 10 reads item 1, the same items prepareMenu
                // fills on lists 3 and 9. A nonzero selection turns sound on, and then sound 65640
                // is played with argument 1.
                final int soundItem = (action == 16) ? 0 : 1;
                this.setSound(this.currentContainer.getItemSelection(soundItem) != 0);
                GameSystem.playSound(65640, 1);
                break;
            }
            case 12: {
                this.saveProgress();
                break;
            }
            case 13: {
                // Setting restartPending right before resetStage makes that call only refresh the
                // HUD and clear the flag. This action therefore resets the world's state but keeps
                // the selected level and the hint flags.
                this.restartPending = true;
                this.world.resetState();
                this.resetStage();
                break;
            }
            case 14: {
                TipStore.setTipsOn(true);
                TipStore.clearPrompt();
                break;
            }
            case 15: {
                TipStore.setTipsOn(false);
                TipStore.clearPrompt();
                break;
            }
            case 18:
            case 19: {
                // Tips follow item 3, which prepareMenu sets from TipStore on list 3.
                TipStore.setTipsOn(this.currentContainer.getItemSelection(3) != 0);
                break;
            }
            case 21: {
                this.resetProgress();
                break;
            }
            case 22: {
                this.setSound(true);
                break;
            }
            case 23: {
                this.setSound(false);
                break;
            }
        }
    }
    
    /**
     * Text for the given list (screen) and item, with default text id textId. In list 2, item 0
     * uses id -2 while demoMode is set. List 0 gives the scene title for item 0 and no text for
     * items 4 and 11. Text 47 gets the player name only in lists other than 0 and 2, and only when
     * feature 23 is present.
     */
    public String formatLabel(final int screen, int textId, final int item) {
        if (screen == 2) {
            if (item == 0 && this.demoMode) {
                textId = -2;
            }
        }
        else if (screen == 0) {
            if (item == 0) {
                return this.gameLogic.getTitle();
            }
            if (item == 11 || item == 4) {
                return null;
            }
        }
        else if (textId == 47 && this.hasOptionalFeature) {
            return GameSystem.format(GameSystem.getText(textId), new String[] { GameSystem.getPlayerName() });
        }
        return GameSystem.getText(textId);
    }
    
    /**
     * Phase 1 gives lists 6 and 7 the monospace font for two of their three font slots. Phase 2
     * copies the sound and tip settings into the option items. Phase 0 does nothing.
     */
    public void prepareMenu(int screen, final MenuList list, final int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (screen) {
                    case 6:
                    case 7: {
                        list.applyFonts(null, this.defaultFont, this.defaultFont);
                        break;
                    }
                }
            }
            else if (phase == 2) {
                // Any sound state other than 0 shows as on, which matches setSound, since it
                // writes only 0 or 3.
                int soundSelection;
                if (GameSystem.getSoundState() == 0) {
                    soundSelection = 0;
                }
                else {
                    soundSelection = 1;
                }
                switch (screen) {
                    case 3: {
                        list.setItemSelection(0, soundSelection);
                        list.setItemSelection(3, TipStore.areTipsOn() ? 1 : 0);
                        break;
                    }
                    case 9: {
                        list.setItemSelection(1, soundSelection);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * False for n equal to 7 or 8, and true otherwise. n2 is not used.
     */
    public boolean setEnabledCheck(final int n, final int n2) {
        return n != 7 && n != 8;
    }
    
    /**
     * True only when otherKind is 1 and kind is 0 or 2.
     */
    public boolean canShare(final int kind, final int otherKind) {
        return otherKind == 1 && (kind == 0 || kind == 2);
    }
    
    /**
     * Step counts for loadKindStep. Kind 4 reports 20 although only steps 0..3 do work. Kind 3
     * reports 5, with work on steps 0 and 1. Kind 2 reports one step that does nothing in
     * loadKindStep. Kind 0 reports none while paused.
     */
    public int kindLoadSteps(final int kind) {
        switch (kind) {
            case 3: {
                return 5;
            }
            case 0: {
                return this.paused ? 0 : 1;
            }
            case 2: {
                return 1;
            }
            case 4: {
                return 20;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * One load step of the given kind. Any kind or step not named below does nothing.
     */
    public void loadKindStep(final int kind, final int step) {
        switch (kind) {
            case 0: {
                // Kind 0 pauses here, and releaseKind(0) resumes.
                if (!this.paused) {
                    this.pauseGame();
                    break;
                }
                break;
            }
            case 3: {
                // bonusAvailable must be sampled at step 0, because step 1 uses it to decide
                // whether to release the scene.
                if (step == 0) {
                    this.bonusAvailable = this.gameLogic.isBlocked(2);
                    break;
                }
                if (step == 1 && this.bonusAvailable) {
                    this.gameLogic.release();
                    break;
                }
                break;
            }
            case 4: {
                if (step == 0) {
                    // Step 0 loads the splash images. A missing logo is left null on its own.
                    this.splashBase = IntMath.loadImage(131076, 0, 1024);
                    this.splashLogo1 = SplashScreen.loadLogo("/logo_1.png");
                    this.splashLogo0 = SplashScreen.loadLogo("/logo_0.png");
                    this.splashLogo2 = SplashScreen.loadLogo("/logo_2.png");
                    break;
                }
                if (step == 1) {
                    this.loadSplashImage();
                    break;
                }
                if (step == 2) {
                    Hint.tick();
                    break;
                }
                if (step == 3) {
                    this.loadBackgrounds();
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Frees what a kind loaded. Kind 4 drops every splash image, so a later kind-4 load reads them
     * all again, including splashImage, which loadSplashImage only loads while it is null.
     */
    public void releaseKind(final int kind, final int nextKind) {
        switch (kind) {
            case 0: {
                this.resumeGame();
                Config.release();
                GlobalFlags.init();
                break;
            }
            case 2: {
                StatusBar.unload();
                NoopHooks.onHide();
                GameFlow.release();
                if (this.world != null) {
                    this.world.unloadLevel();
                    break;
                }
                break;
            }
            case 4: {
                this.splashBase = null;
                this.splashLogo0 = null;
                this.splashLogo1 = null;
                this.splashLogo2 = null;
                this.splashImage = null;
                break;
            }
            case 5: {
                OptionsStore.releaseAll();
                break;
            }
            case 6: {
                StoryScreen.release();
                break;
            }
            case 7: {
                GameState.release();
                break;
            }
        }
        // Assets are released after every call, whatever kind is.
        AssetManager.getInstance().release();
    }
    
    /**
     * Step count for loading a screen, where 0 means there are no steps.
     */
    public int screenLoadSteps(final int screen) {
        int stepCount = 0;
        switch (screen) {
            case 19:
            case 20:
            case 24: {
                stepCount = 100;
                break;
            }
            case 21: {
                // Screen 21 reports no steps. The two setAction calls happen as a side effect of
                // asking for the count.
                GameSystem.setAction(1, 0);
                GameSystem.setAction(5, 4);
                stepCount = 0;
                break;
            }
            case 25: {
                stepCount = (this.restartPending ? 0 : (this.world.getLastLoadStage() + 6));
                break;
            }
            case 30: {
                stepCount = GameState.getLoadSteps();
                break;
            }
            case 31: {
                stepCount = OptionsStore.getLoadSteps();
                break;
            }
            case 32: {
                stepCount = Config.getLoadSteps();
                break;
            }
            case 33: {
                stepCount = StoryScreen.getLoadSteps();
                break;
            }
            default: {
                stepCount = 0;
                break;
            }
        }
        return stepCount;
    }
    
    /**
     * Returns 10 for every screen. The argument is not used.
     */
    public int reservePercent(final int screen) {
        return 10;
    }
    
    /**
     * Starting a load forgets the current track so the next music screen restarts it.
     */
    public void setLoading(final int screen, final boolean loading) {
        if (loading) {
            GameSystem.stopSound();
            this.currentSoundId = -1;
        }
        else {
            // When loading ends, the midlet's timing is initialised again.
            GameMidlet.getInstance().initTiming();
        }
    }
    
    /**
     * Runs one load step for a screen. The helper screens 30..33 receive the step index and the
     * text font.
     */
    public void loadScreenStep(final int screen, final int step) {
        switch (screen) {
            case 32: {
                Config.enterState(step, GameController.textFont);
                break;
            }
            case 33: {
                StoryScreen.enterState(step, GameController.textFont);
                break;
            }
            case 31: {
                OptionsStore.enterState(step, GameController.textFont);
                break;
            }
            case 30: {
                GameState.enterState(step, GameController.textFont);
                break;
            }
            case 19:
            case 20:
            case 21:
            case 24: {
                if (step == 1) {
                    this.gameLogic.isBlocked(4);
                    this.gameLogic.release();
                    break;
                }
                break;
            }
            case 25: {
                // Step 0 releases held assets before the status bar and the hooks load.
                if (step == 0) {
                    AssetManager.getInstance().release();
                    StatusBar.load();
                    NoopHooks.onShow();
                    break;
                }
                if (step == 1) {
                    EmptyHooks.onStart();
                    break;
                }
                if (step == 2) {
                    GameScreen.init(GameController.textFont);
                    break;
                }
                if (step == 3) {
                    GameFlow.init(step, GameController.textFont);
                    break;
                }
                // Steps 0..3 are fixed init steps and step 4 does nothing. Steps from 5 on feed
                // world the load stage step-5. For screen 25, screenLoadSteps reports
                // getLastLoadStage()+6, so with a last stage of 10 the steps run 0..15 and the
                // stage runs 0..10. The last step (stage equal to the last) also resets the panel
                // and hands its ticks to the status bar. While restartPending is set,
                // screenLoadSteps returns 0 and these steps are skipped.
                if (step != 4 && !this.restartPending && step >= 5) {
                    this.world.loadStage(step - 5);
                    if (step - 5 == this.world.getLastLoadStage()) {
                        this.world.resetState();
                        StatusBar.setTicks(this.world.getDifficulty());
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
        }
    }
    
    /**
     * While unlocked and with the demo on, feeds handleKey one event on the current screen every
     * time more than 50 ms pass: key 35 as type 0 then type 1, then key 53 the same way. The timer
     * restarts at 0 instead of carrying the excess, so with 30 ms frames an event fires every
     * second frame. After the fourth event the demo stops unless cheatToggled is still set.
     */
    private void tickDemo(final int elapsed) {
        if (!this.unlocked || !this.demoActive) {
            return;
        }
        this.demoTimer += elapsed;
        if (this.demoTimer > 50) {
            this.demoTimer = 0;
            switch (this.demoStep) {
                case 0: {
                    this.handleKey(this.currentScreen, 35, 0);
                    break;
                }
                case 1: {
                    this.handleKey(this.currentScreen, 35, 1);
                    break;
                }
                case 2: {
                    this.handleKey(this.currentScreen, 53, 0);
                    break;
                }
                case 3: {
                    this.handleKey(this.currentScreen, 53, 1);
                    if (!this.cheatToggled) {
                        this.demoActive = false;
                        break;
                    }
                    break;
                }
            }
            ++this.demoStep;
            if (this.demoStep >= 4) {
                this.demoStep = 0;
            }
        }
    }
    
    /**
     * Loads image 65637 only while splashImage is null, so repeated load steps reuse it until
     * releaseKind(4) clears it.
     */
    private void loadSplashImage() {
        if (this.splashImage == null) {
            this.splashImage = GameSystem.loadImage(65637);
        }
    }
    
    /**
     * Intentional fall-through. Leaving screen 13 saves and then also runs the screen-10 handling.
     */
    public void leaveScreen(final int screen, final int nextScreen) {
        switch (screen) {
            case 13: {
                this.saveProgress();
            }
            case 10: {
                this.onStart();
                break;
            }
            // Leaving screen 31 saves without the screen-10 handling.
            case 31: {
                this.saveProgress();
                break;
            }
        }
    }
    
    /**
     * Writes sound state 3 for on and 0 for off. The value of the first read is not used.
     */
    private void setSound(final boolean on) {
        GameSystem.getSoundState();
        int soundState;
        if (on) {
            soundState = 3;
        }
        else {
            soundState = 0;
        }
        GameSystem.setSoundState(soundState);
    }
    
    /**
     * Screens 0..4, 13, 14, 31..33 and 65536 share one track, and 25 and 30 share another. All
     * other screens stop the music. playSound runs only when the track changes, so calling this
     * every frame does not restart the track. Setting currentSoundId to -1 elsewhere forces the
     * next call to start it.
     */
    private void updateMusic(final int screen) {
        int soundId = -1;
        switch (screen) {
            // The listed ids are 0, 1, 2, 4, 13, 14, 31..33 and 65536. Screen 3 is not among them,
            // so entering it stops the music.
            case 0:
            case 1:
            case 2:
            case 4:
            case 13:
            case 14:
            case 31:
            case 32:
            case 33:
            case 65536: {
                soundId = 65639;
                break;
            }
            case 25:
            case 30: {
                soundId = 65641;
                break;
            }
        }
        // With no track the sound is stopped on every call. The id still becomes -1, so the next
        // music screen starts its track.
        if (soundId == -1) {
            GameSystem.stopSound();
        }
        else if (soundId != this.currentSoundId) {
            GameSystem.playSound(soundId, -1);
        }
        this.currentSoundId = soundId;
    }
    
    /**
     * Empty. It is called from the constructor, from doAction 1, from enterScreen when coming from
     * screen 3, and from leaveScreen for screens 10 and 13.
     */
    private void onStart() {
    }
    
    private void onInit() {
    }
    
    private void onReady() {
    }
    
    /**
     * Resets each store that saveProgress writes, then calls writeData with null data and a third
     * argument of 1, where saveProgress passes 0.
     */
    private void resetProgress() {
        Config.reset();
        GameState.reset();
        LevelNames.reset();
        TipStore.reset();
        Progress.reset();
        OptionsStore.reset();
        StoryScreen.reset();
        GameSystem.writeData("evolutiondata", null, 1);
    }
    
    /**
     * The writes here must stay in the same order, and use the same formats, as the reads in
     * loadProgress: Config, GameState, LevelNames, TipStore, Progress, OptionsStore, StoryScreen.
     * Nothing is stored while unlocked is set, and an IOException means nothing is written.
     */
    private void saveProgress() {
        if (this.unlocked) {
            return;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            Config.save(dataOutputStream);
            GameState.save(dataOutputStream);
            LevelNames.save(dataOutputStream);
            TipStore.write(dataOutputStream);
            Progress.save(dataOutputStream);
            OptionsStore.writeState(dataOutputStream);
            StoryScreen.save(dataOutputStream);
            // Closing flushes the DataOutputStream into the byte array before toByteArray reads
            // it.
            dataOutputStream.close();
            GameSystem.writeData("evolutiondata", byteArrayOutputStream.toByteArray(), 0);
        }
        catch (IOException ex) {}
    }
    
    /**
     * Reads the stores back in the order saveProgress writes them. If one of them throws an
     * IOException, the stores after it are not read.
     */
    private void loadProgress() {
        final byte[] data = GameSystem.readData("evolutiondata");
        if (data == null) {
            return;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            Config.load(dataInputStream);
            GameState.load(dataInputStream);
            LevelNames.load(dataInputStream);
            TipStore.read(dataInputStream);
            Progress.load(dataInputStream);
            OptionsStore.readState(dataInputStream);
            StoryScreen.load(dataInputStream);
        }
        catch (IOException ex) {}
    }
    
    /**
     * Handled on the next updateScreen call, which returns 0 and disables NullHooks.
     */
    public void end() {
        this.exitRequested = true;
    }
    
    /**
     * Styles 4 and 5 are the centred styles that layoutMenu sizes to the list's measured content.
     */
    private boolean isCentredStyle(final MenuList list) {
        return list.getStyle() == 4 || list.getStyle() == 5;
    }
    
    /**
     * Filters menu items before they are added. On list 0, items 1, 3, 4, 7, 8 and 11 are hidden,
     * item 0 needs a scene title, and item 9 needs feature 23. List 3 hides items 1, 2 and 4. List
     * 9 hides item 2. Every other item is allowed.
     */
    private boolean isAllowed(final int screen, final int item) {
        switch (screen) {
            case 0: {
                if (item == 3) {
                    return false;
                }
                if (item == 8) {
                    return false;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 7) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 0) {
                    return this.gameLogic.getTitle() != null;
                }
                if (item == 11) {
                    return false;
                }
                if (item == 9) {
                    return this.hasOptionalFeature;
                }
                if (item == 3) {
                    return false;
                }
                break;
            }
            case 3: {
                if (item == 0) {
                    return true;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                break;
            }
            case 9: {
                if (item == 1) {
                    return true;
                }
                if (item == 2) {
                    return false;
                }
                break;
            }
        }
        return true;
    }
    
    public void initMenu(final int screen, final MenuList list, final int menuMode, final int count, final int flags) {
        list.init(menuMode, count, flags);
    }
    
    /**
     * The text is passed only when there is no animation, so a given animation replaces the text
     * title.
     */
    public void attachTitle(final int screen, final MenuList list, final String text, final Animation animation, final int position) {
        list.setTitleComponent((animation == null) ? text : null, animation, position);
    }
    
    /**
     * Same rule with an image in place of the animation.
     */
    public void attachImageTitle(final int screen, final MenuList list, final String text, final Image image, final int position) {
        list.setTitle((image == null) ? text : null, image, position);
    }
    
    public void attachSoftKey(final int screen, final MenuList list, final int action, final int slot) {
        list.setSoftKey(action, slot);
    }
    
    /**
     * Hidden items are never added. An animated item takes the component path, and any other item
     * is added plainly with its images.
     */
    public void attachItem(final int screen, final MenuList list, final int item, final int type, final String label, final Animation animation, final Image[] images, final int action) {
        if (this.isAllowed(screen, item)) {
            if (animation != null) {
                list.setItemComponent(item, type, label, animation, action);
            }
            else {
                list.addItem(item, type, label, images, action);
            }
        }
    }
    
    /**
     * Either animation selects the component path, which takes no image arrays. Otherwise the
     * plain option item keeps both image arrays.
     */
    public void attachOptionItem(final int screen, final MenuList list, final int item, final String label, final Animation animation, final Image[] images, final String[] options, final Animation optionAnimation, final Image[] optionImages, final int action) {
        if (this.isAllowed(screen, item)) {
            if (animation != null || optionAnimation != null) {
                list.setItemComponentOptions(item, label, animation, options, optionAnimation, action);
            }
            else {
                list.setItemOptions(item, label, images, options, optionImages, action);
            }
        }
    }
    
    public void attachStyle(final int screen, final MenuList list, final int style) {
        list.setStyle(style);
    }
    
    /**
     * Lists default to the full screen at 0,0. Frame data 4 or 5 centres the list in the area
     * above the bar. Its width is the value measureWidth returns and its height is the value
     * measureHeight returns. For example, with 240x320, a 20-pixel bar, 200 and 150: x 20, y
     * 75.
     */
    public void layoutMenu(final int screen, final MenuList list) {
        int width = GameSystem.getScreenWidth();
        int height = GameSystem.getScreenHeight();
        int x = 0;
        int y = 0;
        if (this.isCentredStyle(list)) {
            final int availableWidth = GameSystem.getScreenWidth();
            final int availableHeight = GameSystem.getScreenHeight() - GameSystem.getBarHeight();
            final int measuredWidth = list.measureWidth(availableWidth);
            x = (availableWidth - (width = measuredWidth) >> 1);
            y = (availableHeight - (height = list.measureHeight(measuredWidth, availableHeight)) >> 1);
        }
        list.setLocation(x, y, width, height);
    }
    
    public boolean shouldBuildMenu(final int screen) {
        return true;
    }
    
    /**
     * Lists 6 and 7 and the splash screens 17 and 18 report false. Every other screen reports
     * true.
     */
    public boolean keepsHistory(final int screen) {
        switch (screen) {
            case 6:
            case 7:
            case 17:
            case 18: {
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * percent is in 0..100. Without backgrounds, or on screen 6, a bar is drawn half the
     * screen wide and centred, with its top at 2/3 of the height and a 2-pixel inset. For example,
     * on 240x320 at 50%: outline at x 60 and y 214, width 120, and fill width (120-4)*50/100 = 58.
     */
    public void paintLoading(final Graphics graphics, final int percent) {
        final int screenWidth = GameSystem.getScreenWidth();
        final int screenHeight = GameSystem.getScreenHeight();
        final int centerX = screenWidth >> 1;
        final int centerY = screenHeight >> 1;
        final int thirdHeight = screenHeight / 3;
        if (this.backgroundImages == null || this.currentScreen == 6) {
            graphics.setColor(0xFEFEFE);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            final int barWidth = centerX;
            final int barHeight = IntMath.scale(screenHeight >> 6, 5);
            final int barX = centerX - (barWidth >> 1);
            final int barY = screenHeight - thirdHeight;
            final int fillWidth = (barWidth - 4) * percent / 100;
            graphics.setColor(0);
            graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            graphics.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
            return;
        }
        graphics.setColor(0x010101);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        final Animation animation = this.backgroundImages[0];
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // The clip top moves up by the image height as percent goes from 0 to 100 and sits at a
        // third of the screen at 50%, revealing the image from the bottom up. The text is clipped
        // with it, and the caller's clip is restored afterwards.
        graphics.setClip(0, thirdHeight + animation.getHeight() * (50 - percent) / 100, screenWidth, screenHeight);
        animation.drawAt(graphics, centerX, centerY);
        GameController.titleFont.drawString(graphics, this.loadingText, centerX, screenHeight - GameController.titleFont.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Builds one Animation per backgroundImageIds entry, only on the first call. The loading text
     * is fetched again on every call.
     */
    private void loadBackgrounds() {
        if (this.backgroundImages == null) {
            final int length = GameController.backgroundImageIds.length;
            this.backgroundImages = new Animation[length];
            for (int i = 0; i < length; ++i) {
                this.backgroundImages[i] = new Animation(IntMath.loadFrames(GameController.backgroundImageIds[i], true), false);
            }
        }
        this.loadingText = GameSystem.getText(68);
    }
    
    /**
     * Cancels the world's charge and marks the next resetStage to keep the current stage.
     */
    private final void markRestart() {
        this.world.cancelCharge();
        this.restartPending = true;
    }
    
    /**
     * restartPending is set by markRestart or by doAction action 13. It makes this call keep
     * the current stage and only refresh the HUD, consuming the flag. Otherwise the hint flags are
     * cleared, the stage state is reset and play restarts at state 0.
     */
    private final void resetStage() {
        if (this.restartPending) {
            this.restartPending = false;
            this.refreshHud();
            return;
        }
        this.hintShownLevel1 = false;
        this.hintShownLevel0 = false;
        this.hintShownLevel2 = false;
        this.hintShownLevel3 = false;
        this.hintShownLevel4 = false;
        this.hintShownHole2 = false;
        this.animating = false;
        this.atLastFrame = false;
        EmptyHooks.reset();
        GameScreen.reset();
        this.enterState(0);
        // The selected level moves down to the nearest unlocked one. For example, selected 3 with
        // 3 locked and 2 unlocked gives 2. On tutorial hole 0 it is forced to 0 instead.
        int level = LevelNames.getSelectedLevel();
        if (GameState.isTutorial() && GameState.getLevel() == 0) {
            level = 0;
        }
        else {
            while (!LevelNames.isUnlocked(level)) {
                --level;
            }
        }
        LevelNames.setSelectedLevel(level);
        this.world.setGolfer(LevelNames.getLabelId(level), LevelNames.getLimit(level), LevelNames.getSpacing(level));
    }
    
    /**
     * Switches the screen-25 play state. stateId is stored before refreshHud because the soft keys
     * depend on it, and world keys are cleared so that input does not carry over. Most states
     * reset the panel and set a sprite and a text. States 3 and 4 show a message or a hint only
     * when one exists, and otherwise pass straight on, so entering 3 with neither ends in state 5.
     */
    private final void enterState(final int state) {
        // Logs each state change to standard output.
        System.out.println(new StringBuffer().append("newState==").append(state).toString());
        this.stateTicks = 0;
        this.stateId = state;
        this.refreshHud();
        this.world.clearKeys();
        switch (state) {
            case 0: {
                // State 0 starts the wipe with nullLayer's null. stepState leaves state 0 once
                // WipeTransition.advance returns 2.
                WipeTransition.start(0, 1100, nullLayer());
                break;
            }
            case 18: {
                GameScreen.reset();
                GameScreen.setSprite(2);
                GameScreen.setText(GameSystem.getText(206));
                break;
            }
            case 19: {
                GameScreen.reset();
                GameScreen.setSprite(3);
                GameScreen.setText(GameSystem.getText(207));
                break;
            }
            case 20: {
                GameScreen.reset();
                GameScreen.setSprite(4);
                GameScreen.setText(GameSystem.getText(208));
                break;
            }
            case 13: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(200));
                break;
            }
            case 11: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(199));
                break;
            }
            case 15: {
                GameScreen.reset();
                GameScreen.setSprite(1);
                GameScreen.setText(GameSystem.getText(202));
                break;
            }
            case 17: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(205));
                break;
            }
            case 21: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(209));
                break;
            }
            case 16: {
                GameScreen.reset();
                GameScreen.setSprite(GameState.getPortraitIndex());
                GameScreen.setText(GameSystem.getText(204));
                break;
            }
            case 7: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(195));
                break;
            }
            case 14: {
                GameScreen.reset();
                GameScreen.setSprite(1);
                GameScreen.setText(GameSystem.getText(201));
                break;
            }
            case 9: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(197));
                break;
            }
            case 4: {
                final String hint = Hint.buildHint();
                Hint.reset();
                if (hint != null) {
                    // When a hint is shown while GameState.lastNodeEntered is set, that flag is
                    // turned into showingNext.
                    if (GameState.lastNodeEntered) {
                        GameState.showingNext = true;
                        GameState.lastNodeEntered = false;
                    }
                    GameScreen.reset();
                    GameScreen.setSprite(GameState.getPortraitIndex());
                    GameScreen.setText(hint);
                    break;
                }
                this.enterState(5);
                break;
            }
            case 3: {
                final String message = GameState.getMessage();
                GameState.clearMessage();
                if (message != null) {
                    GameScreen.reset();
                    GameScreen.setSprite(GameState.getPortraitIndex());
                    GameScreen.setText(message);
                    break;
                }
                this.enterState(4);
                break;
            }
            case 10: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(198));
                break;
            }
            case 23: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(211));
                break;
            }
            case 22: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(210));
                break;
            }
            case 25: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(220));
                break;
            }
            case 24: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(212));
                break;
            }
            case 8: {
                GameScreen.reset();
                GameScreen.setSprite(0);
                GameScreen.setText(GameSystem.getText(196));
                break;
            }
        }
    }
    
    /**
     * Per-frame update for screen 25; it returns -1 to stay on the screen. The world's update
     * result (its play state) drives the flags: 0 or 1 mean animating, and 4 means atLastFrame, which
     * offerLevelSoftKey needs before it offers the level key. A changed play state refreshes the
     * HUD once, not every frame.
     */
    private final int stepState(final int elapsed) {
        StatusBar.update(elapsed);
        final int playState = this.world.update(elapsed);
        this.animating = (playState == 0 || playState == 1);
        this.atLastFrame = (playState == 4);
        // This refresh is what offers the level soft key once atLastFrame turns true.
        if (playState != this.lastAnimState) {
            this.lastAnimState = playState;
            this.refreshHud();
        }
        GameScreen.tick(elapsed);
        this.stateTicks += elapsed;
        switch (this.stateId) {
            case 0: {
                if (WipeTransition.advance(elapsed) == 2) {
                    // After the wipe, tutorial holes 0 and 1 open panels 7 and 11, and later
                    // tutorial holes open 22. Other holes show their tip in state 1, or go
                    // straight to play in state 2.
                    if (GameState.isTutorial()) {
                        if (GameState.getLevel() == 0) {
                            this.enterState(7);
                        }
                        else if (GameState.getLevel() == 1) {
                            this.enterState(11);
                        }
                        else {
                            this.enterState(22);
                        }
                    }
                    else {
                        final String tip = TipStore.getString(GameState.getLevel());
                        if (tip != null) {
                            // The panel is filled here because enterState has no case for state 1
                            // and leaves GameScreen as it was set.
                            GameScreen.reset();
                            GameScreen.setSprite(GameState.getPortraitIndex());
                            GameScreen.setText(tip);
                            this.enterState(1);
                        }
                        else {
                            this.enterState(2);
                        }
                    }
                    break;
                }
                break;
            }
            case 2: {
                // Play state 11 ends state 2. Holes 0, 1 and other go to states 9, 21 and 24
                // respectively, and everything else goes to the message state 3. Progress is
                // saved on every such ending.
                if (playState == 11) {
                    if (GameState.isTutorial()) {
                        if (GameState.getLevel() == 0) {
                            this.enterState(9);
                        }
                        else if (GameState.getLevel() == 1) {
                            this.enterState(21);
                        }
                        else {
                            this.enterState(24);
                        }
                    }
                    else {
                        this.enterState(3);
                    }
                    this.saveProgress();
                    break;
                }
                break;
            }
            case 5: {
                final int result = GameFlow.update(elapsed);
                // GameFlow result -2 moves to state 6, which then returns 8 on every later frame.
                // Result 13 resets the world and runs resetStage.
                if (result == -2) {
                    this.enterState(6);
                    break;
                }
                if (result == 13) {
                    this.world.resetState();
                    this.resetStage();
                    break;
                }
                break;
            }
            case 6: {
                return 8;
            }
        }
        return -1;
    }
    
    /**
     * Draws the world first, then the layer for the state: the wipe, the status bar with the
     * panel, the panel alone, the GameFlow overlay, or a near-black screen.
     */
    private final void paintContent(final Graphics graphics) {
        this.world.render(graphics);
        switch (this.stateId) {
            case 0: {
                WipeTransition.paint(graphics);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 12: {
                // States 2, 3, 4 and 12 draw the status bar, then fall through and draw the panel
                // as well.
                StatusBar.paint(graphics, toProgress(this.world.getBudget()), this.getStars(this.world.getBudget()), this.world.getPower());
                NoopHooks.paint(graphics);
            }
            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25: {
                GameScreen.render(graphics);
                break;
            }
            case 5: {
                // State 5 draws the world a second time before the GameFlow overlay.
                this.world.render(graphics);
                GameFlow.paint(graphics);
                break;
            }
            case 6: {
                graphics.setColor(0x010101);
                graphics.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
                break;
            }
        }
    }
    
    /**
     * Scales value by 1024/1000 and clamps the result to 0..1024. For example, 500 gives
     * 512000/1000 = 512, 1200 gives 1228 and is clamped to 1024, and a negative value gives 0.
     */
    private static final int toProgress(int value) {
        value = (value << 10) / 1000;
        if (value < 0) {
            value = 0;
        }
        else if (value > 1024) {
            value = 1024;
        }
        return value;
    }
    
    /**
     * A timed world always gives 4. Otherwise 666 and above give 3, 333..665 give 2, and anything
     * lower gives 1, so 500 gives 2.
     */
    private final int getStars(final int value) {
        if (this.world.isTimed()) {
            return 4;
        }
        if (value >= 666) {
            return 3;
        }
        if (value >= 333) {
            return 2;
        }
        return 1;
    }
    
    /**
     * Input for the screen-25 state machine. Here confirm also accepts a type-3 key 15, the action
     * refreshHud offers on panel states, and type-3 key 9 and the level's text id come from the
     * same soft keys. On confirm, panel 1 and panels 8, 10, 16..20, 22, 23 and 25 go to play state
     * 2. Panels 3, 9, 21 and 24 go to 4, panel 7 goes to 8, panels 11 and 13..15 go to 12, and
     * panel 4 goes to 5.
     */
    private final void handleKeyEvent(final int key, final int type, final int action) {
        final boolean confirm = (type == 3 && key == 15) || (type == 0 && action == 53);
        switch (this.stateId) {
            case 1: {
                if (confirm) {
                    GameScreen.close();
                    this.enterState(2);
                    break;
                }
                break;
            }
            case 9:
            case 21:
            case 24: {
                if (confirm) {
                    GameScreen.close();
                    this.enterState(4);
                    break;
                }
                break;
            }
            case 2: {
                // Type-3 key 9 clears the hooks and calls begin, so the next updateScreen on
                // screen 25 returns 6.
                if (type == 3 && key == 9) {
                    NullHooks.clear();
                    this.begin();
                    break;
                }
                final boolean fire = type == 0 && action == 53;
                final boolean levelCommand = type == 3 && key == LevelNames.getTextId(LevelNames.getSelectedLevel());
                this.world.handleKey(key, type, action);
                if (fire || levelCommand) {
                    final int imageIndex = LevelNames.getImageIndex(LevelNames.getSelectedLevel());
                    final int cost = LevelNames.getRank(LevelNames.getSelectedLevel());
                    // The level's action is posted only while the world is rolling and Progress
                    // can pay the level's rank. For example, a rank of 3 with a total of 5 posts
                    // the action and leaves 2.
                    if (this.world.isRolling() && cost <= Progress.getTotal()) {
                        this.world.postAction(imageIndex);
                        Progress.deduct(cost);
                        this.refreshHud();
                        Config.trigger(8);
                        Config.trigger(9);
                        Config.trigger(10);
                        EmptyHooks.onTick(LevelNames.getSlot(LevelNames.getSelectedLevel()));
                    }
                }
                else if (type == 0 && (!GameState.isTutorial() || GameState.getLevel() != 0)) {
                    // visitAllLevels is set during play of hole 1. There every level 0..4 is
                    // visited. Otherwise levels without their flag set are skipped.
                    final boolean visitAllLevels = GameState.isTutorial() && GameState.getLevel() == 1;
                    if (action == 50 && this.world.getPlayState() != 18) {
                        int level = LevelNames.getSelectedLevel();
                        // Steps forward with wrap-around, past locked levels. For example,
                        // selected 2 with only 2 unlocked visits 3, 4, 0 and 1 and comes back to
                        // 2, which opens panel 25 instead of switching.
                        do {
                            if (++level >= 5) {
                                level = 0;
                            }
                        } while (!LevelNames.isUnlocked(level) && !visitAllLevels);
                        if (level == LevelNames.getSelectedLevel()) {
                            this.enterState(25);
                        }
                        else {
                            LevelNames.setSelectedLevel(level);
                            this.world.setGolfer(LevelNames.getLabelId(level), LevelNames.getLimit(level), LevelNames.getSpacing(level));
                            this.refreshHud();
                        }
                    }
                    else if (action == 56 && this.world.getPlayState() != 18) {
                        int level = LevelNames.getSelectedLevel();
                        // The same walk backwards, wrapping from 0 to 4.
                        do {
                            if (--level < 0) {
                                level = 4;
                            }
                        } while (!LevelNames.isUnlocked(level) && !visitAllLevels);
                        if (level == LevelNames.getSelectedLevel()) {
                            this.enterState(25);
                        }
                        else {
                            LevelNames.setSelectedLevel(level);
                            this.world.setGolfer(LevelNames.getLabelId(level), LevelNames.getLimit(level), LevelNames.getSpacing(level));
                            this.refreshHud();
                        }
                    }
                    // Each hole-1 hint shows only once per stage, for levels 0, 2, 3 and 4.
                    // hintShownLevel1 covers level 1 in state 12. resetStage clears all of them.
                    if (GameState.isTutorial() && GameState.getLevel() == 1) {
                        if (!this.hintShownLevel0 && LevelNames.getSelectedLevel() == 0) {
                            this.hintShownLevel0 = true;
                            this.enterState(17);
                        }
                        else if (!this.hintShownLevel2 && LevelNames.getSelectedLevel() == 2) {
                            this.hintShownLevel2 = true;
                            this.enterState(18);
                        }
                        else if (!this.hintShownLevel3 && LevelNames.getSelectedLevel() == 3) {
                            this.hintShownLevel3 = true;
                            this.enterState(19);
                        }
                        else if (!this.hintShownLevel4 && LevelNames.getSelectedLevel() == 4) {
                            this.hintShownLevel4 = true;
                            this.enterState(20);
                        }
                    }
                }
                // While unlocked, raw key 50 calls Config.reachAll and key 49 adds a coin at the
                // screen centre. Both tests use the key code, not the action.
                if (this.unlocked && type == 0) {
                    if (key == 50) {
                        Config.reachAll();
                    }
                    else if (key == 49) {
                        Progress.addCoin(GameSystem.getScreenWidth() >> 1, GameSystem.getScreenHeight() >> 1);
                    }
                }
                break;
            }
            case 7: {
                if (confirm) {
                    this.enterState(8);
                    break;
                }
                break;
            }
            case 8:
            case 10:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 25: {
                if (confirm) {
                    GameScreen.close();
                    this.enterState(2);
                    break;
                }
                break;
            }
            case 3: {
                if ((type == 3 && key == 15) || (type == 0 && action == 53)) {
                    GameScreen.close();
                    this.enterState(4);
                    break;
                }
                break;
            }
            case 13:
            case 14:
            case 15:
            case 11: {
                if (confirm) {
                    GameScreen.close();
                    this.enterState(12);
                    break;
                }
                break;
            }
            case 12: {
                if (type == 3 && key == 9) {
                    NullHooks.clear();
                    this.begin();
                    break;
                }
                final boolean fire = type == 0 && action == 53;
                final boolean levelCommand = type == 3 && key == LevelNames.getTextId(LevelNames.getSelectedLevel());
                // In state 12, fire on any level other than 1 opens panel 13 before the world sees
                // the key.
                if (LevelNames.getSelectedLevel() != 1 && fire) {
                    this.enterState(13);
                    break;
                }
                this.world.handleKey(key, type, action);
                if (fire || levelCommand) {
                    final int imageIndex = LevelNames.getImageIndex(LevelNames.getSelectedLevel());
                    if (this.world.isRolling()) {
                        this.world.postAction(imageIndex);
                        this.refreshHud();
                        Config.trigger(8);
                        Config.trigger(9);
                        Config.trigger(10);
                        EmptyHooks.onTick(LevelNames.getSlot(LevelNames.getSelectedLevel()));
                    }
                }
                else if (type == 0) {
                    // Here the level cycles through all five without checking unlocks, and the
                    // fire path above deducts nothing.
                    if (action == 50) {
                        int level = LevelNames.getSelectedLevel();
                        if (++level >= 5) {
                            level = 0;
                        }
                        LevelNames.setSelectedLevel(level);
                        this.world.setGolfer(LevelNames.getLabelId(level), LevelNames.getLimit(level), LevelNames.getSpacing(level));
                        this.refreshHud();
                    }
                    else if (action == 56) {
                        int level = LevelNames.getSelectedLevel();
                        if (--level < 0) {
                            level = 4;
                        }
                        LevelNames.setSelectedLevel(level);
                        this.world.setGolfer(LevelNames.getLabelId(level), LevelNames.getLimit(level), LevelNames.getSpacing(level));
                        this.refreshHud();
                    }
                    if (!this.hintShownLevel1 && LevelNames.getSelectedLevel() == 1) {
                        this.hintShownLevel1 = true;
                        this.enterState(14);
                    }
                }
                break;
            }
            case 5: {
                GameFlow.onInput(key, type);
                break;
            }
            case 4: {
                // Confirm in negated form: any other input leaves state 4 as it is.
                if ((type != 3 || key != 15) && (type != 0 || action != 53)) {
                    break;
                }
                GameScreen.close();
                this.enterState(5);
                break;
            }
        }
    }
    
    /**
     * Rebuilds the soft keys for stateId after flushing input and clearing NullHooks. States 2 and
     * 12 offer action 9 and possibly the level's key, state 5 lets GameFlow set its own, and the
     * panel states offer 15, which handleKeyEvent treats as confirm.
     */
    private final void refreshHud() {
        GameSystem.flushInput();
        NullHooks.clear();
        switch (this.stateId) {
            case 2: {
                GameSystem.setAction(9, 0);
                final int level = LevelNames.getSelectedLevel();
                if (Progress.getTotal() >= LevelNames.getRank(level)) {
                    // In state 2 the level's text id is also offered as an action, but only when
                    // the player can afford the level and offerLevelSoftKey sees atLastFrame.
                    this.offerLevelSoftKey(level);
                    break;
                }
                break;
            }
            case 5: {
                GameFlow.applySoftKeys();
                break;
            }
            case 12: {
                GameSystem.setAction(9, 0);
                // State 12 offers the key only for level 1, and with no cost check.
                if (LevelNames.getSelectedLevel() == 1) {
                    this.offerLevelSoftKey(1);
                    break;
                }
                break;
            }
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25: {
                GameSystem.setAction(15, 0);
                break;
            }
        }
    }
    
    /**
     * Passes the level's text id to GameSystem.setAction with 0, but only while atLastFrame holds.
     * stepState refreshes the HUD when that value changes.
     */
    private final void offerLevelSoftKey(final int level) {
        if (!this.atLastFrame) {
            return;
        }
        GameSystem.setAction(LevelNames.getTextId(level), 0);
    }
    
    /**
     * Handles world events by type. Type 4 rates the result, type 6 and a spent budget in type 3
     * end the stage through GameFlow, type 0 adds a coin, type 1 marks the bonus, types 2 and 3
     * can open tutorial panels, and type 5 sets the total to 10.
     */
    public void dispatch(final int eventType, final GameObject gameObject) {
        switch (eventType) {
            case 4: {
                // A budget (getBudget) of zero or less is clamped to 1 before being rated and
                // passed on as the points value.
                int budget = this.world.getBudget();
                if (budget <= 0) {
                    budget = 1;
                }
                // stars and hadHoleInOne are read before updateStars and recordHoleInOne change
                // them, so the checks below compare against the previous values.
                final short stars = GameState.getStars(GameState.getLevel());
                final boolean holeInOne = (this.world.getShotCount() == 1);
                final boolean hadHoleInOne = GameState.isHoleInOne(GameState.getLevel());
                // Triggers 11..13 fire only the first time a level is holed with one shot. Later
                // completions skip them.
                if (holeInOne && !hadHoleInOne) {
                    Config.trigger(11);
                    Config.trigger(12);
                    Config.trigger(13);
                }
                GameState.recordHoleInOne(GameState.getLevel(), holeInOne);
                // On holes 0 and 1, the result is always recorded with the fixed value
                // 1000 and GameFlow starts with zero values. Elsewhere the returned rating picks
                // the panel speeds and is passed to GameFlow.
                if (GameState.isTutorial() && GameState.getLevel() < 2) {
                    GameState.updateStars(GameState.getLevel(), 1000);
                    if (stars != 1) {
                        Config.trigger(18);
                    }
                    this.world.postAction(9);
                    GameFlow.start((short)0, false, 0, 0, 0);
                    break;
                }
                // The rating picks world actions: 1 posts 8 and 9, 2 posts 7 and 9, 3 posts 6 and
                // 10, and any other value posts 10. Trigger 18 fires on rating 1 only when the
                // stored stars were not already 1.
                final short rating = GameState.updateStars(GameState.getLevel(), budget);
                if (rating == 1) {
                    if (stars != 1) {
                        Config.trigger(18);
                    }
                    this.world.postAction(8);
                    this.world.postAction(9);
                }
                else if (rating == 2) {
                    this.world.postAction(7);
                    this.world.postAction(9);
                }
                else if (rating == 3) {
                    this.world.postAction(6);
                    this.world.postAction(10);
                }
                else {
                    this.world.postAction(10);
                }
                GameFlow.start(rating, holeInOne, budget, toProgress(this.world.getBudget()), this.getStars(this.world.getBudget()));
                break;
            }
            case 6: {
                this.world.postAction(10);
                GameFlow.start((short)0, false, 0, 0, 4);
                break;
            }
            case 0: {
                Progress.addCoin(gameObject.getScreenX(), gameObject.getScreenY());
                Config.trigger(16);
                Config.trigger(17);
                // Refreshing checks again whether the selected level is affordable after the coin.
                this.refreshHud();
                break;
            }
            case 1: {
                GameState.markBonusFound(GameState.getLevel());
                Config.trigger(0);
                Config.trigger(1);
                Config.trigger(2);
                break;
            }
            case 3: {
                if (GameState.isTutorial() && GameState.getLevel() == 0) {
                    this.enterState(10);
                }
                else if (GameState.isTutorial() && GameState.getLevel() == 1 && this.stateId == 12 && gameObject.z < 49000) {
                    this.enterState(16);
                }
                else if (!this.hintShownHole2 && GameState.isTutorial() && GameState.getLevel() == 2) {
                    this.hintShownHole2 = true;
                    this.enterState(23);
                }
                // Outside holes 0 and 1, a budget of zero or less ends the stage
                // through GameFlow with a final argument of 1.
                if (this.world.getBudget() <= 0 && (!GameState.isTutorial() || GameState.getLevel() >= 2)) {
                    this.world.postAction(10);
                    GameFlow.start((short)0, false, 0, 0, 1);
                }
                break;
            }
            case 2: {
                Config.trigger(14);
                Config.trigger(15);
                // State 12 moves to panel 15. Other states only fire the two triggers.
                if (this.stateId == 12) {
                    this.enterState(15);
                    break;
                }
                break;
            }
            case 5: {
                // Refreshing after setting the total checks affordability again for the level soft
                // key.
                Progress.setTotal(10);
                this.refreshHud();
                break;
            }
        }
    }
    
    /**
     * Always null. enterState passes it to WipeTransition.start for state 0.
     */
    public static final Animation nullLayer() {
        return null;
    }
    
    /**
     * Acts only once unlocked. Turning it on starts the demo, and turning it off lets tickDemo
     * stop after its next full cycle.
     */
    private void toggleCheat() {
        if (this.unlocked) {
            this.cheatToggled = !this.cheatToggled;
            if (this.cheatToggled) {
                this.demoActive = true;
            }
        }
    }
    
    static {
        GameController.showMoreGames = false;
        // Ten entries, which fixes the length of the key ring buffer in handleKey.
        cheatCodeSequence = new int[] { 55, 56, 54, 51, 50, 50, 52, 51, 50, 56 };
        backgroundImageIds = new int[] { 131199 };
        emptySlots = new int[] { -1, -1, -1, -1 };
        // One hundred consecutive ids, so entry i holds 65537 + i. For example, hole 0 maps to
        // 65537 and hole 99 to 65636.
        stageResourceIds = new int[] { 65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544, 65545, 65546, 65547, 65548, 65549, 65550, 65551, 65552, 65553, 65554, 65555, 65556, 65557, 65558, 65559, 65560, 65561, 65562, 65563, 65564, 65565, 65566, 65567, 65568, 65569, 65570, 65571, 65572, 65573, 65574, 65575, 65576, 65577, 65578, 65579, 65580, 65581, 65582, 65583, 65584, 65585, 65586, 65587, 65588, 65589, 65590, 65591, 65592, 65593, 65594, 65595, 65596, 65597, 65598, 65599, 65600, 65601, 65602, 65603, 65604, 65605, 65606, 65607, 65608, 65609, 65610, 65611, 65612, 65613, 65614, 65615, 65616, 65617, 65618, 65619, 65620, 65621, 65622, 65623, 65624, 65625, 65626, 65627, 65628, 65629, 65630, 65631, 65632, 65633, 65634, 65635, 65636 };
    }
}
