import javax.microedition.lcdui.Graphics;

/**
 * Screen that slides in a sprite and shows text in a box beside it.
 */
public class GameScreen
{
    /** Slide timer duration in ms */
    private static final int TIMER = 350;

    // States
    private static final int STATE_INTRO_SPRITE = 0;
    private static final int STATE_BOX_CLOSED = 1;
    private static final int STATE_INTRO_WAIT = 2;
    private static final int STATE_SLIDE_OUT = 3;
    private static final int STATE_MENU = 4;
    private static final int STATE_BOX_OPENING = 5;
    private static final int STATE_BOX_CLOSING = 6;

    // Screen layout
    private static int state;
    private static int stateTimer;
    private static int boxTimer;
    private static Animation[] sprites;
    private static Animation currentSprite;
    private static boolean spriteChanged;
    private static boolean autoAdvance;
    private static int spriteIndex;
    private static BitmapFont textRenderer;
    private static MenuList dialog;
    private static String text;
    private static String[] lines;
    private static int spriteX;
    private static int spriteY;
    private static int slideDistance;  // Height of sprite + margin
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;

    /**
     * Initializes the screen resources.
     */
    public static final void init(BitmapFont font)
    {
        textRenderer = font;
        AssetManager assets = AssetManager.getInstance();

        sprites = new Animation[5];
        for (int i = 0; i < sprites.length; i++)
        {
            // Loads one animation per level name for indices 0..4; setSprite indices must stay in
            // this range.
            sprites[i] = assets.getResource(LevelNames.getSpriteId(i));
        }
    }

    /**
     * Resets the screen and prepares animations.
     */
    public static final void reset()
    {
        spriteIndex = -1;
        stateTimer = 0;
        boxTimer = 0;
        spriteChanged = false;
        autoAdvance = false;
        setState(STATE_INTRO_SPRITE);
    }

    /**
     * Restarts the display of the current page after its text changed.
     */
    public static final void rewind()
    {
        // INTRO_SPRITE, INTRO_WAIT, SLIDE_OUT and BOX_CLOSING need nothing here because layout
        // runs again before the box next opens.
        switch (state)
        {
            case STATE_BOX_CLOSED:
                // Restart the wait before the text box opens
                stateTimer = 0;
                break;

            case STATE_MENU:
            case STATE_BOX_OPENING:
                // Close the text box first
                setState(STATE_BOX_CLOSING);
                break;
        }
    }

    /**
     * Closes the page so the sprite slides out.
     */
    public static final void close()
    {
        spriteChanged = false;
        autoAdvance = true;

        switch (state)
        {
            case STATE_BOX_CLOSED:
            case STATE_INTRO_WAIT:
                setState(STATE_SLIDE_OUT);
                break;

            case STATE_MENU:
            case STATE_BOX_OPENING:
                setState(STATE_BOX_CLOSING);
                break;
        }
    }

    /**
     * Sets the current screen state.
     */
    private static final void setState(int newState)
    {
        switch (newState)
        {
            case STATE_INTRO_SPRITE:
                stateTimer = 0;
                autoAdvance = false;
                break;

            case STATE_BOX_CLOSED:
                stateTimer = 0;
                break;

            case STATE_SLIDE_OUT:
                // stateTimer is reset to TIMER only when leaving BOX_CLOSING or BOX_CLOSED;
                // entering from INTRO_WAIT keeps the partly elapsed timer, so the render offset
                // continues from the current position instead of jumping.
                if (state == STATE_BOX_CLOSING || state == STATE_BOX_CLOSED)
                {
                    // Time the slide-out of the page.
                    stateTimer = TIMER;
                }
                break;
        }

        state = newState;
    }

    /**
     * Updates the screen.
     */
    public static final void tick(int delta)
    {
        switch (state)
        {
            case STATE_INTRO_SPRITE:
                // Nothing advances until setSprite supplies an index different from the last one,
                // since spriteIndex starts at -1 after reset.
                if (spriteChanged)
                {
                    spriteChanged = false;
                    // spriteIndex must be within 0..4 here, the size of the sprites array filled
                    // by init.
                    currentSprite = sprites[spriteIndex];
                    layout();
                    setState(STATE_INTRO_WAIT);
                }
                break;

            case STATE_BOX_CLOSED:
                stateTimer += delta;
                // BOX_CLOSED waits 1100 ms before reopening the box, giving the rewound page a
                // pause; layout runs again because the text may have changed.
                if (stateTimer >= 1100)
                {
                    layout();
                    setState(STATE_BOX_OPENING);
                }
                break;

            case STATE_INTRO_WAIT:
                stateTimer += delta;
                if (stateTimer >= TIMER)
                {
                    layout();
                    setState(STATE_BOX_OPENING);
                }
                break;

            case STATE_SLIDE_OUT:
                stateTimer -= delta;
                if (stateTimer <= 0)
                {
                    setState(STATE_INTRO_SPRITE);
                }
                break;

            case STATE_MENU:
                if (dialog != null)
                {
                    dialog.update(delta);
                }
                break;

            case STATE_BOX_OPENING:
                boxTimer += delta;
                if (boxTimer >= TIMER)
                {
                    // Clamping keeps the box at full size and gives BOX_CLOSING a full TIMER ms to
                    // shrink it back to zero.
                    boxTimer = TIMER;
                    setState(STATE_MENU);
                }
                break;

            case STATE_BOX_CLOSING:
                boxTimer -= delta;
                if (boxTimer <= 0)
                {
                    // Clamping stops a large delta leaving boxTimer negative, which would make
                    // the next BOX_OPENING start below zero.
                    boxTimer = 0;

                    // close() sets autoAdvance so a closing box leads to the sprite sliding out;
                    // otherwise the sprite stays and the box reopens after the BOX_CLOSED wait.
                    if (autoAdvance)
                    {
                        setState(STATE_SLIDE_OUT);
                    }
                    else
                    {
                        setState(STATE_BOX_CLOSED);
                    }
                }
                break;
        }
    }

    /**
     * Renders the screen.
     */
    public static final void render(Graphics graphics)
    {
        switch (state)
        {
            case STATE_BOX_CLOSED:
                currentSprite.drawAt(graphics, spriteX, spriteY);
                break;

            case STATE_INTRO_WAIT:
            case STATE_SLIDE_OUT:
                {
                    int t = (TIMER - stateTimer) << 10;
                    t /= TIMER;

                    // The fixed-point ratio t runs 0..1024 as stateTimer falls from TIMER to 0, so
                    // the sprite is drawn slideDistance above spriteY at the start of INTRO_WAIT
                    // and slides down to spriteY; during SLIDE_OUT stateTimer counts down, giving
                    // the reverse motion only if it starts at TIMER.
                    currentSprite.drawAt(graphics, spriteX, spriteY - ((t * slideDistance) >> 10));
                }
                break;

            case STATE_MENU:
                {
                    currentSprite.drawAt(graphics, spriteX, spriteY);

                    NinePatchFrame.paintNineSlice(graphics,
                        131171,
                        boxX, boxY, boxWidth, boxHeight);

                    if (dialog != null)
                    {
                        dialog.paint(graphics);
                    }
                    else
                    {
                        // Draw the text
                        int lineY = boxY;

                        int middle = boxX + (boxWidth >> 1);

                        for (int i = 0; i < lines.length; i++)
                        {
                            textRenderer.drawString(graphics, lines[i],
                                middle, lineY,
                                Graphics.HCENTER | Graphics.TOP);
                            lineY += textRenderer.getHeight();
                        }
                    }
                }
                break;

            case STATE_BOX_OPENING:
            case STATE_BOX_CLOSING:
                {
                    currentSprite.drawAt(graphics, spriteX, spriteY);

                    // Calculate the growing box size
                    int t = boxTimer << 10;
                    // t is boxTimer scaled to 0..1024 over TIMER ms; with boxTimer 175 and
                    // TIMER 350, t is 512 and the box is drawn at half width and height.
                    t /= TIMER;

                    NinePatchFrame.paintNineSlice(graphics,
                        131146,
                        boxX, boxY, (boxWidth * t) >> 10, (boxHeight * t) >> 10);
                }
                break;
        }
    }

    /**
     * Handles a key event.
     */
    public static final void handleKey(int key, int type)
    {
        if (dialog != null)
        {
            dialog.handleKey(key, type);
        }
    }

    /**
     * Sets the sprite to display.
     */
    public static final void setSprite(int index)
    {
        if (spriteIndex != index)
        {
            spriteChanged = true;
            spriteIndex = index;
        }
    }

    /**
     * Sets the text to display.
     * If the text is the same then this does nothing.
     */
    public static final void setText(String newText)
    {
        // newText must not be null; an equal text skips the rewind so the box is not closed and
        // reopened.
        if (!newText.equals(text))
        {
            text = newText;
            rewind();
        }
    }

    /**
     * Sets up the screen with the layout.
     */
    private static final void layout()
    {
        int screenWidth = GameSystem.getScreenWidth();
        int screenHeight = GameSystem.getScreenHeight();

        int centerX = screenWidth >> 1;

        // Set up the menu layout
        int minDim = IntMath.min(screenWidth, screenHeight);
        // The border is 1/32 of the smaller screen side, e.g. 10 px on a 320 x 240 screen.
        int border = minDim >> 5;

        // Total width used by the sprite and the text box
        int contentWidth = IntMath.min(screenWidth, (minDim << 1));
        int halfContentWidth = contentWidth >> 1;
        int contentHeight = screenHeight - GameSystem.getBottomBarHeight() - border - border;

        int spriteWidth = currentSprite.getWidth();
        int spriteHeight = currentSprite.getHeight();

        // Calculate packed screen position
        spriteX = centerX - halfContentWidth + border;
        spriteY = border;

        slideDistance = spriteHeight + border;

        boxX = spriteX + spriteWidth + border;
        boxY = spriteY;

        boxWidth = contentWidth - spriteWidth;
        // Three borders are taken off: left of the sprite, between sprite and box, and right of
        // the box.
        boxWidth -= border + border + border;

        // Layout the text
        lines = MenuList.wrapText(text, textRenderer, boxWidth);
        boxHeight = lines.length * textRenderer.getHeight();

        // Can the text actually fit in the screen
        if (boxHeight > contentHeight)
        {
            // Can't fit it so we show a scrolling page
            boxHeight = contentHeight;

            dialog = new MenuList();

            dialog.setPadding(0);

            dialog.init(1, 1, 1);

            dialog.addItem(0, 1, text, null, 0);
            dialog.setSoftKey(15, 0);

            dialog.setStyle(2);

            dialog.setLocation(boxX, boxY, boxWidth, boxHeight);
        }
        else
        {
            // Can actually show the list fully
            dialog = null;
        }
    }
}
