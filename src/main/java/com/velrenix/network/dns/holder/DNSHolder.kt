package com.velrenix.network.dns.holder

import com.velrenix.network.dns.callback.DnsRefreshCallback

import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import okhttp3.internal.Util

interface DNSHolder {
    fun lookup(hostname: String): List<InetAddress>?

    fun registerCallback(listener: DnsRefreshCallback)

    val split: String
        get() = "|"

    companion object {
        /**
         * The pool has no core threads and a SynchronousQueue. Each task gets a thread, up to 64;
         * beyond that, execute rejects.
         */
        val executorService: ExecutorService = ThreadPoolExecutor(
            0, 64, 60L, TimeUnit.SECONDS,
            SynchronousQueue(), Util.threadFactory("DNS Thread Pool", false)
        )
    }
}
