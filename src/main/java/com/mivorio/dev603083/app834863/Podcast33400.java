/*
 * Shows a podcast episode list and controls its playback and downloads. onCreate either asks
 * Podcast33400_PlaylistManager to load the saved playlist or builds one directly from four
 * parallel string-array resources, and shows it in a RecyclerView through PodcastAdapter. onStart
 * binds AudioService for playback and AudioCacheService for downloads and registers local
 * broadcast receivers; the connection callbacks exchange the shared playlist field with the
 * services, start a CacheSyncTask and run any pending auto-play. Broadcasts from the playlist
 * manager, the audio service and the cache service replace the playlist or redraw the list, and
 * onStop saves the playlist, cancels the sync, unbinds both services and unregisters every
 * receiver, so onStart must rebind each time.
 */
package com.mivorio.dev603083.app834863;

import android.Manifest;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The adapter created in refreshAdapter receives this instance three times, as click listener,
 * track listener and context-menu builder, so it calls back into openEpisode and
 * populateContextMenu here; the view click handler is onClick.
 */
public class Podcast33400 extends MivorioActivity implements View.OnClickListener, PodcastAdapter.OnTrackClickListener, PodcastAdapter.ContextMenuBuilder
{
    /**
     * Static, so it is shared by every instance of this screen; it decides whether the download
     * entries (groups 11 and 12) can appear in the context menu.
     */
    private static boolean showDownloadActions = true;

    /**
     * One checker is shared by all instances; isParentReachable passes it this activity and the
     * key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // The answer comes entirely from the shared checker; this class adds no logic of its own.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent class names come from a string-array resource, so changing the
        // parent needs only a resource edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast33400_activity_title);
    }

    /**
     * The empty body replaces the superclass method and does not call it, so nothing runs here
     * when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide the ids looked up later: recycler, contentAdLayout, track_title
        // and time_current.
        setContentView(R.layout.audio_main);
    }

    // Variables

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between the cache connection's onServiceConnected and either onServiceDisconnected
     * or onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Set when onStart starts and binds the cache service, and cleared in onStop; together with
     * cacheServiceBound it stops a second start and bind while the first connection is still
     * pending.
     */
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recently started sync task, because every startCacheSync call replaces
     * it; onStop cancels the task held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track-info dialog and reused while that dialog exists;
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved across recreation, reset to 0
     * whenever fresh info is shown, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below hold the text shown in the info dialog. setShoutcastInfo or a
     * metadata completion fills them, and they are written to and read back from the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null means a fetch is running or must restart.
     * It is parcelled into the saved state so that onCreate treats the info dialog as pending
     * after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog or onDestroy cancels it, and each
     * completion path sets it back to null.
     */
    MetadataTask metadataTask;
    /**
     * Compared by isNewUri: a live item whose URI equals this value is shown without starting a
     * network fetch. It is saved and restored under its own state key.
     */
    volatile String lastBadUri;
    /**
     * True when a saved playlist existed at creation. It gates the save in onStop and the reload
     * in onRestart, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next audio connection or refreshAdapter call plays track 0 if no auto-play
     * track is set. onCreate sets it false, and both consumers clear it after acting.
     */
    private boolean startPlaybackPending;
    /**
     * Set when the framework asks to retain this instance across a configuration change, and
     * cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu checks it and starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is true when a saved
     * playlist exists and is saved and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is on screen. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. The audio connection replaces it with the service's instance
     * when both describe the same list, and it is replaced again when the playlist manager reports
     * a load or an expansion.
     */
    private Playlist playlist;
    private CacheSource cacheSource;
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blink timer toggles its visibility.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    /**
     * The last status line set through setStatusText; it is saved so onCreate can show it again
     * after recreation.
     */
    private String statusText;

    /**
     * -1 means the label id has not been fetched yet, so onCreate reads it only once per instance;
     * the share fallbacks use it to name the app.
     */
    int appLabelId = -1;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
     * or system-settings flow is in progress; -1 in both means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart, so a change made in the preferences screen
     * applies when the user returns.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * One toast is created lazily and reused, so a new repeat-mode message replaces the text of
     * the previous toast instead of queuing another one.
     */
    private Toast toast = null;
    private int buttonTintColor = -536870913;
    private int indicatorTintColor = -536870913;

    /**
     * audioServiceBinding becomes true when bindService is called and audioServiceBound when the
     * connection arrives; onStop clears both, and onStart binds only when both are false.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * While these three are false, context groups 1 to 3 (set as ringtone, notification or alarm)
     * do nothing when selected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * shareContextEnabled adds and handles the per-track share entry (group 4); shareMenuEnabled
     * keeps the share item in the options menu.
     */
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; the
     * metadata callbacks use it to change dialogs from the tasks' completion callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation when the screen was created; -1 until onCreate reads it.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by the audio connection or by refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The file name handed to the playlist manager for load, save and expand, and inside the load
     * intent built by buildPlayIntent, so all of them use the same saved file.
     */
    private static final String FILENAME = "Podcast33400_playlist.json";

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog; DIALOG_GETTING_TRACK_INFO
     * is the progress dialog shown while metadata is fetched.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Connects playback to this screen. When the service already holds a non-empty playlist that
     * is the same as ours, the service's instance is adopted so the list shows its live current
     * track; when the service holds nothing or an empty list, ours is handed over; a different
     * non-empty list is left alone. Either way the cache sync starts and any pending auto-play
     * runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder whose service holder yields the AudioService; any
            // other binder type throws ClassCastException here.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            audioServiceBound = true;

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.getSize() != 0))
                {
                    // Adopting the service's object means later changes made by the service, such
                    // as its current index, are visible to the adapter without copying.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // The value 2 matches the PLAYER_TYPE extra sent in onStart and
                        // buildPlayIntent, so the service is tagged with the same player type
                        // everywhere in this file.
                        audioService.playerType = 2;
                        audioService.setStartOnReady(true);

                        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no usable list, so it receives this screen's playlist before
                    // any play intent is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setStartOnReady(true);
                }

                // Started after the playlist exchange so the sync can compare each item against
                // the service's current item.
                startCacheSync();

                // An explicit auto-play track from the intent wins over a pending start of track
                // 0; both are cleared afterwards so a later reconnection does not play again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Playback buttons need updating
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the service reference and audioServiceBinding stay
            // as they are until onStop.
            audioServiceBound = false;
        }
    };

    /**
     * Connects the download cache. On connection it calls loadAndMerge for the shared cache file
     * and then select for this screen's own file, lets the adapter read download states from the
     * service, and starts a sync; on disconnection the adapter loses its cache source.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheServiceBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.select("Podcast33400_cache.dat");

            if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()))
            {
                // When the service is already playing this same playlist, it is told to start on
                // ready again after the cache becomes available.
                audioService.setStartOnReady(true);
            }

            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                // Until this call the adapter may have been created with a null cache source,
                // because refreshAdapter can run in onCreate before any connection exists.
                adapter.setCacheSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing the field makes playTrack, the context menu and the download actions fall
            // back to their no-service paths.
            cacheServiceBound = false;
            audioCacheService = null;

            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each tick sets the visibility from blinkVisible and then flips the flag. Example: with the
     * flag false, the first tick hides the view and sets the flag true, and the next tick shows it
     * again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and shows it on the seek bar and time text, then schedules itself
     * again after 1000 ms only while the service is playing, so the loop stops by itself on pause
     * or stop. A position of -1 is written to the bar as is, with the text "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so read-only storage makes setAudioAs refuse; CacheSyncTask
        // uses a wider test that also accepts a read-only mount.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class must run first because it sets the content view and toolbar that the
        // lookups below rely on.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33400_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // The list is given fixed size and a vertical linear layout manager; saveScrollPosition
        // and restoreScrollPosition depend on that manager.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        {
            appLabelId = AppLabels.getLabel(this);
        }

        // True when the track info dialog is showing or was being fetched
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // A restored state with the dialog showing, or with a fetch item present, marks the
            // info dialog as pending, which later makes the playlist load use a max age of 0
            // instead of one day.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key string is kept exactly as written, because onSaveInstanceState writes the
            // same key.
            lastBadUri = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Writes the restored message back into the track_title view, which is looked up again
            // through setStatusText.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored here, but this value is recomputed below when the playlist manager is idle;
            // it survives only when the manager is busy and a saved state exists.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Read on every creation, including recreation, so the same auto-play track can be
            // requested again after rotation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startPlaybackPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is built or loaded here.
        if (!Podcast33400_PlaylistManager.isLoadingOrExpanding(this))
        {
            // A saved playlist is loaded asynchronously by the manager; without one, a playlist is
            // built right away from the resource arrays.
            playlistExpandable = Playlist.hasSavedPlaylist(this);

            if (playlistExpandable)
            {
                // Load playlist

                needRefreshAction = true;

                // The max age is 0 when the info dialog is showing or pending and
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise; loadPlaylist sends it as the
                // MAX_AGE_MILLISECS extra.
                long maxAge = 0L;

                if (!showingTrackInfo)
                {
                    if (!trackInfoPending)
                    {
                        maxAge = DateUtils.DAY_IN_MILLIS;
                    }
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // Create the Playlist for the first time

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same id and path are used by expandPlaylist, so a built playlist and an
                // expanded one share the same identity fields.
                String playlistId = "com.mivorio.dev603083.app834863.Podcast33400_Episode";

                builder.path = "Podcast33400/podcast_playlist_0";
                builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;

                Resources res = getResources();
                // The four arrays are parallel: index i of each describes one episode (file URI,
                // title, description, audio type name).
                String[] fileStrings = res.getStringArray(R.array.Podcast33400_track_files);
                String[] titleStrings = res.getStringArray(R.array.Podcast33400_track_titles);
                String[] descriptionStrings = res.getStringArray(R.array.Podcast33400_track_descriptions);
                String[] itemTypeStrings = res.getStringArray(R.array.Podcast33400_track_types);

                builder.items = null;

                boolean cancelled = false;

                // Items are built only when all four arrays are present and of equal length.
                // Example: 12 files with 11 titles leaves builder.items null, and the playlist is
                // still built with no item list.
                if ((fileStrings != null) && (titleStrings != null) &&
                    (descriptionStrings != null) && (itemTypeStrings != null) &&
                    (fileStrings.length == titleStrings.length) &&
                    (fileStrings.length == descriptionStrings.length) &&
                    (fileStrings.length == itemTypeStrings.length))
                {
                    builder.items = new ArrayList<AudioItem>(fileStrings.length);

                    for (int i = 0, size = fileStrings.length; i < size; i++)
                    {
                        if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED)
                        {
                            cancelled = true;
                            break;
                        }
                        else
                        {
                            String uri = fileStrings[i];
                            // valueOf needs the exact name of an AudioType constant; any other
                            // string throws IllegalArgumentException and aborts onCreate.
                            AudioItem.AudioType audioType = AudioItem.AudioType.valueOf(itemTypeStrings[i]);

                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.uri = uri;
                            itemBuilder.title = titleStrings[i];
                            itemBuilder.description = descriptionStrings[i];
                            itemBuilder.type = audioType;

                            AudioItem item = itemBuilder.build();

                            builder.items.add(item);
                        }
                    }
                }

                if (!cancelled)
                {
                    // The timestamp is taken only for a completed build. The playlist manager
                    // compares it against the max age when loading.
                    builder.timestamp = System.currentTimeMillis();
                    builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILT;
                }

                // A built playlist starts with a manual trigger, the value from getShuffleMode and
                // repeat off, matching the template that expandPlaylist sends.
                builder.trigger = Playlist.PlaylistTrigger.MANUAL;
                builder.shuffleSetting = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.playlistId = playlistId;

                playlist = builder.build();

                // Creates the adapter on the first call; audioCacheService may still be null here,
                // and the cache connection supplies it later.
                refreshAdapter();
            }
        }
        else
        {
            // The manager is busy; without saved state the flags are computed fresh, while after
            // recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }

            // startRefreshAnimation only records the request if the menu is not built yet, and
            // onCreateOptionsMenu starts it later.
            if (Podcast33400_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay is deprecated on newer APIs, hence the suppression; a null display
        // leaves initialRotation at -1.
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start so a changed preference takes effect when returning from the
        // preferences screen.
        streamMode = PodcastPreferences.getPlayMode(this);

        // Binds only when neither bound nor already binding; onStop clears both flags, so each
        // visible period binds exactly once.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;

            Intent service = new Intent("com.mivorio.dev603083.app834863.audio.action.START", null, this, AudioService.class);
            // The START intent carries player type 2, the same value this file sets directly on
            // the service.
            service.putExtra("com.mivorio.dev603083.app834863.extra.PLAYER_TYPE", 2);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted)
        {
            cacheServiceStarted = true;
            // The cache service is started as well as bound, so by Android's rules it keeps
            // running after onStop unbinds; BIND_IMPORTANT raises its priority while bound.
            Intent startServiceIntent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startServiceIntent);
            bindService(startServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // Reached when the service was already started or bound; if a connection exists, the
            // two cache files are loaded and selected again so changes made elsewhere are picked
            // up.
            if (cacheServiceBound && (audioCacheService != null))
            {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.select("Podcast33400_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null, and onStop nulls the fields
        // after unregistering, so registration happens once per start.
        if (cacheReceiver == null)
        {
            // The cache service's download lifecycle actions; AudioCacheServiceReceiver handles
            // each one.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev603083.app834863.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            // Playback broadcasts; AudioServiceReceiver drops them all unless the service is
            // playing this screen's playlist.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev603083.app834863.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev603083.app834863.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev603083.app834863.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev603083.app834863.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev603083.app834863.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Results of SetRingtoneService, which setAudioAs starts.
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev603083.app834863.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev603083.app834863.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Replies from the playlist manager to the LOAD, SAVE and EXPAND requests this screen
            // sends.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Only a screen that had a saved playlist re-syncs here: status EXPANDED triggers a new
     * expansion and SAVED a load limited to one day; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Podcast33400_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving in onPause rather than onStop means the list position and player state are stored
        // even if the process is killed before onStop runs.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The banner is attached again once the base class signals a delayed ad load.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        // Order matters here: the playlist is saved while it is still intact, the sync stops
        // before the cache service goes away, and the adapter drops its cache source before the
        // service reference is cleared.
        super.onStop();

        if (playlistExpandable)
        {
            // No save is started while the manager is saving or expanding, because that work is
            // already writing the playlist.
            if (!Podcast33400_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // Cancelling with interruption asks the loop in doInBackground to stop; it checks
            // isCancelled on each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is dropped too, so the next onStart binds again.
        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSource(null);
        }

        // Called before the field is cleared so the live service is passed when connected; if the
        // connection never arrived, null is passed.
        AudioCacheService.saveCache(this, audioCacheService);
        // The connection is unbound even when the bind is still pending (started but not yet
        // bound), so the next onStart can bind again.
        if (cacheServiceBound || cacheServiceStarted)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Throw away unneeded references
        trackTitleView = null;
        // Clearing the cached seek bar lets progressUpdater and the position broadcast skip their
        // updates until it is set again.
        seekBar = null;

        // Collapses the refresh spinner and clears any pending start request, so no spinner is
        // left running while the screen is hidden.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Stop any background tasks
        if (metadataTask != null)
        {
            // Cancelling stops the fetch and drops the reference so no result is delivered to the
            // info dialog after destruction.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        // The audio connection was already unbound in onStop; clearing the reference here only
        // drops the object.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that this instance is being retained across a configuration change before
        // deferring to the base class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The fetch item is written only when a fetch is in progress; on restore its absence
        // leaves trackInfoItem null.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let the restored screen rebuild the refresh item and its spinner
        // without waiting for the manager.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a template playlist without items, carrying this screen's id, path, trigger, shuffle
     * and repeat settings, and gives it to the manager statically. The EXPAND intent then names
     * the four resource arrays, the file name and SAVE_AFTER_EXPANDING, and the manager answers
     * with PLAYLIST_EXPANDED or an ERROR_EXPANDING status, each of which stops the spinner started
     * here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast33400_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        String playlistId = "com.mivorio.dev603083.app834863.Podcast33400_Episode";

        builder.path = "Podcast33400/podcast_playlist_0";
        builder.trigger = Playlist.PlaylistTrigger.MANUAL;
        builder.shuffleSetting = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = playlistId;

        // The template is set before the intent is sent, so it is in place by the time the manager
        // handles EXPAND.
        Podcast33400_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33400_track_files);
        intent.putExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33400_track_titles);
        intent.putExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33400_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33400_track_types);

        intent.putExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as its three listeners; later
     * calls swap in the current playlist and, when one exists, the cache service, so a null cache
     * service leaves the adapter's previous source. After restoring the scroll position it runs at
     * most one pending playback.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, audioCacheService));
        }
        else
        {
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Restored after every adapter change, so reloading the playlist puts the list back at the
        // saved position.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistsAreAlike = playlist.isSameAs(audioService.getPlaylist());

                // Plays only when the service is active, or paused on a different playlist.
                // Example: the service paused on this same playlist plays nothing, yet
                // autoPlayTrack is still reset to -1.
                if ((audioService.isActive()) || (audioService.isPaused() && !playlistsAreAlike))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (startPlaybackPending)
            {
                boolean playlistsAreAlike = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isActive()) || (audioService.isPaused() && !playlistsAreAlike))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no pending request, the method returns before startPlaybackPending is
                // cleared, leaving the flag unchanged.
                return;
            }

            startPlaybackPending = false;
        }
    }

    @Override
    public final void openEpisode(int position)
    {
        // A negative position, such as RecyclerView's NO_POSITION, is ignored.
        if (position < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast33400_Episode.class);
        // CLEAR_TOP reuses an existing episode screen in the task instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The intent carries only the index, so the playlist itself reaches the episode screen
        // through the manager's static holder.
        Podcast33400_PlaylistManager.setPlaylist(playlist);

        // The episode intent goes to an InterstitialAction handed to the ad manager together with
        // the interstitial.
        AdManager.showInterstitial(this, new InterstitialAction(this, intent));
    }

    /**
     * Sets the playlist's current index even when the item cannot be found. Playback starts only
     * if the adapter returns an item at that position and the service is connected: the service
     * gets the playlist, and a play intent carries the track index plus any saved progress from
     * the cache.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null)
        {
            // Adapter positions are the same as playlist indices, so the track number selects the
            // row directly.
            item = (AudioItem)adapter.getItemAt(track);
        }

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setStartOnReady(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app834863.extra.TRACK_INDEX", track);

            int seekTo = -1;

            if (audioCacheService != null)
            {
                // A saved position is sent as SEEK_TO only when it is 0 or more. Example: progress
                // 125000 adds SEEK_TO 125000, while -1 adds nothing and the track plays from the
                // start.
                seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0)
                {
                    intent.putExtra("com.mivorio.dev603083.app834863.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            trackTitleView = null;

            // When the service was unbound, it is bound again with the play intent so a connection
            // arrives after the intent is sent.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE with a
     * synchronous commit, and shows the message only when it is non-empty. The options-menu
     * choices pass null and show nothing; the repeat indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app834863.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            if ((message != null) && (message.length() > 0))
            {
                // The toast is created once with empty text and then reused, so each new message
                // replaces the current one.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private static Playlist.RepeatMode getRepeatDefault()
    {
        // Loaded and expanded playlists are given this value when the manager delivers them.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Supplies the shuffle value given to every playlist built, expanded or loaded in this file.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private void restoreScrollPosition()
    {
        // getPreferences is private to this activity, so the list index is not shared with other
        // screens; a missing key restores position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final String LIST_INDEX = "listIndex";

            int position = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // including an empty list, and that case is stored as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstIndex == -1)
            {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final String LIST_INDEX = "listIndex";

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, firstIndex);
                    if (playlist != null)
                    {
                        // The player state and current track are stored next to the scroll index
                        // in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, share is forced onto the toolbar with its icon; otherwise it is removed
        // from the menu.
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when needed, so startRefreshAnimation can
        // expand it; a spinner requested before the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a three-argument variant of the base class, passing the inflater and the
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Enable Go To Current Track if playlist is the same and we have a current index
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);

        if (currentTrackItem != null)
        {
            // Go to current track is visible only when the service plays this same playlist and it
            // has a current index other than -1.
            if ((playlist != null) && (audioService != null))
            {
                boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());

                int currentIndex = playlist.getCurrentIndex();

                currentTrackItem.setVisible(isSameAs && (currentIndex != -1));
            }
            else
            {
                currentTrackItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The item id chooses the action; handled decides below whether the base class is asked.
        switch (item.getItemId())
        {
            case R.id.preferences:
                {
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);

                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                {
                    if ((playlist != null) && (audioService != null))
                    {
                        boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());

                        int currentIndex = playlist.getCurrentIndex();

                        if (isSameAs && (currentIndex != -1))
                        {
                            Intent intent = new Intent(this, Podcast33400_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", currentIndex);
                            // The playlist is handed over statically because the intent carries
                            // only the index, as in openEpisode.
                            Podcast33400_PlaylistManager.setPlaylist(playlist);
                            startActivity(intent);

                            handled = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                            handled = true;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                        handled = true;
                    }
                }
                break;

            case R.id.refresh:
                {
                    // Saving the scroll position first lets refreshAdapter return to it when the
                    // expanded playlist arrives.
                    saveScrollPosition();

                    expandPlaylist();


                    handled = true;
                }
                break;

            case R.id.stop:
                handled = true;

                if (audioService != null)
                {
                    // Stop goes to the service as an intent, so it works without a direct method
                    // call on the service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.repeat_mode_all:
                // The repeat menu items act only when a playlist exists; they pass no message, so
                // no toast appears.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                break;

            // The share text is built in order of preference: the service's current title and URI,
            // then the playlist's current item, then the app label. Example: title "Ep 5" and URI
            // "ep5.mp3" give the listening_to text for "Ep 5", followed by " ep5.mp3".
            case R.id.share:
                String what = "";
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String title = audioService.getCurrentTitle();

                    if ((title != null) && (title.length() > 0))
                    {
                        // The title equal to the no_track string is skipped, so only the URI is
                        // appended.
                        if (title.equals(getString(R.string.no_track)))
                        {
                            // No real track title to share
                        }
                        else
                        {
                            what = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (what.length() > 0)
                        {
                            what += " ";
                        }
                        what += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    what = buildListeningText(playlist.getCurrentItem());
                }

                // With nothing found, the share text names the app instead of a track.
                if (what.length() == 0)
                {
                    what = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, what);

                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        // The base class is asked only when no case above handled the item.
        handled = handled || super.onOptionsItemSelected(item);

        return handled;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is connected, this screen has a playlist, and the service's
        // playlist is the same as it.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected decodes: 11 download and play, 12 download, 13 cancel download, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Without a cache service,
     * only share can appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int menuItemIndex)
    {
        boolean validIndex = (playlist != null) && playlist.isValidIndex(menuItemIndex);
        if (validIndex)
        {
            AudioItem item = playlist.getItem(menuItemIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                // The first branch covers downloadable remote items not yet cached; local, cached
                // or non-downloadable items take the play branch below.
                if ((item != null) && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.uri))
                {
                    if (showDownloadActions)
                    {
                        String uri = item.uri;
                        CacheItem.CacheState state = (audioCacheService != null) ? audioCacheService.getState(uri) : null;
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = (audioCacheService != null) &&
                            (state != CacheItem.CacheState.QUEUED) &&
                            (state != CacheItem.CacheState.DOWNLOADING) &&
                            (state != CacheItem.CacheState.DOWNLOADED) &&
                            (state != CacheItem.CacheState.PLAYING);
                        if (canDownload)
                        {
                            // Download-and-play is hidden while the item streams; plain download
                            // is still offered.
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, menuItemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, menuItemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    // Cancel appears only while a download is actually running.
                    boolean canCancel = (audioCacheService != null) && (audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING);
                    if (canCancel)
                    {
                        menu.add(13, menuItemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    CacheItem.CacheState streamState = (audioCacheService != null) ? audioCacheService.getState(uri) : null;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCacheService != null) &&
                        (streamState != CacheItem.CacheState.STREAMING) &&
                        (streamState != CacheItem.CacheState.DOWNLOADING) &&
                        (streamState != CacheItem.CacheState.DOWNLOADED) &&
                        (streamState != CacheItem.CacheState.PLAYING);
                    if (canStream)
                    {
                        menu.add(14, menuItemIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // Current means the service plays this same playlist and this index is its
                    // current one; pause and stop then use the service's live state.
                    boolean isItemCurrent = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(menuItemIndex);

                    if (isItemCurrent && audioService.isPlaying())
                    {
                        menu.add(16, menuItemIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind appears for the current item when the service position is above 0, or
                    // for another item when the cache has saved progress above 0.
                    if (isItemCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, menuItemIndex, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // In this branch, play, pause and stop follow the playlist's stored
                    // playerState instead of the service's live flags.
                    boolean isItemCurrent = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(menuItemIndex);

                    AudioService.PlayerState playerState = playlist.playerState;

                    if (!isItemCurrent || (playerState != AudioService.PlayerState.Playing))
                    {
                        menu.add(15, menuItemIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isItemCurrent)
                    {
                        // Pause is offered while playing or preparing; stop is offered for any
                        // state other than Stopped.
                        boolean canPause = (playerState == AudioService.PlayerState.Playing) || (playerState == AudioService.PlayerState.Preparing);
                        if (canPause)
                        {
                            menu.add(16, menuItemIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlayerState.Stopped)
                        {
                            menu.add(17, menuItemIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items whose file is already in the cache.
                    if ((item != null) && audioCacheService.isCached(item.uri))
                    {
                        menu.add(19, menuItemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareContextEnabled)
            {
                menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in populateContextMenu; -1 passes straight to the
        // base class.
        int selectedIndex = item.getItemId();

        if (selectedIndex != -1)
        {
            // Every listed group returns true even when its guard blocks the action; only unknown
            // groups reach the base class.
            switch (item.getGroupId())
            {
                // The sound-type groups need system write-settings permission first;
                // requestSettingsRW leads to onActivityResult, which continues with the storage
                // permission.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (hasSettingsRW())
                        {
                            requestRingtonePermission(1, selectedIndex);
                        }
                        else
                        {
                            requestSettingsRW(1, selectedIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (hasSettingsRW())
                        {
                            requestRingtonePermission(2, selectedIndex);
                        }
                        else
                        {
                            requestSettingsRW(2, selectedIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (hasSettingsRW())
                        {
                            requestRingtonePermission(3, selectedIndex);
                        }
                        else
                        {
                            requestSettingsRW(3, selectedIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareContextEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null)
                            {
                                // The text always passes through the listening_to string, and the
                                // app label is used only if the result is empty.
                                String what = buildListeningText(audioItem);
                                if (what.length() == 0)
                                {
                                    what = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, what);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Sets the fetch item before showing the progress dialog, because onPrepareDialog
                // reads trackInfoItem to start the fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);

                        if (audioItem != null)
                        {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        // Live streams are excluded, since download applies only to finite files.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            // A fresh request code gives each PendingIntent its own identity;
                            // PendingIntents with equal intents and equal request codes would be
                            // treated as the same one.
                            int requestCode = RequestCodes.next();

                            PendingIntent playbackIntent = createPlaybackPendingIntent(this, playlist, selectedIndex, audioItem.title, requestCode);
                            if (playbackIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // With a connection the download runs through the service
                                    // directly; otherwise a DOWNLOAD intent carries the URI,
                                    // AUTOPLAY and the playback PendingIntent.
                                    audioCacheService.download(audioItem.uri, false, true, playbackIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY_INTENT", playbackIntent);
                                    startService(intent);
                                }

                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                // Same as group 11 but without auto-play, so no PendingIntent is
                                // built.
                                audioCacheService.download(audioItem.uri, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a connected cache service; there is no intent path for it.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Stream and play both go through playTrack, which sends the service any saved
                // progress.
                case 14:
                    playTrack(selectedIndex);

                    break;

                case 15:
                    playTrack(selectedIndex);

                    break;

                case 16:
                    // Pause is sent only when the chosen row is the current item of the playlist
                    // the service is playing.
                    boolean pause = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedIndex);

                    if (pause)
                    {
                        audioService.playerType = 2;
                        audioService.setStartOnReady(true);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop has the same current-item guard as pause.
                    boolean stop = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedIndex);

                    if (stop)
                    {
                        audioService.playerType = 2;
                        audioService.setStartOnReady(true);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        // Seek to beginning
                        boolean changed = false;

                        // For the current item the player seeks to 0 and the saved progress is
                        // cleared; for any other item only the saved progress is cleared. With no
                        // cache service and a non-current item nothing changes and the list is not
                        // redrawn.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedIndex))
                        {
                            audioService.playerType = 2;
                            audioService.setStartOnReady(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // Clear cached position
                            audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null)
                        {
                            // Deletion goes through the connected service, or through a DELETE
                            // intent when none is connected.
                            if (audioCacheService != null)
                            {
                                audioCacheService.delete(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Wraps the play intent as a service PendingIntent with flags 0, using the caller's request
     * code so separate downloads keep separate intents.
     */
    static PendingIntent createPlaybackPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id,
     * the manager's action prefix and an optional title, plus a nested PendingIntent that asks the
     * manager to load FILENAME, so whoever fires it can have this playlist loaded again.
     */
    static private Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.mivorio.dev603083.app834863.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.mivorio.dev603083.app834863.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev603083.app834863.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev603083.app834863.extra.PLAYLIST_ID", playlist.playlistId);
        }

        intent.putExtra("com.mivorio.dev603083.app834863.extra.PLAYLIST_MANAGER_PREFIX", Podcast33400_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev603083.app834863.extra.TITLE", title);
        }

        Intent loadPlaylistIntent = Podcast33400_PlaylistManager.createLoadIntent(context, FILENAME);
        // Each call takes another request code, so every nested load PendingIntent is distinct.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);

        intent.putExtra("com.mivorio.dev603083.app834863.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return intent;
    }

    /**
     * Stores the pending type and track, then needs storage write permission. If it is missing,
     * either a rationale is shown or the request is made directly, with the type (1 to 3) as
     * request code so onRequestPermissionsResult can tell them apart; if it is granted, the sound
     * is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                boolean retry = false;

                                switch (button)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        retry = true;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;

                                    default:
                                        break;
                                }

                                if (retry)
                                {
                                    // pendingRequestCode still equals type here, so the result
                                    // arrives under the same code 1 to 3.
                                    ActivityCompat.requestPermissions(Podcast33400.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                }
                                else
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale required, ask the user.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Types 1 to 3 map to the RingtoneManager ringtone, notification and alarm types; any
            // other value sets nothing, yet still clears the pending state.
            switch (type)
            {
                case 1:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons, so it must tell them apart by the button value;
        // the cancel listener covers back presses and touches outside the dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type; an empty grantResults, which Android delivers when
        // the request is interrupted, counts as denied.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared for every result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult checks the result and continues the flow.
     */
    private void requestSettingsRW(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int button)
                {
                    boolean retry = false;

                    switch (button)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            retry = true;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;

                        default:
                            break;
                    }

                    if (retry)
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev603083.app834863"));
                        Podcast33400.this.startActivityForResult(intent, 50);
                    }
                    else
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean hasSettingsRW()
    {
        boolean hasPermission = false;

        // Before Android M, write-settings access was granted with the manifest, so it is treated
        // as held; from M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }
        else
        {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Can be called from a fetch task's completion callback; fields are cleared immediately, while
     * the dialog swap is posted to the main thread so dialog methods run there.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo si)
    {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setShoutcastInfo(item, si);

                    // A newly fetched result always opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    private void setShoutcastInfo(AudioItem item, ShoutcastInfo si)
    {
        // The empty info is recognised by reference, so only the exact object returned by empty()
        // takes the plain branch. With info present, the description is appended to the title
        // after two line separators, e.g. "Radio" with "Jazz" becomes "Radio\n\nJazz" where the
        // separator is "\n".
        if ((si != null) && (si != ShoutcastInfo.empty()))
        {
            String NL = System.getProperty("line.separator");

            if (si.getDescription().length() > 0)
            {
                trackInfoTitle = item.title + NL + NL + si.getDescription();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines of stream status: online or offline, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackInfoShoutcast =
                    ""
                            + getString((si.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + NL
                            + getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners)
                            + NL
                            + getString(R.string.metadata_peak_listeners, si.peakListeners)
                            + NL
                            + getString(R.string.metadata_max_listeners, si.maxListeners)
                            + NL
                            + getString(R.string.metadata_bitrate, si.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Stream items never show artist, album or year, so those sections are hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewUri(String uri)
    {
        // This returns true when the URI is non-null and differs from lastBadUri. A null
        // lastBadUri accepts every non-null URI.
        return ((uri != null) && !uri.equals(lastBadUri));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and then reused; removeDialog discards the
        // progress dialog after each fetch so the next one is built fresh, while the info dialog
        // is refilled in onPrepareDialog each time it is shown.
        Dialog dialog;

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        // Clearing the flag on OK or cancel keeps the dialog from being saved as
                        // showing and reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the fetch only if one is running;
                        // otherwise the dialog just closes.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog call, so each showing of the progress dialog starts a new fetch
        // based on trackInfoItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live items get stream status through StreamMetadataTask, unless the URI
                    // equals lastBadUri; other items get file tags from an asset or remote task.
                    if (item.type.isLive())
                    {
                        // A live URI equal to lastBadUri skips the network and shows the item
                        // with empty stream info.
                        if (isNewUri(item.uri))
                        {
                            trackInfoItem = item;

                            StreamMetadataTask.MetadataResult streamCompletion = new StreamMetadataTask.MetadataResult()
                            {
                                @Override
                                public void onCompletion(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamMetadataTask asyncTask = new StreamMetadataTask(streamCompletion);
                            metadataTask = asyncTask;
                            // The task is recorded in metadataTask before it executes, so a cancel
                            // issued right away still reaches it.
                            asyncTask.execute(new String[] {item.uri});
                            return;
                        }

                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    trackInfoItem = item;

                    MetadataTask.MetadataResult completion = new MetadataTask.MetadataResult()
                    {
                        @Override
                        public void onCompletion(final AudioItem result)
                        {
                            metadataTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // A null result falls back to the original item, so the
                                        // dialog still shows its title and tags.
                                        AudioItem info = (result != null) ? result : item;

                                        trackInfoTitle = info.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        // The description always comes from the original item,
                                        // whatever the task returned.
                                        trackInfoDescription = item.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetMetadataTask asyncTask = new AssetMetadataTask(completion);
                        metadataTask = asyncTask;

                        try
                        {
                            String uri = item.uri;

                            // Asset path is relative to the playlist folder if present
                            String root = playlist.folder;
                            // A non-empty playlist folder is prefixed. Example: folder
                            // "Podcast33400" and URI "ep1.mp3" open "Podcast33400/ep1.mp3"; a null
                            // or empty folder opens "ep1.mp3".
                            String path = ((root != null) && !"".equals(root)) ? root + "/" + uri : uri;

                            // openFd throws an IOException, such as FileNotFoundException, when
                            // the asset is missing or stored compressed, which leads to the catch
                            // below.
                            asyncTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // On failure the dialog still opens, with the item's title
                                        // and description only.
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteMetadataTask asyncTask = new RemoteMetadataTask(completion);
                    metadataTask = asyncTask;
                    asyncTask.execute(new String[] {item.uri});
                    return;
                }

                // With no fetch item, as after a restore where none was saved, the progress dialog
                // is removed at once.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            case DIALOG_SHOW_TRACK_INFO:
                // Views are filled only while the flag is set and the view was inflated, so a
                // prepare call after the dialog was dismissed changes nothing.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description)
                    // hides its heading, divider and text together when its value is null or
                    // empty.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout has measured the
                                // text; scrolling earlier would be limited to the old content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            default:
                // Not handled
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code used by requestSettingsRW. With permission now held, the flow
            // continues to the storage permission for the stored type and track; without it the
            // pending request is dropped.
            case 50:
                if (hasSettingsRW())
                {
                    // Both pending values must still be set; a cleared request is not resumed.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable()
    {
        boolean hasPhone = false;

        // A missing TelephonyManager counts as having a phone, so only PHONE_TYPE_NONE blocks
        // ringtones.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Needs mounted writable storage, a valid track and a non-live item; ringtones also need a
     * phone. The work is handed to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAudioAs(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev603083.app834863.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev603083.app834863.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev603083.app834863.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this file are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        String label;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return label;
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in the listening_to string. Example:
     * title "Ep 1", artist "Band", no album and year "2020" give "Ep 1 (Band, <formatted date>) "
     * followed by the URI. An item without a title yields its URI alone, and a null item yields
     * listening_to around empty text.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            if (hasArtist || hasAlbum || hasYear)
            {
                title += " (";

                if (hasArtist)
                {
                    title += artist;

                    if (hasAlbum)
                    {
                        title += ", " + album;
                    }

                    if (hasYear)
                    {
                        // The year goes through DateParser and is formatted with abbreviated names
                        // and the year shown.
                        title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
                    }
                }
                else if (hasAlbum)
                {
                    title += album;

                    if (hasYear)
                    {
                        title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
                    }
                }
                else if (hasYear)
                {
                    title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
                }

                title += ")";
            }

            if (title.length() > 0)
            {
                text = title + " ";
            }

            text += item.uri;
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
        {
            text += item.uri;
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands the service this screen's playlist and starts at its current index, or at
            // 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev603083.app834863.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev603083.app834863.extra.PLAYER_TYPE", 2);
                    startService(intent);

                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, previous and next are sent to it;
                // otherwise only the local playlist cursor moves and the list is redrawn.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Moving the cursor with AdvanceReason.MANUAL lets the playlist apply its
                        // own rules for a manual skip.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;

                    String text = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;

                    String text = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                // The next mode is chosen from the list's current mode, cycling OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF. The new mode is saved and announced with a toast.
                switch ((playlist != null) ? playlist.repeatMode : getRepeatDefault())
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;

                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;

                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;

                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int backgroundColor)
    {
        // A title color of -1 is skipped, keeping the previous swatch color.
        if (titleColor != -1)
        {
            toolbarSwatchColor = titleColor;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only records the
     * request. Example: onCreate calls this before the menu is built, the flag becomes true, and
     * onCreateOptionsMenu starts the spinner when it finds the refresh item.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // The flag is cleared even without a menu item, so a request made before the menu existed
        // is dropped too.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Sends LOAD with FILENAME and the max age; the manager replies with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.action.LOAD", null, this,
                Podcast33400_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.action.SAVE", null, this,
                Podcast33400_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.FILENAME", FILENAME);

        // The manager receives the playlist through its static holder before the SAVE intent is
        // sent.
        Podcast33400_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    private void setStatusText(String text)
    {
        statusText = text;
        // The view is looked up lazily, and again after onStop or playTrack clear the cached
        // reference.
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * A null or empty path counts as missing, as does a file that does not exist.
     */
    private boolean cachedFileExists(String path)
    {
        // Needs no service, so a sync still running after onStop clears the field sees the file.
        return (path != null) && (path.length() > 0) && new File(path).exists();
    }

    /**
     * Delegates to TimeFormatter; the same formatting serves the progress loop and the position
     * broadcast.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Called from both service connections and after a cache file loads; each call creates and
     * executes a new task, and the field keeps only the latest one.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track and player state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist current = playlist;
                // This compares the playlist field, not newPlaylist, with the service's list field
                // by field; the receivers assign the field just before calling, so in practice the
                // incoming list is compared.
                boolean serviceListEquals = true;

                if (current != serviceList)
                {
                    if (current instanceof Playlist)
                    {
                        Playlist other = current;
                        if (!ObjectEquality.areEqual(serviceList.shuffleSetting, other.shuffleSetting) ||
                            !ObjectEquality.areEqual(serviceList.playlistId, other.playlistId) ||
                            !ObjectEquality.areEqual(serviceList.trigger, other.trigger) ||
                            !ObjectEquality.areEqual(serviceList.folder, other.folder) ||
                            !ObjectEquality.areEqual(serviceList.shuffleMode, other.shuffleMode) ||
                            !ObjectEquality.areEqual(serviceList.buildState, other.buildState) ||
                            !ObjectEquality.areEqual(serviceList.repeatMode, other.repeatMode) ||
                            !ObjectEquality.areEqual(serviceList.extra, other.extra) ||
                            !ObjectEquality.areEqual(serviceList.items, other.items) ||
                            !ObjectEquality.areEqual(serviceList.path, other.path))
                        {
                            serviceListEquals = false;
                        }
                    }
                    else
                    {
                        serviceListEquals = false;
                    }
                }

                if (!serviceListEquals)
                {
                    // A list that differs from the service's and is not the same playlist is not
                    // handed over at all.
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept when its entry still matches the playing item.
                    // Example: index 3 holding the current item stays 3; otherwise the playing
                    // item is searched in the new list, first with equals and then by URI.
                    int serviceListPosition = serviceList.getCurrentIndex();
                    if ((serviceListPosition == -1) ||
                        !AudioItem.isSameItem(serviceList.getItem(serviceListPosition), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceListPosition = -1;
                            if ((newPlaylist.items != null) && (currentItem != null))
                            {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        serviceListPosition = i;
                                        break;
                                    }
                                }
                            }

                            if (serviceListPosition == -1)
                            {
                                serviceListPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            serviceListPosition = -1;
                        }
                    }

                    // An invalid position, such as -1 when the item was not found, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(serviceListPosition))
                    {
                        newPlaylist.setCurrentIndex(serviceListPosition);
                    }
                }

                // The new list always takes the service's state, so the context menu sees the real
                // playing state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Matches both ringtone results from SetRingtoneService; neither branch does anything yet.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app834863.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev603083.app834863.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Turns the playlist manager's replies into changes of the playlist field. A loaded or
     * expanded list replaces the current one with default repeat and shuffle, is synced to the
     * service and shown; a missing list triggers an expansion, and an error status stops the
     * spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service with the list
                // shown until now; an empty service counts as current.
                boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Podcast33400_PlaylistManager.getPlaylist();

                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is saved back straight away, which stores the defaults
                    // applied above.
                    savePlaylist();

                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Podcast33400_PlaylistManager.getPlaylist();

                if (expandedList != null)
                {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the spinner even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev603083.app834863.Podcast33400.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("com.mivorio.dev603083.app834863.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    // valueOf throws IllegalArgumentException if the extra is not the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every playback broadcast is ignored unless the service is playing this screen's
            // playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev603083.app834863.broadcast.STATE_CHANGED".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev603083.app834863.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra defaults to 0.
                    int pos = intent.getIntExtra("com.mivorio.dev603083.app834863.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
            }
            else if ("com.mivorio.dev603083.app834863.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev603083.app834863.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev603083.app834863.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // The service's error text is shown in the track title line and remembered for
                    // recreation.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A status change only redraws the rows; the adapter reads the new states from the
            // cache source.
            if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev603083.app834863.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");

                // The deletion toast appears only when the deleted URI belongs to this playlist.
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null) && (playlist.indexOfUri(fromUri) != -1))
                {
                    Toast.makeText(Podcast33400.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
                if (filename != null)
                {
                    // Only this screen's two cache files trigger a new sync and a redraw; loads of
                    // other files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast33400_cache.dat"))
                    {
                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.ERROR_MESSAGE");

                // A non-empty error message from the cache service is shown as a long toast.
                if ((errorMessage != null) && (errorMessage.length() > 0))
                {
                    Toast.makeText(Podcast33400.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles the cache records with files on storage and with the player, on a background
     * thread. Kept items whose file is gone lose their keep flag; downloaded items become kept if
     * the file exists and NONE if not. With a connected audio service, queued items start
     * downloading when online, stale playing or streaming states become STOPPED, and the current
     * item gets PLAYING, STREAMING or PAUSED. The result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Read once: onStop clears the field on the main thread while this loop may still run.
            final AudioCacheService audioCacheService = Podcast33400.this.audioCacheService;

            if ((playlist != null) && (audioCacheService != null))
            {
                String state = Environment.getExternalStorageState();
                // A read-only mount counts as ready, because the sync only checks that files
                // exist.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued downloads are resumed only when ConnectivityUtils reports the device
                // online.
                boolean isConnected = ConnectivityUtils.isOnline();

                if (audioService != null)
                {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is compared, and the
                    // isCurrent checks below keep those items out of the playing-state updates.
                    AudioItem current = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.getSize();
                    // The cancel flag is checked before each item, so onStop's cancel ends the
                    // loop at the next item.
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isItemCurrent = item.isSameAs(current);

                            if (audioCacheService.isTracked(fromUri))
                            {
                                CacheItem ci = audioCacheService.getItem(fromUri);

                                if (ci.keepOffline)
                                {
                                    boolean fileExists = storageReady && cachedFileExists(ci.filePath);
                                    if (!fileExists)
                                    {
                                        audioCacheService.setKeep(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // Example: a DOWNLOADED item that is not kept becomes kept
                                    // when its file exists, or drops to NONE when the file is
                                    // missing.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = storageReady && cachedFileExists(ci.filePath);
                                        if (fileExists)
                                        {
                                            audioCacheService.setKeep(fromUri, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState ciState = ci.state;

                                // Only QUEUED items start downloading here, and never live streams
                                // or items that cannot be downloaded.
                                if (isConnected && (ciState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if ((ciState == CacheItem.CacheState.PLAYING) || (ciState == CacheItem.CacheState.STREAMING))
                                {
                                    // A playing or streaming record that is not the service's
                                    // current item of this playlist is reset to STOPPED.
                                    if (!isCurrent || !isItemCurrent)
                                    {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isCurrent && isItemCurrent)
                            {
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the keep-flag and file checks run; playing
                    // states are left as they are.
                    int size = playlist.getSize();
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.uri;
                            if (audioCacheService.isTracked(fromUri))
                            {
                                CacheItem ci = audioCacheService.getItem(fromUri);

                                if (ci.keepOffline)
                                {
                                    boolean fileExists = storageReady && cachedFileExists(ci.filePath);

                                    if (!fileExists)
                                    {
                                        audioCacheService.setKeep(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = storageReady && cachedFileExists(ci.filePath);

                                        if (fileExists)
                                        {
                                            audioCacheService.setKeep(fromUri, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The background result is a Boolean; the list is redrawn only when something changed
            // and the task was not cancelled.
            Boolean changed = (Boolean)result;

            if (!isCancelled())
            {
                if (changed && (recyclerView != null))
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
