/*
 * Drives navigation between menu screens, link lists and pair lists ("cells") described by one
 * binary resource. loadData parses the header, entry kinds and offsets, and builds link and pair
 * lists at once; menus are built later, during transitions. While targetCell is set, update only
 * calls advance, which loads the new cell in time-sliced steps and then activates it. Otherwise,
 * selections from the view and the active menu go through onSelect, which picks the next
 * targetCell and maintains a back-history stack. The Renderer in view is called at every stage:
 * loading, entering, leaving, painting and key handling.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Board {
    /**
     * Renderer that receives every draw, load and navigation callback; set once in loadData.
     */
    private Renderer view;
    /**
     * The whole resource, kept because menus, link lists and pair lists are parsed from it at
     * entryOffsets on demand.
     */
    private byte[] data;
    /**
     * Maps a selection index given to onSelect to a cell index; a stored 0xFFFF reads back as -1,
     * meaning the selection moves nowhere.
     */
    private short[] cellIds;
    private int stride;
    private short[] entryOffsets;
    /**
     * One kind byte per entry; advance frees and loads per-kind resources when the kind changes,
     * and -1 means the cell has no kind.
     */
    private byte[] cellKinds;
    /**
     * Cell now shown, or -1 before the first transition completes.
     */
    public int currentCell = -1;
    /**
     * Destination of a pending transition, or -1; while it is set, update does nothing but
     * advance.
     */
    public int targetCell = -1;
    private MenuList activeMenu;
    /**
     * Neighbour list of the current link-list cell; onSelect(-2) follows its first entry.
     */
    private short[] pendingLinks;
    /**
     * Two-entry pair of the current pair cell; applyPair takes entry 0 when the view reports the
     * cell locked, else entry 1.
     */
    private short[] selectionTargets;
    private MenuList[] menus;
    /**
     * Per menu, a flat list of soft-key action and target pairs read by loadMenu and matched in
     * update.
     */
    private short[][] menuLinks;
    private short[][] neighbourLists;
    private short[][] pairLists;
    private int menuCount;
    /**
     * First link-list index; cell minus menuLimit gives the slot in neighbourLists.
     */
    private int menuLimit;
    private int edgeCount;
    /**
     * First pair-list index; cell minus linkLimit gives the slot in pairLists.
     */
    private int linkLimit;
    private int pairCount;
    /**
     * True after a forward selection, so the next menu opens on item 0. False after going back, so
     * selectMenu restores the saved item.
     */
    private boolean directMode;
    /**
     * Whether leaving the current cell pushes it onto history; set from view.keepsHistory on
     * activation and always false for pair cells.
     */
    private boolean recordHistory;
    /**
     * Stack of cells to go back to, with one slot per entry; historyTop is the number of cells on
     * it.
     */
    private short[] history;
    private int historyTop;
    /**
     * True while a transition's load steps run. Input is then ignored, and render draws only the
     * loading view.
     */
    private boolean animating;
    /**
     * Total and completed steps of the current loading phase. kindSteps and screenSteps split the
     * main phase, and reserve is the percent of the bar kept for the prefetch phase.
     */
    private int stepTotal;
    private int stepDone;
    private int kindSteps;
    private int screenSteps;
    private int reserve;
    /**
     * True during the second loading phase, which drains the IntMath queue.
     */
    private boolean inPrefetch;
    /**
     * Menu indices that the current transition still has to build, one load step each.
     */
    private short[] candidates;
    /**
     * Last highlighted item of each menu, written every frame in update and before leaving in
     * onSelect.
     */
    private byte[] savedSelections;
    /**
     * State for isFrameReady's minimum wait; progressPercent reports 100 while it is locked.
     */
    private boolean frameLocked = false;
    private long lastFrameTime;

    public Board(int resourceId, Renderer renderer) {
        this.loadData(resourceId, renderer);
    }

    /**
     * Per-frame logic; key is passed unchanged to the view and the active menu.
     */
    public void update(int key) {
        if (this.targetCell != -1) {
            this.advance();
            return;
        }
        // The view returns a selection index for this frame, which goes to onSelect; -1 does
        // nothing there.
        this.onSelect(this.view.updateScreen(this.currentCell, key));
        if (this.activeMenu != null) {
            // A non-null result means the menu fired. If result[0] is 1, result[1] is a selection
            // index. If it is 0, result[1] is an action code matched against this menu's soft-key
            // links.
            int[] result = this.activeMenu.update(key);
            this.savedSelections[this.currentCell] = (byte) this.activeMenu.getSelectedIndex();
            if (result != null) {
                if (result[0] == 1) {
                    this.onSelect(result[1]);
                } else if (result[0] == 0) {
                    boolean found = false;
                    short[] links = this.menuLinks[this.currentCell];
                    if (links != null) {
                        int pos = 0;
                        // Pairs are action then target, and every pair whose action matches fires,
                        // not just the first. Only when none match is the action handed to
                        // backOut.
                        while (pos < links.length) {
                            short action = links[pos++];
                            short target = links[pos++];
                            if (action == result[1]) {
                                this.onSelect(target);
                                found = true;
                            }
                        }
                    }

                    if (!found) {
                        this.backOut(result[1]);
                    }
                }
            }
        }
    }

    /**
     * Draws the loading view while animating; otherwise draws the screen, then the menu, then the
     * optional overlay on top.
     */
    public void render(Graphics g) {
        if (this.animating) {
            this.view.paintLoading(g, this.progressPercent());
            return;
        }
        this.view.paintScreen(this.currentCell, g);
        if (this.activeMenu != null) {
            this.view.paintMenu(this.currentCell, g, this.activeMenu);
        }

        if (GameController.showMoreGames) {
            int top = GameSystem.getHeight() / 2 - 20;
            int centerX = GameSystem.getWidth() / 2;
            int lineHeight = 20;
            g.setColor(0);
            g.fillRect(0, 0, GameSystem.getWidth(), GameSystem.getHeight());
            g.setColor(0xFFFFFF);

            if (GameController.moreGamesImage != null) {
                g.drawImage(GameController.moreGamesImage, (GameSystem.surface.getWidth() - GameController.moreGamesImage.getWidth()) / 2, (GameSystem.surface.getHeight() - GameController.moreGamesImage.getHeight()) / 2, 0);
            }
            g.drawString("更多精彩游戏", centerX, top, Graphics.HCENTER | Graphics.TOP);
            g.drawString("尽在游戏频道", centerX, top + lineHeight, Graphics.HCENTER | Graphics.TOP);
            g.drawString("wap.games.example", centerX, top + lineHeight * 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Keys are dropped while a transition loads. Otherwise the menu sees them first, then the view
     * with the current cell.
     */
    public void handleKey(int key, int type) {
        if (this.animating) {
            return;
        }
        if (this.activeMenu != null) {
            this.activeMenu.handleKey(key, type);
        }

        if (this.view != null) {
            this.view.handleKey(this.currentCell, key, type);
        }
    }

    public void start() {
        this.view.begin();
    }

    public void stop() {
        this.view.end();
    }

    /**
     * Header layout: byte 0 is the cell count, byte 1 the stride, then one big-endian short per
     * cell for cellIds and one skipped byte. Then come menu, link-list and pair-list counts, a
     * kind byte per entry, a short offset per entry, and the initial target byte. Example: counts
     * 4, 2, 1 give 7 entries, with link-list cells 4 and 5 and pair cell 6.
     */
    private void loadData(int resourceId, Renderer renderer) {
        this.view = renderer;
        byte[] bytes = GameSystem.readResource(resourceId);
        this.data = bytes;
        int cellCount = bytes[0] & 255;
        this.stride = bytes[1] & 255;
        int pos = 2;
        this.cellIds = new short[cellCount];

        for (int n = 0; n < cellCount; ++n) {
            this.cellIds[n] = (short) ((bytes[pos++] & 255) << 8 | bytes[pos++] & 255);
        }

        ++pos;
        this.menuCount = bytes[pos++] & 255;
        this.menuLimit = this.menuCount;
        this.edgeCount = bytes[pos++] & 255;
        this.linkLimit = this.menuLimit + this.edgeCount;
        int pairTotal = bytes[pos++] & 255;
        // Entries are laid out as menus, then link lists, then pair lists. activate and the load
        // methods pick the range by index in the same order.
        int entryCount = this.menuCount + this.edgeCount + pairTotal;
        this.cellKinds = new byte[entryCount];

        for (int n = 0; n < entryCount; ++n) {
            this.cellKinds[n] = bytes[pos++];
        }

        this.entryOffsets = new short[entryCount];

        for (int n = 0; n < entryCount; ++n) {
            this.entryOffsets[n] = (short) ((bytes[pos++] & 255) << 8 | bytes[pos++] & 255);
        }

        // The first update sees this target and calls advance, which moves from currentCell -1 to
        // it.
        this.targetCell = bytes[pos] & 255;
        this.menus = new MenuList[this.menuCount];
        this.menuLinks = new short[this.menuCount][];
        this.neighbourLists = new short[this.edgeCount][];
        this.pairLists = new short[pairTotal][];
        this.savedSelections = new byte[this.menuCount];
        // Link lists and pair lists are parsed now, in entry order. Menu slots stay null until
        // advance builds them.
        int cell = this.menuCount;
        int n = 0;
        while (n < this.edgeCount) {
            this.loadLinkList(cell);
            n++;
            cell++;
        }

        int pair = 0;
        while (pair < pairTotal) {
            this.loadPairList(cell);
            pair++;
            cell++;
        }

        this.pairCount = pairTotal;
        this.history = new short[this.menuCount + pairTotal + this.edgeCount];
        this.historyTop = 0;
        this.recordHistory = false;
    }

    // Moves from currentCell to targetCell, spreading the loading work over several frames.
    public void advance() {
        GameMidlet.skipTiming();
        while (this.targetCell != -1) {
            if (!this.animating) {
                // -1 when nothing is shown yet, so no release happens for the first transition.
                byte fromKind = this.currentCell != -1 ? this.cellKinds[this.currentCell] : (byte) -1;
                byte toKind = this.cellKinds[this.targetCell];
                if (this.currentCell != -1) {
                    if (fromKind != -1) {
                        // Switching to a kind that the view says cannot share with the current one
                        // frees every loaded menu of the old kind.
                        if (fromKind != toKind && !this.view.canShare(fromKind, toKind)) {
                            this.view.releaseKind(fromKind, toKind);
                            int n = this.cellKinds.length;

                            while (--n >= 0) {
                                if (this.cellKinds[n] == fromKind && this.isMenuIndex(n)) {
                                    if (this.menus[n] != null) {
                                    }

                                    this.releaseMenu(n);
                                }
                            }
                        }
                    } else if (this.isMenuIndex(this.currentCell)) {
                        if (this.menus[this.currentCell] != null) {
                        }

                        this.releaseMenu(this.currentCell);
                    }

                    // clearSelection runs after leaveScreen so the old cell's menu, links and pair
                    // no longer receive input.
                    this.view.leaveScreen(this.currentCell, this.targetCell);
                    this.clearSelection();
                }

                // Kind load steps are needed only when switching to a new kind that the view
                // cannot share with the old one.
                this.kindSteps = 0;
                if (toKind != -1 && toKind != fromKind) {
                    if (!this.view.canShare(toKind, fromKind)) {
                        this.kindSteps = this.view.kindLoadSteps(toKind);
                    }

                    // Two passes, counting then filling, so candidates holds exactly the unbuilt
                    // menus of the new kind.
                    int count = 0;

                    for (int n = 0; n < this.cellKinds.length; ++n) {
                        if (this.cellKinds[n] == toKind && this.isMenuIndex(n) && this.menus[n] == null) {
                            ++count;
                        }
                    }

                    this.candidates = new short[count];
                    int filled = 0;

                    for (int n = 0; n < this.cellKinds.length; ++n) {
                        if (this.cellKinds[n] == toKind && this.isMenuIndex(n) && this.menus[n] == null) {
                            this.candidates[filled++] = (short) n;
                        }
                    }
                } else {
                    // Same kind, or no kind: only the target's own menu is built, and only if it
                    // is missing.
                    int target = this.targetCell;
                    if (this.isMenuIndex(target) && this.menus[target] == null) {
                        this.candidates = new short[]{(short) target};
                    } else {
                        this.candidates = new short[0];
                    }
                }

                this.screenSteps = this.view.screenLoadSteps(this.targetCell);
                // Work is counted in steps: kindSteps kind steps, then screenSteps screen steps,
                // then one step per menu to load. The step index picks the phase in that order.
                this.stepTotal = this.kindSteps + this.screenSteps + this.candidates.length;
                this.reserve = this.view.reservePercent(this.targetCell);
                // With zero steps, nothing is set up and execution falls through to the completion
                // code below.
                if (this.stepTotal > 0) {
                    this.view.setLoading(this.targetCell, true);
                    this.stepDone = 0;
                    this.animating = true;
                    this.inPrefetch = false;
                    // Returns here; later update calls resume the loading branch because
                    // targetCell stays set.
                    GameSystem.flushEvents();
                    return;
                }
            } else {
                // Each call runs at least one step and keeps going until 50 ms pass. Example:
                // kindSteps 2, screenSteps 3 and 4 candidates run steps 0–1 as kind steps, 2–4 as
                // screen steps 0–2, and 5–8 as candidates[0] to candidates[3].
                if (this.stepDone < this.stepTotal) {
                    long startTime = System.currentTimeMillis();
                    int elapsed;
                    do {
                        if (this.inPrefetch) {
                            IntMath.loadNext();
                        } else {
                            int current = this.stepDone;
                            if (current < this.kindSteps) {
                                byte kind = this.cellKinds[this.targetCell];
                                this.view.loadKindStep(kind, current);
                            } else {
                                int screenStep = current - this.kindSteps;
                                if (screenStep < this.screenSteps) {
                                    this.view.loadScreenStep(this.targetCell, screenStep);
                                } else {
                                    this.loadMenu(this.candidates[screenStep - this.screenSteps]);
                                }
                            }
                        }

                        ++this.stepDone;
                        elapsed = (int) (System.currentTimeMillis() - startTime);
                    } while (this.stepDone < this.stepTotal && elapsed < 50);
                    return;
                }

                // After the main steps, the remaining IntMath queue becomes a second phase with
                // its own count, which progressPercent maps into the reserve share.
                if (!this.inPrefetch) {
                    this.stepTotal = IntMath.pendingCount();
                    if (this.stepTotal > 0) {
                        this.stepDone = 0;
                        this.inPrefetch = true;
                        return;
                    }
                }

                // The loading view then stays up until isFrameReady has seen at least 150 ms pass.
                if (!isFrameReady()) {
                    return;
                }

                this.view.setLoading(this.targetCell, false);
                this.animating = false;
            }

            // Commits the move. If the new cell is already on the history stack, the stack is cut
            // back to just below it. Example: history [3, 7, 9] entering 7 leaves [3] with
            // historyTop 1.
            int previousCell = this.currentCell;
            this.currentCell = this.targetCell;
            this.targetCell = -1;

            int n = this.historyTop;
            while (--n >= 0) {
                if (this.history[n] == this.currentCell) {
                    this.historyTop = n;
                    break;
                }
            }

            // activate runs before enterScreen so the view receives the new activeMenu, which is
            // null for non-menu cells.
            this.activate(this.currentCell);
            this.view.enterScreen(previousCell, this.currentCell, this.activeMenu);
            // A pair cell immediately chooses its next target, which the enclosing loop then
            // processes.
            if (this.selectionTargets != null) {
                this.applyPair(this.currentCell);
            }
        }
    }

    /**
     * flushEvents discards queued input along with the old selection state.
     */
    private void clearSelection() {
        this.activeMenu = null;
        this.pendingLinks = null;
        this.selectionTargets = null;
        GameSystem.flushEvents();
    }

    private void activate(int cell) {
        // Index ranges are [0, menuCount) for menus, then edgeCount link lists, then the pair
        // lists.
        if (cell < this.menuCount) {
            this.selectMenu(cell);
        } else if (cell < this.menuCount + this.edgeCount) {
            this.selectLinkList(cell);
        } else {
            this.selectPairList(cell);
        }
    }

    private boolean isMenuIndex(int cell) {
        return cell < this.menuCount;
    }

    /**
     * currentCell already equals cell here, because advance sets it before calling activate.
     */
    private void selectMenu(int cell) {
        this.activeMenu = this.menus[cell];
        if (this.directMode) {
            this.activeMenu.selectItem(0);
        } else {
            this.activeMenu.selectItem(this.savedSelections[this.currentCell] & 255);
        }

        // The view is called with stage 2 before the menu is reset and stage 3 after.
        this.view.prepareMenu(cell, this.activeMenu, 2);
        this.activeMenu.reset();
        this.view.prepareMenu(cell, this.activeMenu, 3);
        this.recordHistory = this.view.keepsHistory(cell);
    }

    /**
     * Parses the list again only if its slot is empty.
     */
    private void selectLinkList(int cell) {
        if (this.neighbourLists[cell - this.menuLimit] == null) {
            this.loadLinkList(cell);
        }

        this.pendingLinks = this.neighbourLists[cell - this.menuLimit];
        this.recordHistory = this.view.keepsHistory(cell);
    }

    private void selectPairList(int cell) {
        if (this.pairLists[cell - this.linkLimit] == null) {
            this.loadPairList(cell);
        }

        this.selectionTargets = this.pairLists[cell - this.linkLimit];
        this.recordHistory = false;
    }

    private void applyPair(int cell) {
        if (this.view.isLocked(cell)) {
            this.onSelect(this.selectionTargets[0]);
        } else {
            this.onSelect(this.selectionTargets[1]);
        }
    }

    /**
     * Record layout: item count, columns and rows bytes, border byte, title text id, one image
     * reference, and title alignment. Then come two soft keys (action byte, target byte) and the
     * items. Each field is read in order, so any size mismatch shifts every later read.
     */
    private void loadMenu(int cell) {
        // Menus the view does not highlight are left unbuilt, and their slot in menus stays
        // null.
        if (!this.view.shouldBuildMenu(cell)) {
            return;
        }
        byte[] bytes = this.data;
        int pos = this.entryOffsets[cell];
        byte itemCount = bytes[pos++];
        Vector links = new Vector();
        Image[][] imageOut = new Image[1][];
        Animation[] animationOut = new Animation[1];
        byte columns = bytes[pos++];
        byte rows = bytes[pos++];
        MenuList menu = new MenuList();
        this.view.prepareMenu(cell, menu, 0);
        this.view.initMenu(cell, menu, columns, itemCount, rows);
        byte border = bytes[pos++];
        this.view.attachStyle(cell, menu, border);
        int titleId = readInt(bytes, pos);
        pos += 4;
        String title = this.view.formatLabel(cell, titleId, -1);
        pos = readImages(bytes, pos, 1, imageOut, animationOut);
        Image titleImage = imageOut[0] == null ? null : imageOut[0][0];
        Animation titleAnimation = animationOut[0];
        byte titleAlign = bytes[pos++];
        // A title is attached only if there is text, an image or an animation; an animation takes
        // precedence over a plain image.
        if (title != null && title.length() != 0 || titleAnimation != null || titleImage != null) {
            if (titleAnimation != null) {
                this.view.attachTitle(cell, menu, title, titleAnimation, titleAlign);
            } else {
                this.view.attachImageTitle(cell, menu, title, titleImage, titleAlign);
            }
        }

        byte firstAction = bytes[pos++];
        int firstTarget = bytes[pos++] & 255;
        // A target of 255 means the soft key has no link; the key is still attached to the menu in
        // slot 0 or 1.
        if (firstTarget != 255) {
            links.addElement(new Integer(firstAction));
            links.addElement(new Integer(firstTarget));
        }

        this.view.attachSoftKey(cell, menu, firstAction, 0);
        byte secondAction = bytes[pos++];
        int secondTarget = bytes[pos++] & 255;
        if (secondTarget != 255) {
            links.addElement(new Integer(secondAction));
            links.addElement(new Integer(secondTarget));
        }

        this.view.attachSoftKey(cell, menu, secondAction, 1);

        for (int item = 0; item < itemCount; ++item) {
            byte type = bytes[pos++];
            // Types 0 and 1 become plain and option items, and type 4 becomes a plain item without
            // a target. Types 2 and 3 are skipped by size: 27 and 26 bytes including their image
            // references.
            switch (type) {
                case 0: {
                    int labelId = readInt(bytes, pos);
                    pos += 4;
                    String label = this.view.formatLabel(cell, labelId, item);
                    pos = readImages(bytes, pos, 3, imageOut, animationOut);
                    Image[] images = imageOut[0];
                    Animation animation = animationOut[0];
                    short target = toIndex(bytes[pos++]);
                    this.view.attachItem(cell, menu, item, type, label, animation, images, target);
                    break;
                }
                case 1: {
                    int labelId = readInt(bytes, pos);
                    pos += 4;
                    String label = this.view.formatLabel(cell, labelId, item);
                    // An option item has four item images, then its option count and text ids,
                    // then one image reference per option.
                    int optionPos = readImages(bytes, pos, 4, imageOut, animationOut);
                    Image[] images = imageOut[0];
                    Animation animation = animationOut[0];
                    byte optionCount = bytes[optionPos++];
                    String[] options = new String[optionCount];

                    for (int n = 0; n < optionCount; ++n) {
                        int optionId = readInt(bytes, optionPos);
                        optionPos += 4;
                        options[n] = this.view.formatLabel(cell, optionId, item);
                    }

                    pos = readImages(bytes, optionPos, optionCount, imageOut, animationOut);
                    Image[] optionImages = imageOut[0];
                    Animation optionAnimation = animationOut[0];
                    short target = toIndex(bytes[pos++]);
                    this.view.attachOptionItem(cell, menu, item, label, animation, images, options, optionAnimation, optionImages, target);
                    break;
                }
                case 2:
                    pos += 4;
                    pos = readImages(bytes, pos, 4, imageOut, animationOut);
                    pos += 3;
                    break;
                case 3:
                    pos += 9;
                    pos = readImages(bytes, pos, 3, imageOut, animationOut);
                    pos += 2;
                    break;
                case 4: {
                    int labelId = readInt(bytes, pos);
                    pos += 4;
                    String label = this.view.formatLabel(cell, labelId, item);
                    pos = readImages(bytes, pos, 1, imageOut, animationOut);
                    Image[] images = imageOut[0];
                    Animation animation = animationOut[0];
                    // For cell 2, a type 4 item is attached without its images.
                    if (cell == 2) {
                        this.view.attachItem(cell, menu, item, 1, label, animation, null, -1);
                        break;
                    }

                    this.view.attachItem(cell, menu, item, 1, label, animation, images, -1);
                    break;
                }
                default:
                    break;
            }
        }

        // The menu is stored only after the view's stage 1 and layout, starting on item 0.
        this.view.prepareMenu(cell, menu, 1);
        this.view.layoutMenu(cell, menu);
        menu.selectItem(0);
        this.menus[cell] = menu;
        // Soft-key links are kept as flat action/target shorts for update to match.
        if (links.size() > 0) {
            short[] pairs = new short[links.size()];

            for (int n = 0; n < links.size(); ++n) {
                pairs[n] = (short) ((Integer) links.elementAt(n)).intValue();
            }

            this.menuLinks[cell] = pairs;
        }
    }

    // Reads count image references; an animation if any of them is of type 2 or 3, otherwise plain images.
    private static int readImages(byte[] bytes, int pos, int count, Image[][] imageOut, Animation[] animationOut) {
        imageOut[0] = null;
        animationOut[0] = null;
        int[] ids = new int[count];
        byte[] types = new byte[count];
        boolean animated = false;
        boolean present = false;

        for (int n = 0; n < count; ++n) {
            ids[n] = readInt(bytes, pos);
            pos += 4;
            present |= ids[n] != -1;
            types[n] = bytes[pos++];
            animated |= types[n] == 2 || types[n] == 3;
        }

        if (present) {
            if (animated) {
                animationOut[0] = new Animation(IntMath.loadFrameTable(ids), true);
            } else {
                imageOut[0] = new Image[count];

                for (int n = 0; n < count; ++n) {
                    Image image = null;
                    if (types[n] == 0) {
                        image = GameSystem.loadImage(ids[n]);
                    } else if (types[n] == 1) {
                        image = IntMath.loadScaledImage(ids[n], 0, 1024);
                    }

                    imageOut[0][n] = image;
                }
            }
        }

        return pos;
    }

    /**
     * Record: a count byte, then that many cell bytes converted by toIndex.
     */
    private void loadLinkList(int cell) {
        byte[] bytes = this.data;
        // Link list n starts at entry index menuCount + n. menuLimit equals menuCount, so
        // this is the cell index itself.
        int pos = this.entryOffsets[this.menuCount + (cell - this.menuLimit)];
        int count = bytes[pos++] & 255;
        short[] list = new short[count];

        for (int n = 0; n < count; ++n) {
            list[n] = toIndex(bytes[pos++]);
        }

        this.neighbourLists[cell - this.menuLimit] = list;
    }

    // Reads an unsigned byte, mapping 255 to -1.
    private static short toIndex(byte value) {
        short result = (short) (value & 255);
        return result == 255 ? (short) -1 : result;
    }

    /**
     * Big-endian signed 32-bit read. Bytes 00 00 01 02 give 258. FF FF FF FF give -1, since the
     * first byte is shifted unmasked.
     */
    public static int readInt(byte[] bytes, int pos) {
        return bytes[pos++] << 24 | (bytes[pos++] & 255) << 16 | (bytes[pos++] & 255) << 8 | bytes[pos++] & 255;
    }

    /**
     * Record: two cell bytes, each converted by toIndex, so 255 becomes -1.
     */
    private void loadPairList(int cell) {
        byte[] bytes = this.data;
        int pos = this.entryOffsets[this.menuCount + this.edgeCount + (cell - this.linkLimit)];
        short[] pair = new short[2];
        pair[0] = toIndex(bytes[pos++]);
        pair[1] = toIndex(bytes[pos]);
        this.pairLists[cell - this.linkLimit] = pair;
    }

    // -2 follows the first pending link, -3 goes back in the history, other values index cellIds.
    public void onSelect(int index) {
        // previous is the cell on top of the history stack, or -1 if it is empty.
        short previous = -1;
        if (this.historyTop > 0) {
            previous = this.history[this.historyTop - 1];
        }

        // -1 is ignored, and negative values other than -2 and -3 also fall through with no
        // effect.
        if (index != -1) {
            if (index == -2) {
                if (this.pendingLinks != null && this.pendingLinks.length > 0) {
                    this.onSelect(this.pendingLinks[0]);
                }
            } else if (index == -3) {
                this.directMode = false;
                // Going back with an empty history sets targetCell to -1 and leaves historyTop at 0.
                this.targetCell = previous;
                if (this.historyTop > 0) {
                    --this.historyTop;
                }
            } else if (index >= 0) {
                // A cellIds entry of -1 moves nowhere, but the view's doAction below still runs.
                short target = this.cellIds[index];
                if (target != -1) {
                    this.directMode = true;
                    this.targetCell = target;
                    if (this.isMenuIndex(this.currentCell)) {
                        this.savedSelections[this.currentCell] = (byte) this.activeMenu.getSelectedIndex();
                    }

                    // Selecting the cell on top of the history counts as going back: the stack is
                    // popped instead of pushed, and the saved selection will be restored. Example:
                    // history [3, 7] selecting 7 leaves historyTop 1.
                    if (previous == target) {
                        this.directMode = false;
                        --this.historyTop;
                    } else if (this.recordHistory) {
                        this.history[this.historyTop++] = (short) this.currentCell;
                    }
                }

                // Called for every non-negative index, while currentCell still names the cell
                // being left.
                this.view.doAction(this.currentCell, index);
            }
        }
    }

    private void backOut(int index) {
        // Only a selection whose command type is 2 goes back.
        if (GameSystem.getCommandType(index) == 2) {
            this.onSelect(-3);
        }
    }

    /**
     * Disposes the menu and clears its slot so a later transition rebuilds it.
     */
    private void releaseMenu(int cell) {
        if (this.menus[cell] != null) {
            this.menus[cell].dispose();
            this.menus[cell] = null;
        }
    }

    /**
     * Returns -1 when no transition runs, and 100 during the final wait. Example with reserve 20:
     * 5 of 10 main steps give 5*80/10 = 40, and 2 of 4 prefetch steps give 80 + 2*20/4 = 90.
     * Finishing the main phase with an empty queue gives 100.
     */
    public int progressPercent() {
        int percent = -1;
        if (this.animating) {
            if (this.frameLocked) return 100;
            int loadShare = 100 - this.reserve;
            if (this.inPrefetch) {
                percent = loadShare + this.stepDone * this.reserve / this.stepTotal;
            } else {
                percent = this.stepDone * loadShare / this.stepTotal;
                if (this.stepDone == this.stepTotal && IntMath.pendingCount() == 0) percent = 100;
            }
        }

        return percent;
    }

    // Returns true once at least 150 ms have passed since the first call of a wait.
    private final boolean isFrameReady() {
        if (!this.frameLocked) {
            this.frameLocked = true;
            this.lastFrameTime = System.currentTimeMillis();
        }

        if ((int) (System.currentTimeMillis() - this.lastFrameTime) < 150) {
            return false;
        } else {
            this.frameLocked = false;
            return true;
        }
    }
}
