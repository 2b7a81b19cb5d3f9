/*
 * Keeps a coin total and animates collected coins flying to an on-screen counter. addCoin raises
 * the total and queues a coin. update moves the queued coins toward the counter's centre and
 * raises the shown total as each arrives. paint draws the counter with one or two digit frames and
 * then the coins still in flight. Only the total is saved, and init must run before addCoin or
 * paint.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Progress {
   private static int _total;
   /**
    * Value drawn on the counter; it catches up with _total one coin at a time and never passes it.
    */
   private static int _shownTotal;
   private static int[] _coinX;
   private static int[] _coinY;
   private static int _inFlight;
   private static int _counterX;
   private static int _counterY;
   private static int _targetX;
   private static int _targetY;
   private static int _time;
   private static Animation _digits;
   private static Animation _counter;
   private static Animation _coin;
   private static int[][] _digitPos;

   public static final void init() {
      _coinX = new int[10];
      _coinY = new int[10];
      _inFlight = 0;
      AssetManager assets = AssetManager.getInstance();
      _coin = assets.getResource(131160);
      _counter = assets.getResource(131204);
      _digits = assets.getResource(131268);
      short[] data = _counter.getFrameData();
      int offset = _counter.getCommandOffset();
      short count = data[offset];
      // Each position takes five shorts, with x and y at offsets 2 and 3, so entry 1 reads x at
      // offset+7 and y at offset+8. paint uses entry 0 for a single digit, and entries 1 and 2 for
      // the tens and the ones.
      _digitPos = new int[count][2];

      for(int i = 0; i < count; ++i) {
         offset += 2;
         _digitPos[i][0] = data[offset];
         ++offset;
         _digitPos[i][1] = data[offset];
         offset += 2;
      }

   }

   public static final void release() {
      _coinX = null;
      _coinY = null;
      _coin = null;
      _counter = null;
      _digits = null;
      _digitPos = null;
   }

   public static final void addCoin(int x, int y) {
      // addCoin stops the total at 10. A coin that arrives while 10 are in flight still counts but
      // gets no animation, and the shown value catches up once no coins are left in flight.
      if (_total < 10) {
         ++_total;
      }

      if (_inFlight < 10) {
         _coinX[_inFlight] = x;
         _coinY[_inFlight] = y;
         ++_inFlight;
      }

   }

   public static final int getTotal() {
      return _total;
   }

   public static final void setTotal(int total) {
      _total = total;
      _shownTotal = total;
   }

   public static final void deduct(int amount) {
      if (amount > _total) {
         // _total never goes below 0. _shownTotal is clamped on its own because coins still in
         // flight may keep it lower.
         amount = _total;
      }

      _total -= amount;
      _shownTotal -= amount;
      if (_shownTotal < 0) {
         _shownTotal = 0;
      }

   }

   // moves the flying coins toward the counter and counts those that arrive
   public static final void update(int delta) {
      _time += delta;
      // Movement runs in ticks of at least 33 ms, and each tick uses the whole time gathered so
      // far as its step.
      if (_time >= 33) {
         int elapsed = _time;
         _time = 0;
         if (_inFlight <= 0) {
            _shownTotal = _total;
         } else {
            // Distances are compared in 1/16-pixel units. With 33 ms elapsed the step is 198, so a
            // coin at distance 100 straight along x moves 100*198/100>>4 = 12 pixels.
            int shift = 4;

            for(int i = 0; i < _inFlight; ++i) {
               int dx = _targetX - _coinX[i];
               int dy = _targetY - _coinY[i];
               int distance = FixedMath.approxHypot(dx, dy);
               int step = elapsed * 6;
               if (distance << shift <= step) {
                  for(int j = i; j < _inFlight - 1; ++j) {
                     _coinX[j] = _coinX[j + 1];
                     _coinY[j] = _coinY[j + 1];
                  }

                  // The removal shifts the later coins down one place, so i steps back to visit
                  // the coin that now sits at i.
                  --i;
                  --_inFlight;
                  ++_shownTotal;
                  if (_shownTotal > _total) {
                     _shownTotal = _total;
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
      _counter.drawAt(graphics, _counterX, _counterY);
      if (_shownTotal < 10) {
         _digits.setPartIndex(_shownTotal);
         _digits.drawAt(graphics, _counterX + _digitPos[0][0], _counterY + _digitPos[0][1]);
      } else {
         int tens = _shownTotal / 10;
         int ones = _shownTotal % 10;
         _digits.setPartIndex(tens);
         _digits.drawAt(graphics, _counterX + _digitPos[1][0], _counterY + _digitPos[1][1]);
         _digits.setPartIndex(ones);
         _digits.drawAt(graphics, _counterX + _digitPos[2][0], _counterY + _digitPos[2][1]);
      }

      // Drawn last to first, so earlier coins end up on top.
      for(int i = _inFlight - 1; i >= 0; --i) {
         _coin.drawAt(graphics, _coinX[i], _coinY[i]);
      }

   }

   private static final void _layout() {
      int width = GameSystem.getScreenWidth();
      int height = GameSystem.getScreenHeight();
      int marginX = width >> 5;
      _counterX = marginX;
      _counterY = height;
      // Coins aim at the centre of the counter graphic, found from its origin and size; the
      // counter itself is drawn at x = width/32 and y = screen height.
      _targetX = _counterX - _counter.getOriginX() + (_counter.getWidth() >> 1);
      _targetY = _counterY - _counter.getOriginY() + (_counter.getHeight() >> 1);
   }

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
