package io.vallavik.sdk.internal

/**
 * Describes why an api call failed.
 *
 * Successful responses carry [DEFAULT], whose message is empty, so a non-empty [message] means
 * there is an error to report.
 *
 * @property message Human readable description of the error; never null, empty only for DEFAULT
 * @property errorCode Category of the error
 * @property httpResponseCode HTTP status code when the error comes from an HTTP response, else null
 * @property throwable Exception that caused the error, if any
 */
class ApiError private constructor(
    val message: String,
    val errorCode: ErrorCode,
    val httpResponseCode: Int?,
    val throwable: Throwable?
) {
    enum class ErrorCode {
        /** No error; used by [DEFAULT]. */
        NONE,

        /** Error without a more specific category. */
        UNKNOWN,

        /** The response could not be read or parsed. */
        HTTP_RESPONSE_PARSE_ERROR
    }

    /**
     * Error caused by an exception. The message is the exception's toString(), i.e. its class
     * name followed by its message when it has one.
     */
    constructor(throwable: Throwable, errorCode: ErrorCode = ErrorCode.UNKNOWN) :
            this(throwable.toString(), errorCode, null, throwable)

    /**
     * Error described only by a message.
     */
    constructor(message: String, errorCode: ErrorCode = ErrorCode.UNKNOWN) :
            this(message, errorCode, null, null)

    override fun toString(): String {
        return "ApiError(errorCode=$errorCode, httpResponseCode=$httpResponseCode, message=$message)"
    }

    companion object {
        /**
         * Error data of every successful response: empty message and [ErrorCode.NONE].
         */
        @JvmField
        val DEFAULT: ApiError = ApiError("", ErrorCode.NONE, null, null)

        /**
         * Error for an HTTP response that is reported as a failure.
         *
         * @param httpResponseCode HTTP status code of the response
         * @param message Description of the error
         * @return Returns an instance of ApiError with the status code set.
         */
        @JvmStatic
        fun createWithHttpResponseCode(httpResponseCode: Int, message: String): ApiError {
            return ApiError(message, ErrorCode.UNKNOWN, httpResponseCode, null)
        }
    }
}
