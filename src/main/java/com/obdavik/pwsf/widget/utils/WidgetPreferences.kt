/*
 * Stores per-widget boolean settings in one private SharedPreferences file. Each key is a prefix
 * plus the widget id, so several widget instances keep separate flags. Getters fall back to
 * defaults when nothing was saved, and setters write with apply(). The clear methods either drop
 * one widget's three keys or wipe the whole file.
 */
package com.obdavik.pwsf.widget.utils

import android.content.Context
import android.content.SharedPreferences

class WidgetPreferences(context: Context) {
    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "exhibition_widget_prefs"
        // Keys join prefix and id, e.g. widget id 42 gives auto_refresh_42, show_expired_42 and
        // configured_42.
        private const val KEY_AUTO_REFRESH_PREFIX = "auto_refresh_"
        private const val KEY_SHOW_EXPIRED_PREFIX = "show_expired_"
        private const val KEY_CONFIGURED_PREFIX = "configured_"
        
        // 默认值
        private const val DEFAULT_AUTO_REFRESH = true
        private const val DEFAULT_SHOW_EXPIRED = false
    }

    fun isAutoRefreshEnabled(appWidgetId: Int): Boolean {
        return sharedPreferences.getBoolean(
            KEY_AUTO_REFRESH_PREFIX + appWidgetId,
            DEFAULT_AUTO_REFRESH
        )
    }

    /**
     * apply() updates memory at once and writes to disk in the background, so a read right after
     * this call already sees the new value.
     */
    fun setAutoRefreshEnabled(appWidgetId: Int, enabled: Boolean) {
        sharedPreferences.edit().putBoolean(
            KEY_AUTO_REFRESH_PREFIX + appWidgetId,
            enabled
        ).apply()
    }

    fun isShowExpiredEnabled(appWidgetId: Int): Boolean {
        return sharedPreferences.getBoolean(
            KEY_SHOW_EXPIRED_PREFIX + appWidgetId,
            DEFAULT_SHOW_EXPIRED
        )
    }

    fun setShowExpiredEnabled(appWidgetId: Int, enabled: Boolean) {
        sharedPreferences.edit().putBoolean(
            KEY_SHOW_EXPIRED_PREFIX + appWidgetId,
            enabled
        ).apply()
    }

    /**
     * With no saved entry this returns false, so a widget counts as unconfigured until
     * setWidgetConfigured stores true.
     */
    fun isWidgetConfigured(appWidgetId: Int): Boolean {
        return sharedPreferences.getBoolean(
            KEY_CONFIGURED_PREFIX + appWidgetId,
            false
        )
    }

    fun setWidgetConfigured(appWidgetId: Int, configured: Boolean) {
        sharedPreferences.edit().putBoolean(
            KEY_CONFIGURED_PREFIX + appWidgetId,
            configured
        ).apply()
    }

    /**
     * All three removals are grouped into one edit, e.g. id 7 removes configured_7, auto_refresh_7
     * and show_expired_7; other widgets' keys stay.
     */
    fun clearWidgetPreferences(appWidgetId: Int) {
        sharedPreferences.edit().apply {
            remove(KEY_CONFIGURED_PREFIX + appWidgetId)
            remove(KEY_AUTO_REFRESH_PREFIX + appWidgetId)
            remove(KEY_SHOW_EXPIRED_PREFIX + appWidgetId)
            apply()
        }
    }

    /**
     * Removes every key in this file, covering all widgets at once.
     */
    fun clearAllPreferences() {
        sharedPreferences.edit().clear().apply()
    }
}
