package com.mivorio.dev603083.app834863;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that feeds and tags carry: RFC 822 ("Tue, 10 Jun 2003 04:00:00 GMT"),
 * ISO 8601 ("2003-06-10T04:00:00Z", "2003-06-10") or a bare year ("2003").
 */
public final class DateParser
{
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss z",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy"
    };

    private DateParser()
    {
    }

    /** Returns null when the text is null or in none of the forms. */
    public static Date parse(String text)
    {
        if (text == null)
        {
            return null;
        }

        String value = text.trim().replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            if (pattern.endsWith("'Z'"))
            {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if ((date != null) && (position.getIndex() == value.length()))
            {
                return date;
            }
        }
        return null;
    }
}
