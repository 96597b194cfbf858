package io.vallavik.sdk.internal

/**
 * Class representing an API response.
 *
 * This can be a success response, or an error response. This will simply expose the result
 * of an api call as is. In case the requested action is successful, this will
 * expose the response as responseData. In case of errors, this will expose the type of error
 * that took place.
 *
 * Note that a user would be required to perform an equality comparison to figure out whether the
 * action failed or was successful before they can access the actual responseData or errorData.
 *
 * @param T Type of the response data
 */
internal class ApiResponse<T>(private val responseCode: ApiResponseCode, responseData: T?, errorData: ApiError) {
    /**
     * In case of success, this will return an object that represent the response. For
     * ex, if a User object was requested, this will be an instance of User.
     *
     * @return Response data
     */
    private val responseData: T? = responseData

    /**
     * In case of failure, this will return an object that represent the error. For
     * ex, if the requested service returned 500HTTPStatus code, the instance representing
     * this error will have that information in it.
     *
     * @return Error data
     */
    val errorData: ApiError = errorData

    /**
     * Checks if the api call was successful.
     *
     * @return true of the call was successful.
     */
    val isSuccess: Boolean
        get() = responseCode == ApiResponseCode.SUCCESS

    /**
     * Will return true if this represents a network error.
     *
     * @return true if this represents a network error.
     */
    val isNetworkError: Boolean
        get() = responseCode == ApiResponseCode.NETWORK_ERROR

    /**
     * Will return true if this represents a server error.
     *
     * @return true if this represents a server error.
     */
    val isServerError: Boolean
        get() = responseCode == ApiResponseCode.SERVER_ERROR

    /**
     * Will return true if this represents an internal error.
     *
     * @return true if this represents an internal error.
     */
    val isInternalError: Boolean
        get() = responseCode == ApiResponseCode.INTERNAL_ERROR

    /**
     * Will return the response data from the api. Responses created as errors, or with
     * null data, expose null here.
     *
     * @return Exposes response data.
     */
    fun getResponseData(): T? = responseData

    companion object {

        /**
         * Will prepare an error response.
         *
         * @param responseCode Api response code
         * @param errorData Error data
         * @param T Type of the response data
         * @return Returns an instance of ApiResponse class.
         */
        fun <T> createAsError(responseCode: ApiResponseCode, errorData: ApiError): ApiResponse<T> {
            // An error response must not report success, so a SUCCESS code fails fast with
            // AssertionError.
            if (responseCode == ApiResponseCode.SUCCESS) {
                throw AssertionError()
            }

            return ApiResponse(responseCode, null, errorData)
        }

        /**
         * Will prepare a success response.
         *
         * @param responseData Response data
         * @param T Type of the response data
         * @return Returns an instance of ApiResponse class.
         */
        fun <T> createAsSuccess(responseData: T?): ApiResponse<T> {
            // Every null-data success shares one instance. The cast holds for any T because no T
            // value is stored.
            if (responseData == null) {
                @Suppress("UNCHECKED_CAST")
                return EMPTY_RESULT_SUCCESS as ApiResponse<T>
            }

            // Built as ApiResponse<Any> and cast. Type arguments are erased, so the cast only
            // relabels the same object.
            @Suppress("UNCHECKED_CAST")
            return ApiResponse<Any>(ApiResponseCode.SUCCESS, responseData, ApiError.DEFAULT) as ApiResponse<T>
        }

        /**
         * Shared empty success. It carries ApiError.DEFAULT as its error data, as every success
         * does.
         */
        private val EMPTY_RESULT_SUCCESS = ApiResponse<Any>(ApiResponseCode.SUCCESS, null, ApiError.DEFAULT)
    }
}
