/*
 * Checks Vallavik.setup against a stub server: what setup returns, and how tracked events are
 * queued, replayed and uploaded in batches to the tags host. Each test gets fresh process state
 * from startApp and its own StubServer, which is closed after the test. The setup helper wraps the
 * suspending Vallavik.setup in runBlocking with the fixed write key "demo-write-key". The batches
 * helper turns the awaited upload requests into lists of event objects that a test can index first
 * by upload and then by event.
 */
package io.vallavik.sdk

import android.content.Context
import io.vallavik.sdk.internal.ISO8601Utils
import io.vallavik.sdk.internal.Properties
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VallavikSetupTest {
    private val server = StubServer()
    /**
     * JUnit makes a new instance for each test, so this initializer resets the SDK singletons
     * before every test.
     */
    private val app = startApp()

    @After
    fun stop() = server.close()

    /**
     * Only the ad network key varies between calls. Passing null makes the write key name the
     * container, as the second assertion of the first test checks.
     */
    private fun setup(adNetworkWriteKey: String?) =
        runBlocking { Vallavik.setup(app, Configuration("demo-write-key", adNetworkWriteKey)) }

    /**
     * Waits for count uploads to the batch path and returns each upload's batch array as a list of
     * JSON objects.
     */
    private fun batches(count: Int) =
        server.await("tags.vallavik.io", "/v1/batch", count).map { request ->
            request.json().getAsJsonArray("batch").map { it.asJsonObject }
        }

    @Test
    fun setupReturnsTheContainersInventoriesOrTheReason() {
        // The cast fails the test unless setup succeeds. The demo-container holds inventories 101,
        // 201 and 301, and getAdNetworkInventories returns the same list.
        val result = setup("demo-container") as VallavikSetupResult.Success
        assertTrue(result.data.map { it.id }.containsAll(listOf(101, 201, 301)))
        assertEquals(result.data, Vallavik.with(app).getAdNetworkInventories())

        // without an ad network key the write key names the container
        assertEquals(VallavikSetupResult.Error("Bad Request Unknown container"), setup(null))
        // The failed setup still made exactly one container request, and that request is named by
        // the write key.
        assertEquals(1, server.requestsTo("core-api.example", "/container/demo-write-key").size)

        // An empty write key throws instead of returning an Error result.
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { Vallavik.setup(app, Configuration("", null)) }
        }
        assertEquals("Couldn't start VallavikSDK without writeKey.", error.message)
    }

    @Test
    fun eventsBeforeSetupAreKeptAndReachTheBatchEndpointOnFlush() {
        // These calls come before setup. They must be held and then sent once setup has run.
        Vallavik.track(app, "Early", Properties().apply { put("step", 1) })
        Vallavik.identify(app, "early-user")
        setup("demo-container")
        Vallavik.with(app).screen("Home", null)
        Vallavik.track(app, "Late")
        // Asks for an upload now, so that one batch request carries all four events.
        Vallavik.performFlush(app)

        val request = server.await("tags.vallavik.io", "/v1/batch").single().json()
        // The body's writeKey is the configured key with "@android" appended.
        assertEquals("demo-write-key@android", request.get("writeKey").asString)
        val events = request.getAsJsonArray("batch").map { it.asJsonObject }
        // replayed by kind before the first call after setup
        assertEquals(
            listOf("track Early", "identify early-user", "screen Home", "track Late"),
            events.map { "${it.get("type").asString} ${(it.get("event") ?: it.get("userId") ?: it.get("name")).asString}" }
        )
        // The replayed early event keeps its properties and gets a parseable timestamp. It shares
        // the anonymous id of the later events but has its own message id.
        val early = events[0]
        assertEquals(1, early.getAsJsonObject("properties").get("step").asInt)
        assertNotNull(ISO8601Utils.parse(early.get("timestamp").asString))
        assertEquals(events[3].get("anonymousId"), early.get("anonymousId"))
        assertTrue(early.get("messageId").asString != events[3].get("messageId").asString)
        val context = early.getAsJsonObject("context")
        assertEquals("io.vallavik.sdk.example", context.getAsJsonObject("app").get("namespace").asString)
        // The device id is the ANDROID_ID that startApp writes into Settings.Secure.
        assertEquals("a1b2c3d4e5f60789", context.getAsJsonObject("device").get("id").asString)
        // looked up by the first setup
        assertEquals("127.0.0.1", context.get("ip").asString)
    }

    @Test
    fun anUnreadableQueueFileLeavesTheEventsInMemory() {
        // Puts text that is not a queue into the file that the disk queue uses for this write key,
        // inside the vallavik-disk-queue directory. Setup must cope with it, and the event must
        // still upload from memory.
        File(app.getDir("vallavik-disk-queue", Context.MODE_PRIVATE), "demo-write-key").writeText("no queue")
        setup("demo-container")
        Vallavik.track(app, "Kept in memory")
        Vallavik.performFlush(app)
        assertEquals(listOf("Kept in memory"), batches(1)[0].map { it.get("event").asString })
    }

    @Test
    fun twentyEventsUploadAtOnceAndAFailedUploadKeepsThemOnDisk() {
        setup("demo-container")
        // the server is unavailable
        server.fail("tags.vallavik.io", "/v1/batch", 503)
        repeat(20) { Vallavik.track(app, "Event $it") }
        // Twenty tracked events go out in one upload without any flush call.
        assertEquals(20, batches(1)[0].size)

        server.succeed()
        // a new Analytics opens the same queue file, and keeps the user's anonymous id
        setup("demo-container")
        Vallavik.track(app, "After restart")
        Vallavik.performFlush(app)
        // The second upload, made after the restart, carries the twenty saved events in their
        // order, then the new one, all under one anonymous id.
        val sent = batches(2)[1]
        assertEquals((0 until 20).map { "Event $it" } + "After restart", sent.map { it.get("event").asString })
        assertEquals(1, sent.map { it.get("anonymousId").asString }.toSet().size)
    }
}
