package com.mivorio.dev603083.app834863;

/**
 * Stream-server statistics from a SHOUTcast v1 "7.html" status line:
 * currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String description = "";

    /** The shared instance that stands for "no information"; callers compare it by identity. */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * Parses a status page. For example "<body>3,1,10,100,2,128,Artist - Song</body>" gives 3
     * current, online, 10 peak, 100 max, 2 unique, 128 kbps and the song as the description.
     * Returns empty() when the page has no such line.
     */
    static ShoutcastInfo parse(String html)
    {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if ((start < 0) || (end < start)) {
            return EMPTY;
        }
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 6) {
            return EMPTY;
        }
        try
        {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            if (fields.length > 6) {
                info.description = fields[6].trim();
            }
            return info;
        }
        catch (NumberFormatException e)
        {
            return EMPTY;
        }
    }

    public String getDescription()
    {
        return this.description;
    }
}
