package com.mivorio.dev603083.app834863;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the stream server's status page ("/7.html" on the stream's host and port) and reports
 * it as ShoutcastInfo, or ShoutcastInfo.empty() when it cannot be read.
 */
public class StreamMetadataTask
        extends MetadataTask<String, ShoutcastInfo> {
    public interface MetadataResult
    {
        void onCompletion(ShoutcastInfo info);
    }

    private final MetadataResult completion;

    public StreamMetadataTask(MetadataResult completion)
    {
        this.completion = completion;
    }

    protected ShoutcastInfo doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        try
        {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            // The server sends the audio stream instead of the page unless the agent is a browser.
            connection = HttpDownloads.openConnection(statusUrl.toString(), null, "Mozilla/5.0", 15000, 15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The page is one short line; the cap stops a server that streams audio anyway.
            while ((out.size() < 16384) && ((count = in.read(buffer)) != -1)) {
                out.write(buffer, 0, count);
            }
            in.close();
            return ShoutcastInfo.parse(out.toString("UTF-8"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
        finally
        {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected void onPostExecute(ShoutcastInfo result)
    {
        this.completion.onCompletion(result);
    }
}
