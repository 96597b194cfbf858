/*
 * Checks that initializeAdNetwork fetches the container of the given configuration id from
 * core-api with a single request and keeps it: its id, configuration id, inventory ids in order
 * and a capping that is no black list.
 */
package io.vallavik.sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AdNetworkTest {
    private val server = StubServer()

    @After
    fun stop() = server.close()

    @Test
    fun initializeFetchesAndKeepsTheContainerOfTheWriteKey() {
        // The app is started before the ad network is initialized.
        startApp()
        val adNetwork = initializeAdNetwork("demo-container")

        val container = adNetwork.container()!!
        assertEquals(7, container.id)
        assertEquals("demo-container", container.configurationID)
        assertEquals(listOf(101, 102, 103, 104, 105, 201, 301, 302), container.inventories.map { it.id })
        assertFalse(adNetwork.capping().isBlackList)
        // Exactly one request, so reading the container afterwards made no further request.
        assertEquals(1, server.requestsTo("core-api.example", "/container/demo-container").size)
    }
}
