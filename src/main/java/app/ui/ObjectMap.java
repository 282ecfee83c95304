/*
 * A chained hash table that uses hashCode and equals and accepts a null key. It uses a
 * power-of-two bucket array and a bit-spreading hash, and doubles the table at a 0.75 load. It
 * supports only get, containsKey and put, so entries are never removed.
 */
package app.ui;

public final class ObjectMap {
   private transient MapEntry[] buckets;
   private transient int size;
   private int threshold;
   private transient volatile int modCount;

   public ObjectMap() {
      // 16 buckets with a threshold of 12, which is three quarters of the capacity.
      threshold = 12;
      buckets = new MapEntry[16];
   }

   /**
    * Mixes high bits into the low ones, because the bucket index keeps only the low bits.
    */
   private static int hash(int h) {
      h ^= h >>> 20 ^ h >>> 12;
      return h ^ h >>> 7 ^ h >>> 4;
   }

   public final Object get(Object key) {
      int keyHash;
      MapEntry entry;
      Object entryKey;
      if (key != null) {
         keyHash = hash(key.hashCode());

         // The mask works as a modulo only because the length is a power of two; 16 buckets keep
         // the low 4 bits.
         for(entry = buckets[keyHash & buckets.length - 1]; entry != null; entry = entry.next) {
            if (entry.hash == keyHash) {
               entryKey = entry.key;
               if (entry.key == key || key.equals(entryKey)) {
                  return entry.value;
               }
            }
         }
      } else {
         // A null key always lives in bucket 0 with hash 0, the same values put uses for it.
         for(entry = buckets[0]; entry != null; entry = entry.next) {
            if (entry.key == null) {
               return entry.value;
            }
         }
      }

      return null;
   }

   public final boolean containsKey(Object key) {
      MapEntry found = null;
      MapEntry entry;
      int keyHash = key == null ? 0 : hash(key.hashCode());

      for(entry = buckets[keyHash & buckets.length - 1]; entry != null; entry = entry.next) {
         Object entryKey;
         // The key != null test lets a null key match only by identity.
         if (entry.hash == keyHash && ((entryKey = entry.key) == key || key != null && key.equals(entryKey))) {
            found = entry;
            break;
         }
      }

      return found != null;
   }

   public final Object put(Object key, Object value) {
      int keyHash;
      int index;
      MapEntry entry;
      if (key != null) {
         keyHash = hash(key.hashCode());
         index = keyHash & buckets.length - 1;

         for(entry = buckets[index]; entry != null; entry = entry.next) {
            Object entryKey;
            // An existing key has its value replaced and the old value returned. A new key returns
            // null, so a null result cannot tell a new key from one that held null.
            if (entry.hash == keyHash && ((entryKey = entry.key) == key || key.equals(entryKey))) {
               Object oldValue = entry.value;
               entry.value = value;
               return oldValue;
            }
         }
      } else {
         keyHash = 0;
         index = 0;

         for(entry = buckets[0]; entry != null; entry = entry.next) {
            if (entry.key == null) {
               Object oldValue = entry.value;
               entry.value = value;
               return oldValue;
            }
         }
      }

      ++modCount;
      this.insertEntry(keyHash, key, value, index);
      return null;
   }

   private void insertEntry(int keyHash, Object key, Object value, int index) {
      MapEntry head = buckets[index];
      buckets[index] = new MapEntry(keyHash, key, value, head);
      // The post-increment compares the old size, so the table grows when the 13th entry arrives:
      // size goes from 12 to 13, the table from 16 to 32 buckets, and the threshold to 24.
      if (size++ >= threshold) {
         int oldCapacity = buckets.length;
         // At 2^30 buckets the table stops growing and the threshold is raised so this branch
         // never runs again.
         if (oldCapacity == 1073741824) {
            threshold = Integer.MAX_VALUE;
         } else {
            MapEntry[] newBuckets = new MapEntry[oldCapacity * 2];
            MapEntry[] oldBuckets = buckets;
            int newCapacity = newBuckets.length;

            // move every entry into the doubled table
            for(int i = 0; i < oldBuckets.length; ++i) {
               MapEntry current = oldBuckets[i];
               MapEntry next;
               if (current != null) {
                  oldBuckets[i] = null;

                  // Entries keep their stored hash, so they are relinked without rehashing, each
                  // at the head of its new bucket; this reverses each chain's order.
                  do {
                     next = current.next;
                     int newIndex = current.hash & newCapacity - 1;
                     current.next = newBuckets[newIndex];
                     newBuckets[newIndex] = current;
                     current = next;
                  } while(next != null);
               }
            }

            buckets = newBuckets;
            // Equals three quarters of the new capacity: for an old capacity of 16 it is 16 + 8 =
            // 24.
            threshold = (oldCapacity * 2 >> 1) + (oldCapacity * 2 >> 2);
         }
      }

   }
}
