/*
 * Checks the rules in the extension functions and in DownCountHelper with plain JUnit and
 * hand-built responses. The rules covered are which protocols and TLS versions enableH2 and
 * enableTls13 set, which response codes and Cronet error messages give a downgrade code or count
 * toward the limit, and when the helper calls its listener.
 */
package com.velrenix.network

import com.velrenix.network.extension.NONE_NET_DOWN_CODE
import com.velrenix.network.extension.enableH2
import com.velrenix.network.extension.enableTls13
import com.velrenix.network.extension.isNetDownCount
import com.velrenix.network.extension.isNetDownRequest
import com.velrenix.network.intercept.CronetInterceptListener
import com.velrenix.network.intercept.DownCountHelper

import java.io.IOException

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.TlsVersion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * A minimal response in which only the code varies; Response.Builder needs the request,
     * protocol and message to build.
     */
    private fun response(code: Int) = Response.Builder()
        .request(Request.Builder().url("http://localhost/").build())
        .protocol(Protocol.HTTP_1_1)
        .code(code)
        .message("")
        .build()

    @Test
    fun enableH2AndEnableTls13SetProtocolsAndTlsVersions() {
        val off = OkHttpClient.Builder().enableH2(false).enableTls13(false).build()
        val on = OkHttpClient.Builder().enableH2(true).enableTls13(true).build()

        assertEquals(listOf(Protocol.HTTP_1_1), off.protocols)
        // With TLS 1.3 off, the first connection spec allows TLS 1.2 only.
        assertEquals(listOf(TlsVersion.TLS_1_2), off.connectionSpecs[0].tlsVersions)
        assertEquals(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1), on.protocols)
        // With both on, the client gets OkHttp's stock MODERN_TLS and CLEARTEXT specs.
        assertEquals(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT), on.connectionSpecs)
    }

    @Test
    fun responseAndCronetErrorCodesDecideWhatIsCountedAndDowngraded() {
        // 404 and 505 return their own code as the downgrade code, while 429 and 503 return
        // NONE_NET_DOWN_CODE.
        assertEquals(404, response(404).isNetDownRequest())
        assertEquals(505, response(505).isNetDownRequest())
        assertEquals(NONE_NET_DOWN_CODE, response(429).isNetDownRequest())
        assertEquals(NONE_NET_DOWN_CODE, response(503).isNetDownRequest())
        // Counting is a separate rule: a 503 counts toward the limit without a downgrade, while a
        // 429 or a 302 does neither.
        assertTrue(response(503).isNetDownCount())
        assertFalse(response(429).isNetDownCount())
        assertFalse(response(302).isNetDownCount())

        // A message naming a listed Cronet error maps to a code, as these asserts show; other
        // text, or no message at all, gives NONE_NET_DOWN_CODE.
        assertEquals(1047, IOException("net::ERR_CONNECTION_REFUSED").isNetDownRequest())
        assertEquals(1005, IOException("ERR_NAME_NOT_RESOLVED, code 105").isNetDownRequest())
        assertEquals(NONE_NET_DOWN_CODE, IOException("System error").isNetDownRequest())
        assertEquals(NONE_NET_DOWN_CODE, IOException().isNetDownRequest())
    }

    @Test
    fun downCountHelperCallsTheListenerFromTheLimitOnUntilReset() {
        var downgrades = 0
        var callbacks = 0
        val helper = DownCountHelper().apply {
            limitDownCount = 2
            listener = object : CronetInterceptListener {
                override fun onDowngrade() {
                    downgrades++
                }
            }
        }

        // With limit 2, the first trigger only counts; the second reaches the limit, and it and
        // the third both call the listener and the lambda, hence 2 and 2.
        helper.triggerDown { callbacks++ }
        assertFalse(helper.isAboveLimit())
        helper.triggerDown { callbacks++ }
        helper.triggerDown { callbacks++ }
        assertTrue(helper.isAboveLimit())
        assertEquals(2, downgrades)
        assertEquals(2, callbacks)
        // resetCount brings the count back down, so isAboveLimit stays false until two more
        // triggers.
        helper.resetCount()
        assertFalse(helper.isAboveLimit())
    }
}
