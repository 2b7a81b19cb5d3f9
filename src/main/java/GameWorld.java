/*
 * Runs one level of a tile-based isometric game: it turns a level byte stream into block, wall,
 * object and trigger records, builds a 64 x 64 grid of floor heights and kinds, paints a cached
 * background image, and then drives a ball through a fixed-step state machine. loadStage must be
 * called in stage order before advance or render do anything useful. advance converts real
 * milliseconds into 20 ms steps, each running applyQueued, updateState, sortObjects and
 * updateCamera. moveObject integrates motion against the grid and calls collideWalls and
 * collideObjects, which in turn switch states, spawn objects, change the budget and report events
 * to the Listener. The grid, records, ball, camera and viewData are static, so static helpers such
 * as getFloorHeight and toScreenX read the level most recently loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld implements Playable {

    /**
     * Holds the text of the last exception caught while moveObject switches to state 15 after the
     * ball leaves the track.
     */
    public static String lastError = "no eror";
    public static FrameDrawer frameDrawer;
    /**
     * Value of tick at the most recent changeState; elapsed() and the charge meter in state 1
     * subtract it.
     */
    private int stateStartTick;
    /**
     * Shot counter: incremented once per launch in state 3, set to at least 1 by the cheat, and
     * reset to 0 by resetState. tickBudget only drains once it is above 0.
     */
    private int count = 0;
    /**
     * Launch strength. State 1 sets it from the meter each step, moveObject adds it along the aim
     * while the state is 3, and state 17 keeps the ball's speed in it to relaunch.
     */
    private int thrust = 0;
    /**
     * Starts at 1000 in resetState. It drops per shot when untimed or per second when timed
     * (tickBudget), and grows with bonuses from walls, pickups and captures.
     */
    private int budget;
    /**
     * Shared view slots: [0] and [1] view width and height, [2] and [3] the respawn point, [5] and
     * [6] the map origin cell used by every screen projection, [7] and [8] the level start, [9] a
     * 16-bit value read last from the level.
     */
    public static int[] viewData = new int[10];
    private int levelId;
    private int levelType;
    private int difficulty;
    /**
     * When true, load reflects every block, wall, object, trigger and start coordinate, so it must
     * be set before stage 2 reads the level.
     */
    public boolean mirrored = false;
    /**
     * Top-left scroll of the view in pixels. updateCamera clamps it to the map, buildTiles sets it
     * to 0 while painting the cache, and renderLines negates it for the length of its call.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Per screen cell, the col - row value of the last grid cell painted over it while the cache
     * was built; isClear compares objects against it.
     */
    public short[][] depthMap;
    /**
     * Tile resource ids indexed by cell kind; load fills it, and getTileId falls back to
     * fallbackTileIds for kind 0 or kinds past its end.
     */
    public static int[] tileIds;
    private static int[] fallbackTileIds;
    /**
     * A single 1 x 1 array holding one image the size of the map; stage 4 creates it and stages
     * 4-7 paint it.
     */
    static Image[][] backgroundTiles;
    /**
     * 64 x 64 cells indexed [row][column]. Each short holds the floor height in its low byte and
     * the cell kind in its high byte.
     */
    static short map[][] = null;
    static int[][] cellFlags;
    /**
     * Signed turn ramp, -60..60. Each aiming step adds turnRate >> 2 to the marker heading.
     */
    private static int turnRate;
    /**
     * Six-byte block records: [0] kind, [1]-[4] corners in cells, [5] base height.
     */
    private static byte[][] blockRecords;
    public static byte[][] wallRecords;
    /**
     * Per wall, the tick of its last hit by a non-probe object; renderWallLines flashes kind 1
     * walls for 200 ms after it.
     */
    private static int[] wallHitTimes;
    private static byte[][] triggerRecords;
    /**
     * The player object (type 52), created by load and also placed in gameObjects.
     */
    private static GameObject ball;
    /**
     * Type 100 object used only by sampleProbe; it is not in gameObjects, so it is neither drawn
     * nor sorted.
     */
    private static GameObject probe;
    /**
     * Type 70 object giving the aim heading; moveObject reads its heading for the launch.
     */
    private static GameObject aimMarker;
    /**
     * Pixel width of one full tile, read from an animation in the constructor; every other size
     * here is derived from it.
     */
    private static int tileSize;
    private static int halfTile;
    public static int tileWidth;
    public static int tileHeight;
    private static int mapWidth;
    private static int mapHeight;

    /**
     * Charge meter value 0..1023 set while charging; getPower exposes it in state 1.
     */
    private int phase;
    private Image resultImage;
    /**
     * Decides in load whether type 48 objects are added; a type 48 pickup clears it, so a reload
     * after the pickup leaves them out.
     */
    public boolean showPickups;
    /**
     * Number given to type 24 objects as they are loaded.
     */
    private int itemValue;

    /**
     * Raw level bytes from stage 1; resetState parses them.
     */
    byte levelData[];
    /**
     * Total real milliseconds passed to advance since construction.
     */
    int elapsedTicks;
    /**
     * Simulation clock in ms, stepped by 20. advance keeps it between elapsedTicks - 120 and
     * elapsedTicks + 20.
     */
    int tick;
    /**
     * Percentage applied to the meter value to get thrust, set by setGolfer.
     */
    private int speedScale;
    /**
     * Passed through to renderProbes as its first argument.
     */
    private int cameraYaw;

    final int noneIndex = -1;

    /**
     * Action code 1-5 waiting for the ball to roll; 0 means none. applyPendingAction clears it.
     */
    private int pendingAction;

    /**
     * State code waiting for applyQueued at the start of the next step; -1 means empty.
     */
    private int queuedState = -1;
    final int firstIndex = 0;
    final int secondIndex = 1;
    /**
     * Millisecond accumulator for tickBudget; each full 1000 ms costs one budget deduction.
     */
    private int drainTicks;
    /**
     * Ten predicted points of the shot, [x, y, z] in slots 0-2 of each row.
     */
    public int[][] probeSamples = new int[10][4];
    /**
     * True only while buildTiles runs, so renderCell writes depthMap during cache painting but not
     * otherwise.
     */
    private boolean cacheing = false;
    /**
     * Every drawn object in draw order: 20 objects from the one-argument constructor, the level's
     * objects, ball, aimMarker and anything spawned later. sortObjects reorders it each step.
     */
    public Vector gameObjects;
    /**
     * Digit frames of the number drawDigits is drawing, least significant first, at most 10.
     */
    int[] digitBuffer = new int[10];
    /**
     * Bit mask of held keys, set and cleared by handleKey. The launch step and state 17 clear it,
     * so keys must be pressed again.
     */
    private int inputMask;
    /**
     * Current state of the play state machine; static so that static helpers and other classes can
     * read it.
     */
    public static int playState;
    int lastIndex = -1;
    private boolean cheatable;
    /**
     * Receives event codes 0-6. changeState, collideObjects, moveObject and tickBudget call it
     * directly, so it must be set before play starts.
     */
    private Listener eventListener;

    public int getDifficulty() {
        return difficulty;
    }

    public int getPlayState() {
        return playState;
    }

    /**
     * Returns the meter only while charging; -9999 marks any other state.
     */
    public int getPower() {
        if (playState == 1) {
            return phase;
        }
        return -9999;
    }

    /**
     * Only stores the choice. Stage 1 loads levelId, and load reads showPickups and itemValue, so
     * call this before loadStage(1).
     */
    public void selectLevel(int levelId, boolean showPickups, int itemValue) {
        this.itemValue = itemValue;
        this.showPickups = showPickups;
        this.levelId = levelId;
    }

    public int getLastLoadStage() {
        // Matches the last stage loadStage handles (11 + 100 preload slots).
        return 111;
    }

    /**
     * Loading runs in stages. 1 drops old data and loads bytes; 2 parses them and builds the grid
     * and the depth map; 4-9 draw the background cache; 10 lists the needed frames; 11-111 preload
     * resource number stage - 11. Stage 2 needs stage 1, and stage 4 must come before 5-7.
     */
    public void loadStage(int stage) {
        if (stage == 1) {
            unloadLevel();
            // Replaces the level bytes; stage 2 must follow, because every record is parsed from
            // these bytes.
            levelData = GameSystem.loadLevel(levelId);
        } else if (stage == 2) {
            // resetState parses levelData into records and gameObjects, which buildGrid needs, so
            // this order cannot be swapped.
            resetState();
            buildGrid();
            // depthMap has one entry per screen cell of tileWidth x tileHeight over the whole map.
            depthMap = new short[GameWorld.mapHeight / GameWorld.tileHeight][GameWorld.mapWidth / GameWorld.tileWidth];
        } else if (stage == 3) {
            // nothing to prepare in this stage
        } else if (stage >= 4 && stage <= 9) {
            // cacheing makes renderCell fill depthMap while the background is drawn.
            cacheing = true;
            // Stage 4 creates and clears the cache image, stages 4-7 each paint one quarter of the
            // rows, and stages 8 and 9 paint nothing.
            buildTiles(stage);
            cacheing = false;
        } else if (stage == 10) {
            // Frees the previous frames first, so only the frames listed below stay registered.
            clearResources();
            int i = 0;
            int size = gameObjects.size();
            // Registers the frame ids each object type needs, so stages 11-111 preload them before
            // play.
            for (GameObject obj; i < size; i++) {
                obj = (GameObject) gameObjects.elementAt(i);
                AssetManager.getInstance().addResources(GameObject.getFrameIds(obj.type));
            }
            // Types 101 and 102 are only created during play by spawn, so their frames are
            // registered here even though no such object exists at load time.
            AssetManager.getInstance().addResources(GameObject.getFrameIds(101));
            AssetManager.getInstance().addResources(GameObject.getFrameIds(102));
            // Frame set drawn by renderProbes for the aiming dots.
            AssetManager.getInstance().addResources(new int[] { 131115 });
        } else if (stage >= 11 && stage <= 111) {
            // Preloads slot 0..100, one slot per stage call.
            AssetManager.getInstance().preload(stage - 11);
        }
    }

    /**
     * Releases the images, records and object list and resets each object first. map and depthMap
     * stay until stage 2 replaces them.
     */
    public void unloadLevel() {
        backgroundTiles = null;
        resultImage = null;
        clearResources();
        blockRecords = null;
        wallRecords = null;
        wallHitTimes = null;
        triggerRecords = null;
        levelData = null;
        if (gameObjects != null) {
            for (int i = 0; i < gameObjects.size(); i++) {
                ((GameObject) gameObjects.elementAt(i)).reset();
            }
            gameObjects = null;
        }
    }

    /**
     * Static but uses the static frameDrawer, so a GameWorld must have been constructed first.
     */
    public static void clearResources() {
        GameWorld.frameDrawer.clear();
        GameSystem.releaseCache();
    }

    /**
     * Creates the drawer and math tables, then derives the tile and map sizes from the width of
     * one tile animation.
     */
    public GameWorld() {
        frameDrawer = new FrameDrawer();
        FixedMath.initTables();

        // Every pixel size here (half tiles, map size, projections) comes from this one width.
        tileSize = new Animation(IntMath.lookup(131140, true), true).getWidth();

        halfTile = tileSize / 2;
        // Same value as halfTile; it is the horizontal step per map cell in the isometric
        // projection.
        tileWidth = tileSize >> 1;
        tileHeight = halfTile >> 1;

        // 64 cells, each half a tile wide and a quarter tile high. E.g. tileSize 32 gives mapWidth
        // 1024 and mapHeight 512.
        mapWidth = (tileSize * 64) >> 1;
        mapHeight = (halfTile * 64) >> 1;
    }

    /**
     * Paints the background cache in map pixel coordinates. The argument is the loading stage. The
     * return value is always true.
     */
    private final boolean buildTiles(int screenLoading) {
        int screenWidth = mapWidth / 1;
        int screenHeight = mapHeight / 1;
        // The image is made only once per level, because unloadLevel nulls backgroundTiles; it
        // takes the map size as it stands after buildGrid.
        if (screenLoading == 4 && backgroundTiles == null) {
            backgroundTiles = new Image[1][1];
            for (int cy = 0; cy < 1; cy++) {
                for (int cx = 0; cx < 1; cx++) {
                    backgroundTiles[cy][cx] = Image.createImage(mapWidth / 1 + 0 * tileWidth, mapHeight / 1);
                }
            }
        }
        if (screenLoading >= 4 && screenLoading <= 7) {
            for (int cy = 0; cy < 1; cy++) {
                for (int cx = 0; cx < 1; cx++) {
                    Graphics graphic = backgroundTiles[cy][cx].getGraphics();
                    if (screenLoading == 4) {
                        graphic.setColor(0x4D555B);
                        // The base colour is painted only on the first pass, so the later quarters
                        // add to it instead of erasing it.
                        graphic.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // cx and cy are 0, so the camera is 0 and renderCell paints without any scroll
                    // offset; cameraX and cameraY stay 0 after loading until updateCamera moves
                    // them.
                    cameraX = screenWidth * cx;
                    cameraY = screenHeight * cy;

                    renderBackground(screenLoading, graphic);
                }
            }
        }

        return true;
    }

    /**
     * Switches the game state held in the static playState. The per-state actions run before
     * playState is assigned, so anything they call still sees the previous state. stateStartTick
     * is reset last, so elapsed() measures time since this switch.
     */
    public void changeState(int nextGameState) {
        // Traces each state switch on standard output.
        System.out.println("nextGameState=" + nextGameState);
        switch (nextGameState) {
            case 0: {
                // State 0 (aiming): the marker goes to the ball, a type 1 object, if any, returns
                // to state 1, and triggers may set the aim.
                aimMarker.x = ball.x;
                aimMarker.y = ball.y;
                aimMarker.z = ball.z;

                // findByType returns the first type 1 object in the current list order.
                GameObject hole = findByType(1);
                if (hole != null) {
                    hole.setState(1);
                }

                ball.setState(1);
                aimMarker.setState(1);
                // Aims the marker from any trigger zone the ball stands in; applyTriggers also
                // sets thrust to 0.
                applyTriggers();
                thrust = 0;
                phase = 0;
                break;
            }
            case 1:
                // Starts the charge with no thrust and an empty meter.
                thrust = 0;
                phase = 0;
                break;
            case 2:
                // State 2 waits in updateState until the marker leaves its state 5.
                aimMarker.setState(5);
                break;
            case 9:
                // Ball state 7 is what updateState case 15 waits for and what spawn looks for when
                // it reuses objects.
                ball.setState(7);
                break;
            case 10:
                aimMarker.setState(9);
                // The marker is placed 1000 below the ball on both axes, at the floor height there.
                aimMarker.x = ball.x - 1000;
                aimMarker.y = ball.y - 1000;
                aimMarker.z = getFloorHeight(aimMarker.x, aimMarker.y);
                break;
            case 12:
                aimMarker.setState(10);
                aimMarker.x = ball.x - 1000;
                aimMarker.y = ball.y - 1000;
                aimMarker.z = getFloorHeight(aimMarker.x, aimMarker.y);
                break;
            case 13: {
                // Fifty camera steps settle the camera before play; playState is still the previous
                // state during them.
                for (int i = 0; i < 50; i++) {
                    updateCamera(0);
                }
                int max = gameObjects.size();
                for (int i = 0; i < max; i++) {
                    GameObject obj = (GameObject) gameObjects.elementAt(i);
                    // Every object is dropped onto the floor.
                    obj.z = getFloorHeight(obj.x, obj.y);
                }

                resetPlayer();
                break;
            }
            case 15:
                // updateState case 15 waits until the ball object reaches its state 7 before
                // resetting it.
                ball.setState(4);
                break;
            case 17:
                // State 17 keeps the current speed as thrust and its direction as heading, then
                // stops the ball. updateState relaunches it with the same thrust when the fire bit
                // is pressed.
                thrust = FixedMath.sqrt((ball.offsetX * ball.offsetX) + (ball.offsetY * ball.offsetY));

                ball.heading = FixedMath.atan2(ball.offsetX, ball.offsetY);

                ball.setState(23);
                ball.offsetX = 0;
                ball.offsetY = 0;

                turnRate = 0;
                // Drops held keys, so a fire key still held from before does not relaunch the ball
                // at once.
                clearKeys();
                break;
            case 19:
                // Event 4 is reported as the state moves to 19; updateState takes no further
                // action in 19.
                eventListener.dispatch(4, ball);
                break;
            default:
                break;
        }
        GameWorld.playState = nextGameState;
        stateStartTick = tick;
    }

    /**
     * Linear search in list order; returns null when no object has that type.
     */
    private GameObject findByType(int type) {
        int size = gameObjects.size();
        for (int i = 0; i < size; i++) {
            GameObject obj = (GameObject) gameObjects.elementAt(i);
            if (obj.type == type) {
                return obj;
            }
        }
        return null;
    }

    public final int getTime() {
        return tick;
    }

    /**
     * Milliseconds since the last changeState, since both values are tick values.
     */
    private final int elapsed() {
        return tick - stateStartTick;
    }

    /**
     * One 20 ms step of the game state machine. userInput is the held-key mask built by handleKey.
     * Returns the state after the step.
     */
    private int updateState(int userInput) {
        switch (playState) {
            case 0:
                // The respawn point follows the ball while aiming, so a later reset (resetPlayer)
                // puts it back at the position of this shot.
                viewData[2] = ball.x;
                viewData[3] = ball.y;
                // Bit 0x40 (key 4) turns one way, 0x80 (key 6) the other. The rate ramps by 1 per
                // step, e.g. after 8 steps the heading moves 2 per step and at the cap of 60 it
                // moves 15.
                if ((userInput & 0x40) != 0) {
                    // Reversing direction restarts the ramp from 0 instead of unwinding the
                    // opposite rate.
                    if (turnRate < 0) {
                        turnRate = 0;
                    }
                    if (turnRate < 60) {
                        turnRate++;
                    }
                    aimMarker.heading += turnRate >> 2;
                } else if ((userInput & 0x80) != 0) {
                    if (turnRate > 0) {
                        turnRate = 0;
                    }
                    if (turnRate > -60) {
                        turnRate--;
                    }
                    aimMarker.heading += turnRate >> 2;
                } else if ((userInput & 0x400) != 0) {
                    changeState(1);
                } else {
                    // With no turn or fire key, the ramp restarts from 0 at the next key press.
                    turnRate = 0;
                }
                // With cheats on, the 0x1000 bit moves the ball onto the type 1 object and counts
                // at least one shot.
                if (cheatable && (userInput & 0x1000) != 0) {
                    GameObject hole = findByType(1);
                    if (hole != null) {
                        ball.x = hole.x;
                        ball.y = hole.y;
                        ball.z = hole.z;
                    }
                    ball.offsetX = 0;
                    ball.offsetY = 0;
                    // offsetZ 10 gives offsetZ squared 100, so moveObject does not zero the
                    // motion; with speed 0 and distance 0 the capture test in collideObjects runs
                    // on this same step.
                    ball.offsetZ = 10;
                    if (count < 1) {
                        count = 1;
                    }
                    changeState(4);
                    // The extra move runs the capture immediately instead of waiting a step.
                    moveObject(ball);
                }
                break;
            case 1: {
                int meter = tick - stateStartTick;
                // The first 150 ms act as a grace period: releasing fire then cancels back to
                // aiming without a shot.
                if (meter < 150) {
                    if ((userInput & 0x400) == 0) {
                        changeState(0);
                    }
                    break;
                }
                meter -= 150;
                // The meter climbs about 0.65 per ms, and the mask and fold make it a triangle
                // wave 0..1023..0 with a period of about 3149 ms. E.g. 1000 ms after the grace
                // period, 1000 * 333 >> 9 = 650.
                meter = (meter * 333) >> 9;
                meter &= 0x7ff;
                if (meter > 1023) {
                    meter = 2047 - meter;
                }
                phase = meter;
                // E.g. meter 650 with speedScale 80 gives thrust 520.
                meter = (meter * speedScale) / 100;
                // On release, thrust keeps the value from the previous step, because this step
                // returns before assigning it.
                if ((userInput & 0x400) == 0) {
                    changeState(2);
                    break;
                }
                thrust = meter;
                break;
            }
            case 2:
                // Waits for the marker to leave its state 5 before the actual launch.
                if (aimMarker.state != 5) {
                    changeState(3);
                    aimMarker.setState(1);
                }
                break;
            case 3:
                // playState is 3 here, so this move adds thrust along the aim heading.
                moveObject(ball);
                inputMask = 0;
                count++;
                phase = 0;

                if (!isTimed()) {
                    // Untimed play pays per shot, e.g. difficulty 4 costs 1000 / 12 = 83.
                    budget -= 1000 / (3 * difficulty);
                }
                changeState(4);
                break;
            case 18:
                // 0x100 (key 2) and 0x200 (key 8) push along one screen diagonal, 0x40 and 0x80
                // (keys 4 and 6) along the other, 20 per step each.
                if ((userInput & 0x100) != 0) {
                    ball.offsetX -= 20;
                    ball.offsetY += 20;
                }
                if ((userInput & 0x200) != 0) {
                    ball.offsetX += 20;
                    ball.offsetY -= 20;
                }
                if ((userInput & 0x40) != 0) {
                    ball.offsetX -= 20;
                    ball.offsetY -= 20;
                }
                if ((userInput & 0x80) != 0) {
                    ball.offsetX += 20;
                    ball.offsetY += 20;
                }
                // steering input is applied on top of the regular movement below
            case 4: {
                moveObject(ball);
                // isRolling requires playState 4, so actions stay pending while steering in state
                // 18 even though that state falls through to here.
                if (pendingAction != 0 && isRolling()) {
                    applyPendingAction();
                }
                // A ball that came to rest ends the shot, unless it is being reset in state 15.
                if (ball.speed == 0 && playState != 15) {
                    changeState(0);
                    // The stop event is reported after the switch, so the listener already sees
                    // state 0.
                    eventListener.dispatch(3, ball);
                }
                if (cheatable && (userInput & 0x1000) != 0) {
                    GameObject hole = findByType(1);
                    if (hole != null) {
                        ball.x = hole.x;
                        ball.y = hole.y;
                        ball.z = hole.z;
                    }
                    ball.offsetX = 0;
                    ball.offsetY = 0;
                    ball.offsetZ = 10;
                    if (count < 1) {
                        count = 1;
                    }
                    changeState(4);
                    moveObject(ball);
                }
                break;
            }
            case 9:
                // After 2000 ms in state 9, the respawn point moves to the ball and state 19
                // reports event 4.
                if (elapsed() > 2000) {
                    viewData[2] = ball.x;
                    viewData[3] = ball.y;
                    changeState(19);
                }
                break;
            case 10:
                if (aimMarker.state != 9) {
                    // States 10 and 12 both wait for the marker to finish its state and then go to
                    // 11.
                    changeState(11);
                }
                break;
            case 12:
                if (aimMarker.state != 10) {
                    changeState(11);
                }
                break;
            case 13:
                // Before the first shot the respawn point is the level start.
                viewData[2] = viewData[7];
                viewData[3] = viewData[8];
                moveObject(ball);
                changeState(0);
                // changeState(0) has already applied the triggers once.
                applyTriggers();
                break;
            case 15:
                if (ball.state == 7) {
                    // After the reset the ball rests with speed 0, so on a flat cell the next step
                    // in state 4 returns to aiming.
                    resetPlayer();
                    changeState(4);
                }
                break;
            case 16:
                if (elapsed() > 1000) {
                    // Ends the wait after a teleport by a type 2 object, which switched to state
                    // 16.
                    ball.setState(1);
                    changeState(4);
                }
                break;
            case 17:
                // The ball's heading spins 15 units per step until fire is pressed.
                ball.heading += 15;
                if ((userInput & 0x400) != 0) {
                    // Relaunches in the current spin direction with the speed kept when state 17
                    // began.
                    ball.offsetX = (thrust * FixedMath.cos(ball.heading)) >> 10;
                    ball.offsetY = (thrust * FixedMath.sin(ball.heading)) >> 10;
                    changeState(4);
                    ball.setState(1);
                }
                break;
            default:
                break;
        }

        return playState;
    }

    public int update(int timePassed) {
        // Returns the play state after the step, for the caller to react to.
        return advance(timePassed);
    }

    public void setViewSize(int width, int height) {
        // buildGrid grows the map to at least this size, so set it before stage 2.
        viewData[0] = width;
        viewData[1] = height;
    }

    /**
     * Replaces the marker's type while keeping its position and heading. aimMarker is created in
     * load, so this needs stage 2 first.
     */
    public void setGolfer(int markerType, int speedScale, int cameraYaw) {
        this.speedScale = speedScale;
        this.cameraYaw = cameraYaw;
        aimMarker.init(aimMarker.x, aimMarker.y, aimMarker.z, aimMarker.heading, markerType);
    }

    public int getShotCount() {
        return count;
    }

    public int getBudget() {
        return budget;
    }

    /**
     * Parses levelData, so stage 1 must run first. It puts the respawn point at the level start
     * and resets the counters before settling the camera and placing the ball.
     */
    public void resetState() {
        // Replaces ball, probe, aimMarker and gameObjects with new objects from the level bytes.
        load(new DataInputStream(new ByteArrayInputStream(levelData)));
        viewData[2] = viewData[7];
        viewData[3] = viewData[8];
        count = 0;
        // The budget starts at 1000 in both modes.
        budget = isTimed() ? 1000 : 1000;
        drainTicks = 0;

        // Runs before buildGrid in stage 2, so the floor heights it uses are replaced when
        // buildGrid drops every object onto the new grid.
        changeState(13);

        resetPlayer();
    }

    /**
     * Codes 9 and 10 both become 11. Codes 1-5 wait in pendingAction until the ball is in play.
     * Codes 6-8 spawn types 103-105 at the type 1 object, which must exist. Anything else is
     * queued for applyQueued on the next step.
     */
    public void postAction(int code) {
        if (code == 9 || code == 10) {
            // 11 is the only one of these three codes that reaches the queue.
            code = 11;
        }
        switch (code) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Only the last code is kept; a second one overwrites the first before it is
                // applied.
                pendingAction = code;
                break;
            case 6: {
                GameObject hole = findByType(1);
                // Three-stage objects appear at the first type 1 object; findByType must not
                // return null here.
                spawn(hole.x, hole.y, hole.z, 103);
                break;
            }
            case 7: {
                GameObject hole = findByType(1);
                spawn(hole.x, hole.y, hole.z, 104);
                break;
            }
            case 8: {
                GameObject hole = findByType(1);
                spawn(hole.x, hole.y, hole.z, 105);
                break;
            }
            default:
                // Only one code waits at a time; a later one replaces it.
                queuedState = code;
                break;
        }
    }

    public void applyQueued() {
        // -1 means nothing is waiting.
        if (queuedState == -1) {
            return;
        }
        int nextGameState = queuedState;
        // Cleared before acting, so each queued code runs once.
        queuedState = -1;

        // Values other than 9, 10 and 11 are discarded.
        switch (nextGameState) {
            case 9:
                changeState(10);
                break;
            case 10:
                changeState(12);
                break;
            case 11:
                changeState(11);
                break;
            default:
                break;
        }
    }

    public boolean isRolling() {
        // True only while the ball object is in its normal state 1 and the play state is 4.
        return (ball.state == 1 && playState == 4);
    }

    /**
     * Runs only while isRolling(). Each action needs the ball in state 1, and pendingAction is
     * cleared either way, so an action that does not fit is dropped.
     */
    private void applyPendingAction() {
        switch (pendingAction) {
            case 1:
                if (ball.state == 1) {
                    // Replaces the ball's velocity with a small fixed value and puts the ball in
                    // state 21.
                    ball.offsetX = 10;
                    ball.offsetY = 10;
                    ball.offsetZ = 0;
                    ball.setState(21);
                }
                break;
            case 2:
                if (ball.state == 1) {
                    // Ball and type 1 object both go to state 20, which raises that object's outer
                    // capture radius from 850 to 3850 in collideObjects.
                    ball.setState(20);

                    GameObject hole = findByType(1);

                    if (hole != null) {
                        hole.setState(20);
                    }
                }
                break;
            case 3:
                if (ball.state == 1) {
                    // Leaves a type 101 object where the ball was and throws the ball upward;
                    // offsetZ 10000 raises z by 2500 on the first step, and gravity then takes 500
                    // per step.
                    spawn(ball.x, ball.y, ball.z, 101);
                    ball.offsetZ = 10000;
                    ball.setState(22);
                }
                break;
            case 4:
                if (ball.state == 1) {
                    // State 17 stops the ball and lets the player re-aim it.
                    changeState(17);
                }
                break;
            case 5:
                if (ball.state == 1) {
                    // State 18 lets the player steer the rolling ball.
                    ball.setState(24);
                    changeState(18);
                }
                break;
            default:
                break;
        }
        pendingAction = 0;
    }

    /**
     * Called by update with real elapsed milliseconds; it returns the state after all steps.
     */
    public int advance(int timePassed) {
        // Object timers and the budget drain run on real time once per call, not per 20 ms step.
        advanceObjects(timePassed);
        tickBudget(timePassed);
        elapsedTicks += timePassed;
        // Caps the backlog at 120 ms, so one call runs at most 7 steps. E.g. after a 1000 ms
        // stall, tick jumps to elapsedTicks - 120 and the step loop runs 6 times.
        if (tick < elapsedTicks - 120) {
            tick = elapsedTicks - 120;
        }
        // Keeps tick from leading by more than 20 ms.
        if (tick > elapsedTicks + 20) {
            tick = elapsedTicks + 20;
        }
        // fixed 20 ms simulation steps
        while (tick < elapsedTicks) {
            tick += 20;
            // Queued actions run before the state step, objects are updated and re-sorted after it
            // moves them, and the camera follows last.
            applyQueued();
            updateState(inputMask);
            sortObjects();
            updateCamera(inputMask);
        }
        return playState;
    }

    /**
     * Trigger records hold a cell rectangle in [1]-[4] (min inclusive, max exclusive) and a target
     * cell in [0] and [5]. When the ball stands in one, the marker aims at the centre of its target
     * cell (+512). A later match overrides an earlier one. Thrust is reset in all cases.
     */
    public void applyTriggers() {
        // Ball cell: 1024 world units per cell.
        int x = ball.x >> 10;
        int y = ball.y >> 10;

        if (triggerRecords != null) {
            // Every record is tested, so overlapping zones resolve to the last matching record.
            for (int m = 0, max = triggerRecords.length; m < max; m++) {
                byte trigger[] = triggerRecords[m];

                int minX = trigger[1];
                int maxX = trigger[3];

                int minY = trigger[2];
                int maxY = trigger[4];

                if (x >= minX && x < maxX && y >= minY && y < maxY) {
                    // Target centre is (target << 10) + 512 on each axis, and atan2 gets the x
                    // difference first.
                    aimMarker.heading = FixedMath.atan2(-ball.x + 512 + (trigger[0] << 10), -ball.y + 512 + (trigger[5] << 10));
                }
            }
        }

        thrust = 0;
    }

    /**
     * Bounces obj off wall segments. The endpoint normals use (startposX, startposY), the position
     * before this step. Wall record bytes: [0] cached length, [1]-[4] endpoints in half cells (<<
     * 9 gives world units), [5] kind. nearestSq holds the smallest squared distance so far, so a
     * wall is handled only when it is closer than every contact handled earlier in the same call.
     */
    private final boolean collideWalls(GameObject obj, int startposX, int startposY) {
        // Returns true when any bounce was applied in this call.
        boolean collision = false;
        int nearestSq = Integer.MAX_VALUE;
        for (int i = 0, len = wallRecords.length; i < len; i++) {
            byte[] wall = wallRecords[i];

            // Half-cell units, so << 9 gives 512 world units per half cell.
            int startX = wall[1] << 9;
            int startY = wall[2] << 9;
            int endX = wall[3] << 9;
            int endY = wall[4] << 9;

            // The cache keeps only the top bits. E.g. a length of 5000 is used as 5000 (then | 1)
            // on the first hit, stored as 19, and read as 4864 on later calls.
            int wallLength = (wall[0] & 0xFF) << 8;

            int minX;
            int maxX;
            if (startX < endX) {
                minX = startX;
                maxX = endX;
            } else {
                minX = endX;
                maxX = startX;
            }
            int minY;
            int maxY;
            if (startY < endY) {
                minY = startY;
                maxY = endY;
            } else {
                minY = endY;
                maxY = startY;
            }

            // The bounding box grows by 600, beyond the 400 contact radius (400 squared is
            // 160000), so objects near the ends and sides are still tested.
            minX -= 600;
            minY -= 600;
            maxX += 600;
            maxY += 600;

            if ((obj.x >= minX) && (obj.x <= maxX) && (obj.y >= minY) && (obj.y <= maxY)) {

                int push = 0;
                // Kinds 1 and 2 add an extra push of 130 or 200 after a side bounce, kind 0 and
                // other kinds add none, and kind 4 is skipped entirely.
                switch (wall[5]) {
                    case 0:
                        push = 0;
                        break;
                    case 1:
                        push = 130;
                        break;
                    case 2:
                        push = 200;
                        break;
                    case 4:
                        continue;
                    default:
                        break;
                }

                int wallDx = endX - startX;
                int wallDy = endY - startY;

                if (wallLength == 0) {
                    // | 1 keeps the divisor nonzero for a zero-length wall.
                    wallLength = FixedMath.sqrt((wallDx * wallDx) + (wallDy * wallDy)) | 1;
                    wall[0] = (byte) (wallLength >> 8);
                }

                // Unit direction of the wall, scaled by 1024. distance is the signed distance of
                // obj from the wall line, and alongWall is its position along the wall.
                int dirX = (wallDx << 10) / wallLength;
                int dirY = (wallDy << 10) / wallLength;

                int relX = obj.x - startX;
                int relY = obj.y - startY;

                int distance = ((relY * dirX) - (relX * dirY)) >> 10;
                int alongWall = ((relX * dirX) + (relY * dirY)) >> 10;

                // Before the start point the wall acts as a round post at its start; beyond
                // wallLength (the else branch) it acts as a post at its end.
                if (alongWall < 0) {
                    int dx = obj.x - startX;
                    int dy = obj.y - startY;
                    int distSq = (dx * dx) + (dy * dy);
                    // Contact with the start post is within 400 units (160000 squared).
                    if (distSq <= 160000 && distSq < nearestSq) {
                        nearestSq = distSq;

                        // The bounce normal points from the post to where the object was at the
                        // start of the step.
                        int vx = startposX - startX;
                        int vy = startposY - startY;

                        int norm = FixedMath.sqrt((vx * vx) + (vy * vy)) | 1;
                        int nx = (vx << 10) / norm;
                        int ny = (vy << 10) / norm;

                        int along = ((obj.offsetX * nx) + (obj.offsetY * ny)) >> 10;
                        int across = ((obj.offsetY * nx) - (obj.offsetX * ny)) >> 10;

                        // Only motion toward the post bounces, so an object already moving away is
                        // left alone.
                        if (along < 0) {
                            // Adds back 480/256 = 1.875 of the approach speed, so it leaves at
                            // 0.875 of it, and removes 1/8 of the sideways speed. E.g. along -100
                            // gives bounce 187 and a new along of +87.
                            int bounce = (-along * 480) >> 8;
                            int drag = (-across * 32) >> 8;

                            obj.offsetX += ((bounce * nx) - (drag * ny)) >> 10;
                            obj.offsetY += ((bounce * ny) + (drag * nx)) >> 10;

                            collision = true;
                            // A kind 2 wall turns into kind 4 on its first hit by a non-probe
                            // object, after which collision skips it.
                            if (wall[5] == 2 && obj.type != 100) {
                                wall[5] = 4;
                            }
                        }
                    }
                } else if (alongWall <= wallLength) {
                    int distSq = distance * distance;
                    if (distSq <= 160000 && distSq < nearestSq) {
                        nearestSq = distSq;

                        int speedAcross = ((obj.offsetY * dirX) - (obj.offsetX * dirY)) >> 10;
                        int speedAlong = ((obj.offsetX * dirX) + (obj.offsetY * dirY)) >> 10;

                        // A product below zero means the object moves toward the wall line from
                        // whichever side it is on.
                        if (speedAcross * distance < 0) {
                            int bounce = (-speedAcross * 480) >> 8;
                            int drag = (-speedAlong * 32) >> 8;

                            if (wall[5] == 2 && obj.type != 100) {
                                wall[5] = 4;
                            }
                            if (wall[5] == 1 && obj.type != 100) {
                                // Starts the 200 ms hit flash drawn by renderWallLines.
                                wallHitTimes[i] = tick;
                            }

                            // Rebuilds the velocity from the wall frame: drag along (dirX, dirY)
                            // and bounce along the normal (-dirY, dirX).
                            obj.offsetX += ((drag * dirX) - (bounce * dirY)) >> 10;
                            obj.offsetY += ((drag * dirY) + (bounce * dirX)) >> 10;

                            // extra push away from bouncy walls along the current direction
                            int speed = FixedMath.sqrt((obj.offsetX * obj.offsetX) + (obj.offsetY * obj.offsetY)) | 1;
                            int unitX = (obj.offsetX << 10) / speed;
                            int unitY = (obj.offsetY << 10) / speed;
                            obj.offsetX += (push * unitX) >> 10;
                            obj.offsetY += (push * unitY) >> 10;
                            collision = true;
                        }
                    }
                } else {
                    // Beyond the far end the wall acts as a round post at its end point, using the
                    // same bounce as at the start post.
                    int dx = obj.x - endX;
                    int dy = obj.y - endY;
                    int distSq = (dx * dx) + (dy * dy);
                    if (distSq <= 160000 && distSq < nearestSq) {
                        nearestSq = distSq;

                        int vx = startposX - endX;
                        int vy = startposY - endY;

                        int norm = FixedMath.sqrt((vx * vx) + (vy * vy)) | 1;
                        int nx = (vx << 10) / norm;
                        int ny = (vy << 10) / norm;

                        int along = ((obj.offsetX * nx) + (obj.offsetY * ny)) >> 10;
                        int across = ((obj.offsetY * nx) - (obj.offsetX * ny)) >> 10;

                        if (along < 0) {
                            int bounce = (-along * 480) >> 8;
                            int drag = (-across * 32) >> 8;

                            obj.offsetX += ((bounce * nx) - (drag * ny)) >> 10;
                            obj.offsetY += ((bounce * ny) + (drag * nx)) >> 10;
                            collision = true;
                            if (wall[5] == 2 && obj.type != 100) {
                                wall[5] = 4;
                            }
                        }
                    }
                }
            }
        }
        return collision;
    }

    /**
     * Applies the effects of every other object in gameObjects that touches player. The list size
     * is read once, so objects spawned during this pass are checked from the next call on. Objects
     * with type 0 are skipped. Nothing applies while the player is more than 10000 above the
     * floor.
     */
    private final boolean collideObjects(GameObject player) {
        boolean collision = false;
        // Objects with index >= size are not tested in this pass.
        int size = gameObjects.size();

        for (int i = 0; i < size; i++) {
            GameObject elem = (GameObject) gameObjects.elementAt(i);
            if (elem == player) {
                continue;
            }
            if (elem.type == 0) {
                continue;
            }

            int colType = elem.type;

            int object2X = elem.x;
            int object2Y = elem.y;

            // The player's height above the floor is tested per element, so a high player skips
            // every object.
            if (player.z - getFloorHeight(player.x, player.y) > 10000) {
                continue;
            }
            switch (colType) {
                case 1:
                case 2:
                case 42:
                case 46:
                case 49: {
                    int outerSq;
                    int innerSq;
                    // Round objects use squared radii: outerSq and innerSq. The default 722500 /
                    // 250000 are radii 850 and 500. Type 49 uses 2700 / 500, type 42 uses 900,
                    // type 46 uses 1024, and a type 1 object in state 20 uses 3850. With innerSq of
                    // 0, the inner branch never runs for types 42 and 46.
                    if (colType == 49) {
                        outerSq = 7290000;
                        innerSq = 250000;
                    } else if (colType == 42) {
                        outerSq = 810000;
                        innerSq = 0;
                    } else if (colType == 46) {
                        outerSq = 1048576;
                        innerSq = 0;
                    } else if (colType == 1 && elem.state == 20) {
                        outerSq = 14822500;
                        innerSq = 250000;
                    } else {
                        outerSq = 722500;
                        innerSq = 250000;
                    }

                    // Vector from player to elem. A positive pull below draws player toward elem
                    // and a negative one pushes it away. swirl adds a sideways push.
                    int dx = object2X - player.x;
                    int dy = object2Y - player.y;
                    int distSq = (dx * dx) + (dy * dy);
                    // Outside the outer radius nothing happens. Between the radii the object pulls
                    // or pushes. Inside the inner radius the player is slowed and may be captured.
                    if (distSq < outerSq) {
                        if (distSq >= innerSq) {
                            // | 1 keeps the player counted as moving, so friction and the stop
                            // test keep running.
                            player.speed |= 1;

                            int pull;
                            int swirl;

                            switch (colType) {
                                case 42:
                                    pull = -870;
                                    swirl = 0;
                                    player.offsetZ += 0;
                                    // A type 42 object pushes the player away hard (-870) and
                                    // switches to state 4 on every contact.
                                    elem.setState(4);
                                    break;
                                case 46:
                                    pull = -1700;
                                    swirl = 0;

                                    // Type 46 adds its bonus points to budget on every hit. After its
                                    // sixth hit it switches to state 4 and resets its count.
                                    elem.number++;
                                    budget += elem.getBonusPoints();

                                    if (elem.number > 5) {
                                        elem.number = 0;
                                        elem.setState(4);
                                    }
                                    break;
                                case 49:
                                    // A type 49 object pushes out slightly and adds a sideways
                                    // swirl of 7.
                                    pull = -45;
                                    swirl = 7;
                                    break;
                                default:
                                    // Types 1 and 2 draw the player gently toward their centre
                                    // with pull 45.
                                    pull = 45;
                                    swirl = 0;
                                    break;
                            }

                            int dist = FixedMath.sqrt((dx * dx) + (dy * dy)) | 1;

                            int unitX = (dx << 10) / dist;
                            int unitY = (dy << 10) / dist;

                            // The swirl adds to the perpendicular (unitY, -unitX) of the direction
                            // to elem.
                            player.offsetX += ((unitX * pull) + (unitY * swirl)) >> 10;
                            player.offsetY += ((unitY * pull) - (unitX * swirl)) >> 10;

                            player.speed = FixedMath.sqrt((player.offsetX * player.offsetX) + (player.offsetY * player.offsetY));
                            // The pull cannot lift the speed above the cap moveObject uses, 1700.
                            if (player.speed > 1700) {
                                player.rescale(1700);
                            }
                            // Ends the case, so the inner-radius slowing below runs only inside
                            // innerSq.
                            break;
                        }
                        // Inside the inner radius the player loses 1/32 of its speed per step. It
                        // is captured once speed falls below 500.
                        player.offsetX = (player.offsetX * 31) >> 5;
                        player.offsetY = (player.offsetY * 31) >> 5;

                        // player.speed here is the value moveObject computed for this step, not
                        // one measured after this slowing.
                        if (player.speed < 500) {
                            // Capture pays the object's bonus once; the playState check keeps
                            // later steps in state 9 from paying again.
                            if (colType == 1 && playState != 9) {
                                budget += elem.getBonusPoints();
                                changeState(9);
                                elem.setState(2);
                            }

                            if (colType == 2) {
                                // A type 2 object's parent is the next type 3 object after it in
                                // the list, set by linkObjects; without one nothing happens.
                                GameObject linked = elem.parent;

                                if (linked != null) {
                                    player.x = linked.x;
                                    player.y = linked.y;
                                    player.z = getFloorHeight(player.x, player.y);

                                    player.offsetX = 0;
                                    player.offsetY = 0;
                                    player.offsetZ = 0;

                                    changeState(16);
                                    elem.setState(8);
                                    linked.setState(8);
                                }
                            }
                        }
                    }
                    break;
                }

                case 6:
                case 43:
                case 44:
                case 45:
                case 48:
                case 50:
                case 51:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    if (elem.collidesWith(player)) {
                        if (colType == 50) {
                            // A type 50 object sends the run to state 15 once and does nothing
                            // more while the state is 15.
                            if (playState != 15) {
                                changeState(15);
                            }
                            break;
                        }
                        // A type 45 object throws the player upward only after being in state 1
                        // for over 3000 ms, then switches to state 8.
                        if (colType == 45 && elem.state == 1 && elem.getElapsed() > 3000) {
                            player.offsetZ = 10000;
                            player.z += 10000;
                            elem.setState(8);
                            break;
                        }
                        if (colType == 53) {
                            if (elem.state == 1) {
                                elem.setState(8);
                            }
                            // Type 53 ends the run 200 ms after being triggered, or at once if the
                            // player has almost stopped (speed under 34).
                            if (elem.state == 8 && (elem.getElapsed() > 200 || player.speed < 34) && playState != 15) {
                                changeState(15);
                            }
                            break;
                        }
                        if (colType == 54 && elem.state == 1) {
                            // Type 54 reflects the y speed and moves the player back by one step;
                            // type 55 below does the same for x. Both work only while the object
                            // is in state 1.
                            player.offsetY = -player.offsetY;
                            player.y += player.offsetY;
                        }
                        if (colType == 55 && elem.state == 1) {
                            player.offsetX = -player.offsetX;
                            player.x += player.offsetX;
                        }
                        if (colType == 51) {
                            // A type 51 object switches itself and its linked 54 or 55 object to
                            // state 8, which turns off that object's reflection.
                            if (elem.state == 1) {
                                elem.setState(8);

                                GameObject linked = elem.parent;
                                if (linked != null) {
                                    linked.setState(8);
                                }
                            }
                            break;
                        }
                        if (colType == 57) {
                            // Types 57, 43, 56 and 44 push the player by 25 per step toward -x,
                            // +x, +y and -y.
                            player.offsetX -= 25;
                            player.speed |= 1;
                            break;
                        }
                        if (colType == 43) {
                            player.offsetX += 25;
                            player.speed |= 1;
                            break;
                        }
                        if (colType == 56) {
                            player.offsetY += 25;
                            player.speed |= 1;
                            break;
                        }
                        if (colType == 44) {
                            player.offsetY -= 25;
                            player.speed |= 1;
                            break;
                        }
                        if (colType == 48 && elem.state == 1) {
                            budget += 0;
                            // Event 1 reports the pickup, and clearing showPickups keeps type 48
                            // out of the next load.
                            eventListener.dispatch(1, elem);
                            showPickups = false;
                            elem.setState(4);
                            break;
                        }
                        if (colType == 6 && elem.state == 1) {
                            // A type 6 object pays 50 and leaves a type 102 object showing 50,
                            // then reports event 0.
                            budget += 50;
                            spawn(elem.x, elem.y, elem.z, 102).number = 50;
                            elem.setState(4);
                            eventListener.dispatch(0, elem);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return collision;
    }

    /**
     * minY and maxY are vertical limits taken from the view height viewData[1]; minX and maxX
     * are horizontal limits from the width viewData[0]. The default dead zone keeps x between 30%
     * and 70% of the width and y between 40% and 80% of the height.
     */
    private void updateCamera(int userInput) {
        int quarterTile = tileSize >> 2;
        int minY = (viewData[1] * 4) / 10;
        int maxY = (viewData[1] * 8) / 10;
        int minX = (viewData[0] * 3) / 10;
        int maxX = (viewData[0] * 7) / 10;
        // The ball's screen position under the current camera.
        int screenX = ball.getScreenX();
        int screenY = ball.getScreenY();

        // In state 13 the camera centres on the first type 1 object within a 40-60% zone.
        if (playState == 13) {
            minY = (viewData[1] * 4) / 10;
            maxY = (viewData[1] * 6) / 10;

            minX = (viewData[0] * 4) / 10;
            maxX = (viewData[0] * 6) / 10;

            GameObject hole = findByType(1);

            if (hole != null) {
                screenX = hole.getScreenX();
                screenY = hole.getScreenY();
            }
        }

        if (playState == 0) {
            // For the first 2000 ms of aiming the camera stays put; from 2000 to 5000 ms it holds
            // the ball at 60-70% of the height; after that it looks ahead.
            if (elapsed() < 2000) {
                return;
            }
            if (elapsed() < 5000) {
                minY = (viewData[1] * 6) / 10;
                maxY = (viewData[1] * 7) / 10;

                minX = (viewData[0] * 4) / 10;
                maxX = (viewData[0] * 6) / 10;
            } else {
                // look ahead in the aiming direction
                int dx = FixedMath.cos(aimMarker.heading) * 2;
                int dy = FixedMath.sin(aimMarker.heading) * 2;

                screenX += (dx + dy) * tileSize >> 11;
                screenY += (dx - dy) * halfTile >> 11;
            }
        }

        int cx = cameraX;
        int cy = cameraY;
        // Outside aiming and states 10 and 12, the camera jumps just enough to keep the ball in the
        // zone. In those states it moves quarterTile (a quarter tile) per step, by keys 1, 2, 4
        // and 8 or toward the ball.
        if (playState != 0 && playState != 10 && playState != 12) {
            if (screenX > maxX) {
                cx += screenX - maxX;
            }
            if (screenY > maxY) {
                cy += screenY - maxY;
            }
            if (screenX < minX) {
                cx -= minX - screenX;
            }
            if (screenY < minY) {
                cy -= minY - screenY;
            }
        } else {
            if (playState == 10 || playState == 12) {
                // minY must be computed from maxY before maxY grows.
                minY = maxY - (2 * halfTile);
                maxY = maxY + (2 * halfTile);
            }
            // Keys 1, 3, 7 and 9 pan diagonally, because screen x and y both change when one map
            // axis changes.
            if ((userInput & 1) != 0) {
                cx -= quarterTile;
                cy -= quarterTile;
            } else if ((userInput & 2) != 0) {
                cx += quarterTile;
                cy -= quarterTile;
            } else if ((userInput & 4) != 0) {
                cx -= quarterTile;
                cy += quarterTile;
            } else if ((userInput & 8) != 0) {
                cx += quarterTile;
                cy += quarterTile;
            } else {
                // Without pan keys the camera creeps a quarter tile per step toward the zone.
                if (screenX > maxX) {
                    cx += quarterTile;
                }
                if (screenY > maxY) {
                    cy += quarterTile;
                }
                if (screenX < minX) {
                    cx -= quarterTile;
                }
                if (screenY < minY) {
                    cy -= quarterTile;
                }
            }
        }
        // Clamps to 0..map size - view size; buildGrid makes the map at least the view size, so
        // the upper bound is not negative.
        if (cx < 0) {
            cx = 0;
        }
        if (cy < 0) {
            cy = 0;
        }
        if (cx > mapWidth - viewData[0]) {
            cx = mapWidth - viewData[0];
        }
        if (cy > mapHeight - viewData[1]) {
            cy = mapHeight - viewData[1];
        }

        GameWorld.cameraX = cx;
        cameraY = cy;
    }

    /**
     * Advances one object by one 20 ms step. Returns 1 when it hit a wall or object or left the
     * track, else 0. Positions use 1024 units per map cell (x >> 10 is the cell). z is the
     * height in the same units. offsetX/Y/Z are velocities, and a quarter of each is added per
     * step.
     */
    public final int moveObject(GameObject player) {
        // The speed from the previous step is capped before use.
        if (player.speed > 1700) {
            player.rescale(1700);
        }
        short[][] grid = map;

        int gridWidth = 64;
        int gridHeight = 64;

        int fromX = player.x;
        int fromY = player.y;
        int fromZ = player.z;

        // Cells outside 0..63 give kind 0 and floor 0.
        int mapX = fromX >> 10;
        int mapY = fromY >> 10;

        int kind = 0;
        int floor = 0;

        if (mapX >= 0 && mapY >= 0 && mapX < gridWidth && mapY < gridHeight) {
            short data = grid[mapY][mapX];
            // Floor in z units, 1024 per height unit. Slopes add up to 4 units across a cell, e.g.
            // kind 2 at x fraction 512 adds 2048.
            floor = (data & 0xff) << 10;
            kind = data >> 8 & 0xff;
            switch (kind) {
                case 2:
                case 16:
                    floor += (fromX & 0x3ff) << 2;
                    break;
                case 3:
                case 17:
                    floor += (fromY & 0x3ff) << 2;
                    break;
                case 4:
                case 18:
                    // Minus binds tighter than <<, so this is (1024 - fraction) << 2: kinds 4 and
                    // 18 are high at the low-y edge.
                    floor += 1024 - (fromY & 0x3ff) << 2;
                    break;
                case 5:
                case 19:
                    floor += 1024 - (fromX & 0x3ff) << 2;
                    break;
                default:
                    break;
            }
        }
        // Height above the floor at the start of the step, used below for the slope forces and the
        // wall test.
        int height = fromZ - floor;
        player.speed = FixedMath.sqrt((player.offsetX * player.offsetX) + (player.offsetY * player.offsetY));

        // Counts as resting when the ground speed is under 20 and |offsetZ| is under 5.
        if ((player.speed < 20) && ((player.offsetZ * player.offsetZ) < 25)) {
            player.speed = 0;
            player.offsetX = 0;
            player.offsetY = 0;
            player.offsetZ = 0;
        }

        if ((player.offsetZ > 375) || (player.offsetZ < -375)) {
            // speed |= 1 keeps speed nonzero for a moving object. Later code divides by it, and
            // friction and collisions apply only while it is above zero.
            player.speed |= 1;
        }

        int accelX = 0;
        int accelY = 0;
        if (player.speed > 0) {
            // ground friction
            int friction;
            // Friction per step along the direction of motion: 10 on kind 21, 1 on kind 20, 4
            // elsewhere. E.g. offsetX 300, offsetY 0, friction 4 gives accelX -4.
            if (kind == 21) {
                friction = 10;
            } else if (kind == 20) {
                friction = 1;
            } else {
                friction = 4;
            }

            // Friction opposes the motion: the unit direction (scaled by 1024) times the friction
            // value.
            accelX = -((player.offsetX << 10) / player.speed) * friction >> 10;
            // Friction stops the object but never reverses it. E.g. offsetX 3 with accelX -4
            // becomes -3.
            if (accelX > 0 && accelX > -player.offsetX || accelX < 0 && accelX < -player.offsetX) {
                accelX = -player.offsetX;
            }

            accelY = -((player.offsetY << 10) / player.speed) * friction >> 10;
            if (accelY > 0 && accelY > -player.offsetY || accelY < 0 && accelY < -player.offsetY) {
                accelY = -player.offsetY;
            }
        }

        // Within 256 of the floor slopes act. Kinds 2-5 pull downhill by 8 per step. Kinds 16-19
        // force at least 400 toward +x, +y, -y and -x.
        if (height < 256) {
            switch (kind) {
                case 2:
                    accelX -= 8;
                    break;
                case 3:
                    accelY -= 8;
                    break;
                case 4:
                    accelY += 8;
                    break;
                case 5:
                    accelX += 8;
                    break;
                case 16:
                    if (player.offsetX < 400) {
                        player.offsetX = 400;
                    }
                    break;
                case 17:
                    if (player.offsetY < 400) {
                        player.offsetY = 400;
                    }
                    break;
                case 18:
                    if (player.offsetY > -400) {
                        player.offsetY = -400;
                    }
                    break;
                case 19:
                    if (player.offsetX > -400) {
                        player.offsetX = -400;
                    }
                    break;
                default:
                    break;
            }
        }
        // Only the launch step (state 3) adds thrust; on kind 21 the ball is also lifted by 500.
        if (playState == 3) {
            accelX += thrust * FixedMath.cos(aimMarker.heading) >> 9;
            accelY += thrust * FixedMath.sin(aimMarker.heading) >> 9;

            player.speed |= 1;

            if (kind == 21) {
                player.z += 500;
            }
        }
        player.offsetX += accelX;
        player.offsetY += accelY;

        // A quarter of each velocity component is added to the position per step.
        player.x = fromX + (player.offsetX >> 2);
        player.y = fromY + (player.offsetY >> 2);

        player.z = fromZ + (player.offsetZ >> 2);

        int newMapX = player.x >> 10;
        int newMapY = player.y >> 10;

        int newFloor = 0;
        int newKind = 0;

        if (newMapX >= 0 && newMapY >= 0 && newMapX < 64 && newMapY < 64) {
            // The x move is tested on the old row first. A cell more than 5 height units above the
            // object's z bounces x back at 3/4 speed. E.g. z 2048 (level 2) gives limit 7, so a
            // cell of height 8 blocks.
            int baseX = grid[mapY][newMapX] & 0xff;

            int climbLimit = (player.z >> 10) + 5;
            if (baseX > climbLimit) {
                player.offsetX = -player.offsetX * 3 >> 2;
                player.x = fromX;

                newMapX = fromX >> 10;
            }
            // Then the y move is tested on the column that is in use now.
            newFloor = grid[newMapY][newMapX] & 0xff;

            if (newFloor > climbLimit) {
                player.offsetY = -player.offsetY * 3 >> 2;
                player.y = fromY;

                newMapY = fromY >> 10;
            }
        }

        if (newMapX >= 0 && newMapY >= 0 && newMapX < 64 && newMapY < 64) {
            short data = grid[newMapY][newMapX];
            newFloor = (data & 0xff) << 10;
            newKind = data >> 8 & 0xff;
            switch (newKind) {
                case 2:
                case 16:
                    newFloor += (player.x & 0x3ff) << 2;
                    // A slope marks the object as moving, so it keeps rolling down.
                    player.speed |= 1;
                    break;
                case 3:
                case 17:
                    newFloor += (player.y & 0x3ff) << 2;
                    player.speed |= 1;
                    break;
                case 4:
                case 18:
                    newFloor += 1023 - (player.y & 0x3ff) << 2;
                    player.speed |= 1;
                    break;
                case 5:
                case 19:
                    newFloor += 1023 - (player.x & 0x3ff) << 2;
                    player.speed |= 1;
                    break;
                default:
                    break;
            }
        }

        int newHeight = player.z - newFloor;

        // More than 256 above the floor: gravity takes 500 per step. Closer than that, offsetZ
        // drops by half the height, which settles the object.
        if (newHeight > 256) {
            player.offsetZ -= 500;
            player.speed |= 1;
        } else if (newHeight > 0) {
            player.offsetZ -= newHeight >> 1;
        } else {
            // At or below the floor, the new cell's kind decides the landing.
            switch (newKind) {
                case 1:
                case 8:
                case 9:
                case 10:
                case 11:
                case 20:
                case 22:
                    // Flat kinds bounce a falling object up at half speed and put it on the floor.
                    if (player.offsetZ < 0) {
                        player.offsetZ = -player.offsetZ >> 1;
                    }
                    player.z = newFloor;
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 16:
                case 17:
                case 18:
                case 19:
                    // Slopes push up by four times the depth below the floor; more than 3096
                    // below, a fixed 12384 is added instead.
                    if (newHeight > -3096) {
                        player.offsetZ -= newHeight << 2;
                    } else {
                        player.offsetZ += 12384;
                    }
                    player.z = newFloor;
                    break;

                case 6:
                case 21:
                    // Kinds 6 and 21 stop vertical motion.
                    player.offsetZ = 0;
                    player.z = newFloor;
                    break;
                default:
                    // fell off the track
                    if (player.type == 100) {
                        player.offsetX = 0;
                        player.offsetY = 0;
                        player.offsetZ = 0;
                        return 1;
                    }
                    // The reset starts only once; later steps already in state 15 skip it.
                    if (playState != 15) {
                        try {
                            changeState(15);
                            player.z = getFloorHeight(player.x, player.y);

                            // Event 2 reports that the ball left the track.
                            eventListener.dispatch(2, player);
                        } catch (Exception e) {
                            System.out.println("Exception in " + e);
                            lastError = "have--" + e;
                        }
                    }
                    return 1;
            }
        }

        boolean collision = false;
        // Walls are tested only for moving objects within 8192 of the floor at both the start and
        // end of the step. speed > 0 also keeps the division by speed inside collideWalls nonzero.
        if (player.speed > 0 && height < 8192 && newHeight < 8192) {
            collision = collideWalls(player, fromX, fromY);
            // Every wall hit by a non-probe object adds 10 to budget and spawns a type 102 object
            // whose number is 10.
            if (collision && player.type != 100) {
                budget += 10;
                spawn(player.x, player.y, player.z, 102).number = 10;
            }
        }

        if (player.type != 100) {
            // Probe objects never run object effects, so a prediction cannot change state or
            // budget.
            collision = collision || collideObjects(player);
        }

        if (collision) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Puts the ball back on the respawn point at floor height, at rest. offsetZ -100 presses it
     * onto the floor on the next step.
     */
    public static final void resetPlayer() {
        // Static, so it works on the static ball and aimMarker of the current level.
        ball.setState(1);
        aimMarker.setState(1);
        ball.x = viewData[2];
        ball.y = viewData[3];
        ball.z = getFloorHeight(ball.x, ball.y);

        ball.offsetX = 0;
        ball.offsetY = 0;
        ball.offsetZ = -100;
        // Speed 1 so moveObject runs friction and the stop test on the first step.
        ball.speed = 1;
    }

    /**
     * Returns the kind byte of a cell. Row or column 0, anything outside the grid, or a missing
     * map give the default for levelType: 14 for types 2 and 3, 7 otherwise.
     */
    public final int getCellLevel(int cellx, int celly) {
        int x0 = cellx;
        int y0 = celly;
        int level = 7;
        switch (levelType) {
            case 0: level = 7; break;
            case 1: level = 7; break;
            case 2: level = 14; break;
            case 3: level = 14; break;
            default: break;
        }
        if (x0 > 0 && x0 < 64 && y0 > 0 && y0 < 64 && map != null) {
            level = ((map[y0][x0]) >> 8) & 0xff;
        }
        return level;
    }

    /**
     * Floor height in the same units as z (1024 per height unit). Returns 0 without a map, and
     * for cells in row or column 0 or outside the grid.
     */
    public static final int getFloorHeight(int worldX, int worldY) {
        if (map == null) {
            return 0;
        }

        int mapX = worldX >> 10;
        int mapY = worldY >> 10;
        int floor = 0;

        if ((mapX <= 0) || (mapY <= 0) || (mapX >= 64) || (mapY >= 64)) {
            floor = 0;
        } else {
            // On an exact cell corner each of the four touching cells counts its height plus 4
            // when its slope is high at that corner. E.g. a flat height 3 cell beside a kind 2
            // cell of base 3 on its left gives 7, so floor 7168.
            if ((worldX & 1023) == 0 && (worldY & 1023) == 0) {
                // on a cell corner: take the highest of the four touching cells
                int data = map[mapY][mapX], kind = (data >> 8) & 255, height = (data & 255);

                if (kind == 5 || kind == 4 || kind == 19 || kind == 18) { height = height + 4; }

                data = map[mapY - 1][mapX];
                kind = (data >> 8) & 255;
                int heightAbove = (data & 255);

                if (kind == 5 || kind == 3 || kind == 19 || kind == 17) { heightAbove = heightAbove + 4; }

                data = map[mapY][mapX - 1];
                kind = (data >> 8) & 255;
                int heightLeft = (data & 255);

                if (kind == 4 || kind == 2 || kind == 18 || kind == 16) { heightLeft = heightLeft + 4; }

                data = map[mapY - 1][mapX - 1];
                kind = (data >> 8) & 255;
                int heightAboveLeft = (data & 255);

                if (kind == 2 || kind == 3 || kind == 16 || kind == 17) { heightAboveLeft = heightAboveLeft + 4; }
                if (height < heightAbove) height = heightAbove;
                if (height < heightLeft) height = heightLeft;
                if (height < heightAboveLeft) height = heightAboveLeft;
                floor = height * 1024;
            } else {
                int data = map[mapY][mapX];
                int kind = (data >> 8) & 255, height = data & 255;

                // Inside a cell the floor is the base plus the slope fraction times 4, up to 4092.
                floor = height * 1024;

                if (kind != 0) {
                    int fraction = 0;
                    switch (kind) {
                        case 2:
                        case 16:
                            fraction = (worldX & 1023);
                            break;
                        case 3:
                        case 17:
                            fraction = (worldY & 1023);
                            break;
                        case 4:
                        case 18:
                            fraction = (1023 - (worldY & 1023));
                            break;
                        case 5:
                        case 19:
                            fraction = (1023 - (worldX & 1023));
                            break;
                        default:
                            break;
                    }
                    floor += fraction << 2;
                }
            }
        }

        return floor;
    }

    public boolean isTimed() {
        // Difficulty 10 and above is timed.
        return difficulty >= 10;
    }

    private void tickBudget(int timePassed) {
        // The budget only drains after the first shot, and only in aiming, charging, launch,
        // rolling and state 17.
        if (isTimed() && count > 0) {
            if (playState == 0 || playState == 1 || playState == 3 || playState == 17 || playState == 4) {
                drainTicks += timePassed;
                if (drainTicks > 1000) {
                    drainTicks -= 1000;
                    // E.g. difficulty 20 costs 50 per second.
                    budget -= 1000 / difficulty;

                    if (budget < 1000) {
                        budget += 0;
                    }

                    if (budget <= 0) {
                        // Event 6 is sent on every drain tick while the budget stays at or below
                        // 0.
                        eventListener.dispatch(6, ball);
                    }
                }
            }
        }
    }

    /**
     * Predicts the shot for the dotted line. The probe starts on the ball at speed 1360 along the
     * aim. 10 points are recorded, each after up to 2 steps, or earlier when a step reports a hit.
     */
    void sampleProbe(int rotation) {
        int tries = 2;
        int speed = 1360;

        probe.x = ball.x;
        probe.y = ball.y;
        probe.z = ball.z;

        // The probe uses the same aim heading as the launch.
        probe.offsetX = (speed * FixedMath.cos(aimMarker.heading)) >> 9;
        probe.offsetY = (speed * FixedMath.sin(aimMarker.heading)) >> 9;
        probe.offsetZ = 0;

        for (int sample = 0; sample < 10; sample++) {
            int steps = 0;
            while (steps < tries) {
                steps++;
                // rescale(speed) is applied before every step, as used in the speed cap in
                // moveObject.
                probe.rescale(speed);
                int hit = moveObject(probe);
                // Up to 20 steps in total. Type 100 keeps the probe from costing budget, spawning
                // objects, touching objects or changing the play state.
                if (steps == tries || hit == 1) {
                    probeSamples[sample][0] = probe.x;
                    probeSamples[sample][1] = probe.y;
                    probeSamples[sample][2] = probe.z;
                    break;
                }
            }
        }
    }

    void renderProbes(int mirrorY, Graphics graphics) {
        int probes = 10;

        for (int i = 0; i < probes; i++) {
            int x = probeSamples[i][0];
            int y = probeSamples[i][1];
            int z = probeSamples[i][2];

            int sx = toScreenX(x, y, z);
            int sy = toScreenY(x, y, z);

            // 131115 is registered in stage 10 and preloaded, so the lookup finds it during play.
            Animation anim = AssetManager.getInstance().getResource(131115);

            // Frames move on every 128 ms, and each dot is one frame ahead of the one before, so
            // the dots animate in sequence.
            anim.setPartIndex((((-tick) >>> 7) + i) % anim.getPartCount());
            anim.drawAt(graphics, sx, sy);
        }
    }

    /**
     * Each type 51 object gets the next type 54 or 55 after it as parent, and each type 2 the next
     * type 3. With no such object after it the parent is left unchanged, so the order in the file
     * matters.
     */
    private void linkObjects() {
        int max = gameObjects.size();

        for (int i = 0; i < max; i++) {
            GameObject obj = (GameObject) gameObjects.elementAt(i);
            if (obj.type == 51) {
                for (int j = i + 1; j < max; j++) {
                    GameObject opp = (GameObject) gameObjects.elementAt(j);
                    if (opp.type == 55 || opp.type == 54) {
                        obj.parent = opp;
                        break;
                    }
                }
            }
            if (obj.type == 2) {
                for (int j = i + 1; j < max; j++) {
                    GameObject opp = (GameObject) gameObjects.elementAt(j);
                    if (opp.type == 3) {
                        obj.parent = opp;
                        break;
                    }
                }
            }
        }
    }

    private final void load(DataInputStream dIn) {
        // Mirroring reflects across the diagonal, swapping axes: x' = 64 - y and y' = 65 - x in
        // cells, doubled for half-cell values.
        int maxX = 64;
        int maxY = 65;
        try {
            // On a truncated stream read() returns -1. A count of -1 makes the allocation throw,
            // and the catch only prints the trace, so fields read after that point are not
            // updated.
            int blockCount = dIn.read();

            blockRecords = new byte[blockCount][6];

            for (int i = 0; i < blockCount; i++) {
                byte record[] = new byte[6];

                record[0] = (byte) dIn.read();
                record[1] = (byte) dIn.read();
                record[2] = (byte) dIn.read();
                record[3] = (byte) dIn.read();
                record[4] = (byte) dIn.read();
                record[5] = (byte) dIn.read();

                if (mirrored) {
                    // Corners are swapped as well as reflected, so x1..x2 keeps its order. E.g.
                    // (1,2)-(5,6) becomes (58,60)-(62,64).
                    byte x2 = (byte) (maxX - record[2]);
                    byte y2 = (byte) (maxY - record[1]);
                    byte x1 = (byte) (maxX - record[4]);
                    byte y1 = (byte) (maxY - record[3]);

                    record[1] = x1;
                    record[2] = y1;
                    record[3] = x2;
                    record[4] = y2;

                    // Slopes and diagonals turn with the reflection: 2 and 4 swap, as do 3 and 5,
                    // 16 and 18, 17 and 19, and 10 and 11.
                    switch (record[0]) {
                        case 2: record[0] = 4; break;
                        case 3: record[0] = 5; break;
                        case 4: record[0] = 2; break;
                        case 5: record[0] = 3; break;

                        case 10: record[0] = 11; break;
                        case 11: record[0] = 10; break;

                        case 16: record[0] = 18; break;
                        case 17: record[0] = 19; break;
                        case 18: record[0] = 16; break;
                        case 19: record[0] = 17; break;
                        default: break;
                    }
                }

                blockRecords[i] = record;
            }

            int wallCount = dIn.read();
            wallRecords = new byte[wallCount][6];
            wallHitTimes = new int[wallCount];

            for (int i = 0; i < wallCount; i++) {
                byte record[] = new byte[6];
                // Walls have five stored bytes; [0] starts at 0 so collideWalls computes and
                // caches the length on first contact.
                record[1] = (byte) dIn.read();
                record[2] = (byte) dIn.read();
                record[3] = (byte) dIn.read();
                record[4] = (byte) dIn.read();
                record[5] = (byte) dIn.read();

                if (mirrored) {
                    byte x2 = (byte) ((maxX << 1) - record[2]);
                    byte y2 = (byte) ((maxY << 1) - record[1]);
                    byte x1 = (byte) ((maxX << 1) - record[4]);
                    byte y1 = (byte) ((maxY << 1) - record[3]);

                    record[1] = x1;
                    record[2] = y1;
                    record[3] = x2;
                    record[4] = y2;
                }
                wallRecords[i] = record;
            }
            int objectCount = dIn.read();
            gameObjects = new Vector();

            // Twenty objects from the one-argument constructor are added before the level's
            // objects.
            for (int ii = 0; ii < 20; ii++) {
                GameObject obj = new GameObject(this);

                gameObjects.addElement(obj);
            }

            for (int i = 0; i < objectCount; i++) {
                byte cellX = (byte) dIn.read();
                byte cellY = (byte) dIn.read();

                if (mirrored) {
                    byte newX = (byte) ((maxX - 1 << 1) - cellY);
                    byte newY = (byte) ((maxY - 1 << 1) - cellX);

                    cellX = newX;
                    cellY = newY;
                }

                byte height = (byte) dIn.read();
                byte heading = (byte) dIn.read();
                byte type = (byte) dIn.read();

                // Object cells are half cells, so << 9 gives world units.
                GameObject obj = new GameObject(this, cellX << 9, cellY << 9, height, heading, type);

                switch (obj.type) {
                    case 1: {
                        gameObjects.addElement(obj);
                        break;
                    }
                    case 24:
                        obj.number = itemValue;
                        gameObjects.addElement(obj);
                        break;
                    case 48:
                        // Type 48 objects are left out when showPickups is false.
                        if (showPickups) {
                            gameObjects.addElement(obj);
                        }
                        break;
                    default:
                        gameObjects.addElement(obj);
                        break;
                }
            }

            linkObjects();

            int triggerCount = dIn.read();

            triggerRecords = new byte[triggerCount][6];

            for (int i = 0; i < triggerCount; i++) {
                byte record[] = new byte[6];
                // The stream order is minX, minY, maxX, maxY, target x, target y.
                record[1] = (byte) dIn.read();
                record[2] = (byte) dIn.read();
                record[3] = (byte) dIn.read();
                record[4] = (byte) dIn.read();
                record[0] = (byte) dIn.read();
                record[5] = (byte) dIn.read();

                if (mirrored) {
                    // Trigger rectangles are whole cells and reflect with 63 and 64; min and max
                    // swap so the exclusive upper bound stays exclusive.
                    byte newMaxY = (byte) (maxX - 1 - record[1]);
                    byte newMaxX = (byte) (maxY - 1 - record[2]);

                    byte newMinY = (byte) (maxX - 1 - record[3]);
                    byte newMinX = (byte) (maxY - 1 - record[4]);

                    byte newTargetY = (byte) (maxX - 1 - record[0]);
                    byte newTargetX = (byte) (maxY - 1 - record[5]);
                    record[1] = newMinX;
                    record[2] = newMinY;
                    record[3] = newMaxX;
                    record[4] = newMaxY;
                    record[0] = newTargetX;
                    record[5] = newTargetY;
                }
                triggerRecords[i] = record;
            }

            byte startX = (byte) dIn.read();
            byte startY = (byte) dIn.read();

            if (mirrored) {
                byte newX = (byte) ((maxX << 1) - startY);
                byte newY = (byte) ((maxY - 1 << 1) - startX);

                startX = newX;
                startY = newY;
            }

            // Start point in world units. E.g. startX 10 and startY 20 give 5632 and 9728.
            viewData[7] = (startX << 9 >> 0) + 512;
            viewData[8] = (startY << 9 >> 0) - 512;

            ball = new GameObject(this, viewData[7], viewData[8], 512, 0, 52);
            probe = new GameObject(this, viewData[7], viewData[8], 512, 0, 100);
            aimMarker = new GameObject(this, viewData[7], viewData[8], 512, 0, 70);

            // The probe is not added, so it is never drawn or sorted.
            gameObjects.addElement(ball);
            gameObjects.addElement(aimMarker);

            levelType = dIn.read();

            // Signed bytes in half cells, halved to whole cells; they set the projection origin.
            viewData[5] = (byte) dIn.read() >> 1 >> 0;
            viewData[6] = (byte) dIn.read() >> 1 >> 0;

            if (mirrored) {
                int x2 = maxX - viewData[6];
                int y2 = maxY - viewData[5];

                viewData[5] = x2 - 32;
                viewData[6] = y2 - 32;
            }

            // Read as a signed byte; isTimed and the budget costs divide by it.
            difficulty = (byte) dIn.read();

            // Two bytes, high byte first. E.g. 0x01, 0x2C gives 300.
            viewData[9] = ((byte) dIn.read() & 0xFF) << 8 | (byte) dIn.read() & 0xFF;

            dIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        fallbackTileIds = new int[] {
                131127, 131136, 131127, 131136, 131138, 131124, 131138, 131124,
                131127, 131136, 131127, 131136, 131138, 131124, 131138, 131124
        };

        // The switch value is the constant 0, so the first table is the one used.
        switch (0) {
            case 0:
                tileIds = new int[] {131124, 131140, 131130, 131133, 131118, 131120, 131123, 131125, 131131, 131116, 131134, 131139, 131135, 131137, 131129, 131122, 131132, 131117, 131126, 131128, 131119, 131123, 131135, 131121, 131148, 131152, 131149, 131147, 131151, 131150, 131137};
                break;
            case 1:
                tileIds = new int[] {131124, -1, -1, -1, -1, -1, 131123, 131125, -1, -1, -1, -1, 131135, 131137, 131129, 131122, 131132, 131117, 131126, 131128, 131119, 131123, 131135, 131121, -1, -1, -1, -1, -1, -1, 131137};
                break;
            case 2:
                tileIds = new int[] {131124, -1, -1, -1, -1, -1, 131123, 131125, -1, -1, -1, -1, 131135, 131137, 131129, 131122, 131132, 131117, 131126, 131128, 131119, 131123, 131135, 131121, -1, -1, -1, -1, -1, -1, 131137};
                break;
            case 3:
                tileIds = new int[] {131124, -1, -1, -1, -1, -1, 131123, 131125, -1, -1, -1, -1, 131135, 131137, 131129, 131122, 131132, 131117, 131126, 131128, 131119, 131123, 131135, 131121, -1, -1, -1, -1, -1, -1, 131137};
                break;
            default:
                break;
        }
    }

    private final boolean buildGrid() {
        int width = 64;
        int height = 64;
        // A new grid each time stage 2 runs.
        map = new short[height][width];

        // Every cell starts at height 0 with the level's default kind, which moveObject treats as
        // off the track.
        int globalLevel = getCellLevel(-1, -1);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                map[y][x] = (short) (globalLevel << 8);
            }
        }

        // The map is at least the view size, so the camera clamp in updateCamera has a nonnegative
        // range.
        if (mapHeight < viewData[1]) {
            mapHeight = viewData[1];
        }
        if (mapWidth < viewData[0]) {
            mapWidth = viewData[0];
        }

        int blockCount = blockRecords.length;
        for (int t = 0; t < blockCount; t++) {
            byte block[] = blockRecords[t];

            byte x1 = block[1];
            byte y1 = block[2];
            byte x2 = block[3];
            byte y2 = block[4];
            byte base = block[5];
            byte kind = block[0];

            if (x1 > x2) {
                byte swap = x1;
                x1 = x2;
                x2 = swap;
            }
            // Corners may come in either order; both axes are sorted so the loops run min
            // inclusive to max exclusive.
            if (y1 > y2) {
                byte swap = y1;
                y1 = y2;
                y2 = swap;
            }

            for (int y = y1; y < y2; y++) {
                for (int x = x1; x < x2; x++) {
                    int rise = 0;
                    // Row and column 0 are never written by blocks.
                    if (x > 0 && x < 64 && y > 0 && y < 64) {
                        byte cellKind = kind;
                        int flat = 1;
                        switch (kind) {
                            case 2:
                            case 16:
                                // A ramp rises 4 units per cell, matching the 4-unit slope within
                                // each cell. E.g. kind 2 over x 10..14 with base 2 gives heights
                                // 2, 6, 10, 14.
                                rise = x - x1 << 2;
                                break;
                            case 3:
                            case 17:
                                rise = y - y1 << 2;
                                break;
                            case 4:
                            case 18:
                                // Kinds 4, 5, 18 and 19 count the rise from the far edge, so they
                                // are high at the low end.
                                rise = y2 - y - 1 << 2;
                                break;
                            case 5:
                            case 19:
                                rise = x2 - x - 1 << 2;
                                break;
                            case 8: {
                                // diagonal half blocks: one side flat, the other side skipped
                                int dx = x - x1;
                                int dy = y - y1;
                                // Diagonal kinds 8-11: cells on one side of the diagonal become
                                // flat kind 1, cells on it keep the diagonal kind, and cells on
                                // the other side keep whatever was there.
                                if (dx - dy < 0) {
                                    cellKind = (byte) flat;
                                    break;
                                }
                                if (dx - dy == 0) {
                                    break;
                                }
                                continue;
                            }
                            case 9: {
                                int dx = x - x1;
                                int dy = y - y1;
                                if (dx - dy > 0) {
                                    cellKind = (byte) flat;
                                    break;
                                }
                                if (dx - dy == 0) {
                                    break;
                                }
                                continue;
                            }
                            case 10: {
                                int dx = x - x1;
                                int dy = y - y1;
                                // Kinds 10 and 11 use the other diagonal, measured with the block
                                // width.
                                int diagonal = x2 - x1 - 1;
                                if (dx + dy > diagonal) {
                                    cellKind = (byte) flat;
                                    break;
                                }
                                if (dx + dy == diagonal) {
                                    break;
                                }
                                continue;
                            }
                            case 11: {
                                int dx = x - x1;
                                int dy = y - y1;
                                int diagonal = x2 - x1 - 1;
                                if (dx + dy < diagonal) {
                                    cellKind = (byte) flat;
                                    break;
                                }
                                if (dx + dy == diagonal) {
                                    break;
                                }
                                continue;
                            }
                            default:
                                break;
                        }
                        // Height and kind pack into one short; later blocks overwrite earlier
                        // ones.
                        map[y][x] = (short) (rise + base & 0xff | cellKind << 8);
                    }
                }
            }
        }

        cellFlags = new int[height][width];
        // Drops every object onto the new floor.
        for (int i = 0; i < gameObjects.size(); i++) {
            GameObject obj = (GameObject) gameObjects.elementAt(i);
            obj.z = getFloorHeight(obj.x, obj.y);
        }

        return true;
    }

    /**
     * Reuses the first object in state 7, otherwise appends a new one. Callers may set number
     * on the result.
     */
    public GameObject spawn(int x, int y, int height, int type) {
        // Reuse keeps the list from growing while objects are spawned often during play.
        GameObject obj = null;

        int size = gameObjects.size();
        for (int i = 0; i < size; i++) {
            GameObject candidate = (GameObject) gameObjects.elementAt(i);
            if (candidate.state == 7) {
                candidate.init(x, y, height, 0, type);
                obj = candidate;
                break;
            }
        }

        if (obj == null) {
            obj = new GameObject(this, x, y, height, 0, type);

            gameObjects.addElement(obj);
        }

        return obj;
    }

    /**
     * Calls update on each object and runs one bubble pass. An object moves one slot earlier when
     * it has flag bit 1 and its predecessor does not, or when its x - y is smaller, so it is drawn
     * earlier. Over several steps this settles the order.
     */
    private void sortObjects() {
        for (int j = 0; j < gameObjects.size(); j++) {
            GameObject obj = (GameObject) gameObjects.elementAt(j);
            obj.update();
            if (j > 0) {
                GameObject prev = (GameObject) gameObjects.elementAt(j - 1);

                // x - y sets the screen row in toScreenY, so smaller values are drawn first,
                // behind the others.
                if ((((obj.flags & 1) != 0) && ((prev.flags & 1) == 0)) || ((obj.x - obj.y) < (prev.x - prev.y))) {
                    gameObjects.setElementAt(prev, j);
                    gameObjects.setElementAt(obj, j - 1);
                }
            }
        }
    }

    /**
     * Each object advances by the real milliseconds of this advance call.
     */
    private void advanceObjects(int timeDelta) {
        for (int i = 0; i < gameObjects.size(); i++) {
            ((GameObject) gameObjects.elementAt(i)).advance(timeDelta);
        }
    }

    private void renderObjects(Graphics graphics) {
        for (int i = 0; i < gameObjects.size(); i++) {
            ((GameObject) gameObjects.elementAt(i)).paint(graphics);
        }
    }

    public void render(Graphics graphics) {
        // Nothing is drawn until load has set up the walls.
        if (wallRecords == null) return;

        int scrollX = cameraX;
        int scrollY = cameraY;

        int cacheWidth = mapWidth / 1;
        int cacheHeight = mapHeight / 1;
        for (int y = 0; y < 1; y++) {
            for (int x = 0; x < 1; x++) {
                int xpos = x * cacheWidth - scrollX;
                int ypos = y * cacheHeight - scrollY;
                // The cache image is blitted only when it overlaps the view.
                if (0 < xpos + cacheWidth && 0 < ypos + cacheHeight && viewData[0] > xpos && viewData[1] > ypos
                        && backgroundTiles[y][x] != null)
                    graphics.drawImage(backgroundTiles[y][x], xpos, ypos, 0);
            }
        }
        // Drawing order: background, animated slope lines, wall faces, aiming dots, then objects
        // in list order.
        renderLines(graphics);

        renderWallLines(wallRecords, graphics);

        if (playState == 0) {
            // While aiming the prediction is recomputed every frame; while charging it is only
            // drawn, so it shows the aim from the moment charging began.
            sampleProbe(0);
            renderProbes(cameraYaw, graphics);
        }
        if (playState == 1) {
            renderProbes(cameraYaw, graphics);
        }

        renderObjects(graphics);
    }

    public void drawDigits(Graphics graphics, int fid, int amount, int x, int y) {
        Animation animation = AssetManager.getInstance().getResource(fid);

        int base = 10;
        int numCount = 0;
        // Digits are collected least significant first, at least one, at most 10.
        do {
            digitBuffer[numCount] = IntMath.digitFrame(amount % base);
            amount /= base;

            numCount += 1;
        } while (amount != 0 && numCount < digitBuffer.length);

        int numWidth = animation.getWidth();
        int totalWidth = numWidth * numCount;

        for (int i = 0; i < numCount; i++) {
            animation.setPartIndex(digitBuffer[i]);
            // Digits run right to left, centred on x. E.g. 305 with width 6: 5 at x + 6, 0 at x, 3
            // at x - 6.
            animation.drawAt(graphics, x + ((totalWidth) / 2) - (numWidth / 2) - (numWidth * i), y);
        }
    }

    public boolean renderBackground(int screenLoading, Graphics graphics) {
        // Maps stages 4..7 to quarters 0..3.
        screenLoading -= 4;

        int screenWidth = mapWidth / 1 + 0 * tileWidth;
        int screenHeight = mapHeight / 1;

        int cameraCellsX = cameraX / tileSize;
        int cameraCellsY = cameraY / halfTile;
        // The extra columns and rows make sure the diamond of cells covers the whole cache image.
        int tilesX = screenWidth / (tileWidth << 1) + 3;
        int tilesY = screenHeight / tileHeight + 12;

        int startCol = viewData[5] - 2 + cameraCellsX + cameraCellsY;
        int startRow = viewData[6] - 1 + cameraCellsX - cameraCellsY;

        // only a quarter of the rows is drawn per loading step
        int firstLine = (tilesY * screenLoading) >> 2;
        // firstLine and lastLine are both inclusive, so the boundary row between two quarters is
        // drawn twice. E.g. 40 rows are drawn as 0-10, 10-20, 20-30, 30-39.
        int lastLine = (tilesY * (screenLoading + 1)) >> 2;
        for (int line = 0; line < tilesY; line++) {
            int row = startRow;
            int col = startCol;

            // Each line starts one step further down the diamond, alternately by row and by
            // column, so lines march down the screen.
            if ((line & 1) == 1) { startRow--; } else { startCol++; }

            for (int cell = 0; cell < tilesX; cell++) {
                // Along a line, col and row both grow, so col - row stays fixed and the cells step
                // across the same screen row.
                row++;
                col++;
                if (line >= firstLine && line <= lastLine) {
                    renderCell(col, row, 0, graphics);
                }
            }
        }

        return true;
    }

    /**
     * Kind 0, and kinds past the table, use the fallback set, picked by a 4 x 4 pattern from the
     * low two bits of col and the row. E.g. col 5, row 1 picks index 5.
     */
    private static int getTileId(int kind, int col, int row) {
        if (kind >= tileIds.length) { kind = 0; }
        return kind == 0 ?
                fallbackTileIds[(col & 3) + (row << 2) & 0x0f] :
                tileIds[kind];
    }

    /**
     * col is the map column and row the map row. A cell is drawn at ((col+row) - origin) *
     * tileWidth across and (col-row) * tileHeight down. It is raised by a quarter tileHeight per
     * height unit, so a 4-unit ramp lifts one tileHeight. Only cells 2..62 are drawn.
     */
    private void renderCell(int col, int row, int renderLayer, Graphics graphics) {
        int originCol = viewData[5];
        int originRow = viewData[6];
        int level = getCellLevel(col, row);

        int drawX = (col + row - originCol - originRow + 1) * tileWidth - cameraX;
        int drawY = (col - row - originCol + originRow - 1) * tileHeight - cameraY;

        int tileId = getTileId(level, col, row);

        int anchor = 128;
        boolean shouldBeDrawn = false;
        if (col > 1 && col < 63 && row > 1 && row < 63) {
            short cell = map[row][col];
            int kind = cell >> 8 & 0xff;
            shouldBeDrawn = true;
            anchor = 128;
            int sideAnchor = anchor;
            // Each height unit lifts a quarter tileHeight; the neighbours in row - 1 and column +
            // 1 give the bottom edges of the left and right faces.
            int lift = (cell & 0xff) * tileHeight >> 2;
            int leftLift = (map[row - 1][col] & 0xff) * tileHeight >> 2;
            int rightLift = (map[row][col + 1] & 0xff) * tileHeight >> 2;

            drawY -= lift;

            int relCol = col - originCol;
            int relRow = row - originRow;

            int leftX = (relCol + relRow - 1 + 1) * tileWidth - cameraX;
            int leftY = (relCol - relRow + 1 - 1) * tileHeight - leftLift - cameraY;
            int rightX = (relCol + 1 + relRow + 1) * tileWidth - cameraX;
            int rightY = (relCol + 1 - relRow - 1) * tileHeight - rightLift - cameraY;

            int cx = relCol + originCol;
            // cx and cy are col and row again.
            int cy = relRow + sy(originRow);

            tileId = getTileId(kind, cx, cy);
            int faceY = drawY + tileHeight;

            if (depthMap != null && cacheing) {
                // remember which cell covers each screen cell for the occlusion test
                int screenCol = cx + cy - originCol - originRow + 1;
                int screenRow = cx - cy - originCol + originRow - 1;
                // A cell covers one extra screen row per 4 height units beyond the first. E.g.
                // height 8 gives rows 1, so two rows are written.
                int rows = (cell & 0xff) >> 2;
                if (rows > 0) {
                    rows--;
                }
                for (int i = 0; i <= rows; i++) {
                    if (screenCol > 0 && screenRow - i >= 0 && screenCol < depthMap[0].length && screenRow < depthMap.length) {
                        // A tile spans two screen columns, so both get the cell's depth; later
                        // cells overwrite earlier ones.
                        depthMap[screenRow - i][screenCol] = (short) (cx - cy);
                        depthMap[screenRow - i][screenCol - 1] = (short) (cx - cy);
                    }
                }
            }
            switch (kind) {
                case 8:
                    // Diagonal kinds first draw the neighbouring top, since the diagonal tile
                    // covers only half of the cell.
                    if (isCellFree(cx + 1, cy - 1)) {
                        frameDrawer.drawFrame(graphics, drawX, leftY, getTileId(getCellLevel(cx + 1, cy - 1), cx, cy), anchor);
                    }
                    // Kind 8 draws its own left face from tiles 24 and 25.
                    while (faceY < leftY) {
                        frameDrawer.drawFrame(graphics, leftX + tileWidth, faceY, getTileId(24, cx, cy), sideAnchor);
                        faceY += halfTile;
                        if (faceY >= leftY) {
                            frameDrawer.drawFrame(graphics, drawX, leftY, getTileId(25, cx, cy), sideAnchor);
                        }
                    }
                    break;
                case 10:
                    if (isCellFree(cx - 1, cy - 1)) {
                        frameDrawer.drawFrame(graphics, drawX, leftY, getTileId(getCellLevel(cx - 1, cy - 1), cx, cy), anchor);
                    }
                    break;
                case 11:
                    if (isCellFree(cx + 1, cy + 1)) {
                        frameDrawer.drawFrame(graphics, drawX, rightY, getTileId(getCellLevel(cx + 1, cy + 1), cx, cy), anchor);
                    }
                    break;
                default:
                    break;
            }

            if (kind != 8) {
                if (kind != 10) {
                    // The left face is stacked in halfTile slabs from this cell's top down to the
                    // left neighbour's top, with tile 27 as the bottom cap.
                    while (faceY < leftY) {
                        if (faceY <= leftY - halfTile) {
                            frameDrawer.drawFrame(graphics, leftX + tileWidth, faceY, getTileId(26, cx, cy), anchor);
                        }
                        faceY += halfTile;
                        if (faceY >= leftY) {
                            if (leftY - drawY > halfTile) {
                                frameDrawer.drawFrame(graphics, leftX + tileWidth, leftY - halfTile, getTileId(26, cx, cy), anchor);
                            }
                            frameDrawer.drawFrame(graphics, leftX, leftY + tileHeight, getTileId(27, cx, cy), sideAnchor);
                        }
                    }
                }
                // Kind 11 skips the right face; others draw it from tiles 28 and 29 in the same
                // way.
                if (kind != 11) {
                    int fy = drawY + tileHeight;
                    while (fy < rightY) {
                        if (fy <= rightY - halfTile) {
                            frameDrawer.drawFrame(graphics, rightX - tileWidth, fy, getTileId(28, cx, cy), anchor);
                        }
                        fy += halfTile;
                        if (fy >= rightY) {
                            if (rightY - drawY > halfTile) {
                                frameDrawer.drawFrame(graphics, rightX - tileWidth, rightY - halfTile, getTileId(28, cx, cy), anchor);
                            }
                            frameDrawer.drawFrame(graphics, rightX, rightY + tileHeight, getTileId(29, cx, cy), sideAnchor);
                        }
                    }
                }
            }
        }

        if (shouldBeDrawn) {
            // The top is drawn last, over its faces.
            frameDrawer.drawFrame(graphics, drawX, drawY + tileHeight, tileId, anchor);
        }
    }

    private static int sy(int value) {
        return value;
    }

    private boolean isCellFree(int boardX, int boardY) {
        return true;
    }

    /**
     * x and y are screen coordinates; worldX and worldY are the object's world position, and height
     * is not used. The position is blocked when its depthMap entry (the column minus row of the cell
     * drawn over it) exceeds (worldX - worldY) in cells plus one. Requires depthMap from stage 2.
     * Outside the map the answer is true.
     */
    public boolean isClear(int x, int y, int worldX, int worldY, int height) {
        boolean free = true;
        // Screen position plus scroll, in the same cell grid depthMap was built on.
        int col = (x + cameraX) / tileWidth;
        int row = (y + cameraY) / tileHeight;
        // E.g. a depth entry of 10 and an object with worldX - worldY = 8192 gives 8 + 1 = 9, so
        // the spot is blocked.
        if (col >= 0 && row >= 0 && col < depthMap[0].length && row < depthMap.length && depthMap[row][col] > ((worldX - worldY) >> 10) + 1) {
            free = false;
        }
        return free;
    }

    void renderLines(Graphics g) {
        int blockCount = blockRecords.length;

        // Negated so the additions below subtract the scroll; cameraX and cameraY must be restored
        // at the end, because the other methods read them.
        cameraX = -cameraX;
        cameraY = -cameraY;
        for (int i = 0; i < blockCount; i++) {
            byte block[] = blockRecords[i];

            byte kind = block[0];

            if (kind == 16 || kind == 18 || kind == 17 || kind == 19) {
                int x = block[1] - viewData[5];
                int y = block[2] - viewData[6] + 1;
                int endX = block[3] - viewData[5];
                int endY = block[4] - viewData[6] + 1;

                byte base = block[5];

                // conveyor stripes scroll with time
                int scroll = tick * 3 & 0x7ff;
                // Lifts the moving lines with the ramp: 4 height units per cell.
                int rise = scroll << 2;

                switch (kind) {
                    case 16: {
                        int climb = 0;
                        int spanFrom = y << 10;
                        int spanTo = endY << 10;

                        for (int col = x; col < endX; col += 2) {
                            int pos = (col << 10) + scroll;
                            int z = (climb + base << 10) + rise;
                            climb += 8;

                            // Pixels: a quarter tileHeight per height unit.
                            int lift = z * tileHeight >> 2 >> 10;

                            // Isometric projection relative to the origin cell: (a + b) across and
                            // (a - b) down.
                            int x1 = (pos + spanFrom) * tileWidth >> 10;
                            int x2 = (pos + spanTo) * tileWidth >> 10;
                            int y1 = (pos - spanFrom) * tileHeight >> 10;
                            int y2 = (pos - spanTo) * tileHeight >> 10;

                            y1 += tileHeight;
                            y2 += tileHeight;

                            x1 += cameraX;
                            y1 += cameraY;
                            x2 += cameraX;
                            y2 += cameraY;

                            // Three stacked lines in three colours give each stripe some depth.
                            g.setColor(0xD0B5FF);
                            g.drawLine(x1 - tileWidth, y1 - lift - 2, x2 - tileWidth, y2 - lift - 2);
                            g.setColor(0x8A4EE7);
                            g.drawLine(x1 - tileWidth, y1 - lift - 1, x2 - tileWidth, y2 - lift - 1);
                            g.setColor(0x32007E);
                            g.drawLine(x1 - tileWidth, y1 - lift, x2 - tileWidth, y2 - lift);
                        }
                        break;
                    }
                    case 17: {
                        int climb = 0;
                        int spanFrom = x << 10;
                        int spanTo = endX << 10;

                        for (int row = y; row < endY; row += 2) {
                            int pos = (row << 10) + scroll;
                            int z = (climb + base << 10) + rise;
                            climb += 8;

                            int lift = z * tileHeight >> 2 >> 10;

                            int x1 = (spanFrom + pos) * tileWidth >> 10;
                            int x2 = (spanTo + pos) * tileWidth >> 10;
                            int y1 = (spanFrom - pos) * tileHeight >> 10;
                            int y2 = (spanTo - pos) * tileHeight >> 10;

                            y1 += tileHeight;
                            y2 += tileHeight;

                            x1 += cameraX;
                            y1 += cameraY;
                            x2 += cameraX;
                            y2 += cameraY;

                            g.setColor(0xD0B5FF);
                            g.drawLine(x1 - tileWidth, y1 - lift - 2, x2 - tileWidth, y2 - lift - 2);
                            g.setColor(0x8A4EE7);
                            g.drawLine(x1 - tileWidth, y1 - lift - 1, x2 - tileWidth, y2 - lift - 1);
                            g.setColor(0x32007E);
                            g.drawLine(x1 - tileWidth, y1 - lift, x2 - tileWidth, y2 - lift);
                        }
                        break;
                    }
                    case 18: {
                        int climb = 0;
                        int spanFrom = x << 10;
                        int spanTo = endX << 10;
                        // Kinds 18 and 19 start at the top of the ramp and step down, and the
                        // scroll runs the other way.
                        int topBase = base + (endY - y - 2 << 2);

                        for (int row = y + 2; row < endY + 2; row += 2) {
                            int pos = (row << 10) - scroll;
                            int z = (climb + topBase << 10) + rise;
                            climb -= 8;

                            int lift = z * tileHeight >> 2 >> 10;

                            int x1 = (spanFrom + pos) * tileWidth >> 10;
                            int x2 = (spanTo + pos) * tileWidth >> 10;
                            int y1 = (spanFrom - pos) * tileHeight >> 10;
                            int y2 = (spanTo - pos) * tileHeight >> 10;

                            y1 += tileHeight;
                            y2 += tileHeight;

                            x1 += cameraX;
                            y1 += cameraY;
                            x2 += cameraX;
                            y2 += cameraY;

                            g.setColor(0xD0B5FF);
                            g.drawLine(x1 - tileWidth, y1 - lift - 2, x2 - tileWidth, y2 - lift - 2);
                            g.setColor(0x8A4EE7);
                            g.drawLine(x1 - tileWidth, y1 - lift - 1, x2 - tileWidth, y2 - lift - 1);
                            g.setColor(0x32007E);
                            g.drawLine(x1 - tileWidth, y1 - lift, x2 - tileWidth, y2 - lift);
                        }
                        break;
                    }
                    case 19: {
                        int climb = 0;
                        int spanFrom = y << 10;
                        int spanTo = endY << 10;
                        int topBase = base + (endX - x - 2 << 2);

                        for (int col = x + 2; col < endX + 2; col += 2) {
                            int pos = (col << 10) - scroll;
                            int z = (climb + topBase << 10) + rise;
                            climb -= 8;

                            int lift = z * tileHeight >> 2 >> 10;

                            int x1 = (pos + spanFrom) * tileWidth >> 10;
                            int x2 = (pos + spanTo) * tileWidth >> 10;
                            int y1 = (pos - spanFrom) * tileHeight >> 10;
                            int y2 = (pos - spanTo) * tileHeight >> 10;

                            y1 += tileHeight;
                            y2 += tileHeight;

                            x1 += cameraX;
                            y1 += cameraY;
                            x2 += cameraX;
                            y2 += cameraY;

                            g.setColor(0xD0B5FF);
                            g.drawLine(x1 - tileWidth, y1 - lift - 2, x2 - tileWidth, y2 - lift - 2);
                            g.setColor(0x8A4EE7);
                            g.drawLine(x1 - tileWidth, y1 - lift - 1, x2 - tileWidth, y2 - lift - 1);
                            g.setColor(0x32007E);
                            g.drawLine(x1 - tileWidth, y1 - lift, x2 - tileWidth, y2 - lift);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        cameraX = -cameraX;
        cameraY = -cameraY;
    }

    boolean renderWallLines(byte[][] walls, Graphics g) {
        if (walls == null) {
            return true;
        }

        // pulse runs 0..1023 and back every 1024 ms; it drives kind 1's colours.
        int pulse = (tick << 1) & 0x7ff;

        if (pulse > 1023) {
            pulse = 2047 - pulse;
        }

        // Each wall is drawn tileHeight times, one pixel higher each time and graded from col1 to
        // col2, which gives a vertical face.
        for (int step = 0; step < tileHeight; step++) {
            for (int i = 0, wallCount = walls.length; i < wallCount; i++) {
                int col1;
                int col2;

                switch (walls[i][5]) {
                    case 0:
                        col1 = 0xE1A000;
                        col2 = 0xE1FF00;
                        break;
                    case 1:
                        // Kind 1 pulses between two colour pairs, and for 200 ms after a hit it
                        // uses the flash colours.
                        if (tick - wallHitTimes[i] > 200) {
                            col1 = FixedMath.lerpColor(0x760000, 0x764F00, 1024, pulse);
                            col2 = FixedMath.lerpColor(0xFF0202, 0xFFAB00, 1024, pulse);
                            break;
                        }
                        col1 = 234880362;
                        col2 = 0xFFF8EB;
                        break;
                    case 2:
                        col1 = 0x190000;
                        col2 = 0xE10000;
                        break;
                    case 3:
                        col1 = 0x780000;
                        col2 = 0xE10000;
                        break;
                    default:
                        // Kind 4 walls and unknown kinds are not drawn.
                        continue;
                }

                g.setColor(FixedMath.lerpColor(col1, col2, tileHeight - 1, step));

                byte[] wall = wallRecords[i];
                int startX = wall[1] << 9;
                int startY = wall[2] << 9;
                int endX = wall[3] << 9;
                int endY = wall[4] << 9;

                // Endpoints are projected like toScreenX and toScreenY, including the floor lift.
                int startLift = getFloorHeight(startX, startY) * tileHeight >> 12;
                int relStartX = startX - (viewData[5] << 10);
                int relStartY = startY - (viewData[6] << 10);
                int ax = ((relStartX + relStartY) * tileWidth >> 10) - cameraX;
                int ay = ((relStartX - relStartY) * tileHeight >> 10) - startLift - cameraY;

                int endLift = getFloorHeight(endX, endY) * tileHeight >> 12;
                int relEndX = endX - (viewData[5] << 10);
                int relEndY = endY - (viewData[6] << 10);
                int bx = ((relEndX + relEndY) * tileWidth >> 10) - cameraX;
                int by = ((relEndX - relEndY) * tileHeight >> 10) - endLift - cameraY;

                // A zero-length wall is nudged so drawLine gets two different points.
                if ((bx == ax) && (by == ay)) {
                    bx++;
                    by++;
                }

                g.drawLine(ax, ay - step, bx, by - step);
                // A second line one pixel to the right makes the face two pixels wide.
                g.drawLine(ax + 1, ay - step, bx + 1, by - step);
            }
        }

        return true;
    }

    public static int toScreenX(int x, int y, int z) {
        int mapOffsetX = (viewData[5] + viewData[6]) * tileWidth;
        // E.g. tileWidth 16, x = y = 2048, origin 0 and camera 0 give 64.
        return ((x + y) * tileWidth >> 10) - mapOffsetX - cameraX;
    }

    /**
     * One tileHeight per 4096 of height. E.g. tileHeight 8, x = y = 2048, z 4096 gives screenY
     * -8.
     */
    public static int toScreenY(int x, int y, int z) {
        int mapOffsetY = (viewData[5] - viewData[6]) * tileHeight;
        int lift = z * tileHeight >> 12;
        return ((x - y) * tileHeight >> 10) - mapOffsetY - cameraY - lift;
    }

    /**
     * type 0 is a press and type 1 a release; key is not used. Held keys build inputMask as bits
     * from action, the key's keypad code '0'-'9' or '#' (48-57 and 35). Keys 1, 3, 7 and 9 pan the camera (bits 1, 2, 4, 8). Keys 4
     * and 6 turn (0x40, 0x80, plus high bits). Key 5 is fire (0x400). Keys 2 and 8 steer in state
     * 18 (0x100, 0x200, plus 0x10, 0x20). '#' sets 0x1000 only when cheats are enabled.
     */
    public void handleKey(int key, int type, int action) {
        if (type == 0 || type == 1) {
            int bitmask = 0;
            switch (action) {
                case 35:
                    if (cheatable) {
                        bitmask = 4096;
                    }
                    break;
                case 48: bitmask = 2048; break;
                case 49: bitmask = 1; break;
                case 50: bitmask = 272; break;
                case 51: bitmask = 2; break;
                case 52: bitmask = 4194368; break;
                case 53: bitmask = 1024; break;
                case 54: bitmask = 8388736; break;
                case 55: bitmask = 4; break;
                case 56: bitmask = 544; break;
                case 57: bitmask = 8; break;
                default: break;
            }

            if (type == 0) {
                // No two keys share a bit, so releasing one key leaves the bits of other held keys
                // set.
                inputMask |= bitmask;
            } else {
                inputMask &= ~bitmask;
            }
        }
    }

    /**
     * Drops held keys and, if charging, returns to aiming without a shot.
     */
    public void cancelCharge() {
        clearKeys();
        if (playState == 1) {
            changeState(0);
        }
    }

    public void clearKeys() {
        inputMask = 0;
    }

    public void setCheatsEnabled(boolean enabled) {
        // Also read when '#' is pressed, so the setting in force at the press decides whether
        // 0x1000 is set.
        cheatable = enabled;
    }

    public void setListener(Listener listener) {
        // dispatch is called without any check, so this must be set before play starts.
        this.eventListener = listener;
    }
}
