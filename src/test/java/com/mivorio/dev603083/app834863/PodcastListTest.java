/*
 * Drives the Podcast33400 list screen through its views and menus and checks the effects on
 * AudioService, AudioCacheService, the playlist file and the intents that get started. Each test
 * begins by resetting static state and making a new AppSystem. It registers a ten-minute media
 * info for every sample URL, then opens the screen with open() or start(). After each action it
 * lets system.run() carry out what the screen started before asserting. Rows are read from the
 * laid-out RecyclerView, and context-menu entries are picked by their group id.
 */
package com.mivorio.dev603083.app834863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The podcast list screen's jobs, started as the launcher starts it, with AppSystem in the
 * system's part. The sample episodes' URLs are played by the shadow MediaPlayer; downloads are
 * only checked as far as the request the cache service makes (its FileDownloader intent is never
 * delivered), so nothing reaches the network.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * The playlist file the screen loads and saves; the helpers below use it to seed the file and
     * to read it back.
     */
    private static final String FILENAME = "Podcast33400_playlist.json";
    /**
     * The action of the load request the screen starts; the saved-playlist test uses it to find
     * that request among the started services.
     */
    private static final String LOAD = "com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.action.LOAD";
    /**
     * A URL absent from the sample arrays, used by the one-episode saved playlist.
     */
    private static final String SAVED_URI = "https://podcast.example.com/episodes/saved.mp3";

    private AppSystem system;
    private ActivityController<Podcast33400> controller;
    private Podcast33400 activity;
    private boolean stopped;
    private String[] uris;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        AppSystem.clearStatics();
        system = new AppSystem();
        // The sample episode URLs and titles from resources; these are the expected rows whenever
        // the sample arrays are the list shown.
        uris = system.app.getResources().getStringArray(R.array.Podcast33400_track_files);
        titles = system.app.getResources().getStringArray(R.array.Podcast33400_track_titles);
        for (String uri : uris) {
            // MediaInfo(600000, 0) gives each URL a 600000 ms (ten-minute) duration and no
            // preparation delay; the shadow MediaPlayer needs such info for a data source before
            // it can play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(system.app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    /**
     * LocalBroadcastManager is a static singleton that outlives the test: the screen and the
     * services are torn down so that their receivers do not act on a later test's broadcasts.
     */
    @After
    public void tearDown() {
        // A test that already paused and stopped the screen sets stopped, so only destroy remains;
        // otherwise pause and stop run first so the lifecycle steps come in order.
        if (controller != null) {
            (stopped ? controller : controller.pause().stop()).destroy();
        }
        system.service(AudioService.class).onDestroy();
        system.service(AudioCacheService.class).onDestroy();
    }

    /**
     * open() alone leaves the services the screen started undelivered. start() also runs them, and
     * the saved-playlist test calls the two apart so it can inspect the load request first.
     */
    private void start() {
        open();
        system.run();
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible, with an explicit
        // Intent for the screen.
        controller = Robolectric.buildActivity(Podcast33400.class, new Intent(system.app, Podcast33400.class)).setup();
        activity = controller.get();
    }

    /**
     * RecyclerView creates its row views only during layout, so the decor view is measured and
     * laid out at 720 by 2560 pixels before the list is returned; without that, getChildCount
     * would be 0.
     */
    private RecyclerView list() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2560);
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Titles of the rows the layout actually created, in screen order; rows below the 2560-pixel
     * height would not be included.
     */
    private List<String> rowTitles() {
        RecyclerView list = list();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.podcast_item_title)).getText().toString());
        }
        return shown;
    }

    /**
     * Clicks a view by id, then lets the system deliver whatever service intents the click
     * started.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        system.run();
    }

    /**
     * The same for an options menu item, clicked through the activity shadow.
     */
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        system.run();
    }

    /** Long-presses a row and returns the context menu dialog's list. */
    private ListView longPress(int row) {
        list().getChildAt(row).performLongClick();
        // The context menu appears as a dialog only after the main looper has run its posted work.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * The context menu's entries as group ids in menu order; the tests identify entries by these
     * ids.
     */
    private List<Integer> groups(ListView menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            groups.add(((MenuItem) menu.getAdapter().getItem(i)).getGroupId());
        }
        return groups;
    }

    /**
     * Clicks the first entry of the given group, which must be in the menu, since indexOf returns
     * -1 otherwise.
     */
    private void choose(ListView menu, int group) {
        int position = groups(menu).indexOf(group);
        ListAdapter adapter = menu.getAdapter();
        // performItemClick is given the row view, position and id, as a real tap would pass them
        // to the listener.
        menu.performItemClick(adapter.getView(position, null, menu), position, adapter.getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A saved playlist of this screen holding one episode, SAVED_URI. */
    private void saveOneEpisodeList() throws Exception {
        // Uses the same two identifying strings as PlaylistTest's playlists; the saved-playlist
        // test shows the screen loading it as its own list.
        Playlist saved = new Playlist.PlaylistBuilder("com.mivorio.dev603083.app834863.Podcast33400_Episode", "Podcast33400/podcast_playlist_0")
                .setTracks(new String[] {SAVED_URI}, new String[] {"Saved episode"}, new String[] {"From the file"}, new String[] {"REMOTE_FILE"})
                .build();
        new Playlist.PlaylistFile(saved).save(system.app, FILENAME);
    }

    /**
     * Reads the file as it stands now, so tests can see what the screen last wrote.
     */
    private Playlist savedPlaylist() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(system.app, FILENAME);
        return new Playlist(file, system.app);
    }

    @Test
    public void withoutSavedPlaylistShowsTheArraysEpisodes() {
        start();

        // With no saved file the rows are exactly the resource titles, and no Refresh item is
        // offered.
        assertEquals(Arrays.asList(titles), rowTitles());
        assertEquals(null, shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void savedPlaylistIsLoadedRefreshedAndSavedOnStop() throws Exception {
        saveOneEpisodeList();

        open();

        Intent load = null;
        // Keeps the last started intent whose action is LOAD; a later match overwrites an earlier
        // one.
        for (Intent started : shadowOf(system.app).getAllStartedServices()) {
            load = LOAD.equals(started.getAction()) ? started : load;
        }
        // The screen asks for files no older than 86400000 ms, which is 24 hours.
        assertEquals(86400000L, load.getLongExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        // Only now does the load run, so the rows come from the one-episode file.
        system.run();
        assertEquals(Arrays.asList("Saved episode"), rowTitles());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));

        // Refresh replaces the saved list with the sample arrays and writes it back, so the file's
        // third URI becomes uris[2].
        menu(R.id.refresh);

        assertEquals(Arrays.asList(titles), rowTitles());
        assertEquals(uris[2], savedPlaylist().getUri(2));

        // Starts playback of the first track, index 0, so the stop below has a current index to
        // save.
        click(R.id.next);
        controller.pause().stop();
        stopped = true;
        // The save lands once the stop's work is delivered; the file read back holds index 0.
        system.run();

        assertEquals(0, savedPlaylist().getCurrentIndex());
    }

    @Test
    public void playWaitingForItsListStartsWhenTheListIsExpanded() throws Exception {
        saveOneEpisodeList();
        // The pending intent asks for index 2 of a list with only one episode, so playback has to
        // wait until refresh expands the list to the sample arrays.
        Podcast33400.createPlaybackPendingIntent(system.app, savedPlaylist(), 2, titles[2], RequestCodes.next()).send();
        system.run();                                   // the saved list has no third episode
        start();
        menu(R.id.refresh);

        AudioService player = system.service(AudioService.class);
        // The waiting request runs after refresh: the player is playing the third sample title.
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(titles[2], player.getCurrentTitle());
    }

    @Test
    public void tappingAnEpisodeOpensItsEpisodeScreen() {
        start();

        // Tapping row 1 opens the episode screen with TRACK_INDEX 1, and the manager's static
        // playlist holds the sample titles.
        list().getChildAt(1).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast33400_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
        assertEquals(titles[1], Podcast33400_PlaylistManager.getPlaylist().getItem(1).title);
    }

    @Test
    public void contextMenuOffersRowActionsAndCarriesOutDownloadAndShare() {
        start();
        AudioCacheService cache = system.service(AudioCacheService.class);

        ListView menu = longPress(0);
        // The numbers are menu group ids; as the checks below show, 12 is the entry that queues a
        // download.
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(menu));
        choose(menu, 12);

        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(uris[0]));
        // The download request is the last service intent started, and it carries the episode URL
        // as FROM_URI.
        Intent download = shadowOf(system.app).getAllStartedServices().get(shadowOf(system.app).getAllStartedServices().size() - 1);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(uris[0], download.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI"));

        // Queued: no second download is offered.
        menu = longPress(0);
        assertEquals(Arrays.asList(14, 4), groups(menu));
        // Group 4 shares: it starts an ACTION_SEND whose text is "Listening to" followed by the
        // title and the URL.
        choose(menu, 4);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + titles[0] + " " + uris[0], share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void controlsPlayPauseStopPreviousAndNext() {
        start();
        AudioService player = system.service(AudioService.class);

        // With nothing playing, next starts the first track rather than skipping past it.
        click(R.id.next);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(titles[0], player.getCurrentTitle());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getState());

        click(R.id.next);
        assertEquals(titles[1], player.getCurrentTitle());
        // prev from index 1 goes back to track 0 and keeps playing.
        click(R.id.prev);
        assertEquals(titles[0], player.getCurrentTitle());
        assertEquals(AudioService.PlayerState.Playing, player.getState());

        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    @Test
    public void repeatControlCyclesTheModes() {
        start();
        Playlist playlist = system.service(AudioService.class).getPlaylist();

        // Each press moves OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF; only the
        // ALL_TRACKS step is checked for its toast.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndStops() {
        start();
        AudioService player = system.service(AudioService.class);
        click(R.id.next);

        // Share describes the current track, which is index 0 after the first next.
        menu(R.id.share);
        assertEquals("Listening to " + titles[0] + " " + uris[0], shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Opens the episode screen at the current track's index, 0.
        menu(R.id.goto_current_track);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast33400_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("TRACK_INDEX", -1));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    @Test
    public void optionsMenuPreferencesAndRepeatModes() {
        start();
        Playlist playlist = system.service(AudioService.class).getPlaylist();

        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        // The chosen mode is stored by its enum name under REPEAT_MODE in this preferences file.
        assertEquals("ONE_TRACK", activity.getSharedPreferences("com.mivorio.dev603083.app834863.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
    }
}
