/*
 * Extends Cronet's engine builder so that each setter returns this subtype during chained calls,
 * and adds DNS configuration. setDNSService chooses direct-IP or DoH resolution by passing options
 * from IPDirectDnsHolder or DoHDNSHolder as experimental options, and records the choice in
 * dnsType. refreshDNSIP and refreshDNSDoH reapply options from the same sources without changing
 * dnsType. enableDnsStale only records flags, which build() turns into stale DNS options before
 * creating the engine; build() then attaches the one stored request-finished listener, so all
 * these calls must come before build().
 */
package com.velrenix.network.intercept

import android.content.Context
import androidx.annotation.IntDef
import com.velrenix.network.dns.holder.DoHDNSHolder
import com.velrenix.network.dns.holder.IPDirectDnsHolder
import org.chromium.net.CronetEngine
import org.chromium.net.DnsOptions
import org.chromium.net.RequestFinishedInfo
import org.json.JSONObject
import java.util.Date

class CronetEngineBuilder(context: Context) : CronetEngine.Builder(context) {

    companion object {
        const val DNS_IP = 0
        const val DNS_DOH = 1
    }

    @IntDef(DNS_IP, DNS_DOH)
    @Retention(AnnotationRetention.SOURCE)
    annotation class DnsType

    /**
     * Only one listener is kept, so a later call replaces the earlier one and null clears it.
     */
    private var listener: RequestFinishedInfo.Listener? = null

    @DnsType
    internal var dnsType = -1

    private var enableDnsStale = false

    private var enableHostCache = false

    /**
     * These overrides only call super and return this, so a chain keeps the CronetEngineBuilder
     * type and can still reach setDNSService and the other methods added here.
     */
    override fun setUserAgent(userAgent: String?): CronetEngineBuilder {
        super.setUserAgent(userAgent)
        return this
    }

    override fun setStoragePath(value: String?): CronetEngineBuilder {
        super.setStoragePath(value)
        return this
    }

    override fun enableBrotli(value: Boolean): CronetEngineBuilder {
        super.enableBrotli(value)
        return this
    }

    override fun enableQuic(value: Boolean): CronetEngineBuilder {
        super.enableQuic(value)
        return this
    }

    override fun setLibraryLoader(loader: CronetEngine.Builder.LibraryLoader?): CronetEngineBuilder {
        super.setLibraryLoader(loader)
        return this
    }

    override fun enableHttp2(value: Boolean): CronetEngineBuilder {
        super.enableHttp2(value)
        return this
    }

    override fun enableHttpCache(cacheMode: Int, maxSize: Long): CronetEngineBuilder {
        super.enableHttpCache(cacheMode, maxSize)
        return this
    }

    override fun addQuicHint(
        host: String?,
        port: Int,
        alternatePort: Int
    ): CronetEngineBuilder {
        super.addQuicHint(host, port, alternatePort)
        return this
    }

    override fun addPublicKeyPins(
        hostName: String?,
        pinsSha256: Set<ByteArray>?,
        includeSubdomains: Boolean,
        expirationDate: Date?
    ): CronetEngineBuilder {
        super.addPublicKeyPins(hostName, pinsSha256, includeSubdomains, expirationDate)
        return this
    }

    override fun enablePublicKeyPinningBypassForLocalTrustAnchors(value: Boolean): CronetEngineBuilder {
        super.enablePublicKeyPinningBypassForLocalTrustAnchors(value)
        return this
    }

    override fun enableNetworkQualityEstimator(value: Boolean): CronetEngineBuilder {
        super.enableNetworkQualityEstimator(value)
        return this
    }

    override fun setThreadPriority(priority: Int): CronetEngineBuilder {
        super.setThreadPriority(priority)
        return this
    }

    /**
     * All DNS choices reach the delegate through this method. Callers cannot pass their own
     * experimental options. They are kept as the parsed options too, since build() lays the
     * stale DNS options over those and hands the result to the delegate.
     */
    private fun setExperimentalOptions(options: String?): CronetEngineBuilder {
        mBuilderDelegate.setExperimentalOptions(options)
        // Null clears the parsed options, and a string that is not valid JSON makes JSONObject
        // throw JSONException.
        mParsedExperimentalOptions = options?.let { JSONObject(it) }
        return this
    }

    fun addRequestFinishedListener(listener: RequestFinishedInfo.Listener?) {
        this.listener = listener
    }

    /**
     * 设置DNS的类型
     * @param type 取值DNS_IP，DNS_DOH。
     * DNS_IP：域名解析通过ip直连。
     * DNS_DOH：通过HTTPS协议进行ip查询
     */
    fun setDNSService(@DnsType type: Int): CronetEngineBuilder {
        // A value other than DNS_IP or DNS_DOH sets no options but is still stored in dnsType.
        when (type) {
            DNS_IP -> {
                setExperimentalOptions(IPDirectDnsHolder.getCronetDNSOptions())
            }
            DNS_DOH -> {
                setExperimentalOptions(DoHDNSHolder.getCronetDNSOptions())
            }
        }
        dnsType = type
        return this
    }

    /**
     * 设置是否启动Dns缓存，默认为false
     * @param enableDnsStale 是否启动配置
     */
    fun enableDnsStale(enableDnsStale: Boolean): CronetEngineBuilder {
        // This form leaves enableHostCache as it was, which is false unless the two-argument form
        // set it.
        this.enableDnsStale = enableDnsStale
        return this
    }

    /**
     * 设置是否启动Dns缓存，默认为false
     * @param enableDnsStale 是否启动配置
     * @param enableHostCache 是否持久化缓存，如果设置成true，进程重启后仍然有缓存
     */
    fun enableDnsStale(enableDnsStale: Boolean, enableHostCache: Boolean): CronetEngineBuilder {
        this.enableDnsStale = enableDnsStale
        this.enableHostCache = enableHostCache
        return this
    }

    /**
     * Reads the holder's options again and replaces the experimental options, leaving dnsType
     * unchanged.
     */
    internal fun refreshDNSIP() : CronetEngineBuilder {
        return setExperimentalOptions(IPDirectDnsHolder.getCronetDNSOptions())
    }

    internal fun refreshDNSDoH() : CronetEngineBuilder {
        return setExperimentalOptions(DoHDNSHolder.getCronetDNSOptions())
    }

    override fun build(): CronetEngine {
        // Stale options are built only here. A fresh lookup gets 500 ms before a stale entry may
        // be used, stale entries may come from another network, and they are also used when the
        // name does not resolve.
        if (enableDnsStale) {
            val staleOptions = DnsOptions.StaleDnsOptions
                .builder()
                .setFreshLookupTimeoutMillis(500L)
                .setMaxExpiredDelayMillis(0L)
                .allowCrossNetworkUsage(true)
                .useStaleOnNameNotResolved(true)

            val options = DnsOptions
                .builder()
                .enableStaleDns(true)
                .persistHostCache(enableHostCache)
                .setStaleDnsOptions(staleOptions)
            // persistHostCache follows enableHostCache, so the host cache is kept on disk only
            // when the two-argument enableDnsStale asked for it.
            setDnsOptions(options)
        }
        val engine = super.build()
        listener?.let {
            // The listener is added to the new engine, so it receives results only for requests
            // made on this engine.
            engine.addRequestFinishedListener(it)
        }
        return engine
    }

}
