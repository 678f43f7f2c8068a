package com.velrenix.network

import com.google.net.cronet.okhttptransport.CronetInterceptor
import com.velrenix.network.dns.DNSConfig
import com.velrenix.network.dns.holder.IPDirectDnsHolder
import com.velrenix.network.intercept.CronetEngineBuilder
import com.velrenix.network.intercept.CronetInterceptListener
import com.velrenix.network.intercept.CronetRetryInterceptor
import com.velrenix.network.intercept.DomainIntercept
import com.velrenix.network.utils.LogUtils
import com.velrenix.networkmonitor.MonitorFactory

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CronetTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port; each test instance gets its own server, which
     * tearDown shuts down.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val factory = MonitorFactory()
    /**
     * Counts the calls to onDowngrade made through the listener.
     */
    private val downgrades = AtomicInteger()

    @After
    fun tearDown() = server.shutdown()

    /**
     * limit is the downgrade count handed to the interceptor; the same MonitorFactory goes both to
     * the client and to the interceptor builder, and the host map resends a failed localhost
     * request to 127.0.0.1.
     */
    private fun cronetClient(limit: Int = 10) = OkHttpClient.Builder()
        .eventListenerFactory(factory)
        .addInterceptor(DomainIntercept(mapOf("app.test" to "localhost")))
        .addInterceptor(
            CronetRetryInterceptor.Builder(CronetEngineBuilder(context))
                .setHostMap(mapOf("localhost" to "127.0.0.1"))
                .setDowngradeCount(limit)
                .setDowngradeListener(object : CronetInterceptListener {
                    override fun onDowngrade() {
                        downgrades.incrementAndGet()
                    }
                })
                .eventListenerFactory(factory)
                .build()
        )
        .build()

    /** Sends a GET for [path] on [host] and answers with the code and host the server saw. */
    private fun OkHttpClient.get(path: String, code: Int, host: String = "localhost"): String {
        server.enqueue(MockResponse().setResponseCode(code))
        // 404 and 505 make the request go out again through OkHttp, so a second response is queued
        // for them; every other code is answered once.
        if (code == 404 || code == 505) server.enqueue(MockResponse())
        val url = server.url(path).newBuilder().host(host).build()
        newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() }
        // Drains every recorded request without waiting and keeps the last one, so after a resend
        // it reports the OkHttp request and not the Cronet attempt.
        val seen = generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.last()
        // Only Cronet's default User-Agent names Cronet, which tells the two stacks apart.
        val via = if (seen.getHeader("User-Agent")!!.contains("Cronet")) "cronet" else "okhttp"
        return "$via ${seen.getHeader("Host")!!.substringBefore(':')}"
    }

    /**
     * Only the monitor's lines among the logs under the Network tag.
     */
    private fun monitorLines() = ShadowLog.getLogsForTag("Network").map { it.msg }.filter { it.startsWith("Monitor") }

    @Test
    fun cronetServesAndA404IsSentAgainThroughOkHttpOnTheMappedHost() {
        val client = cronetClient()

        assertEquals("cronet localhost", client.get("/ok", 200))
        // Cronet's 404 sends the request again through OkHttp, and the host map turns localhost
        // into 127.0.0.1.
        assertEquals("okhttp 127.0.0.1", client.get("/missing", 404))
        // The Cronet 404 is closed before the retry, so Cronet holds no call.
        val cronet = CronetRetryInterceptor::class.java.getDeclaredField("cronetInterceptor")
            .apply { isAccessible = true }.get(client.interceptors[1])
        val activeCalls = CronetInterceptor::class.java.getDeclaredField("activeCalls")
            .apply { isAccessible = true }.get(cronet) as Map<*, *>
        // activeCalls belongs to the wrapped CronetInterceptor and is read by reflection; any
        // entry left there would be a Cronet response that was never closed.
        assertEquals(0, activeCalls.size)
    }

    @Test
    fun theMonitorLeavesOutCronetCallsUntilTheDowngradeLimitAndA2xxResetsTheCount() {
        val client = cronetClient(limit = 2)

        // With limit 2, two counted failures with no 2xx between them fire the listener; the
        // Cronet-served /a must leave no monitor line.
        assertEquals("cronet localhost", client.get("/a", 200))
        assertEquals(emptyList<String>(), monitorLines())
        assertEquals("okhttp 127.0.0.1", client.get("/b", 404, host = "app.test"))
        assertEquals(1, monitorLines().size)
        assertTrue(monitorLines()[0].contains("http://127.0.0.1:${server.port}/b, downgrade: 404"))
        // The 200 resets the count the 404 had raised to 1, so the 505 that follows only brings it
        // back to 1, and the 200 at /e clears it again.
        client.get("/c", 200)
        client.get("/d", 505)
        assertEquals(0, downgrades.get())
        assertEquals("cronet localhost", client.get("/e", 200))
        // A 503 is answered by Cronet with no resend but still counts (1); the 429 neither resends
        // nor counts, so the 404 at /h makes 2 and fires the listener once.
        assertEquals("cronet localhost", client.get("/f", 503))
        client.get("/g", 429)
        assertEquals(0, downgrades.get())
        client.get("/h", 404)
        assertEquals(1, downgrades.get())
        // From here on, requests go through OkHttp even on a 200, and their line carries no
        // downgrade code.
        assertEquals("okhttp 127.0.0.1", client.get("/i", 200))
        assertTrue(monitorLines().last().contains("http://127.0.0.1:${server.port}/i, took: "))
    }

    @Test
    fun aCronetErrorOffTheListIsRethrownAndNotCounted() {
        val client = cronetClient(limit = 1)
        // Port 1 on the server's address; the error Cronet reports there reaches the caller
        // without a resend and leaves the count at 0, so the next call still goes through Cronet.
        val closed = server.url("/").newBuilder().port(1).build()

        assertThrows(IOException::class.java) { client.newCall(Request.Builder().url(closed).build()).execute() }
        assertEquals(0, downgrades.get())
        assertEquals("cronet localhost", client.get("/after", 200))
    }

    @Test
    fun domainInterceptRewritesTheHostAndTheMonitorLogsIt() {
        val client = OkHttpClient.Builder()
            .eventListenerFactory(factory)
            .addInterceptor(DomainIntercept(mapOf("localhost" to "127.0.0.1")))
            .build()

        assertEquals("okhttp 127.0.0.1", client.get("/plain", 200))
        // The monitor logs the host as DomainIntercept rewrote it, and this client without the
        // Cronet interceptor logs its ordinary call.
        assertTrue(monitorLines().single().startsWith("Monitor url: http://127.0.0.1:${server.port}/plain, took: "))
    }

    @Test
    fun setDNSServiceAndStaleDnsBothReachCronetsOptions() {
        // Builds the IP-direct holder with one mapping; setDNSService(DNS_IP) turns it into a MAP
        // rule in Cronet's experimental options, next to the StaleDNS block that enableDnsStale
        // adds.
        DNSConfig.Builder(context).addIPDirect(mapOf("cronet.test" to listOf("127.0.0.1"))).build()
        val builder = CronetEngineBuilder(context)
            .setUserAgent("app")
            .setDNSService(CronetEngineBuilder.DNS_IP)
            .enableDnsStale(true)
        builder.build()

        val options = experimentalOptions(builder)
        assertTrue(options.contains("MAP cronet.test 127.0.0.1"))
        assertTrue(options.contains("\"StaleDNS\":{\"enable\":true"))
    }

    @Test
    fun aRefreshOfTheHolderRebuildsTheCronetInterceptorOnce() {
        openRankingPorts()
        val interceptor = CronetRetryInterceptor.Builder(
            CronetEngineBuilder(context).setDNSService(CronetEngineBuilder.DNS_IP)
        ).build()
        // Reflection on the interceptor's dnsCronetInterceptor field; the loop below waits for it
        // to become non-null.
        val rebuilt = CronetRetryInterceptor::class.java.getDeclaredField("dnsCronetInterceptor")
            .apply { isAccessible = true }
        // Each refresh builds a new config with ranking on and waits up to about ten seconds for
        // the host to be ranked and the field to be set, then 300 ms more so a late rebuild has
        // time to land.
        val refresh = { host: String ->
            DNSConfig.Builder(context).enableIPRanking(true).addIPDirect(mapOf(host to listOf(UP))).build()
            var waited = 0
            while ((IPDirectDnsHolder.lookup(host) == null || rebuilt.get(interceptor) == null) && waited++ < 100) {
                Thread.sleep(100)
            }
            Thread.sleep(300)
            rebuilt.get(interceptor)
        }

        val first = refresh("refresh.test")
        assertNotNull(first)
        // The second refresh must leave the very same instance, so the interceptor is rebuilt once
        // and not on every refresh.
        assertSame(first, refresh("again.test"))
    }

    @Test
    fun logUtilsWritesToAndroidsLog() {
        LogUtils.i("hello")

        // LogUtils writes under the Network tag, the same tag that monitorLines reads.
        assertEquals("hello", ShadowLog.getLogsForTag("Network").single().msg)
    }
}
