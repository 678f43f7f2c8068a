/*
 * Stores DNS results in a key-value cache backed by MMKV or SharedPreferences, chosen by
 * initCache. Every accessor uses MMKV when it is set and otherwise uses SharedPreferences; before
 * initCache, writes do nothing and reads return null.
 */
package com.velrenix.network.cache

import android.content.Context
import android.content.SharedPreferences

import com.tencent.mmkv.MMKV

object CacheUtils {
    private const val CACHE_NAME = "NETWORK_CACHE_DNS"
    private var kv: MMKV? = null
    private var sp: SharedPreferences? = null
    fun initCache(context: Context, enableMMKV: Boolean, needInitMMKV: Boolean) {
        if (enableMMKV) {
            if (needInitMMKV) {
                // MMKV.initialize must run before mmkvWithID, and needInitMMKV lets the caller
                // skip it when MMKV is already initialized elsewhere.
                MMKV.initialize(context)
            }
            kv = MMKV.mmkvWithID(CACHE_NAME)
        } else {
            sp = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE)
        }
    }

    fun clear() {
        kv?.clear() ?: sp?.edit()?.clear()?.apply()
    }

    fun putString(key: String, value: String) {
        kv?.putString(key, value)?.apply() ?: sp?.edit()?.putString(key, value)?.apply()
    }

    fun remove(key: String) {
        kv?.remove(key)?.apply() ?: sp?.edit()?.remove(key)?.apply()
    }

    fun getString(key: String): String? {
        return if (kv != null) kv?.getString(key, null) else sp?.getString(key, null)
    }

}
