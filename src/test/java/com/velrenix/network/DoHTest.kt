/*
 * Runs DoHDNSHolder against a local JSON server made by dohServer. The answers must reach
 * OkHttpDns lookups, the cache under "DoH-" keys and Cronet's MAP options. A held query shows
 * cached addresses in use until its answer arrives. Each test points dohServer at its own server
 * and registers a DoH callback to learn when the batch is done.
 */
package com.velrenix.network

import com.velrenix.network.cache.CacheUtils
import com.velrenix.network.dns.DNSConfig
import com.velrenix.network.dns.OkHttpDns
import com.velrenix.network.dns.holder.DoHDNSHolder
import com.velrenix.network.intercept.CronetEngineBuilder

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DoHTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun dohDomainsResolveThroughTheServerAndReachLookupCacheAndCronet() {
        // b.test's answer mixes a CNAME (type 5), an A and an AAAA record; only the last two are
        // kept, in that order.
        val server = dohServer(
            mapOf(
                "a.test" to listOf(record(1, "127.0.0.11")),
                "b.test" to listOf(record(5, "a.test."), record(1, "127.0.0.12"), record(28, "::1"))
            )
        )
        DoHDNSHolder.dohServer = server.url("/dns-query").toString()
        val refreshes = AtomicInteger()
        val done = CountDownLatch(1)
        DNSConfig.registerDohCallback { refreshes.incrementAndGet(); done.countDown() }

        DNSConfig.Builder(context).enableMMKV(true, true).addDoHDomain(listOf("a.test", "b.test")).build()
        done.awaitDone()
        Thread.sleep(300)

        // Two domains give one callback; the 300 ms pause gives a duplicate call time to show.
        assertEquals(1, refreshes.get())
        // Checking the first recorded request is enough, since every query sends the same Accept
        // header.
        assertEquals("application/dns-json", server.takeRequest().getHeader("Accept"))
        assertEquals(listOf("127.0.0.11"), OkHttpDns.lookup("a.test").map { it.hostAddress })
        // InetAddress prints the AAAA answer "::1" in its full form.
        assertEquals(
            listOf("127.0.0.12", "0:0:0:0:0:0:0:1"),
            OkHttpDns.lookup("b.test").map { it.hostAddress }
        )
        // The cache keeps the strings as they were answered, not as InetAddress prints them.
        assertEquals("127.0.0.12|::1", CacheUtils.getString("DoH-b.test"))
        assertTrue(OkHttpDns.lookup("localhost").all { it.isLoopbackAddress })
        val builder = CronetEngineBuilder(context).setDNSService(CronetEngineBuilder.DNS_DOH)
        // setDNSService(DNS_DOH) puts the holder's addresses into Cronet's options as MAP rules.
        assertTrue(experimentalOptions(builder).contains("MAP a.test 127.0.0.11"))
        server.shutdown()
    }

    @Test
    fun cachedAddressesServeUntilTheQueryEndsAndRankingAndEmptyAnswersApply() {
        openRankingPorts()
        val release = CountDownLatch(1)
        // none.test answers only with a CNAME, so its result is empty, and the server holds that
        // query until release is counted down.
        val server = dohServer(
            mapOf("none.test" to listOf(record(5, "elsewhere.test.")), "rank.test" to listOf(record(1, DOWN), record(1, UP))),
            held = "none.test",
            release = release
        )
        DoHDNSHolder.dohServer = server.url("/dns-query").toString()
        // The cache is set up first so that the stale none.test entry can be planted.
        DNSConfig.Builder(context).enableMMKV(true, true).build()
        CacheUtils.putString("DoH-none.test", "127.0.0.13")
        val done = CountDownLatch(1)
        DNSConfig.registerDohCallback { done.countDown() }

        DNSConfig.Builder(context)
            .enableMMKV(true, false)
            .enableIPRanking(true)
            .addDoHDomain(listOf("none.test", "rank.test"))
            .build()
        // While its query is held, lookup serves the planted address.
        assertEquals(listOf("127.0.0.13"), DoHDNSHolder.lookup("none.test").map { it.hostAddress })
        release.countDown()
        done.awaitDone()

        // The empty answer removed both the cache entry and the map entry, so Cronet's options no
        // longer name none.test.
        assertNull(CacheUtils.getString("DoH-none.test"))
        assertFalse(DoHDNSHolder.getCronetDNSOptions().orEmpty().contains("none.test"))
        // rank.test answered DOWN before UP, and ranking put UP first.
        assertEquals(UP, DoHDNSHolder.lookup("rank.test").first().hostAddress)
        server.shutdown()
    }
}
