package com.NortaTor.topmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file away from the main thread and tells the callback, on the main thread, whether
 * it is gone.
 */
final class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
   interface DeleteCallback {
      void onDeleted(boolean deleted);
   }

   private final DeleteCallback callback;

   AsyncFileDeleter(DeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      // Only the first path is used. The result is false when the file was absent or could not be
      // removed.
      return new File(paths[0]).delete();
   }

   @Override
   protected void onPostExecute(Boolean deleted) {
      // onPostExecute runs on the main thread, so the callback does too.
      callback.onDeleted(deleted);
   }
}
