/*
 * Helpers shared by the tests: listening sockets on loopback port 80 for the ranking probes, a DNS
 * JSON server built from canned records, a latch wait that fails on timeout, and reflection that
 * reads Cronet's experimental options. The sockets are top-level vals, so they are created once,
 * the first time a test calls openRankingPorts.
 */
package com.velrenix.network

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.chromium.net.CronetEngine
import org.chromium.net.impl.CronetEngineBuilderImpl

import org.junit.Assert.assertTrue

/**
 * Loopback addresses for the holders' ranking on port 80: UP accepts, nothing listens on DOWN, and
 * STALLED takes no more connections, so a connect to it waits for the ranking's timeout.
 */
const val UP = "127.0.0.2"
const val DOWN = "127.0.0.3"
const val STALLED = "127.0.0.4"

/**
 * A daemon thread accepts and closes every connection, so a probe to UP always connects.
 */
private val up = ServerSocket(80, 50, InetAddress.getByName(UP)).also { server ->
    thread(isDaemon = true) { while (true) server.accept().close() }
}

/**
 * Backlog 1 and no accept: connections are opened until one times out after 300 ms, which leaves
 * the queue full so that later connects hang; the open sockets stay referenced in the pair.
 */
private val stalled = ServerSocket(80, 1, InetAddress.getByName(STALLED)).let { server ->
    val queued = mutableListOf<Socket>()
    while (true) {
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(server.inetAddress, 80), 300)
            queued += socket
        } catch (e: SocketTimeoutException) {
            break
        }
    }
    server to queued
}

fun openRankingPorts() {
    // Touching up and stalled forces both to be set up before any test ranks addresses.
    check(up.isBound && stalled.first.isBound)
}

/**
 * A single DNS JSON answer record; its name is fixed, since the holder reads only type and data.
 */
fun record(type: Int, data: String) = """{"name":"x","type":$type,"TTL":60,"data":"$data"}"""

/** A DNS JSON server answering each name with its records; a name in [held] waits for [release]. */
fun dohServer(
    answers: Map<String, List<String>>,
    held: String? = null,
    release: CountDownLatch = CountDownLatch(0)
) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val name = request.requestUrl?.queryParameter("name")
            // Waits up to ten seconds for release; the default latch of zero never blocks.
            if (name == held) release.await(10, TimeUnit.SECONDS)
            val records = answers[name].orEmpty().joinToString(",")
            // Status 0 with the records as the Answer list; an unknown name gets an empty list.
            return MockResponse().setBody("""{"Status":0,"Answer":[$records]}""")
        }
    }
    start(InetAddress.getByName("127.0.0.1"), 0)
}

/**
 * Fails with "timed out" if the latch is not counted down within 15 seconds.
 */
fun CountDownLatch.awaitDone() = assertTrue("timed out", await(15, TimeUnit.SECONDS))

/** The experimental options that the builder has handed to Cronet's own builder. */
fun experimentalOptions(builder: CronetEngine.Builder): String {
    // Reads the delegate that Cronet's builder keeps in mBuilderDelegate; null options come back
    // as an empty string.
    val delegate = CronetEngine.Builder::class.java.getDeclaredField("mBuilderDelegate")
        .apply { isAccessible = true }.get(builder) as CronetEngineBuilderImpl
    return delegate.experimentalOptions().orEmpty()
}
