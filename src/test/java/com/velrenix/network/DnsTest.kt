/*
 * Exercises the IP-direct path of DNSConfig: lookups through OkHttpDns, the order IPRankSelect
 * gives, one refresh callback per batch, cached addresses served before ranking ends, and what the
 * cache keeps under "IP-" keys. The ranking probes connect on port 80 to the loopback addresses
 * UP, DOWN and STALLED, which openRankingPorts makes ready before each test.
 */
package com.velrenix.network

import com.velrenix.network.cache.CacheUtils
import com.velrenix.network.dns.DNSConfig
import com.velrenix.network.dns.OkHttpDns
import com.velrenix.network.dns.holder.DNSHolder
import com.velrenix.network.dns.holder.IPDirectDnsHolder
import com.velrenix.network.dns.request.IPRankSelect

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DnsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = openRankingPorts()

    @Test
    fun ipDirectHostsGetTheirAddressesInOrderAndOtherHostsTheSystemResolver() {
        DNSConfig.Builder(context)
            .enableMMKV(true, true)
            .addIPDirect(mapOf("direct.test" to listOf("127.0.0.9", "127.0.0.8")))
            .build()

        // With ranking off, the configured order is kept; a host with no mapping goes to the
        // system resolver, so localhost gives loopback addresses.
        assertEquals(listOf("127.0.0.9", "127.0.0.8"), OkHttpDns.lookup("direct.test").map { it.hostAddress })
        assertTrue(OkHttpDns.lookup("localhost").all { it.isLoopbackAddress })
    }

    @Test
    fun rankIPPutsTheFirstToConnectInFrontAndDropsAllWhenNoneConnects() {
        // UP accepts and DOWN refuses, so UP comes first; when no address connects, rankIP returns
        // an empty list.
        assertEquals(UP, IPRankSelect(listOf(DOWN, UP), 80).rankIP().first())
        assertEquals(emptyList<String>(), IPRankSelect(listOf(DOWN, "127.0.0.5"), 80).rankIP())
    }

    @Test
    fun rankingKeepsReachableHostsDropsTheRestAndCallsBackOncePerBatch() {
        val refreshes = AtomicInteger()
        val done = CountDownLatch(1)
        DNSConfig.registerIPCallBack { refreshes.incrementAndGet(); done.countDown() }
        DNSConfig.Builder(context)
            .enableMMKV(true, true)
            .enableIPRanking(true)
            .addIPDirect(mapOf("rank.test" to listOf(DOWN, UP), "down.test" to listOf(DOWN)))
            .build()
        // One batch of two hosts must fire the callback once; the extra 300 ms gives a second,
        // unwanted call time to show in the count.
        done.awaitDone()
        Thread.sleep(300)

        assertEquals(1, refreshes.get())
        assertEquals(UP, OkHttpDns.lookup("rank.test").first().hostAddress)
        // The cache keeps the ranked order, joined by "|", under the "IP-" prefix.
        assertEquals(UP, CacheUtils.getString("IP-rank.test")?.split("|")?.first())
        // A host whose every address fails is removed from the holder and from the cache alike.
        assertNull(IPDirectDnsHolder.lookup("down.test"))
        assertNull(CacheUtils.getString("IP-down.test"))
    }

    @Test
    fun hostsRankedTogetherPastThePoolsThreadsStillCallBack() {
        val done = CountDownLatch(1)
        DNSConfig.registerIPCallBack { done.countDown() }
        // Forty addresses per host, 39 of them stalled, so the probes need more threads than the
        // shared pool has; the callback must still fire once both hosts are done.
        val addresses = listOf(UP) + List(39) { STALLED }
        DNSConfig.Builder(context)
            .enableIPRanking(true)
            .addIPDirect(mapOf("many1.test" to addresses, "many2.test" to addresses))
            .build()
        done.awaitDone()

        assertEquals(UP, OkHttpDns.lookup("many1.test").first().hostAddress)
        assertEquals(UP, OkHttpDns.lookup("many2.test").first().hostAddress)
        // The stalled probes hold the shared pool until their timeout.
        while ((DNSHolder.executorService as ThreadPoolExecutor).activeCount > 0) Thread.sleep(100)
    }

    @Test
    fun theNextBuildServesTheCachedAddressesUntilRankingEnds() {
        // A first build sets up the cache, so the entry below can be written as if it were left
        // from before.
        DNSConfig.Builder(context).enableMMKV(true, true).build()
        // Left by an earlier run of the app.
        CacheUtils.putString("IP-cached.test", "127.0.0.6|127.0.0.7")
        val done = CountDownLatch(1)
        DNSConfig.registerIPCallBack { done.countDown() }

        // enableMMKV(true, false) keeps MMKV on without setting it up a second time.
        DNSConfig.Builder(context)
            .enableMMKV(true, false)
            .enableIPRanking(true)
            .addIPDirect(mapOf("cached.test" to listOf(STALLED)))
            .build()
        // Right after build, before the stalled probe times out, lookup serves the cached pair in
        // the order it was stored.
        assertEquals(listOf("127.0.0.6", "127.0.0.7"), OkHttpDns.lookup("cached.test").map { it.hostAddress })

        done.awaitDone()
        // When ranking ends with no reachable address, both the holder's entry and the cached
        // string are gone.
        assertNull(IPDirectDnsHolder.lookup("cached.test"))
        assertNull(CacheUtils.getString("IP-cached.test"))
    }
}
