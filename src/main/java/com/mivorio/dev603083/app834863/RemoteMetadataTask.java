/*
 * Reads the tags of the audio at a URL with MediaMetadataRetriever and turns them into an
 * AudioItem through readTags. It then passes that item, or null if the read fails, to the
 * completion callback.
 */
package com.mivorio.dev603083.app834863;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
public class RemoteMetadataTask
        extends MetadataTask<String, AudioItem> {
    private final MetadataResult completion;

    public RemoteMetadataTask(MetadataResult completion)
    {
        this.completion = completion;
    }

    protected AudioItem doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // An unreachable or unreadable URL gives no result.
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Runs on every path, including after a failure.
            release(retriever);
        }
    }

    protected void onPostExecute(AudioItem result)
    {
        // completion must accept null, the result of a failed read.
        this.completion.onCompletion(result);
    }
}
