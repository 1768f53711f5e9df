/*
 * Displays one audio playlist in a RecyclerView with a transport bar, and drives playback by
 * binding to AudioService and sending it play, pause, stop, previous and next intents. The shared
 * `playlist` field is compared with the service's playlist through isSamePlaylist, and that test
 * decides whether the seek bar, buttons, title and broadcasts reflect what the service is doing.
 * Playlists come either straight from resource arrays or from Audio587267_PlaylistManager, which
 * answers load, expand and save intents with local broadcasts handled by PlaylistManagerReceiver.
 * A bound AudioCacheService is reconciled with the files on storage by CacheSyncTask, and the
 * track context menu sets sounds, shares text or opens track-info dialogs filled by background
 * tasks. Services are bound and receivers registered in onStart and released in onStop, so service
 * callbacks and broadcasts only arrive between the two.
 */
package com.NortaTor.topmusic;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the transport buttons and as the PlaylistAdapter's track-click and
 * context-menu listener; updateAdapter passes the activity as the adapter's first three
 * constructor arguments, so row taps reach onTrackClicked and long presses reach
 * onCreateTrackContextMenu.
 */
public class Audio587267 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, 
    PlaylistAdapter.TrackContextMenuListener {
  /**
   * Ids for the two managed dialogs. DIALOG_GETTING_TRACK_INFO is shown first as a progress dialog
   * while onPrepareDialog starts a metadata task; the task's callback removes it and shows
   * DIALOG_TRACK_INFO with the collected fields.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request codes for the three sound targets. They serve both as ActivityCompat permission
   * request codes and as pendingRequestCode values, and setSoundWithPermission and
   * onRequestPermissionsResult map each one to the matching RingtoneManager type.
   */
  private static final int REQUEST_CODE_RINGTONE = 1;
  private static final int REQUEST_CODE_NOTIFICATION = 2;
  private static final int REQUEST_CODE_ALARM = 3;
  /**
   * Passed to startActivityForResult for the system write-settings screen; it must stay distinct
   * from the three permission codes so onActivityResult can recognize the return from that screen.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * Maximum playlist age in milliseconds sent with LOAD intents; 86,400,000 ms is 24 hours.
   * onCreate sends 0 instead when it is restoring a track-info dialog, and onRestart sends this
   * value after the manager reports a saved playlist.
   */
  private static final long PLAYLIST_REFRESH_INTERVAL = 86400000L;
  // Context menu groups.
  private static final int RINGTONE_GROUP_ID = 1;
  /**
   * The context menu item id carries the track position and the group id selects the action in
   * onContextItemSelected. onCreateTrackContextMenu adds only the track-info, ringtone,
   * notification, alarm and share groups; the cache and playback groups are dispatched in
   * onContextItemSelected as well but are not added by this class.
   */
  private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
  private static final int ALARM_SOUND_GROUP_ID = 3;
  private static final int SHARE_GROUP_ID = 4;
  private static final int TRACK_INFORMATION_GROUP_ID = 6;
  private static final int PLAY_CACHED_ITEM_GROUP_ID = 11;
  private static final int CACHE_GROUP_ID = 12;
  private static final int CANCEL_QUEUE_GROUP_ID = 13;
  private static final int START_GROUP_ID = 14;
  private static final int START_CURRENT_GROUP_ID = 15;
  private static final int PAUSE_GROUP_ID = 16;
  private static final int STOP_GROUP_ID = 17;
  private static final int RESET_GROUP_ID = 18;
  private static final int DELETE_GROUP_ID = 19;

  /**
   * Position of this class in the activity_000_classes array, found once in onCreate; it stays -1
   * when no entry matches. CategoryNames uses it for the fallback share text.
   */
  int activityIndex = -1;
  /**
   * Hold the sound type and track position while a permission dialog, the system settings screen
   * or the permission callback is pending; -1 in either means nothing is pending, and each outcome
   * resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingOption = -1;
  /**
   * Reread from PodcastPreferences at every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Playlist shown in the list. It is replaced by the playlist manager's broadcasts, or by the
   * service's own instance when the bound service already holds the same playlist, so later index
   * changes are seen by both sides.
   */
  private Playlist playlist;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cache reconciliation started on each cache-service connection and cancelled in onStop.
   */
  private CacheSyncTask syncTask;
  private TextView trackTitleView;
  /**
   * Last text passed to setTrackTitle. It survives recreation through the instance state and
   * decides whether stop events and refreshPlaybackUi overwrite the title.
   */
  private String statusText;
  /**
   * One toast reused by showToast, so a new message replaces the one on screen instead of queuing
   * behind it.
   */
  private Toast toast = null;
  private LocalBroadcastManager broadcastManager;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
   * the service connection or by updateAdapter, whichever first sees both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;
  /**
   * When true, the next service connection or updateAdapter starts playback from the first track;
   * onCreate sets it to false.
   */
  private boolean refreshPending;
  /**
   * Content view of the track-info dialog, inflated by onCreateDialog and filled by
   * onPrepareDialog; onSaveInstanceState reads its scroll position from it.
   */
  View trackInfoView;
  /**
   * True while the track-info dialog should be visible; saved across recreation and cleared by the
   * dialog's OK and cancel listeners.
   */
  boolean showingTrackInfo;
  /**
   * Set when refresh progress is requested before the refresh menu item exists;
   * onCreateOptionsMenu starts the progress once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; set from Playlist.isExpandable or from the
   * saved state.
   */
  private boolean needRefreshAction;
  /**
   * Whether the playlist is built by the playlist manager rather than straight from resources; it
   * gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;
  /**
   * Fields of the track-info dialog. They are set right before showDialog(DIALOG_TRACK_INFO), read
   * by onPrepareDialog and written to the instance state so a recreated activity can show the same
   * dialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched and the task fetching it. onContextItemSelected sets the
   * track, onPrepareDialog starts the task, and the task callbacks, the progress dialog's cancel
   * listener and onDestroy clear them.
   */
  AudioItem pendingTrack;
  TrackInfoTask pendingTask;
  /**
   * Uri of the last live stream whose info request failed; isNewHtml compares against it so that
   * stream is not fetched again. It is saved across recreation under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * Tints for active and idle controls, recomputed by applyThemeColor from the toolbar theme.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * playerBinding is set when bindService is called and playerConnected when the connection
   * callback arrives. onStart binds only when both are false, and onStop unbinds when either is
   * true, so a binding still in progress is released as well.
   */
  private boolean playerConnected = false;
  private boolean playerBinding = false;
  /**
   * Switches for the context-menu actions and the toolbar share item; they are not reassigned in
   * this class.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Created with the activity, so posted runnables run on its main thread; task callbacks use it
   * to change dialogs and dialog fields on that thread.
   */
  private final Handler handler = new Handler();
  private int swatchColor;
  /**
   * Display rotation read in onCreate.
   */
  private int lastRotationValue = -1;
  /**
   * Shared by all instances; isParentReachable asks it whether up navigation is available.
   */
  private static NavigationChecker navigationChecker = new NavigationChecker();

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
      // The binder is a LocalBinder whose serviceRef yields the service; the result can be null,
      // which is why the checks below test audioService again.
      audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
      playerConnected = true;
      // Redraws the transport bar for the newly known service state; a paused service that holds
      // this playlist also starts the blinking elapsed time.
      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startProgressBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no tracks takes this playlist from position 0 with auto start turned off,
        // so playback begins only through the automatic starts below or a user action.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // Service playlist is empty.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          // We are hooking up to a service already playing the audio.
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
          // The adapter is pointed at the service's instance so its highlighted row follows the
          // service's current track.
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // autoPlayTrack takes precedence over refreshPending and both are cleared, so at most one
        // automatic start happens per connection.
        if (autoPlayTrack >= 0) {
          // We got here from the notification shortcut, so play the designated track.
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        } else if (refreshPending) {
          // We just refreshed the playlist, so start playback from the first track.
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // Indicator icons follow the modes stored in preferences, which getShuffleMode and
      // getRepeatMode read before looking at any playlist.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy, so code
      // that tests it for null still sees the old service.
      playerConnected = false;
    }
  };

  private AudioCacheOps cacheCallback;

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
      // Same binder pattern as the player: the cache service comes from the LocalBinder's
      // serviceRef.
      cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
      cacheBound = true;
      // Bring the cache file into memory. If it's different from the current file, save and switch to it.
      String cacheFile = "audio_cache.dat";
      // Switches the service to the shared cache file. If a map from a different file is loaded,
      // that map is registered and saved under its old name before switching with false; if the
      // map has no file name the switch passes true; with no map loaded the switch passes false.
      if (cacheFile.length() > 0) {
        if (cacheService.cacheMap != null) {
          if (!cacheFile.equals(cacheService.currentFile)) {
            if (cacheService.currentFile != null && cacheService.currentFile.length() > 0) {
              AudioCacheService.registerCacheMap(cacheService.currentFile, cacheService.cacheMap);
              cacheService.saveCache(cacheService.currentFile);
              cacheService.setCurrentFile(cacheFile, false);
            } else {
              cacheService.setCurrentFile(cacheFile, true);
            }
          }
        } else {
          cacheService.setCurrentFile(cacheFile, false);
        }
      }
      // Merge this activity's own cache data file in the background.
      String fileName = "Audio587267_cache.dat";
      // The activity-specific cache file is handed to AudioCacheLoader with MERGE_AND_DELETE set,
      // unless the service recorded it as not found or it already is the service's current file.
      if (fileName.length() > 0 && !AudioCacheService.wasNotFound(cacheService, fileName)
          && !fileName.equals(cacheService.currentFile)) {
        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
        intent.putExtra("com.NortaTor.topmusic.extra.FILENAME", fileName);
        intent.putExtra("com.NortaTor.topmusic.extra.MERGE_AND_DELETE", true);
        cacheService.startService(intent);
      }
      // A fresh sync task runs on every cache connection and is kept in syncTask so onStop can
      // cancel it; its activity field is set before execute because doInBackground reads
      // everything through it.
      syncTask = new CacheSyncTask();
      syncTask.activity = Audio587267.this;
      syncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // cacheService itself is left set here; onStop clears it when it unbinds.
      cacheBound = false;
      cacheCallback = null;
    }
  };

  /**
   * Each run flips the elapsed-time label between visible and invisible. startProgressBlink
   * schedules it through the DelayedTask's handler, and stopProgressUpdates removes it and forces
   * the label visible.
   */
  private DelayedTask progressBlinker = new DelayedTask(new Runnable() {
    private boolean visible = false;
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        visible = !visible;
      }
    }
  });

  /**
   * Polls the service once per second while it plays: each run redraws position and label and
   * reposts itself only if isPlaying is still true, so the chain ends on its own after pause or
   * stop. A position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int playerPosition = audioService.getCurrentPosition();
        if (playerPosition != -1) {
          seekBar.setProgress(playerPosition);
          setCurrentTimeText(TimeFormatter.format(playerPosition));
        } else {
          seekBar.setProgress(playerPosition);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds share text for a track. A title with any of artist, album or year gains a
   * parenthesized, comma-separated suffix, and web links append the uri. For title Song, no
   * artist, album Live and year 1999 the text is Song (Live, 1999). Without a title the uri alone
   * is used; with neither the description is empty. The result is formatted into
   * R.string.listening_to.
   */
  private String describeItem(AudioItem trackItem) {
    String itemDescription = "";
    if (trackItem != null) {
      boolean haveArtist, haveAlbum, haveYear;
      String title = trackItem.title;
      if (title != null && title.length() > 0) {
        String artist = trackItem.artist;
        String album = trackItem.album;
        String year = trackItem.year;
        haveArtist = (artist != null && artist.length() > 0);
        haveAlbum = (album != null && album.length() > 0);
        haveYear = (year != null && year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        if (trackItem.isWebLink()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += trackItem.uri;
        }
        itemDescription = title;
      } else {
        String uri = trackItem.uri;
        if (uri != null && uri.length() > 0) {
          itemDescription = trackItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, itemDescription);
  }
  /**
   * Stores the request in pendingRequestCode and pendingOption, then asks for external-storage
   * write permission if it is missing: through a confirmation dialog when a rationale is due,
   * otherwise directly. Either way the answer arrives in onRequestPermissionsResult, which reads
   * pendingOption. When the permission is already granted the sound is set at once and the pending
   * pair is reset.
   */
  private void setSoundWithPermission(int which, int option) {
    pendingRequestCode = which;
    pendingOption = option;
    int permissionCheck = ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Only BUTTON_POSITIVE requests the permission, using pendingRequestCode as the request
        // code; any other button drops the pending request.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio587267.this,
                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
              break;
            default:
              pendingRequestCode = -1;
              pendingOption = -1;
              break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingOption = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
      return;
    }
    // Codes other than the three sound codes fall through without setting anything, and the
    // pending pair is reset regardless.
    switch (which) {
    case REQUEST_CODE_RINGTONE:
      setSound(option, RingtoneManager.TYPE_RINGTONE);
      break;
    case REQUEST_CODE_NOTIFICATION:
      setSound(option, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case REQUEST_CODE_ALARM:
      setSound(option, RingtoneManager.TYPE_ALARM);
      break;
    }
    pendingRequestCode = -1;
    pendingOption = -1;
  }
  /**
   * Shows a confirmation dialog with the given message. Both callers supply a click listener that
   * acts only on BUTTON_POSITIVE and resets the pending request for any other button, plus a
   * cancel listener that resets it on dismissal.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this).b(message).a(listener);
    builder.a.l = builder.a.a.getText(android.R.string.cancel);
    builder.a.n = listener;
    builder.a(cancelListener).a().show();
  }
  /**
   * Handles the return from the system write-settings screen. If the permission is now granted,
   * the saved request is replayed through setSoundWithPermission, which still has to pass the
   * storage permission check; if not, the request is dropped. Other request codes only reach the
   * superclass.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingOption != -1) {
          setSoundWithPermission(pendingRequestCode, pendingOption);
        }
      } else {
        pendingRequestCode = -1;
        pendingOption = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio587267_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared NavigationChecker with the key material.
    return navigationChecker.isAvailable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  @Override
  public String[] getParentClassNamesArray() {
    // Same class list that onCreate searches to compute activityIndex.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Event handlers
  @Override
  public final void onTrackClicked(int position) {
    // Negative positions are ignored; RecyclerView reports a row that is no longer bound as -1.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each added item uses the track position as its item id so onContextItemSelected can find the
   * track again. Nothing is added for an invalid position; a null item only loses the header title
   * and the track-info entry. The ringtone entry also requires a phone-capable device.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem trackItem = playlist.getItem(position);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        menu.add(TRACK_INFORMATION_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneCapable()) {
        menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onClick(final View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands the service this playlist and asks it to play the playlist's current index, or 0
    // when there is no playlist, with 0 as the PLAYER_TYPE extra.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.NortaTor.topmusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.NortaTor.topmusic.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // When the service is playing a different playlist, previous and next only move this
      // playlist's cursor and redraw the list; no playback starts.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapt = recyclerView.getAdapter();
          if (adapt != null) {
            adapt.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapt = recyclerView.getAdapter();
          if (adapt != null) {
            adapt.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a toast
      // for the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        // Set shuffle mode to shuffle.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        // Set shuffle mode to sequential.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
    }
  }

  /**
   * Background pass that makes the cache service's records agree with the files on storage and
   * with what the player is doing. doInBackground reads the activity's playlist and services
   * directly and returns whether any record changed; onPostExecute then redraws the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio587267 activity;
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Compare the playlist with the state kept by the cache service.
        boolean canCheckDownload = false;
        // A mounted or read-only volume allows checking for files. If neither holds, no file can
        // be found, so every item flagged as cached loses its flag and every DOWNLOADED item is
        // set to NONE.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
          canCheckDownload = true;
        }
        // With auto download on, QUEUED items start downloading, except live streams and items
        // that are not cacheable.
        boolean autoDownload = DownloadSettings.isAutoDownload();
        if (activity.audioService != null) {
          // See what's playing, if anything.
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem playingItem;
          if (playingThisPlaylist) {
            playingItem = activity.audioService.getCurrentItem();
          } else {
            // The empty AudioItem matches no item in the playlist.
            playingItem = AudioItem.empty();
          }
          // Do what we need to do for every item in the playlist.
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String mapKey = audioItem.uri;
              boolean currentItem = false;
              // Is this the currently-playing audio item?
              if (playingItem != null && audioItem.uri != null && playingItem.uri != null) {
                // Both uris are normalized and compared ignoring case, so two spellings that
                // normalize to the same text count as the playing item.
                String itemText = AudioItem.normalizeUri(audioItem.uri);
                String playingText = AudioItem.normalizeUri(playingItem.uri);
                currentItem = itemText.equalsIgnoreCase(playingText);
              }
              // Only items the cache service already knows are reconciled here; the playing item
              // is still passed to setItemState below whether or not the service knows it.
              if (activity.cacheService.hasItem(mapKey)) {
                CacheItem cacheItem = activity.cacheService.getItem(mapKey);
                // If the cache item is marked as downloaded, see if it actually is downloaded from our side.
                if (cacheItem.cached) {
                  boolean downloaded = false;
                  if (canCheckDownload && activity.cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                      downloaded = f.exists();
                    }
                  }
                  if (!downloaded) {
                    // The file is actually NOT in the cache.
                    activity.cacheService.setItemFlag(mapKey, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // This item is not flagged as cached but is marked "downloaded", so see if it has a file.
                  boolean downloaded = false;
                  if (canCheckDownload && activity.cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                      downloaded = f.exists();
                    }
                  }
                  if (downloaded) {
                    // The file really is in the cache.
                    activity.cacheService.setItemFlag(mapKey, true);
                  } else {
                    // This file isn't cached, so fix its state.
                    activity.cacheService.setItemState(mapKey, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // A PLAYING or STREAMING record left on an item that the service is not currently
                // playing from this playlist is reset to STOPPED.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadItem(audioItem.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!playingThisPlaylist || !currentItem) {
                    activity.cacheService.setItemState(mapKey, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // If this item is played (etc.), mark it so.
              if (playingThisPlaylist && currentItem) {
                // For the item the service is on, the record copies the service: STREAMING or
                // PLAYING while playing, PAUSED while paused. Any other service state leaves the
                // record as it is.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    // It's streaming
                    activity.cacheService.setItemState(mapKey, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemState(mapKey, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemState(mapKey, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // There's no audio service bound. If we have downloaded items, fix their state.
          int count = activity.playlist.size();
          // Without a bound player only the cached flag and the DOWNLOADED state are checked;
          // playback states are left untouched.
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String mapKey = audioItem.uri;
              if (activity.cacheService.hasItem(mapKey)) {
                CacheItem cacheItem = activity.cacheService.getItem(mapKey);
                // If the cache item is marked as downloaded, see if it actually is downloaded from our side.
                if (cacheItem.cached) {
                  boolean downloaded = false;
                  if (canCheckDownload && activity.cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                      downloaded = f.exists();
                    }
                  }
                  if (!downloaded) {
                    // The file is actually NOT in the cache.
                    activity.cacheService.setItemFlag(mapKey, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // This item is not flagged as cached but is marked "downloaded", so see if it has a file.
                  boolean downloaded = false;
                  if (canCheckDownload && activity.cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                      downloaded = f.exists();
                    }
                  }
                  if (downloaded) {
                    // The file really is in the cache.
                    activity.cacheService.setItemFlag(mapKey, true);
                  } else {
                    // This file isn't cached, so fix its state.
                    activity.cacheService.setItemState(mapKey, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      return changed;
    }
    @Override
    protected final void onPostExecute(Object param) {
      // The result is unboxed from the Boolean returned by doInBackground; a cancelled task skips
      // the redraw.
      Boolean changed = (Boolean)param;
      if (isCancelled()) {
        return;
      }
      if (changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapt = activity.recyclerView.getAdapter();
        if (adapt != null) {
          adapt.notifyDataSetChanged();
        }
      }
    }
    @Override
    protected final void onCancelled() {
    }
  }

  // Receiving messages
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

/**
 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; neither
 * action changes anything here.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.NortaTor.topmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
      // No action
    } else if ("com.NortaTor.topmusic.SetRingtoneService.ERROR".equals(action)) {
      // No action
    }
  }
}

/**
 * Handles results of the load, expand and save intents sent to Audio587267_PlaylistManager. The
 * new playlist is read from the manager's static current playlist, not from the intent, and keeps
 * the repeat and shuffle modes in force before it arrived.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // The service is repointed only when it is bound and either has no playlist or holds the
      // same playlist as the one being replaced; a service holding another playlist is left alone.
      boolean updateService = true;
      if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
        updateService = false;
      }
      // Preserve the modes of the current playlist, then grab the playlist that was sent.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      Playlist newPlaylist = Audio587267_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        // syncServicePlaylist carries the playing track's index into the new playlist and may hand
        // it to the service; the setPlaylist below then applies it again when updateService
        // allows.
        syncServicePlaylist(playlist);
        updateAdapter();
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
        // Loaded playlists are saved back at once; expanded ones are saved by the manager itself
        // because expandPlaylist asks for SAVE_AFTER_EXPANDING.
        savePlaylist();
        if (updateService) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
        }
        refreshPlaybackUi();
        if (audioService != null && isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
          startProgressBlink();
        }
      }
    } else if ("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // No stored playlist could be loaded, so the list is rebuilt from the resource arrays.
      expandPlaylist();
    } else if ("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      boolean updateService = true;
      if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
        updateService = false;
      }
      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      Playlist newPlaylist = Audio587267_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        syncServicePlaylist(playlist);
        updateAdapter();
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
        if (updateService) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
        }
      }
      // The refresh progress started by expandPlaylist is stopped whether or not a playlist
      // arrived.
      stopRefreshProgress();
    } else if ("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      // No action
    } else if ("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.ERROR".equals(action)) {
      String status = intent.getStringExtra("com.NortaTor.topmusic.PlaylistManager.extra.STATUS");
      if (status != null) {
        // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
        // IllegalArgumentException for any other string. Only ERROR_EXPANDING has an effect: it
        // stops the refresh progress.
        PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
        switch (statusValue) {
        case ERROR_SAVING:
        case ERROR_LOADING:
          break;
        case ERROR_EXPANDING:
          stopRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}

/**
 * Applies AudioService broadcasts to the transport bar, but only while the service holds this
 * activity's playlist; every other broadcast is dropped.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (!isPlayingThisPlaylist()) {
      return;
    }
    if ("com.NortaTor.topmusic.broadcast.STATE_CHANGED".equals(action)) {
      String state = intent.getStringExtra("com.NortaTor.topmusic.extra.STATE");
      // The STATE extra must be a PlaybackState name; Enum.valueOf throws for an unknown name or
      // for null.
      AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
      switch (stateValue) {
      case Paused:
        updatePlayButtons(false);
        startProgressBlink();
        break;
      case Stopped:
        // onStop clears seekBar, so a stop event can arrive with the field empty; it is looked up
        // again before resetting.
        if (seekBar == null) {
          seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
        updatePlayButtons(false);
        stopProgressUpdates();
        // The title is blanked unless it already shows the no-track text.
        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
          setTrackTitle("");
        }
        break;
      case Preparing:
        if (audioService != null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        updatePlayButtons(true);
        stopProgressUpdates();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
        break;
      // refreshPlaybackUi schedules progressUpdater; stopProgressUpdates afterwards only ends the
      // paused blink and leaves that schedule running.
      case Playing:
        refreshPlaybackUi();
        updatePlayButtons(true);
        stopProgressUpdates();
        break;
      default:
        break;
      }
      // The list is redrawn on every state change so the row highlight follows the service.
      RecyclerView.Adapter adapt = recyclerView.getAdapter();
      if (adapt != null) {
        adapt.notifyDataSetChanged();
      }
    } else if ("com.NortaTor.topmusic.broadcast.POSITION_CHANGED".equals(action)) {
      if (seekBar != null) {
        int position = intent.getIntExtra("com.NortaTor.topmusic.extra.SEEK_POSITION", 0);
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      }
    } else if ("com.NortaTor.topmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      String text = intent.getStringExtra("com.NortaTor.topmusic.extra.NOW_PLAYING_TEXT");
      // Empty text becomes the no-track string. Non-empty text is blanked while the service is
      // stopped and the title shows something other than no-track, matching the Stopped handling
      // above.
      if (text == null || text.length() == 0) {
        text = getString(R.string.no_track);
      } else {
        if (audioService != null) {
          AudioService.PlaybackState status = audioService.getState();
          if (status == AudioService.PlaybackState.Stopped && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
      }
      setTrackTitle(text);
    } else if ("com.NortaTor.topmusic.broadcast.TRACK_CHANGED".equals(action)) {
      // No handling here.
    } else if ("com.NortaTor.topmusic.broadcast.ERROR".equals(action)) {
      // Error messages replace the title; a missing message leaves it as is.
      String text = intent.getStringExtra("com.NortaTor.topmusic.extra.ERROR_MESSAGE");
      if (text != null) {
        setTrackTitle(text);
      }
    }
  }

}

  /**
   * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
   * before each showing.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case DIALOG_TRACK_INFO:
      // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll offset.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
      builder.a.f = builder.a.a.getText(R.string.track_info_dialog_title);
      builder.a(trackInfoView);
      // OK and cancel both clear showingTrackInfo, so a recreated activity does not reopen a
      // dialog the user dismissed.
      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface d, int which) {
          showingTrackInfo = false;
        }
      };
      builder.a(okListener);
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      };
      builder.a(cancelListener);
      android.support.v7.app.c dialog = builder.a();
      return dialog;
    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog pd = new ProgressDialog(this);
      pd.setMessage(getString(R.string.getting_track_info));
      // Canceling with the BACK button cancels the task in progress.
      pd.setIndeterminate(true);
      // Cancelling the progress dialog cancels the running info task and removes the dialog so the
      // next request builds a new one; with no task running the cancel has no further effect.
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface e) {
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingTrack = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
      return pd;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog (int id, Dialog dialog) {
    // Fills the track-info view from the trackInfo fields. Each of artist, album, year, stream
    // details and description shows its heading, divider and text only when its string is
    // non-empty; for an empty artist all three artist views are GONE. An empty title shows
    // track_has_no_title.
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        View divider;
        TextView text;
        final ScrollView scroll;
        text = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistDivider  = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumDivider  = trackInfoView.findViewById(R.id.album_line);
        text = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearDivider  = trackInfoView.findViewById(R.id.year_line);
        text = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        divider  = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        View descHeading = trackInfoView.findViewById(R.id.description_heading);
        divider  = trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descHeading != null) {
            descHeading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            // Restore the saved scroll position once the text is laid out.
            scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // Posting runs the scroll after the pending layout pass, which restores
              // trackInfoScrollY against the newly set text.
              scroll.post(new Runnable() {
                @Override
                public final void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descHeading != null) {
            descHeading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Someone asked for track info, so we've been shown and are working on it.
      final AudioItem trackItem = pendingTrack;
      // Fetching starts here, each time the progress dialog is shown: onContextItemSelected only
      // stores pendingTrack and shows the dialog.
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          // It's a live stream.
          // If the URL is different from the bad URL we last tried to parse,
          // try to grab and parse info.
          if (isNewHtml(trackItem.uri)) {
            pendingTrack = trackItem;
            // On error the uri is stored in lastBadHtml, so the next request for the same stream
            // skips the fetch and shows only the item's own title and description.
            ShoutcastInfoTask.Callback callback = new ShoutcastInfoTask.Callback() {
              @Override
              public final void onInfoReady(ShoutcastInfo info) {
                showTrackInfo(trackItem, info);
              }
              @Override
              public final void onError() {
                lastBadHtml = trackItem.uri;
                showTrackInfo(trackItem, ShoutcastInfo.empty());
              }
            };
            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
            pendingTask = task;
            task.execute(new String[] { trackItem.uri });
            return;
          }
          // Don't bother parsing the HTML again. We already know it's bad.
          showTrackInfo(trackItem, ShoutcastInfo.empty());
          return;
        }
        pendingTrack = trackItem;
        // Shared by the asset and HTTP tasks. Both outcomes clear the pending pair at once and
        // post the dialog changes to the handler; on success missing fields become empty strings
        // and the stream section is cleared.
        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
          @Override
          public final void onInfoReady(final AudioItem info) {
            pendingTask = null;
            pendingTrack = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  trackInfoTitle = info.title != null ? info.title : "";
                  trackInfoAlbum = info.album != null ? info.album : "";
                  trackInfoArtist = info.artist != null ? info.artist : "";
                  trackInfoYear = info.year != null ? info.year : "";
                  trackInfoDescription = info.description != null ? info.description : "";
                  trackInfoShoutcast = "";
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
          }
          @Override
          public final void onError() {
            pendingTask = null;
            pendingTrack = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              });
            }
          }
        };
        // Bundled tracks are read through an asset file descriptor. The path joins the playlist
        // folder and the uri: folder music with uri a.mp3 gives music/a.mp3, and a null or empty
        // folder gives a.mp3. If the asset cannot be opened the progress dialog is removed and no
        // info is shown.
        if (trackItem.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(callback);
          pendingTask = task;
          try {
            String url = trackItem.uri;
            String folder = playlist.folder;
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingTrack = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              });
            }
            return;
          }
        }
        // Every other non-stream item is fetched over HTTP from its uri.
        HttpInfoTask task = new HttpInfoTask(callback);
        pendingTask = task;
        task.execute(new String[] { trackItem.uri });
        return;
      }
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            // There is no pending item, so for some reason we got called without one being queued.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  /**
   * The item id is the track position given in onCreateTrackContextMenu, and -1 goes to the
   * superclass. A case whose feature is disabled or whose conditions fail breaks out and still
   * returns true, so the selection is consumed without action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
    case TRACK_INFORMATION_GROUP_ID:
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(index);
        if (trackItem != null) {
          pendingTrack = trackItem;
          // Only records the track; onPrepareDialog for the progress dialog starts the fetch.
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    case RINGTONE_GROUP_ID:
      if (ringtoneEnabled) {
        // Sound actions first need the system write-settings permission on API 23 and later;
        // without it the user is sent to the settings screen and onActivityResult resumes the
        // request.
        if (canWriteSettings()) {
          setSoundWithPermission(REQUEST_CODE_RINGTONE, index);
        } else {
          requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
        }
        return true;
      }
      break;
    case NOTIFICATION_SOUND_GROUP_ID:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          setSoundWithPermission(REQUEST_CODE_NOTIFICATION, index);
        } else {
          requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
        }
        return true;
      }
      break;
    case ALARM_SOUND_GROUP_ID:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          setSoundWithPermission(REQUEST_CODE_ALARM, index);
        } else {
          requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
        }
        return true;
      }
      break;
    case SHARE_GROUP_ID:
      if (shareEnabled) {
        Intent sharingIntent = null;
        String shareBody;
        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
          AudioItem shareItem = playlist.getItem(index);
          if (shareItem != null) {
            shareBody = describeItem(shareItem);
            // An empty description falls back to the category name looked up from activityIndex.
            if (shareBody.length() == 0) {
              String category = CategoryNames.getName(this, activityIndex);
              shareBody = getString(R.string.listening_to, category);
            }
            sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        if (sharingIntent != null) {
          startActivity(sharingIntent);
          return true;
        }
      }
      break;
    case PLAY_CACHED_ITEM_GROUP_ID:
      if (playlist != null) {
          AudioItem streamItem = playlist.getItem(index);
          if (streamItem != null && streamItem.isCacheable() && !streamItem.type.isLiveStream()) {
            // A fresh request code per PendingIntent keeps it from being matched with an existing
            // one whose intent differs only in extras.
            int pendingId = RequestCodes.next();
            // Queue the item for playing when it's completely downloaded.
            Playlist thisPlaylist = playlist;
            String itemTitle = streamItem.title;
            // The play intent carries the index, player type, playlist id, manager prefix and
            // optional title, plus a PendingIntent that reloads the playlist JSON; the whole
            // intent is wrapped as a PendingIntent and passed along with the download request.
            Intent playIntent = new Intent("com.NortaTor.topmusic.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.NortaTor.topmusic.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.NortaTor.topmusic.extra.PLAYER_TYPE", 0);
            if (thisPlaylist != null) {
              playIntent.putExtra("com.NortaTor.topmusic.extra.PLAYLIST_ID", thisPlaylist.id);
            }
            playIntent.putExtra("com.NortaTor.topmusic.extra.PLAYLIST_MANAGER_PREFIX",
                Audio587267_PlaylistManager.getPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
              playIntent.putExtra("com.NortaTor.topmusic.extra.TITLE", itemTitle);
            }
            Intent loadIntent = Audio587267_PlaylistManager.createLoadIntent(this, "Audio587267_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            playIntent.putExtra("com.NortaTor.topmusic.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // If the cache service is bound, download it that way. Otherwise, queue up the download.
            if (cacheService != null) {
              cacheService.startDownload(streamItem.uri, false, true, pendingIntent);
            } else {
              Intent intent = new Intent("com.NortaTor.topmusic.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.NortaTor.topmusic.extra.FROM_URI", streamItem.uri);
              intent.putExtra("com.NortaTor.topmusic.extra.AUTOPLAY", true);
              intent.putExtra("com.NortaTor.topmusic.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      break;
    case CACHE_GROUP_ID:
      if (playlist != null) {
          AudioItem streamItem = playlist.getItem(index);
          if (streamItem != null && streamItem.isCacheable() && !streamItem.type.isLiveStream()) {
            // If the cache service is bound, download it that way. Otherwise, queue up the download.
            if (cacheService != null) {
              cacheService.downloadItem(streamItem.uri);
            } else {
              Intent intent = new Intent("com.NortaTor.topmusic.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.NortaTor.topmusic.extra.FROM_URI", streamItem.uri);
              intent.putExtra("com.NortaTor.topmusic.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
      break;
    case DELETE_GROUP_ID:
      if (playlist != null) {
          if (cacheService != null) {
            AudioItem streamItem = playlist.getItem(index);
            if (streamItem != null) {
              cacheService.deleteItem(streamItem.uri);
              return true;
            }
          } else {
            AudioItem streamItem = playlist.getItem(index);
            if (streamItem != null) {
              Intent intent = new Intent("com.NortaTor.topmusic.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.NortaTor.topmusic.extra.FROM_URI", streamItem.uri);
              startService(intent);
              return true;
            }
          }
      }
      break;
    case CANCEL_QUEUE_GROUP_ID:
      if (playlist != null) {
        if (cacheService != null) {
          AudioItem streamItem = playlist.getItem(index);
          if (streamItem != null) {
            String fileName = streamItem.uri;
            // Is this item in a queued or downloading state?
            if (cacheService.cacheMap != null && fileName != null && fileName.length() > 0) {
              // Only QUEUED or DOWNLOADING items are cancelled, and only while the cache service
              // is bound; the cancel goes to FileDownloader with the service's current cache file
              // name.
              CacheItem.CacheState state = cacheService.cacheMap.getState(fileName);
              if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // Just cancel it.
                Intent intent = new Intent("com.NortaTor.topmusic.FileDownloader.action.CANCEL", null,
                    cacheService.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.NortaTor.topmusic.extra.FROM_URI", fileName);
                intent.putExtra("com.NortaTor.topmusic.extra.TIMESTAMP", System.currentTimeMillis());
                // Send the cache file name so the downloader knows which cache to update.
                intent.putExtra("com.NortaTor.topmusic.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                cacheService.startService(intent);
                return true;
              }
            }
          }
        }
      }
      break;
    case PAUSE_GROUP_ID:
      if (audioService != null && playlist != null) {
          boolean isPlaybackInProgress = false;
          // Pause and stop act only when the service holds this playlist and the chosen row is its
          // current track.
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(index)) {
              isPlaybackInProgress = true;
            }
          }
          if (isPlaybackInProgress) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return true;
          }
      }
      break;
    case STOP_GROUP_ID:
      if (audioService != null && playlist != null) {
          boolean isPlaybackInProgress = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(index)) {
              isPlaybackInProgress = true;
            }
          }
          if (isPlaybackInProgress) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return true;
          }
      }
      break;
    case RESET_GROUP_ID:
      if (audioService != null && playlist != null) {
          boolean isPlaybackInProgress = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(index)) {
              isPlaybackInProgress = true;
            }
          }
          // Reset rewinds the current track to 0 and stores 0 as the cache value for the row's
          // uri; for another row only the stored value is cleared. Without a cache service and
          // with a non-current row nothing happens and the list is not redrawn.
          if (isPlaybackInProgress) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemValue(playlist.getItemUri(index), 0);
            }
          } else if (cacheService != null) {
            cacheService.setItemValue(playlist.getItemUri(index), 0);
          } else {
            return true;
          }
          RecyclerView.Adapter adapt = recyclerView.getAdapter();
          if (adapt != null) {
            adapt.notifyDataSetChanged();
          }
          return true;
      }
      break;
    case START_GROUP_ID:
    case START_CURRENT_GROUP_ID:
      // Both start groups play the chosen position.
      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    default:
      return super.onContextItemSelected(item);    
    }
    return true;
  }

  /**
   * Builds the screen, restores saved dialog and menu state, then obtains the playlist: from the
   * playlist manager when it is expandable, otherwise directly from the resource arrays. Service
   * binding waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    int index;
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio587267_activity_title);
    {
      // The transport bar comes from a ViewStub. With NO_ID the inflated root keeps the id from
      // its own layout instead of taking the stub's.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        View bar = stub.inflate();
        if (bar == null) {
          stub.setVisibility(View.GONE);
        }
      }
    }
    // The music_controls layout was inflated synchronously, so its views are available now.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    {
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) {
        button.setOnClickListener(this);
      }
    }
    {
      ImageButton button = (ImageButton)findViewById(R.id.next);
      if (button != null) {
        button.setOnClickListener(this);
      }
    }
    {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
        button.setOnClickListener(this);
      }
    }
    {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null) {
        button.setOnClickListener(this);
      }
    }
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    String[] activityClassNames;
    // Find this activity's index in the activity class list.
    String thisClassName;
    // Matches the package name plus a dot plus each array entry against the class name; for an
    // entry Audio587267 in package p the candidate is p.Audio587267.
    if (activityIndex == -1) {
      activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
      thisClassName = getClass().getName();
      String prefix = getPackageName() + ".";
      index = -1;
      int classCount = activityClassNames.length;
      for (int i = 0; i < classCount; i++) {
        if (thisClassName.equals(prefix + activityClassNames[i])) {
          index = i;
          break;
        }
      }
      activityIndex = index;
    }
    boolean wasTrackInfoShown = false;
    boolean wasGettingTrackInfo = false;
    // Keys read here must match those written in onSaveInstanceState, including LastBad7Html.
    if (savedInstanceState != null) {
      wasTrackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasTrackInfoShown;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      wasGettingTrackInfo = (pendingTrack != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack defaults to -1, meaning no track is started automatically.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    refreshPending = false;
    // While the manager is busy no new request is sent; its pending broadcast delivers the
    // playlist, and an expansion in progress restarts the refresh progress.
    if (!Audio587267_PlaylistManager.isBusy(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The max age is 0 when a track-info dialog was open or being fetched before recreation,
        // otherwise PLAYLIST_REFRESH_INTERVAL.
        long maxAge = (wasTrackInfoShown || wasGettingTrackInfo) ? 0 : PLAYLIST_REFRESH_INTERVAL;
        loadPlaylist(maxAge);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once, with modes taken from preferences.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.prefix = "Audio587267/playlist_1026120_872899_587267";
        builder.origin = Playlist.Builder.Origin.RESOURCES;
        Resources res = getResources();
        String[] files = res.getStringArray(R.array.Audio587267_track_files);
        String[] titles = res.getStringArray(R.array.Audio587267_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio587267_track_descriptions);
        String[] types = res.getStringArray(R.array.Audio587267_track_types);
        builder.addTracks(files, titles, descriptions, types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        playlist = builder.build();
        updateAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // Only a fresh start recomputes these flags; after recreation the saved values are kept.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
      }
      if (Audio587267_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadBannerAd(this, adHolder);
    // Set the initial orientation.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();
    if (d != null) {
      lastRotationValue = d.getRotation();
    }
    // -1 makes applyThemeColor derive the colors from the toolbar theme; onToolbarSwatchReady
    // calls it again with the theme it receives.
    applyThemeColor(-1);
  }

  /**
   * Share is pinned to the toolbar when enabled. The refresh item is kept only when
   * needRefreshAction is set, and progress deferred by startRefreshProgress is started once the
   * item is found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is kept on the toolbar.
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadBannerAd(this, adHolder);
  }

  @Override
  protected void onDestroy() {
    // The running info task is cancelled, and audioService is dropped here, the only place that
    // clears it.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Shuffle choices are not marked handled, so the superclass also sees them; repeat choices count
   * as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    if (itemId == R.id.stop) {
      handled = true;
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (itemId == R.id.refresh) {
      handled = true;
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
    } else if (itemId == R.id.goto_current_track) {
      handled = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else if (itemId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (itemId == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (itemId == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    } else if (itemId == R.id.share) {
      handled = true;
      String shareBody = "";
      // Without a prepared service the text comes from the playlist's current item; otherwise from
      // the service's now-playing text, skipped when it is the no-track string, plus the uri for
      // web links. An empty result falls back to the category name.
      if (audioService == null || !audioService.isPrepared()) {
        // No audio track is playing, but there might be a current track.
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareBody = describeItem(playlist.getCurrentItem());
        }
      } else {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0) {
          if (!nowPlaying.equals(getString(R.string.no_track))) {
            shareBody = getString(R.string.listening_to, nowPlaying);
          }
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isWebLink()) {
          if (shareBody.length() > 0) {
            shareBody += " ";
          }
          shareBody += audioItem.uri;
        }
      }
      if (shareBody.length() == 0) {
        String category = CategoryNames.getName(this, activityIndex);
        shareBody = getString(R.string.listening_to, category);
      }
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
      startActivity(sharingIntent);
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll position and playback state are written to preferences each time the activity pauses.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries matching the stored shuffle and repeat modes before the menu
    // opens.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          item = subMenu.findItem(R.id.shuffle_mode_off);
        } else {
          item = subMenu.findItem(R.id.shuffle_mode_on);
        }
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int subMenuId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            subMenuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            subMenuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = subMenu.findItem(subMenuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case REQUEST_CODE_RINGTONE:
      // pendingOption still holds the track position stored before the request. The pending pair
      // is cleared after every result, including codes passed to the superclass.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSound(pendingOption, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case REQUEST_CODE_NOTIFICATION:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSound(pendingOption, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case REQUEST_CODE_ALARM:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setSound(pendingOption, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingOption = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-built playlists are refreshed here. EXPANDED triggers a new expansion and SAVED
    // a load with the one-day max age; any other status does nothing.
    if (!playlistExpandable) {
      return;
    }
    AdLoader.reset();
    PlaylistStatus newPlaylistSyncState = Audio587267_PlaylistManager.readStatus(this);
    if (newPlaylistSyncState == PlaylistStatus.EXPANDED) {
      expandPlaylist();
    } else if (newPlaylistSyncState == PlaylistStatus.SAVED) {
      loadPlaylist(PLAYLIST_REFRESH_INTERVAL);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change; onPause clears the
    // mark.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // pendingTrack is written only while a fetch is pending; onCreate treats its presence as an
    // interrupted fetch.
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html",lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        // The live scroll offset of the open track-info dialog is captured so onPrepareDialog can
        // restore it.
        View scroll = trackInfoView.findViewById(R.id.scrollview);
        if (scroll != null) {
          trackInfoScrollY = scroll.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Bind the playback service.
    playerType = PodcastPreferences.getPlayerType(this);
    // The player is bound only when neither connected nor binding, which keeps repeated onStart
    // calls from binding twice. The intent carries the START action and player type 0.
    if (!playerConnected && !playerBinding) {
      playerBinding = true;
      Intent intent = new Intent("com.NortaTor.topmusic.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.NortaTor.topmusic.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // The cache service is bound on every start that does not already hold it; its connection
      // callback starts a new CacheSyncTask.
      bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }
    // Register to receive service messages.
    // Start with the audio service.
    if (audioReceiver == null) {
      // Each receiver is created only if the previous onStop released it, so one instance per
      // action set is registered with the LocalBroadcastManager.
      IntentFilter intentFilter = new IntentFilter("com.NortaTor.topmusic.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.NortaTor.topmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.NortaTor.topmusic.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.NortaTor.topmusic.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.NortaTor.topmusic.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    // Set the ringtone and playlist receivers.
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.NortaTor.topmusic.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.NortaTor.topmusic.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.NortaTor.topmusic.Audio587267.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    // audioService may still reference the service from before the last onStop, since only
    // onDestroy clears it, so this redraw can reflect that service until the new connection
    // arrives.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An idle manager gets the current playlist saved; a busy one is left to finish.
    if (playlistExpandable) {
      if (!Audio587267_PlaylistManager.isBusy(this)) {
        savePlaylist();
      }
    }
    // The sync task is cancelled before the cache service is unbound; its loops and onPostExecute
    // check for cancellation.
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    // Unregister service receivers and unbind the services.
    if (playerConnected || playerBinding) {
      unbindService(playerConnection);
      playerConnected = false;
      playerBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so later updates look them up again; refreshPlaybackUi rewrites the
    // title while trackTitleView is null.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int stroke, int theme) {
    // A stroke of -1 leaves the bar background unchanged; theme goes to applyThemeColor in either
    // case.
    if (stroke != -1) {
      swatchColor = stroke;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(swatchColor);
      }
    }
    // Make sure the controls are colored to match the toolbar.
    applyThemeColor(theme);
  }

  // Local methods

  private void savePlaybackState() {
    // Stores the first completely visible row (0 when none is fully visible), the playlist's
    // player state name and its current index in activity-private preferences; updateAdapter
    // scrolls back to listIndex.
    if (layoutManager != null) {
      // Remember the scrolling state.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  /**
   * True when the bound service holds the same playlist as this activity by isSamePlaylist rather
   * than identity. Most UI code uses this to decide whether service state applies here.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  private boolean isPhoneCapable() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules ringtones
    // out.
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  /**
   * Saves the request, then asks for confirmation before opening the system screen where the user
   * grants this package write access to system settings. That screen returns through
   * onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingRequestCode = type;
    pendingOption = position;
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent sysIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          sysIntent.setData(Uri.parse("package:com.NortaTor.topmusic"));
          startActivityForResult(sysIntent, REQUEST_CODE_WRITE_SETTINGS);
          break;
        default:
          pendingRequestCode = -1;
          pendingOption = -1;
          break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingOption = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
  }

  /**
   * Clears the pending fetch and, on the handler, replaces the progress dialog with the track-info
   * dialog for a live stream. Without stream info the title is the item's own; otherwise a
   * non-empty song title follows it after a blank line, and five lines of status, listeners, peak,
   * maximum and bitrate fill the stream section. Artist, album and year are blanked and the
   * description comes from the item.
   */
  private void showTrackInfo(final AudioItem useItem, final ShoutcastInfo info) {
    pendingTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // ShoutcastInfo.empty() is compared by reference, so only that exact value or null
          // counts as no info.
          if (info == null || info == ShoutcastInfo.empty()) {
            // No info to get from Shoutcast. 
            trackInfoTitle = useItem.title;
            trackInfoShoutcast = "";
          } else {
            String lineEnd = System.getProperty("line.separator");
            String newline = lineEnd + lineEnd;
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = useItem.title + newline + info.getSongTitle();
            } else {
              trackInfoTitle = useItem.title;
            }
            // A non-zero streamStatus counts as online.
            String statusLine = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listenersLine = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakLine = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxLine = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrateLine = getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast =
                statusLine + lineEnd +
                listenersLine + lineEnd +
                peakLine + lineEnd +
                maxLine + lineEnd +
                bitrateLine;
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = useItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /**
   * Hands a freshly received playlist to the service while keeping its current track. The
   * activity's current playlist is compared field by field with the service's; if they differ and
   * the new playlist is not the same playlist as the service's, the service is left untouched.
   * Otherwise the service's current item is located in the new playlist, the player state is
   * copied over, and the new playlist is given to the service.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        Playlist current = playlist;
        boolean identical = true;
        if (current != servicePlaylist) {
          if (current != null) {
            if (!ObjectUtil.equal(servicePlaylist.name, current.name)
                || !ObjectUtil.equal(servicePlaylist.id, current.id)
                || !ObjectUtil.equal(servicePlaylist.activityClass, current.activityClass)
                || !ObjectUtil.equal(servicePlaylist.folder, current.folder)
                || !ObjectUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                || !ObjectUtil.equal(servicePlaylist.origin, current.origin)
                || !ObjectUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                || !ObjectUtil.equal(servicePlaylist.filePrefix, current.filePrefix)
                || !ObjectUtil.equal(servicePlaylist.items, current.items)
                || !ObjectUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
              identical = false;
            }
          } else {
            identical = false;
          }
        }
        if (!identical) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Find the service's current item in the new playlist.
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if the item there matches the item being played.
          // Otherwise the new playlist is searched by equals, then by uri ignoring case: a service
          // item B.mp3 that equals nothing but matches b.mp3 at position 5 yields index 5.
          if (trackIndex == -1
              || !AudioItem.same(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            trackIndex = -1;
            if (currentItem != null) {
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (currentItem.equals(newPlaylist.items.get(i))) {
                    trackIndex = i;
                    break;
                  }
                }
              }
              if (trackIndex == -1) {
                String uri = currentItem.uri;
                if (newPlaylist.items != null && uri != null) {
                  int size = newPlaylist.items.size();
                  for (int i = 0; i < size; i++) {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                      trackIndex = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index that was not found stays -1, and the new playlist keeps its own current
          // index.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Makes the index current, then plays it only if the adapter's playlist has an item there. The
   * service gets this playlist with auto start off before the PLAY intent. trackTitleView is
   * cleared so refreshPlaybackUi rewrites the title; if the player is not connected the same
   * intent is used to bind.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem playItem = null;
    if (adapter != null && adapter.playlist != null) {
      playItem = adapter.playlist.getItem(index);
    }
    if (playItem == null) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.NortaTor.topmusic.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!playerConnected) {
        playerBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }
  /**
   * Starts a rebuild of the playlist from the resource arrays by the playlist manager. A template
   * playlist with the prefix, source, modes and class name is stored as the manager's current
   * playlist first; the EXPAND intent names the arrays and asks for a save afterwards. The answer
   * comes back as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    // Expand the default playlist from the resources.
    Intent intent = new Intent("com.NortaTor.topmusic.Audio587267.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio587267_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.prefix = "Audio587267/playlist_1026120_872899_587267";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    Audio587267_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587267_track_files);
    intent.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587267_track_titles);
    intent.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio587267_track_descriptions);
    intent.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587267_track_types);
    intent.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILENAME", "Audio587267_playlist.json");
    intent.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on first use or points the existing one at the current playlist, then
   * scrolls back to the saved listIndex. A pending autoPlayTrack, or else a pending refresh,
   * starts playback only when the service is stopped or paused on a different playlist, so a track
   * paused from this playlist is not restarted.
   */
  private void updateAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      // Restore the scrolling state, which might have changed.
      int savedIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isFinalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isFinalPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        // autoPlayTrack is consumed even when playback was not started.
        autoPlayTrack = -1;
      } else if (!refreshPending) {
        return;
      } else {
        boolean isFinalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isFinalPlaylist)) {
          playTrackAt(0);
        }
      }
      refreshPending = false;
    }
  }
  /**
   * Asks the manager to load the stored playlist file, sending maxAge as MAX_AGE_MILLISECS; the
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.NortaTor.topmusic.Audio587267.PlaylistManager.action.LOAD", null, this,
        Audio587267_PlaylistManager.class);
    intent.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILENAME", "Audio587267_playlist.json");
    intent.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  /**
   * Preferences opened by a fixed name, so the shuffle and repeat modes stored there are shared by
   * any code opening the same name, unlike the per-activity preferences used for scroll position.
   */
  private SharedPreferences getActivityPreferences() {
    return getSharedPreferences("com.NortaTor.topmusic.AudioActivity", Context.MODE_PRIVATE);
  }
  /**
   * The stored PLAYLIST_MODE wins, with SEQUENTIAL as default, so the playlist and service
   * fallbacks apply only when no preferences object is returned. A stored string that names no
   * ShuffleMode makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode newMode = null;
    SharedPreferences preferences = getActivityPreferences();
    if (preferences != null) {
      String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      newMode = Playlist.ShuffleMode.valueOf(modeString);
    }
    if (newMode == null) {
      if (playlist != null) {
        newMode = playlist.shuffleMode;
      } else if (audioService != null) {
        newMode = audioService.getShuffleMode();
      } else {
        newMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return newMode;
  }
  /**
   * Same lookup for REPEAT_MODE, with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode newMode = null;
    SharedPreferences preferences = getActivityPreferences();
    if (preferences != null) {
      String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      newMode = Playlist.RepeatMode.valueOf(modeString);
    }
    if (newMode == null) {
      if (playlist != null) {
        newMode = playlist.repeatMode;
      } else if (audioService != null) {
        newMode = audioService.getRepeatMode();
      } else {
        newMode = Playlist.RepeatMode.OFF;
      }
    }
    return newMode;
  }
  // Playlist stuff
  private void refreshPlaybackUi() {
    // Looks up the seek bar afresh and redraws the whole transport bar. If this playlist is not
    // the one playing, everything resets to 0:00 and the no-track title with play showing.
    // Otherwise the seek range, times and title follow the service, progressUpdater is scheduled
    // while playing, and a listener forwards user drags to seekTo.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopProgressUpdates();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the view was never looked up, no text was set, or it
          // shows no-track, so text already set from a broadcast is kept.
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTimeText(time);
          int duration = audioService.getDuration();
          if (duration != -1) {
            time = TimeFormatter.format(duration);
          } else {
            time = "0:00";
          }
          setTotalTimeText(time);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Programmatic progress changes are ignored; a user drag seeks only while this
            // playlist is playing but updates the time label in either case.
            if (fromUser && audioService != null) {
              // A user-requested seek.
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              String time = TimeFormatter.format(progress);
              setCurrentTimeText(time);
            }
          }
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayButtons(audioService.isPlaying());
      }
    }
  }
  /**
   * The running flag keeps a second call from posting the blinker twice.
   */
  private void startProgressBlink() {
    if (progressBlinker != null) {
      DelayedTask blinker = progressBlinker;
      if (!blinker.running) {
        blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
        blinker.running = true;
      }
    }
  }
  /**
   * Cancels the blinker and makes the label visible again, but only once setCurrentTimeText has
   * found currentTimeView; progressUpdater is not affected.
   */
  private void stopProgressUpdates() {
    if (progressBlinker != null && currentTimeView != null) {
      DelayedTask blinker = progressBlinker;
      blinker.handler.removeCallbacks(blinker.runnable);
      blinker.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and other
   * values restore the shuffle drawable with the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode newValue) {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (newValue) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE:
        color = activeColor;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  /**
   * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF both use the plain repeat
   * drawable and differ only in tint, active versus inactive.
   */
  private void updateRepeatIcon(Playlist.RepeatMode newValue) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (newValue) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  /**
   * Sets the mode on both playlists and persists it under PLAYLIST_MODE, which getShuffleMode
   * reads first. Switching to SHUFFLE reshuffles the local playlist, and the service's copy
   * receives the same order if its item count matches or it has no items; otherwise it reshuffles
   * itself. With a local order of 10 and 10 service items the order is copied; with 12 service
   * items the service shuffles.
   */
  private void setShuffleMode(Playlist.ShuffleMode newValue, String message) {
    if (playlist != null) {
      playlist.shuffleMode = newValue;
      if (newValue == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newValue;
      if (newValue == Playlist.ShuffleMode.SHUFFLE) {
        boolean needShuffle = true;
        if (playlist != null && playlist.shuffleOrder != null) {
          if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
              playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
            needShuffle = false;
          }
        }
        if (needShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(newValue);
    SharedPreferences preferences = getActivityPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newValue.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  /**
   * Applies the mode to the service and the local playlist, updates the icon and persists it under
   * REPEAT_MODE; a non-empty message is shown as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode newValue, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(newValue);
    }
    if (playlist != null) {
      playlist.repeatMode = newValue;
    }
    updateRepeatIcon(newValue);
    SharedPreferences preferences = getActivityPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newValue.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  /**
   * Stores the playlist as the manager's current playlist, then sends SAVE naming the JSON file;
   * the manager answers with PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.NortaTor.topmusic.Audio587267.PlaylistManager.action.SAVE", null, this,
        Audio587267_PlaylistManager.class);
    intent.putExtra("com.NortaTor.topmusic.PlaylistManager.extra.FILENAME", "Audio587267_playlist.json");
    Audio587267_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  /**
   * Records the text in statusText even when no title view exists yet, so it is saved and restored
   * with the instance state.
   */
  private void setTrackTitle(String newText) {
    statusText = newText;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(newText);
    }
  }
  private void setCurrentTimeText(String newText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(newText);
    }
  }
  private void setTotalTimeText(String newText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(newText);
    }
  }
  /**
   * Pause shows instead of play only when isPlaying is true and the service holds this playlist;
   * any other case shows play.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean active = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (active) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (active) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  /**
   * A null uri counts as not new, so a live stream without a uri goes straight to empty info.
   */
  private boolean isNewHtml(String url) {
    return (url != null && !url.equals(lastBadHtml));
  }
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  /**
   * Settings.System.canWrite is only consulted on API 23 and later; older versions return true.
   */
  private boolean canWriteSettings() {
    boolean success = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      success = Settings.System.canWrite(Audio587267.this);
    }
    return (success);
  }
  /**
   * If the refresh item exists the progress is applied to it now; otherwise startProgressWhenReady
   * is set and onCreateOptionsMenu applies it later.
   */
  private void startRefreshProgress() {
    // Without the menu item yet, remember to start the progress once it's available.
    boolean deferred = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.g.b(refreshMenuItem);
      deferred = false;
    }
    startProgressWhenReady = deferred;
  }
  /**
   * Clears the deferred flag too, so a menu created later does not start progress.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.g.a(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  /**
   * With -1 the active tint is the contrast color of the toolbar theme, if one is set; otherwise
   * the passed color is used. The inactive tint starts equal to it and is derived from the theme
   * color when a theme exists. Play, pause, previous, next and the time and title texts get the
   * active tint, shuffle and repeat the inactive one until their update methods retint them.
   */
  private void applyThemeColor(int color) {
    int custom = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (color == -1) {
      if (custom != 0) {
        int baseColor = ThemeUtils.getThemeColor(this, custom);
        activeColor = ThemeUtils.getContrastColor(baseColor);
      }
    } else {
      activeColor = color;
    }
    inactiveColor = activeColor;
    if (custom != 0) {
      int baseColor = ThemeUtils.getThemeColor(this, custom);
      inactiveColor = ThemeUtils.getInactiveColor(baseColor, activeColor);
    }
    // Media buttons and the track title.
    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    titleView = (TextView)findViewById(R.id.time_current);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    view = (ImageView)findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    titleView = (TextView)findViewById(R.id.time_total);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
  }
  /**
   * Checks in order: external storage mounted, a playlist, an item at the position, not a live
   * stream, and phone capability for ringtones; each failure shows a toast and stops. Otherwise
   * SetRingtoneService gets the item, the playlist folder and the sound type, and reports back
   * through the broadcasts SetRingtoneReceiver listens for.
   */
  private void setSound(int position, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      String displayName = getSoundTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, displayName), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      String displayName = getSoundTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, displayName), Toast.LENGTH_LONG).show();
      return;
    }
    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // Spin off a service to set the ringtone.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.NortaTor.topmusic.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.NortaTor.topmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.NortaTor.topmusic.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }
  /**
   * Only the three RingtoneManager types have names; any other type throws
   * IllegalArgumentException, and setSound's callers pass only those three.
   */
  private String getSoundTypeName(int type) {
    int id;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      id = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      id = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      id = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }
}
