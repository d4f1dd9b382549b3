package com.mivorio.dev603083.app834863;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The track-information tasks and SetRingtoneService, driven as Podcast33400 drives them: the
 * tasks with execute(...) and a MetadataResult, the service with the intent setAudioAs sends.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String PREFIX = "com.mivorio.dev603083.app834863.SetRingtoneService.";
    private static final byte[] SOUND = "ID3 not really a sound".getBytes(StandardCharsets.UTF_8);

    private final List<HttpServer> servers = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private AppSystem system;

    /** Listens as Podcast33400 does for the service's answers. */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** Serves body with status at path on 127.0.0.1 and returns the server's base URL. */
    private String serve(String path, int status, byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            if (body == null) {
                throw new RuntimeException("server fails");
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits (bounded) for the one result the task reports on the main thread. */
    private Object awaitResult() throws InterruptedException {
        for (int i = 0; (i < 1000) && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("one result", 1, results.size());
        return results.remove(0);
    }

    private ShoutcastInfo streamInfo(String streamUrl) throws InterruptedException {
        new StreamMetadataTask(info -> results.add(info)).execute(streamUrl);
        return (ShoutcastInfo) awaitResult();
    }

    private static AudioItem item(AudioItem.AudioType type, String uri) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.type = type;
        builder.uri = uri;
        builder.title = "Chime";
        return builder.build();
    }

    @Test
    public void streamTaskReadsTheServersStatusLine() throws Exception {
        String base = serve("/7.html", 200, ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,10,100,2,128,Artist - Song, Part 2</body></html>").getBytes(StandardCharsets.UTF_8));

        ShoutcastInfo info = streamInfo(base + "/stream");

        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getDescription());
    }

    @Test
    public void streamTaskReportsEmptyWhenTheServerFailsOrAnswersGarbage() throws Exception {
        assertSame(ShoutcastInfo.empty(), streamInfo(serve("/7.html", 500, "<body>3,1,10,100,2,128,x</body>".getBytes()) + "/"));
        assertSame(ShoutcastInfo.empty(), streamInfo(serve("/7.html", 200, "<body>no statistics here</body>".getBytes()) + "/"));
        assertSame(ShoutcastInfo.empty(), streamInfo(serve("/7.html", 200, "\u0000\u00ff garbage".getBytes()) + "/"));
        assertSame(ShoutcastInfo.empty(), streamInfo(serve("/7.html", 200, null) + "/"));
    }

    @Test
    public void remoteTaskReportsTheTagsOrNull() throws Exception {
        String tagged = "http://127.0.0.1:1/tagged.mp3";
        DataSource source = DataSource.toDataSource(tagged);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        String broken = "http://127.0.0.1:1/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));

        new RemoteMetadataTask(result -> results.add(result)).execute(tagged);
        AudioItem tags = (AudioItem) awaitResult();
        assertEquals("Song", tags.title);
        assertEquals("Artist", tags.artist);
        assertEquals("Album", tags.album);
        assertEquals("2019", tags.year);

        new RemoteMetadataTask(result -> results.add(result)).execute("http://127.0.0.1:1/untagged.mp3");
        assertNull(awaitResult());
        new RemoteMetadataTask(result -> results.add(result)).execute(broken);
        assertNull(awaitResult());
    }

    @Test
    public void assetTaskReportsTheTagsOrNull() throws Exception {
        // What getAssets().openFd(folder + "/" + uri) gives for an (uncompressed) sound asset.
        AssetFileDescriptor tagged = new AssetFileDescriptor(ParcelFileDescriptor.open(sound("tagged.mp3"), ParcelFileDescriptor.MODE_READ_ONLY), 0, SOUND.length);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged.getFileDescriptor(), 0, SOUND.length),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        new AssetMetadataTask(result -> results.add(result)).execute(tagged);
        AudioItem tags = (AudioItem) awaitResult();
        assertEquals("Artist", tags.artist);
        assertNull(tags.title);

        new AssetMetadataTask(result -> results.add(result)).execute(new AssetFileDescriptor(
                ParcelFileDescriptor.open(sound("untagged.mp3"), ParcelFileDescriptor.MODE_READ_ONLY), 0, SOUND.length));
        assertNull(awaitResult());
    }

    private File sound(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(SOUND);
        }
        return file;
    }

    /** The system's media store as a targetSdk 28 app sees it: audio rows with their file path. */
    public static class LegacyMediaStore extends ContentProvider {
        final Map<Long, ContentValues> rows = new TreeMap<>();
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.put(nextId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, nextId++);
        }

        /** Only the app's form: DATA=? */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
            int count = rows.size();
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return count - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Sends the intent setAudioAs sends and runs the service; returns the broadcast answer. */
    private Intent setAudioAs(AudioItem item, String folder, int type) {
        if (system == null) {
            system = new AppSystem();
        }
        Intent intent = new Intent(system.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        system.app.startService(intent);
        system.run();
        assertEquals("one answer", 1, broadcasts.size());
        Intent answer = broadcasts.remove(0);
        assertEquals("the request's item comes back", item, answer.getParcelableExtra(PREFIX + "AUDIO_ITEM"));
        return answer;
    }

    @Test
    public void serviceSetsTheItemAsTheDefaultSoundOfItsType() throws Exception {
        LegacyMediaStore store = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
        AudioItem local = item(AudioItem.AudioType.LOCAL_FILE, sound("chime.mp3").getPath());
        String remote = serve("/sounds/bell.mp3", 200, SOUND) + "/sounds/bell.mp3";

        assertEquals(PREFIX + "RINGTONE_SET", setAudioAs(local, null, RingtoneManager.TYPE_RINGTONE).getAction());
        // Setting it again leaves one record of the copy.
        assertEquals(PREFIX + "RINGTONE_SET", setAudioAs(local, null, RingtoneManager.TYPE_RINGTONE).getAction());
        assertEquals(PREFIX + "RINGTONE_SET", setAudioAs(item(AudioItem.AudioType.REMOTE_FILE, remote), "", RingtoneManager.TYPE_ALARM).getAction());
        // An asset is found relative to the playlist folder (the app's only assets are pages).
        assertEquals(PREFIX + "RINGTONE_SET", setAudioAs(item(AudioItem.AudioType.ASSET, "index.html"), "Website620822", RingtoneManager.TYPE_NOTIFICATION).getAction());

        assertEquals(3, store.rows.size());
        checkSound(store, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "chime.mp3", SOUND, "audio/mpeg");
        checkSound(store, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "bell.mp3", SOUND, "audio/mpeg");
        byte[] page;
        try (InputStream in = app.getAssets().open("Website620822/index.html")) {
            page = in.readAllBytes();
        }
        checkSound(store, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "index.html", page, "text/html");
    }

    /** The copy is in the type's public folder, registered as that type and made its default. */
    private void checkSound(LegacyMediaStore store, int type, String directory, String name, byte[] content, String mimeType) throws Exception {
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        ContentValues values = store.rows.get(ContentUris.parseId(sound));
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Chime", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(mimeType, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void serviceAnswersErrorForAnUnreadableItemAndKeepsTheCurrentSound() throws Exception {
        LegacyMediaStore store = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        String missing = serve("/sounds/bell.mp3", 404, new byte[0]) + "/sounds/bell.mp3";
        // The current notification sound has the name that the missing one would be copied to.
        assertEquals(PREFIX + "RINGTONE_SET", setAudioAs(item(AudioItem.AudioType.LOCAL_FILE, sound("bell.mp3").getPath()), null, RingtoneManager.TYPE_NOTIFICATION).getAction());

        assertEquals(PREFIX + "ERROR", setAudioAs(item(AudioItem.AudioType.REMOTE_FILE, missing), null, RingtoneManager.TYPE_NOTIFICATION).getAction());
        assertEquals(PREFIX + "ERROR", setAudioAs(item(AudioItem.AudioType.LOCAL_FILE, new File(app.getFilesDir(), "gone.mp3").getPath()), null, RingtoneManager.TYPE_RINGTONE).getAction());
        assertEquals(PREFIX + "ERROR", setAudioAs(item(AudioItem.AudioType.ASSET, "gone.mp3"), "Website620822", RingtoneManager.TYPE_ALARM).getAction());
        assertEquals(1, store.rows.size());
        checkSound(store, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "bell.mp3", SOUND, "audio/mpeg");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
