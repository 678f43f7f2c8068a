/*
 * Walks through a typical setup. DNSConfig gets an IP-direct host and a DoH host, and an OkHttp
 * client then uses OkHttpDns, HTTP/2 and TLS 1.3, the monitor, host rewriting and the Cronet
 * interceptor with its OkHttp fallback. The results are printed as numbered steps rather than
 * asserted, and the log stream set to standard output shows the monitor's lines alongside them.
 */
package com.velrenix.network

import com.velrenix.network.dns.DNSConfig
import com.velrenix.network.dns.OkHttpDns
import com.velrenix.network.dns.holder.DoHDNSHolder
import com.velrenix.network.extension.enableH2
import com.velrenix.network.extension.enableTls13
import com.velrenix.network.intercept.CronetEngineBuilder
import com.velrenix.network.intercept.CronetInterceptListener
import com.velrenix.network.intercept.CronetRetryInterceptor
import com.velrenix.network.intercept.DomainIntercept
import com.velrenix.networkmonitor.MonitorFactory

import java.net.InetAddress

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * What an app does with the library, with Robolectric as its Android host: the site is a local
 * server on port 80 of 127.0.0.1 (so the ranking probe reaches it; run as root), and another local
 * server answers DNS-over-HTTPS. Run: mvn -q test -Dtest=NetworkExample
 */
@RunWith(RobolectricTestRunner::class)
class NetworkExample {
    private val site = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val host = request.getHeader("Host")
                // Only /missing on the Host localhost fails, so Cronet's request gets a 404 while
                // the OkHttp resend, whose host is mapped to shop.test, gets a body.
                return if (request.path == "/missing" && host == "localhost") {
                    MockResponse().setResponseCode(404)
                } else {
                    // The body names the path, the Host header and the User-Agent, so the printed
                    // line shows which host and which stack served it.
                    MockResponse().setBody("${request.path} served on $host to ${request.getHeader("User-Agent")}")
                }
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 80)
    }
    private val doh = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("""{"Answer":[{"type":1,"data":"127.0.0.1"}]}""")
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Sends Robolectric's log output, the monitor's lines included, to standard output.
        ShadowLog.stream = System.out
        DoHDNSHolder.dohServer = doh.url("/dns-query").toString()

        DNSConfig.Builder(context)
            .enableMMKV(true, true)
            .enableIPRanking(true)
            .addIPDirect(mapOf("shop.test" to listOf("127.0.0.1")))
            .addDoHDomain(listOf("api.test"))
            .build()
        // A fixed pause for the ranking and the DoH query to finish, instead of waiting on a
        // callback.
        Thread.sleep(500)
        println("1. shop.test by IP list: ${OkHttpDns.lookup("shop.test")}")
        println("2. api.test by DoH: ${OkHttpDns.lookup("api.test")}")

        val monitor = MonitorFactory()
        val client = OkHttpClient.Builder()
            .dns(OkHttpDns)
            .enableH2(true)
            .enableTls13(true)
            .eventListenerFactory(monitor)
            .addInterceptor(DomainIntercept(mapOf("old.shop.test" to "localhost")))
            .addInterceptor(
                CronetRetryInterceptor.Builder(
                    CronetEngineBuilder(context).setDNSService(CronetEngineBuilder.DNS_IP)
                )
                    .setHostMap(mapOf("localhost" to "shop.test"))
                    .setDowngradeCount(3)
                    .setDowngradeListener(object : CronetInterceptListener {
                        // Prints once the downgrade limit is reached.
                        override fun onDowngrade() = println("   downgraded to OkHttp for good")
                    })
                    .eventListenerFactory(monitor)
                    .build()
            )
            .build()

        // Step 3 is rewritten from old.shop.test to localhost before Cronet sends it; step 4 gets
        // Cronet's 404 and is answered by the OkHttp resend on shop.test.
        for ((step, url) in listOf(3 to "http://old.shop.test/hello", 4 to "http://localhost/missing")) {
            client.newCall(Request.Builder().url(url).build()).execute().use {
                // it.request.url is the request behind the returned response, which shows whether
                // the resend's host was used.
                println("$step. GET $url -> ${it.code} from ${it.request.url}: ${it.body?.string()}")
            }
        }
        site.shutdown()
        doh.shutdown()
    }
}
