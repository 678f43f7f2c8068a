/*
 * Resolves hostnames for OkHttp by trying the fixed host-to-IP table first. It falls back to DoH
 * when that table gives no address for the host.
 */
package com.velrenix.network.dns

import com.velrenix.network.dns.holder.DoHDNSHolder
import com.velrenix.network.dns.holder.IPDirectDnsHolder

import java.net.InetAddress

import okhttp3.Dns

object OkHttpDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val ips = IPDirectDnsHolder.lookup(hostname)
        return if (ips.isNullOrEmpty()) {
            // 如果IP直连解析失败，则使用DoH解析
            DoHDNSHolder.lookup(hostname)
        } else {
            ips
        }

    }
}
