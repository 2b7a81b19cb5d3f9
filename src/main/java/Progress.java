import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Coin counter. Up to ten coins at a time fly from where they were collected to the counter
 * graphic.
 */
public class Progress {
   private static int _total;
   private static int _textTotal;
   private static int[] _coinX;
   private static int[] _coinY;
   private static int _size;
   private static int _coinBaseX;
   private static int _coinBaseY;
   private static int _textCX;
   private static int _textCY;
   private static int _time;
   private static Animation _digits;
   private static Animation _text;
   private static Animation _coin;
   private static int[][] _pos;

   public static final void init() {
      _coinX = new int[10];
      _coinY = new int[10];
      _size = 0;
      AssetManager assets = AssetManager.getInstance();
      _coin = assets.getResource(131160);
      _text = assets.getResource(131204);
      _digits = assets.getResource(131268);
      short[] data = _text.getFrameData();
      int offset = _text.getCommandOffset();
      // Position records lie five shorts apart, with x and y at +2 and +3. paint reads three of
      // them, so count must be at least 3.
      short count = data[offset];
      _pos = new int[count][2];

      for(int i = 0; i < count; ++i) {
         offset += 2;
         _pos[i][0] = data[offset];
         ++offset;
         _pos[i][1] = data[offset];
         offset += 2;
      }

   }

   public static final void release() {
      _coinX = null;
      _coinY = null;
      _coin = null;
      _text = null;
      _digits = null;
      _pos = null;
   }

   public static final void addCoin(int x, int y) {
      // This path caps _total at 10, although setTotal accepts any value.
      if (_total < 10) {
         ++_total;
      }

      // Coins beyond ten in flight are counted but not animated.
      if (_size < 10) {
         _coinX[_size] = x;
         _coinY[_size] = y;
         ++_size;
      }

   }

   public static final int getTotal() {
      return _total;
   }

   public static final void setTotal(int total) {
      _total = total;
      _textTotal = total;
   }

   public static final void deduct(int amount) {
      if (amount > _total) {
         // _total never goes below 0. _textTotal is clamped on its own because coins still in
         // flight may keep it lower.
         amount = _total;
      }

      _total -= amount;
      _textTotal -= amount;
      if (_textTotal < 0) {
         _textTotal = 0;
      }

   }

   // moves the flying coins toward the counter and counts those that arrive
   public static final void update(int delta) {
      _time += delta;
      // Movement steps at most once per 33 ms and uses the whole time accumulated since the last
      // step.
      if (_time >= 33) {
         int elapsed = _time;
         _time = 0;
         if (_size <= 0) {
            // With nothing in flight, the shown count snaps to the real total.
            _textTotal = _total;
         } else {
            int shift = 4;

            for(int i = 0; i < _size; ++i) {
               int dx = _textCX - _coinX[i];
               int dy = _textCY - _coinY[i];
               int distance = FixedMath.approxHypot(dx, dy);
               // step is in 1/16 px: 33 ms gives 198, about 12 px. Since step is always positive,
               // the division below only runs with distance > 0.
               int step = elapsed * 6;
               if (distance << shift <= step) {
                  for(int j = i; j < _size - 1; ++j) {
                     _coinX[j] = _coinX[j + 1];
                     _coinY[j] = _coinY[j + 1];
                  }

                  // Later coins shift left, so i is revisited to handle the coin now at that slot.
                  --i;
                  --_size;
                  ++_textTotal;
                  if (_textTotal > _total) {
                     _textTotal = _total;
                  }
               } else {
                  _coinX[i] += dx * step / distance >> shift;
                  _coinY[i] += dy * step / distance >> shift;
               }
            }

         }
      }
   }

   public static final void paint(Graphics graphics) {
      _layout();
      _text.drawAt(graphics, _coinBaseX, _coinBaseY);
      if (_textTotal < 10) {
         _digits.setPartIndex(_textTotal);
         _digits.drawAt(graphics, _coinBaseX + _pos[0][0], _coinBaseY + _pos[0][1]);
      } else {
         int tens = _textTotal / 10;
         int ones = _textTotal % 10;
         _digits.setPartIndex(tens);
         _digits.drawAt(graphics, _coinBaseX + _pos[1][0], _coinBaseY + _pos[1][1]);
         _digits.setPartIndex(ones);
         _digits.drawAt(graphics, _coinBaseX + _pos[2][0], _coinBaseY + _pos[2][1]);
      }

      // Drawing runs in reverse, so earlier coins end up on top.
      for(int i = _size - 1; i >= 0; --i) {
         _coin.drawAt(graphics, _coinX[i], _coinY[i]);
      }

   }

   private static final void _layout() {
      int width = GameSystem.getScreenWidth();
      int height = GameSystem.getScreenHeight();
      int marginX = width >> 5;
      int marginY = height >> 5;
      _coinBaseX = marginX;
      _coinBaseY = height - 0;
      // The coins' target is the centre of the counter graphic.
      _textCX = _coinBaseX - _text.getOriginX() + (_text.getWidth() >> 1);
      _textCY = _coinBaseY - _text.getOriginY() + (_text.getHeight() >> 1);
   }

   /**
    * Only _total is stored. The shown count catches up on the next update with nothing in flight.
    */
   public static final void load(DataInputStream stream) throws IOException {
      _total = stream.readInt();
   }

   public static final void save(DataOutputStream stream) throws IOException {
      stream.writeInt(_total);
   }

   public static final void reset() {
      _total = 0;
   }
}
