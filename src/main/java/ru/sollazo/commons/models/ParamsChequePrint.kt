/*
 * Carries the data of a printed cheque as a Serializable value. The secondary constructor takes
 * the processing time as text and converts it with parseProcessedAt before calling the primary
 * constructor. Callers can therefore pass either a Date or a string.
 */
package ru.sollazo.commons.models

import com.google.gson.internal.bind.util.ISO8601Utils
import java.io.Serializable
import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class ParamsChequePrint(
    val dayNumber: String,
    val fd: String,
    val fp: String?,
    @Deprecated("Use payments property")
    var acquiringData: AcquiringData? = null,
    var processedAt: Date?,
    var checkId: String? = null,
    var payments: List<Payment>? = null
) : Serializable {

    @Throws(ParseException::class)
    constructor(
        dayNumber: String,
        fd: String,
        fp: String?,
        acquiringData: AcquiringData? = null,
        processedAtString: String? = null,
        checkId: String? = null,
        payments: List<Payment>? = null,
    ) : this(dayNumber, fd, fp, acquiringData, parseProcessedAt(processedAtString), checkId, payments)

    companion object {
        private const val serialVersionUID = 7613064513519353782L

        // Tries the "dd.MM.yyyy HH:mm:ss" format first, then falls back to ISO 8601
        @Throws(ParseException::class)
        private fun parseProcessedAt(processedAtString: String?): Date? {
            // Null or empty text gives a null date instead of a parse error.
            return if (processedAtString.isNullOrEmpty()) null
            else try {
                val formatter = SimpleDateFormat("dd.MM.yyyy' 'HH:mm:ss", Locale.forLanguageTag("RU"))
                formatter.parse(processedAtString)
            } catch (ex: Throwable) {
                // Any failure of the first format leads here, not only a ParseException. If ISO
                // 8601 parsing also fails, its ParseException escapes the constructor.
                ISO8601Utils.parse(processedAtString, ParsePosition(0))
            }
        }
    }
}
