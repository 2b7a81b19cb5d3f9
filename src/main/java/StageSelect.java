/*
 * Runs the stage-select screen as a three-state machine. STATE_PAGES lists the thirteen stage
 * pages. STATE_LEVELS lists the levels of the chosen world and page, with tiles for locked,
 * hole-in-one and star ratings. STATE_INFO is a dialog for level 99, reached through an extra cell
 * on the last page of world 4. initStage 0 and 1 must run before any menu is built, because the
 * menus read the labels and tile animations they load. update returns 5 to go back, 4 after
 * GameState.setLevel picked a level, and -1 otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageSelect {
    private static final int STATE_PAGES = 0;

    private static final int STATE_LEVELS = 1;

    private static final int STATE_INFO = 2;

    /**
     * Read by update, paint and onEvent to decide which of the three menus is active.
     */
    public static int state;

    // string ids of the stage names
    private static final int[] labelIds = {
            75, 148, 149, 150, 160, 161, 162, 172, 173, 174, 184, 185, 186
    };

    /**
     * Filled by initStage(0) and cleared by release; pageLabel returns null while it is empty.
     */
    private static String[] labels;
    private static MenuList menu, pageMenu;

    private static Animation blankTile, doneTile, otherTile, tileThree, tileTwo,
            tileOne, specialTile;
    /**
     * Set by setPendingFocus and used once on the next entry to STATE_LEVELS; enter(true) discards
     * it.
     */
    private static boolean focusPending;

    private static int focusIndex;
    /**
     * True only on the last page of world 4, where extraIndex is the position of the extra
     * level-99 cell just after the real levels.
     */
    private static boolean lastPage;

    private static int extraIndex;

    private static MenuList infoMenu;
    /**
     * lockFlags holds 1 for each stage page that is not cleared and 0 otherwise; it is rebuilt by
     * buildMenu and set to null by buildPageMenu.
     */
    public static int[] cellStates, lockFlags;
    private static boolean fastMode;

    /**
     * Matches the three cases handled by initStage, 0 through 2.
     */
    public static int stateCount() {
        return 3;
    }

    public static void initStage(int index) {
        switch (index) {
            case 0:
                labels = new String[labelIds.length];
                for (int i = 0; i < labelIds.length; i++) {
                    labels[i] = GameSystem.getString(labelIds[i]);
                }
                break;

            case 1:
                // Each tile animation is built from the same data repeated three times.
                short[] blankData = IntMath.loadData(131088, true);
                blankTile = new Animation(new short[][]{blankData, blankData, blankData});

                short[] doneData = IntMath.loadData(131107, true);
                doneTile = new Animation(new short[][]{doneData, doneData, doneData});

                short[] otherData = IntMath.loadData(131105, true);
                otherTile = new Animation(new short[][]{otherData, otherData, otherData});

                short[] threeData = IntMath.loadData(131109, true);
                tileThree = new Animation(new short[][]{threeData, threeData, threeData});

                short[] twoData = IntMath.loadData(131108, true);
                tileTwo = new Animation(new short[][]{twoData, twoData, twoData});

                short[] oneData = IntMath.loadData(131110, true);
                tileOne = new Animation(new short[][]{oneData, oneData, oneData});

                short[] specialData = IntMath.loadData(131106, true);
                specialTile = new Animation(new short[][]{specialData, specialData, specialData});
                break;

            case 2:
                // Makes sure world 0 page 0 and world 1 page 0 count as cleared, so stage-list
                // entries 0 and 1 (cells (0,0) and (1,0) in indexToCell) always show the done
                // tile.
                if (!GameState.isNodeCleared(0, 0)) GameState.clearNode(0, 0);
                if (!GameState.isNodeCleared(1, 0)) GameState.clearNode(1, 0);
                break;
        }
    }

    /**
     * Drops the labels and disposes the stage and page menus; the tile animations are kept.
     */
    public static void release() {
        labels = null;
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
        if (pageMenu != null) {
            pageMenu.dispose();
            pageMenu = null;
        }
    }

    /**
     * A fresh start opens the stage list with no pending focus; otherwise the screen reopens the
     * level list of the current stage and node, where a pending focus still applies.
     */
    public static void enter(boolean fromStart) {
        if (fromStart) {
            focusPending = false;
            setState(STATE_PAGES);
        } else {
            setState(STATE_LEVELS);
        }
    }

    private static void setState(int newState) {
        // The state is assigned before building, because buildPageMenu only allocates and fills
        // cellStates when the state is already STATE_LEVELS.
        state = newState;
        switch (newState) {
            case STATE_PAGES:
                buildMenu();
                break;

            case STATE_LEVELS:
                buildPageMenu(GameState.getCurrentStage(), GameState.getCurrentNode());
                if (focusPending) {
                    focusPending = false;
                    // A pending focus is skipped when it points at the extra cell, because update
                    // switches to the info dialog as soon as that cell is selected.
                    if (!lastPage || focusIndex != extraIndex) {
                        pageMenu.selectItem(focusIndex);
                    }
                } else if (lastPage
                        && pageMenu.getSelectedIndex() == extraIndex) {
                    // If the rebuilt list starts on the extra cell, selection moves back one (for
                    // example from 10 to 9 on a page of 10 levels), so returning from the info
                    // dialog does not reopen it at once.
                    pageMenu.selectItem(extraIndex - 1);
                }
                break;

            case STATE_INFO:
                buildInfoMenu();
                break;
        }
    }

    /**
     * Needs labels and the done and blank tiles, so initStage 0 and 1 must have run.
     */
    private static void buildMenu() {
        menu = new MenuList();
        menu.init(0, labelIds.length, 2);
        menu.setTitle(GameSystem.getString(81), null, 1);

        lockFlags = new int[labelIds.length];
        for (int i = 0; i < labelIds.length; i++) {
            int[] worldPage = indexToCell(i);
            Animation img;
            if (GameState.isNodeCleared(worldPage[0], worldPage[1])) {
                lockFlags[i] = 0;
                img = doneTile;
            } else {
                img = blankTile;
                lockFlags[i] = 1;
            }
            // The item's value is its index i, which update passes to indexToCell to find the
            // world and page.
            menu.setItemComponent(i, 0, labels[i], img, i);
        }

        menu.setSoftKey(0, 0);
        // The value 13 matches the back check (r[1] == 13) in update.
        menu.setSoftKey(13, 1);
        menu.setStyle(2);
        menu.setLocation(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight()
                - GameSystem.getBottomBarHeight());
        menu.reset();
    }

    /**
     * cellStates[i] codes each level of the page: -1 locked, 1 special, 4/3/2 for ratings 3/2/1,
     * and 5 for any other rating. It has levelCount+1 slots, one more than the levels, for the
     * possible extra cell.
     */
    private static void buildPageMenu(int world, int page) {
        int w = GameSystem.getScreenWidth();
        int h = GameSystem.getScreenHeight() - GameSystem.getBottomBarHeight();
        // The page's level ids run from start to start + levelCount - 1.
        int levelCount = GameState.getNodeSize(world, page);
        int start = GameState.getNodeStart(world, page);

        lockFlags = null;
        if (state == STATE_LEVELS) {
            cellStates = new int[levelCount + 1];
        }

        lastPage = false;
        // Only world 4 has an extra cell, and only on its last node.
        if (world == 4) {
            lastPage = (page == GameState.getNodeCount(world) - 1);
        }

        pageMenu = new MenuList();
        pageMenu.init(0, levelCount + (lastPage ? 1 : 0), 2);
        pageMenu.setTitle(pageLabel(world, page), null, 1);

        String label;
        // World 0 uses its own stage label as the prefix; other worlds use a level-name string
        // through mapIndex.
        if (world == 0) {
            label = labels[0] + " ";
        } else {
            label = GameSystem.getString(LevelNames.getNameId(mapIndex(world)))
                    + " ";
        }

        for (int i = 0; i < levelCount; i++) {
            int id = start + i;
            boolean locked = !GameState.isUnlocked(id);
            Animation img;
            if (locked) {
                img = blankTile;
                if (state == STATE_LEVELS) {
                    // id - start is the same as i.
                    cellStates[id - start] = -1;
                }
            } else if (GameState.isHoleInOne(id)) {
                img = specialTile;
                if (state == STATE_LEVELS) {
                    cellStates[id - start] = 1;
                }
            } else {
                short stars = GameState.getStars(id);
                if (stars == 3) {
                    img = tileThree;
                    if (state == STATE_LEVELS) {
                        cellStates[id - start] = 4;
                    }
                } else if (stars == 2) {
                    img = tileTwo;
                    if (state == STATE_LEVELS) {
                        cellStates[id - start] = 3;
                    }
                } else if (stars == 1) {
                    img = tileOne;
                    if (state == STATE_LEVELS) {
                        cellStates[id - start] = 2;
                    }
                } else {
                    img = otherTile;
                    if (state == STATE_LEVELS) {
                        cellStates[id - start] = 5;
                    }
                }
            }

            // The text shows a 1-based number while the value is the level id that update passes
            // to GameState.setLevel; with start 20, item 0 reads as "21" and carries id 20.
            pageMenu.setItemComponent(i, 0, label + (start + i + 1), img, start + i);
            if (locked) {
                pageMenu.setItemState(i, 1);
            }
        }

        if (lastPage) {
            extraIndex = levelCount;
            // The extra cell has no text or image, and its value 99 is the level the info dialog
            // starts.
            pageMenu.setItemComponent(extraIndex, 0, "", null, 99);
        }

        pageMenu.setSoftKey(0, 0);
        // Soft key 5 matches the back check (r[1] == 5) in update, which returns to the stage
        // list.
        pageMenu.setSoftKey(5, 1);
        pageMenu.setStyle(2);
        pageMenu.setLocation(0, 0, w, h);
        pageMenu.reset();
    }

    private static void buildInfoMenu() {
        infoMenu = new MenuList();
        infoMenu.init(1, 1, 3);

        String info = GameSystem.getString(137);
        // Extra text 87 is appended only while level 99 is still locked.
        if (!GameState.isUnlocked(99)) {
            info = info + GameSystem.getString(87);
        }
        infoMenu.addItem(0, 1, info, null, 0);

        if (GameState.isUnlocked(99)) {
            // When unlocked, the dialog offers a confirm key and back (5); when locked, it offers
            // a single key, and update treats any result as going back.
            infoMenu.setSoftKey(32, 0);
            infoMenu.setSoftKey(5, 1);
        } else {
            infoMenu.setSoftKey(1, 0);
        }

        infoMenu.setStyle(4);
        int w = GameSystem.getScreenWidth();
        int h = GameSystem.getScreenHeight();
        // Margins of one sixteenth of the width and one eighth of the height on each side; a
        // 240x320 screen gives a 210x240 box at (15, 40).
        int marginX = w >> 4;
        int marginY = h >> 3;
        infoMenu.setLocation(marginX, marginY, w - marginX - marginX, h - marginY - marginY);
        infoMenu.reset();
    }

    public static int update(int elapsed) {
        // Background slots advance every frame, whatever the state.
        Background.updateSlots(elapsed);
        switch (state) {
            case STATE_PAGES: {
                int[] r = menu.update(elapsed);
                if (r != null) {
                    if (r[0] == 0 && r[1] == 13) {
                        return 5;
                    }
                    // Any result other than back is a stage index; it is turned into a world and
                    // page for the cursor, and the level list is then built from the current stage
                    // and node.
                    int[] worldPage = indexToCell(r[1]);
                    GameState.setCursor(worldPage[0], worldPage[1]);
                    setState(STATE_LEVELS);
                }
                break;
            }
            case STATE_LEVELS: {
                int[] r = pageMenu.update(elapsed);
                if (r != null) {
                    if (r[0] == 0 && r[1] == 5) {
                        setState(STATE_PAGES);
                    } else {
                        GameState.setLevel(r[1]);
                        return 4;
                    }
                } else if (lastPage
                        && pageMenu.getSelectedIndex() == extraIndex) {
                    setState(STATE_INFO);
                }
                break;
            }
            case STATE_INFO: {
                int[] r = infoMenu.update(elapsed);
                if (r != null) {
                    // Back returns to the level list; any other result starts level 99 if it is
                    // unlocked and otherwise also returns.
                    if (r[0] == 0 && r[1] == 5) {
                        setState(STATE_LEVELS);
                    } else if (GameState.isUnlocked(99)) {
                        GameState.setLevel(99);
                        return 4;
                    } else {
                        setState(STATE_LEVELS);
                    }
                }
                break;
            }
        }
        return -1;
    }

    // map a flat cell index to its (world, page) pair
    private static final int[] indexToCell(int i) {
        switch (i) {
            case 1:
                return new int[]{1, 0};
            case 2:
                return new int[]{1, 1};
            case 3:
                return new int[]{1, 2};
            case 4:
                return new int[]{2, 0};
            case 5:
                return new int[]{2, 1};
            case 6:
                return new int[]{2, 2};
            case 7:
                return new int[]{3, 0};
            case 8:
                return new int[]{3, 1};
            case 9:
                return new int[]{3, 2};
            case 10:
                return new int[]{4, 0};
            case 11:
                return new int[]{4, 1};
            case 12:
                return new int[]{4, 2};
            default:
                return new int[]{0, 0};
        }
    }

    public static void paint(Graphics g) {
        // The background is painted first, then the menu for the current state on top.
        Background.paintBackground(g);
        switch (state) {
            case STATE_PAGES:
                menu.paint(g);
                break;
            case STATE_LEVELS:
                pageMenu.paint(g);
                break;
            case STATE_INFO:
                infoMenu.paint(g);
                break;
        }
    }

    public static void onEvent(int key, int type) {
        switch (state) {
            case STATE_PAGES:
                menu.handleKey(key, type);
                break;

            case STATE_LEVELS:
                pageMenu.handleKey(key, type);
                // In fastMode, a press of key 49 ('1') unlocks the selected level, gives it a
                // score of 1000, and rebuilds the page.
                if (fastMode && type == 0 && key == 49) {
                    int i = pageMenu.getSelectedIndex();
                    // The level id is the selected position plus the first level id of the current
                    // page.
                    int id = i
                            + GameState.getNodeStart(GameState.getCurrentStage(), GameState.getCurrentNode());
                    GameState.unlockNode(id);
                    GameState.updateStars(id, 1000);
                    pageMenu.setItemState(i, 0);
                    setState(STATE_LEVELS);
                }
                break;

            case STATE_INFO:
                infoMenu.handleKey(key, type);
                break;
        }
    }

    public static int mapIndex(int world) {
        // Maps worlds 0 to 4 to themselves; any other world goes out of the array's bounds.
        int[] map = {0, 1, 2, 3, 4};
        return map[world];
    }

    /**
     * Takes effect on the next entry to STATE_LEVELS, unless enter(true) runs first.
     */
    public static void setPendingFocus(int index) {
        focusPending = true;
        focusIndex = index;
    }

    private static final String pageLabel(int world, int page) {
        if (labels == null) {
            return null;
        }
        // This grid is the inverse of indexToCell: world 3 page 1 gives labels[8], and
        // indexToCell(8) gives (3, 1). World 0 has only page 0.
        String[][] pages = new String[][]{
                new String[]{labels[0]},
                new String[]{labels[1], labels[2], labels[3]},
                new String[]{labels[4], labels[5], labels[6]},
                new String[]{labels[7], labels[8], labels[9]},
                new String[]{labels[10], labels[11], labels[12]}};
        return pages[world][page];
    }

    public static void setFastMode(boolean enabled) {
        fastMode = enabled;
    }
}
