/*
 * Drives the episode screen and `AudioService` end to end against a fresh three-episode playlist
 * built in `setUp`. Each episode's URI gets a fake `MediaInfo` with `ShadowMediaPlayer`, and the
 * playlist is installed before a new `AppSystem` is created. Tests act through helpers (`open`,
 * `playing`, `click`, `drag`, `idle`), each ending with `system.run()`. They then read results
 * from the screen's views and from the `AudioService` and `AudioCacheService` that `system`
 * returns. `lastPlayer` follows the newest shadow player, and `errors` collects the message of
 * every error broadcast.
 */
package com.mivorio.dev603083.app834863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback jobs of the episode screen and AudioService, driven as the app joins them: the screen is
 * started the way Podcast33400 starts it, its views and menu items are pressed, and AppSystem
 * delivers the service intents. Episodes are 90 s long and take 0.5 s to prepare; downloads come
 * from a server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Package prefix shared by class names, the service's intent extras and the error broadcast
     * action.
     */
    private static final String X = "com.mivorio.dev603083.app834863.";
    /**
     * Milliseconds; `setUp` stores it on each item as 90 seconds.
     */
    private static final int LENGTH = 90000;
    private static final int PREPARE = 500;
    /**
     * 48 × 1024 = 49152 bytes; only the length is checked, against the downloaded file.
     */
    private static final byte[] BODY = new byte[48 * 1024];

    private AppSystem system;
    private Playlist playlist;
    private HttpServer server;
    private ActivityController<Podcast33400_Episode> controller;
    /**
     * Set by the create listener, so it always holds the latest `MediaPlayer` created, not the
     * first.
     */
    private ShadowMediaPlayer lastPlayer;
    /**
     * Kept in broadcast order, so the first failure is `errors.get(0)` and the next is
     * `errors.get(1)`.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs first, so nothing it clears can be the playlist or create listener installed later
        // in `setUp`.
        AppSystem.clearStatics();
        // Port 0 lets the OS pick a free port and backlog 0 uses the system default. Every path
        // under `/` gets the same 200 response with a fixed length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/episode-";

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(X + "Podcast33400_Episode", "Podcast33400/podcast_playlist_0");
        builder.items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            AudioItem item = new AudioItem();
            item.uri = base + (i + 1) + ".mp3";
            item.title = "Episode " + (i + 1);
            item.description = "About episode " + (i + 1);
            item.album = "Test Show";
            item.durationSeconds = LENGTH / 1000;
            item.type = AudioItem.AudioType.REMOTE_FILE;
            builder.items.add(item);
            // Without this registration the shadow player would have no length or prepare delay
            // for the stream URI.
            media(item.uri, new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
        }
        playlist = builder.build();
        // Installed before `AppSystem` is created on the next lines.
        Podcast33400_PlaylistManager.setPlaylist(playlist);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        system = new AppSystem();
        // Registered on the local broadcast manager, so only local broadcasts that match
        // `errorFilter()` reach `errors`.
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(X + "extra.ERROR_MESSAGE"));
            }
        }, errorFilter());
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once instead of waiting for exchanges to finish.
        server.stop(0);
    }

    // ---- the jobs

    @Test
    public void episodeScreenShowsTheChosenEpisode() {
        // The cache file is selected before any progress is written to it.
        cache().select("Podcast33400_cache.dat");
        // 30000 ms must show as `0:30`, and the 90000 ms length as `1:30`.
        cache().setProgress(uri(1), 30000);
        Podcast33400_Episode screen = open(1);

        assertEquals("Episode 2", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("About episode 2", text(screen, R.id.description_text));
        assertEquals("Not downloaded", text(screen, R.id.status_text));
        assertEquals("0:30", text(screen, R.id.time_current));
        assertEquals("1:30", text(screen, R.id.time_total));
        assertEquals(30000, seekBar(screen).getProgress());
        assertEquals(LENGTH, seekBar(screen).getMax());
    }

    @Test
    public void listRowOpensTheEpisodeScreen() {
        Podcast33400 list = Robolectric.buildActivity(Podcast33400.class).setup().get();
        system.run();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // The view holder exists only because `setup()` and `run()` already laid out the list;
        // position 1 is the second episode.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();

        assertEquals(Podcast33400_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast33400_Episode screen = Robolectric.buildActivity(Podcast33400_Episode.class, intent).setup().get();
        system.run();
        // The expected title comes from the list screen's resource array, not from the playlist
        // built in `setUp`.
        assertEquals(list.getResources().getStringArray(R.array.Podcast33400_track_titles)[1], text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
    }

    @Test
    public void playStreamsTheEpisode() {
        // Play plus 500 ms of preparing and 10000 ms of playback, so the position is 10000 and the
        // time reads `0:10`.
        Podcast33400_Episode screen = playing(0);

        assertTrue(player().isPlaying());
        assertTrue(player().isStreaming());
        assertEquals(DataSource.toDataSource(uri(0)), lastPlayer.getDataSource());
        assertEquals("Streaming", text(screen, R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(LENGTH, seekBar(screen).getMax());
        assertEquals(10000, seekBar(screen).getProgress());
        assertEquals("0:10", text(screen, R.id.time_current));
        // The cache must already hold the playing position, without any pause.
        assertEquals(10000, cache().getProgress(uri(0)));
    }

    @Test
    public void playInDownloadModeDownloadsThenPlaysTheDownload() {
        // `commit()` writes synchronously, so the mode is stored before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(system.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast33400_Episode screen = open(0);
        String path = cache().getTempPath(uri(0));
        // The temp path is registered before Play, so the player can prepare the downloaded copy.
        media(path, new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
        click(screen, R.id.play);
        idle(PREPARE);

        assertTrue(cache().isCached(uri(0)));
        // The file on disk must be exactly 49152 bytes, i.e. the whole body.
        assertEquals(BODY.length, new File(path).length());
        assertTrue(player().isPlaying());
        assertTrue(player().isPlayingLocal());
        assertEquals(DataSource.toDataSource(path), lastPlayer.getDataSource());
        assertEquals("Playing", text(screen, R.id.status_text));
    }

    @Test
    public void playPlaysTheCachedCopy() {
        Podcast33400_Episode screen = open(0);
        shadowOf(screen).clickMenuItem(R.id.download);
        // Lets the download finish before the status and the delete item are checked.
        system.run();
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.delete).isVisible());
        // The cached copy lives at `getFilePath`, not the temp path used during a download.
        String path = cache().getFilePath(uri(0));
        media(path, new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
        click(screen, R.id.play);
        idle(PREPARE);

        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
        assertEquals(DataSource.toDataSource(path), lastPlayer.getDataSource());
    }

    @Test
    public void pauseHoldsThePlayerAndSavesThePosition() {
        Podcast33400_Episode screen = playing(0);
        click(screen, R.id.pause);
        // Read right after the pause; five more seconds of idling must not move it.
        int paused = player().getPosition();
        idle(5000);

        assertTrue(player().isPaused());
        // Allows up to 1000 ms of drift past the 10000 ms reached before the pause.
        assertTrue(paused >= 10000 && paused < 11000);
        assertEquals(paused, player().getPosition());
        assertEquals(paused, cache().getProgress(uri(0)));
        assertEquals("Paused", text(screen, R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void stopReleasesThePlayer() {
        Podcast33400_Episode screen = playing(0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        system.run();

        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertFalse(player().isPrepared());
        // `END` is the shadow state after `release()`, not merely after `stop()`.
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
        assertEquals(0, seekBar(screen).getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rewindGoesBackToTheStart() {
        Podcast33400_Episode screen = playing(0);
        shadowOf(screen).clickMenuItem(R.id.rewind);
        system.run();

        // Under 1000 ms allows for playback resuming before the position is read.
        assertTrue(player().getPosition() < 1000);
        assertTrue(player().isPlaying());
        assertEquals(0, cache().getProgress(uri(0)));
        assertEquals(0, seekBar(screen).getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        Podcast33400_Episode screen = playing(0);
        // 45000 ms must show as `0:45`.
        drag(screen, 45000);

        assertEquals(45000, player().getPosition());
        assertEquals(45000, cache().getProgress(uri(0)));
        assertEquals("0:45", text(screen, R.id.time_current));
    }

    @Test
    public void shareSendsTheEpisode() {
        Podcast33400_Episode screen = open(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Episode 1 (Test Show) " + uri(0), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingEpisode() {
        Podcast33400_Episode screen = playing(0);
        // The screen can switch to episode 3 while episode 1 keeps playing. The activity reads a
        // plain `TRACK_INDEX` extra, while the service reads the prefixed one.
        controller.newIntent(new Intent(system.app, Podcast33400_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Episode 3", text(screen, R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);

        assertEquals("Episode 1", text(screen, R.id.title_text));
        assertEquals("1 of 3", text(screen, R.id.track_text));
    }

    @Test
    public void preferencesOpensThePreferencesScreen() {
        Podcast33400_Episode screen = open(0);
        shadowOf(screen).clickMenuItem(R.id.preferences);

        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upReturnsToTheList() {
        Podcast33400_Episode screen = open(0);
        shadowOf(screen).clickMenuItem(android.R.id.home);

        assertEquals(Podcast33400.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playbackFollowsTheRepeatModeAtEachEnd() {
        Podcast33400_Episode screen = playing(0);
        // Starting 10 s into episode 1, 90 s passes its end at 80 s, so episode 2 is playing by
        // now.
        idle(LENGTH);                                   // OFF: on to the next episode
        assertPlaying(1);
        assertEquals("Episode 2", text(screen, R.id.title_text));

        player().setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 91 s is past one full length, so a repeat must have restarted episode 2 and be in its
        // first half.
        idle(LENGTH + 1000);                            // the same episode again
        assertPlaying(1);
        assertTrue(player().getPosition() < LENGTH / 2);

        player().setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(LENGTH + 1000);
        assertPlaying(2);
        idle(LENGTH + 1000);                            // wraps to the first
        assertPlaying(0);
        assertEquals("Episode 1", text(screen, R.id.title_text));

        player().setRepeatMode(Playlist.RepeatMode.OFF);
        // 273 s is enough to run past the end of episode 3 whatever the position, and the track
        // stays at index 2 once stopped.
        idle(3 * (LENGTH + 1000));                      // stops after the last
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals(2, player().currentTrack);
        assertEquals("Episode 3", text(screen, R.id.title_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playIntentWithoutPlaylistLoadsItThenPlays() throws Exception {
        // The playlist is saved to this file before the pending intent for track 1 is sent.
        new Playlist.PlaylistFile(playlist).save(system.app, "Podcast33400_playlist.json");
        PendingIntent play = Podcast33400.createPlaybackPendingIntent(system.app, playlist, 1, "Episode 2", RequestCodes.next());
        play.send();
        system.run();
        idle(PREPARE);

        assertPlaying(1);
        assertEquals(X + "Podcast33400_Episode", player().getPlaylist().playlistId);
        assertEquals("Episode 2", player().getCurrentTitle());
    }

    // ---- rules and error paths

    @Test
    public void playResumesFromTheSavedPosition() {
        Podcast33400_Episode screen = open(0);
        // Dragging before Play only stores the position; Play then resumes there, so after 500 ms
        // of preparing and 2000 ms of playing the position is 32000–33000.
        drag(screen, 30000);                            // before playing: only saved
        assertEquals(30000, cache().getProgress(uri(0)));
        click(screen, R.id.play);
        idle(PREPARE + 2000);
        assertTrue(player().getPosition() >= 32000 && player().getPosition() < 33000);

        click(screen, R.id.pause);
        int paused = player().getPosition();
        idle(3000);
        click(screen, R.id.play);                       // after a pause: where it paused
        idle(PREPARE);
        assertTrue(player().isPlaying());
        assertEquals("Streaming", text(screen, R.id.status_text));
        // Resuming after a pause must continue within 100 ms of where it paused, not restart from
        // the saved cache position.
        assertTrue(player().getPosition() - paused < 100);
        assertTrue(player().getPosition() >= paused);
    }

    @Test
    public void playerErrorsStopAndReport() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE);
        // The error fires 5 s into playback; `playing(0)` idles 10.5 s, so it has fired before the
        // checks.
        failing.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        media(uri(0), failing);
        // Setting episode 2 as the data source throws, so the second play request fails before it
        // prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(1)), new IOException("no source"));
        Podcast33400_Episode screen = playing(0);        // fails 5 s in

        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("Unable to play Episode 1", errors.get(0));
        assertEquals("Failed", text(screen, R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Sends the service's play action straight to `AudioService` with a prefixed track index
        // extra.
        system.app.startService(new Intent(player().getPlayAction(), null, system.app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 1));  // fails to open
        system.run();
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("Unable to play Episode 2", errors.get(1));
        assertFalse(player().isPrepared());
    }

    @Test
    public void localEpisodePlaysWhileTheCacheIsNotConnected() {
        // Binding to `AudioCacheService` fails, and a `LOCAL_FILE` item must still play.
        shadowOf(system.app).declareComponentUnbindable(new ComponentName(system.app, AudioCacheService.class));
        playlist.getItem(0).type = AudioItem.AudioType.LOCAL_FILE;
        Podcast33400_Episode screen = playing(0);

        assertTrue(player().isPlaying());
        assertEquals("Playing", text(screen, R.id.status_text));
    }

    @Test
    public void theShownEpisodeKeepsItsOwnPlaceWhileAnotherPlays() {
        Podcast33400_Episode screen = playing(0);
        controller.newIntent(new Intent(system.app, Podcast33400_Episode.class).putExtra("TRACK_INDEX", 2));
        // Track 3's saved progress, read before its download, must be unchanged after the
        // download.
        int saved = cache().getProgress(uri(2));
        shadowOf(screen).clickMenuItem(R.id.download);   // finishes while episode 1 plays
        system.run();
        assertTrue(cache().isCached(uri(2)));
        assertEquals(saved, cache().getProgress(uri(2)));

        // Another playlist over the same three URIs, so a track change there must not move the
        // shown episode.
        Playlist other = new Playlist.PlaylistBuilder(X + "Other", "Other/list")
                .setTracks(new String[] {uri(0), uri(1), uri(2)}, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"}).build();
        player().setPlaylist(other);                     // another list's track change
        system.app.startService(new Intent(player().getPlayAction(), null, system.app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 1));
        system.run();
        assertEquals(1, player().currentTrack);
        // The service moved to index 1 of the other playlist, yet the screen keeps showing Episode
        // 3.
        assertEquals("Episode 3", text(screen, R.id.title_text));
    }

    // ---- helpers

    private Podcast33400_Episode open(int track) {
        // The controller is kept so tests can deliver a new intent to the same screen.
        controller = Robolectric.buildActivity(Podcast33400_Episode.class,
                new Intent(system.app, Podcast33400_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        system.run();
        return controller.get();
    }

    /** The screen of track, after Play and 10 s of playing. */
    private Podcast33400_Episode playing(int track) {
        Podcast33400_Episode screen = open(track);
        click(screen, R.id.play);
        // 10500 ms: the 500 ms prepare, then 10 s of playback.
        idle(PREPARE + 10000);
        return screen;
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        system.run();
    }

    /** The user drags the seek bar to position. */
    private void drag(Activity screen, int position) {
        SeekBar bar = seekBar(screen);
        // `setProgress` moves the bar but reports fromUser false; the direct call passes true, as
        // a real drag would.
        bar.setProgress(position);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
        system.run();
    }

    private void idle(long millis) {
        // Advances the main looper's clock by `millis` and runs every message due in that window
        // before `system.run()`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        system.run();
    }

    private void assertPlaying(int track) {
        assertTrue(player().isPlaying());
        // `currentTrack` is zero-based, so 1 is Episode 2.
        assertEquals(track, player().currentTrack);
    }

    private static IntentFilter errorFilter() {
        IntentFilter filter = new IntentFilter(X + "broadcast.ERROR");
        // An intent filter matches only if it holds every category of the intent, so adding the
        // default category lets intents carrying it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static void media(String source, ShadowMediaPlayer.MediaInfo info) {
        // Registered per data source, so a URI and a file path each need their own entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
    }

    private String uri(int track) {
        return playlist.getUri(track);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static SeekBar seekBar(Activity screen) {
        return screen.findViewById(R.id.seekbar);
    }

    private AudioService player() {
        // Looked up from `system` on every call rather than kept in a field.
        return system.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return system.service(AudioCacheService.class);
    }
}
