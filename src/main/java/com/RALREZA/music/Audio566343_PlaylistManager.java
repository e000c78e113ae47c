/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time. onHandleIntent picks the LOAD, EXPAND or SAVE path by action, records each step with
 * setStatus (a field plus a SharedPreferences copy that the static readers such as readStatus and
 * isBusy consult) and reports the outcome as local broadcasts. Loaded or expanded playlists are
 * kept in the static loadedPlaylist, which a later EXPAND or SAVE then works on, so a LOAD or
 * setLoadedPlaylist must come first. A CANCEL request is handled in onStartCommand on the main
 * thread, and the worker reads the volatile fields it changes after each step.
 */
package com.RALREZA.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio566343_PlaylistManager
  extends IntentService
{
  /**
   * Created in onCreate and used for every result and error broadcast, which LocalBroadcastManager
   * delivers only inside this process.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * once set it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * The current read or write job, replaced on each load and save; onStartCommand and onDestroy
   * set its state to CANCELLED.
   */
  private volatile Playlist.PlaylistFile playlistFileLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * In-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
   * it, so setStatus must run before they are called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a single service instance; set on a successful load or expand and by
   * setLoadedPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  
  public Audio566343_PlaylistManager()
  {
    super("Audio566343_PlaylistManager");
  }
  
  /**
   * Builds an explicit LOAD intent for this service. The max age of 0 turns off the age check in
   * loadPlaylist, so any readable file is accepted however old it is.
   */
  static Intent createLoadIntent(Context paramContext, String filename)
  {
    Intent localIntent = new Intent("com.example.music.Audio566343.PlaylistManager.action.LOAD", null, paramContext, Audio566343_PlaylistManager.class);
    localIntent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.example.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns the read playlist, or null when the file is missing, unreadable, too old or the read
   * was cancelled, leaving the reason in status. Example with maxAgeMillis 5000: a start time of
   * 10000 and a file timestamp of 4000 give an age of 6000, which is STALE; a timestamp later than
   * the start time gives a negative age, which is also STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist loaded = null;
    this.playlistFileLoader = new Playlist.PlaylistFile();
    if (this.playlistFileLoader != null) {
      try
      {
        // Taken before the read, so the age is measured from when reading began.
        long age = System.currentTimeMillis();
        this.playlistFileLoader.read(this, filename);
        if ((!this.playlistFileLoader.isCancelled()) && (this.playlistFileLoader.state != Playlist.PlaylistFile.FileState.FAILED))
        {
          age -= this.playlistFileLoader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            loaded = null;
          }
          else
          {
            loaded = new Playlist(this.playlistFileLoader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent stores it and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(loaded);
          }
        }
        else
        {
          // A cancelled read sets no status here, and onHandleIntent reports CANCELLED_LOADING. A
          // failed read ends in ERROR_LOADING.
          if (!this.playlistFileLoader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          loaded = null;
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // The null return then makes onHandleIntent send PLAYLIST_NOT_LOADED carrying NOT_FOUND,
        // unless a cancel arrived.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loaded;
  }
  
  /**
   * Reads the status that setStatus persisted, so any component can query it; UNKNOWN if nothing
   * was ever stored. The stored string must be an enum constant name, as valueOf requires.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.example.music.Audio566343.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * The prefix that the action and broadcast strings in this class begin with.
   */
  public static String getActionPrefix()
  {
    return "com.example.music.Audio566343.PlaylistManager.";
  }
  
  /**
   * Installs the playlist that later EXPAND and SAVE requests will use.
   */
  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }
  
  /**
   * Writes the playlist to a private app file. A null playlist or a null or empty name skips
   * straight to ERROR_SAVING and an error broadcast; success ends in SAVED and a PLAYLIST_SAVED
   * broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String filename)
  {
    if ((paramPlaylist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFileLoader = new Playlist.PlaylistFile(paramPlaylist);
      if (this.playlistFileLoader == null) {
        return;
      }
      try
      {
        Playlist.PlaylistFile localPlaylistFile = this.playlistFileLoader;
        // Marked WRITING before the stream is opened, so a cancel during the write finds the job
        // in a running state.
        localPlaylistFile.state = Playlist.PlaylistFile.FileState.WRITING;
        DataOutputStream localDataOutputStream = null;
        try
        {
          // MODE_PRIVATE replaces any existing file of that name.
          localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
          localPlaylistFile.write(localDataOutputStream);
          localPlaylistFile.state = Playlist.PlaylistFile.FileState.DONE;
        }
        catch (IOException writeException)
        {
          // Rethrown so the outer catch turns the failure into ERROR_SAVING.
          localPlaylistFile.state = Playlist.PlaylistFile.FileState.FAILED;
          throw writeException;
        }
        finally
        {
          // Flush runs before close, and the inner finally still closes the stream if flush
          // throws; an IOException from either also reaches the outer catch.
          if (localDataOutputStream != null)
          {
            try
            {
              localDataOutputStream.flush();
            }
            finally
            {
              localDataOutputStream.close();
            }
          }
        }
        // Reached only when the write, flush and close all succeeded; the return below skips the
        // error tail.
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.music.Audio566343.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so once this returns the new status is visible to readStatus
   * callers in other components.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.example.music.Audio566343.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra is the current status field; a null file name or playlist id is left out of
   * the intent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.example.music.Audio566343.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.example.music.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      localIntent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.example.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Busy means saving or expanding; LOADING is not counted.
   */
  static boolean isBusy(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must exist before any intent is handled, because every path ends in a broadcast; onCreate
    // runs before onHandleIntent.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Stops a read or write still running when the service is destroyed; while status is SAVING
    // the file state is left unchanged.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFileLoader != null) && (((this.playlistFileLoader.state == Playlist.PlaylistFile.FileState.READING) || (this.playlistFileLoader.state == Playlist.PlaylistFile.FileState.WRITING)))) {
      this.playlistFileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent is ignored and sets no status.
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.example.music.Audio566343.PlaylistManager.action.LOAD".equals(action))
      {
        // Persisted first, so isLoading reports true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        String fileName = paramIntent.getStringExtra("com.example.music.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent.
        long maxAgeMillis = paramIntent.getLongExtra("com.example.music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // An empty or absent file name fails at once without touching storage.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist localPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked after the load and takes precedence over its result, whichever
          // of the three flags was set.
          if ((this.cancelled) || ((this.playlistFileLoader != null) && (this.playlistFileLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.example.music.Audio566343.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before the broadcast so receivers that call getLoadedPlaylist see the new
              // playlist.
              loadedPlaylist = localPlaylist;
              localIntent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", fileName);
              localIntent.putExtra("com.example.music.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcaster.sendBroadcast(localIntent);
            }
          }
          else
          {
            // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as set by
            // loadPlaylist.
            Intent localIntent = new Intent();
            localIntent.setAction("com.example.music.Audio566343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.example.music.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(localIntent);
          }
        }
      }
      else if ("com.example.music.Audio566343.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = loadedPlaylist;
        if (localPlaylist != null)
        {
          String playlistId = localPlaylist.id;
          // Each of the four string-array resource ids must be supplied; an absent one defaults to
          // 0, which names no resource.
          int filesResId = paramIntent.getIntExtra("com.example.music.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.example.music.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.example.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.example.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = paramIntent.getStringExtra("com.example.music.PlaylistManager.extra.FILENAME");
          // True only when the flag is set and the name is not empty; a null name gets through
          // here, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(fileName) && paramIntent.getBooleanExtra("com.example.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;
          // When already cancelled nothing is built, and since the later branches test the
          // expander and cancelled again, no second broadcast follows.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
          }
          else if (localPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // The expander takes the id and title from the loaded playlist; the remaining
              // metadata is copied onto it below.
              this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                this.playlistExpander.author = localPlaylist.author;
                this.playlistExpander.description = localPlaylist.description;
                this.playlistExpander.artwork = localPlaylist.artwork;
                this.playlistExpander.category = localPlaylist.category;
                // The four arrays are read as parallel lists per track before the result is built
                // into a new playlist.
                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that reached the expander during expand wins over any built result.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before the static playlist is replaced and
            // PLAYLIST_EXPANDED is sent.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.example.music.Audio566343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = expandedPlaylist;
              localIntent.putExtra("com.example.music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcaster.sendBroadcast(localIntent);
            }
            if (saveAfterExpanding) {
              // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
              // ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else if (!this.cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // There was no loaded playlist to expand, so the error carries neither a file name nor
          // an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.example.music.Audio566343.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again; when no playlist is loaded it ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.example.music.PlaylistManager.extra.FILENAME"));
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect even while the
   * worker is busy. The CANCEL intent still goes on to onHandleIntent, where it matches no action,
   * and stopSelf leads to onDestroy.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    if ((paramIntent != null) && ("com.example.music.Audio566343.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFileLoader != null) {
        this.playlistFileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, flags, startId);
  }
}
