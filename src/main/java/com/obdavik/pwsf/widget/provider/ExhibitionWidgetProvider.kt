/*
 * Drives the exhibition home-screen widget by reacting to system widget broadcasts and to its own
 * refresh and update-completed broadcasts. It paints widget states through WidgetUpdater and
 * schedules background work through ExhibitionRefreshWorker. Tap targets are broadcast
 * PendingIntents aimed back at this class, so a tap arrives in onReceive as ACTION_REFRESH.
 * Periodic refresh starts in onEnabled and is cancelled in onDisabled.
 */
package com.obdavik.pwsf.widget.provider

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.obdavik.pwsf.R
import com.obdavik.pwsf.widget.utils.WidgetUpdater
import com.obdavik.pwsf.widget.worker.ExhibitionRefreshWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 展览小组件提供者
 */
class ExhibitionWidgetProvider : AppWidgetProvider() {

    /**
     * Reassigned at the start of every onUpdate and onReceive, each time from the Context of that
     * broadcast.
     */
    private lateinit var widgetUpdater: WidgetUpdater
    /**
     * Coroutines launched here run on the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Log.d(TAG, "onUpdate: 更新小组件")
        
        // 初始化更新器
        widgetUpdater = WidgetUpdater(context)
        
        // 首先设置所有小组件的加载状态
        for (appWidgetId in appWidgetIds) {
            // The loading state is set first so that each widget shows feedback before the single
            // asynchronous refresh launched after the loop.
            widgetUpdater.showLoadingState(appWidgetId)
            
            // 设置刷新按钮的点击事件
            setRefreshButtonPendingIntent(context, appWidgetId)
            
            // 设置展览项的点击事件
            setExhibitionItemClickPendingIntents(context, appWidgetId)
        }
        
        // 启动刷新数据
        coroutineScope.launch {
            // This runs once for all widgets, after every id has its loading state and click
            // handlers in place.
            widgetUpdater.refreshAllWidgets()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive already dispatches standard broadcasts to onUpdate, onEnabled and
        // onDisabled. The when below adds its own handling on top, so ACTION_APPWIDGET_UPDATE
        // reaches both onUpdate and this branch's updateWidgets call.
        super.onReceive(context, intent)
        
        // 初始化更新器
        widgetUpdater = WidgetUpdater(context)
        
        when (intent.action) {
            ACTION_REFRESH -> {
                Log.d(TAG, "收到刷新请求")
                // The INVALID_APPWIDGET_ID default means no widget id was sent. In that case the
                // worker refreshes instead of a single widget.
                val appWidgetId = intent.getIntExtra(EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // 显示加载状态
                    widgetUpdater.showLoadingState(appWidgetId)
                    
                    // 刷新数据 - 使用协程. goAsync keeps the broadcast, and so the process, alive
                    // until the refresh worker is queued.
                    val pendingResult = goAsync()
                    coroutineScope.launch {
                        // join suspends until the Job from refreshWidget completes, so finish runs
                        // only after that work ends.
                        widgetUpdater.refreshWidget(appWidgetId).join()
                        pendingResult.finish()
                    }
                } else {
                    ExhibitionRefreshWorker.triggerRefresh(context)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // 标准的小组件更新事件
                Log.d(TAG, "收到小组件更新请求")
                // When the extra is missing, this branch does nothing.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null) {
                    widgetUpdater.updateWidgets(appWidgetIds)
                }
            }
            ACTION_UPDATE_COMPLETED -> {
                // 收到更新完成通知，显示实际数据
                Log.d(TAG, "收到更新完成通知")
                // With ids present, each widget gets its own one-element call in id order. For
                // example, [4, 9] gives updateWidgets([4]) and then updateWidgets([9]).
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null) {
                    coroutineScope.launch {
                        for (appWidgetId in appWidgetIds) {
                            widgetUpdater.updateWidgets(intArrayOf(appWidgetId))
                        }
                    }
                } else {
                    // 默认更新所有小组件
                    coroutineScope.launch {
                        widgetUpdater.updateAllWidgets()
                    }
                }
            }
        }
    }

    /**
     * 小组件被添加到桌面时调用
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "onEnabled: 启用小组件")
        
        // 设置刷新任务
        ExhibitionRefreshWorker.setupPeriodicRefresh(context)
    }

    /**
     * 小组件从桌面移除时调用
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "onDisabled: 禁用小组件")
        
        // 取消刷新任务
        ExhibitionRefreshWorker.cancelPeriodicRefresh(context)
    }

    /**
     * 设置刷新按钮的点击事件
     */
    private fun setRefreshButtonPendingIntent(context: Context, appWidgetId: Int) {
        val refreshIntent = Intent(context, ExhibitionWidgetProvider::class.java).apply {
            action = ACTION_REFRESH
            putExtra(EXTRA_APPWIDGET_ID, appWidgetId)
            
            // 使用唯一的Uri，确保PendingIntent不会被复用
            data = Uri.parse("widget://refresh/$appWidgetId")
        }
        
        val refreshPendingIntent = PendingIntent.getBroadcast(
            context, 
            appWidgetId, 
            refreshIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val views = RemoteViews(context.packageName, R.layout.exhibition_widget)
        views.setOnClickPendingIntent(R.id.retry_text, refreshPendingIntent)
        // partiallyUpdateAppWidget merges this handler into the views already shown rather than
        // replacing the layout, so the loading state set just before is kept.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views)
    }
    
    /**
     * 设置展览项的点击事件
     */
    private fun setExhibitionItemClickPendingIntents(context: Context, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.exhibition_widget)
        
        // 为每个展览项设置点击事件
        for (i in 1..3) {
            val intent = Intent(context, ExhibitionWidgetProvider::class.java).apply {
                action = ACTION_REFRESH
                putExtra(EXTRA_APPWIDGET_ID, appWidgetId)
                
                // 使用唯一的Uri，确保PendingIntent不会被复用
                data = Uri.parse("widget://item/$appWidgetId/$i")
            }
            
            // Request codes are appWidgetId + i, so widget 7 gets 8, 9 and 10. The item path in
            // the data URI still separates these from the refresh intent of widget 8, which shares
            // code 8.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId + i,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // The view id is resolved by name at run time, from exhibition_item_1 to
            // exhibition_item_3. All three handlers carry the same ACTION_REFRESH action and
            // widget id.
            views.setOnClickPendingIntent(
                context.resources.getIdentifier("exhibition_item_$i", "id", context.packageName),
                pendingIntent
            )
        }
        // A single partial update applies all three item handlers together.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views)
    }

    /**
     * EXTRA_APPWIDGET_ID is separate from AppWidgetManager.EXTRA_APPWIDGET_ID, and the
     * ACTION_REFRESH branch of onReceive reads only this key.
     */
    companion object {
        private const val TAG = "ExhibitionWidgetProvider"
        
        // 自定义广播动作
        const val ACTION_REFRESH = "com.obdavik.pwsf.widget.REFRESH"
        const val ACTION_UPDATE_COMPLETED = "com.obdavik.pwsf.widget.UPDATE_COMPLETED"
        
        // 额外数据
        const val EXTRA_APPWIDGET_ID = "com.obdavik.pwsf.widget.EXTRA_APPWIDGET_ID"
    }
}
