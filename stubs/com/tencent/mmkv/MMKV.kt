/*
 * Unlike MMKV, initialize creates no directory: this stub never reads the path it returns under
 * filesDir, since every id is a SharedPreferences file.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * Stand-in for Tencent's MMKV, whose native store cannot load on this JVM. Only the members that
 * CacheUtils calls are here. Each id keeps its values in the SharedPreferences of the context given
 * to initialize, and like MMKV every write takes effect at once: the editor it returns needs no
 * apply.
 */
class MMKV private constructor(private val prefs: SharedPreferences) {

    fun putString(key: String, value: String?): SharedPreferences.Editor =
        write { it.putString(key, value) }

    fun remove(key: String): SharedPreferences.Editor = write { it.remove(key) }

    fun clear(): SharedPreferences.Editor = write { it.clear() }

    fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)

    private fun write(change: (SharedPreferences.Editor) -> SharedPreferences.Editor) =
        change(prefs.edit()).also { it.apply() }

    companion object {
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext ?: context
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV {
            val context = context
                ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            return MMKV(context.getSharedPreferences(mmapID, Context.MODE_PRIVATE))
        }
    }
}
