/*
 * Keeps a map of cached audio items for the currently selected cache file and drives four helper
 * services through intents and in-process broadcasts: FileDownloader fetches items,
 * AudioCacheSaver and AudioCacheLoader write and read whole cache files, and AudioCacheUpdater
 * records downloads that belong to a cache file other than the current one. Requests arrive as
 * start commands or as direct calls on the instance wrapped by the binder from onBind. Each
 * helper's results come back to one of four inner receivers, which update item states and
 * re-broadcast them under this service's own action names. A static registry keyed by cache file
 * name holds maps handed to saves and kept across file switches. Each item state change stamps a
 * change time, which is compared with the last confirmed save to decide whether saving is needed,
 * and a count raised by each started download keeps the service in the foreground until the last
 * download ends.
 */
package com.mivorio.dev603083.app834863;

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

public class AudioCacheService extends Service implements CacheSource {
    /**
     * Prefix of every action this service broadcasts; each BROADCAST_ constant below appends one
     * suffix, for example BROADCAST_DOWNLOADED is this prefix plus DOWNLOADED. All broadcasts here
     * go through the LocalBroadcastManager, so listeners must register there.
     */
    public static final String BROADCAST_PREFIX_AUDIOCACHE = "com.mivorio.dev603083.app834863.AudioCache.broadcast.";
    public static final String EXTRA_PREFIX_AUDIOCACHE = "com.mivorio.dev603083.app834863.extra.";
    /**
     * Carries the item state's name() in STATUS_CHANGE broadcasts.
     */
    public static final String INTENT_EXTRA_CONTENT_STATUS = "com.mivorio.dev603083.app834863.extra.STATUS";
    /**
     * Names the cache file an item belongs to. Download and cancel requests carry currentFileName
     * under it, and the downloader receiver compares the returned value with currentFileName to
     * tell results for the current map from those routed to AudioCacheUpdater.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev603083.app834863.extra.AUDIO_CACHE_FILENAME";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Name of the cache file whose map is in cache; empty until the first select(). Start commands
     * without a FILENAME extra fall back to it, and it labels each download and cancel request.
     */
    private String currentFileName = "";
    /**
     * Turns each deletion result a map reports into a DELETED broadcast or, on failure, an ERROR
     * broadcast carrying the localized message with the path. setCurrent and the merge path attach
     * it to whichever map becomes current.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String item, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(item, filePath);
            } else {
                broadcastError(item, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Built in the field initializer, before onCreate sets AudioCacheMap.directory; onCreate
     * replaces it only when it is null or the EMPTY instance, then attaches the status listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultSize(), deleteListener);
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty; saveFile refuses a second save of
     * that same name until a saver result clears it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose plain load is in flight, or empty. load() refuses a repeat of it, the
     * loader receiver's cancel, not-found and error handling match against it, and select() skips
     * saving an outgoing file that is still loading.
     */
    private String loadingFileName;
    /**
     * A file to load once the in-flight save ends; each saver result loads it and clears it, and
     * load() clears it when that name is loaded directly.
     */
    private String pendingFileName = "";
    /**
     * Wall-clock milliseconds; hasPendingChanges is true only while the last change is later than
     * the last save the saver receiver confirmed. Example: a change at 5000 after a save confirmed
     * at 4000 gives true; a save confirmed at 6000 then gives false until the next change.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Outstanding downloads that hold the service in the foreground; raised in showForeground and
     * lowered, never below zero, by the receivers' finish, cancel and error handling.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private CacheStatusListener listener;
    /**
     * Items with a download in flight, created on first add and set back to null whenever the last
     * one is removed, so every reader checks for null. Being a set, a repeated add leaves a single
     * entry.
     */
    private Set<String> downloadingUris;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static registry from cache file name to map, shared by every instance and created lazily by
     * putCache. Nothing here empties it on destroy, so maps stay in memory until removed by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Both are static settings used beyond this service: the application context is stored
        // rather than the service because it lives as long as the process, and the cache directory
        // is the audio_cache folder in the app's private files directory.
        ConnectivityUtils.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; below that the channel id given to the
        // builder is ignored. The channel is low importance, hidden on the lock screen and has no
        // badge, lights or vibration, so progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultSize(), deleteListener);
        }
        // Without the status listener, state changes would neither stamp lastChangeTime nor be
        // broadcast.
        cache.statusListener = statusListener;
        // Each receiver is registered once, guarded by its null field, and unregistered and nulled
        // in onDestroy. Filters list the helper's result actions plus CATEGORY_DEFAULT; an intent
        // matches when each of its categories is in the filter, so senders that add
        // CATEGORY_DEFAULT still match.
        if (downloaderReceiver == null) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.DOWNLOADED");
            i.addAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.DOWNLOADING");
            i.addAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.PROGRESS");
            i.addAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, i);
            }
        }
        if (saverReceiver == null) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.mivorio.dev603083.app834863.AudioCacheSaver.broadcast.SAVED");
            i.addAction("com.mivorio.dev603083.app834863.AudioCacheSaver.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev603083.app834863.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, i);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.mivorio.dev603083.app834863.AudioCacheLoader.broadcast.LOADED");
            i.addAction("com.mivorio.dev603083.app834863.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            i.addAction("com.mivorio.dev603083.app834863.AudioCacheLoader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev603083.app834863.AudioCacheLoader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, i);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.mivorio.dev603083.app834863.AudioCacheUpdater.broadcast.SAVED");
            i.addAction("com.mivorio.dev603083.app834863.AudioCacheUpdater.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev603083.app834863.AudioCacheUpdater.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, i);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; an unknown action does nothing and START only brings the
        // service up. SAVE_CACHE and LOAD_CACHE use the FILENAME extra, or currentFileName when it
        // is missing or empty; if both are empty, save or load returns without work.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev603083.app834863.AudioCache.action.START")) {
            //nothing
        } else if (action.equals("com.mivorio.dev603083.app834863.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED absent or false the save always runs; with it true it runs only
            // while a status change is newer than the last confirmed save.
            if (!intent.getBooleanExtra("com.mivorio.dev603083.app834863.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()){
                save(fileName);
            }
        } else if (action.equals("com.mivorio.dev603083.app834863.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            load(fileName);
        } else if (action.equals("com.mivorio.dev603083.app834863.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev603083.app834863.AudioCache.action.DOWNLOAD")) {
            // The extras map onto download(uri, overwrite, autoplay, autoplayIntent); OVERWRITE
            // and AUTOPLAY default to false, a missing AUTOPLAY_INTENT gives null, and the boolean
            // result is dropped.
            download(intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev603083.app834863.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev603083.app834863.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI"));
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    private void showForeground(Notification notification) {
        // Every call raises the count; only the downloader's and the updater's finish, cancel and
        // error broadcasts lower it, so download() calls this only once the request goes to
        // FileDownloader.
        activeDownloads++;
        // The same notification id on every call replaces the shown notification instead of adding
        // another.
        startForeground(R.id.audio_download_notification,  notification);
    }

    /**
     * Saves the current map under currentFileName only when hasPendingChanges; used when the last
     * download ends and on destroy. With no current file, saveFile returns at once.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()){
            saveFile(currentFileName, cache);
        }
    }

    private void save(final String fileName) {
        saveFile(fileName, cache);
    }

    /**
     * Rejects a null or empty name, a null map and a second save of the name already being saved.
     * The intent carries only the file name, so the map is first put into the static registry
     * under that name. savingFileName is set before the start, so a repeat request arriving
     * meanwhile is dropped. startForegroundService obliges the started service, from API 26 on, to
     * call startForeground promptly.
     */
    private void saveFile(final String fileName, final AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0 || cache == null || fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(fileName, cache);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for the named file unless a load of that same name is in flight.
     * Loading another name replaces loadingFileName, so cancel, not-found and error results of the
     * earlier load are afterwards ignored by the loader receiver.
     */
    final void load(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev603083.app834863.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Registers or replaces the map for a name, and a null map removes the entry; a null or empty
     * name is ignored. The registry is created on first use.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache, or for a name with no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Folds an older cache file into the current map and then deletes it: AudioCacheLoader is
     * started with MERGE_AND_DELETE and the loader receiver does the merge when LOADED arrives. A
     * name flagged notfound_ in shared preferences is not tried again, and the current file is
     * never merged into itself. fileName must not be null, since length() is called on it first.
     */
    public final void loadAndMerge(final String fileName) {
        if (fileName.length() == 0) {
            return;
        }
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences sp = AudioCacheService.this.getSharedPreferences(AUDIOCACHESERVICE_PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                String key = "notfound_" + fileName;
                notFound = sp.getBoolean(key, false);
            }
        }
        if (notFound || fileName.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    private void setCurrent(String fileName, boolean prev) {
        AudioCacheMap c = getCache(fileName);
        // With no map in memory for this file, an empty map becomes current at once and is filled
        // in later by the asynchronous load, which starts only after the merge below.
        boolean loadNeeded = c == null;
        if (loadNeeded) {
            c = new AudioCacheMap(defaultSize(), deleteListener);
            putCache(fileName, c);
        }
        // Listeners are set on every switch, since a map taken from the static registry may have
        // had them cleared by an earlier onDestroy.
        c.deleteListener = deleteListener;
        c.statusListener = statusListener;
        // With prev, entries from the outgoing map are merged into the incoming one; the c !=
        // cache test skips merging a map into itself, which happens when a LOADED result
        // re-selects the file whose map is already current.
        if (prev && cache != null && c != cache) {
            c.mergeFrom(cache);
        }
        cache = c;
        if (loadNeeded) {
            load(fileName);
        }
        // The loader's LOADED result is acted on only when its name equals currentFileName, which
        // is set here before that asynchronous result can arrive.
        currentFileName = fileName;
    }

    /**
     * A switch first stores and saves the outgoing cache under its own name (unless that file is
     * still loading, when the map is only partly filled); the very first selection instead keeps
     * what was gathered before any file was current by merging it in.
     */
    public final void select(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return; //already selected
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Storing the outgoing map under its own name lets a later select of that file
                    // find it in memory in setCurrent instead of starting a fresh load.
                    putCache(currentFileName, cache);
                    if (!currentFileName.equals(loadingFileName)) {
                        save(currentFileName);
                    }
                } else {
                    setCurrent(fileName, true);
                    return;
                }
            }
            // Reached after a switch, or when cache is null after onDestroy; nothing is merged,
            // and the outgoing map remains in the registry under its old name.
            setCurrent(fileName, false);
        }
    }

    private boolean hasPendingChanges() { return lastChangeTime > lastSaveTime; }

    private void addDownloading(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<String>();
        }
        downloadingUris.add(uri);
    }

    /**
     * False for a null uri and while no download is tracked.
     */
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    /**
     * Shorthand with overwrite false and no autoplay intent; the four-argument form explains the
     * result.
     */
    public final boolean download(String uri, boolean autoplay) {
        return download(uri, false, autoplay, null);
    }

    /**
     * Built once and reused, so the foreground notification and later progress updates share one
     * builder; setOnlyAlertOnce keeps updates from alerting again. Each caller sets the content
     * text it needs, as download() does with an empty text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the item is already downloading, already on disk, or handed to
     * FileDownloader; false for a null or empty uri, no current map, or no network. Example: a
     * cached uri whose file has vanished from disk fails the exists check and is downloaded again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(uri)) {
            return true; //already downloading
        }
        if (cache == null || uri == null || uri.length() == 0) {
            return false;
        }
        // With overwrite false, a cached item whose file still exists is only marked READY and
        // announced with ALREADY_IN_CACHE, without touching the network; with overwrite true this
        // check is skipped.
        if (!overwrite && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (new File(path).exists()) {
                cache.setState(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        if (!ConnectivityUtils.isOnline()) {
            return false;
        }
        // The service enters the foreground only for a request that goes on to FileDownloader,
        // whose result broadcast ends it; a request rejected or answered above leaves no
        // notification behind.
        Notification n = getNotificationBuilder().setContentText("").build();
        showForeground(n);
        // The item is QUEUED and given a temporary path before the request starts, and TO_PATH is
        // read back from the map after setPath. mkdirs ensures the cache directory exists and does
        // nothing when it already does.
        cache.setState(uri, CacheItem.CacheState.QUEUED);
        File dir = new File(cache.getDirectory());
        dir.mkdirs();
        String tempPath = cache.createTempPath(uri);
        cache.setPath(uri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.TO_PATH", cache.getFilePath(uri));
        intent.putExtra("com.mivorio.dev603083.app834863.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY", autoplay);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument only decides the cache check above; the downloader is always sent
        // false.
        intent.putExtra("com.mivorio.dev603083.app834863.extra.OVERWRITE", false);
        ArrayList<String> notAccepted = new ArrayList<>();
        notAccepted.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev603083.app834863.extra.UNACCEPTABLE_MIME_TYPES", notAccepted);

        startService(intent);
        // From here isDownloading answers true for the uri, so a second download() for it returns
        // true without a new request until a result broadcast removes it.
        addDownloading(uri);
        return true;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The request goes to FileDownloader with the
     * CANCEL action, and the outcome returns as a CANCELLED broadcast that updates the state and
     * the download count; nothing changes here directly.
     */
    public final void cancelDownload(final String uri) {
        if (cache == null || uri == null || uri.length() == 0) {
            return;
        }
        CacheItem.CacheState state = cache.getState(uri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.mivorio.dev603083.app834863.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        startService(intent);
    }

    /**
     * Returns true whenever the uri is cached in the current map, before the asynchronous delete
     * has finished; false when offline, not cached, or with no map. A cached item whose file is
     * already gone is reset at once, keep off and READY, without a broadcast; otherwise
     * FileDeleteTask deletes the file and its callback resets the item and broadcasts DELETED, or
     * broadcasts ERROR with the path. An item with an empty path is left as it is but still
     * returns true.
     */
    public final boolean delete(final String uri) {
        if (cache == null || uri == null || uri.length() == 0) {
            return false;
        }
        if (!ConnectivityUtils.isOnline()) {
            return false;
        }
        if (cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setKeep(uri, false);
                                cache.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setKeep(uri, false);
                    cache.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These accessors forward to the current map and give neutral values once onDestroy has set
     * cache to null: empty strings, an empty item, false, -1 for progress and NONE for state,
     * while the setters do nothing.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(final String uri) {
        if (cache != null) {
            return cache.isTracked(uri);
        }
        return false;
    }

    public final boolean isCached(final String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final void setKeep(final String uri, final boolean keep) {
        if (cache != null) {
            cache.setKeep(uri, keep);
        }
    }

    @Override
    public final int getProgress(final String uri) {
        if (cache != null) {
            return cache.getProgress(uri);
        }
        return -1;
    }

    public final void setProgress(final String uri, final int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final CacheItem.CacheState getState(final String uri) {
        if (cache != null) {
            return cache.getState(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    public final void setState(final String uri, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    public final void setState(final String uri, final int progress, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(uri, progress, state);
        }
    }

    /**
     * Attached to whichever map is current. Each state change stamps lastChangeTime, which later
     * makes saveIfChanged save, and is broadcast as STATUS_CHANGE with the state's name and the
     * uri in the FILE extra, then passed to listener when one is set.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.INTENT_EXTRA_CONTENT_STATUS, state.name());
            intent.putExtra("com.mivorio.dev603083.app834863.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    public final String getFilePath(final String uri) {
        return (cache != null ? cache.getFilePath(uri) : "");
    }

    public final String getTempPath(final String uri) {
        return (cache != null ? cache.getTempPath(uri) : "");
    }

    @Override
    public void onDestroy() {
        // Receivers come off first and their in-flight names are cleared, so the save started by
        // saveIfChanged below is not refused because of an older savingFileName.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Listeners are detached because the map may live on in the static registry and would
        // otherwise call back into this destroyed service; afterwards the accessors fall back to
        // their defaults.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX_AUDIOCACHE + "DOWNLOADED";

    /**
     * Sent for downloads finished for the current map and for those the updater recorded in
     * another file; carries the source uri and the file path.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX_AUDIOCACHE + "ALREADY_IN_CACHE";

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static final String BROADCAST_LOADED = BROADCAST_PREFIX_AUDIOCACHE + "LOADED";

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX_AUDIOCACHE + "CANCELLED";

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static final String BROADCAST_DELETED = BROADCAST_PREFIX_AUDIOCACHE + "DELETED";

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX_AUDIOCACHE + "ERROR";

    /**
     * Generic error with an empty FILE extra and no message, used when a helper reports failure
     * without one.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX_AUDIOCACHE + "ERROR_MESSAGE";

    /**
     * Error for one item; the message travels under EXTRA_ERROR_MESSAGE, the same key the
     * downloader's error broadcast is read with.
     */
    final void broadcastError(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static final String BROADCAST_STATUS_CHANGED = BROADCAST_PREFIX_AUDIOCACHE + "STATUS_CHANGE";

    // Hands a download that finished for a cache file other than the current one to AudioCacheUpdater.
    private void enqueueSetDownloaded(String fileName, String key, String path, Intent source) {
        // A null or empty name, key or path drops the request. Copying the source's extras first
        // keeps the autoplay flag and intent; the three puts then set the file name, key and path
        // for the updater, overriding any extra of the same name.
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.KEY", key);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles FileDownloader results on the main thread. A result is applied to the current map
     * when it was requested for the current file or its uri is tracked in that map; DOWNLOADED
     * results for another file are also handed to AudioCacheUpdater. DOWNLOADED, CANCELLED and
     * ERROR each lower activeDownloads once for an active uri and, on reaching zero, save pending
     * changes and leave the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // A missing file name counts as not current.
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.mivorio.dev603083.app834863.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.TO_PATH");
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        addDownloading(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }

            if ("com.mivorio.dev603083.app834863.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.TO_PATH");
                        // Keep is switched on before DOWNLOADED is set, the reverse of what
                        // delete() does after removing a file.
                        cache.setKeep(uri, true);

                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // A cancelled PendingIntent is ignored: autoplay does not
                                    // happen, but the rest of the result is still processed.
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // isActive is taken before the uri leaves downloadingUris; taken after,
                        // isDownloading would be false and a tracked download for another file
                        // would never lower the count.
                        boolean isActive = isCurrentCache || isDownloading(uri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (isActive) {
                            activeDownloads--;
                            // The clamp keeps the count from going negative. Example: two
                            // downloads raise it to 2; the first result leaves 1 and the
                            // foreground stays, and the second reaches 0, saves changes and calls
                            // stopForeground(true), which also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Outside the tracked check, so every DOWNLOADED for another file goes to
                    // AudioCacheUpdater, even when the uri is unknown to the current map.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.TO_PATH");
                        enqueueSetDownloaded(cacheFileName, uri, path, intent);
                    }
                }
            }

            if ("com.mivorio.dev603083.app834863.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(uri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev603083.app834863.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev603083.app834863.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            // Shows only the last path segment, trying '/' first and then '\'.
                            // Example: a/b/track.mp3 gives track.mp3, and a path without either
                            // separator is shown whole.
                            int slashIndex = path.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = path.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                name = path.substring(slashIndex + 1);
                            } else {
                                name = path;
                            }
                        }
                        // Byte counts are narrowed to int and are exact only up to
                        // Integer.MAX_VALUE. With no TOTAL_BYTES both values are 0 and
                        // setProgress(0, 0, false) shows no bar. Notifying under the foreground id
                        // replaces that notification's content.
                        Notification n = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }

            if ("com.mivorio.dev603083.app834863.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(uri)) {
                        cache.setState(uri, CacheItem.CacheState.CANCELLED);
                        boolean isActive = isCurrentCache || isDownloading(uri);
                        if (isActive) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev603083.app834863.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(uri)) {
                        cache.setState(uri, CacheItem.CacheState.ERROR);
                        // The downloader's own message is forwarded when present; otherwise the
                        // generic error without a message is sent.
                        String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra("com.mivorio.dev603083.app834863.extra.FILE", uri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean isActive = isCurrentCache || isDownloading(uri);
                        if (isActive) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }




    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX_AUDIOCACHE + "DOWNLOADING";

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the KEY extra. SAVED sends the autoplay intent
     * and broadcasts DOWNLOADED whether or not the uri is tracked here; SAVED, CANCELLED and ERROR
     * lower activeDownloads only for a uri still in downloadingUris, with the same removal,
     * clamping, saving and stopForeground as the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app834863.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean isActive = isDownloading(uri);
                    if (isActive) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            if ("com.mivorio.dev603083.app834863.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean isActive = isDownloading(uri);
                    if (isActive) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev603083.app834863.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean isActive = isDownloading(uri);
                    if (isActive) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE, LOADED folds an older file into the
     * current map as requested by loadAndMerge; without it, LOADED finishes a plain load and is
     * acted on only while the loaded file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app834863.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev603083.app834863.extra.MERGE_AND_DELETE", false)) {
                        boolean ok = false;
                        if (fileName != null && fileName.length() > 0) {
                            // Runs only when the registry holds a map for that name: the current
                            // map is merged into it, and it becomes current and is registered
                            // under currentFileName. The old file in the app's files directory is
                            // deleted in the background with the outcome ignored, flagged
                            // notfound_ so loadAndMerge skips it from now on, and dropped from the
                            // registry.
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap c = getCache(fileName);
                                if (c != null) {
                                    if (c != null) {
                                        c.deleteListener = deleteListener;
                                        c.statusListener = statusListener;
                                        if (c != cache && cache != null) {
                                            c.mergeFrom(cache);
                                        }
                                        cache = c;
                                        putCache(currentFileName, cache);
                                    }
                                    File f = getFileStreamPath(fileName);
                                    String filePath = f.getAbsolutePath();
                                    if (f.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                            }
                                        }).execute(filePath);
                                    }
                                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(fileName);
                                        }
                                    }
                                    ok = true;
                                }
                            }
                        }
                        if (ok) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // When the registry now holds a different map for this name than the
                            // one in use, setCurrent merges the in-use map into it and switches to
                            // it; when it is the same map, only the listeners are set again. The
                            // change stamp then marks the map for saving.
                            setCurrent(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Cancel, not-found and error results count only for the load named in
            // loadingFileName, so results of a superseded load are dropped. For a merge, not-found
            // flags the name so loadAndMerge never retries it, and an error is ignored.
            if ("com.mivorio.dev603083.app834863.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev603083.app834863.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev603083.app834863.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev603083.app834863.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev603083.app834863.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Results count only for the file named in savingFileName. Each clears that name so the next
     * save can start, then starts the load waiting in pendingFileName; only SAVED stamps
     * lastSaveTime, so after a cancel or error the changes still count as pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app834863.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev603083.app834863.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev603083.app834863.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public static final String BROADCAST_SAVED = BROADCAST_PREFIX_AUDIOCACHE + "SAVED";

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves through a live instance when the caller has one; otherwise sends SAVE_CACHE with
     * ONLY_IF_CHANGED, starting the service if needed, with no file name so onStartCommand falls
     * back to currentFileName.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev603083.app834863.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    private static final String AUDIOCACHESERVICE_PREFS_NAME = "AudioCacheService";

    /**
     * Persists the notfound_ flag read by loadAndMerge. apply() writes to disk in the background
     * but updates the in-memory preferences at once, so the next loadAndMerge already sees the
     * flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(AUDIOCACHESERVICE_PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                String key = "notfound_" + fileName;
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean(key, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Size passed to every AudioCacheMap this service creates, so all its maps share one value.
     */
    static int defaultSize() { return 1024; }
}
