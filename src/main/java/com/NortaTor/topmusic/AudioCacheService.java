package com.NortaTor.topmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache service that owns the current AudioCacheMap and hands file I/O to AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater and FileDownloader, then reacts to their local broadcasts.
 * Every response is matched against savingFile, loadingFile or the pending set, so a reply to an
 * older request is dropped.
 */
public class AudioCacheService extends Service implements AudioCacheOps {

    //  PUBLIC CONSTANTS

    //  actions supported in Intents sent to this service with startService()
    public static final String   ACTION_START         = "com.NortaTor.topmusic.AudioCache.action.START";
    public static final String   ACTION_SAVE_CACHE    = "com.NortaTor.topmusic.AudioCache.action.SAVE_CACHE";
    public static final String   ACTION_LOAD_CACHE    = "com.NortaTor.topmusic.AudioCache.action.LOAD_CACHE";
    public static final String   ACTION_SET_STATUS    = "com.NortaTor.topmusic.AudioCache.action.SET_ITEM";
    public static final String   ACTION_DOWNLOAD      = "com.NortaTor.topmusic.AudioCache.action.DOWNLOAD";
    public static final String   ACTION_DELETE        = "com.NortaTor.topmusic.AudioCache.action.DELETE";

    //  extras contained in Intents sent to this service with startService()
    public static final String   EXTRA_FILENAME          = "com.NortaTor.topmusic.extra.FILENAME";
    public static final String   EXTRA_FROM_URI          = "com.NortaTor.topmusic.extra.FROM_URI";
    public static final String   EXTRA_STATUS            = "com.NortaTor.topmusic.extra.STATUS";
    public static final String   EXTRA_OVERWRITE         = "com.NortaTor.topmusic.extra.OVERWRITE";
    public static final String   EXTRA_AUTOPLAY          = "com.NortaTor.topmusic.extra.AUTOPLAY";
    public static final String   EXTRA_AUTOPLAY_INTENT   = "com.NortaTor.topmusic.extra.AUTOPLAY_INTENT";
    public static final String   EXTRA_ONLY_IF_CHANGED   = "com.NortaTor.topmusic.extra.ONLY_IF_CHANGED";

    //  broadcast actions sent by this service through the local broadcast manager
    public static final String   BROADCAST_STATUS_CHANGE = "com.NortaTor.topmusic.AudioCache.broadcast.STATUS_CHANGE";
    public static final String   BROADCAST_SAVED         = "com.NortaTor.topmusic.AudioCache.broadcast.SAVED";
    public static final String   BROADCAST_LOADED        = "com.NortaTor.topmusic.AudioCache.broadcast.LOADED";
    public static final String   BROADCAST_ALREADY       = "com.NortaTor.topmusic.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String   BROADCAST_DOWNLOADING   = "com.NortaTor.topmusic.AudioCache.broadcast.DOWNLOADING";
    public static final String   BROADCAST_DOWNLOADED    = "com.NortaTor.topmusic.AudioCache.broadcast.DOWNLOADED";
    public static final String   BROADCAST_DELETED       = "com.NortaTor.topmusic.AudioCache.broadcast.DELETED";
    public static final String   BROADCAST_CANCELLED     = "com.NortaTor.topmusic.AudioCache.broadcast.CANCELLED";
    public static final String   BROADCAST_ERROR         = "com.NortaTor.topmusic.AudioCache.broadcast.ERROR";

    //  extras sent by this service in broadcasts
    //  EXTRA_FILENAME, EXTRA_FROM_URI and EXTRA_STATUS are also bundled into broadcasts
    public static final String   EXTRA_ERROR_MESSAGE     = "com.NortaTor.topmusic.extra.ERROR_MESSAGE";
    public static final String   EXTRA_FILE              = "com.NortaTor.topmusic.extra.FILE";
    public static final String   EXTRA_TO_PATH           = "com.NortaTor.topmusic.extra.TO_PATH";

    //  true if the cache changed after it was last saved
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }
    private long lastChangeTime, lastSaveTime, saveStartTime;

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NortaTor.topmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                //  check if this is the file that we're waiting for
                //  (if not just ignore it as it must be a response from an earlier request)
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null)&&(filename.equals(savingFile))) {
                    //  broadcast to our clients that we've saved this file
                    //  changes made after the save started are still unsaved
                    lastSaveTime = saveStartTime;
                    Intent cast = new Intent();
                    cast.setAction(BROADCAST_SAVED);
                    cast.addCategory(Intent.CATEGORY_DEFAULT);
                    cast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(cast);
                    //  no more saving to do
                    savingFile = "";
                    //  check if we have a queued file that needs to be loaded once we're done saving the current file
                    if ((queuedFile != null)&&(queuedFile.length() > 0)) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.NortaTor.topmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                //  check if this is the file that we're waiting for
                //  (if not just ignore it as it must be a response from an earlier request)
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null)&&(filename.equals(savingFile))) {
                    //  broadcast to our clients that we've been cancelled
                    broadcastCancelled(filename);
                    //  no more saving to do
                    savingFile = "";
                    //  check if we have a queued file that needs to be loaded once we're done saving the current file
                    if ((queuedFile != null)&&(queuedFile.length() > 0)) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.NortaTor.topmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                //  check if this means that we're stuck on saving the file
                //  (if not just ignore it as it must be a response from an earlier request)
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null)&&(filename.equals(savingFile))) {
                    //  broadcast to our clients that we've had an error
                    broadcastErrorNoFile();
                    //  no more saving to do
                    savingFile = "";
                    //  check if we have a queued file that needs to be loaded once we're done saving the current file
                    if ((queuedFile != null)&&(queuedFile.length() > 0)) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NortaTor.topmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                //  load the data from this file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null)&&(filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.NortaTor.topmusic.extra.MERGE_AND_DELETE", false);
                    // In merge-and-delete mode the loaded map is a different cache file. The
                    // current cache is merged into it, the result becomes the current map under
                    // currentFile, and the old file is deleted and flagged as not found so it is
                    // not merged again.
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        //  make sure that we don't delete the current file
                        //  and that we actually have a filename to work with
                        if ((filename.length() > 0)&&(!filename.equals(currentFile))) {
                            AudioCacheMap newCache = getCacheMap(filename);
                            //  make sure that we got a valid cache map
                            if (newCache != null) {
                                //  make sure that the deletion listener and item status listener on the new cache
                                //  are set correctly
                                if (newCache != null) {
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = itemStatusListener;
                                    //  merge the current cache into the new one
                                    if ((newCache != cacheMap)&&(cacheMap != null)) {
                                        newCache.merge(cacheMap);
                                    }
                                    //  replace the current cache by the new one
                                    cacheMap = newCache;
                                    // The merged map is registered under currentFile rather than
                                    // its own name, because its own name is removed from cacheMaps
                                    // below.
                                    registerCacheMap(currentFile, cacheMap);
                                }
                                //  delete the old audio cache file
                                File oldCacheFile = getFileStreamPath(filename);
                                final String oldFilepath = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists()) {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            //  the result is not used
                                        }
                                    });
                                    deleter.execute(oldFilepath);
                                }
                                //  flag the merged file in the preferences
                                markNotFound(AudioCacheService.this, filename);
                                //  drop the merged map from the registered cache maps
                                if ((filename.length() > 0)&&(cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            //  notify our clients that the cache data was merged into the current cache map
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        //  make this the new current cache
                        setCurrentFile(filename, true);
                        //  this file no longer needs to be loaded later
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        //  notify our clients that we've loaded the data for this file
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        //  no more loading to do
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        //  the data stays in the map registered for this file; no more loading to do
                        loadingFile = "";
                    }
                }
            } else if ("com.NortaTor.topmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                //  check if this is the file that we're waiting for
                //  (if not just ignore it as it must be a response from an earlier request)
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null)&&(filename.equals(loadingFile))) {
                    //  broadcast to our clients that we've been cancelled
                    broadcastCancelled(filename);
                    //  no more loading to do
                    loadingFile = "";
                }
            } else if ("com.NortaTor.topmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                //  check if this is the file that we're waiting for
                //  (if not just ignore it as it must be a response from an earlier request)
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.NortaTor.topmusic.extra.MERGE_AND_DELETE", false);
                // A merge file that was not found is only flagged. Clients are not told, because
                // they never asked for that file.
                if (mergeAndDelete) {
                    //  keep track of files we tried to load but didn't find
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null)&&(filename.equals(loadingFile))) {
                    //  broadcast to our clients that the file wasn't found
                    broadcastErrorNoFile();
                    //  no more loading to do
                    loadingFile = "";
                }
            } else if ("com.NortaTor.topmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                //  check if this means that we're stuck on loading the file
                //  (if not just ignore it as it must be a response from an earlier request)
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.NortaTor.topmusic.extra.MERGE_AND_DELETE", false);
                if ((!mergeAndDelete)&&(filename != null)&&(filename.equals(loadingFile))) {
                    //  broadcast to our clients that we've had an error
                    broadcastErrorNoFile();
                    //  no more loading to do
                    loadingFile = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFile;

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NortaTor.topmusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                //  the updater has stored the DOWNLOADED status for this item
                String key = intent.getStringExtra("com.NortaTor.topmusic.extra.KEY");
                if ((key != null)&&(key.length() > 0)) {
                    String path = intent.getStringExtra("com.NortaTor.topmusic.extra.PATH");
                    //  see if we are supposed to autoplay the downloaded file
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        //  send the autoplay intent that was supplied in the download request
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    //  check if we were waiting for the file to be finished before taking any further action
                    if (!isPending(key)) {
                        //  notify our clients that this file is done downloading
                        broadcastDownloaded(key, path);
                        return;
                    }
                    //  keep track of the fact that we've finished a download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    //  notify our clients that this file is done downloading
                    broadcastDownloaded(key, path);
                    // The counter is floored at 0, since finishing paths can outnumber starts. The
                    // saving and leaving of the foreground state happen only when it reaches zero.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        //  check if we need to save the cache that contains the status changes
                        saveIfChanged();
                        //  no downloads are left, so leave the foreground state
                        stopForeground(true);
                    }
                }
            } else if ("com.NortaTor.topmusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                //  the update was cancelled, finish the pending download without a broadcast
                String key = intent.getStringExtra("com.NortaTor.topmusic.extra.KEY");
                if ((key != null)&&(key.length() > 0)) {
                    //  check if we were waiting for the file to be finished
                    if (isPending(key)) {
                        //  keep track of the fact that we've finished a download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //  check if we need to save the cache that contains the status changes
                            saveIfChanged();
                            //  no downloads are left, so leave the foreground state
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.NortaTor.topmusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                //  the update failed, finish the pending download without a broadcast
                String key = intent.getStringExtra("com.NortaTor.topmusic.extra.KEY");
                if ((key != null)&&(key.length() > 0)) {
                    //  check if we were waiting for the file to be finished
                    if (isPending(key)) {
                        //  keep track of the fact that we've finished a download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //  check if we need to save the cache that contains the status changes
                            saveIfChanged();
                            //  no downloads are left, so leave the foreground state
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    private String savingFile;
    String currentFile = "";
    private String queuedFile = "";
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The map is static so that the saver service can find a map by filename in the same process.
     * A null map removes the entry; a null or empty key is ignored.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if ((key != null)&&(key.length() > 0)) {
            if (cacheMaps == null) {
                // ConcurrentHashMap is used because the saver and loader services may read the map
                // while this service writes to it.
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }
    /**
     * Throws NullPointerException on a null key, while markNotFound accepts null.
     */
    static boolean wasNotFound(Context context, String key) {
        boolean ret = false;
        if (key.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                ret = settings.getBoolean("notfound_" + key, false);
            }
        }
        return ret;
    }
    private static void markNotFound(Context context, String key) {
        if ((key != null)&&(key.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, final String path, boolean deleted) {
            if (deleted) {
                //  notify our clients that this file has been deleted
                broadcastDeleted(key, path);
            } else {
                //  notify our clients that this file could not be deleted
                broadcastErrorForFile(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A save of the same file that is already being saved is skipped. The map is registered under
     * the filename before the saver starts, because the saver looks it up from there.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null)&&(filename.length() > 0)
                &&(map != null)&&(!filename.equals(savingFile))) {
            //  send an intent to the service to have the current cache data saved as a file
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            //  we need to register the map file and it's name together
            //  so that the saver service can access it
            registerCacheMap(filename, map);
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    private void saveIfChanged() {
        //  see if we actually have any changes that we need to handle
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Starts saving the current cache map under the passed in filename.
     * @param filename filename to use when saving the cache
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    public static AudioCacheMap getCacheMap(String key) {
        if ((key != null)&&(key.length() > 0)&&(cacheMaps != null)) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * An unknown filename gets a new empty map and a load request, and the loaded data arrives
     * later through AudioCacheLoaderReceiver. A known filename switches to the registered map at
     * once, optionally merging the current items into it.
     */
    final void setCurrentFile(String filename, boolean merge) {
        //  see if we already have a cache map with the passed in filename
        AudioCacheMap newCache = getCacheMap(filename);
        //  check if we don't have a cache map for this file yet
        if (newCache == null) {
            //  if we don't have a cache map yet, create one
            cacheMap = new AudioCacheMap(deleteListener);
            //  set our status listener on it
            cacheMap.statusListener = itemStatusListener;
            //  register it under the new filename
            registerCacheMap(filename, cacheMap);
            //  try to load the cache data from that file
            loadCache(filename);
        } else {
            //  keep our own deletion listener and status listener on the new cache map
            newCache.deleteListener = deleteListener;
            newCache.statusListener = itemStatusListener;
            //  merge the current cache into the new one
            if ((merge)&&(cacheMap != null)&&(newCache != cacheMap)) {
                newCache.merge(cacheMap);
            }
            //  replace the current cache by the new one
            cacheMap = newCache;
        }
        //  set this as the now-current filename
        currentFile = filename;
    }

    /**
     * A second request for the file already being loaded is dropped until a reply clears
     * loadingFile.
     */
    final void loadCache(String filename) {
        if ((filename != null)&&(filename.length() > 0)&&(!filename.equals(loadingFile))) {
            //  have the loader service read the cache data from this file
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(loaderIntent);
            //  this file no longer needs to be loaded later
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * This map is replaced when the current file changes; it is set to null in onDestroy, so the
     * accessors below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    private void addPending(String from_uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from_uri);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            //  the cache file the download was started for
            String downloadFile = intent.getStringExtra("com.NortaTor.topmusic.extra.AUDIO_CACHE_FILENAME");
            // A download belongs to the live map only when its cache filename matches currentFile.
            // Downloads for another cache file are kept in step through AudioCacheUpdater below.
            final boolean isCurrent = ((downloadFile != null)&&(downloadFile.equals(currentFile)));
            if ("com.NortaTor.topmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //  make sure that we actually received a valid from_uri param
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from_uri != null)&&(from_uri.length() > 0)) {
                    //  only handle this if the download belongs to the current file
                    //  or if it exists in our cache
                    if (isCurrent||cacheMap.contains(from_uri)) {
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        String key = from_uri;
                        //  set the new DOWNLOADING status on this item
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        //  keep track of the fact that this file is pending
                        addPending(from_uri);
                        //  notify our clients that the file is currently downloading
                        Intent cast = new Intent();
                        cast.setAction(BROADCAST_DOWNLOADING);
                        cast.addCategory(Intent.CATEGORY_DEFAULT);
                        cast.putExtra(EXTRA_FROM_URI, key);
                        cast.putExtra(EXTRA_TO_PATH, to_path);
                        broadcaster.sendBroadcast(cast);
                    }
                }
            }
            if ("com.NortaTor.topmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //  make sure that we actually received a valid from_uri param
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from_uri != null)&&(from_uri.length() > 0)) {
                    boolean needsSaving = ((isCurrent)||(cacheMap.contains(from_uri)));
                    if (needsSaving) {
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        String key = from_uri;
                        //  set the permanent flag and the new DOWNLOADED status on this item
                        cacheMap.setPermanent(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        //  see if we are supposed to autoplay the downloaded file
                        //  (another cache file's download is played and announced after the updater's reply)
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay && isCurrent) {
                            //  send the autoplay intent that was supplied in the download request
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        //  the download only counts as finished here if it belongs to the current file
                        //  or if we were waiting for it
                        boolean processFurther = ((isCurrent)||(isPending(from_uri)));
                        //  keep track of the fact that we've finished a download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        //  notify our clients that this file is done downloading
                        if (isCurrent) {
                            broadcastDownloaded(from_uri, to_path);
                        }
                        if (processFurther) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                //  check if we need to save the cache that contains the status changes
                                saveIfChanged();
                                //  no downloads are left, so leave the foreground state
                                stopForeground(true);
                            }
                        }
                    }
                    // A finished download for a cache file that is not current is written into
                    // that file through AudioCacheUpdater, because the live map only holds the
                    // current file. The updater's SAVED reply then finishes the pending entry in
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (!((downloadFile == null)||(downloadFile.isEmpty())
                                ||(from_uri == null)||(from_uri.isEmpty())
                                ||(to_path == null)||(to_path.isEmpty()))) {
                            //  use an AudioCacheUpdater service call to store the
                            //  status for this file in its own cache file
                            Intent updaterIntent = new Intent("com.NortaTor.topmusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including autoplay and the
                                // autoplay intent, are copied on so that the updater's SAVED
                                // broadcast can carry them back.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            //  the audio cache file that needs to be updated
                            updaterIntent.putExtra("com.NortaTor.topmusic.extra.AUDIO_CACHE_FILENAME", downloadFile);
                            //  the key of the item to update
                            updaterIntent.putExtra("com.NortaTor.topmusic.extra.KEY", from_uri);
                            //  the path of the downloaded file
                            updaterIntent.putExtra("com.NortaTor.topmusic.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.NortaTor.topmusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                //  make sure that we actually received a valid from_uri param
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from_uri != null)&&(from_uri.length() > 0)) {
                    //  only handle this if the download belongs to the current file
                    //  or if it exists in our cache
                    if (isCurrent||cacheMap.contains(from_uri)) {
                        long progress = intent.getLongExtra("com.NortaTor.topmusic.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.NortaTor.topmusic.extra.TOTAL_BYTES", 0);
                        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";
                        if (to_path != null) {
                            filename = to_path;
                            //  the path may contain forward or backward slashes
                            int index = filename.lastIndexOf('/');
                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                ++index;
                                //  keep only the part after the last separator
                                filename = filename.substring(index);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.NortaTor.topmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //  make sure that we actually received a valid from_uri param
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from_uri != null)&&(from_uri.length() > 0)) {
                    //  only handle this if the download belongs to the current file
                    //  or if it exists in our cache
                    if (isCurrent||cacheMap.contains(from_uri)) {
                        //  set the new CANCELLED status on this item
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.CANCELLED);
                        //  check if we were waiting for the file to be finished
                        if (isCurrent||isPending(from_uri)) {
                            //  keep track of the fact that we've finished a download
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                //  check if we need to save the cache that contains the status changes
                                saveIfChanged();
                                //  no downloads are left, so leave the foreground state
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.NortaTor.topmusic.FileDownloader.broadcast.ERROR".equals(action)) {
                //  make sure that we actually received a valid from_uri param
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from_uri != null)&&(from_uri.length() > 0)) {
                    //  only handle this if the download belongs to the current file
                    //  or if it exists in our cache
                    if (isCurrent||cacheMap.contains(from_uri)) {
                        //  set the new ERROR status on this item
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.ERROR);
                        //  pass the error on to our clients
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null)&&(errorMessage.length() > 0)) {
                            Intent cast = new Intent();
                            cast.setAction(BROADCAST_ERROR);
                            cast.addCategory(Intent.CATEGORY_DEFAULT);
                            cast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            cast.putExtra(EXTRA_FILE, from_uri);
                            broadcaster.sendBroadcast(cast);
                        } else {
                            broadcastErrorNoFile();
                        }
                        //  check if we were waiting for the file to be finished
                        if (isCurrent||isPending(from_uri)) {
                            //  keep track of the fact that we've finished a download
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                //  check if we need to save the cache that contains the status changes
                                saveIfChanged();
                                //  no downloads are left, so leave the foreground state
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;
    private int activeDownloads;
    private Set<String> pendingDownloads;
    /**
     * Null-safe: a null set or uri reads as not pending. The set is reset to null whenever it
     * becomes empty.
     */
    final boolean isPending(String from_uri) {
        return ((pendingDownloads != null)
                &&(from_uri != null)
                &&(pendingDownloads.contains(from_uri)));
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The builder is shared and reused, so the content text set by one caller stays until the next
     * caller sets it again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //  we use one static notification channel ID for all of our download notifications
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    //  PRIVATE METHODS AND CLASSES

    /**
     * Listener that records and broadcasts status changes of the items in the cache.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            //  update the last change time
            lastChangeTime = System.currentTimeMillis();
            //  send out the notification of the change, so that other classes are aware of our new status
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcaster.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    private StatusListener statusListener;

    LocalBroadcastManager broadcaster;

    final void broadcastErrorForFile(String file, String message) {
        Intent cast = new Intent();
        cast.setAction(BROADCAST_ERROR);
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtra(EXTRA_ERROR_MESSAGE, message);
        cast.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(cast);
    }

    /**
     * Clients tell this error apart from item errors by the empty EXTRA_FILE.
     */
    final void broadcastErrorNoFile() {
        Intent cast = new Intent();
        cast.setAction(BROADCAST_ERROR);
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        //  an empty file name is sent with this error
        cast.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(cast);
    }

    final void broadcastDownloaded(String key, String to_path) {
        Intent cast = new Intent();
        cast.setAction(BROADCAST_DOWNLOADED);
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtra(EXTRA_FROM_URI, key);
        cast.putExtra(EXTRA_TO_PATH, to_path);
        broadcaster.sendBroadcast(cast);
    }

    final void broadcastCancelled(String filename) {
        Intent cast = new Intent();
        cast.setAction(BROADCAST_CANCELLED);
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(cast);
    }

    final void broadcastLoaded(String filename) {
        Intent cast = new Intent();
        cast.setAction(BROADCAST_LOADED);
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(cast);
    }

    final void broadcastDeleted(String key, String to_path) {
        Intent cast = new Intent();
        cast.setAction(BROADCAST_DELETED);
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtra(EXTRA_FROM_URI, key);
        cast.putExtra(EXTRA_TO_PATH, to_path);
        broadcaster.sendBroadcast(cast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        //  hand out a local binder that gives access to this service
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //  save our broadcast manager instance, we'll need it for broadcasting
        broadcaster = LocalBroadcastManager.getInstance(this);

        //  the download notification uses a quiet, low-importance channel
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    name,
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //  see if we have an existing cache map
        if ((cacheMap == null)||(cacheMap == AudioCacheMap.EMPTY)) {
            //  if we don't have a new one yet, create one
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = itemStatusListener;

        //  create the receiver for FileDownloader broadcasts
        //  if it doesn't exist yet
        if (downloaderReceiver == null) {
            //  create a new receiver
            IntentFilter filter = new IntentFilter("com.NortaTor.topmusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.NortaTor.topmusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.NortaTor.topmusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.NortaTor.topmusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.NortaTor.topmusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        //  create the receiver for AudioCacheSaver broadcasts
        //  if it doesn't exist yet
        if (saverReceiver == null) {
            //  create a new receiver
            IntentFilter filter = new IntentFilter("com.NortaTor.topmusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.NortaTor.topmusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.NortaTor.topmusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // These are reset only when the receivers are first created, so a new service
                // instance does not inherit a stale in-progress name.
                savingFile = "";
            }
        }

        //  create the receiver for AudioCacheLoader broadcasts
        //  if it doesn't exist yet
        if (loaderReceiver == null) {
            //  create a new receiver
            IntentFilter filter = new IntentFilter("com.NortaTor.topmusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.NortaTor.topmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.NortaTor.topmusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.NortaTor.topmusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        //  create the receiver for AudioCacheUpdater broadcasts
        //  if it doesn't exist yet
        if (updaterReceiver == null) {
            //  create a new receiver
            IntentFilter filter = new IntentFilter("com.NortaTor.topmusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.NortaTor.topmusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.NortaTor.topmusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        //  get rid of the FileDownloader broadcast receiver
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        //  get rid of the Audio Saver broadcast receiver
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        //  get rid of the Audio Loader broadcast receiver
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        //  get rid of the Audio Updater broadcast receiver
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //  check if we need to save the cache that contains the status changes
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //  see what type of action we need to perform
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            //  nothing to do beyond creating the service
            return START_NOT_STICKY;
        }
        if (ACTION_SAVE_CACHE.equals(action)) {
            //  make sure that we have a valid filename to save
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            //  if we don't have a filename, use the current filename
            if (((filename == null)||(filename.length() == 0))
                    &&((currentFile != null)&&(currentFile.length() > 0))) {
                filename = currentFile;
            }
            //  check if we only need to save if the cache has changed
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            //  if we only need to make this call if we've been changed
            //  but the cache has not actually changed, don't do anything
            //  (otherwise go ahead and perform the request)
            if ((!onlyIfChanged)||(hasChanged())) {
                //  save the audio cache data to its file
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }
        if (ACTION_LOAD_CACHE.equals(action)) {
            //  make sure that we have a valid filename to load
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            //  if we don't have a filename, use the current filename
            if (((filename == null)||(filename.length() == 0))
                    &&((currentFile != null)&&(currentFile.length() > 0))) {
                filename = currentFile;
            }
            //  make sure that we load the cache for this file
            loadCache(filename);
            return START_NOT_STICKY;
        }
        if (ACTION_SET_STATUS.equals(action)) {
            //  this action is accepted but not handled here
            return START_NOT_STICKY;
        }
        if (ACTION_DOWNLOAD.equals(action)) {
            //  start downloading the requested uri
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(from_uri, overwrite, autoplay, pendingIntent);
            return START_NOT_STICKY;
        }
        if (ACTION_DELETE.equals(action)) {
            //  delete the item that is specified in the URI
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(from_uri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means onRebind is called when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final CacheItem getItem(String from_uri) {
        CacheItem ret = null;
        if (cacheMap != null) {
            ret = cacheMap.getItem(from_uri);
        } else {
            // Without a map an empty item is returned rather than null; whatever the map returns
            // is passed through unchanged.
            ret = CacheItem.empty();
        }
        return ret;
    }

    @Override
    public final boolean hasItem(String from_uri) {
        boolean ret = false;
        if (cacheMap != null) {
            ret =  cacheMap.contains(from_uri);
        }
        return ret;
    }

    @Override
    public final boolean isDownloaded(String from_uri) {
        boolean ret = false;
        if (cacheMap != null) {
            ret =  cacheMap.isDownloaded(from_uri);
        }
        return ret;
    }

    @Override
    public final String getFilePath(String from_uri) {
        String ret = "";
        if (cacheMap != null) {
            ret = cacheMap.getPath(from_uri);
        }
        return ret;
    }

    /**
     * Only items marked as downloaded are handled, and only while downloads are available. true
     * means the request was accepted; the actual deletion result arrives later as a DELETED or
     * ERROR broadcast.
     */
    @Override
    public final boolean deleteItem(final String from_uri) {
        //  make sure that this request is valid and that we
        //  have a valid cache map to work with
        if ((cacheMap != null)
                &&(from_uri != null)&&(from_uri.length() > 0)
                &&(DownloadSettings.isAvailable())
                &&(cacheMap.isDownloaded(from_uri))) {
            //  get the path of the file that we need to delete
            final String path = cacheMap.getPath(from_uri);
            //  make sure that we DID get a path for this item
            if (path != null && path.length() > 0) {
                //  make sure that the file actually exists before trying to delete it
                if (new File(path).exists()) {
                    //  delete this file asynchronously
                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            // The callback uses the map current at completion time, which may
                            // already be another file's map, or none after onDestroy.
                            if (deleted) {
                                if (cacheMap != null) {
                                    //  clear the permanent flag of the item
                                    cacheMap.setPermanent(from_uri, false);
                                    //  reset the status of the item
                                    cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);
                                }
                                //  notify our clients that this file has been deleted
                                broadcastDeleted(from_uri, path);
                            } else {
                                //  notify our clients that this file could not be deleted
                                broadcastErrorForFile(from_uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                    return true;
                }
                //  files that don't exist are reset right away
                cacheMap.setPermanent(from_uri, false);
                cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);
            }
            //  the request was handled
            return true;
        }
        return false;
    }

    public final void setItemValue(String from_uri, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(from_uri, value);
        }
    }

    @Override
    public final void setItemState(String from_uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(from_uri, status);
        }
    }

    @Override
    public final void setItemFlag(String from_uri, boolean permanent) {
        if (cacheMap != null) {
            cacheMap.setPermanent(from_uri, permanent);
        }
    }

    /**
     * A uri already in the pending set returns true at once, so activeDownloads is not bumped a
     * second time for it. The counter is raised and foreground entered only when a download is
     * actually started.
     */
    @Override
    public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        //  check if we're already downloading this file or
        //  waiting for this file to finish downloading
        if (isPending(from_uri)) {
            //  we still got a successful download request,
            //  so return true
            return true;
        }
        //  without a cache map or a uri there is nothing to download
        if ((cacheMap == null)||(from_uri == null)||(from_uri.length() == 0)) {
            return false;
        }
        //  keep track of the key of the file that we're changing
        String key = from_uri;
        //  check if this item has already been downloaded
        if ((!overwrite)&&(cacheMap.isDownloaded(from_uri))) {
            String to_path = cacheMap.getPath(from_uri);
            //  the file may have been deleted since it was downloaded
            File dest = new File(to_path);
            // Only a file that still exists counts as already cached; a missing file falls through
            // to a fresh download under a new path.
            if (dest.exists()) {
                //  mark the item as ready
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                //  notify our clients that the file was already in the cache
                Intent cast = new Intent();
                cast.setAction(BROADCAST_ALREADY);
                cast.addCategory(Intent.CATEGORY_DEFAULT);
                cast.putExtra(EXTRA_FROM_URI, key);
                cast.putExtra(EXTRA_TO_PATH, to_path);
                broadcaster.sendBroadcast(cast);
                //  return true to indicate that the file is available
                return true;
            }
        }
        //  only download the file if downloads are available
        if (DownloadSettings.isAvailable()) {
            //  start foreground status
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            //  keep track of the fact that an additional file will now be downloaded
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, notification);
            //  set this item to QUEUED right away
            cacheMap.setStatus(from_uri, CacheItem.CacheState.QUEUED);
            //  make sure all of the directories for our files exist
            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();
            //  get a new pathname that the file will be downloaded to
            String path = cacheMap.createPath(from_uri);
            cacheMap.setPath(from_uri, path);
            //  start FileDownloader to actually download this file
            //  to our new pathname
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, from_uri);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from_uri));
            intent.putExtra("com.NortaTor.topmusic.extra.ACCEPT_HEADER", FILE_TYPE);
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            //  the cache file this download belongs to
            intent.putExtra("com.NortaTor.topmusic.extra.AUDIO_CACHE_FILENAME", currentFile);
            //  the time of this download request
            intent.putExtra("com.NortaTor.topmusic.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
            }
            // The downloader always gets overwrite false, even when the caller asked to overwrite;
            // the overwrite flag only decides whether the already-downloaded shortcut above is
            // skipped.
            intent.putExtra(EXTRA_OVERWRITE, false);
            //  MIME types that the downloader must not accept
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.NortaTor.topmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            //  we've now queued this up, so we have successfully began downloading this file
            addPending(from_uri);
            return true;
        }
        return false;
    }

    //  accept header sent with download requests
    private static final String FILE_TYPE = "audio/*";

    @Override
    public final boolean downloadItem(String from_uri) {
        // A plain download with no overwrite and no autoplay.
        return startDownload(from_uri, false, false, null);
    }

}
