/*
 * Lets the user choose auto-refresh and show-expired settings for one widget before it is placed,
 * storing them in WidgetPreferences under that widget's id. onCreate reads the id from the
 * launching intent and closes at once if it is missing. initViews then preloads both switches from
 * stored values. Add saves the settings, marks the widget configured and returns RESULT_OK with
 * the id, while Cancel returns RESULT_CANCELED.
 */
package com.obdavik.pwsf.widget.config

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Switch
import android.widget.Toast

import com.obdavik.pwsf.R
import com.obdavik.pwsf.widget.utils.WidgetPreferences

class ExhibitionWidgetConfigActivity : Activity() {
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies one; every preference read
     * and write is keyed by it.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var widgetPreferences: WidgetPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.exhibition_widget_config)

        // 获取小部件ID
        intent?.extras?.let { bundle ->
            appWidgetId = bundle.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // 如果小部件ID无效，关闭配置页面
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // No result has been set at this point, so the activity finishes with the default
            // RESULT_CANCELED.
            finish()
            return
        }

        // Created only after the id check, so initViews never runs with this lateinit field unset.
        widgetPreferences = WidgetPreferences(this)

        // 初始化视图
        initViews()
    }

    private fun initViews() {
        val autoRefreshSwitch = findViewById<Switch>(R.id.auto_refresh_switch)
        val showExpiredSwitch = findViewById<Switch>(R.id.show_expired_switch)
        val addButton = findViewById<Button>(R.id.add_widget_button)
        val cancelButton = findViewById<Button>(R.id.cancel_button)

        // 设置初始状态
        autoRefreshSwitch.isChecked = widgetPreferences.isAutoRefreshEnabled(appWidgetId)
        showExpiredSwitch.isChecked = widgetPreferences.isShowExpiredEnabled(appWidgetId)

        // 设置添加按钮点击事件
        addButton.setOnClickListener {
            // 保存配置
            widgetPreferences.setWidgetConfigured(appWidgetId, true)
            widgetPreferences.setAutoRefreshEnabled(appWidgetId, autoRefreshSwitch.isChecked)
            widgetPreferences.setShowExpiredEnabled(appWidgetId, showExpiredSwitch.isChecked)

            // 返回结果
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The result carries the widget id and is set before finish(), which delivers it.
            setResult(RESULT_OK, resultValue)

            Toast.makeText(
                this,
                R.string.widget_added_successfully,
                Toast.LENGTH_SHORT
            ).show()

            finish()
        }

        // 设置取消按钮点击事件
        cancelButton.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }
}
