/*
 * Persists the exhibition list as Gson JSON in private SharedPreferences, together with the time
 * it was written. The stored list counts as stale thirty minutes after that time. Every list read
 * first checks isCacheExpired, so a missing or zero timestamp means no usable data.
 * saveExhibitions writes the list and timestamp in one edit, and clearCache removes both.
 */
package com.obdavik.pwsf.widget.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Date

/**
 * 展览缓存管理类
 */
class ExhibitionCache(context: Context) {

    companion object {
        private const val TAG = "ExhibitionCache"
        private const val PREFS_NAME = "exhibition_widget_cache"
        private const val KEY_EXHIBITIONS = "exhibitions"
        private const val KEY_CACHE_TIME = "cache_time"
        private const val CACHE_EXPIRY_TIME = 30 * 60 * 1000L // 30分钟
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * 保存展览到缓存
     */
    fun saveExhibitions(exhibitions: List<Exhibition>) {
        try {
            // Both keys go into one edit block, so the list and its timestamp are applied together
            // and stay paired.
            sharedPreferences.edit {
                putString(KEY_EXHIBITIONS, gson.toJson(exhibitions))
                putLong(KEY_CACHE_TIME, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            Log.e(TAG, "保存缓存失败", e)
        }
    }

    /**
     * 从缓存加载展览
     */
    fun getExhibitions(): List<Exhibition> {
        return try {
            // Expired data is never returned, even though it stays stored until it is overwritten
            // or cleared.
            if (isCacheExpired()) {
                emptyList()
            } else {
                val json = sharedPreferences.getString(KEY_EXHIBITIONS, null)
                if (json.isNullOrEmpty()) {
                    emptyList()
                } else {
                    // The TypeToken keeps the generic element type that erasure would drop, so
                    // Gson builds Exhibition objects instead of plain maps.
                    val type = object : TypeToken<List<Exhibition>>() {}.type
                    gson.fromJson(json, type) ?: emptyList()
                }
            }
        } catch (e: Exception) {
            // Any read or parse failure degrades to an empty list, which callers cannot tell apart
            // from an empty cache.
            Log.e(TAG, "从缓存加载展览失败", e)
            emptyList()
        }
    }

    /**
     * 获取上次更新时间
     */
    fun getLastUpdated(): Date? {
        val cacheTime = sharedPreferences.getLong(KEY_CACHE_TIME, 0L)
        // A zero or absent timestamp is reported as null rather than as the epoch.
        return if (cacheTime > 0) Date(cacheTime) else null
    }

    /**
     * 获取缓存时间戳
     */
    fun getCacheTime(): Long {
        return sharedPreferences.getLong(KEY_CACHE_TIME, 0L)
    }

    /**
     * 缓存是否已过期
     */
    fun isCacheExpired(): Boolean {
        val cacheTime = sharedPreferences.getLong(KEY_CACHE_TIME, 0L)
        if (cacheTime == 0L) return true

        val currentTime = System.currentTimeMillis()
        // The comparison is strictly greater, so an entry exactly 30 minutes old still counts as
        // valid.
        return (currentTime - cacheTime) > CACHE_EXPIRY_TIME
    }

    /**
     * 获取缓存剩余时间（秒）
     */
    fun getCacheRemainingTime(): Long {
        val cacheTime = sharedPreferences.getLong(KEY_CACHE_TIME, 0L)
        if (cacheTime == 0L) return 0L

        val currentTime = System.currentTimeMillis()
        val elapsedTime = currentTime - cacheTime
        // Example: after 630500 ms have elapsed, 1169500 ms remain, and the integer division below
        // yields 1169 seconds.
        val remainingTime = CACHE_EXPIRY_TIME - elapsedTime

        return if (remainingTime > 0) remainingTime / 1000 else 0L
    }

    /**
     * 清除缓存
     */
    fun clearCache() {
        try {
            sharedPreferences.edit {
                remove(KEY_EXHIBITIONS)
                remove(KEY_CACHE_TIME)
            }
            Log.d(TAG, "Successfully cleared exhibition cache")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear exhibition cache", e)
        }
    }
}
