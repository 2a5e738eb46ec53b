/*
 * A manual test screen, built in code, with four buttons that drive the exhibition widget
 * pipeline. One fetches exhibitions from the network into ExhibitionCache, one pushes a widget
 * update broadcast, one shows the cache state in a toast and one clears the cache. Refresh fetches
 * and saves on the IO dispatcher, then switches to the main thread to show a toast and call
 * updateWidget, so a successful refresh ends with a widget update. Each action builds a new
 * ExhibitionCache from this Activity, so every button reads whatever the cache has stored rather
 * than state held here.
 */
package com.obdavik.pwsf.widget.test

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import com.obdavik.pwsf.widget.ExhibitionWidgetProvider
import com.obdavik.pwsf.widget.data.ExhibitionCache
import com.obdavik.pwsf.widget.network.NetworkService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 小组件测试Activity
 * 用于手动刷新小组件和查看缓存状态
 */
class WidgetTestActivity : Activity() {
    
    companion object {
        private const val TAG = "WidgetTestActivity"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 创建一个简单的布局
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, not dp, so the visible margin changes with screen
            // density.
            setPadding(50, 50, 50, 50)
        }
        
        // 添加刷新按钮
        Button(this).apply {
            text = "刷新展览数据"
            setOnClickListener {
                refreshExhibitionData()
            }
        }.also {
            layout.addView(it)
        }
        
        // 添加更新小组件按钮
        Button(this).apply {
            text = "更新小组件显示"
            setOnClickListener {
                updateWidget()
            }
        }.also {
            layout.addView(it)
        }
        
        // 添加查看缓存状态按钮
        Button(this).apply {
            text = "查看缓存状态"
            setOnClickListener {
                showCacheStatus()
            }
        }.also {
            layout.addView(it)
        }
        
        // 添加清除缓存按钮
        Button(this).apply {
            text = "清除缓存"
            setOnClickListener {
                clearCache()
            }
        }.also {
            layout.addView(it)
        }
        
        // Buttons appear top to bottom in the order they were added: refresh, update, status,
        // clear.
        setContentView(layout)
    }
    
    /**
     * 刷新展览数据
     */
    private fun refreshExhibitionData() {
        Toast.makeText(this, "正在刷新展览数据...", Toast.LENGTH_SHORT).show()
        
        // A fresh scope on the IO dispatcher keeps the network call and the cache write off the
        // main thread. Toasts and the broadcast must run on the main thread, which is why both
        // branches switch back with withContext.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 获取最新数据
                val networkService = NetworkService()
                val exhibitions = networkService.fetchExhibitions()
                
                // 保存到缓存
                ExhibitionCache(this@WidgetTestActivity).saveExhibitions(exhibitions)
                
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@WidgetTestActivity, 
                        "成功获取 ${exhibitions.size} 条展览数据", Toast.LENGTH_SHORT).show()
                    updateWidget()
                }
            } catch (e: Exception) {
                // An exception from either the fetch or the save lands here, so a failed fetch
                // skips both the save and the widget update.
                Log.e(TAG, "Failed to refresh exhibition data", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@WidgetTestActivity, 
                        "刷新失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    
    /**
     * 显示缓存状态
     */
    private fun showCacheStatus() {
        val cache = ExhibitionCache(this)
        val exhibitions = cache.getExhibitions()
        val isExpired = cache.isCacheExpired()
        val cacheTime = cache.getCacheTime()
        val remainingTime = cache.getCacheRemainingTime()
        
        // Only a null from getExhibitions gives the no-data message; an empty list still takes the
        // first branch and reports 0 entries. cacheTime goes into java.util.Date, so it is read as
        // epoch milliseconds, and remainingTime is printed with a seconds label exactly as the
        // cache returns it.
        val message = if (exhibitions != null) {
            "缓存中有 ${exhibitions.size} 条展览数据\n" +
            "是否过期: ${if (isExpired) "是" else "否"}\n" +
            "缓存时间: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date(cacheTime))}\n" +
            "剩余有效时间: ${remainingTime}秒"
        } else {
            "缓存中没有数据或已过期"
        }
        
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
    
    /**
     * 清除缓存
     */
    private fun clearCache() {
        ExhibitionCache(this).clearCache()
        Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * 更新小组件
     */
    private fun updateWidget() {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val componentName = ComponentName(this, ExhibitionWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            
            // When no widget instances are placed, the broadcast is skipped and the user sees a
            // toast instead of a silent no-op.
            if (appWidgetIds.isEmpty()) {
                Toast.makeText(this, "没有找到已添加的小组件", Toast.LENGTH_SHORT).show()
                return
            }
            
            // 发送更新广播
            val intent = Intent(this, ExhibitionWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            }
            sendBroadcast(intent)
            
            Toast.makeText(this, "已更新 ${appWidgetIds.size} 个小组件", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update widget", e)
            Toast.makeText(this, "更新小组件失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
