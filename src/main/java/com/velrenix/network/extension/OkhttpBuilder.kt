/*
 * Builder extensions that turn HTTP/2 and TLS 1.3 on or off for an OkHttp client. Each one
 * replaces the builder's protocol list or connection-spec list and returns the same builder for
 * chaining.
 */
package com.velrenix.network.extension

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.TlsVersion

fun OkHttpClient.Builder.enableH2(enable: Boolean): OkHttpClient.Builder {
    if (!enable) {
        protocols(listOf(Protocol.HTTP_1_1))
    } else {
        protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
    }
    return this
}

fun OkHttpClient.Builder.enableTls13(enable: Boolean): OkHttpClient.Builder {
    if (!enable) {
        // With TLS 1.3 off, the modern spec is narrowed to TLS 1.2 only, and cleartext connections
        // stay allowed.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build()
        connectionSpecs(mutableListOf(spec,ConnectionSpec.CLEARTEXT))
    } else {
        connectionSpecs(listOf(ConnectionSpec.MODERN_TLS,ConnectionSpec.CLEARTEXT))
    }
    return this
}
