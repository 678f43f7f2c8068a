/*
 * Rewrites each request's host by looking it up in domainABMap, reports the rewritten request to
 * MonitorHelper.updateRequest, and then proceeds. A host with no entry passes through unchanged
 * and unreported.
 */
package com.velrenix.network.intercept

import com.velrenix.networkmonitor.MonitorHelper
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * @Description 域名下降拦截
 * domainAB 中key为：需释放的域名，value:下降的域名
 */
class DomainIntercept(private val domainABMap: Map<String, String>) :
    Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originRequest = chain.request()
        val originUrl = originRequest.url
        // The lookup is an exact match on OkHttp's canonical lowercase host, so map keys must be
        // lowercase to match.
        val newHost = domainABMap[originRequest.url.host]
        val newRequest =
            newHost?.let {
                val newUrl = originUrl.newBuilder().host(it).build()
                val request =
                    originRequest.newBuilder()
                        .url(newUrl)
                        .build()
                MonitorHelper.updateRequest(chain, request)
                request
            } ?: originRequest
        return chain.proceed(newRequest)
    }
}
