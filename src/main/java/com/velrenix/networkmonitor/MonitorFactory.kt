/*
 * Every call gets its own listener. The listener enters MonitorHelper.listeners at callStart, so
 * the interceptors can change its URL or downgrade code. It leaves that map at callEnd or
 * callFailed, before it logs its single line.
 */
package com.velrenix.networkmonitor

import com.velrenix.network.utils.LogUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Request

/**
 * Gives each call a listener that logs, when the call ends or fails, the URL finally requested,
 * the downgrade code, how long it took and the failure. While the Cronet filter is on, a call
 * that Cronet served (not downgraded) is left out, since Cronet's own request-finished listener
 * reports it.
 */
class MonitorFactory : EventListener.Factory {

    /**
     * Every listener's report reads this flag on the call's thread, so a value set through
     * setCronetFilter is seen by calls already running.
     */
    @Volatile
    private var cronetFilter = false

    fun setCronetFilter(filter: Boolean) {
        cronetFilter = filter
    }

    override fun create(call: Call): EventListener = MonitorListener(call)

    internal inner class MonitorListener(call: Call) : EventListener() {
        // Written by requestHeadersEnd and by MonitorHelper from the interceptor chain; report
        // logs whichever value came last.
        @Volatile
        var url = call.request().url.toString()

        @Volatile
        var downgradeCode: Int? = null

        // Reset at callStart, so took is measured from the start of the call.
        private var startNanos = System.nanoTime()

        override fun callStart(call: Call) {
            startNanos = System.nanoTime()
            MonitorHelper.listeners[call] = this
        }

        override fun requestHeadersEnd(call: Call, request: Request) {
            url = request.url.toString()
        }

        override fun callEnd(call: Call) = report(call, null)

        override fun callFailed(call: Call, ioe: IOException) = report(call, ioe)

        private fun report(call: Call, failure: IOException?) {
            MonitorHelper.listeners.remove(call)
            // With the filter on, a call that has no downgrade code is not logged, but it has
            // already left listeners, so the map never keeps calls that have ended.
            if (cronetFilter && downgradeCode == null) return
            // Nanoseconds divided by 1,000,000 give whole milliseconds, so 2,500,000 ns is logged
            // as "took: 2ms".
            val took = (System.nanoTime() - startNanos) / 1_000_000
            LogUtils.i(
                "Monitor url: $url" +
                    (downgradeCode?.let { ", downgrade: $it" } ?: "") +
                    ", took: ${took}ms" +
                    (failure?.let { ", failed: $it" } ?: "")
            )
        }
    }
}
