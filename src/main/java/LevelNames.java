/*
 * Each lookup is a plain switch with its own fallback value, and only level 0 consults
 * Config.isAltEdition. The unlock flags and the selected level are static and start with only
 * level 0 unlocked. They move to and from a stream through load and save in a fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Per-level lookup tables for levels 0..4, plus five saved unlock flags and the selected level.
 */
public class LevelNames {
   private static int _selectedLevel = 0;
   /**
    * Indexed directly by level, so unlock and isUnlocked throw ArrayIndexOutOfBoundsException for
    * levels outside 0 to 4, while the lookups fall back to a default.
    */
   private static boolean[] _unlocked = new boolean[5];

   public static final int getSelectedLevel() {
      return _selectedLevel;
   }

   public static final void setSelectedLevel(int level) {
      _selectedLevel = level;
   }

   public static final boolean isUnlocked(int level) {
      return _unlocked[level];
   }

   public static final void unlock(int level) {
      _unlocked[level] = true;
   }

   public static final int getIconId(int level) {
      switch(level) {
      case 0:
         // Out-of-range levels give -1 here and in getSpriteId and getTextId; the other tables
         // fall back to a usable number.
         return Config.isAltEdition() ? 59 : 60;
      case 1:
         return 61;
      case 2:
         return 62;
      case 3:
         return 63;
      case 4:
         return 64;
      default:
         return -1;
      }
   }

   public static final int getNameId(int world) {
      // There is no range check: world 3 gives 265.
      return 262 + world;
   }

   public static final int getSpriteId(int level) {
      switch(level) {
      case 0:
         return 131142;
      case 1:
         return 131141;
      case 2:
         return 131143;
      case 3:
         return 131144;
      case 4:
         return 131145;
      default:
         return -1;
      }
   }

   public static final int getLabelId(int level) {
      switch(level) {
      case 0:
         return 70;
      case 1:
         return 71;
      case 2:
         return 72;
      case 3:
         return 73;
      case 4:
         return 74;
      default:
         return 70;
      }
   }

   public static final int getImageIndex(int level) {
      switch(level) {
      case 0:
         return Config.isAltEdition() ? 5 : 0;
      case 1:
         return 1;
      case 2:
         return 2;
      case 3:
         return 3;
      case 4:
         return 4;
      default:
         return 0;
      }
   }

   public static final int getRank(int level) {
      switch(level) {
      case 0:
         // Level 0's rank is 5 in the alt edition and 9999 otherwise; unknown levels get 1.
         return Config.isAltEdition() ? 5 : 9999;
      case 1:
         return 2;
      case 2:
         return 3;
      case 3:
      case 4:
         return 4;
      default:
         return 1;
      }
   }

   public static final int getSlot(int level) {
      switch(level) {
      case 0:
         return 0;
      case 1:
         return 1;
      case 2:
         return 2;
      case 3:
         return 3;
      case 4:
         return 4;
      default:
         return 0;
      }
   }

   public static final int getTextId(int level) {
      switch(level) {
      case 0:
         return 39;
      case 1:
         return 40;
      case 2:
         return 41;
      case 3:
         return 42;
      case 4:
         return 43;
      default:
         return -1;
      }
   }

   /**
    * Every branch, the default included, returns 100, just as every branch of getSpacing returns
    * 7.
    */
   public static final int getLimit(int level) {
      switch(level) {
      case 0:
         return 100;
      case 1:
         return 100;
      case 2:
         return 100;
      case 3:
         return 100;
      case 4:
         return 100;
      default:
         return 100;
      }
   }

   public static final int getSpacing(int level) {
      switch(level) {
      case 0:
         return 7;
      case 1:
         return 7;
      case 2:
         return 7;
      case 3:
         return 7;
      case 4:
         return 7;
      default:
         return 7;
      }
   }

   /**
    * Reads five booleans and then an int, the exact order save writes them in.
    */
   public static final void load(DataInputStream stream) throws IOException {
      for(int i = 0; i < 5; ++i) {
         _unlocked[i] = stream.readBoolean();
      }

      _selectedLevel = stream.readInt();
   }

   public static final void save(DataOutputStream stream) throws IOException {
      for(int i = 0; i < 5; ++i) {
         stream.writeBoolean(_unlocked[i]);
      }

      stream.writeInt(_selectedLevel);
   }

   public static final void reset() {
      // Starts at 1, so level 0 stays unlocked after a reset.
      for(int i = 1; i < 5; ++i) {
         _unlocked[i] = false;
      }

      _selectedLevel = 0;
   }

   static {
      // Runs once at class load, so level 0 is unlocked even when no save is ever loaded.
      unlock(0);
   }
}
