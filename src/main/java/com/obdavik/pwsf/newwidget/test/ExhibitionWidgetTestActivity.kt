/*
 * Builds a debugging screen in code: a vertical layout with a title, a status line, a cache
 * summary and five buttons that each call one test action. Network checks and fetches run in
 * coroutines on the IO dispatcher and switch back to the main dispatcher before touching any view
 * or showing a toast. A successful fetch is written to ExhibitionCache and the cache summary is
 * re-read, so the screen reflects what the widget can load. The refresh and clear actions run
 * directly on the main thread.
 */
package com.obdavik.pwsf.newwidget.test

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavik.pwsf.newwidget.ExhibitionWidget
import com.obdavik.pwsf.newwidget.data.ExhibitionCache
import com.obdavik.pwsf.newwidget.network.ExhibitionNetworkService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExhibitionWidgetTestActivity : AppCompatActivity() {

    /**
     * Both views are assigned in onCreate before any button exists, so every handler can use them,
     * but nothing may call those handlers earlier.
     */
    private lateinit var cacheInfoText: TextView
    private lateinit var statusText: TextView

    companion object {
        private const val TAG = "ExhibitionWidgetTest"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These values are raw pixels, not dp, so the spacing varies with screen density.
            setPadding(32, 32, 32, 32)
        }

        // 标题
        layout.addView(TextView(this).apply {
            text = "展览Widget测试工具"
            textSize = 20f
            setPadding(0, 0, 0, 32)
        })

        // 状态显示
        statusText = TextView(this).apply {
            text = "状态: 就绪"
            setPadding(0, 0, 0, 16)
        }
        layout.addView(statusText)

        // 缓存信息显示
        cacheInfoText = TextView(this).apply {
            text = "缓存信息: 加载中..."
            setPadding(0, 0, 0, 32)
        }
        layout.addView(cacheInfoText)

        // 按钮区域
        layout.addView(Button(this).apply {
            text = "测试网络连接"
            setOnClickListener { testNetworkConnection() }
        })

        layout.addView(Button(this).apply {
            text = "获取展览数据"
            setOnClickListener { fetchExhibitionData() }
        })

        layout.addView(Button(this).apply {
            text = "刷新Widget"
            setOnClickListener { refreshWidget() }
        })

        layout.addView(Button(this).apply {
            text = "查看缓存信息"
            setOnClickListener { showCacheInfo() }
        })

        layout.addView(Button(this).apply {
            text = "清除缓存"
            setOnClickListener { clearCache() }
        })

        // All child views are added before the layout is attached.
        setContentView(layout)

        // 初始显示缓存信息
        showCacheInfo()
    }

    private fun testNetworkConnection() {
        statusText.text = "状态: 测试网络连接..."

        // The connection test runs on IO so it cannot block the UI thread, and the views are
        // changed only inside the main-context block below.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val isConnected = ExhibitionNetworkService.testConnection()

                withContext(Dispatchers.Main) {
                    if (isConnected) {
                        statusText.text = "状态: ✓ 网络连接正常"
                        Toast.makeText(this@ExhibitionWidgetTestActivity, "网络连接正常", Toast.LENGTH_SHORT).show()
                    } else {
                        statusText.text = "状态: ✗ 网络连接失败"
                        Toast.makeText(this@ExhibitionWidgetTestActivity, "网络连接失败", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // This catch also covers the main-context block, so an exception while updating
                // views is reported here as a network failure.
                Log.e(TAG, "Network test failed", e)
                withContext(Dispatchers.Main) {
                    statusText.text = "状态: ✗ 网络测试异常: ${e.message}"
                    Toast.makeText(this@ExhibitionWidgetTestActivity, "网络测试异常: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun fetchExhibitionData() {
        statusText.text = "状态: 正在获取展览数据..."

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val exhibitions = ExhibitionNetworkService.fetchExhibitions()

                withContext(Dispatchers.Main) {
                    // An empty list counts as a failure: nothing is saved, so any previously
                    // cached exhibitions stay in place.
                    if (exhibitions.isEmpty()) {
                        statusText.text = "状态: ✗ 未获取到展览数据"
                        Toast.makeText(this@ExhibitionWidgetTestActivity, "未获取到展览数据", Toast.LENGTH_SHORT).show()
                    } else {
                        statusText.text = "状态: ✓ 成功获取${exhibitions.size}条展览数据"

                        // 显示全部展览信息
                        val displayText = buildString {
                            // Entries are numbered from 1 through index + 1, for example two
                            // exhibitions give "1. …" and "2. …", each followed by two indented
                            // lines and a blank line.
                            exhibitions.forEachIndexed { index, exhibition ->
                                append("${index + 1}. ${exhibition.title}\n")
                                append("   地点: ${exhibition.radius}\n")
                                // getRemainingTimeInfo returns a pair, and only its first element
                                // is shown.
                                append("   时间: ${exhibition.getRemainingTimeInfo().first}\n\n")
                            }
                        }

                        Toast.makeText(this@ExhibitionWidgetTestActivity, displayText, Toast.LENGTH_LONG).show()

                        // 保存到缓存
                        ExhibitionCache.saveExhibitions(this@ExhibitionWidgetTestActivity, exhibitions)
                        // The cache is re-read only after the save above, so the summary includes
                        // the newly fetched list.
                        showCacheInfo()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to fetch exhibitions", e)
                withContext(Dispatchers.Main) {
                    statusText.text = "状态: ✗ 获取失败: ${e.message}"
                    Toast.makeText(this@ExhibitionWidgetTestActivity, "获取失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun refreshWidget() {
        try {
            // Success is reported as soon as this call returns without throwing; whether the
            // widget actually redraws is not checked.
            ExhibitionWidget.updateWidget(this)
            statusText.text = "状态: ✓ Widget已触发刷新"
            Toast.makeText(this, "Widget已触发刷新", Toast.LENGTH_SHORT).show()
            Log.d(TAG, "Widget refresh triggered")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to refresh widget", e)
            statusText.text = "状态: ✗ Widget刷新失败: ${e.message}"
            Toast.makeText(this, "Widget刷新失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The cache is read on the calling thread, which is the main thread in each place this is
     * used.
     */
    private fun showCacheInfo() {
        val cacheInfo = ExhibitionCache.getCacheInfo(this)
        cacheInfoText.text = "缓存信息:\n$cacheInfo"
    }

    private fun clearCache() {
        // The cache is cleared before showCacheInfo runs so the summary shows the emptied state.
        ExhibitionCache.clearCache(this)
        showCacheInfo()
        statusText.text = "状态: ✓ 缓存已清除"
        Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show()
    }
}
