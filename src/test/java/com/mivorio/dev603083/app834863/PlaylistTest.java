/*
 * Checks how Playlist moves its index under the three repeat modes and the two advance reasons,
 * the PlaylistFile save and load round trip, and how Podcast33400_PlaylistManager judges a saved
 * file to be stale, fresh or not found. Every playlist here comes from playlist(size), so tracks
 * differ only by their numbered URL and all are remote files. The manager test writes under the
 * same file name its load intent names, calls onHandleIntent directly, and then reads the outcome
 * through the manager's static status and playlist accessors.
 */
package com.mivorio.dev603083.app834863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

/**
 * The rules the list screen's jobs rest on: moving through a playlist under the repeat modes, and
 * the playlist file (round trip, missing file, staleness by age as the playlist manager judges it).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The file name used for both save and load; the manager test writes under it so that its load
     * intent finds the playlist.
     */
    private static final String FILENAME = "Podcast33400_playlist.json";

    /**
     * Builds size remote tracks whose URLs end in 0.mp3, 1.mp3 and so on. The URL array fills all
     * three string arrays of setTracks, so only URIs and types matter to these tests. Size 0 gives
     * an empty list.
     */
    private static Playlist playlist(int size) {
        String[] uris = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            uris[i] = "https://podcast.example.com/" + i + ".mp3";
            types[i] = "REMOTE_FILE";
        }
        return new Playlist.PlaylistBuilder("com.mivorio.dev603083.app834863.Podcast33400_Episode", "Podcast33400/podcast_playlist_0")
                .setTracks(uris, uris, uris, types).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatModesAtTheListEnds() {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);

        // OFF: a finished last track ends the list; a manual next wraps.
        assertFalse(list.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        // An advance that is refused leaves the index where it was.
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK replays after completion, but a manual next still moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        // ONE_TRACK keeps index 0 after a completion, while a manual advance from 0 still goes to
        // 1.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        // ALL_TRACKS wraps after the last track completes.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, list.getCurrentIndex());

        // previous wraps from the first (or no) item to the last.
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.previous();
        assertEquals(1, list.getCurrentIndex());
        // From index -1, previous lands on the last item, 2, the same as from index 0.
        list.setCurrentIndex(-1);
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        Playlist empty = playlist(0);
        // On an empty list advance reports false, and previous keeps the index at -1 rather than
        // wrapping to size minus one.
        assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void fileRoundTripAndMissingFile() throws Exception {
        Playlist saved = playlist(2);
        saved.title = "Show";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Only item 1 gets a year, so the load can show that an unset year comes back as null.
        saved.items.get(1).year = "2003";
        saved.setCurrentIndex(1);
        new Playlist.PlaylistFile(saved).save(RuntimeEnvironment.getApplication(), FILENAME);

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(RuntimeEnvironment.getApplication(), FILENAME);
        Playlist loaded = new Playlist(file, RuntimeEnvironment.getApplication());

        assertEquals(Playlist.PlaylistFile.FileState.DONE, file.state);
        // The load records the saved playlist's timestamp as loadedAt, the value the manager's age
        // check works from.
        assertEquals(saved.timestamp, file.loadedAt);
        assertTrue(loaded.isSameAs(saved));
        assertEquals("Show", loaded.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(saved.getUri(1), loaded.getCurrentItem().uri);
        assertEquals("2003", loaded.getCurrentItem().year);
        assertNull(loaded.getItem(0).year);
        assertEquals(AudioItem.AudioType.REMOTE_FILE, loaded.getItem(0).type);

        // Loading a name that was never saved throws FileNotFoundException instead of giving an
        // empty file.
        try {
            new Playlist.PlaylistFile().load(RuntimeEnvironment.getApplication(), "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void managerLoadsOnlyAFileYoungerThanTheMaxAge() throws Exception {
        Podcast33400_PlaylistManager manager = Robolectric.buildService(Podcast33400_PlaylistManager.class).create().get();
        Playlist saved = playlist(1);
        // Backdates the playlist by two hours, so it is older than the one-hour limit below and
        // younger than the three-hour one.
        saved.timestamp = System.currentTimeMillis() - 2 * 3600000L;
        new Playlist.PlaylistFile(saved).save(manager, FILENAME);
        Intent load = Podcast33400_PlaylistManager.createLoadIntent(manager, FILENAME);

        // putExtra on the same key replaces the earlier value, so one intent serves for both
        // limits.
        load.putExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600000L);
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.STALE, Podcast33400_PlaylistManager.getStatus(manager));

        load.putExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.MAX_AGE_MILLISECS", 3 * 3600000L);
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.FRESH, Podcast33400_PlaylistManager.getStatus(manager));
        assertEquals(saved.getUri(0), Podcast33400_PlaylistManager.getPlaylist().getUri(0));

        // A new load intent with no max-age extra, naming a file that does not exist, ends in
        // NOT_FOUND.
        manager.onHandleIntent(Podcast33400_PlaylistManager.createLoadIntent(manager, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast33400_PlaylistManager.getStatus(manager));
    }
}
