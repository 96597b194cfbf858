/*
 * Two hooks, for start and teardown, that an implementer supplies.
 */
package io.vallavik.sdk

interface VallavikSDKLifecycleCallback {
    fun onStart()
    fun onDestroy()
}
