/*
 * Both methods look up the listener by the chain's Call, which MonitorFactory.MonitorListener put
 * into listeners at callStart.
 */
package com.velrenix.networkmonitor

import java.util.concurrent.ConcurrentHashMap

import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.Request

/**
 * Lets the interceptors tell a call's MonitorFactory listener about a rewritten or downgraded
 * request. A call without such a listener is left alone.
 */
internal object MonitorHelper {
    /**
     * Listeners of the running calls; each leaves when its call ends.
     */
    val listeners = ConcurrentHashMap<Call, MonitorFactory.MonitorListener>()

    fun updateRequest(chain: Interceptor.Chain, request: Request) {
        listeners[chain.call()]?.url = request.url.toString()
    }

    /**
     * The URL and the code are set together, so report logs both, and the non-null code also gets
     * the call logged while the Cronet filter is on.
     */
    fun downgrade(chain: Interceptor.Chain, newRequest: Request, errorCode: Int) {
        listeners[chain.call()]?.apply {
            url = newRequest.url.toString()
            downgradeCode = errorCode
        }
    }
}
