/*
 * Records the URL the activity was started with, preferring a VIEW intent's data URI over the
 * URL_SCHEME string extra, and keeps it in initialUrl. URLs that arrive later through onNewIntent
 * are not stored. They are sent as "onUrlReceived" over a messenger built with channelName, but
 * only when the chained lookup yields a non-null messenger.
 */
package com.obdavik.pwsf

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import o2.c_2

class MainActivity : c_2() {
    // 保存应用启动时的初始 URL
    @JvmField
    var initialUrl: String? = null
    @JvmField
    val channelName = "com.obdavik.pwsf/url"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 提取应用启动时的 URL
        val action = intent.action
        val data = intent.data
        val dartDefineUrl = intent.getStringExtra("URL_SCHEME")
        
        // 打印调试信息
        println("MainActivity: Intent action: $action")
        println("MainActivity: Intent data: $data")
        println("MainActivity: URL_SCHEME: $dartDefineUrl")
        
        if (Intent.ACTION_VIEW == action && data != null) {
            // 处理 applinks 或 URI Scheme（优先级更高）
            initialUrl = data.toString()
            Log.i("MainActivity", "Initial URL from intent: $initialUrl")
            println("MainActivity: Initial URL from intent: $initialUrl")
        } else if (dartDefineUrl != null) {
            // 处理 dart-define 传递的 URL
            initialUrl = dartDefineUrl
            Log.i("MainActivity", "Initial URL from dart-define: $initialUrl")
            println("MainActivity: Initial URL from dart-define: $initialUrl")
        }
        
        Log.i("MainActivity", "Final initialUrl: $initialUrl")
        println("MainActivity: Final initialUrl: $initialUrl")
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val action = intent.action
        val data: Uri? = intent.data
        if (Intent.ACTION_VIEW == action && data != null) {
            val url = data.toString()
            Log.d("MainActivity", "Received URL: $url")
            // 转发URL到Flutter层
            d.b?.c?.h?.let { binaryMessenger ->
                g2.b_2(binaryMessenger, channelName)
                    .i("onUrlReceived", url, null)
            }
        }
    }
}
