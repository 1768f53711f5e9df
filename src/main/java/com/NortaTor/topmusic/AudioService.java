/*
 * Turns start commands into playback. onStartCommand maps each action onto play, pause or stop.
 * play releases any old MediaPlayer, builds a new one for the chosen track and prepares it
 * asynchronously; onPrepared then starts it, and onCompletion asks the playlist for the next
 * track. Every state change goes through setState, which copies the state into the playlist and
 * broadcasts it. A PLAY for another playlist waits in pendingPlaylistId and pendingTrackIndex
 * until the static onPlaylistLoaded hook reaches the service through instance and hands over the
 * matching playlist on the main thread.
 */
package com.NortaTor.topmusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with the framework's MediaPlayer. Clients bind it through
 * LocalBinder and start it with its actions; it tells them what it does through local
 * broadcasts. Bundled tracks play from the app's assets, web files and live streams from their
 * URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
   MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

   public enum PlaybackState { Stopped, Preparing, Playing, Paused }

   static final String ACTION_START = "com.NortaTor.topmusic.audio.action.START";
   static final String ACTION_PLAY = "com.NortaTor.topmusic.audio.action.PLAY";
   static final String ACTION_PAUSE = "com.NortaTor.topmusic.audio.action.PAUSE";
   static final String ACTION_STOP = "com.NortaTor.topmusic.audio.action.STOP";
   static final String ACTION_PREVIOUS = "com.NortaTor.topmusic.audio.action.PREVIOUS";
   static final String ACTION_NEXT = "com.NortaTor.topmusic.audio.action.NEXT";

   /** The running service, which the playlist manager's hooks reach. */
   private static volatile AudioService instance;

   /** Where in the track to start playing, in milliseconds. */
   public int startPosition;
   /**
    * Null until setPlaylist or a matching onPlaylistLoaded sets it; the control paths check it
    * before use.
    */
   private Playlist playlist;
   private boolean autoStart;
   /**
    * Non-null only from play creating it until releasePlayer. Each track gets a new player, so the
    * listener callbacks compare against this field to ignore a released one.
    */
   private MediaPlayer player;
   private PlaybackState state = PlaybackState.Stopped;
   private AudioItem currentItem;
   private String nowPlayingText = "";
   /**
    * Set by a PLAY for a playlist other than the current one. Cleared once that playlist arrives,
    * or when its load intent was cancelled; a track index of -1 later plays the first track.
    */
   private String pendingPlaylistId;
   private int pendingTrackIndex = -1;
   private LocalBroadcastManager broadcaster;
   private final Handler handler = new Handler(Looper.getMainLooper());

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
      // Published for the static playlist hooks.
      instance = this;
   }

   @Override
   public void onDestroy() {
      releasePlayer();
      // Cleared only when no newer service has replaced this one.
      if (instance == this) {
         instance = null;
      }
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new LocalBinder<AudioService>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent matches no action and does nothing.
      String action = intent != null ? intent.getAction() : null;
      if (ACTION_START.equals(action)) {
         // Starts the current track only when auto-start is on and nothing is playing or paused,
         // so a repeated START leaves playback alone.
         if (autoStart && playlist != null && playlist.size() > 0 && !isPrepared()) {
            play(playlist.getCurrentIndex());
         }
      } else if (ACTION_PLAY.equals(action)) {
         // Without a track index, the playlist's current index is used, or 0 when there is no
         // playlist yet.
         int index = intent.getIntExtra("com.NortaTor.topmusic.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
         String playlistId = intent.getStringExtra("com.NortaTor.topmusic.extra.PLAYLIST_ID");
         if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another playlist: have the playlist manager load it, and play once it is loaded.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra("com.NortaTor.topmusic.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
               try {
                  loadIntent.send();
               } catch (PendingIntent.CanceledException e) {
                  // A cancelled load intent drops the wait, so the hook will not play that
                  // playlist when it arrives later.
                  pendingPlaylistId = null;
               }
            }
         } else {
            play(index);
         }
      } else if (ACTION_PAUSE.equals(action)) {
         pause();
      } else if (ACTION_STOP.equals(action)) {
         stop();
      } else if (ACTION_PREVIOUS.equals(action)) {
         if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentIndex());
         }
      } else if (ACTION_NEXT.equals(action)) {
         // MANUAL is passed for a user's skip; onCompletion passes TRACK_ENDED instead.
         if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
         }
      }
      // If the process is killed, the system does not restart the service to redeliver a command.
      return START_NOT_STICKY;
   }

   /** A playlist the manager loaded: played if a PLAY intent was waiting for it. */
   static void onPlaylistLoaded(final Playlist loaded) {
      final AudioService service = instance;
      if (service != null && loaded != null) {
         // Posted to the main looper so the playlist fields change on the same thread as the start
         // commands and player callbacks.
         service.handler.post(new Runnable() {
            @Override
            public void run() {
               // Only the requested, non-empty playlist replaces the current one: with "a"
               // pending, a loaded "b" is ignored and the wait goes on.
               if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId) && loaded.size() > 0) {
                  service.pendingPlaylistId = null;
                  service.playlist = loaded;
                  service.play(service.pendingTrackIndex);
               }
            }
         });
      }
   }

   /** A playlist the manager expanded: handled as a loaded one. */
   static void onPlaylistExpanded(Playlist expanded) {
      onPlaylistLoaded(expanded);
   }

   String getPlayAction() {
      return ACTION_PLAY;
   }

   String getPauseAction() {
      return ACTION_PAUSE;
   }

   String getStopAction() {
      return ACTION_STOP;
   }

   String getPreviousAction() {
      return ACTION_PREVIOUS;
   }

   String getNextAction() {
      return ACTION_NEXT;
   }

   Playlist getPlaylist() {
      return playlist;
   }

   void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   /** Whether the service starts playing its playlist by itself when it is started. */
   void setAutoStart(boolean autoStart) {
      this.autoStart = autoStart;
   }

   PlaybackState getState() {
      return state;
   }

   AudioItem getCurrentItem() {
      return currentItem;
   }

   boolean isPlaying() {
      return state == PlaybackState.Playing;
   }

   boolean isPaused() {
      return state == PlaybackState.Paused;
   }

   boolean isStopped() {
      return state == PlaybackState.Stopped;
   }

   /** Prepared: the player has a track it can play or is playing. */
   boolean isPrepared() {
      return state == PlaybackState.Playing || state == PlaybackState.Paused;
   }

   /** Whether the current track comes over the network. */
   boolean isStreaming() {
      // Any track that is not an asset counts, including a web file, while it is preparing,
      // playing or paused.
      return currentItem != null && !currentItem.isAsset() && state != PlaybackState.Stopped;
   }

   int getCurrentPosition() {
      // -1 while no track is playing or paused, because the player is then null or still
      // preparing.
      return isPrepared() ? player.getCurrentPosition() : -1;
   }

   int getDuration() {
      return isPrepared() ? player.getDuration() : -1;
   }

   String getNowPlayingText() {
      return nowPlayingText;
   }

   Playlist.ShuffleMode getShuffleMode() {
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   Playlist.RepeatMode getRepeatMode() {
      return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   void setRepeatMode(Playlist.RepeatMode mode) {
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
   }

   void seekTo(int position) {
      if (isPrepared()) {
         player.seekTo(position);
         Intent cast = broadcast("com.NortaTor.topmusic.broadcast.POSITION_CHANGED");
         cast.putExtra("com.NortaTor.topmusic.extra.SEEK_POSITION", position);
         broadcaster.sendBroadcast(cast);
      }
   }

   /** Plays the track at index; index -1 means the first. The paused current track resumes. */
   private void play(int index) {
      if (playlist == null || playlist.size() == 0) {
         return;
      }
      // -1 is the default pendingTrackIndex, so a pending PLAY without an index starts at the
      // first track.
      if (index == -1) {
         index = 0;
      }
      AudioItem item = playlist.getItem(index);
      if (item == null) {
         return;
      }
      // Resumes only when the paused index and an equal item are still current. A PLAY for index 3
      // while index 2 is paused drops the old player and prepares track 3 from its start.
      if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && item.equals(currentItem)) {
         player.start();
         setState(PlaybackState.Playing);
         return;
      }
      // Released before the index moves, so any late callback from the old player no longer
      // matches player and is ignored.
      releasePlayer();
      playlist.setCurrentIndex(index);
      currentItem = item;
      // Falls back to the uri when the track has no title.
      nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
      setState(PlaybackState.Preparing);
      broadcastNowPlaying();
      broadcaster.sendBroadcast(broadcast("com.NortaTor.topmusic.broadcast.TRACK_CHANGED"));
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
         .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      try {
         if (item.isAsset()) {
            String folder = playlist.folder;
            // An asset uri is relative to the playlist's folder: folder "rock" and uri "a.mp3"
            // open "rock/a.mp3"; with no folder, the uri is used as it is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The player does not need the descriptor to stay open once setDataSource has
            // returned.
            descriptor.close();
         } else {
            player.setDataSource(item.uri);
         }
         // Preparing asynchronously keeps network tracks from blocking the main thread; playback
         // continues in onPrepared.
         player.prepareAsync();
      } catch (IOException | RuntimeException e) {
         // A missing asset, bad path or rejected source ends playback and broadcasts the error.
         fail();
      }
   }

   private void pause() {
      if (state == PlaybackState.Playing) {
         player.pause();
         setState(PlaybackState.Paused);
      }
   }

   private void stop() {
      releasePlayer();
      nowPlayingText = "";
      setState(PlaybackState.Stopped);
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      // Ignores a player that has already been replaced by another track's.
      if (mp != player) {
         return;
      }
      // startPosition applies to the next prepared track only, then resets to 0.
      if (startPosition > 0) {
         mp.seekTo(startPosition);
         startPosition = 0;
      }
      mp.start();
      setState(PlaybackState.Playing);
   }

   /** A track that ended: the playlist says what plays next, or playing stops. */
   @Override
   public void onCompletion(MediaPlayer mp) {
      if (mp != player) {
         return;
      }
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
         releasePlayer();
         // Set directly, without a broadcast, so play does not take its paused-resume branch and
         // builds a fresh player; play's own setState calls announce the change.
         state = PlaybackState.Stopped;
         play(playlist.getCurrentIndex());
      } else {
         stop();
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      if (mp == player) {
         fail();
      }
      // Returning true keeps the player from also calling onCompletion after the error.
      return true;
   }

   /** The current track cannot be played: the error is told, and playing stops. */
   private void fail() {
      // fail leaves nowPlayingText as it is, so the message names the track that failed.
      String title = nowPlayingText;
      releasePlayer();
      setState(PlaybackState.Stopped);
      Intent cast = broadcast("com.NortaTor.topmusic.broadcast.ERROR");
      cast.putExtra("com.NortaTor.topmusic.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
      broadcaster.sendBroadcast(cast);
   }

   private void releasePlayer() {
      if (player != null) {
         player.release();
         player = null;
      }
   }

   private void setState(PlaybackState newState) {
      state = newState;
      if (playlist != null) {
         // Mirrored into the playlist so it holds the latest state.
         playlist.playerState = newState;
      }
      Intent cast = broadcast("com.NortaTor.topmusic.broadcast.STATE_CHANGED");
      cast.putExtra("com.NortaTor.topmusic.extra.STATE", newState.name());
      cast.putExtra("com.NortaTor.topmusic.extra.PLAYER_TYPE", 0);
      broadcaster.sendBroadcast(cast);
   }

   private void broadcastNowPlaying() {
      Intent cast = broadcast("com.NortaTor.topmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
      cast.putExtra("com.NortaTor.topmusic.extra.NOW_PLAYING_TEXT", nowPlayingText);
      broadcaster.sendBroadcast(cast);
   }

   private static Intent broadcast(String action) {
      Intent cast = new Intent(action);
      // A receiver's filter must list the default category to match these broadcasts.
      cast.addCategory(Intent.CATEGORY_DEFAULT);
      return cast;
   }
}
