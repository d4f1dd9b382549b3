/*
 * Reads an asset's tags on a worker thread. doInBackground points a MediaMetadataRetriever at the
 * asset's byte range, and the inherited readTags builds the AudioItem. onPostExecute then hands
 * that item, or null when reading failed, to the MetadataResult given at construction.
 */
package com.mivorio.dev603083.app834863;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file through its AssetFileDescriptor, which the task closes.
 */
public class AssetMetadataTask
        extends MetadataTask<AssetFileDescriptor, AudioItem> {
    private final MetadataResult completion;

    public AssetMetadataTask(MetadataResult completion)
    {
        this.completion = completion;
    }

    protected AudioItem doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length are required because an asset's descriptor can cover the whole
            // package file rather than just this asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // An unreadable file gives no result.
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Runs on both success and failure, so the retriever and the descriptor are freed
            // either way. A failing close is only logged and leaves the result unchanged.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    protected void onPostExecute(AudioItem result)
    {
        this.completion.onCompletion(result);
    }
}
