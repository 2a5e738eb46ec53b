/*
 * Refreshes exhibition data as a WorkManager job. It fetches through NetworkService and stores a
 * non-empty result in ExhibitionCache. Whether the fetch succeeds, comes back empty or fails, it
 * then broadcasts ACTION_UPDATE_COMPLETED to ExhibitionWidgetProvider. The returned Result asks
 * WorkManager to retry only for the socket, DNS, timeout and SSL exceptions matched in doWork.
 */
package com.obdavik.pwsf.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obdavik.pwsf.widget.data.ExhibitionCache
import com.obdavik.pwsf.widget.network.NetworkService
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.coroutineScope

class ExhibitionRefreshWorker(context: Context, workerParams: WorkerParameters) : 
    CoroutineWorker(context, workerParams) {
    
    companion object {
        private const val TAG = "ExhibitionRefreshWorker"
    }
    
    /**
     * Sends an explicit broadcast to the provider carrying every current widget id. Errors are
     * logged and swallowed, so a failed notify never changes the Result that doWork returns.
     */
    private fun notifyWidgetUpdate() {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
            val widgetComponent = ComponentName(applicationContext, ExhibitionWidgetProvider::class.java)
            // This can be empty when no widgets are placed, and the broadcast is still sent.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)

            val updateIntent = Intent(applicationContext, ExhibitionWidgetProvider::class.java)
            updateIntent.action = ExhibitionWidgetProvider.ACTION_UPDATE_COMPLETED
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)

            applicationContext.sendBroadcast(updateIntent)
            Log.d(TAG, "Notified widget update for ${appWidgetIds.size} widgets")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to notify widget update", e)
        }
    }
    
    override suspend fun doWork(): Result = coroutineScope {
        try {
            Log.d(TAG, "Starting exhibition data refresh")
            
            val networkService = NetworkService()
            val exhibitions = networkService.fetchExhibitions()
            
            // An empty list leaves the cache untouched, so widgets keep showing whatever was saved
            // before.
            if (exhibitions.isNotEmpty()) {
                val cache = ExhibitionCache(applicationContext)
                cache.saveExhibitions(exhibitions)
                
                Log.d(TAG, "Successfully fetched and cached ${exhibitions.size} exhibitions")
                
                // 通知所有小部件更新
                notifyWidgetUpdate()
                
                Result.success()
            } else {
                Log.w(TAG, "No exhibitions data received")
                
                // 即使没有新数据，也通知更新
                notifyWidgetUpdate()
                
                Result.success() // 不重试
            }
        } catch (e: Exception) {
            // Only the four network exception types map to retry. Any other exception, such as a
            // parse error, returns success, so WorkManager ends the work without retrying.
            Log.e(TAG, "Failed to refresh exhibition data", e)
            
            // 即使发生异常，也通知更新
            notifyWidgetUpdate()
            
            // 根据异常类型决定是否重试
            when (e) {
                is SocketException,
                is UnknownHostException,
                is SocketTimeoutException,
                is SSLException -> {
                    // 网络相关异常，可以重试
                    Result.retry()
                }
                else -> {
                    // 其他异常不重试
                    Result.success()
                }
            }
        }
    }
}
