/*
 * Runs the same put, remove and clear checks on CacheUtils twice, once over SharedPreferences and
 * once with MMKV enabled. It also checks that writes made before initCache are dropped. Reading
 * the "NETWORK_CACHE_DNS" preferences directly shows that every write lands there in both modes.
 */
package com.velrenix.network

import android.content.Context

import com.velrenix.network.cache.CacheUtils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Forgets the stores, as a new process would. */
    private fun forgetStores() = listOf("kv", "sp").forEach {
        // Sets the kv and sp fields to null by reflection, so initCache starts from nothing; if
        // either field is renamed, this throws.
        CacheUtils::class.java.getDeclaredField(it).apply { isAccessible = true }.set(CacheUtils, null)
    }

    @Test
    fun keepsRemovesAndClearsOverEachStoreAndIgnoresWritesBeforeInit() {
        forgetStores()
        CacheUtils.putString("early", "1")
        // With no store set up, putString keeps nothing and getString answers null.
        assertNull(CacheUtils.getString("early"))

        for (mmkv in listOf(false, true)) {
            forgetStores()
            CacheUtils.initCache(context, enableMMKV = mmkv, needInitMMKV = mmkv)
            CacheUtils.putString("a", "1")
            CacheUtils.putString("b", "2")
            val stored = context.getSharedPreferences("NETWORK_CACHE_DNS", Context.MODE_PRIVATE)
            assertEquals("1", stored.getString("a", null))
            CacheUtils.remove("a")
            assertNull(CacheUtils.getString("a"))
            assertEquals("2", CacheUtils.getString("b"))
            CacheUtils.clear()
            assertNull(stored.getString("b", null))
        }
    }
}
