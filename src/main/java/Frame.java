// hash table of objects keyed by int, one chain per bucket
public class Frame {
   /**
    * Parallel per-bucket arrays: keys[b][i] is the key whose value is values[b][i]. A null row is
    * an empty bucket, and both fields are null after clear.
    */
   private int[][] keys;
   private Object[][] values;
   /**
    * Kept so get and put can rebuild empty tables of the same size after clear has nulled them.
    */
   private int capacity;

   public Frame(int size) {
      this.keys = new int[size][];
      this.values = new Object[size][];
      this.capacity = size;
   }

   public Object get(int key) {
      // Tables are rebuilt lazily here and in put, so the map can be used again after clear, and
      // the lookup then finds nothing.
      if (this.keys == null || this.values == null) {
         this.keys = new int[this.capacity][];
         this.values = new Object[this.capacity][];
      }

      int bucket = this.hash(key);
      int index = this.indexOf(bucket, key);
      // Null comes back both for an absent key and for a key stored with a null value.
      if (index < 0) {
         return null;
      } else {
         return this.values[bucket][index];
      }
   }

   public void put(int key, Object value) {
      if (this.keys == null || this.values == null) {
         this.keys = new int[this.capacity][];
         this.values = new Object[this.capacity][];
      }

      int bucket = this.hash(key);
      int index = this.indexOf(bucket, key);
      if (index != -1) {
         this.values[bucket][index] = value;
      } else {
         this.putInBucket(bucket, key, value);
      }

   }

   private int indexOf(int bucket, int key) {
      int notFound = -1;
      if (this.keys[bucket] != null) {
         for(int i = 0; i < this.keys[bucket].length; ++i) {
            if (this.keys[bucket][i] == key) {
               return i;
            }
         }

         return notFound;
      } else {
         return notFound;
      }
   }

   /**
    * Each new key grows the bucket's two arrays by exactly one and copies the old entries. A
    * bucket of n keys therefore copies n entries per insert. A matching key is overwritten in
    * place instead.
    */
   private void putInBucket(int bucket, int key, Object value) {
      if (this.keys[bucket] != null) {
         boolean found = false;

         for(int i = 0; i < this.keys[bucket].length; ++i) {
            if (this.keys[bucket][i] == key) {
               this.values[bucket][i] = value;
               found = true;
               break;
            }
         }

         if (!found) {
            int[] newKeys = new int[this.keys[bucket].length + 1];
            Object[] newValues = new Object[this.values[bucket].length + 1];

            for(int i = 0; i < this.keys[bucket].length; ++i) {
               newKeys[i] = this.keys[bucket][i];
               newValues[i] = this.values[bucket][i];
            }

            newKeys[newKeys.length - 1] = key;
            newValues[newValues.length - 1] = value;
            this.keys[bucket] = newKeys;
            this.values[bucket] = newValues;
         }

      } else {
         this.keys[bucket] = new int[1];
         this.keys[bucket][0] = key;
         this.values[bucket] = new Object[1];
         this.values[bucket][0] = value;
      }
   }

   /**
    * The unsigned shift leaves a value from 0 to 65535, so the remainder is never negative and
    * always indexes a bucket.
    */
   private int hash(int key) {
      int h = -1644122275 + key;
      h = h * -1644122275 - 1644122275;
      h = h * -1644122275 - 1644122275 + key;
      h = h * -1644122275 - 1644122275;
      h ^= h >> 10;
      h = h * -1644122275 - 1644122275;
      h >>>= 16;
      h %= this.keys.length;
      return h;
   }

   /**
    * With release true, every stored value is cast to Animation and released, so the table must
    * then hold only Animations. Afterwards both tables stay null until the next get or put
    * rebuilds them.
    */
   public void clear(boolean release) {
      for(int bucket = 0; bucket < this.keys.length; ++bucket) {
         if (this.values[bucket] != null) {
            for(int i = 0; i < this.values[bucket].length; ++i) {
               if (release) {
                  ((Animation)this.values[bucket][i]).release();
               }

               this.values[bucket][i] = null;
            }
         }
      }

      this.keys = null;
      this.values = null;
   }
}
