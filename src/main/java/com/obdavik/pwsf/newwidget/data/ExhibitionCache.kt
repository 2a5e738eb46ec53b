/*
 * Stores a list of ExhibitionModel as a Gson JSON string in a private SharedPreferences file,
 * together with the time it was saved, and reads both back. saveExhibitions writes the list and
 * timestamp together. getCachedExhibitions decodes the list, and isCacheExpired compares the
 * stored time against a 30-minute window. clearCache removes both keys. Saving, loading and
 * clearing catch exceptions and only log them, and loading falls back to an empty list.
 */
package com.obdavik.pwsf.newwidget.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

/**
 * 展览数据缓存工具类
 */
object ExhibitionCache {
    private const val TAG = "ExhibitionCache"
    private const val PREFS_NAME = "exhibition_widget_prefs"
    private const val KEY_EXHIBITIONS = "cached_exhibitions"
    private const val KEY_LAST_UPDATED = "last_updated"
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private val CACHE_EXPIRATION_TIME = 30 * 60 * 1000L // 30分钟
    private val gson = Gson()
    
    /**
     * 获取SharedPreferences实例
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * 缓存展览数据
     */
    fun saveExhibitions(context: Context, exhibitions: List<ExhibitionModel>) {
        try {
            val prefs = getPreferences(context)
            val json = gson.toJson(exhibitions)
            
            // Both keys go through one editor, so the list and its timestamp are applied together;
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit().apply {
                putString(KEY_EXHIBITIONS, json)
                putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                apply()
            }
            
            Log.d(TAG, "Successfully saved ${exhibitions.size} exhibitions to cache")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save exhibitions to cache: ${e.message}", e)
        }
    }
    
    /**
     * 从缓存加载展览数据
     */
    fun getCachedExhibitions(context: Context): List<ExhibitionModel> {
        return try {
            val prefs = getPreferences(context)
            val json = prefs.getString(KEY_EXHIBITIONS, null)
            
            // A missing key or an empty string both count as no cache.
            if (json.isNullOrEmpty()) {
                Log.d(TAG, "No cached exhibitions found")
                return emptyList()
            }
            
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // ExhibitionModel objects rather than generic maps.
            val type = object : TypeToken<List<ExhibitionModel>>() {}.type
            val exhibitions = gson.fromJson<List<ExhibitionModel>>(json, type)
            Log.d(TAG, "Successfully loaded ${exhibitions.size} exhibitions from cache")
            exhibitions
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load exhibitions from cache: ${e.message}", e)
            emptyList()
        }
    }
    
    /**
     * 获取上次更新时间
     */
    fun getLastUpdatedTime(context: Context): Date? {
        val prefs = getPreferences(context)
        // -1 is the default when nothing was saved, and any value not above zero is reported as
        // never updated.
        val timestamp = prefs.getLong(KEY_LAST_UPDATED, -1)
        
        return if (timestamp > 0) Date(timestamp) else null
    }
    
    /**
     * 检查缓存是否已过期
     */
    fun isCacheExpired(context: Context): Boolean {
        val lastUpdated = getLastUpdatedTime(context)
        if (lastUpdated == null) {
            Log.d(TAG, "No last updated time found, cache considered expired")
            return true
        }
        
        val now = System.currentTimeMillis()
        val elapsed = now - lastUpdated.time
        // The comparison is strict: a save 31 minutes ago gives 1,860,000 > 1,800,000, so the
        // cache is expired, while exactly 30 minutes is not.
        val isExpired = elapsed > CACHE_EXPIRATION_TIME
        
        Log.d(TAG, "Cache expired: $isExpired (elapsed: ${elapsed / 1000}s)")
        return isExpired
    }
    
    /**
     * 清除缓存
     */
    fun clearCache(context: Context) {
        try {
            val prefs = getPreferences(context)
            // With both keys gone, loading returns an empty list and isCacheExpired returns true.
            prefs.edit().apply {
                remove(KEY_EXHIBITIONS)
                remove(KEY_LAST_UPDATED)
                apply()
            }
            Log.d(TAG, "Successfully cleared cache")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear cache: ${e.message}", e)
        }
    }
    
    /**
     * 获取缓存状态信息
     */
    fun getCacheInfo(context: Context): String {
        // Each of the three calls reads the preferences separately.
        val exhibitions = getCachedExhibitions(context)
        val lastUpdated = getLastUpdatedTime(context)
        val isExpired = isCacheExpired(context)
        
        return buildString {
            append("Cached exhibitions: ${exhibitions.size}\n")
            append("Last updated: ${lastUpdated ?: "Never"}\n")
            append("Is expired: $isExpired")
        }
    }
}
