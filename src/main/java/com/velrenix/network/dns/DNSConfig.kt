/*
 * Configures the DNS layer. The Builder collects the cache backend, the IP ranking flag and the
 * host lists, and build() sets up CacheUtils. It then passes the fixed host-to-IP map to
 * IPDirectDnsHolder and the DoH domains to DoHDNSHolder, both with the same ranking flag. The two
 * register functions forward a refresh listener to the matching holder.
 */
package com.velrenix.network.dns

import android.content.Context

import com.velrenix.network.cache.CacheUtils
import com.velrenix.network.dns.callback.DnsRefreshCallback
import com.velrenix.network.dns.holder.DoHDNSHolder
import com.velrenix.network.dns.holder.IPDirectDnsHolder

object DNSConfig {
    internal fun registerIPCallBack(listener: DnsRefreshCallback) {
        IPDirectDnsHolder.registerCallback(listener)
    }

    internal fun registerDohCallback(listener: DnsRefreshCallback) {
        DoHDNSHolder.registerCallback(listener)
    }

    class Builder(private val context: Context) {
        private var enableMMKV: Boolean = false
        private var needInitMMKV: Boolean = false
        private var enableIpRanking: Boolean = false
        /**
         * Each setter replaces the earlier value rather than merging with it, so calling
         * addIPDirect twice keeps only the last map.
         */
        private var domainMap: Map<String, List<String>>? = null
        private var domains: List<String>? = null

        // 缓存使用 MMKV，needInit 表示是否需要初始化 MMKV
        fun enableMMKV(enable: Boolean = false, needInit: Boolean = false) = apply {
            this.enableMMKV = enable
            this.needInitMMKV = needInit
        }

        fun enableIPRanking(enable: Boolean) = apply {
            this.enableIpRanking = enable
        }

        //自定义 Map<String, List<String>>
        fun addIPDirect(domainMap: Map<String, List<String>>) = apply {
            this.domainMap = domainMap
        }

        fun addDoHDomain(domains: List<String>) = apply {
            this.domains = domains
        }

        /**
         * The cache is set up before the holders are given their lists, because IPDirectDnsHolder
         * reads cached addresses for each host as soon as it is added.
         */
        fun build() {
            // MMKV backs the cache when enabled, SharedPreferences otherwise.
            CacheUtils.initCache(
                context.applicationContext,
                enableMMKV = enableMMKV,
                needInitMMKV = needInitMMKV
            )
            domainMap?.let {
                IPDirectDnsHolder.addIPDirect(it, enableIpRanking)
            }
            domains?.let {
                DoHDNSHolder.addDoHDomain(it, enableIpRanking)
            }
        }
    }
}
