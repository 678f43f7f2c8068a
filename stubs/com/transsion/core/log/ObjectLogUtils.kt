/*
 * Logs via Log.i, using the builder's global tag when tag is null.
 */
package com.transsion.core.log

import android.util.Log

/**
 * Stand-in for the logger that LogUtils builds, which no reachable registry serves. Only the
 * members LogUtils calls are here: each line goes to android.util.Log under the given tag, or the
 * global tag when none is given. The head and border switches shape only the real logger's layout,
 * so they are taken and left unused.
 */
class ObjectLogUtils private constructor(private val globalTag: String) {

    fun i(tag: String?, msg: String) {
        Log.i(tag ?: globalTag, msg)
    }

    class Builder {
        private var globalTag = ""

        fun setGlobalTag(tag: String) = apply { globalTag = tag }

        fun setLogHeadSwitch(enable: Boolean) = this

        fun setBorderSwitch(enable: Boolean) = this

        fun create() = ObjectLogUtils(globalTag)
    }
}
