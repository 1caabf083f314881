/*
 * Converts between dot-separated display text, slip and TLV text, and ISO 8601 strings through
 * Gson's ISO8601Utils, using the default locale and time zone unless others are passed. Parsing
 * goes through SimpleDateFormat or ISO8601Utils.parse, and either one throws ParseException on
 * text it cannot read. Month names come from string resources, so callers that need them must
 * supply a Context.
 */
package ru.sollazo.commons

import android.content.Context
import com.google.gson.internal.bind.util.ISO8601Utils
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun currentDateText(): String {
    return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Calendar.getInstance().time)
}

/**
 * Builds "dd <month name> yyyy". The day and year are formatted in the default zone, and the month
 * is read from a Calendar set to the same instant.
 */
infix fun String.formatIsoDateToDdMonthYyyy(context: Context): String {

    val dd = SimpleDateFormat("dd", Locale.getDefault())
    val yyyy = SimpleDateFormat("yyyy", Locale.getDefault())
    val time = ISO8601Utils.parse(this, ParsePosition(0))

    val dayNumber = dd.format(time)
    val year = yyyy.format(time)
    val calendar = Calendar.getInstance()
    calendar.time = time
    return "$dayNumber ${calendar.getMonthName(context)} $year"
}

/**
 * Gives the hour and minute of the ISO instant, shown in the default time zone.
 */
fun String.formatIsoDateToHHmm(): String {
    val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
    val date = ISO8601Utils.parse(this, ParsePosition(0))
    return formatter.format(date)
}

fun String.formatTimeToIso(
    pattern: String = "dd.MM.yyyy HH:mm:ss",
    locale: Locale? = Locale.getDefault(),
    timeZone: TimeZone? = TimeZone.getDefault()
): String {
    // The passing false leaves out milliseconds, and the offset is written for timeZone, so a UTC
    // zone ends the result with "Z".
    return ISO8601Utils.format(SimpleDateFormat(pattern, locale).parse(this), false, timeZone)
}

fun String.formatTimeToIsoForSlip(
    locale: Locale? = Locale.getDefault(),
    timeZone: TimeZone? = TimeZone.getDefault()
): String {
    // Slip text has a two-digit year with no separators before 'T', for example yyMMdd then T then
    // HH:mm:ss.
    return ISO8601Utils.format(
        SimpleDateFormat("yyMMdd'T'HH:mm:ss", locale).parse(this),
        false,
        timeZone
    )
}

fun String.formatTlvTimeToIso(
    locale: Locale? = Locale.getDefault(),
    timeZone: TimeZone? = TimeZone.getDefault()
): String {
    // Does the same as formatTimeToIso with its default pattern.
    return ISO8601Utils.format(SimpleDateFormat("dd.MM.yyyy HH:mm:ss", locale).parse(this), false, timeZone)
}

/**
 * Returns the parsed Date itself rather than ISO text.
 */
fun String.formatTlvTimeToIsoDate(locale: Locale? = Locale.getDefault()): Date {
    return SimpleDateFormat("dd.MM.yyyy HH:mm:ss", locale).parse(this)
}

fun Date.formatTimeToIso(timeZone: TimeZone? = TimeZone.getDefault()): String {
    // Milliseconds are dropped, and the offset follows timeZone.
    return ISO8601Utils.format(this, false, timeZone)
}

fun formatTimeToIso(date: Date): String = date.formatTimeToIso()

fun currentDate(): String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Calendar.getInstance().time)

/**
 * Without a zone, ISO8601Utils formats in UTC, so the text ends in "Z" whatever the Calendar's own
 * zone is.
 */
fun Calendar.getCurrentDate(): String = ISO8601Utils.format(this.time)

fun String.getDateFromIsoFormat(): String {
    // This formatter uses the default locale and zone, and Z expects an offset such as +0300.
    val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(this)
    return SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(time)
}

fun String.getDateFromIsoStr(): Date {
    return ISO8601Utils.parse(this, ParsePosition(0))
}

fun String.getDayFromIsoDate(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = this.getDateFromIsoStr()
    // DAY_OF_YEAR runs from 1 to 366 and is counted in the default time zone.
    return calendar.get(Calendar.DAY_OF_YEAR)
}

fun Calendar.getMonthName(context: Context): String {
    // Each Calendar month constant maps to its own string resource.
    return when (get(Calendar.MONTH)) {
        Calendar.JANUARY -> context.getString(R.string.january)
        Calendar.FEBRUARY -> context.getString(R.string.february)
        Calendar.MARCH -> context.getString(R.string.march)
        Calendar.APRIL -> context.getString(R.string.april)
        Calendar.MAY -> context.getString(R.string.may)
        Calendar.JUNE -> context.getString(R.string.june)
        Calendar.JULY -> context.getString(R.string.july)
        Calendar.AUGUST -> context.getString(R.string.august)
        Calendar.SEPTEMBER -> context.getString(R.string.september)
        Calendar.OCTOBER -> context.getString(R.string.october)
        Calendar.NOVEMBER -> context.getString(R.string.november)
        Calendar.DECEMBER -> context.getString(R.string.december)
        else -> context.getString(R.string.september_is_burning)
    }
}
