/*
 * Runs the end-of-hole result sequence as a state machine held in static fields. start chooses
 * stage 0 when points were scored and a message or wipe stage otherwise. update then moves between
 * stages by elapsed time, while onInput sets flags or jumps to the closing wipe. paint recomputes
 * the layout and draws what the current stage needs. update returns -1 until a closing wipe
 * reports 2, then returns 13 or -2. init must run before start or paint, because the layout and
 * drawing use the font and animations it loads.
 */
import javax.microedition.lcdui.Graphics;

public class GameFlow {
   /**
    * Stages: 0 shows 0 points for a moment, 1 counts up, 2 holds the full value, 3 and 4 run the
    * closing wipe, 5 and 6 show a message, and 7 wipes after a message.
    */
   private static int _stage;
   private static int _time;
   private static boolean _finished;
   /**
    * Set only by a choice on the message screen; it decides whether update returns 13 or -2 when
    * the wipe ends.
    */
   private static boolean _back;
   private static Animation _current;
   private static Animation _scene3;
   private static Animation _scene2;
   private static Animation _scene1;
   private static Animation _panel;
   /**
    * Offset of the hole-in-one caption from the panel's drawing point.
    */
   private static int[] _panelOrig;
   private static boolean _hole_in_one;
   private static int _points;
   private static int _bar_level;
   private static int _hp;
   private static BitmapFont _font;
   private static String _txtPoints;
   private static String _txtHoleInOne;
   private static int _txtPointsWidth;
   private static String _txtCongrats;
   private static String _txtGameOver;
   private static String[] _txtLines;
   private static int _txtWidth;
   private static int _txtHeight;
   private static int _points_y;
   private static int _panel_y;

   public static final void init(int id, BitmapFont font) {
      _font = font;
      EffectSpawner.initRandom();
      AssetManager assets = AssetManager.getInstance();
      _scene3 = assets.getResource(131257);
      _scene2 = assets.getResource(131250);
      _scene1 = assets.getResource(131254);
      _scene3.restart(false);
      _scene2.restart(false);
      _scene1.restart(false);
      _panel = assets.getResource(131252);
      // The anchor for the _txtHoleInOne text is read from the panel's frame data, at two and three
      // shorts past the command offset.
      short[] data = _panel.getFrameData();
      int offset = _panel.getCommandOffset();
      _panelOrig = new int[2];
      offset += 2;
      _panelOrig[0] = data[offset];
      ++offset;
      _panelOrig[1] = data[offset];
      _txtPoints = GameSystem.getText(73);
      _txtHoleInOne = GameSystem.getText(69);
      // The points box is sized once, for the text with five nines, so its width stays fixed as
      // the shown number counts up.
      _txtPointsWidth = _font.stringWidth(GameSystem.formatText(_txtPoints, new String[]{"99999"}));
      _txtCongrats = GameSystem.getText(92);
      _txtGameOver = GameSystem.getText(74);
   }

   public static final void release() {
      EffectSpawner.shutdown();
      _panelOrig = null;
      _current = null;
      _scene3 = null;
      _scene1 = null;
      _scene2 = null;
      _panel = null;
      _txtPoints = null;
   }

   /**
    * With no points, the scene, flags and counters keep their old values. hp 0 goes straight to
    * the wipe of stage 4, hp 4 to the message of stage 6, and any other hp to stage 5.
    */
   public static final void start(short scene, boolean holeInOne, int points, int barLevel, int hp) {
      if (points > 0) {
         _setScene(scene);
         _hole_in_one = holeInOne;
         _points = points;
         _bar_level = barLevel;
         _hp = hp;
         _setStage(0);
      } else if (hp == 0) {
         _setStage(4);
      } else if (hp == 4) {
         _setStage(6);
      } else {
         _setStage(5);
      }

   }

   private static final void _setStage(int stage) {
      _time = 0;
      // _time, _finished and _back are cleared on every stage change, so anything that must
      // survive the change has to be set after the call.
      _finished = false;
      _back = false;
      // _stage must be set before applySoftKeys, which chooses the soft keys from it.
      _stage = stage;
      applySoftKeys();
      // The effect spawner restarts on entering stage 1, so its effects begin together with the
      // count-up.
      if (_hole_in_one && _stage == 1) {
         EffectSpawner.reset();
      }

      switch(_stage) {
      case 3:
      case 4:
      case 7:
         WipeTransition.start(1, 1000, GameController.nullLayer());
         break;
      case 5:
         _wrapMessage(_txtCongrats);
         break;
      case 6:
         _wrapMessage(_txtGameOver);
      }

   }

   public static final void applySoftKeys() {
      GameSystem.clearSoftKeys();
      switch(_stage) {
      case 1:
      case 2:
         GameSystem.setSoftKey(15, 0);
         break;
      case 5:
      case 6:
         GameSystem.setSoftKey(2, 0);
         GameSystem.setSoftKey(7, 0);
      case 3:
      case 4:
      }

   }

   public static final int update(int delta) {
      _time += delta;
      if (_current != null) {
         _current.advance(delta);
      }

      switch(_stage) {
      case 0:
         // Stage 0 shows the points at 0 for 350 ms before the count starts.
         if (_time >= 350) {
            _setStage(1);
         }
         break;
      case 1:
         if (_hole_in_one) {
            EffectSpawner.update(delta);
         }

         // A key press during the count-up skips straight to the wipe. Without one, stage 2 holds
         // the full value until a key is pressed.
         if (_finished) {
            _setStage(3);
         } else if (_time >= 1500) {
            _setStage(2);
         }
         break;
      case 2:
         if (_hole_in_one) {
            EffectSpawner.update(delta);
         }

         if (_finished) {
            _setStage(3);
         }
         break;
      case 3:
      case 4:
      case 7:
         // Stages 3, 4 and 7 fall through to return -1 until the wipe's advance reports 2.
         switch(WipeTransition.advance(delta)) {
         case 2:
            if (_back) {
               return 13;
            }

            return -2;
         }
      case 5:
      case 6:
      }

      return -1;
   }

   public static final void paint(Graphics graphics) {
      _layout();
      int barLevel = _bar_level;
      int points = _points;
      switch(_stage) {
      case 0:
         StatusBar.paint(graphics, barLevel, _hp, -9999);
         _paintCurrent(graphics);
         _paintPoints(graphics, 0);
         break;
      case 1:
         if (_hole_in_one) {
            EffectSpawner.render(graphics);
         }

         // counts the points up over 1500 ms
         StatusBar.paint(graphics, barLevel - barLevel * _time / 1500, _hp, -9999);
         _paintPanel(graphics);
         _paintCurrent(graphics);
         // The value counts up linearly: 200 points at 750 ms shows 100. barLevel slides to 0 over
         // the same 1500 ms.
         _paintPoints(graphics, points * _time / 1500);
         break;
      case 2:
         if (_hole_in_one) {
            EffectSpawner.render(graphics);
         }

         StatusBar.paint(graphics, 0, _hp, -9999);
         _paintPanel(graphics);
         _paintCurrent(graphics);
         _paintPoints(graphics, points);
         break;
      // Stage 3 draws the final result and falls into case 4, so the wipe paints over it.
      case 3:
         if (_hole_in_one) {
            EffectSpawner.render(graphics);
         }

         StatusBar.paint(graphics, 0, _hp, -9999);
         _paintPanel(graphics);
         _paintCurrent(graphics);
         _paintPoints(graphics, points);
      case 4:
         WipeTransition.paint(graphics);
         break;
      case 5:
      case 6:
         _paintMessage(graphics);
         break;
      case 7:
         _paintMessage(graphics);
         WipeTransition.paint(graphics);
      default:
      }
   }

   private static final void _wrapMessage(String text) {
      // Messages wrap to half the screen width, and the box is one font line high per wrapped
      // line.
      int width = GameSystem.getScreenWidth() >> 1;
      _txtLines = MenuList.wrapText(text, _font, width);
      _txtWidth = width;
      _txtHeight = _font.getHeight() * _txtLines.length;
   }

   private static final void _paintMessage(Graphics graphics) {
      int centerX = GameSystem.getScreenWidth() >> 1;
      // With a 320-high screen and three 16-pixel lines, the box is 48 high and starts at y 136,
      // centred vertically.
      int y = (GameSystem.getScreenHeight() >> 1) - (_txtHeight >> 1);
      NinePatchFrame.paintNineSlice(graphics, 131209, centerX - (_txtWidth >> 1), y, _txtWidth, _txtHeight);

      for(int line = 0; line < _txtLines.length; ++line) {
         _font.drawString(graphics, _txtLines[line], centerX, y, Graphics.HCENTER | Graphics.TOP);
         y += _font.getHeight();
      }

   }

   private static final void _paintPanel(Graphics graphics) {
      if (_hole_in_one) {
         int centerX = GameSystem.getScreenWidth() >> 1;
         _panel.drawAt(graphics, centerX, _panel_y);
         // Both anchors move with the panel, so the caption keeps its place on the panel when the
         // layout changes.
         _font.drawString(graphics, _txtHoleInOne, _panelOrig[0] + centerX, _panelOrig[1] + _panel_y, Graphics.HCENTER | Graphics.BOTTOM);
      }

   }

   private static final void _paintCurrent(Graphics graphics) {
      int centerX = GameSystem.getScreenWidth() >> 1;
      _current.drawAt(graphics, centerX, _panel_y);
   }

   private static final void _paintPoints(Graphics graphics, int value) {
      int centerX = GameSystem.getScreenWidth() >> 1;
      int lineHeight = _font.getHeight();
      NinePatchFrame.paintNineSlice(graphics, 131209, centerX - (_txtPointsWidth >> 1), _points_y, _txtPointsWidth, lineHeight);
      _font.drawString(graphics, GameSystem.formatText(_txtPoints, new String[]{"" + value}), centerX, _points_y, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Called at the start of every paint, so positions follow the current screen height and status
    * bar.
    */
   private static final void _layout() {
      int height = GameSystem.getScreenHeight();
      int top = StatusBar.getTopOffset();
      int lineHeight = _font.getHeight();
      // Free height is split into three equal gaps. With height 320, top 20, line 16 and panel
      // 104: free is 180, gap is 60, and _points_y is 80.
      int free = height - (top + lineHeight + _panel.getHeight());
      int gap = (free - 0 * 2) / 3;
      _points_y = top + gap;
      _panel_y = _points_y + lineHeight + gap + _panel.getOriginY();
   }

   public static final void onInput(int key, int type) {
      switch(_stage) {
      case 1:
      case 2:
         // Soft key 15, or a key that maps to 53, ends the count-up; update moves to stage 3 on
         // its next call.
         if (type == 3 && key == 15 || type == 0 && GameSystem.mapKey(key) == 53) {
            _finished = true;
         }
         break;
      case 5:
      case 6:
         if ((type != 3 || key != 2) && (type != 0 || GameSystem.mapKey(key) != 53)) {
            // Soft key 7 also closes the message, but with _back left false, so update returns -2.
            if (type == 3 && key == 7) {
               _setStage(7);
            }
         } else {
            // _back is set after _setStage because _setStage clears it; swapping the two lines
            // would lose the choice.
            _setStage(7);
            _back = true;
         }
      case 3:
      case 4:
      default:
      }
   }

   private static final void _setScene(short scene) {
      switch(scene) {
      case 1:
         _current = _scene1;
         break;
      case 2:
         _current = _scene2;
         break;
      case 3:
         _current = _scene3;
         break;
      // Unknown scenes show the scene 3 animation.
      default:
         _current = _scene3;
      }

   }
}
