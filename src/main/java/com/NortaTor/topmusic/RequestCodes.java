package com.NortaTor.topmusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each call, so no two pending intents of
 * this process share one.
 */
final class RequestCodes {
   private static final AtomicInteger lastCode = new AtomicInteger(1000);

   private RequestCodes() {
   }

   static int next() {
      // The first code is 1001. Codes start over with each new process.
      return lastCode.incrementAndGet();
   }
}
