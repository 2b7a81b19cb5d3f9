/*
 * Runs a trial gate around play. The constructor reads three settings, counts this launch as one
 * play and saves the count. The other methods let callers ask whether an event is blocked, send
 * keys and pointer presses to one of three screens, and time the play session. release builds the
 * screens when the first key arrives, and they are dropped again once a choice returns 4. With
 * setting 10 absent, nothing is blocked or painted and keyResult returns 2.
 */
import javax.microedition.lcdui.Graphics;

public class TrialMenu implements Runnable, Scene {
   private Widget current;
   private Widget[] screens;
   private String linkUrl;
   private int screenIndex = 0;
   private int elapsed;
   private int timeout;
   private boolean timerRunning;
   private int playCount;
   private int maxPlays;
   private boolean exiting;
   private boolean enabled;
   private boolean hasLink;

   public TrialMenu() {
      this.linkUrl = GameSystem.getSetting(10);
      // Enabled whenever setting 10 exists; the value nolink keeps it enabled but hides the link
      // command and soft keys.
      this.enabled = this.linkUrl != null;
      this.hasLink = !"nolink".equals(this.linkUrl);
      String setting = GameSystem.getSetting(11);
      if (setting != null) {
         // Setting 11 is in seconds, so 30 gives a 30000 ms timeout. A non-numeric value makes
         // parseInt throw NumberFormatException out of the constructor.
         this.timeout = Integer.parseInt(setting) * 1000;
      }

      setting = GameSystem.getSetting(12);
      if (setting != null) {
         this.maxPlays = Integer.parseInt(setting);
         if (this.maxPlays != 0) {
            // the "pc" record keeps the number of plays so far
            byte[] record = GameSystem.loadRecord("pc");
            if (record != null) {
               this.playCount = record[0];
            } else {
               record = new byte[1];
            }

            // Every construction counts as one play, and the count is saved before it is compared
            // with the limit. It stops at 127, so the byte cannot wrap round to a negative count.
            this.playCount = IntMath.min(this.playCount + 1, 127);
            record[0] = (byte)this.playCount;
            GameSystem.saveRecord("pc", record, 1);
            if (this.playCount > this.maxPlays) {
               this.screenIndex = 1;
            }
         }
      }

   }

   public boolean isBlocked(int event) {
      if (!this.enabled) {
         return false;
      } else if (event == 2) {
         GameSystem.setActive(false);
         // Shows screen 1 once the play limit is passed and screen 0 otherwise; event 4 instead
         // stops the session timer and shows screen 2.
         if (this.playCount > this.maxPlays) {
            this.screenIndex = 1;
         } else {
            this.screenIndex = 0;
         }

         return true;
      } else if (event == 4) {
         this.timerRunning = false;
         this.screenIndex = 2;
         return true;
      } else {
         return false;
      }
   }

   public int keyResult(int key) {
      if (!this.enabled) {
         return 2;
      } else if (this.exiting) {
         return 0;
      } else {
         int result = 0;
         if (this.screens == null) {
            // release builds the three screens, and it runs here whenever a key arrives and no
            // screens exist.
            this.release();
         }

         // The first key after the screens change only selects and resets the screen. Only later
         // keys reach update.
         if (this.current != null && this.current == this.screens[this.screenIndex]) {
            int[] selection = this.current.update(key);
            if (selection != null) {
               // selection[1] holds the chosen command: 1 and 5 start the session timer and return
               // 4, 24 opens the link and then exits, and 6 exits.
               if (selection[1] == 1) {
                  this.timerRunning = true;
                  result = 4;
               } else if (selection[1] == 24) {
                  GameMidlet.requestUrl(this.linkUrl);
                  this.exiting = true;
               } else if (selection[1] == 5) {
                  this.timerRunning = true;
                  result = 4;
               } else if (selection[1] == 6) {
                  this.exiting = true;
               }
            }
         } else {
            this.current = this.screens[this.screenIndex];
            this.current.reset();
         }

         // Returning 4 drops the screens and the current widget, so the next key rebuilds them and
         // starts again from screen 0.
         if (result != 0) {
            this.screenIndex = 0;
            GameSystem.clearSoftKeys();
            this.current = null;
            this.screens = null;
         }

         // Errors from destroyApp are swallowed. exiting stays true, so later keys return 0 and
         // paint and pointer input do nothing.
         if (this.exiting) {
            try {
               GameMidlet.getInstance().destroyApp(false);
            } catch (Exception ignored) {
            }
         }

         return result;
      }
   }

   public void paint(Graphics graphics) {
      if (this.enabled && !this.exiting) {
         if (this.current != null) {
            this.current.paintAt(graphics, 0, 0);
         }

      }
   }

   public void pointerPressed(int x, int y) {
      if (this.enabled && !this.exiting) {
         if (this.current != null) {
            this.current.handleKey(x, y);
         }

      }
   }

   public void run() {
   }

   public void release() {
      String intro = GameSystem.getText(230);
      String status = null;
      String expired = null;
      String footer = null;
      if (this.maxPlays > 0) {
         // The remaining count includes this launch: with maxPlays 5, the first play (playCount 1)
         // shows 5 and the fifth shows 1.
         intro = intro + "\\n" + GameSystem.formatText(GameSystem.getText(231), new String[]{"" + (this.maxPlays - this.playCount + 1)});
         if (this.playCount > this.maxPlays) {
            status = GameSystem.getText(232);
         } else {
            status = GameSystem.getText(233);
         }
      } else {
         status = GameSystem.getText(233);
      }

      // Without a link, the footer text is both the last line of the expired screen and the only
      // text of screen 2.
      if (this.hasLink) {
         GameSystem.addCommand(24, 234, (String[])null, 0);
         expired = status + "\\n" + GameSystem.getText(235);
         footer = GameSystem.getText(236);
      } else {
         footer = GameSystem.getText(237);
         expired = status + "\\n" + footer;
      }

      this.screens = new Widget[3];
      String title = GameSystem.getText(238);
      this.screens[0] = GameMidlet.getInstance().createScreen();
      this.screens[0].init(1, 2, 0);
      this.screens[0].setTitle(title, null, 1);
      this.screens[0].addItem(1, 1, intro, null, 0);
      this.screens[0].setSoftKey(1, 0);
      this.screens[0].layout(GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
      this.screens[1] = GameMidlet.getInstance().createScreen();
      this.screens[1].init(1, 2, 0);
      this.screens[1].setTitle(title, null, 1);
      this.screens[1].addItem(1, 1, expired, null, 0);
      if (this.hasLink) {
         this.screens[1].setSoftKey(24, 0);
      }

      this.screens[1].setSoftKey(6, 1);
      this.screens[1].layout(GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
      this.screens[2] = GameMidlet.getInstance().createScreen();
      this.screens[2].init(1, 2, 0);
      this.screens[2].setTitle(title, null, 1);
      this.screens[2].addItem(1, 1, footer, null, 0);
      if (this.hasLink) {
         this.screens[2].setSoftKey(24, 0);
      }

      // Screen 2 offers command 6 once the limit is passed and command 5 otherwise; keyResult
      // handles these as exit and as restarting the timer with result 4.
      if (this.playCount > this.maxPlays) {
         this.screens[2].setSoftKey(6, 1);
      } else {
         this.screens[2].setSoftKey(5, 1);
      }

      this.screens[2].layout(GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
   }

   public void setLevel(int delta) {
      // elapsed only advances while the timer runs and a timeout was set. Going past the timeout
      // stops the timer, selects screen 1 and sets the midlet phase to 5.
      if (this.timerRunning && this.timeout != 0) {
         this.elapsed += delta;
         if (this.elapsed > this.timeout) {
            this.screenIndex = 1;
            this.timerRunning = false;
            GameMidlet.getInstance().setPhase(5);
         }
      }

   }

   public String getTitle() {
      return !this.enabled ? null : GameSystem.getText(42);
   }

   /**
    * 4 when enabled and 2 otherwise, the same value keyResult returns when the menu is disabled.
    */
   public int getState() {
      return this.enabled ? 4 : 2;
   }
}
