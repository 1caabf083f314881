/*
 * Small string and number helpers for dates, warnings and money-like values. Dates move between a
 * dash-separated form and a dot-separated display form by reversing their parts, and the day after
 * a dot-form date is found with Calendar.
 */
package ru.sollazo.commons

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Reverses the dash-separated parts and joins them with dots, so "a-b-c" becomes "c.b.a"; the part
 * count is not checked.
 */
fun String.dateToView(): String {
    return this.split("-").reversed().let {
        it.foldIndexed("") { index, acc, s ->
            (if (index != 0) "$acc." else acc) + s
        }
    }
}

/**
 * Does the opposite of dateToView, so "c.b.a" becomes "'a-b-c'", wrapped in single quotes.
 */
fun String.fromView(): String {
    return this.split(".").reversed().let {
        "'" + it.foldIndexed("") { index, acc, s ->
            (if (index != 0) "$acc-" else acc) + s
        } + "'"
    }
}

/**
 * Joins the messages with newlines and adds none after the last one. A null message shows as
 * "null", and an empty list gives "".
 */
fun ArrayList<Throwable>.getWarningList(): String {
    return this.foldIndexed("") { i, acc, t ->
        acc + t.message + if (i != this.size - 1) "\n" else ""
    }
}

fun Double.roundUpTo2Characters(): Double {
    // BigDecimal.valueOf uses the decimal text of the double, so 2.675 rounds to 2.68.
    return BigDecimal.valueOf(this).setScale(2, RoundingMode.HALF_UP).toDouble()
}

/**
 * Expects "dd.MM.yyyy". Adding to DAY_OF_YEAR carries into the month and year, so the last day of
 * December gives 01.01 of the next year.
 */
fun String.toNextDay(): String {
    return this.split(".").let {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, it[2].toInt())
        calendar.set(Calendar.MONTH, it[1].toInt() - 1)
        calendar.set(Calendar.DAY_OF_MONTH, it[0].toInt())
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        val newDate = calendar.time
        val dateFormatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        dateFormatter.format(newDate)
    }
}
