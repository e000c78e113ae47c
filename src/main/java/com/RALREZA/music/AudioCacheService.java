/*
 * Runs the audio cache as an Android service: it keeps one live AudioCacheMap of download items
 * and starts separate FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * services to do the work. Their results come back as local broadcasts to four inner receivers,
 * which update the map and resend AudioCache.broadcast.* events to the app. downloadWithIntent
 * adds each URI it queues to a pending set and raises a counter that keeps the service in the
 * foreground. Each terminal download broadcast lowers that counter, and when it reaches zero the
 * map is saved if it changed. Maps are shared by file name through a static registry, and at most
 * one load and one save per name run at a time.
 */
package com.RALREZA.music;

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

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Set when the saver reports SAVED for savingFilename. hasUnsavedChanges compares it with
     * lastActivityTime, and both start at 0, so a fresh service reports no changes.
     */
    private long lastSaveTime;
    /**
     * Stamped by itemStatusListener and by successful loads. A value later than lastSaveTime marks
     * the map as changed.
     */
    private long lastActivityTime;
    /**
     * Name of the load in flight. loadFile won't start a second load of the same name, and loader
     * broadcasts for other names are ignored; an empty value means no load is running.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. startSaving refuses to restart it, and saver broadcasts for
     * other names are ignored.
     */
    private String savingFilename;
    /**
     * Compared with the AUDIO_CACHE_FILENAME extra of downloader broadcasts to tell whether a
     * result belongs to the live map, and sent with each download so that the check can match.
     */
    String currentFilename = "";
    /**
     * A load held back until the running save ends. Each of the three saver outcomes starts it and
     * then clears it.
     */
    private String queuedFilename = "";
    /**
     * Static, so it outlives a service instance. It stays null until the first registerCacheMap
     * call, so every reader checks for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        if ("com.example.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
          String key = intent.getStringExtra("com.example.music.extra.KEY");
          if ((key == null) || (key.length() <= 0))
            return;

          String path = intent.getStringExtra("com.example.music.extra.PATH");

          // The autoplay PendingIntent fires only when the flag is set and the intent is present.
          // A cancelled PendingIntent is ignored and the rest of the handler still runs.
          if (intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e)
              {
              }
          }

          // Both branches resend DOWNLOADED, but only a key this service had pending lowers
          // activeDownloads, so results for downloads it never counted leave the counter alone.
          boolean isPending = AudioCacheService.this.isPending(key);
          if (isPending) {
            if (AudioCacheService.this.pendingFilenames != null) {
              AudioCacheService.this.pendingFilenames.remove(key);
              if (AudioCacheService.this.pendingFilenames.isEmpty())
                AudioCacheService.this.pendingFilenames = null;
            }

            AudioCacheService.this.broadcastDownloaded(key, path);
            AudioCacheService.this.activeDownloads -= 1;
            // The clamp matters because a negative count would end the foreground early: from -1,
            // two new downloads raise it to 1, and the first to finish drops it to 0 while the
            // second still runs.
            if (AudioCacheService.this.activeDownloads <= 0)
            {
              AudioCacheService.this.activeDownloads = 0;
              // Saving before leaving the foreground persists the results of the batch.
              // stopForeground(true) also removes the progress notification.
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          } else {
            AudioCacheService.this.broadcastDownloaded(key, path);
          }
        } else {
          // A cancelled or failed update only settles the pending bookkeeping. No event is resent
          // to the app.
          if ("com.example.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String key = intent.getStringExtra("com.example.music.extra.KEY");
            if ((key == null) || (key.length() <= 0) || (!AudioCacheService.this.isPending(key)))
              return;

            if (AudioCacheService.this.pendingFilenames != null) {
              AudioCacheService.this.pendingFilenames.remove(key);
              if (AudioCacheService.this.pendingFilenames.isEmpty()) {
                AudioCacheService.this.pendingFilenames = null;
              }
            }

            AudioCacheService.this.activeDownloads -= 1;
            if (AudioCacheService.this.activeDownloads <= 0)
            {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
            return;
          }
          if ("com.example.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.example.music.extra.KEY");
            if ((key == null) || (key.length() <= 0) || (!AudioCacheService.this.isPending(key)))
              return;

            if (AudioCacheService.this.pendingFilenames != null) {
              AudioCacheService.this.pendingFilenames.remove(key);
              if (AudioCacheService.this.pendingFilenames.isEmpty()) {
                AudioCacheService.this.pendingFilenames = null;
              }
            }

            AudioCacheService.this.activeDownloads -= 1;
            if (AudioCacheService.this.activeDownloads <= 0)
            {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
            return;
          }
        }
      }
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the live map when its
     * AUDIO_CACHE_FILENAME matches currentFilename, or, failing that, when the map already holds
     * the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        String cacheFilename = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
        String fromUri;
        boolean isCurrentAudioCacheFileDownload = false;
        // A null or missing cache-file extra never matches, so such broadcasts depend on the
        // cacheMap.contains check alone.
        if ((cacheFilename != null) && (cacheFilename.equals(AudioCacheService.this.currentFilename)))
          isCurrentAudioCacheFileDownload = true;
        // Adding the URI here also covers downloads this service did not queue itself. Because the
        // set ignores duplicates, a URI already added by downloadWithIntent stays a single entry.
        if ("com.example.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
          fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
          if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrentAudioCacheFileDownload || (AudioCacheService.this.cacheMap.contains(fromUri))))) {
            String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
            AudioCacheService.this.addPendingDownload(fromUri);
            AudioCacheService.this.broadcastDownloading(fromUri, toPath);
          }
        }
        // Reset for each broadcast. It is set only for the current file or a pending URI, and it
        // gates the decrement so that unrelated downloads cannot lower activeDownloads.
        boolean isCurrentAudioCacheFilePendingDownload = false;
        if ("com.example.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
          fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
          if ((fromUri != null) && (fromUri.length() > 0)) {
            if ((isCurrentAudioCacheFileDownload) || (AudioCacheService.this.cacheMap.contains(fromUri))) {
              String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
              // The flag and the status are both set. Status changes reach itemStatusListener,
              // which stamps lastActivityTime, so the save at the end of the batch sees a change.
              AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
              AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

              if (intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false)) {
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                if (autoplayIntent != null)
                  try {
                    autoplayIntent.send();
                  }
                  catch (PendingIntent.CanceledException e)
                  {
                  }
              }

              if ((isCurrentAudioCacheFileDownload) || (AudioCacheService.this.isPending(fromUri)))
                isCurrentAudioCacheFilePendingDownload = true;

              // Every removal site turns an empty set back into null, so isPending and
              // addPendingDownload must allow for null.
              if (AudioCacheService.this.pendingFilenames != null) {
                AudioCacheService.this.pendingFilenames.remove(fromUri);
                if (AudioCacheService.this.pendingFilenames.isEmpty()) {
                  AudioCacheService.this.pendingFilenames = null;
                }
              }
              AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
              if (isCurrentAudioCacheFilePendingDownload) {
                AudioCacheService.this.activeDownloads -= 1;
                if (AudioCacheService.this.activeDownloads <= 0)
                {
                  AudioCacheService.this.activeDownloads = 0;
                  AudioCacheService.this.saveIfChanged();
                  AudioCacheService.this.stopForeground(true);
                }
              }

            }

            // Downloads for another cache file are recorded in that file by the updater
            if (!isCurrentAudioCacheFileDownload) {
              String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
              // The updater needs a cache file, a key and a path. If any of them is missing, the
              // result is dropped without a record in the other file.
              if (((cacheFilename == null) || (cacheFilename.isEmpty())) || 
                      ((fromUri == null) || (fromUri.isEmpty())) || 
                      ((toPath == null) || (toPath.isEmpty())))
                return;
              // All of the downloader's extras are copied first and then the three routing extras
              // are written over them, so the updater sees the file name, the key and the path
              // under the names it reads.
              Intent updaterIntent = new Intent("com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              updaterIntent.putExtra("com.example.music.extra.KEY", fromUri);
              updaterIntent.putExtra("com.example.music.extra.PATH", toPath);
              // Started as a foreground service, so on newer Android versions the updater itself
              // must call startForeground soon after it starts.
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
        else if ("com.example.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
          fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
          if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrentAudioCacheFileDownload) || (AudioCacheService.this.cacheMap.contains(fromUri)))) {
            long progressBytes = intent.getLongExtra("com.example.music.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.example.music.extra.TOTAL_BYTES", 0L);
            String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
            // The label is the last path segment. "/data/cache/song.mp3" gives "song.mp3", a path
            // with only backslashes is split on the last one, and a bare name is used as it is.
            String shortName = "";
            if (toPath != null) {
              int sep = toPath.lastIndexOf('/');
              if (sep < 0) {
                sep = toPath.lastIndexOf('\\');
              }
              if (sep < 0) {
                shortName = toPath;
              } else {
                shortName = toPath.substring(sep + 1);
              }
            }
            // The long byte counts are cast to int, so sizes above Integer.MAX_VALUE (about 2 GB)
            // wrap. The builder is cached, so the text and progress set here stay in it for later
            // builds.
            Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(shortName).setProgress((int)totalBytes, (int)progressBytes, false).build();
            AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
          }
        } else {
          // A cancel marks the item CANCELLED and settles the counter only for the current file or
          // a pending URI. No event is resent to the app.
          if ("com.example.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
              if ((isCurrentAudioCacheFileDownload) || (AudioCacheService.this.cacheMap.contains(fromUri))) {
                AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                if ((isCurrentAudioCacheFileDownload) || (AudioCacheService.this.isPending(fromUri))) {
                  isCurrentAudioCacheFilePendingDownload = true;
                }
                if (isCurrentAudioCacheFilePendingDownload) {
                  if (AudioCacheService.this.pendingFilenames != null) {
                    AudioCacheService.this.pendingFilenames.remove(fromUri);
                    if (AudioCacheService.this.pendingFilenames.isEmpty()) {
                      AudioCacheService.this.pendingFilenames = null;
                    }
                  }
                  AudioCacheService.this.activeDownloads -= 1;
                  if (AudioCacheService.this.activeDownloads <= 0)
                  {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                  }
                }

              }

            }

          }
          else if ("com.example.music.FileDownloader.broadcast.ERROR".equals(action)) {
            fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrentAudioCacheFileDownload) || (AudioCacheService.this.cacheMap.contains(fromUri)))) {
              AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
              String errorMessage = intent.getStringExtra("com.example.music.extra.ERROR_MESSAGE");
              if ((errorMessage != null) && (errorMessage.length() > 0)) {
                Intent errorIntent = new Intent();
                errorIntent.setAction("com.example.music.AudioCache.broadcast.ERROR");
                errorIntent.addCategory("android.intent.category.DEFAULT");
                errorIntent.putExtra("com.example.music.extra.FILE", errorMessage);
                AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
              }
              else {
                AudioCacheService.this.broadcastError();
              }
              if ((isCurrentAudioCacheFileDownload) || (AudioCacheService.this.isPending(fromUri))) {
                isCurrentAudioCacheFilePendingDownload = true;
              }
              if (isCurrentAudioCacheFilePendingDownload) {
                if (AudioCacheService.this.pendingFilenames != null) {
                  AudioCacheService.this.pendingFilenames.remove(fromUri);
                  if (AudioCacheService.this.pendingFilenames.isEmpty()) {
                    AudioCacheService.this.pendingFilenames = null;
                  }
                }
                AudioCacheService.this.activeDownloads -= 1;
                if (AudioCacheService.this.activeDownloads <= 0)
                {
                  AudioCacheService.this.activeDownloads = 0;
                  AudioCacheService.this.saveIfChanged();
                  AudioCacheService.this.stopForeground(true);
                }
              }

            }

          }

        }

      }
    }

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes clears savingFilename before
     * starting the queued load, and results for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        if ("com.example.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
          String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
          if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
            // Stamped on arrival, so hasUnsavedChanges stays false until the next status change or
            // load.
            AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastSaved(filename);
            AudioCacheService.this.savingFilename = "";
            if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
              AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
              AudioCacheService.this.queuedFilename = "";
            }
          }
        }
        else if ("com.example.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
          String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
          if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
            AudioCacheService.this.broadcastCancelled(filename);
            AudioCacheService.this.savingFilename = "";
            if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
              AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
              AudioCacheService.this.queuedFilename = "";
            }
          }
        }
        else if ("com.example.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
          String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
          if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.savingFilename = "";
            if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
              AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
              AudioCacheService.this.queuedFilename = "";
            }
          }
        }
      }
    }

    /**
     * Handles AudioCacheLoader results. A plain load either refreshes the current map or leaves
     * another file's map registered. A MERGE_AND_DELETE load folds the loaded file into the
     * current map and then discards the file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        if ("com.example.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
          String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
          if ((filename == null) || (filename.length() <= 0))
            return;

          // Nothing happens unless a map is registered under the loaded name. In that case it gets
          // the service's listeners, merge is called on it with the live map, it becomes the live
          // map under currentFilename, its file is deleted in the background, and its registry
          // entry is dropped.
          if (intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false))
          {
            boolean wasFileDeleted = false;

            // Merge the loaded map into the current one, then drop the loaded file
            if ((filename.length() > 0) && (!filename.equals(currentFilename))) {
              AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
              if (loadedMap != null) {
                loadedMap.deleteListener = mapDeleteListener;
                loadedMap.statusListener = itemStatusListener;

                if ((loadedMap != cacheMap) && (cacheMap != null)) {
                  loadedMap.merge(cacheMap);
                }

                cacheMap = loadedMap;

                // Registering under currentFilename makes the merged map the one that
                // saveIfChanged and the static registry hand out for the current file.
                AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                File file = AudioCacheService.this.getFileStreamPath(filename);
                final String fullPath = file.getAbsolutePath();
                if (file.exists()) {
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                    }
                  }).execute(fullPath);
                }
                // Records the name in preferences so that wasNotFound returns true for it from now
                // on.
                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                if ((filename.length() > 0) && (cacheMaps != null)) {
                  cacheMaps.remove(filename);
                }

                wasFileDeleted = true;
              }
            }

            // LOADED is resent only if a map was actually merged. Without a registered map, the
            // broadcast is swallowed.
            if (wasFileDeleted) {
              lastActivityTime = System.currentTimeMillis();

              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename)) {
            // setCurrentFilename reads the map registered under the name. If it differs from the
            // live map, merge is called on it with the live map and it is adopted. If none is
            // registered, an empty map is installed and loadFile is called, which does nothing
            // here because loadingFilename still equals the name.
            setCurrentFilename(filename, true);

            if (filename.equals(queuedFilename)) {
              queuedFilename = "";
            }
            lastActivityTime = System.currentTimeMillis();

            broadcastLoaded(filename);

            // Cleared only after the broadcast, so the loadFile call inside setCurrentFilename
            // above sees the load as still running and doesn't start another.
            loadingFilename = "";
          } else if (filename.equals(loadingFilename)) {
            // Another file stays registered under its name, for a later setCurrentFilename.
            broadcastLoaded(filename);

            loadingFilename = "";
          }
        } else {
          if ("com.example.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
            if ((filename != null) && (filename.equals(loadingFilename))) {
              broadcastCancelled(filename);
              loadingFilename = "";
            }
            return;
          }
          // For a merge load, a missing file is only recorded with markNotFound and
          // loadingFilename stays unchanged. For a plain load of the awaited name, an error is
          // sent and the load slot is freed.
          if ("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
            if (intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false))
            {
              markNotFound(AudioCacheService.this, filename);
            } else if (((filename != null) && (filename.equals(loadingFilename)))) {
              broadcastError();
              loadingFilename = "";
            }
            return;
          }
          if ("com.example.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
            // Errors from merge loads are ignored completely. A plain load of the awaited name
            // sends an error and frees the slot.
            if ((!intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false)) && 
                (((filename != null) && (filename.equals(loadingFilename))))) {
              broadcastError();
              loadingFilename = "";
            }
            return;
          }
        }
      }
    }

    /**
     * Turns the map's file-delete outcome into a DELETED broadcast, or an error broadcast with a
     * localized message that includes the path.
     */
    private AudioCacheMap.FileDeleteListener mapDeleteListener = new AudioCacheMap.FileDeleteListener()
    {
      @Override
      public final void onFileDeleted(String filename, String path, boolean deleted)
      {
        if (deleted)
          broadcastDeleted(filename, path);
        else
          broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
      }
    };
    /**
     * Declared after mapDeleteListener because field initializers run in textual order. Placed
     * above it, this map would be built with a null listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Optional listener that is called after each STATUS_CHANGE broadcast when it is set.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached as the statusListener of every map the service adopts. Each change stamps
     * lastActivityTime, which is what hasUnsavedChanges and therefore the save triggers react to.
     */
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener()
    {
      @Override
      public final void onStatusChanged(String key, CacheItem.Status status)
      {
        lastActivityTime = System.currentTimeMillis();
        broadcastSetStatus(key, status);
        if (statusListener != null)
          statusListener.onStatusChanged(key, status);
      }
    };

    /**
     * URIs with a download in flight. It is created on first add and set back to null whenever it
     * empties.
     */
    private Set<String> pendingFilenames;
    /**
     * Number of downloads counted by downloadWithIntent that have not yet finished, been cancelled
     * or failed. Reaching zero saves the map and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * A null map removes the entry, and a null or empty name is ignored. The registry itself is
     * created on the first valid call.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
      if ((filename != null) && (filename.length() > 0)) {
        if (cacheMaps == null)
          cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps != null)
          if (map != null)
            cacheMaps.put(filename, map);
          else
            cacheMaps.remove(filename);
      }
    }

    /**
     * The filename must not be null because length() is called on it. An empty name returns false
     * without touching preferences.
     */
    static boolean wasNotFound(Context context, String filename)
    {
      boolean nofound = false;
      if (filename.length() > 0) {
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
          String key = "notfound_" + filename;
          nofound = preferences.getBoolean(key, false);
        }
      }
      return nofound;
    }

    /**
     * Saves the live map under currentFilename only when activity happened after the last
     * confirmed save.
     */
    private void saveIfChanged() {
      if (hasUnsavedChanges()) {
        startSaving(currentFilename, cacheMap);
      }
    }

    /**
     * The saver intent carries only the name, so the map is registered first to make it reachable
     * by that name through getCacheMap. The call does nothing if a save of the same name is
     * already running.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
      if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(savingFilename))) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        intent.putExtra("com.example.music.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
      }
    }

    /**
     * Every outgoing intent carries the DEFAULT category, so a receiver's IntentFilter must list
     * that category too or the intent will not match.
     */
    private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.music.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
      AudioCacheMap audioCacheMap = null;
      if ((filename != null) && (filename.length() > 0)) {
        if (cacheMaps != null) {
          audioCacheMap = cacheMaps.get(filename);
        }
      }
      return audioCacheMap;
    }

    /**
     * The flag is stored as notfound_<filename> in the "AudioCacheService" preferences. apply()
     * writes it asynchronously, while wasNotFound already sees the new value in memory.
     */
    private static void markNotFound(Context context, String filename)
    {
      if ((filename != null) && (filename.length() > 0)) {
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null) {
            String key = "notfound_" + filename;
            editor.putBoolean(key, true);
            editor.apply();
          }
        }
      }
    }

    /**
     * Compares millisecond stamps. For example, activity at 5000 and a save at 4000 give true,
     * while a later save at 6000 gives false.
     */
    private boolean hasUnsavedChanges() {
      return lastActivityTime > lastSaveTime;
    }

    /**
     * Built once and reused for both the foreground notification and the progress updates. It uses
     * the "audio_cache" channel that onCreate creates on Android O and later, and it alerts only
     * once and stays ongoing.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
      if (notificationBuilder == null) {
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
      }

      return notificationBuilder;
    }

    /**
     * Backed by an ArraySet, so adding a URI that is already present has no effect.
     */
    private void addPendingDownload(String filename) {
      if (pendingFilenames == null) {
        pendingFilenames = new ArraySet<>();
      }

      pendingFilenames.add(filename);
    }

    private void broadcastDownloading(String filename, String path)
    {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.music.extra.FROM_URI", filename);
      intent.putExtra("com.example.music.extra.TO_PATH", path);
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as DOWNLOADING and ALREADY_IN_CACHE, so one
     * receiver can read all three.
     */
    final void broadcastDownloaded(String filename, String path)
    {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.music.extra.FROM_URI", filename);
      intent.putExtra("com.example.music.extra.TO_PATH", path);
      broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.music.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.CANCELLED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.music.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String path) {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.DELETED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.music.extra.FROM_URI", filename);
      intent.putExtra("com.example.music.extra.TO_PATH", path);
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error without a message, with FILE set to the empty string.
     */
    final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.music.extra.FILE", "");
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error relay, this puts the message in ERROR_MESSAGE and the item key
     * in FILE.
     */
    final void broadcastErrorMessage(String filename, String error) {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.music.extra.ERROR_MESSAGE", error);
      intent.putExtra("com.example.music.extra.FILE", filename);
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name string.
     */
    private void broadcastSetStatus(String filename, CacheItem.Status status) {
      Intent intent = new Intent();
      intent.setAction("com.example.music.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.music.extra.STATUS", status.name());
      intent.putExtra("com.example.music.extra.FILE", filename);
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null key or when no downloads are pending.
     */
    final boolean isPending(String filename) {
      boolean pending = false;
      if ((pendingFilenames != null) && (filename != null)) {
        pending = pendingFilenames.contains(filename);
      }
      return pending;
    }

    /**
     * A plain request that uses a cached file if one exists, with no autoplay.
     */
    public final boolean download(String fromUri) {
      return downloadWithIntent(fromUri, false, false, null);
    }

    /**
     * Works only with a live map and an active connection, and only for items marked as
     * downloaded. The return value means the request was accepted: the actual deletion and its
     * broadcast happen later in the callback.
     */
    public final boolean deleteCachedFile(final String filename) {
      boolean deleted = false;

      if ((cacheMap != null) && (filename != null) && (filename.length() > 0) && ConnectivityChecker.isConnected())
      {
        if (cacheMap.isDownloaded(filename)) {
          final String path = cacheMap.getPath(filename);
          if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
              FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                  // After a successful delete the item becomes READY and not downloaded, so it can
                  // be fetched again. A failed delete leaves the flags as they were and sends an
                  // error.
                  if (success) {
                    cacheMap.setDownloaded(filename, false);

                    cacheMap.setStatus(filename, CacheItem.Status.READY);

                    broadcastDeleted(filename, path);
                  }
                  else {
                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                  }
                }
              });
              deleteTask.execute(path);
            }
            else {
              // If the file is already gone, the flags are reset right away and no DELETED
              // broadcast is sent.
              cacheMap.setDownloaded(filename, false);
              cacheMap.setStatus(filename, CacheItem.Status.READY);
            }
          }
          deleted = true;
        }
      }
      return deleted;
    }

    /**
     * After onDestroy sets the map to null, this returns CacheItem.empty() instead of failing.
     */
    public final CacheItem getItem(String key) {
      if (cacheMap != null)
        return cacheMap.getItem(key);
      return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
      return (cacheMap != null) && (cacheMap.contains(key));
    }

    public final boolean isDownloaded(String key) {
      return (cacheMap != null) && (cacheMap.isDownloaded(key));
    }

    public final String getFilePath(String key) {
      if (cacheMap != null)
        return cacheMap.getPath(key);
      return "";
    }

    public final void setItemFlag(String key, boolean downloaded) {
      if (cacheMap != null)
        cacheMap.setDownloaded(key, downloaded);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
      if (cacheMap != null)
        cacheMap.setStatus(key, status);
    }

    public final void setItemProgress(String key, int progress) {
      if (cacheMap != null)
        cacheMap.setProgress(key, progress);
    }

    /**
     * Starts AudioCacheLoader as a plain service and records the name as the load in flight. A
     * repeated request for a load that is already running is dropped.
     */
    final void loadFile(String filename) {
      if ((filename != null) && (filename.length() > 0))
        if (!filename.equals(loadingFilename)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.example.music.extra.FILENAME", filename);
          loadingFilename = filename;
          startService(intent);
          if (filename.equals(queuedFilename))
            queuedFilename = "";
        }
    }

    final void saveCache(String filename) {
      startSaving(filename, cacheMap);
    }

    /**
     * With no registered map, an empty map is installed and registered under the name, and a load
     * is started; the LOADED handler then calls back here with load set to true. With a registered
     * map, merge is called on it with the live map only when load is true and the two differ, and
     * then it replaces the live map.
     */
    final void setCurrentFilename(String filename, boolean load) {
      AudioCacheMap loadedMap = getCacheMap(filename);

      if (loadedMap == null) {
        cacheMap = new AudioCacheMap(mapDeleteListener);
        cacheMap.statusListener = itemStatusListener;

        registerCacheMap(filename, cacheMap);

        loadFile(filename);
      } else {
        loadedMap.deleteListener = mapDeleteListener;
        loadedMap.statusListener = itemStatusListener;

        if ((load) && (cacheMap != null) && (loadedMap != cacheMap)) {
          loadedMap.merge(cacheMap);
        }

        cacheMap = loadedMap;
      }

      currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, when a cached copy exists and overwrite is
     * false, or when a download was started. It returns false with no map, an empty URI, or no
     * connection.
     */
    public final boolean downloadWithIntent(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      boolean download = false;

      if (isPending(fromUri)) {
        download = true;
      }
      else {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
          if (!overwrite) {
            // An item marked as downloaded whose file no longer exists falls through and is
            // downloaded again.
            if (cacheMap.isDownloaded(fromUri)) {
              String localPath = cacheMap.getPath(fromUri);
              File localFile = new File(localPath);

              if (localFile.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                Intent intent = new Intent();
                intent.setAction("com.example.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.example.music.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.music.extra.TO_PATH", localPath);
                broadcastManager.sendBroadcast(intent);
                download = true;
              }
            }
          }

          if (!download) {
            if (ConnectivityChecker.isConnected()) {
              cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

              File downloadFile = new File(cacheMap.getDirectory());
              downloadFile.mkdirs();

              // The path is built and stored in the map before the intent is made, so TO_PATH and
              // the map always agree.
              String filePath = cacheMap.createPath(fromUri);

              cacheMap.setPath(fromUri, filePath);

              Intent intent = new Intent(this, FileDownloader.class);
              intent.putExtra("com.example.music.extra.FROM_URI", fromUri);
              intent.putExtra("com.example.music.extra.TO_PATH", cacheMap.getPath(fromUri));
              intent.putExtra("com.example.music.extra.ACCEPT_HEADER", "audio/*");
              intent.putExtra("com.example.music.extra.AUTOPLAY", autoplay);
              // Tags the download with the cache file that is current now, so that a result
              // arriving after a file switch is sent to AudioCacheUpdater instead.
              intent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
              intent.putExtra("com.example.music.extra.TIMESTAMP", System.currentTimeMillis());
              if (autoplayIntent != null) {
                intent.putExtra("com.example.music.extra.AUTOPLAY_INTENT", autoplayIntent);
              }

              // The downloader is never asked to overwrite. The overwrite argument only skips the
              // cached-file check above.
              intent.putExtra("com.example.music.extra.OVERWRITE", false);

              // Passes text/html as the single type on the downloader's unacceptable list.
              ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
              unacceptableMimeTypes.add("text/html");

              intent.putStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

              // Clears the text left in the shared builder by earlier progress updates.
              Notification notification = getNotificationBuilder().setContentText("").build();
              // This is counted before startForeground for every download that is queued. Each
              // terminal broadcast (downloaded, cancelled, error) decrements it, and the service
              // leaves the foreground when it reaches zero.
              activeDownloads += 1;
              startForeground(R.id.audio_download_notification, notification);

              startService(intent);
              // The URI is marked pending only after the download service has been started.
              addPendingDownload(fromUri);
              download = true;
            }

          }

        }

      }

      return download;
    }

    /**
     * Sets up broadcasting, connectivity checks and notifications, and registers the four result
     * receivers. Each receiver is registered only if it is null, so each is registered once.
     */
    @Override
    public void onCreate() {
      super.onCreate();

      String notificationChannelName = null;
      NotificationChannel notificationChannel = null;

      broadcastManager = LocalBroadcastManager.getInstance(this);
      ConnectivityChecker.init(getApplicationContext());
      notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));

      // Notification channels exist only from Android O on, and a notification posted there must
      // name an existing channel. Creating a channel again with the same id doesn't change its
      // importance.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        notificationChannelName = getString(R.string.audio_manager_notification_channel);

        // IMPORTANCE_LOW keeps the progress notification silent, and VISIBILITY_SECRET hides it on
        // the lock screen.
        notificationChannel = new NotificationChannel("audio_cache", notificationChannelName, NotificationManager.IMPORTANCE_LOW);

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationChannel.setShowBadge(false);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);

        notificationManager.createNotificationChannel(notificationChannel);
      }

      // The field initializer has already made a map, so this replaces only a missing map or the
      // EMPTY placeholder.
      if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
        cacheMap = new AudioCacheMap(mapDeleteListener);
      }

      cacheMap.statusListener = itemStatusListener;

      if (downloaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.example.music.FileDownloader.broadcast.DOWNLOADED");

        filter.addAction("com.example.music.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("com.example.music.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.example.music.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.example.music.FileDownloader.broadcast.ERROR");

        filter.addCategory("android.intent.category.DEFAULT");
        downloaderReceiver = new FileDownloaderReceiver();
        if (downloaderReceiver != null) {
          broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
      }

      if (saverReceiver == null) {
        IntentFilter filter = new IntentFilter("com.example.music.AudioCacheSaver.broadcast.SAVED");

        filter.addAction("com.example.music.AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction("com.example.music.AudioCacheSaver.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");

        saverReceiver = new AudioCacheSaverReceiver();

        if (saverReceiver != null)
        {
          broadcastManager.registerReceiver(saverReceiver, filter);
          // The saving and loading names are reset when their receivers are registered, so no
          // stale name can block a request.
          savingFilename = "";
        }
      }

      if (loaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.example.music.AudioCacheLoader.broadcast.LOADED");

        filter.addAction("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.example.music.AudioCacheLoader.broadcast.CANCELLED");
        filter.addAction("com.example.music.AudioCacheLoader.broadcast.ERROR");

        filter.addCategory("android.intent.category.DEFAULT");

        loaderReceiver = new AudioCacheLoaderReceiver();

        if (loaderReceiver != null) {
          broadcastManager.registerReceiver(loaderReceiver, filter);
          loadingFilename = "";
        }
      }

      if (updaterReceiver == null) {
        IntentFilter filter = new IntentFilter("com.example.music.AudioCacheUpdater.broadcast.SAVED");

        filter.addAction("com.example.music.AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction("com.example.music.AudioCacheUpdater.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");

        updaterReceiver = new AudioCacheUpdaterReceiver();
        if (updaterReceiver != null)
          broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }

    /**
     * The receivers are unregistered first, so no result changes state while the service shuts
     * down.
     */
    @Override
    public void onDestroy() {
      if (downloaderReceiver != null) {
        broadcastManager.unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
      }

      if (saverReceiver != null) {
        broadcastManager.unregisterReceiver(saverReceiver);
        saverReceiver = null;
        savingFilename = "";
      }

      if (loaderReceiver != null) {
        broadcastManager.unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loadingFilename = "";
      }

      if (updaterReceiver != null) {
        broadcastManager.unregisterReceiver(updaterReceiver);
        updaterReceiver = null;
      }

      // The final save registers the map under currentFilename, so the map is still reachable
      // through the registry after the field is cleared below.
      saveIfChanged();

      if (cacheMap != null) {
        // The map can outlive the service in the static registry, so its listeners are detached
        // here to stop it from calling into the destroyed service.
        cacheMap.statusListener = null;
        cacheMap.deleteListener = null;
      }
      cacheMap = null;
      super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
      super.onTaskRemoved(intent);
    }

    /**
     * Returns a new LocalBinder around this instance for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
      return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
      return true;
    }

    @Override
    public void onLowMemory() {
      super.onLowMemory();
    }

    /**
     * The intent and its action must not be null, because getAction().equals is called without
     * checks. SET_ITEM and unknown actions do nothing, and every path returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      if (action.equals("com.example.music.AudioCache.action.START")) {
        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
      }
      else if (action.equals("com.example.music.AudioCache.action.SAVE_CACHE")) {
        String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
        // An empty or missing FILENAME falls back to the current file. If both are empty,
        // startSaving ignores the request.
        if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
          filename = currentFilename;
        }
        // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true. Without it,
        // the save always runs.
        if ((!intent.getBooleanExtra("com.example.music.extra.ONLY_IF_CHANGED", false)) || (hasUnsavedChanges())) {
          saveCache(filename);
        }
      }
      else if (action.equals("com.example.music.AudioCache.action.LOAD_CACHE")) {
        String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
        // Uses the same fallback to currentFilename, and loadFile ignores a name that is still
        // empty.
        if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
          filename = currentFilename;
        }
        loadFile(filename);
      }
      else if (!action.equals("com.example.music.AudioCache.action.SET_ITEM")) {
        if (action.equals("com.example.music.AudioCache.action.DOWNLOAD")) {
          String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra("com.example.music.extra.OVERWRITE", false);
          boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
          downloadWithIntent(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.music.AudioCache.action.DELETE")) {
          String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
          deleteCachedFile(fromUri);
        }
      }

      return START_NOT_STICKY;
    }
}
