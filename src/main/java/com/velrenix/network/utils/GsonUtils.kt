/*
 * Parses JSON strings into a given class through one shared default Gson instance.
 */
package com.velrenix.network.utils

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

object GsonUtils {
    /**
     * Built on first use, then reused by every call.
     */
    private val gson by lazy { GsonBuilder().create() }

    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(json: String?, classT: Class<T>): T {
        return gson.fromJson(json, classT)
    }
}
