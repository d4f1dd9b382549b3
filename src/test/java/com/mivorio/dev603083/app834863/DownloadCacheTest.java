/*
 * Each test starts from cleared statics, a fresh AppSystem and an HttpServer on a free loopback
 * port, with a receiver recording the cache's broadcasts in arrival order. Downloads of "slow"
 * paths stop after 3 MiB until the release latch opens, so a test can inspect a job halfway and
 * then let it finish. Most downloads run on the test thread through AppSystem.run. downloadHalfway
 * runs the downloader on a thread of its own, because the first half must be observed while the
 * second is still pending.
 */
package com.mivorio.dev603083.app834863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache's jobs, driven from the two podcast screens against an HTTP server on the
 * loopback address, then the cache table's and the HTTP helper's rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * The cache file the podcast screens select; OLD_CACHE is the older file that loadAndMerge
     * folds in and then removes, as cacheSurvivesRestart checks.
     */
    private static final String CACHE = "Podcast33400_cache.dat";
    private static final String OLD_CACHE = "audio_cache.dat";
    /**
     * FILE, FROM_URI and FILENAME are appended to this prefix to form the extra keys.
     */
    private static final String EXTRA = "com.mivorio.dev603083.app834863.extra.";
    /**
     * 5000000 bytes, more than 4 MiB but less than 5 MiB. A slow episode sends 3145728 bytes first
     * and 1854272 after release. With 2 MiB chunks, httpDownloadRules gets two progress reports
     * before the end.
     */
    private static final int SIZE = 5000000;

    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    /**
     * Written on server threads and read on the test thread, hence volatile; it holds the Accept
     * header of the latest request.
     */
    private volatile String lastAccept;
    /** A "slow" episode is served up to 3 MiB, then waits for this. */
    private final CountDownLatch release = new CountDownLatch(1);
    /** The AudioCache broadcasts, in order. */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private AppSystem system;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The LocalBroadcastManager singleton would otherwise still hold the receivers of earlier
        // tests' screens, and the cache tables and playlist would carry over.
        AppSystem.clearStatics();
        // AsyncTasks (file deletes, cache syncs) run in place, their results on the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        serverThreads = Executors.newCachedThreadPool();
        // Port 0 lets the system choose a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives every exchange its own thread, so a response held on the latch does
        // not block other requests.
        server.setExecutor(serverThreads);
        server.createContext("/", this::serve);
        server.start();
        // The real port is read back from the bound address, so every URL a test builds reaches
        // this server.
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";

        system = new AppSystem();
        // AppSystem keeps one instance per class, so this is the same service the screens bind to
        // and the downloader reports to.
        cache = system.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // LOADED is left out, so the list holds only job outcomes and state changes.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(AudioCacheService.BROADCAST_PREFIX_AUDIOCACHE + action);
        }
        // An IntentFilter matches only when it holds every category of the intent, and these
        // broadcasts carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opening the latch first frees any server thread waiting in serve, so stopping does not
        // wait up to 10 seconds on it.
        release.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** *.html is a web page, missing* a 404, anything else SIZE bytes of audio (slow* in two parts). */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        if (path.startsWith("/missing")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else if (path.endsWith(".html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 7 is the byte length of "<html/>".
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("<html/>".getBytes("UTF-8"));
        } else {
            byte[] data = new byte[SIZE];
            // Only the length matters, never the content. A plain path sends every byte in the
            // first write, so after the wait its second write is empty; its client already has the
            // full response by then.
            int first = path.startsWith("/slow") ? 3 << 20 : SIZE;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SIZE);
            OutputStream out = exchange.getResponseBody();
            out.write(data, 0, first);
            out.flush();
            try {
                // If release never comes, await gives up after 10 seconds and the rest is sent
                // anyway, so a test is slowed rather than hung.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt from shutdownNow ends the exchange without sending the remainder.
                return;
            }
            out.write(data, first, SIZE - first);
        }
        exchange.close();
    }

    private Playlist playlist(String name) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.mivorio.dev603083.app834863.Podcast33400_Episode", "Podcast33400/podcast_playlist_0");
        // Each array holds one entry for the single track, whose URL points at this server.
        return builder.setTracks(new String[] {base + name}, new String[] {"Episode " + name}, new String[] {""}, new String[] {"REMOTE_FILE"}).build();
    }

    /** The episode screen showing the one episode of a playlist handed over as the list screen does. */
    private Podcast33400_Episode episodeScreen(String name) {
        // The episode screen takes its playlist from the static manager and its position from
        // TRACK_INDEX; clearStatics resets the manager between tests.
        Podcast33400_PlaylistManager.setPlaylist(playlist(name));
        Intent intent = new Intent(system.app, Podcast33400_Episode.class).putExtra("TRACK_INDEX", 0);
        Podcast33400_Episode screen = Robolectric.buildActivity(Podcast33400_Episode.class, intent).setup().get();
        system.run();
        return screen;
    }

    /** The list screen, started on a saved playlist of one episode, laid out. */
    private Podcast33400 listScreen(String name) throws IOException {
        // The list screen reads this saved playlist when it is created, so the file must exist
        // before the activity is built.
        new Playlist.PlaylistFile(playlist(name)).save(system.app, "Podcast33400_playlist.json");
        Podcast33400 screen = Robolectric.buildActivity(Podcast33400.class).setup().get();
        system.run();
        View root = screen.getWindow().getDecorView();
        // Without a measure and layout pass the RecyclerView creates no rows, and contextMenu
        // would find no first child.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return screen;
    }

    /** Long-presses the first row and picks the context menu entry with that title. */
    private void contextMenu(Podcast33400 screen, int titleId) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenu menu = new ContextMenuBuilder(screen);
        // The row's context-menu creation fills the menu as a long press would, and the chosen
        // entry then goes through the screen's own handler.
        list.getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their title text, so a renamed string is followed without
            // changes here.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no " + screen.getString(titleId) + " in the context menu");
    }

    /**
     * Presses Download on the episode screen and runs the downloader on its own worker thread, as
     * the IntentService does, until the screen shows the first progress; the rest waits for release.
     */
    private Thread downloadHalfway(Podcast33400_Episode screen, String uri) throws Exception {
        // The menu press makes the screen ask the cache for a download, and the cache queues a
        // FileDownloader start, read next.
        shadowOf(screen).clickMenuItem(R.id.download);
        final Intent request = shadowOf(system.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        final FileDownloader downloader = system.service(FileDownloader.class);
        // The worker thread takes IntentService's place, and it leaves the test thread free to
        // idle the main looper for the progress broadcasts.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
        // The main looper is idled every 10 ms for up to 10 seconds; the server holds the response
        // at 3 MiB, so the download cannot finish before the bar shows.
        for (long end = System.currentTimeMillis() + 10000; bar.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, bar.getVisibility());
        return worker;
    }

    private void finish(Thread worker) throws InterruptedException {
        // Opening the latch lets the server send the rest. The join is bounded and the isAlive
        // check catches a stuck worker. run then delivers the final broadcasts and any services
        // they start.
        release.countDown();
        worker.join(10000);
        assertFalse(worker.isAlive());
        system.run();
    }

    /** The states the cache reported for uri, repeats of the same state left out. */
    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        // Copying the synchronized list first takes one locked snapshot, since iterating the list
        // directly would race with the worker adding to it.
        for (Intent intent : new ArrayList<>(broadcasts)) {
            String state = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_CONTENT_STATUS);
            // A run such as QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED for this FILE becomes
            // QUEUED, DOWNLOADING, DOWNLOADED. Broadcasts with no state extra, or for another
            // file, are ignored.
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE")) && state != null && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
        return states;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Later matches overwrite earlier ones, so the newest broadcast of that action is
        // returned, or null if there is none.
        for (Intent intent : new ArrayList<>(broadcasts)) {
            if (intent.getAction().equals(AudioCacheService.BROADCAST_PREFIX_AUDIOCACHE + action)) {
                last = intent;
            }
        }
        return last;
    }

    private static String statusText(Podcast33400_Episode screen) {
        return ((TextView) screen.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void downloadFromEpisodeScreen() throws Exception {
        Podcast33400_Episode screen = episodeScreen("slow1.mp3");
        String uri = base + "slow1.mp3";
        Thread worker = downloadHalfway(screen, uri);

        // The worker is blocked at 3 MiB, so the state is still DOWNLOADING and the bar stands
        // strictly between empty and full.
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getState(uri));
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
        NotificationManager manager = (NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(SIZE, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // 2 << 20 is 2097152, so the notification must report at least that share of the 3145728
        // bytes served so far.
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 << 20);

        finish(worker);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(SIZE, file.length());
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(screen), statusText(screen));
        // The downloader asks for audio in the Accept header of its request.
        assertEquals("audio/*", lastAccept);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayFromListScreen() throws Exception {
        Podcast33400 screen = listScreen("play.mp3");
        String uri = base + "play.mp3";
        // Only the cached copy is playable: streaming the uri would fail in setDataSource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getTempPath(uri)), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // The entry asks the cache to download the episode and play it once the download is done.
        contextMenu(screen, R.string.audio_context_menu_download_and_play);
        // One run delivers the download request, which finishes at once since play.mp3 is not
        // slow, and then the player start it leads to.
        system.run();

        AudioService player = system.service(AudioService.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(uri));
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        // The player was given the cached copy, as the MediaInfo registered above for the temp
        // path allows.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelRunningDownload() throws Exception {
        Podcast33400_Episode screen = episodeScreen("slow2.mp3");
        String uri = base + "slow2.mp3";
        Thread worker = downloadHalfway(screen, uri);

        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        // The system hands a start to FileDownloader.onStartCommand on the main thread while its
        // worker is busy; that is where it takes a cancel.
        Intent cancel = shadowOf(system.app).getNextStartedService();
        // startId 2 marks the second start of this service, the download having been the first.
        system.service(FileDownloader.class).onStartCommand(cancel, 0, 2);
        finish(worker);

        // The cancel ends in CANCELLED with no DOWNLOADED broadcast, even though the server went
        // on to send every byte after release.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(uri));
        assertFalse(cache.isCached(uri));
        assertNull(lastBroadcast("DOWNLOADED"));
        assertEquals(CacheItem.CacheState.CANCELLED.getLabel(screen), statusText(screen));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteDownloadedEpisode() throws Exception {
        Podcast33400 screen = listScreen("delete.mp3");
        String uri = base + "delete.mp3";
        contextMenu(screen, R.string.audio_context_menu_download);
        // AppSystem calls onHandleIntent directly, so the whole download is done when run returns.
        system.run();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        // The list's cache sync, run when a cache file has loaded, keeps the downloaded episode
        // (with storage mounted, as on a phone).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The list screen answers LOADED for its cache file with a sync against storage, which
        // must leave a kept download in place.
        LocalBroadcastManager.getInstance(system.app).sendBroadcast(new Intent(AudioCacheService.BROADCAST_PREFIX_AUDIOCACHE + "LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", CACHE));
        system.run();
        assertTrue(cache.isCached(uri));

        contextMenu(screen, R.string.audio_context_menu_delete);
        system.run();

        // AsyncTasks run in place, so the file is already gone after the run.
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // Deleting returns the entry to READY rather than dropping it from the table.
        assertEquals(CacheItem.CacheState.READY, cache.getState(uri));
        assertEquals(uri, lastBroadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedDownloadEndsInError() throws Exception {
        // The server answers .html with text/html, which the downloader refuses.
        Podcast33400_Episode screen = episodeScreen("page.html");
        String uri = base + "page.html";
        shadowOf(screen).clickMenuItem(R.id.download);
        system.run();

        assertEquals(CacheItem.CacheState.ERROR, cache.getState(uri));
        assertFalse(cache.isCached(uri));
        Intent error = lastBroadcast("ERROR");
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unacceptable content-type.", error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(screen.getString(R.string.error_message, "Unacceptable content-type."), statusText(screen));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheSurvivesRestart() throws Exception {
        String uri = base + "kept.mp3";
        String oldUri = base + "old.mp3";
        // The old table holds one kept, downloaded entry, which is enough for isCached to hold
        // after the merge.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultSize(), null);
        old.setPath(oldUri, new File(system.app.getFilesDir(), "old.mp3").getPath());
        old.setKeep(oldUri, true);
        old.setState(oldUri, CacheItem.CacheState.DOWNLOADED);
        old.save(system.app, OLD_CACHE);

        cache.loadAndMerge(OLD_CACHE);
        // Selecting CACHE after merging adds the old entries to the current table; the old file is
        // removed, as the next assertions show.
        cache.select(CACHE);
        system.run();
        assertTrue(cache.isCached(oldUri));
        assertFalse(system.app.getFileStreamPath(OLD_CACHE).exists());
        // kept.mp3 is not slow, so the whole file is downloaded within the following run.
        cache.download(uri, false);
        system.run();
        AudioCacheService.saveCache(system.app, cache);
        system.run();
        assertTrue(system.app.getFileStreamPath(CACHE).exists());

        // A restart: the old service goes, the in-memory table with it, and a fresh one loads.
        cache.onDestroy();
        system.run();
        // Dropping the static table makes the fresh service read CACHE from disk; otherwise it
        // would find the old table still in memory.
        AudioCacheService.putCache(CACHE, null);
        system = new AppSystem();
        AudioCacheService fresh = system.service(AudioCacheService.class);
        system.run();
        fresh.loadAndMerge(OLD_CACHE);
        // OLD_CACHE is gone, so merging it again starts no loader.
        assertNull(shadowOf(system.app).peekNextStartedService());
        fresh.select(CACHE);
        system.run();

        assertTrue(fresh.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getState(uri));
        assertEquals(SIZE, new File(fresh.getFilePath(uri)).length());
        assertTrue(fresh.isCached(oldUri));
    }

    @Test
    public void selectingKeepsWhatWasGatheredAndTheFileStillLoading() throws Exception {
        String uri = base + "a.mp3";
        String savedUri = base + "b.mp3";
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultSize(), null);
        // The saved file holds 7000 for savedUri, which the in-memory table does not have.
        saved.setProgress(savedUri, 7000);
        saved.save(system.app, CACHE);
        system.run();

        cache.setProgress(uri, 5000);                   // before any file is current
        cache.select(CACHE);
        // Selecting starts an AudioCacheLoader, held back here so that the file is still loading
        // when the selection changes.
        Intent load = shadowOf(system.app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        cache.select("other.dat");                      // before CACHE has loaded
        system.run();                                   // the other workers finish first
        // The loader for CACHE runs only now, after CACHE is no longer the selected file.
        system.service(AudioCacheLoader.class).onHandleIntent(load);
        system.run();

        AudioCacheMap file = new AudioCacheMap(AudioCacheService.defaultSize(), null);
        // A fresh table reads the file back, showing that the late load did not overwrite what was
        // saved.
        file.load(system.app, CACHE);
        assertEquals(7000, file.getProgress(savedUri));
        cache.select(CACHE);
        system.run();
        // Selecting CACHE again keeps the 5000 set before any file was current and adds the 7000
        // from the file.
        assertEquals(5000, cache.getProgress(uri));
        assertEquals(7000, cache.getProgress(savedUri));
    }

    @Test
    public void cacheMapRules() throws Exception {
        final List<String> changes = new ArrayList<>();
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, so tracking a third entry evicts the eldest.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.FileDeleteListener() {
            @Override
            public void onFileDeleted(String item, String filePath, boolean wasDeleted) {
                deleted.add(item + " " + wasDeleted);
            }
        });
        map.statusListener = new CacheStatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState state) {
                changes.add(uri + " " + state);
            }
        };
        File a = new File(system.app.getFilesDir(), "a.mp3");
        assertTrue(a.createNewFile());
        map.setPath("a", a.getPath());
        map.setState("a", CacheItem.CacheState.DOWNLOADED);
        map.setState("b", 1200, CacheItem.CacheState.PAUSED);
        assertEquals(Arrays.asList("a DOWNLOADED", "b PAUSED"), changes);
        // Cached means kept offline, not merely downloaded.
        assertFalse(map.isCached("a"));
        map.setKeep("a", true);
        assertTrue(map.isCached("a"));
        assertEquals(1200, map.getProgress("b"));
        // -1 is the answer for an untracked item.
        assertEquals(-1, map.getProgress("c"));

        map.save(system.app, "rules.dat");
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setState("b", CacheItem.CacheState.QUEUED);
        // Loading keeps b's in-memory QUEUED over the PAUSED in the file, while a comes in from
        // the file.
        loaded.load(system.app, "rules.dat");
        assertTrue(loaded.isCached("a"));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("b"));
        loaded.mergeFrom(map);
        // mergeFrom takes the other table's state, so b becomes PAUSED.
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getState("b"));
        try {
            // A missing file throws FileNotFoundException instead of loading as an empty table.
            loaded.load(system.app, "none.dat");
            fail("a missing cache file loads");
        } catch (FileNotFoundException expected) {
        }

        // Past its size the eldest entry goes, and its file with it.
        map.setState("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.isTracked("a"));
        assertFalse(a.exists());
        // The listener reports a once, with true because its file existed and was removed.
        assertEquals(Collections.singletonList("a true"), deleted);
    }

    @Test
    public void httpDownloadRules() throws Exception {
        List<String> html = Collections.singletonList("text/html");
        // The arguments are the URL, the Accept value, a user agent (none here) and two timeouts
        // in milliseconds.
        HttpURLConnection page = HttpDownloads.openConnection(base + "page.html", "audio/*", null, 30000, 60000);
        assertTrue(HttpDownloads.hasUnacceptableContentType(page, html));
        page.disconnect();
        HttpURLConnection audio = HttpDownloads.openConnection(base + "a.mp3", "audio/*", null, 30000, 60000);
        assertFalse(HttpDownloads.hasUnacceptableContentType(audio, html));

        // Progress every chunk and at the end; a true answer stops the transfer without an error.
        final List<Long> progress = new ArrayList<>();
        File file = new File(system.app.getFilesDir(), "a.mp3");
        HttpDownloads.downloadToFile(audio, file, new HttpDownloads.DownloadCallback() {
            long total;

            @Override
            public int getChunkSize() {
                // 2 << 20 is 2097152 bytes per chunk.
                return 2 << 20;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                total = totalBytes;
            }

            @Override
            public boolean onProgress(long bytes) {
                assertEquals(SIZE, total);
                progress.add(bytes);
                // Returning true on the second report stops the transfer, with no exception.
                return progress.size() == 2;
            }
        });
        assertEquals(2, progress.size());
        // The reports arrive after at least 2097152 and at least 4194304 bytes, both under
        // 5000000. The file length equals the last report, so the count matches what was written.
        assertTrue(progress.get(0) >= 2 << 20 && progress.get(1) >= 4 << 20 && progress.get(1) < SIZE);
        assertEquals((long) progress.get(1), file.length());

        try {
            // The 404 makes the call throw before the null callback is ever used.
            HttpDownloads.downloadToFile(HttpDownloads.openConnection(base + "missing.mp3", "audio/*", null, 30000, 60000), file, null);
            fail("a 404 downloads");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
    }

    @Test
    public void requestsThatNeedNoDownloader() throws Exception {
        String uri = base + "a.mp3";
        cache.select(CACHE);
        system.run();
        File file = new File(cache.getTempPath(uri));
        // mkdirs returns false for a folder that already exists, so this also checks that the
        // cache folder was not there before.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        AudioCacheService.getCache(CACHE).setPath(uri, file.getPath());
        cache.setKeep(uri, true);
        // Already cached: answered at once, no downloader, no notification left up.
        assertTrue(cache.download(uri, false));
        system.run();
        assertNotNull(lastBroadcast("ALREADY_IN_CACHE"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        // Only a queued or running download is cancelled.
        cache.cancelDownload(uri);
        assertNull(shadowOf(system.app).peekNextStartedService());

        // A cancel the downloader queues for its worker is no download request: no false error.
        Intent cancel = new Intent("com.mivorio.dev603083.app834863.FileDownloader.action.CANCEL", null, system.app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        // The cancel reaches the worker's handler, where it must not count as a failed download.
        system.service(FileDownloader.class).onHandleIntent(cancel);
        system.run();
        assertEquals(CacheItem.CacheState.READY, cache.getState(uri));
        assertTrue(cache.isCached(uri));
        // A cancel with no extras at all stops whatever is running.
        system.service(FileDownloader.class).onStartCommand(new Intent(cancel.getAction(), null, system.app, FileDownloader.class), 0, 1);

        // Offline, nothing is asked of the downloader and no notification goes up.
        ConnectivityManager connectivity = (ConnectivityManager) system.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and neither starts the downloader nor
        // puts up a notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "b.mp3", false));
        assertNull(shadowOf(system.app).peekNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }
}
