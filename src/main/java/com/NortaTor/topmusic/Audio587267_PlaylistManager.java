package com.NortaTor.topmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587267_PlaylistManager extends IntentService {

   /**
    * Static, so the playlist outlives a single service instance and is shared by the static
    * accessors and every queued intent in this process.
    */
   private static Playlist currentPlaylist;
   /**
    * The volatile fields are written on the worker thread and read on the main thread in
    * onStartCommand and onDestroy, so each side must see the other's latest value.
    */
   private volatile Playlist.PlaylistStore playlistStore;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Get an intent that loads a playlist file.
    * @param context The context for creating the intent.
    * @param filename The name of the file to load.
    * @return The intent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      // The filename must be non-empty. onHandleIntent reports ERROR_LOADING for a null or empty
      // name without reading anything.
      Intent intent = new Intent("com.NortaTor.topmusic.Audio587267.PlaylistManager.action.LOAD", null, context,
         Audio587267_PlaylistManager.class);
      intent.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILENAME", filename);

      // A max age of zero indicates that the file will never be too old.
      intent.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Get the status preference value.
    * @return The status.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences =
         contextWrapper.getSharedPreferences("com.NortaTor.topmusic.Audio587267.PlaylistManager", MODE_PRIVATE);
      if (preferences != null && preferences.contains("STATUS")) {
         String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         // valueOf throws IllegalArgumentException if the stored name is not a current
         // PlaylistStatus constant.
         status = PlaylistStatus.valueOf(statusName);
      }
      return status;
   }

   /**
    * Get the prefix to apply to constants.
    * @return The prefix.
    */
   public static String getPrefix() {
      // This matches the start of the action strings and the preference file name. Extra keys use
      // a shorter prefix and do not start with it.
      return "com.NortaTor.topmusic.Audio587267.PlaylistManager.";
   }

   /**
    * Set current playlist.
    * @param playlist The playlist to set.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Check if the expander is expanding for this application.
    * @return true if expanding, false otherwise.
    */
   static boolean isExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * Check if the playlist manager is loading or expanding for this application.
    * @return true if loading or expanding, false otherwise.
    */
   static boolean isBusy(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING ||
         status == PlaylistStatus.EXPANDING;
   }

   /**
    * Check if the playlist manager is saving or expanding for this application.
    * @return true if saving or expanding, false otherwise.
    */
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING ||
         status == PlaylistStatus.EXPANDING;
   }

   /**
    * Get current playlist.
    * @return The current playlist.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   public Audio587267_PlaylistManager() {
      // This name is used for the worker thread that processes intents.
      super("Audio587267_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // The broadcast manager is created here because it needs the service context, which is only
      // available once onCreate runs.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A store that is loading or saving is marked cancelled when the service is destroyed. A
      // save that the status still reports as SAVING is left alone, so its state is not
      // overwritten mid-write.
      if (status != PlaylistStatus.SAVING && playlistStore != null && (
         playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING || playlistStore.state == Playlist.PlaylistStore.StoreState.SAVING)){
         playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }

      if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
              playlistExpander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING)) {

         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         // The action strings must match createLoadIntent and the other senders exactly, or the
         // intent is silently ignored.
         if ("com.NortaTor.topmusic.Audio587267.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILENAME");
            final long maxAgeMilliseconds = intent.getLongExtra(
               "com.NortaTor.topmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
               86400000L); // Defaults to one day.

            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

               // Cancellation is checked after the load because a CANCEL can arrive while the file
               // is being read. In that case the loaded result is dropped and currentPlaylist is
               // left unchanged.
               if (!cancelled &&
                   (playlistStore == null || !playlistStore.isCancelled()) &&
                   (playlistExpander == null || !playlistExpander.isCancelled())) {
                  if (playlist != null) {

                     // Notify that the playlist was loaded.
                     if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only after a load that succeeded and was
                        // not cancelled.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                     }
                  } else {
                     // Notify that playlist was not loaded.
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND
                     // or ERROR_LOADING.
                     broadcast.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.STATUS", status.name());
                     broadcast.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILENAME", filename);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               } else {
                  // A load cancelled after reading reports CANCELLED_LOADING through the error
                  // broadcast, not PLAYLIST_NOT_LOADED.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if ("com.NortaTor.topmusic.Audio587267.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the current playlist
            Playlist playlist = null;

            // Id of the playlist being expanded.
            String playlistId = null;
            Playlist templatePlaylist = currentPlaylist;
            if (templatePlaylist != null) {
               playlistId = templatePlaylist.id;

               // Get ids of the string array resources that need to be loaded during the expansion.
               int fileRId = intent.getIntExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILES_RES_ID", 0);
               int titleRId = intent.getIntExtra("com.NortaTor.topmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descRId = intent.getIntExtra("com.NortaTor.topmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int typeRId = intent.getIntExtra("com.NortaTor.topmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

               // Get filename of the file to save this playlist into if there is one.
               // If there is none the playlist will not be saved.
               // A blank filename indicates that no playlist should be saved.
               final String filename = intent.getStringExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILENAME");

               boolean saveFile = false;
               // A null filename passes this check. savePlaylist later rejects it and reports
               // ERROR_SAVING.
               if (!"".equals(filename)) {
                  saveFile = intent.getBooleanExtra("com.NortaTor.topmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               // If a CANCEL was received before this intent was handled, the expansion is
               // never started, and is reported as cancelled below.
               if (cancelled) {
               } else if (templatePlaylist != null) {

                  // Get resources.
                  Resources r = getResources();
                  if (r != null) {

                     // Set up the expander.
                     playlistExpander = new Playlist.PlaylistExpander(
                        templatePlaylist.id,
                        templatePlaylist.description);

                     if (playlistExpander != null) {

                        // Set playlist container values so that all necessary metadata is
                        // always available.
                        String[] files = r.getStringArray(fileRId);
                        String[] titles = r.getStringArray(titleRId);
                        String[] descs = r.getStringArray(descRId);
                        String[] types = r.getStringArray(typeRId);
                        playlistExpander.items = templatePlaylist.items;
                        playlistExpander.sortOrder = templatePlaylist.sortOrder;
                        playlistExpander.sortType = templatePlaylist.sortType;
                        playlistExpander.flag = templatePlaylist.flag;

                        // Build the playlist.
                        playlist = playlistExpander.expand(
                           files,
                           titles, descs, types).build();
                     }
                  }
               }

               // The expander may have been cancelled from onStartCommand while expand was
               // running. That outcome takes precedence over a built playlist.
               if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {

                  // Report that the expansion was cancelled.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (playlist != null) {

                  // Notify that expansion was successful.
                  setStatus(PlaylistStatus.EXPANDED);
                  // The listener receives the playlist as it was before expansion, because
                  // currentPlaylist is only replaced with the expanded one below.
                  AudioService.onPlaylistExpanded(templatePlaylist);

                  // Broadcast expanded.
                  if (playlist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist becomes current before it is saved, so a later SAVE
                     // intent writes the expanded version.
                     currentPlaylist = playlist;
                     broadcast.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }

                  // Should the new playlist be saved?
                  if (saveFile) {
                     savePlaylist(playlist, filename);
                  }

               } else {

                  // Notify that the expansion was unsuccessful.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {

               // Notify that the expansion could not start.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if ("com.NortaTor.topmusic.Audio587267.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself. Setting it here also marks the status for a
            // save that is rejected before that point.
            setStatus(PlaylistStatus.SAVING);

            // Save playlist.
            savePlaylist(
               currentPlaylist,
               intent.getStringExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILENAME"));
         } else if ("com.NortaTor.topmusic.Audio587267.PlaylistManager.action.CANCEL".equals(action)) {
            // Nothing to do; cancelling is handled in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.NortaTor.topmusic.Audio587267.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling has to happen here, not in onHandleIntent. IntentService runs queued
            // intents one at a time on a worker thread, so a CANCEL intent would only be handled
            // after the work it is meant to stop. This method runs on the main thread as soon as
            // the intent arrives.
            cancelled = true;
            if (playlistStore != null) {
               playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }

            if (playlistExpander != null) {
               playlistExpander.cancel();
            }

            stopSelf();
         }
      }
      // CANCEL is still passed to super and queued. onHandleIntent then receives it and does
      // nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Load a playlist.
    * <p>Note: The load operation may be cancelled in which case this method will
    * return null. The caller should then ask the load status.</p>
    * @param filename The name of the file to load.
    * @param maxAgeMilliseconds The maximum age of the saved playlist, or zero for no limit.
    * @return The loaded playlist, or null if it was not loaded.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
      playlistStore = new Playlist.PlaylistStore();
      Playlist playlist = null;
      if (playlistStore != null) {

         try {
            // Get current date
            long currentTime = System.currentTimeMillis();

            // Load PlaylistStore
            playlistStore.load(this, filename);

            // Don't do anything if the operation was cancelled or failed.
            if (playlistStore.isCancelled() || playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
               // A failed store is reported as ERROR_LOADING by the caller's PLAYLIST_NOT_LOADED
               // broadcast.
               if (!playlistStore.isCancelled()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            // Get elapsed time
            long elapsedTime = currentTime - playlistStore.timestamp;

            if (maxAgeMilliseconds > 0) {

               // The playlist is stale if the saved timestamp lies in the future
               // or is older than the maximum age.
               if (elapsedTime < 0 || elapsedTime > maxAgeMilliseconds) {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }
            }

            // Generate playlist
            playlist = new Playlist(playlistStore, this);

            // Store the status.
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

          } catch (FileNotFoundException fileNotFound) {

            // File was not found.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {

      boolean success = false;
      // A null playlist or a null or empty filename skips writing and falls through to the
      // ERROR_SAVING broadcast.
      if (playlist != null && filename != null && !"".equals(filename)) {

         // Notify that saving is in progress
         setStatus(PlaylistStatus.SAVING);

         // Create a store from the playlist to be saved.
         playlistStore = new Playlist.PlaylistStore(playlist);

         if (playlistStore == null) {
            return;
         }

         try {
            playlistStore.state = Playlist.PlaylistStore.StoreState.SAVING;

            DataOutputStream out = null;
            try {
               out = new DataOutputStream(new BufferedOutputStream(openFileOutput(
                  filename, Context.MODE_PRIVATE
               )));

               playlistStore.write(out);
               playlistStore.state = Playlist.PlaylistStore.StoreState.SAVED;
            } catch (IOException e) {
               // Mark the store as failed and pass the error on.
               playlistStore.state = Playlist.PlaylistStore.StoreState.FAILED;
               // Rethrowing skips the success steps. The finally block still closes the stream,
               // and the outer catch absorbs the error.
               throw e;
            }
            finally {
               // flush or close can throw too. The outer catch then leaves success false, even
               // though the store state is already SAVED. The stream is closed even if flush throws.
               if (out != null) {
                  try {
                     out.flush();
                  } finally {
                     out.close();
                  }
               }
            }

            // Saved successfully.
            success = true;
            // SAVED is recorded only after the stream has been flushed and closed without an
            // error.
            setStatus(PlaylistStatus.SAVED);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      if (success) {
         Intent broadcast = new Intent();
         broadcast.setAction("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_SAVED");
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILENAME", filename);
         broadcastManager.sendBroadcast(broadcast);
      } else {
         // This overwrites SAVING or any earlier status, so listeners reading STATUS see
         // ERROR_SAVING.
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Set the current status into saved preferences.
    * @param status The status to set as the current status.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences preferences = getSharedPreferences("com.NortaTor.topmusic.Audio587267.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            // commit writes synchronously, so the static readers called from other components see
            // the new status as soon as this returns.
            editor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The status sent is the field at the time of the call, so callers set the status before
      // broadcasting an error.
      broadcast.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.STATUS", status.name());

      // Only non-null identifiers are attached. Receivers must allow FILENAME and PLAYLIST_ID to
      // be missing.
      if (filename != null) {
         broadcast.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         broadcast.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      broadcastManager.sendBroadcast(broadcast);
   }
}
