/*
 * Resolves a configured list of domains through a DNS-over-HTTPS JSON endpoint and serves the
 * answers to OkHttp as its Dns. addDoHDomain first loads any cached addresses into ipMap. It then
 * queues one pool task per domain, and each task queries the server, optionally ranks the answers
 * and stores them both in ipMap and in CacheUtils under a "DoH-" key, or drops both when nothing
 * usable came back. Each finished task bumps the shared index counter, and the task that brings it
 * up to the batch size fires the registered refresh callback once.
 */
package com.velrenix.network.dns.holder

import com.velrenix.network.cache.CacheUtils
import com.velrenix.network.dns.callback.DnsRefreshCallback
import com.velrenix.network.dns.request.IPRankSelect
import com.velrenix.network.model.DoHModel
import com.velrenix.network.utils.GsonUtils
import com.velrenix.network.utils.LogUtils

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

object DoHDNSHolder : DNSHolder {
    /**
     * domain - ip 对应 Map
     */
    private val ipMap = ConcurrentHashMap<String, List<String>>()

    /**
     * 回调
     */
    private var callback: DnsRefreshCallback? = null

    /**
     * 已完成解析的域名数量，每次添加时重置为0
     */
    private val index = AtomicInteger(0)

    /**
     * DNS JSON 查询地址
     */
    internal var dohServer = "https://cloudflare-dns.com/dns-query"

    /**
     * 查询线程池
     */
    private val executorService: ExecutorService by lazy {
        // At most four domains are queried in parallel; the rest wait in this pool's queue.
        Executors.newFixedThreadPool(4)
    }

    /**
     * Queries go out on a plain client, so they resolve the DoH server through the system.
     */
    private val client by lazy { OkHttpClient() }

    /**
     * Port the ranking probe connects to on every answered address.
     */
    private const val PORT = 80
    private const val DOH = "DoH-"
    /**
     * Record types kept from an answer: 1 is an A record and 28 an AAAA record, so a CNAME (type
     * 5) or any other type is dropped by query.
     */
    private const val TYPE_IPV4 = 1
    private const val TYPE_IPV6 = 28

    internal fun addDoHDomain(domains: List<String>?, enableIpRanking: Boolean) {
        // A null or empty list leaves ipMap, the cache and the counter untouched and fires no
        // callback.
        if (domains.isNullOrEmpty()) return
        val size = domains.size
        // The counter restarts for this batch; with two domains, the callback fires when the
        // second task finishes, whichever of the two ends first.
        index.set(0)

        for (domain in domains) {
            // Cached IPs serve lookups until the query of this domain is done.
            loadCache(domain)
            executorService.execute {
                resolve(domain, enableIpRanking)
                handleCallBack(size)
            }
        }
    }

    /**
     * 查询、测速并存储
     */
    private fun resolve(domain: String, enableIpRanking: Boolean) {
        // A network, HTTP-body or JSON failure is logged and treated as an empty answer, so the
        // task still reaches handleCallBack and the batch count still completes.
        val ips = runCatching { query(domain) }
            .onFailure { LogUtils.i("DoH $domain failed: $it") }
            .getOrDefault(emptyList())
        // Ranking runs only on a non-empty list; IPRankSelect may hand back fewer addresses than
        // it got, and an empty ranked result removes the domain just as an empty answer does.
        val result = if (enableIpRanking && ips.isNotEmpty()) IPRankSelect(ips, PORT).rankIP() else ips
        if (result.isEmpty()) {
            // Removing here also drops the cached addresses that loadCache put in ipMap, so lookup
            // goes to the system resolver from now on.
            removeHost(domain)
        } else {
            CacheUtils.putString(dohKey(domain), result.joinToString(separator = split))
            ipMap[domain] = result
        }
    }

    private fun query(domain: String): List<String> {
        // The domain goes in the name query parameter of the configured endpoint, and no record
        // type is asked for, so one query serves both A and AAAA.
        val url = dohServer.toHttpUrl().newBuilder().addQueryParameter("name", domain).build()
        val request = Request.Builder().url(url).header("Accept", "application/dns-json").build()
        // use closes the response even when reading the body or parsing it throws.
        val model = client.newCall(request).execute().use {
            GsonUtils.fromJson(it.body?.string(), DoHModel::class.java)
        }
        // Only A and AAAA data are kept, in answer order; a missing Answer list or records without
        // data give an empty list.
        return model.answer.orEmpty()
            .filter { it.type == TYPE_IPV4 || it.type == TYPE_IPV6 }
            .mapNotNull { it.data }
    }

    private fun handleCallBack(size: Int) {
        // Only the task whose increment equals the batch size calls back, so a batch fires at most
        // once; with no callback registered, nothing happens.
        if (index.incrementAndGet() == size) {
            callback?.onRefresh()
        }
    }

    private fun removeHost(domain: String) {
        ipMap.remove(domain)
        CacheUtils.remove(dohKey(domain))
    }

    /**
     * The cached string is split back into the list; when there is no entry, ipMap stays as it
     * was.
     */
    private fun loadCache(domain: String) {
        CacheUtils.getString(dohKey(domain))
            ?.split(split)
            ?.takeIf { it.isNotEmpty() }
            ?.also { ipMap[domain] = it }
    }

    /**
     * A domain without DoH addresses goes to the system resolver.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        // Each stored string is turned into an InetAddress, and any that fails is skipped; if none
        // is left, the call falls through as it does for a missing entry.
        return ipMap[hostname]
            ?.mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }
            ?: Dns.SYSTEM.lookup(hostname)
    }

    override fun registerCallback(listener: DnsRefreshCallback) {
        callback = listener
    }

    private fun dohKey(domain: String) = "${DOH}${domain}"

    fun getCronetDNSOptions(): String? = DNSHolder.getCronetDNSOptions("DoH", ipMap)
}
