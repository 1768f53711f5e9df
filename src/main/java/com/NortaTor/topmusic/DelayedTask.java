package com.NortaTor.topmusic;

import android.os.Handler;

/**
 * A runnable that is run again and again after a delay on the main thread while "running" is set.
 * The owner starts it with handler.postDelayed(runnable, delayMillis) and stops it with
 * handler.removeCallbacks(runnable).
 */
final class DelayedTask {
   final Handler handler = new Handler();
   final long delayMillis;
   final Runnable runnable;
   volatile boolean running;

   DelayedTask(final Runnable task) {
      // The 500 ms wait runs from the end of one run to the start of the next.
      delayMillis = 500L;
      runnable = new Runnable() {
         @Override
         public void run() {
            task.run();
            // Checked after the task runs, so clearing running (even from inside the task) stops
            // the repeats after the current run.
            if (running) {
               handler.postDelayed(this, delayMillis);
            }
         }
      };
   }
}
