/*
 * Ranks up to 64 candidate addresses by TCP reachability on one port and puts the first address to
 * connect at the front. rankIP submits one probe per address to a completion service that runs on
 * DNSHolder's shared executor. It then reads results in the order they finish: each failure
 * removes its address, and the first success moves its address to the front and cancels the probes
 * still running. The address list, the futures and the completion service belong to the instance
 * and hold the state of one ranking pass.
 */
package com.velrenix.network.dns.request

import com.velrenix.network.dns.holder.DNSHolder
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Future

class IPRankSelect(
    list: List<String>,
    private val port: Int
) {

    data class ConnectState(
        val ip: String,
        val state: Int
    )

    companion object {
        private const val STATE_SUCCESS = 1

        private const val STATE_ERROR = 2
    }

    private val timeout = 5000

    /**
     * Only the first 64 addresses are probed, and a shorter list is kept whole; the copy is
     * mutable because rankIP reorders it and removes from it.
     */
    private val limitList = list.take(64).toMutableList()

    private val service = ExecutorCompletionService<ConnectState>(DNSHolder.executorService)

    private val futureList = mutableListOf<Future<ConnectState>>()

    /**
     * If every probe fails, every address is removed and the result is empty. If submit, take or
     * get throws, the list is returned as it stood then.
     */
    fun rankIP(): List<String> {
        try {
            limitList.forEach { ip ->
                val future = service.submit(Callable<ConnectState> {
                    val state = checkConnectionSpeed(ip)
                    return@Callable ConnectState(ip, state)
                })
                futureList.add(future)
            }
            // The loop takes at most one result per submitted future, so take() never waits for a
            // probe that was not submitted.
            var i = 0
            val size = futureList.size
            while (i < size) {
                val connectState = service.take().get()
                // Example with addresses A, B, C: if A fails first and then B succeeds, A is
                // removed, B moves to index 0 and the result is B, C, since C is cancelled
                // untested and keeps its place.
                if (connectState.state == STATE_SUCCESS) {
                    moveToFirst(connectState.ip, limitList)
                    // Probes still running are interrupted once a winner is known, and the
                    // addresses they were testing stay in the list.
                    cancelFutures()
                    break
                } else if (connectState.state == STATE_ERROR) {
                    limitList.remove(connectState.ip)
                }
                i++
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return limitList
    }

    /**
     * A connect that completes within timeout gives STATE_SUCCESS; any exception, such as an
     * unresolvable host, a refusal or a timeout, gives STATE_ERROR, and the socket is closed in
     * both cases.
     */
    private fun checkConnectionSpeed(ip: String): Int {
        val socket = Socket()
        return try {
            val inetSocketAddress = InetSocketAddress(ip, port)
            // The timeout is in milliseconds, so a silent address holds a pool thread for up to
            // 5000 ms.
            socket.connect(inetSocketAddress, timeout)
            STATE_SUCCESS
        } catch (e: Exception) {
            e.printStackTrace()
            STATE_ERROR
        } finally {
            socket.close()
        }
    }

    private fun cancelFutures() {
        futureList.forEach {
            if (!it.isDone)
                it.cancel(true)
        }
    }

    private fun moveToFirst(ip: String, list: MutableList<String>) {
        list.remove(ip)
        list.add(0, ip)
    }

}
