/*
 * Holds progress for a map of 5 stages split into nodes, each node covering a contiguous run of
 * item indices, and hands screen work to StageSelect. The per-item arrays (unlocked, best score,
 * stars, hole in one, bonus) and the per-node cleared flags are created lazily by enterState(0) or
 * save, replaced by load and dropped by reset. updateStars is the main path: it records a better
 * score and maps it to a star count. When that count changes, it decides whether to unlock the
 * next item or node, fire a Config event or queue a stage message. Unlocking moves the cursor and
 * the StageSelect focus through selectNodeByIndex.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameState {

    /**
     * Size of every per-item array, and the number of entries that load and save stream for each
     * one.
     */
    private static final int MAX_NODES = 100;

    /**
     * Only the row lengths are read; getNodeCount takes length - 1, giving 1 node for stage 0
     * and 3 for the others.
     */
    private static final int[][] levelNodeCounts = {
        {-1, -1},
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
        {-1, -1, -1, -1}
    };

    private static final int[][] levelNodeLimits = {
        {-1},
        {-1, -1, -1},
        {-1, -1, -1},
        {-1, -1, -1},
        {-1, -1, -1}
    };

    /**
     * Indexed by stage and read when a stage's last node opens the next stage, giving the text id
     * for that stage's message.
     */
    private static final int[] stageMessageIds = {
        -1, 147, 159, 171, 183
    };

    private static String message;
    private static boolean[][] nodeCleared;
    private static boolean[] unlocked;
    private static int[] bestScores;
    private static boolean[] holeInOne;
    private static boolean[] bonusFound;
    private static short[] stars;

    private static final int[][] nodeResourceIds = {
        {138},
        {148, 149, 150},
        {160, 161, 162},
        {172, 173, 174},
        {184, 185, 186}
    };

    private static final int[][] nodeIconIds = {
        {-1},
        {139, 143, 145},
        {151, 155, 157},
        {163, 167, 169},
        {175, 179, 181}
    };

    private static int currentStage;
    private static int currentNode;

    private static boolean dirty;
    private static int level;
    private static boolean finished;
    private static int score;
    private static int coins;

    /**
     * Set when a finished stage queues its message; getPortraitIndex consumes it once to show the
     * previous stage.
     */
    public static boolean showingNext;
    public static boolean lastNodeEntered;

    public static final int getLoadSteps() {
        return StageSelect.stateCount();
    }

    /**
     * State 0 also creates the progress arrays, and every state is passed on to StageSelect.
     */
    public static final void enterState(int state, BitmapFont font) {
        if (state == 0) {
            initArrays();
        }
        StageSelect.initStage(state);
    }

    private static final void initArrays() {
        // An exception in any step is printed, and the steps after it are skipped.
        try {
            initUnlocked();
            initCleared();
            initBestScores();
            initStars();
            initHolesInOne();
            initBonusFound();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final void initUnlocked() {
        // Item 0 starts unlocked on a fresh array.
        if (unlocked == null) {
            unlocked = new boolean[MAX_NODES];
            unlocked[0] = true;
        }
    }

    private static final void initCleared() {
        // Built only when absent, so flags read by load are kept.
        if (nodeCleared == null) {
            nodeCleared = new boolean[getStageCount()][];
            for (int i = 0; i < getStageCount(); i++) {
                nodeCleared[i] = new boolean[getNodeCount(i)];
                for (int j = 0; j < getNodeCount(i); j++) {
                    nodeCleared[i][j] = false;
                }
            }
        }
    }

    private static final void initBestScores() {
        if (bestScores == null) {
            bestScores = new int[MAX_NODES];
        }
    }

    private static final void initStars() {
        if (stars == null) {
            stars = new short[MAX_NODES];
        }
    }

    private static final void initHolesInOne() {
        if (holeInOne == null) {
            holeInOne = new boolean[MAX_NODES];
        }
    }

    private static final void initBonusFound() {
        if (bonusFound == null) {
            bonusFound = new boolean[MAX_NODES];
        }
    }

    public static final void release() {
        StageSelect.release();
    }

    public static final void setCursor(int stage, int node) {
        currentStage = stage;
        currentNode = node;
        dirty = false;
    }

    public static final void enter(boolean fromStart) {
        StageSelect.enter(fromStart);
    }

    public static final int update(int elapsed) {
        return StageSelect.update(elapsed);
    }

    public static final void render(Graphics g) {
        StageSelect.paint(g);
    }

    /**
     * action is not passed on.
     */
    public static final void onEvent(int key, int type, int action) {
        StageSelect.onEvent(key, type);
    }

    public static final String getMessage() {
        return message;
    }

    private static final void setMessage(String msg) {
        message = msg;
    }

    public static final void clearMessage() {
        message = null;
    }

    public static final boolean isTutorial() {
        return level == 0 || level == 1 || level == 2;
    }

    /**
     * Level 99 counts as the last level, and updateStars then fires event 19 instead of running
     * the node logic.
     */
    public static final boolean isLastLevel() {
        return getLevel() == 99;
    }

    /**
     * Node sizes total 3 + 4 × 24 = 99 items, covering indices 0 to 98; index 99 lies outside
     * every node and is handled separately in selectNodeByIndex.
     */
    public static int getNodeSize(int stage, int node) {
        int[][] sizes = {
            {3},
            {10, 10, 4},
            {10, 10, 4},
            {10, 10, 4},
            {10, 10, 4}
        };
        return sizes[stage][node];
    }

    /**
     * Each start is the running sum of the sizes before it; for example, stage 1 node 2 starts at
     * 3 + 10 + 10 = 23.
     */
    public static final int getNodeStart(int stage, int node) {
        int[][] start = {
            {0},
            {3, 13, 23},
            {27, 37, 47},
            {51, 61, 71},
            {75, 85, 95}
        };
        return start[stage][node];
    }

    private static final int getStageCount() {
        return levelNodeCounts.length;
    }

    public static final int getNodeCount(int stage) {
        return levelNodeCounts[stage].length - 1;
    }

    public static final boolean isNodeCleared(int stage, int node) {
        return nodeCleared[stage][node];
    }

    public static final void clearNode(int stage, int node) {
        nodeCleared[stage][node] = true;
        // Clearing a node unlocks its first item.
        unlockNode(getNodeStart(stage, node));
    }

    public static final boolean isUnlocked(int item) {
        return unlocked[item];
    }

    public static final void unlockNode(int item) {
        unlocked[item] = true;
        // Unlocking also points the cursor and the StageSelect focus at the item.
        selectNodeByIndex(item);
    }

    public static final short getStars(int item) {
        return stars[item];
    }

    public static final boolean isHoleInOne(int item) {
        return holeInOne[item];
    }

    public static final int getLevel() {
        return level;
    }

    public static final void setLevel(int newLevel) {
        level = newLevel;
    }

    public static final int getCurrentStage() {
        return currentStage;
    }

    public static final void markBonusFound(int item) {
        bonusFound[item] = true;
    }

    public static final boolean isBonusFound(int item) {
        return bonusFound[item];
    }

    public static final int getPreviousStage() {
        return currentStage - 1;
    }

    public static final int getCurrentNode() {
        return currentNode;
    }

    /**
     * After a stage message is queued, this returns the previous stage's map index once; otherwise
     * it returns the current stage's.
     */
    public static final int getPortraitIndex() {
        if (showingNext) {
            showingNext = false;
            return StageSelect.mapIndex(getPreviousStage());
        }
        return StageSelect.mapIndex(getCurrentStage());
    }

    /**
     * Returns the star count for scoreValue even when it does not beat the stored best; state
     * changes only on a new best whose star count differs from the old one.
     */
    public static final short updateStars(int item, int scoreValue) {
        short oldStars = stars[item];
        int newStars = 0;

        // 666 or more gives 1 star, 333 to 665 gives 2, 1 to 332 gives 3, and 0 or less gives 0;
        // for example, 400 gives 2.
        if (scoreValue >= 666) {
            newStars = 1;
        } else if (scoreValue >= 333) {
            newStars = 2;
        } else if (scoreValue >= 1) {
            newStars = 3;
        }

        // Only a strictly higher score is stored, so a first score of 0 records nothing.
        if (scoreValue > bestScores[item]) {
            bestScores[item] = scoreValue;
            stars[item] = (short) newStars;

            if (oldStars != newStars) {
                if (isLastLevel()) {
                    Config.fireEvent(19);
                } else {
                    int stage = currentStage;
                    int node = currentNode;

                    int isLastStage = stage == getStageCount() - 1 ? 1 : 0;
                    boolean isLastNode = node == getNodeCount(stage) - 1;

                    // isEndGame is 1 only for the last node of stage 4.
                    int isEndGame = isLastNode && isLastStage != 0 ? 1 : 0;

                    // moreNodes is 1 when the following node is not yet cleared (at a stage end,
                    // the next stage's first node); at the end of the game it stays 1.
                    int moreNodes = 1;
                    if (isEndGame == 0) {
                        if (isLastNode) {
                            moreNodes = isNodeCleared(stage + 1, 0) ? 0 : 1;
                        } else {
                            moreNodes = isNodeCleared(stage, node + 1) ? 0 : 1;
                        }
                    }

                    // Item range of the current node; for example, stage 1 node 1 spans 13 to 22.
                    int startIdx = getNodeStart(stage, node);
                    int endIdx = startIdx + getNodeSize(stage, node) - 1;

                    int allObj = 1;
                    int noStars = 1;
                    int firstThreeStar = -1;

                    // allObj stays 1 only if every item in the node has 1 or 2 stars, and noStars
                    // only if none has 0. firstThreeStar records the first item with 3.
                    for (int i = startIdx; i <= endIdx; i++) {
                        if (stars[i] == 0 || stars[i] == 3) {
                            allObj = 0;
                        }
                        if (stars[i] == 0) {
                            noStars = 0;
                        }
                        if (firstThreeStar == -1 && stars[i] == 3) {
                            firstThreeStar = i;
                        }
                    }

                    // When item is the node's last item, item + 1 belongs to the next node and is
                    // left to the branches above.
                    int isCurrentEnd = endIdx == item ? 1 : 0;

                    // When the node is complete, finishing the last node of stages 0 to 3 fires
                    // events 3 to 6 and, from stage 1 on, unlocks the matching level name.
                    if (allObj != 0) {
                        if (isLastNode) {
                            if (stage == 0) {
                                Config.fireEvent(3);
                            } else if (stage == 1) {
                                LevelNames.unlock(1);
                                Config.fireEvent(4);
                            } else if (stage == 2) {
                                LevelNames.unlock(2);
                                Config.fireEvent(5);
                            } else if (stage == 3) {
                                LevelNames.unlock(3);
                                Config.fireEvent(6);
                            }
                        }
                        // The last node of stage 4 unlocks item 99 instead. Otherwise an uncleared
                        // following node is cleared, which unlocks its first item, and at a stage
                        // end the stage message is queued as well.
                        if (isEndGame != 0) {
                            if (stage == 4) {
                                LevelNames.unlock(4);
                                Config.fireEvent(7);
                                unlockNode(99);
                            }
                        } else if (moreNodes != 0) {
                            if (isLastNode) {
                                if (isLastStage == 0) {
                                    clearNode(stage + 1, 0);
                                }
                                lastNodeEntered = isLastNode;
                                showingNext = true;
                                setMessage(GameSystem.getString(stageMessageIds[stage]));
                            } else {
                                clearNode(stage, node + 1);
                            }
                        }
                    } else if (newStars != 0 && !isUnlocked(item + 1) && isCurrentEnd == 0) {
                        unlockNode(item + 1);
                    } else if (noStars != 0 && firstThreeStar != -1) {
                        selectNodeByIndex(firstThreeStar);
                    }
                }
            }
        }

        return (short) newStars;
    }

    /**
     * A false value never clears an earlier hole in one.
     */
    public static final void recordHoleInOne(int item, boolean value) {
        if (value) {
            holeInOne[item] = value;
        }
    }

    public static void setFastMode(boolean fast) {
        StageSelect.setFastMode(fast);
    }

    /**
     * Maps a flat item index to stage, node and position by counting items in node order; for
     * example, index 25 is stage 1, node 2, position 2.
     */
    private static final void selectNodeByIndex(int index) {
        int counter = 0;

        // Index 99 keeps the current cursor and focuses position 3, the last item of stage 4's
        // last node.
        if (index == 99) {
            int lastStage = getStageCount() - 1;
            int lastNode = getNodeCount(lastStage) - 1;
            int lastItem = getNodeSize(lastStage, lastNode) - 1;
            StageSelect.setPendingFocus(lastItem);
            return;
        }

        for (int i = 0; i < getStageCount(); i++) {
            for (int j = 0; j < getNodeCount(i); j++) {
                for (int k = 0; k < getNodeSize(i, j); k++) {
                    if (counter == index) {
                        setCursor(i, j);
                        StageSelect.setPendingFocus(k);
                        return;
                    }
                    counter++;
                }
            }
        }
    }

    /**
     * Reads fields in the same order that save writes them; the cleared flags take the stored
     * sizes, not those from getNodeCount.
     */
    public static final void load(DataInputStream dis) throws IOException {
        int outerLen = dis.readInt();
        nodeCleared = new boolean[outerLen][];
        for (int i = 0; i < outerLen; i++) {
            int innerLen = dis.readInt();
            nodeCleared[i] = new boolean[innerLen];
            for (int j = 0; j < innerLen; j++) {
                nodeCleared[i][j] = dis.readBoolean();
            }
        }

        // Existing arrays are reused and fully overwritten, since each loop reads all 100 entries.
        if (unlocked == null) {
            unlocked = new boolean[MAX_NODES];
        }
        for (int i = 0; i < MAX_NODES; i++) {
            unlocked[i] = dis.readBoolean();
        }

        if (bestScores == null) {
            bestScores = new int[MAX_NODES];
        }
        for (int i = 0; i < MAX_NODES; i++) {
            bestScores[i] = dis.readInt();
        }

        if (stars == null) {
            stars = new short[MAX_NODES];
        }
        for (int i = 0; i < MAX_NODES; i++) {
            stars[i] = dis.readShort();
        }

        if (holeInOne == null) {
            holeInOne = new boolean[MAX_NODES];
        }
        for (int i = 0; i < MAX_NODES; i++) {
            holeInOne[i] = dis.readBoolean();
        }

        if (bonusFound == null) {
            bonusFound = new boolean[MAX_NODES];
        }
        for (int i = 0; i < MAX_NODES; i++) {
            bonusFound[i] = dis.readBoolean();
        }

        finished = dis.readBoolean();
        score = dis.readInt();
        coins = dis.readInt();
        currentStage = dis.readInt();
        currentNode = dis.readInt();
    }

    public static final void save(DataOutputStream dos) throws IOException {
        // Creates any missing arrays first, so a save before enterState(0) writes default values
        // instead of failing on null.
        initArrays();

        int outerLen = nodeCleared.length;
        dos.writeInt(outerLen);
        for (int i = 0; i < outerLen; i++) {
            int innerLen = nodeCleared[i].length;
            dos.writeInt(innerLen);
            for (int j = 0; j < innerLen; j++) {
                dos.writeBoolean(nodeCleared[i][j]);
            }
        }

        for (int i = 0; i < MAX_NODES; i++) {
            dos.writeBoolean(unlocked[i]);
        }
        for (int i = 0; i < MAX_NODES; i++) {
            dos.writeInt(bestScores[i]);
        }
        for (int i = 0; i < MAX_NODES; i++) {
            dos.writeShort(stars[i]);
        }
        for (int i = 0; i < MAX_NODES; i++) {
            dos.writeBoolean(holeInOne[i]);
        }
        for (int i = 0; i < MAX_NODES; i++) {
            dos.writeBoolean(bonusFound[i]);
        }

        dos.writeBoolean(finished);
        dos.writeInt(score);
        dos.writeInt(coins);
        dos.writeInt(currentStage);
        dos.writeInt(currentNode);
    }

    /**
     * Drops all progress; the arrays come back from the next enterState(0) or load.
     */
    public static final void reset() {
        unlocked = null;
        nodeCleared = null;
        bestScores = null;
        stars = null;
        holeInOne = null;
        bonusFound = null;
        finished = false;
        score = 0;
        coins = 0;
        currentStage = 0;
        currentNode = 0;
    }
}
