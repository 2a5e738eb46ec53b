/*
 * Runs one background refresh: it fetches exhibitions, and when the list is non-empty it saves
 * them to the cache and then asks the widget to update. An empty list, or an exception from the
 * fetch or the save, returns Result.retry so WorkManager tries again later. A failed widget update
 * is only logged and does not change the success result.
 */
package com.obdavik.pwsf.newwidget

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obdavik.pwsf.newwidget.data.ExhibitionCache
import com.obdavik.pwsf.newwidget.network.ExhibitionNetworkService

/**
 * 展览数据后台刷新Worker
 * 负责定期从网络刷新展览数据，更新缓存，并触发小组件更新
 */
class ExhibitionRefreshWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "ExhibitionRefreshWorker"
    }

    override suspend fun doWork(): Result {
        Log.d(TAG, "Starting periodic refresh")
        
        return try {
            // 1. 从网络获取展览数据
            val exhibitions = ExhibitionNetworkService.fetchExhibitions()
            
            // An empty result is treated as a failure and not saved, so this worker never
            // overwrites cached data with an empty list.
            if (exhibitions.isNotEmpty()) {
                Log.d(TAG, "Successfully fetched ${exhibitions.size} exhibitions")
                
                // 2. 保存到缓存
                ExhibitionCache.saveExhibitions(applicationContext, exhibitions)
                
                // 3. 触发小组件更新
                triggerWidgetUpdate()
                
                Result.success()
            } else {
                Log.w(TAG, "Fetched empty exhibition list")
                Result.retry()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to refresh exhibitions: ${e.message}", e)
            // 出错时返回retry，让WorkManager稍后重试
            Result.retry()
        }
    }

    /**
     * Catches its own exceptions so that a widget failure after a successful save does not turn
     * into a retry of the whole fetch.
     */
    private fun triggerWidgetUpdate() {
        try {
            ExhibitionWidget.updateWidget(applicationContext)
            Log.d(TAG, "Triggered widget update")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to trigger widget update", e)
        }
    }
}
