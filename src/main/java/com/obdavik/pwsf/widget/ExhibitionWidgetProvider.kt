/*
 * Renders up to three cached exhibitions into a home-screen widget and schedules background work
 * that refreshes that cache. Drawing reads only ExhibitionCache, and fetching is left to
 * ExhibitionRefreshWorker. That worker is enqueued once per onUpdate, on demand from the retry
 * text, and every 30 minutes while at least one widget exists. When ACTION_UPDATE_COMPLETED
 * arrives with widget ids, onReceive redraws those widgets from the cache without enqueuing more
 * work. Taps on the widget body come back here as broadcasts and open the app's launch activity.
 */
package com.obdavik.pwsf.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.obdavik.pwsf.R
import com.obdavik.pwsf.widget.data.Exhibition
import com.obdavik.pwsf.widget.data.ExhibitionCache

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class ExhibitionWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "ExhibitionWidget"
        const val ACTION_UPDATE_COMPLETED = "com.obdavik.pwsf.widget.UPDATE_COMPLETED"
        private const val REFRESH_ACTION = "com.obdavik.pwsf.widget.REFRESH"
        private const val CLICK_ACTION = "com.obdavik.pwsf.widget.CLICK"
        private const val EXTRA_ITEM = "com.obdavik.pwsf.widget.EXTRA_ITEM"

        /**
         * 更新单个小部件
         */
        private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // A new cache object is created on each redraw, so the widget shows whatever the cache
            // holds at that moment; a null or empty list selects the loading state below.
            val cache = ExhibitionCache(context)
            val exhibitions = cache.getExhibitions()

            val views = RemoteViews(context.packageName, R.layout.exhibition_widget)

            // 设置点击启动应用
            val clickIntent = Intent(context, ExhibitionWidgetProvider::class.java).apply {
                action = CLICK_ACTION
                // The intent's own URI form is stored as its data, which makes it part of the
                // PendingIntent identity, because intent matching compares data but ignores
                // extras. Here the URI encodes only the action and component, and the request code
                // is 0, so all widgets share one click PendingIntent.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            val clickPendingIntent = PendingIntent.getBroadcast(
                context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_layout, clickPendingIntent)

            // 设置重试按钮点击事件
            val refreshIntent = Intent(context, ExhibitionWidgetProvider::class.java).apply {
                action = REFRESH_ACTION
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // toUri runs after putExtra, so the data URI carries this widget's id. Together
                // with a request code equal to the id, this gives each widget its own refresh
                // PendingIntent, and FLAG_UPDATE_CURRENT rewrites the extras of one that already
                // exists.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The retry handler is attached in both the loading and the list state.
            views.setOnClickPendingIntent(R.id.retry_text, refreshPendingIntent)

            // 检查是否有展览数据
            if (exhibitions.isNullOrEmpty()) {
                // 只显示加载文本
                views.setViewVisibility(R.id.loading_layout, android.view.View.VISIBLE)
                views.setTextViewText(R.id.loading_text, "正在加载展览数据...")
                views.setViewVisibility(R.id.exhibitions_container, android.view.View.GONE)
            } else {
                // 显示展览列表
                views.setViewVisibility(R.id.loading_layout, android.view.View.GONE)
                views.setViewVisibility(R.id.exhibitions_container, android.view.View.VISIBLE)

                // 更新展览列表
                updateExhibitionList(views, exhibitions)
            }

            // 更新刷新时间
            val lastUpdated = cache.getLastUpdated()
            // HH:mm keeps only the clock time, so a time of 14:05 on any day renders as 更新于 14:05;
            // with no stored time the label is cleared rather than left showing an older value.
            if (lastUpdated != null) {
                val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
                views.setTextViewText(R.id.refresh_time, "更新于 ${formatter.format(lastUpdated)}")
            } else {
                views.setTextViewText(R.id.refresh_time, "")
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Layout slots are numbered 1 to 3 while the list is 0-based, hence i + 1. With 2
         * exhibitions, slots 1 and 2 are filled and the second loop hides slot 3. With 5, only the
         * first 3 appear and the hide loop's range 4..3 is empty.
         */
        private fun updateExhibitionList(views: RemoteViews, exhibitions: List<Exhibition>) {
            val count = minOf(exhibitions.size, 3)
            for (i in 0 until count) {
                val exhibition = exhibitions[i]

                views.setTextViewText(getResourceIdForExhibitionItem(i + 1, "title"), exhibition.title)
                views.setTextViewText(getResourceIdForExhibitionItem(i + 1, "organizer"), exhibition.subtitle)
                views.setTextViewText(getResourceIdForExhibitionItem(i + 1, "deadline"), "截止日期：${exhibition.getDeadline()}")
                views.setTextViewText(getResourceIdForExhibitionItem(i + 1, "remaining"), exhibition.getRemainingDaysText())
                views.setViewVisibility(getResourceIdForExhibitionItem(i + 1, "layout"), android.view.View.VISIBLE)
            }

            // 隐藏未使用的子项
            for (i in count + 1..3) {
                views.setViewVisibility(getResourceIdForExhibitionItem(i, "layout"), android.view.View.GONE)
            }
        }

        /**
         * 根据索引和类型获取正确的资源ID
         */
        private fun getResourceIdForExhibitionItem(index: Int, type: String): Int {
            // The id is resolved by name through reflection on R.id, so a slot or type the
            // generated ids lack fails at runtime with NoSuchFieldException rather than at compile
            // time; an unknown type throws IllegalArgumentException before any lookup.
            val variableName = when (type) {
                "title" -> "exhibition_title_$index"
                "organizer" -> "exhibition_organizer_$index"
                "deadline" -> "exhibition_deadline_$index"
                "remaining" -> "exhibition_remaining_$index"
                "layout" -> "exhibition_item_$index"
                else -> throw IllegalArgumentException("Unknown type: $type")
            }
            return R.id::class.java.getField(variableName).getInt(null)
        }

        /**
         * 更新所有小部件
         */
        fun updateAllWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            // Each id is redrawn independently from the same cache contents.
            appWidgetIds.forEach { appWidgetId ->
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    /**
     * 启动后台数据刷新任务
     */
    private fun startDataRefreshWork(context: Context, immediate: Boolean = false) {
        // Every one-time request requires a connected network, so WorkManager holds it until one
        // is available.
        val refreshWorkRequest = OneTimeWorkRequest.Builder(ExhibitionRefreshWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()

        // Manual refreshes share one unique name with REPLACE, so repeated taps cancel a pending
        // or running request and keep only the newest. The non-immediate path enqueues unnamed
        // requests, so each onUpdate adds another independent one.
        if (immediate) {
            WorkManager.getInstance(context)
                .enqueueUniqueWork("exhibition_widget_immediate_refresh", ExistingWorkPolicy.REPLACE, refreshWorkRequest)
        } else {
            WorkManager.getInstance(context).enqueue(refreshWorkRequest)
        }
    }
    
    /**
     * 启动定期刷新任务
     */
    private fun startPeriodicRefresh(context: Context) {
        // 30 minutes is above WorkManager's 15-minute minimum interval. KEEP leaves an existing
        // schedule untouched, so calling this again does not restart the timer. Unlike the
        // one-time refreshes, no network constraint is set.
        val refreshWorkRequest = PeriodicWorkRequest.Builder(ExhibitionRefreshWorker::class.java, 30, TimeUnit.MINUTES)
            .build()
            
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "exhibition_widget_refresh",
            ExistingPeriodicWorkPolicy.KEEP,
            refreshWorkRequest
        )
    }
    
    /**
     * 停止定期刷新任务
     */
    private fun stopPeriodicRefresh(context: Context) {
        // Uses the same unique name as startPeriodicRefresh; one-time refreshes already queued are
        // not cancelled.
        WorkManager.getInstance(context).cancelUniqueWork("exhibition_widget_refresh")
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // Cached data is drawn before the fetch is queued, so the widget shows something at once;
        // the redraw with new data happens when ACTION_UPDATE_COMPLETED is received.
        Log.d(TAG, "Widget update")
        // 立即更新小部件显示
        updateAllWidgets(context, appWidgetManager, appWidgetIds)
        // 启动后台数据刷新
        startDataRefreshWork(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled and onDeleted. Only the three custom actions are handled here.
        super.onReceive(context, intent)

        when (intent.action) {
            REFRESH_ACTION -> {
                // 手动刷新按钮被点击
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                // INVALID_APPWIDGET_ID is the fallback when the extra is missing. The id only gates
                // the refresh, and the refresh work is not tied to this widget.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // 启动立即刷新WorkRequest
                    startDataRefreshWork(context, true)
                }
            }

            ACTION_UPDATE_COMPLETED -> {
                // Sent by the refresh worker when it is done: redraw only. Going through onUpdate
                // would enqueue another refresh, whose broadcast would enqueue the next.
                intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.let {
                    // A broadcast without EXTRA_APPWIDGET_IDS is ignored.
                    updateAllWidgets(context, AppWidgetManager.getInstance(context), it)
                }
            }

            CLICK_ACTION -> {
                // 启动应用
                val launchIntent = context.packageManager
                    .getLaunchIntentForPackage(context.packageName)
                    ?.apply {
                        // NEW_TASK is required because startActivity is called from a broadcast
                        // receiver's context rather than from an activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                context.startActivity(launchIntent)
            }
        }
    }

    /**
     * onEnabled runs when the first instance of this widget is added, so a single periodic job
     * serves all instances.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "Widget enabled")
        // 启动定期刷新任务（每30分钟）
        startPeriodicRefresh(context)
    }

    /**
     * Runs when the last instance is removed; until then the shared periodic work stays scheduled.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Widget disabled")
        // 取消定期刷新任务
        stopPeriodicRefresh(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Log.d(TAG, "Widget deleted")
    }
}
