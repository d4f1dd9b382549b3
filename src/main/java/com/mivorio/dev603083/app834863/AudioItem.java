package com.mivorio.dev603083.app834863;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode or sound of a playlist: where it is (uri and type) and what it is called.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where an item's uri points. The constant names are the values of
     * R.array.Podcast33400_track_types.
     */
    public enum AudioType
    {
        /** A file in the app's assets, relative to the playlist folder. */
        ASSET,
        /** A file on the device. */
        LOCAL_FILE,
        /** A file in the download cache. */
        CACHED_FILE,
        /** A remote file (an episode) that can be streamed or downloaded. */
        REMOTE_FILE,
        /** A remote live stream, which has no end and cannot be downloaded. */
        LIVE_STREAM;

        public boolean isLive()
        {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public int durationSeconds;
    public AudioType type;

    private static final AudioItem EMPTY = new AudioItem();

    AudioItem()
    {
    }

    /** The shared item that stands for "no item"; it is the same as no other item. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isDownloadable()
    {
        return type == AudioType.REMOTE_FILE;
    }

    public boolean isLocal()
    {
        return (type == AudioType.ASSET) || (type == AudioType.LOCAL_FILE);
    }

    public boolean isRemote()
    {
        return (type == AudioType.REMOTE_FILE) || (type == AudioType.LIVE_STREAM);
    }

    public boolean isStream()
    {
        return type == AudioType.LIVE_STREAM;
    }

    public boolean isCachedFile()
    {
        return type == AudioType.CACHED_FILE;
    }

    public boolean isAsset()
    {
        return type == AudioType.ASSET;
    }

    /** Two items are the same track when they have the same uri. */
    public boolean isSameAs(AudioItem other)
    {
        return (other != null) && ((other == this) || ((uri != null) && uri.equals(other.uri)));
    }

    public static boolean isSameItem(AudioItem a, AudioItem b)
    {
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeInt(durationSeconds);
        out.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.durationSeconds = in.readInt();
            String type = in.readString();
            item.type = (type != null) ? AudioType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    public static class AudioItemBuilder
    {
        public String uri;
        public String title;
        public String description;
        public AudioType type;

        public AudioItem build()
        {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
