/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Callers start the service with a LOAD, EXPAND or
 * SAVE intent. onHandleIntent then works through loadPlaylist, the builder path or savePlaylist.
 * Each step records a PlaylistStatus in a field and also in private SharedPreferences, so the
 * static getStatus helpers can read it from any context. The last loaded or expanded playlist
 * lives in a static field that every instance shares. A CANCEL intent is handled in onStartCommand
 * on the main thread, where it flags the running loader or builder so the current job can stop
 * early.
 */
package com.mivorio.dev603083.app834863;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast33400_PlaylistManager extends IntentService {
  /**
   * Request actions the service accepts; every action and broadcast string starts with the prefix
   * returned by getActionPrefix.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.action.CANCEL";
  /**
   * Extra keys; FILENAME is read from requests and also put into result broadcasts, while
   * PLAYLIST_ID and STATUS are only put into broadcasts.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev603083.app834863.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE = "com.mivorio.dev603083.app834863.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app834863.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app834863.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app834863.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app834863.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app834863.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app834863.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev603083.app834863.PlaylistManager.extra.STATUS";
  /**
   * Result actions sent through LocalBroadcastManager, so only receivers registered in this
   * process get them.
   */
  private static final String LOADED_ACTION = "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String NOT_LOADED_ACTION = "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String EXPANDED_ACTION = "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String SAVED_ACTION = "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ERROR_ACTION = "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.ERROR";
  /**
   * Private preferences file and key that hold the name of the last status, read back by
   * getStatus.
   */
  private static final String PREFS_NAME = "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  /**
   * Static so it outlives each service instance; a successful load or expand sets it, and EXPAND
   * and SAVE read it as their input.
   */
  private static Playlist playlist;

  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status;
  /**
   * Set only by a CANCEL intent and not reset anywhere in this class, so later jobs handled by the
   * same instance also see it.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  /**
   * Matches the start of every request and broadcast action string, but not the extra keys, which
   * use a different prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.";
  }

  public Podcast33400_PlaylistManager() {
    // The name given to super names the worker thread; status stays UNKNOWN until the first job
    // sets it.
    super("Podcast33400_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  // Sets the current playlist.
  static void setPlaylist(Playlist tempPlaylist) {
    // Lets other classes put in place the playlist that a later EXPAND or SAVE will read.
    playlist = tempPlaylist;
  }

  static Playlist getPlaylist() {
    return playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader still reading or writing is marked CANCELLED unless the status is SAVING, so a save
    // in progress is left to finish.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.state == Playlist.PlaylistFile.FileState.READING || loader.state == Playlist.PlaylistFile.FileState.WRITING) {
        loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }

    if (expander != null) {
      // An expansion that is still preparing or building is asked to stop.
      if (expander.buildState == Playlist.PlaylistBuilder.BuildState.BUILDING || expander.buildState == Playlist.PlaylistBuilder.BuildState.PREPARING) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so CANCEL reaches the job already
    // running in onHandleIntent instead of waiting behind it.
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // If we have a LOAD intent:
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS); // default: one day
        // A missing or empty filename goes straight to ERROR_LOADING with an error broadcast.
        if (filename != null && !"".equals(filename)) {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          // A result is broadcast only if neither this instance nor the loader or builder was
          // cancelled; otherwise the status becomes CANCELLED_LOADING even if the file loaded.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (loadedPlaylist != null) {
              if (loadedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(LOADED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist replaces the shared static one before receivers are told.
                playlist = loadedPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // A null result is reported with whatever status loadPlaylist left: STALE,
              // NOT_FOUND, ERROR_LOADING, or still LOADING for an invalid file.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(NOT_LOADED_ACTION);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
      // If we have an EXPAND intent:
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlistToExtend = playlist; // local copy of the current playlist
        if (playlistToExtend != null) {
          // Kept so that later error broadcasts still name the playlist being expanded.
          String errorPlaylistId = playlistToExtend.playlistId;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving follows only when the flag is set and the filename is not empty; a null
          // filename passes this test, and savePlaylist then ends it in ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist fullPlaylist = null;
          // A cancel that arrived before this job started skips building altogether.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistToExtend.playlistId);
          } else {
            if (playlistToExtend != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The builder is stored in the field before building so onStartCommand or
                // onDestroy can cancel it mid-build; metadata is copied from the current playlist
                // and tracks come from the four string-array resources.
                expander = new Playlist.PlaylistBuilder(playlistToExtend.playlistId, playlistToExtend.path);
                if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] types = resources.getStringArray(typesResId);
                  expander.title = playlistToExtend.title;
                  expander.imageUrl = playlistToExtend.imageUrl;
                  expander.description = playlistToExtend.description;
                  expander.author = playlistToExtend.author;
                  fullPlaylist = expander.setTracks(files, titles, descriptions, types).build();
                }
              }
            }
          }
          // Cancellation is checked first, so a builder cancelled during build reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, errorPlaylistId);
          } else if (fullPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded playlist, so a play waiting for it can start.
            AudioService.onPlaylistExpanded(fullPlaylist);
            if (fullPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(EXPANDED_ACTION);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one, and the optional save below writes
              // this same object.
              playlist = fullPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.playlistId);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(fullPlaylist, saveFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, errorPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      // If we have a SAVE intent:
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the shared playlist is at this moment; a null playlist or filename ends
        // in ERROR_SAVING.
        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do - cancelling is handled in onStartCommand().
      }
    }
  }

  // -------------------------------------------------------------------------------------------

  private Playlist loadPlaylist(String filename, long maxAge) {
    // Returns a Playlist only when the file was neither cancelled nor invalid and is fresh enough;
    // in every other case it returns null and leaves the reason in status.
    Playlist playlist = null;
    // Held in the field so that a CANCEL or onDestroy can mark it cancelled while load runs.
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // now is taken before load, so time spent reading is not counted in the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!(loader.isCancelled() || loader.state == Playlist.PlaylistFile.FileState.INVALID)) {
          long age = now - loader.loadedAt;
          // maxAge of 0 or less turns the check off. With the one-day default, a file loaded 25
          // hours earlier has an age of 90,000,000 ms, which is over 86,400,000, so it is STALE; a
          // negative age (loadedAt in the future) is stale too.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about a fresh playlist, and before the caller sends the
            // LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist savePlaylist, String filename) {
    // Sends its own SAVED or ERROR broadcast on every path, so callers send nothing further.
    if (savePlaylist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Assigning loader here lets onDestroy see this write, but onDestroy leaves it alone while
      // the status is SAVING.
      loader = new Playlist.PlaylistFile(savePlaylist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          sendSavedBroadcast(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          sendErrorBroadcast(filename, null);
        }
      }
    }
  }

  private void setStatus(PlaylistStatus status) {
    // Every status change is stored at once, so getStatus in other components sees it even after
    // the service stops.
    this.status = status;
    storeStatus(PREFS_STATUS, status);
  }

  private void storeStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the value is stored before any broadcast that follows.
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    // UNKNOWN when nothing is stored yet; valueOf throws if the stored name is not a
    // PlaylistStatus constant.
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_STATUS)) {
      ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return ret;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * These checks read the stored value, so they give the same answer from any component whether or
   * not the service is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = getStatus(context);
    return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus currentStatus = getStatus(context);
    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent(Podcast33400_PlaylistManager.ACTION_LOAD, null, context,
        Podcast33400_PlaylistManager.class);
    loadIntent.putExtra(Podcast33400_PlaylistManager.EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
    // it is.
    loadIntent.putExtra(Podcast33400_PlaylistManager.EXTRA_MAX_AGE, 0L);
    return loadIntent;
  }

  private void sendSavedBroadcast(String filename) {
    Intent savedIntent = new Intent();
    savedIntent.setAction(SAVED_ACTION);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedIntent);
  }

  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(ERROR_ACTION);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status at the moment of sending so receivers can tell which step failed;
    // filename and playlist id are added only when not null.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
}
