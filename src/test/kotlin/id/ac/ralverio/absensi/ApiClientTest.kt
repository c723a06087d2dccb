package id.ac.ralverio.absensi

import id.ac.ralverio.absensi.data.ApiClient
import id.ac.ralverio.absensi.data.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Test
    fun bearerTokenFollowsTheSession() {
        val server = MockWebServer().apply { start() }
        System.setProperty("absensi.api.url", server.url("/api/mobile/").toString())
        ApiClient::class.java.getDeclaredField("service").apply { isAccessible = true }.set(ApiClient, null)
        val context = RuntimeEnvironment.getApplication()
        val store = SessionStore(context).apply { token = "abc123" }
        val api = ApiClient.service(context)
        repeat(2) { server.enqueue(MockResponse().setBody("""{"ok":true,"message":"","data":null}""")) }
        runBlocking { api.logout() }
        server.takeRequest().let {
            assertEquals("/api/mobile/logout.php", it.path)
            assertEquals("Bearer abc123", it.getHeader("Authorization"))
            assertEquals("application/json", it.getHeader("Accept"))
        }
        store.clear()
        runBlocking { api.logout() }
        assertNull(server.takeRequest().getHeader("Authorization"))
        server.shutdown()
    }
}
