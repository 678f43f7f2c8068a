/*
 * Sends each request through a Cronet-backed OkHttp interceptor, and when Cronet fails in a way
 * classified as network-down, it retries the request further down the OkHttp chain, with its host
 * swapped through hostMap where an entry exists. A shared DownCountHelper counts these failures
 * and any successful response resets it. While the count is at or above its limit, every request
 * skips Cronet and goes straight to the fallback. The Builder collects the engine, host map,
 * limit, listener and monitor factory, and build hands it to the private constructor. That
 * constructor may register a DNS refresh callback that swaps in a Cronet interceptor rebuilt from
 * refreshed DNS settings.
 */
package com.velrenix.network.intercept

import com.velrenix.network.dns.DNSConfig
import com.velrenix.network.dns.callback.DnsRefreshCallback
import com.velrenix.network.extension.NONE_NET_DOWN_CODE
import com.velrenix.network.extension.isNetDownCount
import com.velrenix.network.extension.isNetDownRequest
import com.google.net.cronet.okhttptransport.CronetInterceptor
import com.velrenix.networkmonitor.MonitorFactory
import com.velrenix.networkmonitor.MonitorHelper
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.chromium.net.CronetEngine

/**
 * @Description cronet网络拦截器，当网络异常时走okhttp网络链接
 * cronet网络需要设置以下几个参数：
 * 1. cronet拦截器，主要是用来处理真实的网络请求
 * 2. 拦截网络异常后的的请求
 * 3. 拦截释放域名
 */
class CronetRetryInterceptor private constructor(builder: Builder) : Interceptor {

    /**
     * This is a var because updateIntercept can replace it from a DNS refresh callback after
     * construction; intercept always reads the current value.
     */
    private var cronetInterceptor: CronetInterceptor

    /**
     * Null when the Builder was made from a ready CronetEngine; then there is nothing to rebuild
     * on a DNS refresh.
     */
    private val engineBuilder: CronetEngineBuilder?

    private val downCountHelper: DownCountHelper

    //需要被释放的域名
    private val hostMap: Map<String, String>?

    private var cronetMonitorFactory: MonitorFactory?

    private var dnsCronetInterceptor: CronetInterceptor? = null

    /**
     * Only a builder with dnsType DNS_IP or DNS_DOH registers a refresh callback. The CronetEngine
     * constructor leaves engineBuilder null, so it never registers one.
     */
    init {
        cronetInterceptor = builder.cronetInterceptor
        downCountHelper = builder.downCountHelper
        hostMap = builder.hostMap
        cronetMonitorFactory = builder.factory
        this.engineBuilder = builder.engineBuilder

        //根据DNS类型注册刷新回调
        when (engineBuilder?.dnsType) {
            CronetEngineBuilder.DNS_IP -> {
                DNSConfig.registerIPCallBack(object : DnsRefreshCallback {
                    override fun onRefresh() {
                        // refreshDNSIP yields the builder used to make the replacement engine; the
                        // DoH branch below works the same way with refreshDNSDoH.
                        updateIntercept(engineBuilder.refreshDNSIP())
                    }
                })
            }
            CronetEngineBuilder.DNS_DOH -> {
                DNSConfig.registerDohCallback(object : DnsRefreshCallback {
                    override fun onRefresh() {
                        updateIntercept(engineBuilder.refreshDNSDoH())
                    }
                })
            }
            else -> {}
        }
    }

    /**
     * Only the first refresh takes effect, because dnsCronetInterceptor, once set, acts as a
     * set-once flag; later callbacks return without building an engine.
     */
    private fun updateIntercept(engineBuilder: CronetEngineBuilder) {
        //如果已经更新则不在更新
        if (dnsCronetInterceptor != null) return
        // This builds a new CronetEngine from the refreshed builder; the engine made by the
        // Builder stays in use until this point.
        val interceptor = CronetInterceptor.newBuilder(engineBuilder.build()).build()
        cronetInterceptor = interceptor
        dnsCronetInterceptor = interceptor

    }

    override fun intercept(chain: Interceptor.Chain): Response {
        //处理域名降级问题
        if (downCountHelper.isAboveLimit()) {
            // Cronet is not tried at all here, and unlike requestDowngrade this path does not
            // report to MonitorHelper.downgrade.
            return chain.proceed(buildDownRequest(chain.request()))
        }
        try {
            val response = cronetInterceptor.intercept(chain)
            when {
                //正常请求
                response.isSuccessful                                             -> {
                    //重置限流
                    resetDownCount()
                }
                //域名相关错误
                response.isNetDownCount()                                         -> {
                    //计算限流
                    triggerDownCount()
                    // This response has already been counted. If it has no downgrade code, the
                    // Cronet response is returned as is; otherwise it is closed first.
                    val netDownCode = response.isNetDownRequest()
                    if (netDownCode != NONE_NET_DOWN_CODE) {
                        response.close()
                        return requestDowngrade(chain, netDownCode)
                    }
                }

                //http 4XX，5XX不进行请求oknet降级，交由业务层处理
                else                                                             -> {

                }
            }
            // Reached by successful responses, 4xx and 5xx responses, and counted responses whose
            // downgrade code is NONE_NET_DOWN_CODE.
            return response
        } catch (t: Exception) {
            //计算限流
            //对异常进行分类
            val netDownCode = t.isNetDownRequest()
            // For exceptions, counting happens only when a downgrade code is found. Any other
            // exception is rethrown without changing the count, unlike responses, which are
            // counted before they are classified.
            if (netDownCode != NONE_NET_DOWN_CODE) {
                triggerDownCount()
                return requestDowngrade(chain, netDownCode)
            }
            throw t
        }
    }


    class Builder {

        internal val cronetInterceptor: CronetInterceptor

        internal val downCountHelper: DownCountHelper = DownCountHelper()

        internal var hostMap: Map<String, String>? = null

        internal var factory: MonitorFactory? = null

        internal var engineBuilder: CronetEngineBuilder? = null

        /**
         * engineBuilder stays null, so the interceptor built from this Builder never registers a
         * DNS refresh callback.
         */
        constructor(engine: CronetEngine) {
            cronetInterceptor = CronetInterceptor.newBuilder(engine).build()
        }

        constructor(engineBuilder: CronetEngineBuilder) {
            // The engine is built immediately, and the builder is kept so that a later DNS refresh
            // can rebuild it.
            this.cronetInterceptor = CronetInterceptor.newBuilder(engineBuilder.build()).build()
            this.engineBuilder = engineBuilder
        }

        /**
         * 设置对应的降级域名，range key:需降级的域名
         * @param hostMap
         * @return
         */
        fun setHostMap(hostMap: Map<String, String>? = null): Builder {
            this.hostMap = hostMap
            return this
        }

        /**
         * 设置网络失败降级
         * @param limitDownCount
         * @return
         */
        fun setDowngradeCount(limitDownCount: Int): Builder {
            // Overrides DownCountHelper's default of 10. For example, with a limit of 3 the third
            // counted failure fires the listener, and from then on every request skips Cronet.
            downCountHelper.limitDownCount = limitDownCount
            return this
        }

        /**
         * 请求失败降级监听
         * @param listener
         * @return
         */
        fun setDowngradeListener(listener: CronetInterceptListener? = null): Builder {
            downCountHelper.listener = listener
            return this
        }

        //eventListener
        fun eventListenerFactory(eventFactory: MonitorFactory?): Builder {
            if (eventFactory == null) {
                return this
            }
            // The filter is switched on here, and triggerDownCount switches it off once the
            // failure count reaches the limit.
            eventFactory.setCronetFilter(true)
            this.factory = eventFactory
            return this
        }

        fun build(): CronetRetryInterceptor {
            return CronetRetryInterceptor(this)
        }
    }

    /**
     * Reports the rewritten request and its error code to MonitorHelper before proceeding, so the
     * monitor sees why the request left Cronet.
     */
    private fun requestDowngrade(chain: Interceptor.Chain, errorCode: Int): Response {
        val request = chain.request()
        val newRequest = buildDownRequest(request)
        MonitorHelper.downgrade(chain, newRequest, errorCode)
        return chain.proceed(newRequest)
    }

    private fun triggerDownCount() {
        downCountHelper.triggerDown {
            cronetMonitorFactory?.setCronetFilter(false)
        }

    }

    private fun resetDownCount() {
        downCountHelper.resetCount()
    }


    /**
     * A null hostMap or a host with no entry returns the same Request object. Otherwise only the
     * host is replaced, and the URL's scheme, path and query are kept.
     */
    private fun buildDownRequest(request: Request): Request {
        //替换域名请求
        val url = request.url
        val host = url.host
        val downHost = hostMap?.get(host)
        if (downHost != null) {
            val newUrl = url.newBuilder().host(downHost).build()
            return request.newBuilder().url(newUrl).build()
        }
        return request
    }
}
