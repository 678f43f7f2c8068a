/*
 * Serves addresses from a host-to-IP table that the caller supplies. For each host, addIPDirect
 * first loads cached addresses into ipMap. It then stores the given list directly or, with ranking
 * on, ranks it on a four-thread pool; it caches and stores the addresses that survive, or drops
 * the host if none do. The listener fires once the number of finished rankings equals the number
 * of hosts, and lookup turns the stored strings into InetAddress values.
 */
package com.velrenix.network.dns.holder

import com.velrenix.network.cache.CacheUtils
import com.velrenix.network.dns.callback.DnsRefreshCallback
import com.velrenix.network.dns.request.IPRankSelect

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object IPDirectDnsHolder : DNSHolder {
    /**
     * hostname - ip 对应 Map
     */
    private val ipMap = ConcurrentHashMap<String, List<String>>()

    /**
     * 回调
     */
    private var callback: DnsRefreshCallback? = null

    /**
     * 已完成测速的域名数量，每次添加时重置为0
     */
    private val index = AtomicInteger(0)

    /**
     * 测速线程池
     */
    private val executorService: ExecutorService by lazy {
        Executors.newFixedThreadPool(4)
    }

    private const val PORT = 80
    private const val IP = "IP-"
    internal fun addIPDirect(map: Map<String, List<String>>?, enableIpRanking: Boolean) {
        if (map.isNullOrEmpty()) return
        val size = map.size
        // The counter is reset for each batch so handleCallBack compares against this batch's
        // size; with 3 hosts, the listener fires on the third finished ranking.
        index.set(0)

        for ((key, value) in map) {
            loadCache(key)
            loadItem(key, value, enableIpRanking, size)
        }
    }

    private fun loadItem(
        hostname: String,
        list: List<String>,
        enableIpRanking: Boolean,
        size: Int
    ) {
        //need IPRanking
        if (enableIpRanking) {
            executorService.execute {
                rankIP(hostname, list)
                handleCallBack(size)
            }
        } else {
            ipMap[hostname] = list
        }
    }

    /**
     * 测速并存储
     */
    private fun rankIP(hostname: String, list: List<String>) {
        val result = IPRankSelect(list, PORT).rankIP()
        if (result.isEmpty()) {
            // 不可用地址空集合
            removeHost(hostname)
        } else {
            // 存储可用地址
            CacheUtils.putString(ipKey(hostname), result.joinToString(separator = split))
            ipMap[hostname] = result
        }
    }

    private fun handleCallBack(size: Int) {
        if (index.incrementAndGet() == size) {
            callback?.onRefresh()
        }
    }

    private fun removeHost(hostname: String) {
        ipMap.remove(hostname)
        CacheUtils.remove(ipKey(hostname))
    }

    /**
     * Cached entries are loaded first so lookups can use addresses from an earlier run while
     * ranking is still going on. Without ranking, loadItem replaces them with the given list at
     * once.
     */
    private fun loadCache(hostname: String) {
        CacheUtils.getString(ipKey(hostname))
            ?.split(split)
            ?.takeIf { it.isNotEmpty() }
            ?.also { ipMap[hostname] = it }
    }


    override fun lookup(hostname: String): List<InetAddress>? {
        // Entries that fail to parse are dropped, so the result can be empty, and OkHttpDns then
        // falls back to DoH.
        return ipMap[hostname]
            ?.mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() }
    }

    override fun registerCallback(listener: DnsRefreshCallback) {
        callback = listener
    }

    private fun ipKey(hostname: String) = "${IP}${hostname}"

    fun getCronetDNSOptions(): String? = DNSHolder.getCronetDNSOptions("IPDirect", ipMap)
}
