/*
 * Holds one exhibition and derives its display text, colour and expiry state from the optional
 * deadline. The text and colour both come from calculateDaysRemaining, so they always agree on the
 * same truncated day count. A null deadline makes each helper return a fallback string, a grey
 * value, or false.
 */
package com.obdavik.pwsf.widget.data

import android.graphics.Color

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 展览数据模型
 */
data class Exhibition(
    val id: Long,
    val title: String,
    val subtitle: String,
    val radius: String,
    val deadlineDate: Date?
) {
    /**
     * 获取格式化的截止日期
     */
    fun getDeadline(): String {
        return deadlineDate?.let {
            SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(it)
        } ?: "无截止日期"
    }

    /**
     * 计算距离截止日期的剩余天数
     */
    fun calculateDaysRemaining(): Int? {
        if (deadlineDate == null) return null

        val currentDate = Date()
        // Long division truncates toward zero. A deadline 36 hours ahead gives 1, and one 12 hours
        // ahead gives 0. One 12 hours past also gives 0, so only a deadline at least a full day
        // past becomes negative.
        val timeDiff = deadlineDate.time - currentDate.time
        return (timeDiff / (1000 * 60 * 60 * 24)).toInt()
    }

    /**
     * 获取剩余时间文本
     */
    fun getRemainingTimeText(): String {
        return getRemainingDaysText()
    }

    /**
     * 获取剩余天数文本
     */
    fun getRemainingDaysText(): String {
        val daysRemaining = calculateDaysRemaining() ?: return "无截止日期"

        return when {
            // Negated so an overdue count reads as a positive number, e.g. -3 shows three days
            // past.
            daysRemaining < 0 -> "已截止${-daysRemaining}天"
            daysRemaining == 0 -> "今日截止"
            daysRemaining == 1 -> "明日截止"
            daysRemaining <= 7 -> "剩余${daysRemaining}天"
            daysRemaining <= 30 -> "剩余${daysRemaining}天"
            else -> "剩余${daysRemaining}天"
        }
    }

    /**
     * 获取剩余时间文本颜色
     */
    fun getRemainingTimeColor(): Int {
        // The bands are checked from the top: negative, 0 to 3, 4 to 7, then above 7. For example,
        // 5 days falls into the third band.
        val daysRemaining = calculateDaysRemaining() ?: return Color.parseColor("#9E9E9E")

        return when {
            daysRemaining < 0 -> Color.parseColor("#FF5252")
            daysRemaining <= 3 -> Color.parseColor("#FF9800")
            daysRemaining <= 7 -> Color.parseColor("#FFC107")
            else -> Color.parseColor("#4CAF50")
        }
    }

    /**
     * 获取格式化的截止日期详情
     */
    fun getFormattedDeadlineDetail(): String {
        return deadlineDate?.let {
            SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(it)
        } ?: "无截止日期"
    }

    /**
     * 检查展览是否已过期
     */
    fun isExpired(): Boolean {
        // Compares exact instants, so a deadline earlier today counts as expired while
        // calculateDaysRemaining can still return 0.
        return deadlineDate?.before(Date()) ?: false
    }
}
