/*
 * Sends info messages to one ObjectLogUtils logger tagged "Network".
 */
package com.velrenix.network.utils

import com.transsion.core.log.ObjectLogUtils

object LogUtils {
    /**
     * Declared before GLOBAL_TAG yet still gets its value, since a const val is inlined at compile
     * time.
     */
    private val log = ObjectLogUtils.Builder()
        .setGlobalTag(GLOBAL_TAG)
        .setLogHeadSwitch(true)
        .setBorderSwitch(false)
        .create()

    private const val GLOBAL_TAG = "Network"

    fun i(info: String) {
        log.i(GLOBAL_TAG, info)
    }
}
