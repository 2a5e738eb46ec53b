/*
 * Builds and pushes the RemoteViews for every placed instance of the exhibition widget provider.
 * Each render shows one of four states: loading, error, empty, or up to three exhibition rows.
 * Refresh calls show the loading state at once and then hand the fetch to ExhibitionRefreshWorker.
 * Update calls read ExhibitionCache on an IO coroutine and switch to the main dispatcher before
 * rendering fresh cached data. Each render starts from a new RemoteViews of the same layout and
 * goes through updateAppWidget, which replaces the whole view, so each state path sets every
 * status layout's visibility and re-attaches the tap-to-refresh intent.
 */
package com.obdavik.pwsf.widget.utils

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import com.obdavik.pwsf.R
import com.obdavik.pwsf.widget.data.Exhibition
import com.obdavik.pwsf.widget.data.ExhibitionCache
import com.obdavik.pwsf.widget.provider.ExhibitionWidgetProvider
import com.obdavik.pwsf.widget.worker.ExhibitionRefreshWorker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 小组件更新工具类
 */
class WidgetUpdater(private val context: Context) {
    
    /**
     * Shared by every method that looks up placed widget ids or pushes views.
     */
    private val appWidgetManager = AppWidgetManager.getInstance(context)
    private val componentName = ComponentName(context, ExhibitionWidgetProvider::class.java)
    private val cache = ExhibitionCache(context)
    /**
     * Per-widget settings, read once for each widget id on every render.
     */
    private val preferences = WidgetPreferences(context)
    /**
     * Produces hour:minute text such as 14:05 for the last-update label.
     */
    private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    
    /**
     * 刷新所有小组件
     */
    fun refreshAllWidgets() {
        // Returns the ids of every placed instance of the provider; when none are placed, nothing
        // is launched and no Job exists to return.
        val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
        if (widgetIds.isNotEmpty()) {
            refreshWidgets(widgetIds)
        }
    }
    
    /**
     * 刷新指定小组件
     */
    fun refreshWidget(appWidgetId: Int): Job {
        // Wraps the single id so single-widget and batch refreshes share one path; the returned
        // Job lets the caller wait for or cancel the loading step.
        return refreshWidgets(intArrayOf(appWidgetId))
    }
    
    /**
     * 刷新小组件
     */
    fun refreshWidgets(appWidgetIds: IntArray): Job {
        // Runs in a new IO scope not tied to any lifecycle, so the call returns at once with the
        // job. Loading is shown before the worker is queued so a tap gives immediate feedback.
        return CoroutineScope(Dispatchers.IO).launch {
            // If showing the loading state or queuing the worker throws, the same widgets switch
            // to the error state; a null exception message falls back to a fixed text.
            try {
                // 立即更新UI显示加载状态
                withContext(Dispatchers.Main) {
                    showLoadingState(appWidgetIds)
                }
                
                // 通过 WorkManager 触发刷新
                ExhibitionRefreshWorker.triggerRefresh(context)
                
            } catch (e: Exception) {
                android.util.Log.e("WidgetUpdater", "刷新小组件失败", e)
                withContext(Dispatchers.Main) {
                    showErrorState(appWidgetIds, e.message ?: "未知错误")
                }
            }
        }
    }
    
    /**
     * 更新所有小组件
     */
    fun updateAllWidgets() {
        val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
        if (widgetIds.isNotEmpty()) {
            updateWidgets(widgetIds)
        }
    }
    
    /**
     * 更新小组件
     */
    fun updateWidgets(appWidgetIds: IntArray) {
        android.util.Log.d("WidgetUpdater", "========== updateWidgets 开始 ==========")
        android.util.Log.d("WidgetUpdater", "要更新的小组件IDs: ${appWidgetIds.contentToString()}")
        
        // Fire-and-forget: the function returns before any cache read or view change, and unlike
        // refreshWidgets it hands back no Job.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 从缓存获取数据
                val cacheExpired = cache.isCacheExpired()
                android.util.Log.d("WidgetUpdater", "缓存是否过期: $cacheExpired")
                
                // A fresh cache is rendered directly; an expired one is not read at all, and the
                // widgets show loading while the worker is queued.
                if (!cacheExpired) {
                    val exhibitions = cache.getExhibitions()
                    android.util.Log.d("WidgetUpdater", "使用缓存数据，共 ${exhibitions.size} 条展览")
                    exhibitions.forEachIndexed { index, exhibition ->
                        android.util.Log.d("WidgetUpdater", "缓存展览${index + 1}: ${exhibition.title}")
                    }
                    
                    // 在主线程更新小组件
                    withContext(Dispatchers.Main) {
                        // fromCache is true here, so the label shows the time of this render
                        // rather than the time the cache was written.
                        updateWidgetUI(appWidgetIds, exhibitions, true)
                    }
                } else {
                    // 缓存过期，显示加载状态并触发刷新
                    android.util.Log.d("WidgetUpdater", "缓存已过期，显示加载状态并触发刷新")
                    showLoadingState(appWidgetIds)
                    triggerRefresh()
                }
            } catch (e: Exception) {
                android.util.Log.e("WidgetUpdater", "更新小组件失败", e)
                android.util.Log.e("WidgetUpdater", "错误详情: ${e.message}")
                android.util.Log.e("WidgetUpdater", "错误堆栈: ${e.stackTraceToString()}")
                withContext(Dispatchers.Main) {
                    showErrorState(appWidgetIds, e.message ?: "未知错误")
                }
            }
        }
    }
    
    /**
     * 更新小组件UI
     */
    fun updateWidgetUI(
        appWidgetIds: IntArray,
        exhibitions: List<Exhibition>?,
        fromCache: Boolean = false
    ) {
        // Public entry that can also receive data from outside this class; a null list is handled
        // like an empty one and ends in the empty state.
        android.util.Log.d("WidgetUpdater", "========== updateWidgetUI 开始 ==========")
        android.util.Log.d("WidgetUpdater", "要更新的小组件IDs: ${appWidgetIds.contentToString()}")
        android.util.Log.d("WidgetUpdater", "展览数据数量: ${exhibitions?.size ?: 0}")
        android.util.Log.d("WidgetUpdater", "是否来自缓存: $fromCache")
        
        // Formatted once per call so every widget updated together shows the same time.
        val currentTime = dateFormat.format(Date())
        
        for (appWidgetId in appWidgetIds) {
            android.util.Log.d("WidgetUpdater", "---------- 更新小组件 $appWidgetId ----------")
            
            val views = RemoteViews(context.packageName, R.layout.exhibition_widget)
            
            // 获取小组件偏好设置
            val showExpired = preferences.isShowExpiredEnabled(appWidgetId)
            android.util.Log.d("WidgetUpdater", "是否显示已过期展览: $showExpired")
            
            // 过滤展览数据
            val filteredExhibitions = if (exhibitions != null) {
                if (showExpired) {
                    exhibitions
                } else {
                    exhibitions.filter { !it.isExpired() }
                }
            } else {
                null
            }
            android.util.Log.d("WidgetUpdater", "过滤后的展览数量: ${filteredExhibitions?.size ?: 0}")
            
            // 更新刷新时间
            val timeText = if (fromCache) {
                context.getString(R.string.last_update, currentTime)
            } else {
                context.getString(R.string.just_updated)
            }
            views.setTextViewText(R.id.refresh_time, timeText)
            
            // 更新展览数据
            if (filteredExhibitions != null && filteredExhibitions.isNotEmpty()) {
                android.util.Log.d("WidgetUpdater", "显示展览数据，共 ${filteredExhibitions.size} 条")
                showExhibitionData(views, filteredExhibitions)
            } else {
                android.util.Log.d("WidgetUpdater", "展览数据为空，显示空状态")
                showEmptyState(views)
            }
            
            // 设置点击事件
            setClickEvents(views, appWidgetId)
            
            // 更新小组件
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
    
    /**
     * 显示加载状态
     */
    fun showLoadingState(appWidgetId: Int) {
        // Public single-id entry; it delegates to the private batch version below.
        showLoadingState(intArrayOf(appWidgetId))
    }
    
    /**
     * Hides the rows and the empty and error layouts so only the loading layout remains visible.
     */
    private fun showLoadingState(appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.exhibition_widget)
            
            // 隐藏所有展览项
            hideExhibitionItems(views)
            
            // 显示加载状态
            views.setViewVisibility(R.id.loading_layout, View.VISIBLE)
            views.setViewVisibility(R.id.empty_layout, View.GONE)
            views.setViewVisibility(R.id.error_layout, View.GONE)
            
            // 设置点击事件
            setClickEvents(views, appWidgetId)
            
            // 更新小组件
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
    
    /**
     * 显示错误状态
     */
    fun showErrorState(appWidgetIds: IntArray, errorMessage: String) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.exhibition_widget)
            
            // 隐藏所有展览项
            hideExhibitionItems(views)
            
            // 显示错误状态
            views.setViewVisibility(R.id.loading_layout, View.GONE)
            views.setViewVisibility(R.id.empty_layout, View.GONE)
            views.setViewVisibility(R.id.error_layout, View.VISIBLE)
            // The raw exception message is substituted into the load-failed format string.
            views.setTextViewText(R.id.error_text, context.getString(R.string.load_failed, errorMessage))
            
            // 设置点击事件
            setClickEvents(views, appWidgetId)
            
            // 更新小组件
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
    
    /**
     * 显示展览数据
     */
    private fun showExhibitionData(views: RemoteViews, exhibitions: List<Exhibition>) {
        android.util.Log.d("WidgetUpdater", "========== showExhibitionData 开始 ==========")
        android.util.Log.d("WidgetUpdater", "展览数据数量: ${exhibitions.size}")
        
        // 隐藏状态视图
        views.setViewVisibility(R.id.loading_layout, View.GONE)
        views.setViewVisibility(R.id.empty_layout, View.GONE)
        views.setViewVisibility(R.id.error_layout, View.GONE)
        
        // 显示展览项（最多3条）
        val maxItems = minOf(exhibitions.size, 3)
        android.util.Log.d("WidgetUpdater", "将显示 $maxItems 条展览")
        
        for (i in 0 until maxItems) {
            val exhibition = exhibitions[i]
            android.util.Log.d("WidgetUpdater", "---------- 设置第${i + 1}个展览项 ----------")
            android.util.Log.d("WidgetUpdater", "标题: ${exhibition.title}")
            android.util.Log.d("WidgetUpdater", "副标题: ${exhibition.subtitle}")
            android.util.Log.d("WidgetUpdater", "截止日期: ${exhibition.getDeadline()}")
            android.util.Log.d("WidgetUpdater", "剩余时间: ${exhibition.getRemainingTimeText()}")
            
            // Row views are named by a 1-based suffix, so loop index 0 maps to names ending in _1.
            val itemId = "exhibition_item_${i + 1}"
            val titleId = "exhibition_title_${i + 1}"
            val organizerId = "exhibition_organizer_${i + 1}"
            val deadlineId = "exhibition_deadline_${i + 1}"
            val remainingId = "exhibition_remaining_${i + 1}"
            
            // 通过名称查找资源ID
            val resourceId = context.resources.getIdentifier(itemId, "id", context.packageName)
            val titleResId = context.resources.getIdentifier(titleId, "id", context.packageName)
            val organizerResId = context.resources.getIdentifier(organizerId, "id", context.packageName)
            val deadlineResId = context.resources.getIdentifier(deadlineId, "id", context.packageName)
            val remainingResId = context.resources.getIdentifier(remainingId, "id", context.packageName)
            
            // 显示展览项
            views.setViewVisibility(resourceId, View.VISIBLE)
            
            // 设置文本
            views.setTextViewText(titleResId, exhibition.title)
            views.setTextViewText(organizerResId, exhibition.subtitle)
            views.setTextViewText(
                deadlineResId, 
                context.getString(R.string.deadline_prefix, exhibition.getDeadline())
            )
            // May be null; a null count falls to the expired colour in the when below.
            val daysRemaining = exhibition.calculateDaysRemaining()
            views.setTextViewText(remainingResId, exhibition.getRemainingDaysText())
            
            // 设置剩余时间徽章颜色
            val colorRes = when {
                daysRemaining != null && daysRemaining > 7 -> R.color.remaining_days_normal
                daysRemaining != null && daysRemaining > 3 -> R.color.remaining_days_warning
                daysRemaining != null && daysRemaining > 0 -> R.color.remaining_days_urgent
                else -> R.color.remaining_days_expired
            }
            
            // RemoteViews cannot call the setter directly, so it names setBackgroundColor and
            // passes the colour resource resolved to an ARGB int.
            views.setInt(remainingResId, "setBackgroundColor", context.getColor(colorRes))
        }
        
        // 隐藏多余的展览项
        for (i in maxItems until 3) {
            val itemId = "exhibition_item_${i + 1}"
            val resourceId = context.resources.getIdentifier(itemId, "id", context.packageName)
            views.setViewVisibility(resourceId, View.GONE)
        }
    }
    
    /**
     * 显示空状态
     */
    private fun showEmptyState(views: RemoteViews) {
        // 隐藏所有展览项
        hideExhibitionItems(views)
        
        // 显示空状态
        views.setViewVisibility(R.id.loading_layout, View.GONE)
        views.setViewVisibility(R.id.error_layout, View.GONE)
        views.setViewVisibility(R.id.empty_layout, View.VISIBLE)
    }
    
    /**
     * 隐藏所有展览项
     */
    private fun hideExhibitionItems(views: RemoteViews) {
        // Covers all three rows, because a new RemoteViews does not carry visibility from the
        // previous render.
        for (i in 1..3) {
            val itemId = "exhibition_item_$i"
            val resourceId = context.resources.getIdentifier(itemId, "id", context.packageName)
            views.setViewVisibility(resourceId, View.GONE)
        }
    }
    
    /**
     * 设置点击事件
     */
    private fun setClickEvents(views: RemoteViews, appWidgetId: Int) {
        // 点击小组件刷新
        val refreshIntent = Intent(context, ExhibitionWidgetProvider::class.java).apply {
            // Tapping broadcasts the provider's refresh action carrying this widget's id, so the
            // provider can refresh just that widget.
            action = ExhibitionWidgetProvider.ACTION_REFRESH
            putExtra(ExhibitionWidgetProvider.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // The widget id is the request code, so each widget gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras of a matching one. From Android 12 (S) a
        // mutability flag is required, and MUTABLE is the one set here.
        val refreshPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                context, appWidgetId, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getBroadcast(
                context, appWidgetId, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // Bound to the root layout, so a tap anywhere on the widget triggers the refresh.
        views.setOnClickPendingIntent(R.id.widget_layout, refreshPendingIntent)
    }
    
    /**
     * 触发刷新
     */
    private fun triggerRefresh() {
        // Called only from the expired-cache branch of updateWidgets.
        ExhibitionRefreshWorker.triggerRefresh(context)
    }
}
