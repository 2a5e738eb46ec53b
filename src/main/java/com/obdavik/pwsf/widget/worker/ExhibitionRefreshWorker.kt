/*
 * Refreshes cached exhibition data: fetch from the network service, save to the cache, then
 * broadcast an update-completed action to the widget provider so it redraws. doWork runs this
 * sequence under WorkManager. The companion helpers schedule it every 30 minutes, enqueue a
 * one-off run, cancel the periodic job, or run the same steps directly in the calling coroutine.
 * Both scheduled forms require a connected network and use exponential backoff starting at 10
 * seconds.
 */
package com.obdavik.pwsf.widget.worker

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.obdavik.pwsf.widget.data.ExhibitionCache
import com.obdavik.pwsf.widget.network.NetworkService
import com.obdavik.pwsf.widget.provider.ExhibitionWidgetProvider

import java.util.concurrent.TimeUnit

class ExhibitionRefreshWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Each worker instance gets its own service and cache for one fetch-then-save pass.
     */
    private val networkService = NetworkService()
    private val cache = ExhibitionCache(context)

    /**
     * Steps stop at the first exception, so the cache is written only after a successful fetch and
     * the widget is notified only after the save. Any failure returns Result.failure(), which ends
     * this run without a retry.
     */
    override suspend fun doWork(): Result {
        return try {
            Log.d(TAG, "========== 开始刷新展览数据 ==========")
            
            Log.d(TAG, "调用NetworkService.fetchExhibitions()")
            val exhibitions = networkService.fetchExhibitions()
            Log.d(TAG, "成功获取展览数据，共${exhibitions.size}条")
            
            Log.d(TAG, "保存展览数据到缓存")
            cache.saveExhibitions(exhibitions)
            Log.d(TAG, "缓存保存成功")
            
            Log.d(TAG, "通知小组件更新")
            notifyWidgetUpdate()
            
            Log.d(TAG, "========== 展览数据刷新成功 ==========")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "========== 展览数据刷新失败 ==========")
            Log.e(TAG, "错误信息: ${e.message}", e)
            Log.e(TAG, "错误堆栈: ${e.stackTraceToString()}")
            Result.failure()
        }
    }

    /**
     * An explicit intent aimed at the provider class, so only that receiver gets the completion
     * action.
     */
    private fun notifyWidgetUpdate() {
        val intent = Intent(applicationContext, ExhibitionWidgetProvider::class.java).apply {
            action = ExhibitionWidgetProvider.ACTION_UPDATE_COMPLETED
        }
        applicationContext.sendBroadcast(intent)
    }

    companion object {
        private const val TAG = "ExhibitionRefreshWorker"
        private const val UNIQUE_WORK_NAME = "ExhibitionRefreshWork"

        /**
         * With UPDATE, an already scheduled job of the same name takes this request's settings
         * instead of a second job being started. The 30-minute period is above WorkManager's
         * 15-minute minimum.
         */
        fun setupPeriodicRefresh(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Backoff starts at 10000 ms and doubles per retry: 10 s, 20 s, 40 s, and so on.
            val periodicWorkRequest = PeriodicWorkRequestBuilder<ExhibitionRefreshWorker>(
                30, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10000,
                    TimeUnit.MILLISECONDS
                )
                .build()

            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    periodicWorkRequest
                )
            
            Log.d(TAG, "设置定期刷新任务，间隔30分钟")
        }

        /**
         * The "_immediate" suffix keeps this job apart from the periodic one. REPLACE cancels any
         * queued or running one-off run and enqueues this one, so repeated triggers collapse into
         * the latest request.
         */
        fun triggerRefresh(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val oneTimeWorkRequest = OneTimeWorkRequestBuilder<ExhibitionRefreshWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10000,
                    TimeUnit.MILLISECONDS
                )
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "${UNIQUE_WORK_NAME}_immediate",
                    ExistingWorkPolicy.REPLACE,
                    oneTimeWorkRequest
                )
            
            Log.d(TAG, "触发立即刷新任务")
        }

        /**
         * Only the periodic name is cancelled; a one-off run under the "_immediate" name still
         * proceeds.
         */
        fun cancelPeriodicRefresh(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
            Log.d(TAG, "取消定期刷新任务")
        }

        /**
         * Runs in the caller's coroutine without WorkManager or its network constraint. Errors and
         * cancellation are logged and rethrown to the caller.
         */
        suspend fun refreshImmediately(context: Context) {
            try {
                Log.d(TAG, "========== 立即刷新数据开始 ==========")
                
                // Created on each call, because this companion function has no worker instance to
                // hold them.
                val networkService = NetworkService()
                val cache = ExhibitionCache(context)
                
                Log.d(TAG, "调用NetworkService.fetchExhibitions()")
                val exhibitions = networkService.fetchExhibitions()
                Log.d(TAG, "成功获取展览数据，共${exhibitions.size}条")
                
                Log.d(TAG, "保存展览数据到缓存")
                cache.saveExhibitions(exhibitions)
                Log.d(TAG, "缓存保存成功")
                
                Log.d(TAG, "通知小组件更新")
                // Sends the same broadcast as notifyWidgetUpdate, built from the caller's context.
                val intent = Intent(context, ExhibitionWidgetProvider::class.java).apply {
                    action = ExhibitionWidgetProvider.ACTION_UPDATE_COMPLETED
                }
                context.sendBroadcast(intent)
                
                Log.d(TAG, "========== 立即刷新数据成功 ==========")
            } catch (e: Exception) {
                Log.e(TAG, "========== 立即刷新数据失败 ==========")
                Log.e(TAG, "错误信息: ${e.message}", e)
                Log.e(TAG, "错误堆栈: ${e.stackTraceToString()}")
                // Rethrown after logging so the caller sees the failure, whereas doWork turns it
                // into a failure result.
                throw e
            }
        }
    }
}
