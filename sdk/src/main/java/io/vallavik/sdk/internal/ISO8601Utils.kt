package io.vallavik.sdk.internal

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats and parses the ISO 8601 timestamps of the payloads, in UTC with milliseconds, such as
 * "2024-05-01T12:34:56.789Z".
 */
object ISO8601Utils {

    // SimpleDateFormat is not thread safe, so each call gets its own.
    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun format(date: Date): String = dateFormat().format(date)

    /**
     * Returns null when the text is not such a timestamp.
     */
    fun parse(date: String): Date? = try {
        dateFormat().parse(date)
    } catch (e: ParseException) {
        null
    }
}
