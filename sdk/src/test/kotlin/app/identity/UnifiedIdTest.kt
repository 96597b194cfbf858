/*
 * Tests, against a StubServer, the id that IdentityProvider from the ServiceLocator returns. When
 * the id service answers, the id is the lowercase hex SHA-256 of the deviceIdentity JSON sent to
 * it; it is kept in the write key's preferences under app_device_id, and a second call returns it
 * without a second request. When the service fails, a random UUID is kept and is still returned
 * after the service recovers.
 */
package app.identity

import androidx.startup.InitializationProvider
import di.ServiceLocator
import io.vallavik.sdk.internal.Utils
import io.vallavik.sdk.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import provider.IdentityProvider
import stubs.StubServer
import usecase.GetIdentity
import java.security.MessageDigest
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class UnifiedIdTest {
    private val server = StubServer()
    private val app = startApp()

    @Before
    fun launch() {
        // a device without Play services
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        // Runs the androidx.startup initializers before each test, as at app start.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    @After
    fun stop() = server.close()

    private fun identity() = ServiceLocator.sharedInstance.get(IdentityProvider::class.java)
        .fetchIdentity(GetIdentity.IdentityRequest()) as String

    private fun keptId() = Utils.getVallaVikSharedPreferences(app, "demo-write-key").getString("app_device_id", null)

    @Test
    fun theUnifiedIdIsTheIdServicesForThisDeviceAndIsKept() {
        val id = identity()

        val sent = server.requestsTo("api.idservice.example", "/api/device-identity").single().json()
        val deviceIdentity = sent.getAsJsonObject("deviceIdentity")
        assertEquals("a1b2c3d4e5f60789", deviceIdentity.get("deviceId").asString)
        assertEquals("127.0.0.1", sent.getAsJsonObject("extraAttribute").get("ip").asString)
        // "%02x" gives two hex digits for each of the 32 digest bytes, so the expected id is 64
        // characters long.
        val expected = MessageDigest.getInstance("SHA-256").digest(deviceIdentity.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, id)
        assertEquals(id, keptId())
        assertEquals(id, identity())
        // One request across both identity calls shows the second was answered from the kept id.
        assertEquals(1, server.requestsTo("api.idservice.example").size)
    }

    @Test
    fun whenTheServiceFailsARandomIdIsKept() {
        server.fail("api.idservice.example", "/")
        val id = identity()
        // Throws IllegalArgumentException, failing the test, when the id is not in UUID form.
        UUID.fromString(id)
        assertEquals(id, keptId())

        // Once the service answers again, the kept random id is still returned and is not
        // replaced.
        server.succeed()
        assertEquals(id, identity())
    }
}
