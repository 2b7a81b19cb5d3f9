/*
 * Lays out, paints and drives a scrollable menu in two modes. Mode 0 is a vertical list of
 * equal-height selectable rows, such as commands, option fields and animated components; mode 1 is
 * word-wrapped text that scrolls smoothly. Callers fill items after init and may call measureWidth
 * or measureHeight, which only measure. They then call layout or setLocation, which fill
 * itemLayout, fix the selection and place the scroll arrows. Each frame, handleKey stores at most
 * one pending result; update advances scrolling and animations and returns that result once; paint
 * draws the title, background, items and arrows inside saved clip regions. Fonts and arrow
 * animations are static and shared by every instance, so they must be set before a menu is laid
 * out, updated or painted.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuList implements Widget
{
   /**
    * Milliseconds a held scroll takes to move one text line (itemFontHeight + padding) in mode 1.
    */
   private final static int SCROLL_DELAY = 300;

   /**
    * Values of scrollerDirection; update also uses them to pick each arrow's frame in mode 1.
    */
   private final static int SCROLL_NONE = 0;
   private final static int SCROLL_DOWN = 1;
   private final static int SCROLL_UP = 2;

   /**
    * Horizontal gap on each side of icons and text; most widths add it twice (ICON_PADDING << 1).
    */
   private static final int ICON_PADDING = 5;

   /**
    * Arrow animations shared by every menu; setScrollers must supply them before update, reset or
    * paint, which use them without null checks.
    */
   private static Animation upScroller;
   private static Animation downScroller;
   /**
    * Tallest frame of each arrow plus 2 pixels; layoutItems takes this much off the item area when
    * arrows are shown.
    */
   private static int upScrollerHeight;
   private static int downScrollerHeight;

   /**
    * SCROLL_NONE, SCROLL_UP or SCROLL_DOWN; set by handleKey in mode 1 and cleared on key release
    * or by update.
    */
   private int scrollerDirection;
   /**
    * Vertical offset in pixels of the first visible content; painting subtracts it from each
    * item's y, and update keeps it within 0 to totalContentHeight - m_height.
    */
   private int scrollPos;
   private int lastScrollPos;
   /**
    * Milliseconds of held scrolling not yet turned into whole pixels, carried between update
    * calls.
    */
   private int scrollAccumulator;
   /**
    * Height of all items laid out, from the top of item 0 to the bottom of the last item.
    */
   private int totalContentHeight;

   /**
    * Arrow centres relative to the menu origin, set only when layoutItems reserves room for
    * arrows.
    */
   private int scrollerX;
   private int upScrollerY;
   private int downScrollerY;

   /**
    * Tap-or-hold state of a scroll: 0 on key press, 1 after update has moved at least once, 2 if
    * the key was released before that.
    */
   private int scrollPhase;

   // Working state for updateScroll()
   private int scrollTextX;
   /**
    * Working registers for updateScroll: callers copy their own timer, offset and direction in,
    * then copy the results back, so title and item scrolling can share one routine.
    */
   private int scrollTextDir;
   private int scrollTextTimer;

   /**
    * Extra space added below each wrapped text line in mode 1, so one line step is itemFontHeight
    * + padding.
    */
   private int padding;

   /**
    * Fonts set by setDefaultFonts; init copies them into the instance fonts through applyFonts.
    */
   private static BitmapFont defaultTitleFont;
   private static BitmapFont defaultItemFont;
   protected static BitmapFont defaultOptionFont;

   /**
    * Instance fonts with cached heights; applyFonts updates each font and its height together.
    */
   private BitmapFont titleFont;
   private int titleFontHeight;
   private BitmapFont itemFont;
   private int itemFontHeight;
   private BitmapFont optionFont;
   private int optionFontHeight;
   /**
    * Fonts read by splitLines: wrapFont when useWrapFont is true, systemFont otherwise; splitLines
    * sets the one it used back to null, so a caller must set it before each call.
    */
   private static Font systemFont;
   private static BitmapFont wrapFont;

   /**
    * Last value passed to setStyle; init sets it to 2.
    */
   private int style;

   // Style-specific fields

   private boolean raised;
   /**
    * When true, 10 pixels of frame are kept on every side: layoutWithin takes 20 off each size,
    * paintAt moves the origin by 10, and the measure methods add 20 back.
    */
   private boolean wide;
   /**
    * When true, the title bar spans the client width at adjustX/adjustY and the body starts below
    * it; otherwise the title sits at the menu origin.
    */
   private boolean inlineTitle;
   private boolean titleGradient;
   private int upperBackgroundColor;
   private int lowerBackgroundColor;
   private int titleBackgroundColor1;
   private int titleBackgroundColor2;
   private int borderColor;
   /**
    * When true and not just measuring, layoutItems shows arrows even if items fit, as long as at
    * least three rows or lines would remain.
    */
   private boolean scroll;
   private int titleSpacing;
   /**
    * Horizontal inset of the content on each side and vertical inset above and below the items;
    * setStyle gives 1 for wide styles and 9 or 11 otherwise.
    */
   private int cornerPadding;
   private int edgePadding;

   /**
    * Client area origin and size; the inline title uses them, and layoutItems uses them with
    * bottomInset to keep items above the bottom of the usable screen.
    */
   private int adjustX;
   private int adjustY;
   private int clientWidth;
   private int clientHeight;
   private int bottomInset;

   // Input fields

   private int menuMode;
   /**
    * Screen position given to setLocation; paint draws there and layoutItems uses m_y to find the
    * menu bottom.
    */
   private int m_x;
   private int m_y;
   /**
    * Size after the wide-frame inset, which is the area the menu body is painted into.
    */
   private int outerWidth;
   private int outerHeight;
   /**
    * Capacity given to init; all per-item arrays are sized to it and indices must stay below it.
    */
   private int m_menuItemCount;
   /**
    * Set by handleKey when a result is stored; while set, further keys are ignored until update
    * returns returnData and clears it.
    */
   private boolean resultPending;
   /**
    * Pending result: [0] is 1 for an item chosen or option changed, 0 for back or other; [1] is
    * the item's action for 1, otherwise the key. The same array is returned on every call.
    */
   private final int[] returnData = new int[2];
   private int paintX;
   private int paintY;
   /**
    * Key values for accept [0] and back [1]; -1 means none, which is what init sets.
    */
   private final int[] softKeys = new int[2];
   private boolean m_hasTitle;
   /**
    * Bit 0 centres the title; init seeds it from the flags and setTitle replaces it.
    */
   private int m_titlePosition;
   /**
    * Scroll offset, direction and timer of the title text, kept between updates and swapped into
    * the shared scroll registers.
    */
   private int m_titleTextX;
   private int m_titleTextDir;
   private int m_titleTextTimer;
   private String title;
   /**
    * Title lines drawn and measured; layoutTitle builds it from title and then clears title after
    * a real layout.
    */
   private String[] displayTitle;
   private Image iconImage;
   private Animation iconAnim;
   /**
    * Horizontal offset of the title block within its bar, nonzero only when centred.
    */
   private int m_titleX;
   /**
    * Title bar height: the taller of the title font and the icon, plus 10; 0 without a title.
    */
   private int titleHeight;
   /**
    * Title text box width including its 10 pixels of padding, capped so icon and text fit the bar.
    */
   private int m_titleTextWidth;
   /**
    * Width of the title icon or animation plus 10, or 0 if there is none.
    */
   private int m_titleComponentWidth;
   /**
    * Top-left of the item area relative to the menu origin; itemLayout positions are relative to
    * this point.
    */
   private int contentX;
   private int contentY;
   /**
    * Width and visible height of the item area; m_height is what scrolling and the visibility
    * tests compare against.
    */
   private int m_width;
   private int m_height;
   /**
    * Flags from init: bit 0 centres items and text lines horizontally, bit 1 centres the items
    * vertically when they are shorter than the area.
    */
   private int m_fieldFlags;
   /**
    * Type per item, -1 for empty; isSelectable decides which types can hold the selection.
    */
   private int[] itemType;
   /**
    * Four ints per item: x, y, width and height, at indices i*4 to i*4+3, with y measured from the
    * top of the content before scrolling.
    */
   private int[] itemLayout;
   /**
    * Number of wrapped lines beside each item's icon, used only in mode 1.
    */
   private int[] iconLineCount;
   /**
    * Text box width including padding, and reserved icon width, per item; paintItem splits the row
    * with them.
    */
   private int[] itemTextWidth;
   private int[] itemIconWidth;
   private Image[][] itemIcon;
   private Animation[] itemAnim;
   private String[] itemLabel;
   /**
    * Label after wrapping; in mode 0 it is a single line. Painting and later layouts use it once
    * itemLabel has been cleared.
    */
   private String[][] wrappedLabel;
   private int[] itemAlignment;
   /**
    * Selected item index, or -1 when nothing is selectable.
    */
   private int m_currentItemId;
   /**
    * Per-item state: 1 blocks input on the item, and any value other than 0 shows icon frame 2.
    */
   private int[] itemState;
   private int[] itemAction;
   /**
    * Mode 0 only: whole rows that fit in m_height, and the fixed height of every row.
    */
   private int visibleRows;
   private int rowHeight;
   /**
    * Scroll offset, direction and timer of the selected item's text; selectItem resets them when
    * the selection changes.
    */
   private int itemTextX;
   private int itemTextDir;
   private int itemTextTimer;

   // Option items show, on their right side, an icon or animation for the
   // current selection followed by that selection's label.
   private int[] optionLabelWidth;
   /**
    * Width reserved for the option icon, and current index into the item's options.
    */
   private int[] optionIconWidth;
   private int[] optionSelection;
   /**
    * Number of options: the largest of the label count, image count and animation frame count. Key
    * cycling wraps modulo this, so a cycled item needs at least one option.
    */
   private int[] optionCount;
   private String[][] optionLabel;
   private Image[][] optionIcons;
   private Animation[] optionAnims;

   /**
    * Every other field keeps its Java default until init runs, and init must run before items are
    * added.
    */
   public MenuList()
   {
      this.padding = 5;
   }

   public void setPadding( int padding )
   {
      this.padding = padding;
   }

   /**
    * Stored statically so every later init picks them up; they must be set before layout, because
    * layout measures with them.
    */
   public static void setDefaultFonts( BitmapFont titleFont, BitmapFont itemFont, BitmapFont optionFont )
   {
      defaultTitleFont = titleFont;
      defaultItemFont = itemFont;
      defaultOptionFont = optionFont;
   }

   /**
    * Visits every frame once to find the tallest, leaving each animation on its last frame until
    * reset or update changes it.
    */
   public static void setScrollers( Animation up, Animation down )
   {
      upScroller = up;
      downScroller = down;

      upScrollerHeight = 0;
      // For example, frames 8 and 12 pixels high give upScrollerHeight 14.
      for( int i = 0; i < up.getFrameCount(); ++i )
      {
         up.setFrame(i, -1, true);
         upScrollerHeight = IntMath.max( upScrollerHeight, up.getHeight() + 2 );
      }

      downScrollerHeight = 0;
      for( int i = 0; i < down.getFrameCount(); ++i )
      {
         down.setFrame(i, -1, true);
         downScrollerHeight = IntMath.max( downScrollerHeight, down.getHeight() + 2 );
      }
   }

   // Set the layout and number of items in the menu.
   public void init( int menuMode, int count, int flags )
   {
      this.menuMode = menuMode;
      m_currentItemId = -1;
      scrollPos = 0;
      scrollerDirection = SCROLL_NONE;
      m_fieldFlags = flags;
      scrollAccumulator = 0;
      // The title position starts as the flags, so bit 0 of the flags centres the title until
      // setTitle replaces it.
      m_titlePosition = flags;

      // Every slot starts at -1, so isSelectable rejects it and addItem sees no old item to
      // remove.
      itemType = new int[count];
      for( int idx = 0; idx < count; ++idx )
      {
         itemType[idx] = -1;
      }

      itemLabel = new String[count];
      wrappedLabel = new String[count][];
      itemAction = new int[count];
      itemState = new int[count];
      itemIcon = new Image[count][];
      itemAnim = new Animation[count];
      m_menuItemCount = count;

      m_titleTextDir = 1;
      m_hasTitle = false;
      itemTextDir = 1;
      softKeys[0] = -1;
      softKeys[1] = -1;

      // Null arguments are skipped by applyFonts, so only defaults already set take effect.
      applyFonts( defaultTitleFont, defaultItemFont, defaultOptionFont );
      setStyle( 2 );

      // Screen metrics are read once here; later changes are not seen until the next init.
      clientWidth = GameSystem.getScreenWidth();
      clientHeight = GameSystem.getViewHeight();
      bottomInset = GameSystem.getBottomInset();
   }

   // Map one of the two soft keys (0 = accept, 1 = back) to a key.
   public void setSoftKey( int key, int index )
   {
      softKeys[index] = key;
   }

   /**
    * Style 1 is raised with a flat background; 3 and 5 add gradients; 4 and 5 are wide. Style 2
    * leaves the background and gradient colours as they were, and any other number changes only
    * the paddings and the stored style.
    */
   public void setStyle( int style )
   {
      switch( style )
      {
         case 1:
            raised = true;
            upperBackgroundColor = 0x00FFFFFF;
            lowerBackgroundColor = 0x00FFFFFF;
            inlineTitle = false;
            titleGradient = false;
            titleSpacing = 0;
            borderColor = 0x0090C0D6;
            wide = false;
            scroll = true;
            break;

         case 2:
            raised = false;
            inlineTitle = true;
            titleSpacing = 0;
            borderColor = 0x00FEFEFE;
            wide = false;
            scroll = true;
            break;

         case 3:
            raised = true;
            upperBackgroundColor = 0x00CCFFCC;
            lowerBackgroundColor = 0x0099FF99;
            inlineTitle = false;
            titleGradient = true;
            titleBackgroundColor1 = 0x00CCCCFF;
            titleBackgroundColor2 = 0x009999FF;
            titleSpacing = 0;
            borderColor = 0x00FFFF00;
            wide = false;
            scroll = true;
            break;

         case 4:
            raised = false;
            inlineTitle = true;
            titleGradient = false;
            titleSpacing = 0;
            wide = true;
            scroll = false;
            break;

         case 5:
            raised = true;
            upperBackgroundColor = 0x00CCFFCC;
            lowerBackgroundColor = 0x0099FF99;
            inlineTitle = false;
            titleGradient = true;
            titleSpacing = 0;
            borderColor = 0x00FFFF00;
            wide = true;
            scroll = false;
            break;

         default:
            break;
      }

      // Wide styles keep a 1-pixel inset; the others keep 9 at the sides and 11 above and below
      // the items.
      if( wide )
      {
         cornerPadding = 1;
         edgePadding = 1;
      }
      else
      {
         cornerPadding = 9;
         edgePadding = 11;
      }

      this.style = style;
   }

   public int getStyle()
   {
      return style;
   }

   // Add a label (either a string or an image) to this menu.
   public void setTitle( String text, Image image, int position )
   {
      // A title exists if there is text or an image; setTitleComponent may also set it for an
      // animation.
      m_hasTitle = ( text != null || image != null );
      title = text;
      iconImage = image;
      m_titlePosition = position;
   }

   public void setTitleComponent( String text, Animation iconAnim, int position )
   {
      setTitle( text, null, position );

      // Sets the text first through setTitle, which clears any image, then adds the animation,
      // which is drawn instead of an image.
      m_hasTitle |= ( iconAnim != null );
      this.iconAnim = iconAnim;
   }

   // Add an item to this menu, replacing any item already at that index.
   public void addItem( int itemNumber, int type, String label, Image[] images, int action )
   {
      // Replacing an item goes through removeItem so its animations are released and the selection
      // moves off it when needed.
      if( itemType[itemNumber] != -1 )
      {
         removeItem( itemNumber );
      }

      itemType[itemNumber] = type;
      itemAction[itemNumber] = action;
      itemIcon[itemNumber] = images;
      itemLabel[itemNumber] = label;
   }

   /**
    * Goes through addItem, which may release an old animation in this slot, then stores the new
    * one.
    */
   public void setItemComponent( int idx, int type, String label, Animation anim, int action )
   {
      addItem( idx, type, label, null, action );
      itemAnim[idx] = anim;
   }

   // Add an option field to this item with the given options.
   public void setItemOptions( int index, String label, Image[] image, String[] options, Image[] optionImage, int action )
   {
      // Type 5 marks an option field; addItem stores the label, images and action first.
      addItem( index, 5, label, image, action );

      // Option arrays are created on first use at the count given to init. Indices must stay
      // below that count.
      if( optionSelection == null )
      {
         optionSelection = new int[m_menuItemCount];
         optionCount = new int[m_menuItemCount];
      }

      optionSelection[index] = 0;
      // The count starts from the label count and is raised below to the image count, so either
      // list can be the longer.
      optionCount[index] = ( options != null ) ? options.length : 0;

      if( optionLabel == null )
      {
         optionLabel = new String[m_menuItemCount][];
      }

      optionLabel[index] = options;
      // For example, 2 labels and 4 images give optionCount 4, and paintOptionItem then draws no
      // label for selections 2 and 3.
      optionCount[index] = IntMath.max( optionCount[index], ( optionImage != null ) ? optionImage.length : 0 );

      if( optionIcons == null )
      {
         optionIcons = new Image[m_menuItemCount][];
      }

      optionIcons[index] = optionImage;

      if( optionAnims == null )
      {
         optionAnims = new Animation[m_menuItemCount];
      }
   }

   /**
    * Passes null images so only the animation's frames act as option icons; the count also covers
    * the frame count.
    */
   public void setItemComponentOptions( int idx, String label, Animation anim, String[] options, Animation optionAnim, int action )
   {
      setItemOptions( idx, label, null, options, null, action );
      // For example, 3 labels and an animation of 5 frames give 5 options.
      optionCount[idx] = IntMath.max( optionCount[idx], ( optionAnim != null ) ? optionAnim.getFrameCount() : 0 );
      itemAnim[idx] = anim;
      optionAnims[idx] = optionAnim;
   }

   // Remove the item with the given index.
   public void removeItem( int i )
   {
      // Moves the selection before the slot is emptied, while the item still counts as selectable.
      if( itemType[i] != -1 && m_currentItemId == i )
      {
         m_currentItemId = nextSelectable( i );

         // If the next item wrapped round to an earlier index, the nearest earlier item is used
         // instead. For example, removing selected item 4 of 5 wraps next to 0, so previous gives
         // 3.
         if( m_currentItemId < i )
         {
            m_currentItemId = previousSelectable( i );
         }
      }

      if( itemIcon != null )
      {
         itemIcon[i] = null;
      }
      if( optionIcons != null )
      {
         optionIcons[i] = null;
      }

      // Animations are released as well as dropped; images are only dropped.
      if( itemAnim != null && itemAnim[i] != null )
      {
         itemAnim[i].release();
         itemAnim[i] = null;
      }

      if( optionAnims != null && optionAnims[i] != null )
      {
         optionAnims[i].release();
         optionAnims[i] = null;
      }

      itemLabel[i] = null;
      wrappedLabel[i] = null;
      itemType[i] = -1;

      if( optionLabel != null )
      {
         optionLabel[i] = null;
      }
   }

   // Specify non-default fonts to use for the menu's text.
   public void applyFonts( BitmapFont titleFont, BitmapFont itemFont, BitmapFont optionFont )
   {
      // A null argument keeps that font, so one font can be changed alone.
      if( titleFont != null )
      {
         this.titleFont = titleFont;
         titleFontHeight = titleFont.getHeight();
      }
      if( itemFont != null )
      {
         this.itemFont = itemFont;
         itemFontHeight = itemFont.getHeight();
      }
      if( optionFont != null )
      {
         this.optionFont = optionFont;
         optionFontHeight = optionFont.getHeight();
      }
   }

   // Calculate the width that this menu should have.
   public int measureWidth( int maxWidth )
   {
      // Lays out with unlimited height in measure mode, so the title and labels are kept for the
      // real layout.
      layoutWithin( maxWidth, Integer.MAX_VALUE, true );

      int width = 0;

      // If the title doesn't go on the inline title-bar, then measure it
      if( !inlineTitle )
      {
         // The title text and icon must fit unless the title sits on the inline bar.
         width = IntMath.max( width, m_titleTextWidth + m_titleComponentWidth );
      }

      // Find the widest item
      int maxItemWidth = 0;
      // Each item's width is at itemLayout[i*4+2].
      for( int i = 0; i < m_menuItemCount; ++i )
      {
         maxItemWidth = IntMath.max( maxItemWidth, itemLayout[i * 4 + 2] );
      }

      // outerWidth minus m_width is twice cornerPadding, so this is the widest item plus its side
      // insets. For example, an item 150 wide with padding 9 needs 168.
      width = IntMath.max( width, outerWidth - ( m_width - maxItemWidth ) );

      // outerWidth already had 20 taken off for wide styles, so the frame is added back here.
      if( wide )
      {
         width += 20;
      }

      return width;
   }

   // Calculate the height that this menu should have.
   public int measureHeight( int width, int maxHeight )
   {
      // Lays out at the given width and height in measure mode, so the wrapped line count matches
      // that width.
      layoutWithin( width, maxHeight, true );

      // The menu needs no more than its content, but no more than the height available either.
      int height = IntMath.min( m_height, totalContentHeight );

      // Cut off the menu at an integer multiple of the size of the items
      if( menuMode == 1 )
      {
         // For example, line step 15 and height 100 give 90, so no line is cut off.
         int visibleHeightMultiple = itemFontHeight + padding;
         // Integer division drops the partial line.
         height = height / visibleHeightMultiple * visibleHeightMultiple;
      }
      else if( menuMode == 0 )
      {
         // Vertical buttons menus always show an integer multiple number of rows.
         height = ( height / rowHeight ) * rowHeight;
      }

      // Adds back the title and insets around the item area. For example, outerHeight 200 with
      // m_height 160 and height 90 gives 130.
      int result = outerHeight - ( m_height - height );

      // Leave room for the frame of wide menus
      if( wide )
      {
         result += 20;
      }

      return result;
   }

   public void layout( int width, int height )
   {
      layoutWithin( width, height, false );
   }

   /**
    * Shared by measuring and real layout. measureOnly keeps the title and label strings and leaves
    * the selection and scrolling as they were.
    */
   private void layoutWithin( int width, int height, boolean measureOnly )
   {
      // Wide menus draw a frame around their content
      if( wide )
      {
         // The frame of a wide style takes 10 pixels on each side.
         width -= 20;
         height -= 20;
      }

      outerWidth = width;
      outerHeight = height;

      // Set up padding for the x-coordinates
      contentX = cornerPadding;
      // Shifted left by one, so both side insets come off: width 240 and cornerPadding 9 give 222.
      m_width = width - ( cornerPadding << 1 );

      // Find out the sizes of the title and the items
      layoutTitle( measureOnly );
      // The title must be laid out first: layoutItems starts the items below titleHeight.
      layoutItems( measureOnly );

      // If this computation is only being run to find out the sizes
      // of the objects, don't change anything
      if( measureOnly )
      {
         // The title and labels stay unconsumed, and the selection and scrolling stay untouched.
         return;
      }

      // Needs rowHeight, which layoutItems has just set.
      if( menuMode == 0 )
      {
         visibleRows = m_height / rowHeight;
      }

      // With no earlier selection the search starts from item 0.
      if( m_currentItemId == -1 )
      {
         m_currentItemId = 0;
      }

      // Normalizes the selection: steps back to a selectable item, then forward once, so an
      // already-selectable index stays the same and a header moves on to the next selectable item.
      m_currentItemId = previousSelectable( m_currentItemId );
      if( m_currentItemId != -1 )
      {
         m_currentItemId = nextSelectable( m_currentItemId );
      }

      // The scroll restarts at the top; selectItem below scrolls back to the selection.
      scrollPos = 0;
      lastScrollPos = 0;

      // Scroll to the selected element if it's not visible
      if( m_currentItemId != -1 )
      {
         selectItem( m_currentItemId );
      }

      // Reset until setLocation or paintAt store a real position.
      paintX = Integer.MAX_VALUE;
      paintY = Integer.MAX_VALUE;
   }

   /**
    * Lays out with the old m_x and m_y, then stores the new position.
    */
   public void setLocation( int x, int y, int width, int height )
   {
      layout( width, height );
      m_x = x;
      m_y = y;
      paintX = x;
      paintY = y;
   }

   // Reset the menu - called after this menu has been resumed.
   public void reset()
   {
      resetInput();
      scrollerDirection = SCROLL_NONE;
      m_titleTextTimer = 0;
      upScroller.setFrame( 0, -1, true );
      downScroller.setFrame( 0, -1, true );
   }

   // Advance scrolling and animations; returns the pending result, if any.
   public int[] update( int delta )
   {
      // Held scrolling runs only in mode 1, and only when the content is taller than the area.
      if( scrollerDirection != SCROLL_NONE && totalContentHeight > m_height )
      {
         scrollAccumulator += delta;
         // Converts elapsed time into pixels at one line per SCROLL_DELAY. With a line step of 15
         // and delta 50, offsetY is 50*15/300 = 2 and the accumulator keeps 50 - 40 = 10 ms.
         final int offsetY = scrollAccumulator * ( itemFontHeight + padding ) / SCROLL_DELAY;
         scrollAccumulator -= offsetY * SCROLL_DELAY / ( itemFontHeight + padding );

         if( scrollerDirection == SCROLL_UP )
         {
            scrollPos -= offsetY;
         }
         else if( scrollerDirection == SCROLL_DOWN )
         {
            scrollPos += offsetY;
         }

         // A key released before the first step (phase 2) still gets this one step and then stops;
         // otherwise phase 1 lets the release stop it at once.
         if( scrollPhase == 2 )
         {
            scrollerDirection = SCROLL_NONE;
         }
         else
         {
            scrollPhase = 1;
         }

         scrollPos = IntMath.max( scrollPos, 0 );
         // The bottom limit is the content height less the visible height; the earlier check keeps
         // this above 0.
         scrollPos = IntMath.min( scrollPos, totalContentHeight - m_height );
      }

      if( m_hasTitle )
      {
         updateTitleScroll( delta );
      }

      // Every item is visited so their animations advance, but only the selected item's text
      // scrolls.
      for( int i = 0; i < m_menuItemCount; ++i )
      {
         updateItemScroll( i, delta );
      }

      upScroller.advance( delta );
      downScroller.advance( delta );

      // In mode 1 each arrow shows frame 2 while scrolling in its direction and frame 0 otherwise.
      if( menuMode == 1 )
      {
         int frame = ( scrollerDirection == SCROLL_UP ) ? 2 : 0;

         if( frame != upScroller.getFrameIndex() )
         {
            upScroller.setFrame( frame, -1, true );
         }

         frame = ( scrollerDirection == SCROLL_DOWN ) ? 2 : 0;

         if( frame != downScroller.getFrameIndex() )
         {
            downScroller.setFrame( frame, -1, true );
         }
      }
      else
      {
         // In mode 0, handleKey flashes frame 1; when that animation finishes, the arrow goes back
         // to frame 0.
         if( upScroller.isFinished() )
         {
            upScroller.setFrame( 0, -1, true );
         }

         if( downScroller.isFinished() )
         {
            downScroller.setFrame( 0, -1, true );
         }
      }

      // The result is handed out once; the next keys are accepted after this.
      if( resultPending )
      {
         resultPending = false;
         return returnData;
      }

      return null;
   }

   /**
    * Draws in this order: title gradient, body gradient, wide frame, title bar, items, then
    * arrows. The clip is saved at entry and restored before returning.
    */
   public void paintAt( Graphics g, int originX, int originY )
   {
      if( wide )
      {
         // Moves inside the 10-pixel frame that layoutWithin set aside.
         originX += 10;
         originY += 10;
      }

      // The outer clip is saved so the arrows can be drawn outside the item clip and the caller's
      // clip restored.
      final int oldClipX = g.getClipX();
      final int oldClipY = g.getClipY();
      final int oldClipWidth = g.getClipWidth();
      final int oldClipHeight = g.getClipHeight();

      int titleX = 0;
      int titleY = 0;
      int titleWidth = 0;
      int titleBarHeight = 0;

      int x = originX;
      int y = originY;
      int width = outerWidth;
      int height = outerHeight;

      if( m_hasTitle )
      {
         // An inline title is placed at the client origin across the whole client width; otherwise
         // it uses the menu's own origin and width.
         if( inlineTitle )
         {
            titleX = adjustX;
            titleY = adjustY;
            titleWidth = clientWidth;
         }
         else
         {
            titleX = originX;
            titleY = originY;
            titleWidth = outerWidth;
         }
         titleBarHeight = titleHeight;
      }

      if( m_hasTitle && inlineTitle )
      {
         // Paint the title region
         if( titleGradient )
         {
            // Clipped to the bar so the gradient cannot spill into the body.
            g.setClip( titleX, titleY, titleWidth, titleBarHeight );
            paintTitleGradient( g, titleX, titleY, titleWidth, titleBarHeight );
         }

         // The menu body starts below the title bar
         y += titleBarHeight;
         height -= titleBarHeight;
      }

      if( raised )
      {
         g.setClip( x, y, width, height );
         paintGradient( g, x, y, width, height );
      }

      // When the title is not inline but has a gradient, the frame is stretched up to enclose the
      // title as well.
      if( wide )
      {
         if( !inlineTitle && titleGradient )
         {
            y -= titleBarHeight;
            height += titleBarHeight;
         }

         NinePatchFrame.paintNineSlice( g, 131209, x, y, width, height );
      }

      // Items are clipped to start below the title bar, which is drawn at titleX + m_titleX so a
      // centred title lines up.
      int itemsTop = originY;
      if( m_hasTitle )
      {
         final int barX = titleX + m_titleX;

         g.setClip( barX, titleY, titleWidth, titleHeight );
         paintTitleBar( g, barX, titleY, titleBarHeight );

         itemsTop += titleHeight;
      }

      // The clip height is outerHeight less the title height.
      g.setClip( originX, itemsTop, outerWidth, outerHeight - titleHeight );

      // Center the items vertically when they don't fill the menu
      if( ( m_fieldFlags & 2 ) != 0 && totalContentHeight < m_height )
      {
         // Shifts by half the spare height: for example, an area 100 high with 60 of content moves
         // down 20.
         originY += ( m_height - totalContentHeight ) >> 1;
      }

      // Mode 0 skips partly visible rows, so no row is drawn cut off at the top or bottom.
      if( menuMode == 0 )
      {
         for( int i = 0; i < m_menuItemCount; ++i )
         {
            int xOffset = originX + contentX + itemLayout[i * 4 + 0];
            int yOffset = itemLayout[i * 4 + 1] - scrollPos;

            final int itemWidth = itemLayout[i * 4 + 2];
            final int itemHeight = itemLayout[i * 4 + 3];

            // Only draw items that are completely visible
            if( yOffset >= 0 && yOffset + itemHeight <= m_height )
            {
               // Converts the content-relative y into screen space after the visibility test.
               yOffset = yOffset + ( originY + contentY );

               g.setClip( originX + contentX, originY + contentY, m_width, m_height );
               paintItem( g, i, xOffset, yOffset, itemWidth, itemHeight, originX );
            }
         }
      }
      else if( menuMode == 1 )
      {
         // Mode 1 draws partly visible items too; the clip cuts them at the area edges and
         // paintItemText skips lines outside it.
         for( int i = 0; i < m_menuItemCount; ++i )
         {
            int itemX = contentX + itemLayout[i * 4 + 0];
            int itemY = contentY + itemLayout[i * 4 + 1] - scrollPos;
            final int itemWidth = itemLayout[i * 4 + 2];
            final int itemHeight = itemLayout[i * 4 + 3];

            // Draw items that are at least partly visible
            if( itemY + itemHeight >= contentY && itemY < contentY + m_height )
            {
               g.setClip( originX + contentX, originY + contentY, m_width, m_height );
               paintItem( g, i, originX + itemX, originY + itemY, itemWidth, itemHeight, originX );
            }
         }
      }

      // An arrow shows when there is content beyond that edge, or while its frame 1 flash is
      // playing.
      boolean showUp = scrollPos > 0;
      boolean showDown = scrollPos + m_height < totalContentHeight;
      // Frame 1 is the flash set on a key press in mode 0.
      showUp |= ( upScroller.getFrameIndex() == 1 );
      showDown |= ( downScroller.getFrameIndex() == 1 );

      if( showUp )
      {
         final int drawX = originX + scrollerX;
         final int drawY = originY + upScrollerY;

         int sX = drawX - ( upScroller.getWidth() >> 1 );
         final int sY = drawY - ( upScroller.getHeight() >> 1 );

         // The outer clip is restored so the arrow can be drawn above or below the item area.
         g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
         upScroller.drawAt( g, sX + upScroller.getOriginX(), sY + upScroller.getOriginY() );
      }

      if( showDown )
      {
         final int drawX = originX + scrollerX;
         final int drawY = originY + downScrollerY;

         int dX = drawX - ( downScroller.getWidth() >> 1 );
         final int dY = drawY - ( downScroller.getHeight() >> 1 );

         g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
         downScroller.drawAt( g, dX + downScroller.getOriginX(), dY + downScroller.getOriginY() );
      }

      // Restore all of the old clip area information
      g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );

      paintX = originX;
      paintY = originY;
   }

   /**
    * Draws at the position stored by setLocation.
    */
   public void paint( Graphics g )
   {
      paintAt( g, m_x, m_y );
   }

   /**
    * Turns key events into at most one pending result. Type 0 handles navigation and activation,
    * type 1 ends a held scroll, and type 3 checks the soft keys. Nothing is handled while an
    * earlier result waits for update.
    */
   public void handleKey( int key, int type )
   {
      int result = -1;

      if( !resultPending )
      {
         switch( type )
         {
            case 0:
            {
               // The key is mapped to a key code; codes 52 and 54 step options, 53 activates, and
               // 50 and 56 move up and down.
               int keyCode = GameSystem.getKeyCode( key );

               // Keys 4 and 6 cycle through the options of the selected item
               if( menuMode == 0 && m_currentItemId != -1 && ( itemType[m_currentItemId] == 4 || itemType[m_currentItemId] == 5 || itemType[m_currentItemId] == 8 ) && itemState[m_currentItemId] != 1 )
               {
                  // Kept so a change can be told apart from a press that wraps back to the same
                  // value.
                  int oldSelection = optionSelection[m_currentItemId];
                  if( keyCode == 52 )
                  {
                     --optionSelection[m_currentItemId];
                  }
                  else if( keyCode == 54 )
                  {
                     ++optionSelection[m_currentItemId];
                  }

                  // Wraps in both directions: with 3 options, stepping back from 0 gives (-1 + 3)
                  // % 3 = 2. An optionCount of 0 makes this modulo throw.
                  optionSelection[m_currentItemId] = ( optionSelection[m_currentItemId] + optionCount[m_currentItemId] ) % optionCount[m_currentItemId];
                  if( optionSelection[m_currentItemId] != oldSelection )
                  {
                     result = 1;
                  }
               }

               // In mode 0 this activates the selection. In mode 1 it ends the menu as if the
               // accept soft key had been pressed.
               if( keyCode == 53 )
               {
                  if( menuMode == 0 )
                  {
                     if( m_currentItemId != -1 && itemState[m_currentItemId] != 1 )
                     {
                        // A command button was pressed
                        if( itemType[m_currentItemId] == 0 )
                        {
                           result = 1;
                        }
                        // If this is an option field, move to the next option
                        // wrapping around at the end of the list.
                        else if( itemType[m_currentItemId] == 5 || itemType[m_currentItemId] == 4 )
                        {
                           optionSelection[m_currentItemId] = ( optionSelection[m_currentItemId] + 1 ) % optionCount[m_currentItemId];
                           result = 1;
                        }
                     }
                  }
                  else
                  {
                     // The caller receives the accept soft key's value as the key.
                     result = 0;
                     key = softKeys[0];
                  }
               }
               else if( keyCode == 50 )
               {
                  if( menuMode == 0 )
                  {
                     int previous = previousSelectable( m_currentItemId );

                     if( previous != -1 )
                     {
                        selectItem( previous );

                        // If we can still scroll toward the top of this menu,
                        // flash the arrow.
                        if( scrollPos > 0 )
                        {
                           // The arrow flashes only while more content remains above; update
                           // restores frame 0 when the flash finishes.
                           upScroller.setFrame( 1, 1, true );
                        }

                        // Clears key states so the same press is not handled again.
                        resetInput();
                     }
                  }
                  else if( menuMode == 1 )
                  {
                     // Phase 0 marks a new press; update moves the content from the next frame on.
                     scrollerDirection = SCROLL_UP;
                     scrollPhase = 0;
                  }
               }
               else if( keyCode == 56 )
               {
                  if( menuMode == 0 )
                  {
                     int next = nextSelectable( m_currentItemId );

                     if( next != -1 )
                     {
                        selectItem( next );

                        if( scrollPos + m_height < totalContentHeight )
                        {
                           downScroller.setFrame( 1, 1, true );
                        }

                        resetInput();
                     }
                  }
                  else if( menuMode == 1 )
                  {
                     scrollerDirection = SCROLL_DOWN;
                     scrollPhase = 0;
                  }
               }
               break;
            }
            case 1:
            {
               // If update has already moved, the scroll stops now; otherwise phase 2 lets update
               // move once and then stop.
               if( scrollPhase == 1 )
               {
                  scrollerDirection = SCROLL_NONE;
               }
               else
               {
                  scrollPhase = 2;
               }
               break;
            }
            // Mode 0 compares the raw key with the soft keys; any such event in other modes gives
            // result 0 carrying the key.
            case 3:
            {
               if( menuMode == 0 )
               {
                  // The back soft key was pressed
                  if( key == softKeys[1] )
                  {
                     result = 0;
                  }

                  // The accept soft key was pressed
                  if( m_currentItemId != -1 && itemState[m_currentItemId] != 1 && key == softKeys[0] )
                  {
                     // For option fields the accept key also moves to the next option before the
                     // result is reported.
                     if( itemType[m_currentItemId] == 4 || itemType[m_currentItemId] == 5 )
                     {
                        optionSelection[m_currentItemId] = ( optionSelection[m_currentItemId] + 1 ) % optionCount[m_currentItemId];
                     }
                     result = 1;
                  }
               }
               else
               {
                  result = 0;
               }
               break;
            }
            default:
               break;
         }
      }

      // Store the result so that update() can hand it out
      if( result != -1 )
      {
         // handleKey only stores the result; update returns it on the next frame.
         resultPending = true;
         returnData[0] = result;

         // For a selected item, pass its action; otherwise pass the key.
         if( result == 1 )
         {
            // Result 1 needs a valid selection; both code paths that set it check m_currentItemId
            // first.
            returnData[1] = itemAction[m_currentItemId];
         }
         else
         {
            returnData[1] = key;
         }
      }
   }

   // Select the first selectable item starting at the given index and scroll it into view.
   public void selectItem( int index )
   {
      // Searching from index - 1 accepts index itself if it is selectable, or else the next
      // selectable item, wrapping at the end.
      m_currentItemId = nextSelectable( index - 1 );
      if( m_currentItemId == -1 )
      {
         return;
      }

      itemTextTimer = 0;
      itemTextX = 0;
      itemTextDir = 0;

      if( totalContentHeight > m_height )
      {
         // Keeps the selected row near the middle while moving the window as little as possible.
         // With rowHeight 20, visibleRows 5, content 200, scrollPos 0 and the item at y 160:
         // itemRow is 8, the row becomes max(0, 6) = 6, min(6, 6) = 6, then min(6, 10 - 5) = 5, so
         // scrollPos is 100.
         final int firstRow = scrollPos / rowHeight;
         final int rowCount = totalContentHeight / rowHeight;
         final int itemRow = itemLayout[index * 4 + 1] / rowHeight;
         // For an odd row count the two limits agree, so the row is centred; for an even count the
         // first visible row can stay put within a one-row range.
         int row = IntMath.max( firstRow, itemRow - ( visibleRows >> 1 ) );
         row = IntMath.min( row, itemRow - ( visibleRows - 1 >> 1 ) );
         row = IntMath.max( row, 0 );
         row = IntMath.min( row, rowCount - visibleRows );
         // Row-based, so scrollPos stays a whole number of rows in mode 0.
         scrollPos = row * rowHeight;
      }
      else
      {
         scrollPos = 0;
      }
      itemTextDir = 0;
      itemTextX = 0;
   }

   public int getSelectedIndex()
   {
      return m_currentItemId;
   }

   public void setItemState( int index, int state )
   {
      itemState[index] = state;
   }

   public void setItemSelection( int index, int selection )
   {
      optionSelection[index] = selection;
   }

   public int getItemSelection( int index )
   {
      return optionSelection[index];
   }

   /**
    * Fills bands heightIncrement pixels tall with colours blended per channel from startColor at
    * the top to endColor at the bottom row; equal colours are one flat fill.
    */
   public static void fillGradient( Graphics g, int x, int y, int width, int height, int startColor, int endColor, int heightIncrement )
   {
      if( startColor != endColor )
      {
         final int redM = 0x00FF0000;
         final int greenM = 0x0000FF00;
         final int blueM = 0x000000FF;

         final int startRed = ( startColor & redM ) >> 16;
         final int startGreen = ( startColor & greenM ) >> 8;
         final int startBlue = ( startColor & blueM );

         final int redDiff = ( ( endColor & redM ) >> 16 ) - startRed;
         final int greenDiff = ( ( endColor & greenM ) >> 8 ) - startGreen;
         final int blueDiff = ( endColor & blueM ) - startBlue;

         // The last band is cut to what remains of the height.
         for( int i = 0; i < height; i += heightIncrement )
         {
            if( i + heightIncrement > height )
            {
               heightIncrement = height - i;
            }

            // The blend reaches endColor exactly at row height - 1. For example, red from 0 to 90
            // over 10 rows gives 4 * 90 / 9 = 40 for the band at row 4.
            final int red = startRed + ( ( i * redDiff ) / ( height - 1 ) );
            final int green = startGreen + ( ( i * greenDiff ) / ( height - 1 ) );
            final int blue = startBlue + ( ( i * blueDiff ) / ( height - 1 ) );

            g.setColor( red, green, blue );
            g.fillRect( x, y + i, width, heightIncrement );
         }
      }
      else
      {
         g.setColor( startColor );
         g.fillRect( x, y, width, height );
      }
   }

   /**
    * Wraps with wrapFont set just for this call; splitLines clears it again.
    */
   public static String[] wrapText( String text, BitmapFont font, int width )
   {
      wrapFont = font;
      return splitLines( text, width, 0, 0, true );
   }

   /**
    * Computes the title height, text box width and centring offset from the icon or animation and
    * the text.
    */
   private void layoutTitle( boolean measureOnly )
   {
      if( m_hasTitle )
      {
         int componentWidth = 0;
         int componentHeight = 0;

         if( iconImage != null )
         {
            // Each icon gets 5 pixels on either side; an animation, if present, replaces the
            // image's size.
            componentWidth = iconImage.getWidth() + 10;
            componentHeight = iconImage.getHeight();
         }

         if( iconAnim != null )
         {
            componentWidth = iconAnim.getWidth() + 10;
            componentHeight = iconAnim.getHeight();
         }

         m_titleComponentWidth = componentWidth;
         // For example, a 16-pixel font and a 24-pixel icon give a bar 34 high.
         titleHeight = IntMath.max( titleFontHeight, componentHeight ) + 10;

         int usedWidth = componentWidth;

         // Line the title up with the screen if it is inlined, else with the menu
         int barWidth = inlineTitle ? clientWidth : outerWidth;

         // Only a fresh title string rebuilds displayTitle; once title has been cleared, the
         // earlier lines are reused.
         if( title != null )
         {
            displayTitle = new String[] { title };
         }

         // Find the width of the title
         int titleTextWidth = 0;
         boolean hasText = false;

         if( displayTitle != null )
         {
            for( int i = 0; i < displayTitle.length; ++i )
            {
               titleTextWidth = IntMath.max( titleTextWidth, titleFont.stringWidth( displayTitle[i] ) );
            }

            hasText = true;

            // A real layout consumes the string, so later layouts measure displayTitle as it
            // stands.
            if( !measureOnly )
            {
               title = null;
            }
         }

         if( hasText )
         {
            // The text takes its natural width but no more than the bar leaves after the icon,
            // then gains 10 of padding.
            m_titleTextWidth = IntMath.min( titleTextWidth, barWidth - usedWidth - 10 ) + 10;
            usedWidth += m_titleTextWidth;
         }
         else
         {
            m_titleTextWidth = 0;
         }

         // Center the title if requested
         m_titleX = 0;
         // For example, a 240-pixel bar, a 30-pixel icon and a 110-pixel text box use 140, which
         // leaves m_titleX = 50.
         if( ( m_titlePosition & 0x1 ) != 0 )
         {
            // Centring needs bit 0 of the position passed to setTitle. init also seeds it from
            // the flags.
            m_titleX = barWidth - usedWidth >> 1;
         }
      }
      else
      {
         titleHeight = 0;
      }
   }

   private void layoutItems( boolean measureOnly )
   {
      int top;
      // Items start below the title, with the edge inset added only under an inline bar.
      if( m_hasTitle )
      {
         top = titleHeight;
         if( inlineTitle )
         {
            top += edgePadding;
         }
      }
      else
      {
         top = edgePadding;
      }

      contentY = top;

      // Bottom of the usable screen area, allowing for the status bar.
      int screenBottom = adjustY + clientHeight - bottomInset;
      // The menu's bottom edge comes from its stored y plus its outer height.
      int menuBottom = m_y + outerHeight;

      // Height with no arrows: limited by the menu bottom less its inset and by the usable screen
      // bottom.
      int fullHeight = IntMath.min( menuBottom - contentY - edgePadding, screenBottom - contentY );

      // Height left for the items when scroll arrows are drawn
      int scrollingHeight = IntMath.min( menuBottom - edgePadding - downScrollerHeight, screenBottom ) - contentY - upScrollerHeight;

      // Height with arrows: both arrow heights come off.
      int maxIconWidth = 0;
      int maxItemHeight = 0;
      boolean hasOption = false;

      // Mode 0 finds the widest icon and tallest row over all items, so every row gets the same
      // icon column and height.
      if( menuMode == 0 )
      {
         for( int i = 0; i < m_menuItemCount; ++i )
         {
            int textLeftPadding = ICON_PADDING;

            final Image[] itemImage = itemIcon[i];
            if( itemImage != null )
            {
               for( int ii = 0; ii < itemImage.length; ++ii )
               {
                  if( itemImage[ii] != null )
                  {
                     // The widest icon plus 10 sets the column width; the tallest icon plus 10
                     // sets the row height.
                     maxIconWidth = IntMath.max( maxIconWidth, itemImage[ii].getWidth() + ( textLeftPadding << 1 ) );
                     maxItemHeight = IntMath.max( maxItemHeight, itemImage[ii].getHeight() + 10 );
                  }
               }
            }

            final Animation anim = itemAnim[i];
            if( anim != null )
            {
               // Visits each frame because frames can differ in size; this leaves the animation on
               // its last frame, and painting sets the frame it needs.
               for( int ii = 0; ii < anim.getFrameCount(); ++ii )
               {
                  anim.setFrame( ii, -1, true );
                  maxIconWidth = IntMath.max( maxIconWidth, anim.getWidth() + ( textLeftPadding << 1 ) );
                  maxItemHeight = IntMath.max( maxItemHeight, anim.getHeight() + 10 );
               }
            }

            // Option width arrays are created only when some item is an option field.
            hasOption |= ( itemType[i] == 4 ) || ( itemType[i] == 5 );

            if( itemType[i] == 5 )
            {
               final Image[] optionImage = optionIcons[i];
               if( optionImage != null )
               {
                  for( int ii = 0; ii < optionImage.length; ++ii )
                  {
                     if( optionImage[ii] != null )
                     {
                        maxItemHeight = IntMath.max( maxItemHeight, optionImage[ii].getHeight() + 10 );
                     }
                  }
               }

               final Animation optionAnim = optionAnims[i];
               if( optionAnim != null )
               {
                  for( int ii = 0; ii < optionAnim.getFrameCount(); ++ii )
                  {
                     optionAnim.setFrame( ii, -1, true );
                     maxItemHeight = IntMath.max( maxItemHeight, optionAnim.getHeight() + 10 );
                  }
               }
            }
         }
      }

      // Recreated on every layout, so itemLayout always matches m_menuItemCount.
      itemLayout = new int[m_menuItemCount * 4];
      itemIconWidth = new int[m_menuItemCount];
      itemTextWidth = new int[m_menuItemCount];

      if( menuMode == 1 )
      {
         iconLineCount = new int[m_menuItemCount];
      }

      if( hasOption )
      {
         optionIconWidth = new int[m_menuItemCount];
         optionLabelWidth = new int[m_menuItemCount];
      }

      if( menuMode == 0 )
      {
         // All rows of a vertical menu have the same height
         rowHeight = IntMath.max( maxItemHeight, optionFontHeight + 10 );
      }

      // Fills itemLayout widths and heights; y positions are assigned by the loop below.
      layoutItemsMeasure( maxIconWidth, maxItemHeight, measureOnly );

      // Center the items horizontally if the menu asks for it
      for( int i = 0; i < m_menuItemCount; ++i )
      {
         int centerText = 0;
         // When bit 0 of the flags is set, each item is centred in the area: a 150-pixel item in a
         // 222-pixel area gets x 36.
         if( ( centerText != 0 && ( itemAlignment[i] & 0x1 ) != 0 ) || ( centerText == 0 && ( m_fieldFlags & 0x1 ) != 0 ) )
         {
            itemLayout[i * 4 + 0] = m_width - itemLayout[i * 4 + 2] >> 1;
         }
      }

      // The layout is repeated with room for the scroll arrows if the items don't fit.
      boolean withScrollers = false;
      // The first pass lays out without arrows. If the content overflows, or arrows are wanted
      // anyway, a second pass runs with arrows and then ends the loop.
      do
      {
         if( withScrollers )
         {
            contentY = top + upScrollerHeight;
            m_height = scrollingHeight;

            // Arrows are centred across the menu and set just above and just below the item area.
            scrollerX = outerWidth >> 1;
            upScrollerY = contentY - upScrollerHeight + ( upScrollerHeight >> 1 );
            downScrollerY = contentY + m_height + ( downScrollerHeight >> 1 );
         }
         else
         {
            // Also resets the area height in the second pass when mode 1 trimmed it in the first.
            m_height = fullHeight;
         }

         if( menuMode == 1 )
         {
            // Mode 1 keeps 5 pixels above and below the text.
            contentY += 5;
            m_height -= 10;

            if( !measureOnly )
            {
               int lineHeight = itemFontHeight + padding;

               // Show only whole lines and center them in the available space
               contentY += m_height % lineHeight >> 1;
               // With a line step of 15 and 100 pixels, 10 spare pixels shift the top down 5 and
               // 90 remain.
               m_height = ( m_height / lineHeight ) * lineHeight;
            }
         }

         int newY = 0;

         for( int i = 0; i < m_menuItemCount; ++i )
         {
            // Items stack with no gaps; each y is the sum of the earlier heights.
            itemLayout[i * 4 + 1] = newY;
            newY += itemLayout[i * 4 + 3];

            // Horizontal menus start each item on a new line
            if( menuMode == 1 && newY != 0 )
            {
               // Rounds up to the next line boundary: with a step of 15, a running height of 31
               // becomes 45.
               newY = ( ( newY - 1 ) / ( itemFontHeight + padding ) + 1 ) * ( itemFontHeight + padding );
            }
         }

         if( m_menuItemCount > 0 )
         {
            // Equals the bottom of the last item, including items of zero height.
            totalContentHeight = itemLayout[( m_menuItemCount - 1 ) * 4 + 1] + itemLayout[( m_menuItemCount - 1 ) * 4 + 3];
         }

         // After a pass with arrows the loop ends, whatever the result.
         if( withScrollers )
         {
            withScrollers = false;
         }
         else if( totalContentHeight > m_height )
         {
            withScrollers = true;
         }
         else if( !measureOnly && scroll )
         {
            // Arrows are added only if at least three rows or lines would still fit beside them.
            if( menuMode == 0 && scrollingHeight / rowHeight >= 3 )
            {
               withScrollers = true;
            }
            else if( menuMode == 1 && scrollingHeight / ( itemFontHeight + padding ) >= 3 )
            {
               withScrollers = true;
            }
         }
      }
      while( withScrollers );
   }

   /**
    * Works out each item's icon width, text width, wrapped lines, width and height into itemLayout
    * and the width arrays.
    */
   private void layoutItemsMeasure( int maxIconWidth, int maxIconHeight, boolean measureOnly )
   {
      for( int i = 0; i < m_menuItemCount; ++i )
      {
         final int textLeftPadding = ICON_PADDING;

         int iconWidth = 0;
         int iconHeight = 0;

         // In mode 1 each item uses the first image or the animation's current size.
         if( menuMode != 0 )
         {
            if( itemIcon[i] != null )
            {
               iconWidth = itemIcon[i][0].getWidth() + ( textLeftPadding << 1 );
               iconHeight = itemIcon[i][0].getHeight();
            }

            if( itemAnim[i] != null )
            {
               iconWidth = itemAnim[i].getWidth() + ( textLeftPadding << 1 );
               iconHeight = itemAnim[i].getHeight();
            }
         }
         else
         {
            // In a vertical menu every item reserves the widest icon and the tallest row.
            iconWidth = maxIconWidth;
            // maxIconHeight here is the tallest row found by layoutItems.
            iconHeight = maxIconHeight;
         }

         itemIconWidth[i] = iconWidth;

         int itemWidth = 0;
         int itemHeight = iconHeight;

         // Option fields reserve room on the right for the widest option icon and option label.
         if( itemType[i] == 5 )
         {
            int optionIcon = 0;

            final Image[] optionImage = optionIcons[i];
            if( optionImage != null )
            {
               for( int ii = 0; ii < optionImage.length; ++ii )
               {
                  if( optionImage[ii] != null )
                  {
                     optionIcon = IntMath.max( optionIcon, optionImage[ii].getWidth() + ( textLeftPadding << 1 ) );
                  }
               }
            }

            final Animation optionAnim = optionAnims[i];
            if( optionAnim != null )
            {
               for( int ii = 0; ii < optionAnim.getFrameCount(); ++ii )
               {
                  optionAnim.setFrame( ii, -1, true );
                  optionIcon = IntMath.max( optionIcon, optionAnim.getWidth() + ( textLeftPadding << 1 ) );
               }
            }

            optionIconWidth[i] = optionIcon;

            // Width of the widest option label
            int optionTextWidth = 0;
            // Labels are measured in the option font, plus 5 pixels on each side.
            if( optionLabel[i] != null )
            {
               for( int ii = 0; ii < optionLabel[i].length; ++ii )
               {
                  final String s = optionLabel[i][ii];
                  if( s != null )
                  {
                     optionTextWidth = IntMath.max( optionTextWidth, optionFont.stringWidth( s ) );
                  }
               }

               optionTextWidth += ( textLeftPadding << 1 );
            }

            optionLabelWidth[i] = optionTextWidth;
            // The option block comes first in itemWidth so the label's wrap width leaves room for
            // it.
            itemWidth += optionIcon + optionTextWidth;
         }

         // In horizontal menus the icon sits beside the first lines of the label
         int inlineIconWidth = 0;
         int inlineIconLines = 0;

         // The icon takes as many text lines as its height covers: with a 15-pixel step, a
         // 20-pixel icon covers (19 / 15) + 1 = 2 lines.
         if( menuMode == 1 )
         {
            if( itemIcon[i] != null )
            {
               inlineIconWidth = itemIcon[i][0].getWidth() + ( textLeftPadding << 1 );
               inlineIconLines = ( itemIcon[i][0].getHeight() - 1 ) / ( itemFontHeight + padding ) + 1;
            }

            if( itemAnim[i] != null )
            {
               inlineIconWidth = itemAnim[i].getWidth() + ( textLeftPadding << 1 );
               inlineIconLines = ( itemAnim[i].getHeight() - 1 ) / ( itemFontHeight + padding ) + 1;
            }

            iconLineCount[i] = inlineIconLines;
         }

         if( menuMode == 0 )
         {
            itemWidth += iconWidth;
         }

         // When the label was consumed by an earlier layout, the stored lines are reused as they
         // are.
         String[] itemLines = wrappedLabel[i];
         final String itemString = itemLabel[i];

         if( itemString != null )
         {
            // Mode 1 wraps to the width left after padding and the option block; mode 0 keeps the
            // label on one line.
            if( menuMode != 0 )
            {
               final int spacePerLine = m_width - ( textLeftPadding << 1 ) - itemWidth;

               // Only mode 1 reaches here, so the item font is the one used.
               wrapFont = ( menuMode == 0 ) ? optionFont : itemFont;
               itemLines = splitLines( itemString, spacePerLine, inlineIconWidth, inlineIconLines, true );
            }
            else
            {
               itemLines = new String[] { itemString };
            }
         }

         if( itemLines != null )
         {
            int maxTextWidth = 0;

            for( int ii = 0; ii < itemLines.length; ++ii )
            {
               final String line = itemLines[ii];
               int width;
               if( menuMode != 0 )
               {
                  width = itemFont.stringWidth( line );
               }
               else
               {
                  width = optionFont.stringWidth( line );
               }

               // Lines beside the icon count its width too.
               if( ii < inlineIconLines )
               {
                  width += inlineIconWidth;
               }
               maxTextWidth = IntMath.max( maxTextWidth, width );
            }

            // Text is capped at the width the row leaves, then gains 10 of padding; wider mode 0
            // text scrolls when selected.
            int textWidth = IntMath.min( maxTextWidth, m_width - itemWidth - ( textLeftPadding << 1 ) );

            // Add padding to the item's text
            itemTextWidth[i] = textWidth + ( textLeftPadding << 1 );
            itemWidth += itemTextWidth[i];

            int textHeight;
            if( menuMode != 0 )
            {
               // In mode 1 each line adds a font height and the padding.
               textHeight = itemFontHeight * itemLines.length + padding * itemLines.length;
            }
            else
            {
               textHeight = optionFontHeight + 10;
            }

            itemHeight = IntMath.max( itemHeight, textHeight );

            // A real layout consumes the label, so wrapping happens once at the real width.
            if( !measureOnly )
            {
               itemLabel[i] = null;
            }

            wrappedLabel[i] = itemLines;
         }
         else if( itemIcon[i] == null && itemAnim[i] == null )
         {
            // Items with no label and no icon take no height, and paint never shows them.
            itemHeight = 0;
         }

         if( menuMode == 1 && itemLines == null )
         {
            itemWidth += iconWidth;
         }

         // Option fields take the full width of the menu
         if( !measureOnly && ( itemType[i] == 5 || itemType[i] == 4 ) )
         {
            // Option rows span the area so their option block can sit at the right edge.
            itemWidth = m_width;
         }

         // Every non-empty row in mode 0 is the same height, which selectItem's row arithmetic
         // depends on.
         if( menuMode == 0 && itemHeight > 0 )
         {
            itemHeight = rowHeight;
         }

         if( itemType[i] == 8 )
         {
            // Type 8 items take their height from their option animation, so an optionAnims entry
            // must exist for them.
            itemWidth = m_width;
            // Component items need optionAnims to be set, or this throws.
            itemHeight = optionAnims[i].getHeight();
         }

         itemLayout[i * 4 + 2] = itemWidth;
         itemLayout[i * 4 + 3] = itemHeight;
      }
   }

   /**
    * Advances the title animation and bounces title text wider than its box.
    */
   private void updateTitleScroll( int elapsed )
   {
      if( iconAnim != null )
      {
         iconAnim.advance( elapsed );
      }

      String[] text = null;

      if( displayTitle != null )
      {
         text = displayTitle;
      }

      if( text != null )
      {
         scrollTextTimer = m_titleTextTimer;
         scrollTextX = m_titleTextX;
         scrollTextDir = m_titleTextDir;
         // The box width less its 10 pixels of padding is what the text must fit in.
         updateScroll( elapsed, titleFont.stringWidth( text[0] ), m_titleTextWidth - 10 );
         m_titleTextX = scrollTextX;
         m_titleTextDir = scrollTextDir;
         m_titleTextTimer = scrollTextTimer;
      }
   }

   /**
    * Advances an item's animations every frame; only the selected item's text scrolls.
    */
   private void updateItemScroll( final int index, final int elapsed )
   {
      if( itemAnim[index] != null )
      {
         itemAnim[index].advance( elapsed );
      }

      if( optionAnims != null && optionAnims[index] != null )
      {
         optionAnims[index].advance( elapsed );
      }

      // Only the selected item can show scrolling text
      if( index == m_currentItemId && wrappedLabel[index] != null )
      {
         scrollTextTimer = itemTextTimer;

         final String[] lines = wrappedLabel[index];

         if( lines != null )
         {
            scrollTextX = itemTextX;
            scrollTextDir = itemTextDir;
            // Measures the first line in the option font, the font mode 0 uses for a one-line
            // label.
            updateScroll( elapsed, optionFont.stringWidth( lines[0] ), itemTextWidth[index] - ( ICON_PADDING << 1 ) );
            itemTextX = scrollTextX;
            itemTextDir = scrollTextDir;
         }

         itemTextTimer = scrollTextTimer;
      }
   }

   /**
    * Moves scrollTextX one pixel per 40 ms between -25 and overflow + 25, reversing at each end.
    * The painters ignore negative offsets and cap the offset at the overflow, so the text pauses
    * about a second at each end.
    */
   private void updateScroll( int elapsed, int stringWidth, int availableWidth )
   {
      // How far the text is wider than its box; zero or less means no scrolling.
      final int stringOverflow = stringWidth - availableWidth;

      // If there's enough room to fit the text, don't scroll it
      if( stringOverflow <= 0 )
      {
         scrollTextX = 0;
      }
      else
      {
         final int overshoot = 25;

         final int min = -overshoot;
         final int max = stringOverflow + overshoot;

         scrollTextTimer -= elapsed;

         // Takes one step per 40 ms owed: a timer of 0 with 100 ms elapsed goes -100, -60, -20,
         // 20, which is three steps with 20 ms to spare.
         while( scrollTextTimer < 0 )
         {
            if( scrollTextDir == 1 )
            {
               ++scrollTextX;
            }
            else
            {
               --scrollTextX;
            }

            // Reverse direction at either end of the text scroll
            if( scrollTextX > max )
            {
               scrollTextX = max;
               scrollTextDir = 0;
            }
            else if( scrollTextX < min )
            {
               scrollTextX = min;
               scrollTextDir = 1;
            }

            // Adding 40 rather than resetting keeps any leftover time for the next update.
            scrollTextTimer += 40;
         }
      }
   }

   /**
    * Both gradients are drawn in 2-pixel bands.
    */
   private void paintTitleGradient( final Graphics g, final int x, final int y, final int width, final int height )
   {
      fillGradient( g, x, y, width, height, titleBackgroundColor1, titleBackgroundColor2, 2 );
   }

   private void paintGradient( final Graphics g, final int x, final int y, final int width, final int height )
   {
      fillGradient( g, x, y, width, height, upperBackgroundColor, lowerBackgroundColor, 2 );
   }

   /**
    * Index -2 makes the icon and text painters use the title's data.
    */
   private void paintTitleBar( final Graphics g, final int xOffset, final int yOffset, final int height )
   {
      final int textWidth = m_titleTextWidth;
      final int iconWidth = m_titleComponentWidth;

      paintItemIcon( g, -2, xOffset, yOffset, iconWidth, height );
      paintItemText( g, -2, xOffset + iconWidth, yOffset, textWidth, height );
   }

   /**
    * Draws the focus rectangle in mode 0, then the icon, then the text, then the option block or
    * component animation for types 5 and 8.
    */
   private void paintItem( Graphics g, int index, int xOffset, int yOffset, int width, int height, int originX )
   {
      final int textWidth = itemTextWidth[index];
      int iconWidth = itemIconWidth[index];

      // In horizontal menus the icon sits inside the text area
      if( menuMode == 1 && textWidth > 0 )
      {
         // The icon column is drawn over, but in mode 1 text starts at the left edge, and
         // paintItemText shifts only the lines beside the icon.
         iconWidth = 0;
      }

      if( index == m_currentItemId && menuMode == 0 )
      {
         // Sets borderColor as well as the drawing colour; the rectangle spans the whole row
         // width.
         borderColor = 0x00010101;
         g.setColor( borderColor );
         g.drawRect( originX + contentX, yOffset, m_width - 1, height );
      }

      paintItemIcon( g, index, xOffset, yOffset, itemIconWidth[index], height );

      if( GameController.lastScreenId == 30 && StageSelect.state == 0 )
      {
      }

      if( StageSelect.state == 1 )
      {
      }

      // Text starts after the icon column.
      paintItemText( g, index, xOffset + iconWidth, yOffset, textWidth, height );

      if( itemType[index] == 5 )
      {
         paintOptionItem( g, index, xOffset, yOffset, width, height );
      }

      if( itemType[index] == 8 )
      {
         paintComponentItem( g, index, xOffset, yOffset, width, height );
      }
   }

   /**
    * The frame index picks both the image from the item's image array and the animation frame.
    */
   private void paintItemIcon( final Graphics g, final int index, final int xOffset, final int yOffset, final int width, final int height )
   {
      final boolean isTitle = index == -2;
      int animFrame;

      // Frames: 0 normal, 1 selected, 2 disabled, 3 option switched off
      if( !isTitle && menuMode != 1 )
      {
         // In mode 0, enabled items use frame 0, or frame 1 when selected; other states use frame
         // 2.
         if( itemState[index] == 0 )
         {
            animFrame = ( m_currentItemId == index ) ? 1 : 0;
         }
         else
         {
            animFrame = 2;
         }

         // An option field whose selection is 0 uses frame 3 whatever its state.
         if( ( itemType[index] == 5 || itemType[index] == 4 ) && optionSelection[index] == 0 )
         {
            animFrame = 3;
         }
      }
      else
      {
         animFrame = 0;
      }

      Image image = null;

      if( isTitle )
      {
         image = iconImage;
      }
      else if( itemIcon[index] != null )
      {
         // The item's image array must have an entry for each frame index in use, up to 3 for
         // option fields.
         image = itemIcon[index][animFrame];
      }

      if( image != null )
      {
         // Centred across the icon column given by width.
         int imgX = xOffset + ( ( width - image.getWidth() ) >> 1 );
         int imgY = yOffset;

         // In horizontal menus center the image on the lines beside it,
         // otherwise center it in the item.
         if( !isTitle && menuMode != 0 )
         {
            // When the label runs past the icon's lines, the icon is centred on those lines;
            // otherwise it stays at the top.
            if( wrappedLabel[index] != null && wrappedLabel[index].length > iconLineCount[index] )
            {
               // For 2 lines of a 15-pixel font with padding 5 the lines are 35 high; an icon
               // taller than that is centred on 40.
               int lineHeight = iconLineCount[index] * ( itemFontHeight + padding ) - padding;
               if( image.getHeight() > lineHeight )
               {
                  lineHeight += padding;
               }
               imgY += ( lineHeight - image.getHeight() ) >> 1;
            }
         }
         else
         {
            imgY += ( height - image.getHeight() ) >> 1;
         }

         g.drawImage( image, imgX, imgY, Graphics.TOP | Graphics.LEFT );
      }

      Animation anim;

      if( isTitle )
      {
         anim = iconAnim;
      }
      else
      {
         anim = itemAnim[index];
      }

      if( anim != null )
      {
         // Resets the frame only when it changes.
         if( animFrame != anim.getFrameIndex() )
         {
            anim.setFrame( animFrame, -1, true );
         }

         int animX = xOffset + ( ( width - anim.getWidth() ) >> 1 );
         int animY = yOffset;

         if( !isTitle && menuMode != 0 )
         {
            if( wrappedLabel[index] != null && wrappedLabel[index].length > iconLineCount[index] )
            {
               int lineHeight = iconLineCount[index] * ( itemFontHeight + padding ) - padding;
               if( anim.getHeight() > lineHeight )
               {
                  lineHeight += padding;
               }
               animY += ( lineHeight - anim.getHeight() ) >> 1;
            }
         }
         else
         {
            animY += ( height - anim.getHeight() ) >> 1;
         }

         anim.drawAt( g, animX + anim.getOriginX(), animY + anim.getOriginY() );
      }
   }

   /**
    * Draws title lines (index -2) or an item's label. Mode 1 draws every line in the clip;
    * otherwise one line is centred in the row and clipped and scrolled if too wide.
    */
   private void paintItemText( final Graphics g, final int index, int xOffset, final int yOffset, final int width, final int height )
   {
      final int horizontalPadding = ICON_PADDING;
      String[] lines;

      if( index == -2 )
      {
         lines = displayTitle;
      }
      else
      {
         lines = wrappedLabel[index];
      }

      if( lines != null )
      {
         // Text starts 5 pixels into its box.
         xOffset += horizontalPadding;

         int lineHeight;
         BitmapFont font;

         if( index == -2 )
         {
            lineHeight = titleFontHeight;
            font = titleFont;
         }
         else if( menuMode != 0 )
         {
            lineHeight = itemFontHeight;
            font = itemFont;
         }
         else
         {
            lineHeight = optionFontHeight;
            font = optionFont;
         }

         // Mode 1 labels draw line by line, each one step further down.
         if( index != -2 && menuMode == 1 )
         {
            final int increment = lineHeight + padding;

            final int clipY = g.getClipY();
            final int clipHeight = g.getClipHeight();

            // Draw only the lines inside the clip area
            int startDraw = 0;
            if( yOffset < clipY )
            {
               startDraw = ( clipY - yOffset ) / increment;
            }

            final int endSkipY = clipY + clipHeight - ( yOffset + startDraw * increment );
            // Counts lines up to the clip's bottom edge, rounding up so a cut line is drawn, but
            // no more than the label holds.
            final int endDraw = IntMath.min( startDraw + ( ( endSkipY == 0 ) ? 0 : ( endSkipY - 1 ) / increment + 1 ), wrappedLabel[index].length );

            int iconOffset = 0;
            int iconLines = 0;

            // Leave room for the icon beside the first lines
            if( menuMode == 1 )
            {
               // Lines beside the icon start after the icon's width.
               iconOffset = itemIconWidth[index];
               iconLines = iconLineCount[index];
            }

            for( int i = startDraw; i < endDraw; ++i )
            {
               final String label = wrappedLabel[index][i];
               int x = xOffset;
               int y = yOffset + increment * i;

               if( i < iconLines )
               {
                  x += iconOffset;
               }
               else
               {
                  int centerText = 0;
                  // Lines below the icon are centred in the text box when bit 0 of the flags is
                  // set.
                  if( ( centerText != 0 && ( itemAlignment[index] & 0x1 ) != 0 ) || ( centerText == 0 && ( m_fieldFlags & 0x1 ) != 0 ) )
                  {
                     x += ( width - font.stringWidth( label ) >> 1 ) - horizontalPadding;
                  }
               }
               font.drawString( g, label, x, y, Graphics.TOP | Graphics.LEFT );
            }
         }
         else
         {
            // The single line is centred vertically in the row.
            int startY = yOffset + ( ( height - lineHeight ) >> 1 );
            final int stringWidth = font.stringWidth( lines[0] );

            // If the text doesn't fit, clip it to the row minus the padding.
            final boolean fits = stringWidth <= width - horizontalPadding * 2;

            // The clip is saved here and restored after drawing.
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();

            // Too-wide text is clipped to the text box less its padding, and within the current
            // clip.
            if( !fits )
            {
               final int oldClipXEnd = oldClipX + oldClipWidth;
               final int oldClipYEnd = oldClipY + oldClipHeight;
               final int newClipX = IntMath.max( oldClipX, xOffset );
               final int newClipY = IntMath.max( oldClipY, yOffset );

               g.setClip( newClipX, newClipY, IntMath.max( newClipX, IntMath.min( oldClipXEnd, xOffset + ( width - horizontalPadding * 2 ) ) ) - newClipX, IntMath.max( newClipY, IntMath.min( oldClipYEnd, yOffset + height ) ) - newClipY );

               // Shift scrolling text by its current offset
               if( index == -2 )
               {
                  // The offset counts only when it is 0 or more, and it is capped at the overflow,
                  // so the end overshoots of updateScroll hold the text still.
                  if( m_titleTextX >= 0 )
                  {
                     // The overflow here matches the one updateScroll uses for the title.
                     xOffset -= IntMath.min( stringWidth - ( m_titleTextWidth - ( horizontalPadding << 1 ) ), m_titleTextX );
                  }
               }
               else if( index == m_currentItemId && itemTextX >= 0 )
               {
                  xOffset -= IntMath.min( stringWidth - ( itemTextWidth[index] - ( horizontalPadding << 1 ) ), itemTextX );
               }
            }

            // Text that fits is not shifted.
            font.drawString( g, lines[0], xOffset, startY, Graphics.TOP | Graphics.LEFT );

            g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
         }
      }
   }

   /**
    * Draws the current option's icon or animation frame and its label, right-aligned in the row.
    */
   private void paintOptionItem( final Graphics g, final int index, final int xOffset, final int yOffset, final int width, final int height )
   {
      final int horizontalPadding = ICON_PADDING;
      final int labelWidth = optionLabelWidth[index];
      final int iconWidth = optionIconWidth[index];
      // For example, a row at 10 and 222 wide with a 60-pixel label and 30-pixel icon puts the
      // block at 142.
      final int totalXOffset = xOffset + width - labelWidth - iconWidth;
      final int selection = optionSelection[index];

      // The option count is the largest of the label, image and frame counts, so a shorter list
      // has nothing to draw for the later options.
      if( optionIcons[index] != null && selection < optionIcons[index].length )
      {
         // The image is centred in the icon column and the row.
         final Image image = optionIcons[index][selection];

         if( image != null )
         {
            g.drawImage( image, totalXOffset + ( iconWidth >> 1 ), yOffset + ( height >> 1 ), Graphics.HCENTER | Graphics.VCENTER );
         }
      }

      // The animation frame number is the selection index.
      if( optionAnims[index] != null && selection < optionAnims[index].getFrameCount() )
      {
         final Animation optionAnim = optionAnims[index];

         if( selection != optionAnim.getFrameIndex() )
         {
            optionAnim.setFrame( selection, -1, true );
         }

         // The origin offsets let drawAt take the animation's own anchor into account.
         final int optionAnimX = totalXOffset + optionAnim.getOriginX() + ( ( iconWidth - optionAnim.getWidth() ) >> 1 );
         final int optionAnimY = yOffset + optionAnim.getOriginY() + ( ( height - optionAnim.getHeight() ) >> 1 );

         optionAnim.drawAt( g, optionAnimX, optionAnimY );
      }

      if( optionLabel[index] != null && selection < optionLabel[index].length )
      {
         final String label = optionLabel[index][selection];

         if( label != null )
         {
            // The label starts 5 pixels after the icon column and is centred vertically.
            final int optionLabelX = totalXOffset + iconWidth + horizontalPadding;
            final int optionLabelY = yOffset + ( ( height - optionFontHeight ) >> 1 );
            optionFont.drawString( g, label, optionLabelX, optionLabelY, Graphics.TOP | Graphics.LEFT );
         }
      }
   }

   /**
    * Shows frame optionSelection of the item's option animation, anchored at the row centre.
    */
   private void paintComponentItem( Graphics g, int index, int xOffset, int yOffset, int width, int height )
   {
      final int selection = optionSelection[index];

      if( optionAnims[index] != null )
      {
         final Animation anim = optionAnims[index];

         if( selection != anim.getFrameIndex() )
         {
            anim.setFrame( selection, -1, true );
         }
         anim.drawAt( g, xOffset + ( width >> 1 ), yOffset + ( height >> 1 ) );
      }
   }

   /**
    * Clears pending key states after a move so one press is not handled twice, and resets the text
    * scroll timer.
    */
   private void resetInput()
   {
      GameSystem.clearKeys();

      int state = 0;

      // The bounds and null checks let this run before init or with no selection.
      if( itemState != null && m_currentItemId < itemState.length && m_currentItemId != -1 )
      {
         state = itemState[m_currentItemId];
      }

      // Clear the accept soft key unless the selected item is disabled
      if( softKeys[0] != -1 && state != 1 )
      {
         GameSystem.setKeyState( softKeys[0], 0 );
      }

      // Clear the back soft key, if it exists.
      if( softKeys[1] != -1 )
      {
         GameSystem.setKeyState( softKeys[1], 0 );
      }

      // Mode 1 also jumps back to the top of the text.
      if( menuMode == 1 )
      {
         scrollPos = 0;
         lastScrollPos = 0;
      }

      itemTextTimer = 0;
   }

   /**
    * Returns the first selectable index after i, wrapping once round the list, or -1. Passing -1
    * starts at item 0, and i itself is checked last.
    */
   private int nextSelectable( int i )
   {
      // There are no menu items
      if( m_menuItemCount == 0 )
      {
         return -1;
      }

      // Start at the next item, wrapping around at the end.
      ++i;
      // For example, with 4 items and i = 3 the search starts at 0.
      i %= m_menuItemCount;

      // Checks each item at most once, so it ends even when nothing is selectable.
      for( int limit = m_menuItemCount; limit > 0; --limit )
      {
         if( isSelectable( i ) )
         {
            return i;
         }
         i = ( i + 1 ) % m_menuItemCount;
      }

      // Failed to find a selectable item
      return -1;
   }

   /**
    * Returns the nearest selectable index before i, wrapping at the start, or -1; i itself is
    * checked last.
    */
   private int previousSelectable( int i )
   {
      // There are no menu items
      if( m_menuItemCount == 0 )
      {
         return -1;
      }

      // -1 is treated as 0, so the first candidate is the last item.
      if( i == -1 )
      {
         i = 0;
      }

      // Start at the previous item, wrapping around at the start.
      for( int limit = m_menuItemCount; limit > 0; --limit )
      {
         // Adding the count before the modulo keeps the index non-negative: 0 goes to count - 1.
         i = ( i + m_menuItemCount - 1 ) % m_menuItemCount;

         if( isSelectable( i ) )
         {
            return i;
         }
      }

      // Failed to find a selectable item
      return -1;
   }

   /**
    * Types 0, 3, 4, 5, 7 and 8 can take the selection; -1 and every other value are skipped.
    */
   private boolean isSelectable( int index )
   {
      return ( itemType[index] == 0 || itemType[index] == 3
            || itemType[index] == 4 || itemType[index] == 5
            || itemType[index] == 8 || itemType[index] == 7 );
   }

   /**
    * Greedy word wrap: adds characters until the width passes the limit, then breaks after the
    * last space or, failing that, before the character that overflowed. The two characters of
    * breakString split paragraphs. The first numberStartLines lines are narrowed by
    * extraStartWidth.
    */
   private static String[] splitLines( String baseString, int maxLineWidth, final int extraStartWidth, final int numberStartLines, final boolean useWrapFont )
   {
      // In source this is an escaped backslash, so the text holds a backslash followed by n, two
      // characters, not a newline.
      final String breakString = "\\n";

      if( useWrapFont )
      {
         // One widest character is kept in reserve, since the loop stops only after a character
         // pushes the width past the limit.
         maxLineWidth -= wrapFont.getMaxCharWidth();
      }

      int lineStartPos = 0;
      int paragraphEnd = 0;
      final int stringLength = baseString.length();
      final Vector lineList = new Vector();
      int parsedLineCount = 0;

      // Empty text yields one empty line and the main loop never runs.
      if( baseString.length() == 0 )
      {
         lineList.addElement( baseString );
      }

      while( paragraphEnd < stringLength )
      {
         // Each pass ends at the next break sequence or at the end of the text.
         paragraphEnd = baseString.indexOf( breakString, lineStartPos );

         if( paragraphEnd == -1 )
         {
            paragraphEnd = stringLength;
         }

         boolean hasParsedAllLines = false;

         while( !hasParsedAllLines )
         {
            // Add the largest amount of characters possible to this line
            int currentPos = lineStartPos;
            int lineWidth = 0;
            int indexOfLastWhitespace = -1;
            int lineLimit = maxLineWidth;

            // The first lines leave room for an icon
            if( parsedLineCount < numberStartLines )
            {
               lineLimit -= extraStartWidth;
            }

            // Stops one character past the limit, or at the paragraph end.
            while( lineWidth <= lineLimit && currentPos < paragraphEnd )
            {
               final char ch = baseString.charAt( currentPos );

               if( useWrapFont )
               {
                  lineWidth += wrapFont.charWidth( ch );
               }
               else
               {
                  lineWidth += systemFont.charWidth( ch );
               }

               currentPos += 1;
               // Records the position just after the last space seen on this line.
               indexOfLastWhitespace = ch == ' ' ? currentPos : indexOfLastWhitespace;
            }

            // The rest of the paragraph fits on this line.
            if( currentPos == paragraphEnd && lineWidth <= lineLimit )
            {
               // The rest of this paragraph fits on the line.
               hasParsedAllLines = true;
            }
            else if( indexOfLastWhitespace != -1 )
            {
               // Backs up to the space, so the space itself is left out of this line.
               currentPos = indexOfLastWhitespace - 1;
            }
            else
            {
               // No space on the line: the character that overflowed moves to the next line.
               currentPos -= 1;
            }

            lineList.addElement( baseString.substring( lineStartPos, currentPos ) );

            ++parsedLineCount;

            // Skip the line break after a finished paragraph
            if( hasParsedAllLines && currentPos < stringLength )
            {
               // Steps over the two-character break sequence into the next paragraph.
               currentPos += 2;
            }
            else if( indexOfLastWhitespace != -1 )
            {
               // Steps over the space that ended the line.
               currentPos += 1;
            }

            lineStartPos = currentPos;
         }
      }

      final String[] lines = new String[lineList.size()];
      for( int i = 0; i < lines.length; ++i )
      {
         lines[i] = (String) lineList.elementAt( i );
      }

      // Clears the font that was used, so each call needs its font set again.
      if( useWrapFont )
      {
         wrapFont = null;
      }
      else
      {
         systemFont = null;
      }

      return lines;
   }

   /**
    * removeItem on every slot releases item and option animations; the title animation is released
    * after.
    */
   public void dispose()
   {
      if( itemType != null )
      {
         for( int i = 0; i < m_menuItemCount; ++i )
         {
            removeItem( i );
         }
      }

      if( iconAnim != null )
      {
         iconAnim.release();
      }
   }
}
