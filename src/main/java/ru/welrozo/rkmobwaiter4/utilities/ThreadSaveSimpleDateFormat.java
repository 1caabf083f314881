/*
 * Parses and formats dates through static methods that are all synchronized on the class, so only
 * one call at a time touches the shared formatter field. Each call builds a fresh SimpleDateFormat
 * from the given pattern, and from the locale when one is passed. Any exception, such as a bad
 * pattern, unparsable text or a null date, is printed and turns into a null result.
 */
package ru.welrozo.rkmobwaiter4.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// потокобезопасная реализация класса SimpleDateFormat
public class ThreadSaveSimpleDateFormat
{
    /**
     * Holds only the latest formatter; every method overwrites it before use, so nothing carries
     * over from one call to the next.
     */
    private static volatile SimpleDateFormat _simpleDateFormat;

    synchronized public static Date parseDate(String toParse, String sFormat)
    {
        try
        {
            _simpleDateFormat = new SimpleDateFormat(sFormat);
            return _simpleDateFormat.parse(toParse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    synchronized public static Date parseDate(String toParse, String sFormat, Locale l)
    {
        try
        {
            _simpleDateFormat = new SimpleDateFormat(sFormat, l);
            return _simpleDateFormat.parse(toParse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    synchronized public static String formatDate(Date toParse, String sFormat)
    {
        try
        {
            _simpleDateFormat = new SimpleDateFormat(sFormat);
            return _simpleDateFormat.format(toParse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    synchronized public static String formatDate(Date toParse, String sFormat, Locale l)
    {
        try
        {
            _simpleDateFormat = new SimpleDateFormat(sFormat, l);
            return _simpleDateFormat.format(toParse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
