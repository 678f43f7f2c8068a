/*
 * A single-method listener that IPDirectDnsHolder calls once every ranked host has finished.
 */
package com.velrenix.network.dns.callback

/**
 * DNS刷新回调
 */
fun interface DnsRefreshCallback {
    fun onRefresh()
}
