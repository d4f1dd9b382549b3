package com.mivorio.dev603083.app834863;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's information on a worker thread for the track-info dialog.
 * A cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result>
        extends AsyncTask<Params, Void, Result> {
    public interface MetadataResult
    {
        /** The tags read, or null when none could be read. */
        void onCompletion(AudioItem result);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. Returns null
     * when the source has none of these tags.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if ((title == null) && (artist == null) && (album == null) && (year == null)) {
            return null;
        }
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.title = title;
        AudioItem result = builder.build();
        result.artist = artist;
        result.album = album;
        result.year = year;
        return result;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
