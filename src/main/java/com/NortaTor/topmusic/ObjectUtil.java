package com.NortaTor.topmusic;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
final class ObjectUtil {
   private ObjectUtil() {
   }

   /** Null-safe equality: two nulls are equal. */
   static boolean equal(Object a, Object b) {
      return a == null ? b == null : a.equals(b);
   }
}
