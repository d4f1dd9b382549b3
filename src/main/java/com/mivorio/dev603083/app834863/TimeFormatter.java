package com.mivorio.dev603083.app834863;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times ("m:ss", or "h:mm:ss" from an hour on) and download sizes.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** Formats a position or duration in milliseconds, for example 65000 as "1:05". */
    public static String format(int millis)
    {
        return formatDuration(millis / 1000);
    }

    /** Formats a duration in seconds, for example 3725 as "1:02:05". */
    public static String formatDuration(int seconds)
    {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;

        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a pattern with two arguments, the progress and the total as sizes ("1.2 MB"). */
    public static String formatProgress(Context context, long progress, long total, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, progress), Formatter.formatFileSize(context, total));
    }

    /** Fills a pattern with one argument, the byte count as a size ("1.2 MB"). */
    public static String formatBytes(Context context, long bytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** A byte count in KB, small enough for a ProgressBar's int range. */
    public static int toProgress(long bytes)
    {
        return (int)(bytes / 1024);
    }
}
