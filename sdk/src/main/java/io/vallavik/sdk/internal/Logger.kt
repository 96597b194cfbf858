/*
 * Sends formatted messages to Android's Log under one tag, skipping any message above the
 * configured level; formatting happens only after that check passes.
 */
package io.vallavik.sdk.internal

import android.util.Log

internal class Logger(private val tag: String, private val logLevel: LogLevel) {
    companion object {
        private const val DEFAULT_TAG = "Vallavik"

        fun with(level: LogLevel): Logger {
            return Logger(DEFAULT_TAG, level)
        }
    }

    fun verbose(format: String, vararg args: Any) {
        if (shouldLog(LogLevel.VERBOSE)) {
            Log.v(tag, String.format(format, *args))
        }
    }

    fun info(format: String, vararg args: Any) {
        if (shouldLog(LogLevel.INFO)) {
            Log.i(tag, String.format(format, *args))
        }
    }

    fun debug(format: String, vararg args: Any) {
        if (shouldLog(LogLevel.DEBUG)) {
            Log.d(tag, String.format(format, *args))
        }
    }

    /**
     * Gated at INFO, so errors print at every level except NONE.
     */
    fun error(error: Throwable, format: String, vararg args: Any) {
        if (shouldLog(LogLevel.INFO)) {
            Log.e(tag, String.format(format, *args), error)
        }
    }

    /**
     * Ordinal check: a DEBUG logger (2) passes INFO (1) and DEBUG, not VERBOSE (3); NONE (0)
     * passes nothing.
     */
    private fun shouldLog(level: LogLevel): Boolean {
        return logLevel.ordinal >= level.ordinal
    }

    /**
     * Declaration order sets verbosity for shouldLog.
     */
    enum class LogLevel {
        NONE,
        INFO,
        DEBUG,
        VERBOSE;

        fun log(): Boolean {
            return this != NONE
        }
    }
}
