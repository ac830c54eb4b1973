/*
 * Covers TaggedHolder's settings paths: platform detection from an app context, request headers,
 * query parameters and URL query building, a real HTTPS fetch from a local server, and response
 * parsing. The request helper builds the shared SettingsRequestData, and a null app id or an empty
 * instance id are the values the tests expect to be omitted.
 */
package app.holder

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import common.InstallIdManager
import concurrency.Workers
import http.RequestFactory
import network.HttpResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.AppContextHolder
import settings.SettingsRequestData
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CompletableFuture
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun request(appId: String?, instanceId: String) =
        SettingsRequestData(appId, "Pixel", "AP3A", "15", InstallIdManager(context), "1.2", "12", 4, instanceId)

    @Test
    fun platformIsNotDetectedWithoutTheResourceOrAsset() {
        val holder = TaggedHolder(AppContextHolder(context))
        assertNull(holder.first)
        assertNull(holder.second)
    }

    @Test
    fun requestCarriesHeadersParamsAndQuery() {
        val holder = TaggedHolder("https://localhost/settings", HashMap<String, String>())
        TaggedHolder.addCrashlyticsHeaders(holder, request("1:app", "fid"))
        val headers = holder.third as Map<*, *>
        assertEquals("1:app", headers["X-CRASHLYTICS-GOOGLE-APP-ID"])
        assertEquals("Pixel", headers["X-CRASHLYTICS-DEVICE-MODEL"])
        // The installation id header must match what a fresh InstallIdManager reports for the same
        // context.
        assertEquals(InstallIdManager(context).getInstallIds().crashlyticsInstallId, headers["X-CRASHLYTICS-INSTALLATION-ID"])
        val params = TaggedHolder.buildReportParams(request("1:app", "fid"))
        // The integer source 4 becomes the string "4".
        assertEquals(mapOf("build_version" to "1.2", "display_version" to "12", "source" to "4", "instance" to "fid"), params)
        // Values are form-encoded, with a space becoming "+".
        assertEquals("https://h/s?a=b+c", TaggedHolder.appendQuery("https://h/s", mapOf("a" to "b c")))
        // An existing query is extended with "&", a null value gives an empty "a=", and parameters
        // follow the map's order.
        assertEquals("https://h/s?x=1&a=&b=2", TaggedHolder.appendQuery("https://h/s?x=1", linkedMapOf("a" to null, "b" to "2")))
        // A trailing "&" is reused rather than doubled.
        assertEquals("https://h/s?x=1&a=b", TaggedHolder.appendQuery("https://h/s?x=1&", mapOf("a" to "b")))
    }

    @Test
    fun emptyValuesAreLeftOut() {
        val holder = TaggedHolder("https://localhost/settings", HashMap<String, String>())
        TaggedHolder.addCrashlyticsHeaders(holder, request(null, ""))
        assertFalse((holder.third as Map<*, *>).containsKey("X-CRASHLYTICS-GOOGLE-APP-ID"))
        assertFalse(TaggedHolder.buildReportParams(request(null, "")).containsKey("instance"))
    }

    @Test
    fun fetchSettingsSendsQueryAndHeaders() {
        val keys = KeyStore.getInstance("PKCS12")
        // The server's key pair comes from a test resource and feeds both key and trust managers,
        // so the client accepts the server's certificate.
        javaClass.getResourceAsStream("/localhost.p12").use { keys.load(it, "changeit".toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, "changeit".toCharArray()) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keys) }.trustManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
        // Port 0 lets the system pick a free loopback port.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/settings") { exchange ->
            val reply = "${exchange.requestURI.query}|${exchange.requestHeaders.getFirst("X-Test")}".toByteArray()
            exchange.sendResponseHeaders(202, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        // This replaces the process-wide default socket factory for every HttpsURLConnection.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        try {
            val holder = TaggedHolder("https://localhost:${server.address.port}/settings", hashMapOf("a" to "b c"))
            TaggedHolder.putHeader(holder, "X-Test", "yes")
            val result = CompletableFuture.supplyAsync({ holder.fetchSettings() }, Workers.blocking).get()
            assertEquals(202, result.code)
            // The code 202 comes back unchanged, and the stored "b c" parameter arrives
            // form-encoded.
            assertEquals("a=b+c|yes", result.body)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun settingsResponseIsParsedForSuccessCodes() {
        val holder = TaggedHolder("https://localhost/settings", object : RequestFactory {})
        // 203 counts as a success, and its JSON body is parsed.
        assertEquals(3, holder.parseSettingsResponse(HttpResult("""{"cache_duration":3}""", 203))!!.getInt("cache_duration"))
    }

    @Test
    fun badResponsesAndANullUrlAreRejected() {
        val holder = TaggedHolder("https://localhost/settings", object : RequestFactory {})
        // A 204 and a non-JSON body both give null rather than throwing.
        assertNull(holder.parseSettingsResponse(HttpResult("{}", 204)))
        assertNull(holder.parseSettingsResponse(HttpResult("not json", 200)))
        // A null URL is rejected as soon as the holder is constructed.
        assertThrows(IllegalArgumentException::class.java) { TaggedHolder(null, object : RequestFactory {}) }
    }
}
