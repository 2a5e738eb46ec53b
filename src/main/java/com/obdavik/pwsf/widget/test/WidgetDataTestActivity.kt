/*
 * Builds a test screen in code and exercises ExhibitionCache and NetworkService from it. Three
 * buttons share one result TextView. The fetch button loads exhibitions on an IO coroutine, saves
 * them to the cache, then switches to the main thread to list them or show the error. The view
 * button reads the cache state synchronously, and the clear button empties it. resultText must be
 * assigned in onCreate before any button can run, because every handler writes to it.
 */
package com.obdavik.pwsf.widget.test

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.obdavik.pwsf.widget.data.ExhibitionCache
import com.obdavik.pwsf.widget.network.NetworkService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 简单的数据获取和缓存测试页面
 * 用于测试网络数据获取和缓存功能
 */
class WidgetDataTestActivity : Activity() {
    
    companion object {
        private const val TAG = "WidgetDataTestActivity"
    }
    
    /**
     * Set once in onCreate; every handler replaces its whole text rather than appending to it.
     */
    private lateinit var resultText: TextView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 创建简单的 UI
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, so the 50 px margin looks narrower on high-density
            // screens.
            setPadding(50, 50, 50, 50)
        }
        
        // 标题
        val titleText = TextView(this).apply {
            text = "小组件数据测试"
            textSize = 20f
            setPadding(0, 0, 0, 30)
        }
        layout.addView(titleText)
        
        // 按钮 - 获取数据
        val fetchButton = Button(this).apply {
            text = "从网络获取展览数据"
            setOnClickListener {
                fetchExhibitionData()
            }
        }
        layout.addView(fetchButton)
        
        // 按钮 - 查看缓存
        val viewCacheButton = Button(this).apply {
            text = "查看缓存数据"
            setOnClickListener {
                viewCacheData()
            }
        }
        layout.addView(viewCacheButton)
        
        // 按钮 - 清除缓存
        val clearCacheButton = Button(this).apply {
            text = "清除缓存"
            setOnClickListener {
                clearCache()
            }
        }
        layout.addView(clearCacheButton)
        
        // 结果文本
        resultText = TextView(this).apply {
            text = "测试结果将显示在这里"
            textSize = 14f
            setPadding(0, 30, 0, 0)
        }
        layout.addView(resultText)
        
        // All views are created programmatically, so no layout resource backs this screen.
        setContentView(layout)
    }
    
    /**
     * 从网络获取展览数据
     */
    private fun fetchExhibitionData() {
        // Set before the coroutine starts, so the status appears at once while the network call is
        // still running.
        resultText.text = "正在从网络获取数据..."
        
        // The network request and the cache write run on the IO dispatcher so the click handler
        // returns immediately.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val networkService = NetworkService()
                val exhibitions = networkService.fetchExhibitions()
                
                // 保存到缓存
                val cache = ExhibitionCache(this@WidgetDataTestActivity)
                // The save runs before the UI update, so if it throws, the catch branch runs and
                // the fetched list is never shown.
                cache.saveExhibitions(exhibitions)
                
                // Views may only be touched on the main thread, so all text and Toast output is
                // built inside this block.
                withContext(Dispatchers.Main) {
                    val sb = StringBuilder()
                    sb.appendLine("成功获取 ${exhibitions.size} 条展览数据")
                    sb.appendLine("数据已保存到缓存")
                    sb.appendLine()
                    
                    // index is zero-based, so index + 1 labels the first item "展览 1".
                    exhibitions.forEachIndexed { index, exhibition ->
                        sb.appendLine("展览 ${index + 1}:")
                        sb.appendLine("  标题: ${exhibition.title}")
                        sb.appendLine("  副标题: ${exhibition.subtitle}")
                        sb.appendLine("  范围: ${exhibition.radius}")
                        sb.appendLine("  截止日期: ${exhibition.deadlineDate}")
                        sb.appendLine("  剩余时间: ${exhibition.getRemainingTimeText()}")
                        sb.appendLine("  剩余天数: ${exhibition.calculateDaysRemaining()}")
                        sb.appendLine()
                    }
                    
                    resultText.text = sb.toString()
                    Toast.makeText(this@WidgetDataTestActivity, "数据获取成功", Toast.LENGTH_SHORT).show()
                }
                
            } catch (e: Exception) {
                // This catch covers failures from the fetch, the cache save and the rendering
                // block, since all of them run inside the try.
                Log.e(TAG, "Failed to fetch exhibition data", e)
                withContext(Dispatchers.Main) {
                    val errorMsg = buildString {
                        appendLine("获取数据失败:")
                        appendLine("错误信息: ${e.message}")
                        appendLine()
                        appendLine("堆栈跟踪:")
                        // The full stack trace is shown on screen, so the cause can be read
                        // without logcat.
                        appendLine(e.stackTraceToString())
                    }
                    resultText.text = errorMsg
                    Toast.makeText(this@WidgetDataTestActivity, "获取数据失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    
    /**
     * 查看缓存数据
     */
    private fun viewCacheData() {
        // Unlike the fetch, every cache read here runs directly on the main thread inside the
        // click handler.
        val cache = ExhibitionCache(this)
        val cachedData = cache.getExhibitions()
        val isExpired = cache.isCacheExpired()
        val cacheTime = cache.getCacheTime()
        val remainingTime = cache.getCacheRemainingTime()
        
        val sb = StringBuilder()
        
        // The else branch runs only when getExhibitions returns null; its message does not tell
        // apart "no data" and "expired".
        if (cachedData != null) {
            sb.appendLine("缓存中有 ${cachedData.size} 条展览数据")
            sb.appendLine("是否过期: ${if (isExpired) "是" else "否"}")
            // java.util.Date treats cacheTime as milliseconds since the epoch and formats it in
            // the device's default locale.
            sb.appendLine("缓存时间: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date(cacheTime))}")
            sb.appendLine("剩余有效时间: ${remainingTime}秒")
            sb.appendLine()
            
            cachedData.forEachIndexed { index, exhibition ->
                sb.appendLine("展览 ${index + 1}:")
                sb.appendLine("  标题: ${exhibition.title}")
                sb.appendLine("  副标题: ${exhibition.subtitle}")
                sb.appendLine("  范围: ${exhibition.radius}")
                sb.appendLine("  截止日期: ${exhibition.deadlineDate}")
                sb.appendLine("  剩余时间: ${exhibition.getRemainingTimeText()}")
                sb.appendLine("  剩余天数: ${exhibition.calculateDaysRemaining()}")
                sb.appendLine()
            }
        } else {
            sb.appendLine("缓存中没有数据或已过期")
            // The cacheTime > 0 check shows "无" for a zero or negative time instead of formatting
            // the epoch start.
            sb.appendLine("缓存时间: ${if (cacheTime > 0) java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date(cacheTime)) else "无"}")
            sb.appendLine("剩余有效时间: ${remainingTime}秒")
        }
        
        resultText.text = sb.toString()
    }
    
    /**
     * 清除缓存
     */
    private fun clearCache() {
        val cache = ExhibitionCache(this)
        // The view is updated after clearCache returns, so the confirmation only appears once the
        // clear call has completed.
        cache.clearCache()
        resultText.text = "缓存已清除"
        Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show()
    }
}
