package datasource

/**
 * Gives this device's unified id.
 */
interface RemoteSource {
    fun getUnifiedId(): String?
}
