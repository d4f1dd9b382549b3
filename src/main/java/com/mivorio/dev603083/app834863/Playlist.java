package com.mivorio.dev603083.app834863;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, repeat and shuffle settings and the player
 * state. PlaylistBuilder makes one; PlaylistFile saves it to and loads it from a private JSON file.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistTrigger { MANUAL }

    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String playlistId;
    /** The simple class name part of playlistId, for example "Podcast33400_Episode". */
    public String activityClassPart;
    public String folder;
    public String path;
    public String title;
    public String imageUrl;
    public String description;
    public String author;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public ShuffleMode shuffleSetting;
    public PlaylistTrigger trigger;
    public PlaylistBuilder.BuildState buildState;
    public Object extra;
    public List<AudioItem> items;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** When the items were built; saved with the list and used for its age. */
    long timestamp;

    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder)
    {
        playlistId = builder.playlistId;
        activityClassPart = String.valueOf(playlistId).substring(String.valueOf(playlistId).lastIndexOf('.') + 1);
        folder = builder.folder;
        path = builder.path;
        title = builder.title;
        imageUrl = builder.imageUrl;
        description = builder.description;
        author = builder.author;
        repeatMode = builder.repeatMode;
        shuffleSetting = builder.shuffleSetting;
        shuffleMode = builder.shuffleSetting;
        trigger = builder.trigger;
        buildState = builder.buildState;
        items = (builder.items != null) ? builder.items : new ArrayList<AudioItem>();
        timestamp = builder.timestamp;
    }

    /** Makes the playlist that file has loaded. */
    public Playlist(PlaylistFile file, Context context)
    {
        this(file.loaded);
        currentIndex = file.loadedIndex;
    }

    public static boolean hasSavedPlaylist(Context context)
    {
        // The file is named after the screen, as "Podcast33400_playlist.json" for Podcast33400.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public static boolean isLoggingEnabled()
    {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    public int getSize()
    {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < getSize());
    }

    /** Returns null when the index is out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** Returns -1 when there is no current item. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrent(int index)
    {
        return (index != -1) && (index == currentIndex);
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0, size = getSize(); i < size; i++)
        {
            if ((uri != null) && uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** Two playlists are the same list when they have the same id and path. */
    public boolean isSameAs(Playlist other)
    {
        return (other != null) && ObjectEquality.areEqual(playlistId, other.playlistId) && ObjectEquality.areEqual(path, other.path);
    }

    /**
     * Moves to the next item. A manual move wraps from the last item to the first; after a
     * completed track the repeat mode decides: ONE_TRACK stays on the item, ALL_TRACKS wraps and
     * OFF stops at the end. Returns false when there is no item to move to or replay.
     */
    public boolean advance(AdvanceReason reason)
    {
        int size = getSize();
        if (size == 0)
        {
            return false;
        }

        if ((reason == AdvanceReason.TRACK_COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK))
        {
            return isValidIndex(currentIndex);
        }

        if (currentIndex + 1 < size)
        {
            currentIndex++;
            return true;
        }

        if ((reason == AdvanceReason.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS))
        {
            currentIndex = 0;
            return true;
        }

        return false;
    }

    /** Moves to the previous item, wrapping from the first item to the last. */
    public void previous()
    {
        int size = getSize();
        if (size > 0)
        {
            currentIndex = (currentIndex > 0) ? Math.min(currentIndex - 1, size - 1) : size - 1;
        }
    }

    public static class PlaylistBuilder
    {
        public enum BuildState { PREPARING, BUILDING, BUILT, CANCELLED }

        public String playlistId;
        public String folder;
        public String path;
        public String title;
        public String imageUrl;
        public String description;
        public String author;
        public List<AudioItem> items;
        public long timestamp;
        public PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
        public ShuffleMode shuffleSetting = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Volatile because cancel() is called from another thread than the one building. */
        public volatile BuildState buildState = BuildState.PREPARING;

        public PlaylistBuilder(Context context)
        {
            playlistId = context.getClass().getName();
        }

        public PlaylistBuilder(String playlistId, String path)
        {
            this.playlistId = playlistId;
            this.path = path;
        }

        /**
         * Makes the items from four parallel arrays: uris, titles, descriptions and AudioType
         * names. A cancel stops it between items; arrays of different lengths give no items.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (isCancelled())
            {
                return this;
            }
            buildState = BuildState.BUILDING;
            items = new ArrayList<AudioItem>();

            if ((files != null) && (titles != null) && (descriptions != null) && (types != null) &&
                (files.length == titles.length) && (files.length == descriptions.length) && (files.length == types.length))
            {
                for (int i = 0; i < files.length; i++)
                {
                    if (isCancelled())
                    {
                        return this;
                    }

                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = AudioItem.AudioType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }

            timestamp = System.currentTimeMillis();
            buildState = BuildState.BUILT;
            return this;
        }

        public Playlist build()
        {
            return new Playlist(this);
        }

        public void cancel()
        {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return buildState == BuildState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, or loads one from, an app-private JSON file:
     * {"timestamp": ms, "playlistId", "path", "folder", "title", "imageUrl", "description",
     * "author", "repeatMode", "shuffleSetting", "currentIndex", "items": [{"uri", "title",
     * "description", "artist", "album", "year", "durationSeconds", "type"}]}. Missing strings are
     * left out. The state may be read and set (to CANCELLED) from another thread.
     */
    public static class PlaylistFile
    {
        public enum FileState { NONE, READING, WRITING, DONE, CANCELLED, INVALID }

        public volatile FileState state = FileState.NONE;
        /** The time the loaded list was built, as saved in the file. */
        public volatile long loadedAt;

        private final Playlist playlist;
        private PlaylistBuilder loaded;
        private int loadedIndex = -1;

        public PlaylistFile()
        {
            this(null);
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is not a playlist. */
        public void load(Context context, String fileName) throws IOException
        {
            state = FileState.READING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            try
            {
                String line;
                while (((line = reader.readLine()) != null) && !isCancelled())
                {
                    text.append(line).append('\n');
                }
            }
            finally
            {
                reader.close();
            }

            if (isCancelled())
            {
                return;
            }

            try
            {
                JSONObject json = new JSONObject(text.toString());
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("playlistId", null), json.optString("path", null));
                builder.folder = json.optString("folder", null);
                builder.title = json.optString("title", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.description = json.optString("description", null);
                builder.author = json.optString("author", null);
                builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                builder.shuffleSetting = ShuffleMode.valueOf(json.optString("shuffleSetting", ShuffleMode.SEQUENTIAL.name()));
                builder.items = new ArrayList<AudioItem>();

                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = o.getString("uri");
                    item.title = o.optString("title", null);
                    item.description = o.optString("description", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.durationSeconds = o.optInt("durationSeconds", 0);
                    item.type = AudioItem.AudioType.valueOf(o.getString("type"));
                    builder.items.add(item);
                }

                builder.timestamp = json.optLong("timestamp", 0L);
                builder.buildState = PlaylistBuilder.BuildState.BUILT;
                loadedIndex = json.optInt("currentIndex", -1);
                loaded = builder;
                loadedAt = builder.timestamp;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = FileState.INVALID;
                throw new IOException(fileName + " is not a playlist", e);
            }

            if (!isCancelled())
            {
                state = FileState.DONE;
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            state = FileState.WRITING;
            String text;
            try
            {
                JSONObject json = new JSONObject();
                json.put("timestamp", playlist.timestamp);
                json.put("playlistId", playlist.playlistId);
                json.put("path", playlist.path);
                json.put("folder", playlist.folder);
                json.put("title", playlist.title);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("repeatMode", (playlist.repeatMode != null) ? playlist.repeatMode.name() : null);
                json.put("shuffleSetting", (playlist.shuffleSetting != null) ? playlist.shuffleSetting.name() : null);
                json.put("currentIndex", playlist.currentIndex);

                JSONArray items = new JSONArray();
                for (int i = 0, size = playlist.getSize(); i < size; i++)
                {
                    AudioItem item = playlist.items.get(i);
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("durationSeconds", item.durationSeconds);
                    o.put("type", (item.type != null) ? item.type.name() : null);
                    items.put(o);
                }
                json.put("items", items);
                text = json.toString();
            }
            catch (JSONException e)
            {
                state = FileState.INVALID;
                throw new IOException(e);
            }

            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try
            {
                out.write(text.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }

            if (!isCancelled())
            {
                state = FileState.DONE;
            }
        }
    }
}
