package com.mivorio.dev603083.app834863;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sets an audio item as the default ringtone, notification or alarm sound, one request at a time
 * on an IntentService worker thread. The sound is copied from the assets, a local file or its URL
 * into the public Ringtones, Notifications or Alarms folder, registered with the media store with
 * the matching IS_RINGTONE, IS_NOTIFICATION or IS_ALARM flag, and made the default of that type.
 * The outcome is a RINGTONE_SET or ERROR local broadcast carrying the request's extras.
 */
public class SetRingtoneService
        extends IntentService {
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev603083.app834863.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev603083.app834863.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev603083.app834863.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        try
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

            // The source is opened first, so an unreadable one leaves the current sound as it is.
            InputStream source = openSource(item, folder);

            // A record left from an earlier copy is removed, so the sound is listed once.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});

            dir.mkdirs();
            copy(source, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                throw new IOException("Media store insert failed");
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            sendResult("com.mivorio.dev603083.app834863.SetRingtoneService.RINGTONE_SET", intent);
        }
        catch (IOException | RuntimeException e)
        {
            // Covers a missing item, an unreadable source, a full or missing folder and a refused
            // settings write.
            e.printStackTrace();
            sendResult("com.mivorio.dev603083.app834863.SetRingtoneService.ERROR", intent);
        }
    }

    /**
     * An asset is looked up relative to the playlist folder, as the list screen does; a remote
     * item is fetched from its URL; anything else is read as a file path or file: URI.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isRemote())
        {
            HttpURLConnection connection = HttpDownloads.openConnection(item.uri, null, null, 30000, 60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return connection.getInputStream();
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    private static void copy(InputStream in, File file) throws IOException
    {
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /** Copies the request's extras onto the answer, as FileDownloader does. */
    private void sendResult(String action, Intent intent)
    {
        Intent result = new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            result.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
