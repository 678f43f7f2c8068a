/*
 * Defines what DNS holders share: a hostname lookup, a refresh listener and the separator used to
 * join cached address lists. The companion owns a shared thread pool and builds a Cronet
 * HostResolverRules JSON string from a host-to-IP map.
 */
package com.velrenix.network.dns.holder

import com.velrenix.network.dns.callback.DnsRefreshCallback
import com.velrenix.network.utils.LogUtils

import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import okhttp3.internal.threadFactory

import org.json.JSONObject

interface DNSHolder {
    fun lookup(hostname: String): List<InetAddress>?

    fun registerCallback(listener: DnsRefreshCallback)

    val split: String
        get() = "|"

    companion object {
        /**
         * The pool starts with no threads and grows up to 64. SynchronousQueue hands each task
         * straight to a thread, so a 65th concurrent task is rejected, and idle threads exit after
         * 60 seconds.
         */
        val executorService: ExecutorService = ThreadPoolExecutor(
            0, 64, 60L, TimeUnit.SECONDS,
            SynchronousQueue(), threadFactory("DNS Thread Pool", false)
        )

        /**
         * Cronet's HostResolverRules, mapping each host to its first address; null when the map
         * is empty.
         */
        internal fun getCronetDNSOptions(
            name: String,
            ipMap: Map<String, List<String>>
        ): String? = runCatching {
            if (ipMap.isEmpty()) return null
            val rules = StringBuilder()
            val iterator = ipMap.entries.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (!item.value.firstOrNull().isNullOrEmpty()) {
                    if (!iterator.hasNext()) {
                        rules.append("MAP ${item.key} ${item.value.first()}")
                    } else {
                        rules.append("MAP ${item.key} ${item.value.first()},")
                    }
                }
            }
            LogUtils.i("Cronet $name host_resolver_rules: $rules")
            val dns = JSONObject().put("host_resolver_rules", rules)
            JSONObject().put("HostResolverRules", dns).toString()
        }.getOrNull()
    }
}
