package datasource

/**
 * Gives this device's unified id.
 */
interface ClockProvider {
    fun getUnifiedId(): String?
}
