/*
 * Maps one exhibition record from JSON through Gson and turns its deadline string into display
 * text and colours. parseDeadlineDate is the shared first step: it tries a full timestamp with a
 * zone offset, then a plain date, and otherwise returns null. getDaysRemaining counts calendar
 * days from today's midnight to the deadline's midnight. getRemainingTimeInfo and
 * getRemainingTimeBgColor then pick labels and colours from that count. Every call parses the
 * string again, and nothing is cached.
 */
package com.obdavik.pwsf.newwidget.data

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 展览模型类
 */
data class ExhibitionModel(
    @SerializedName("id") val id: String,
    @SerializedName("exhibition_title") val title: String,
    @SerializedName("organizer") val organizer: List<String>? = null,
    @SerializedName("radius") val radius: String,
    @SerializedName("deadline_date") val deadlineDate: String? = null,
    @SerializedName("solicitor") val solicitor: String? = null,
    @SerializedName("clicks") val clicks: String? = null,
    @SerializedName("article_url") val articleUrl: String? = null,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("tags") val tags: List<String>? = null
) {
    /**
     * 解析deadline_date字符串为Date对象
     */
    private fun parseDeadlineDate(): Date? {
        // Callers turn the null into 0 days or the unknown-deadline text.
        if (deadlineDate.isNullOrEmpty()) return null
        
        return try {
            // 尝试解析ISO格式
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
            isoFormat.parse(deadlineDate)
        } catch (e: Exception) {
            try {
                // 尝试解析简单格式 (yyyy-MM-dd)
                val simpleFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                simpleFormat.parse(deadlineDate)
            } catch (e2: Exception) {
                null
            }
        }
    }
    
    /**
     * 获取剩余天数
     * @return 距离截止日期还有几天
     */
    fun getDaysRemaining(): Int {
        // A missing or unparseable deadline gives 0, the same as an expired one.
        val deadline = parseDeadlineDate() ?: return 0
        val now = Calendar.getInstance().time
        
        // 设置为当天的开始时间
        val todayCalendar = Calendar.getInstance()
        todayCalendar.time = now
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0)
        todayCalendar.set(Calendar.MINUTE, 0)
        todayCalendar.set(Calendar.SECOND, 0)
        todayCalendar.set(Calendar.MILLISECOND, 0)
        val today = todayCalendar.time
        
        // 设置为截止日的开始时间
        val deadlineCalendar = Calendar.getInstance()
        deadlineCalendar.time = deadline
        deadlineCalendar.set(Calendar.HOUR_OF_DAY, 0)
        deadlineCalendar.set(Calendar.MINUTE, 0)
        deadlineCalendar.set(Calendar.SECOND, 0)
        deadlineCalendar.set(Calendar.MILLISECOND, 0)
        val deadlineDay = deadlineCalendar.time
        
        // 如果已经过期，返回0
        if (deadline.before(now)) return 0
        
        // 计算天数差
        val diffInMillis = deadlineDay.time - today.time
        // Both values are midnights. For example, a deadline three midnights ahead gives
        // 259,200,000 / 86,400,000 = 3. Rounding keeps the count when a clock change makes a
        // day 23 or 25 hours long.
        return Math.round(diffInMillis / (1000.0 * 60 * 60 * 24)).toInt()
    }
    
    /**
     * 获取格式化的截止日期文本
     */
    fun getDeadlineText(): String {
        val deadline = parseDeadlineDate() ?: return "截止日期未知"
        // The output is always date-only, so any time part of an ISO deadline is dropped.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return "截止: ${format.format(deadline)}"
    }
    
    /**
     * 获取格式化的主办方信息
     */
    fun getOrganizerText(): String {
        // Names are joined with the Chinese enumeration comma; a null or empty list gives the
        // placeholder.
        return if (organizer.isNullOrEmpty()) "未知主办方" else organizer.joinToString("、")
    }
    
    /**
     * 获取剩余天数显示文本和颜色
     * @return 返回一个包含显示文本和颜色的Pair
     */
    fun getRemainingTimeInfo(): Pair<String, Int> {
        val daysRemaining = getDaysRemaining()
        val deadline = parseDeadlineDate()
        
        return when {
            // Bands: more than 7 days is green, 4 to 7 is orange, 1 to 3 is red; for example, 5
            // days gives "剩余5天" in orange.
            daysRemaining > 0 -> {
                val text = "剩余${daysRemaining}天"
                val color = when {
                    daysRemaining > 7 -> android.graphics.Color.parseColor("#30AA4C")  // 绿色
                    daysRemaining > 3 -> android.graphics.Color.parseColor("#FF9500")  // 橙色
                    else -> android.graphics.Color.parseColor("#FF4D04")  // 红色
                }
                Pair(text, color)
            }
            // Reached only with 0 days; equal midnights mean the deadline falls on today's date,
            // so it reads as due today in red, and everything else, including an unparseable
            // deadline, is grey as expired.
            deadline != null && 
                Calendar.getInstance().apply { 
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.time == Calendar.getInstance().apply {
                    time = deadline
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.time -> {
                // 当天截止
                Pair("今日截止", android.graphics.Color.parseColor("#FF4D04"))
            }
            else -> {
                // 已经截止
                Pair("已截止", android.graphics.Color.parseColor("#999999"))
            }
        }
    }
    
    /**
     * 获取剩余时间标签背景颜色
     */
    fun getRemainingTimeBgColor(): Int {
        // This uses the same bands as the text colour, but every 0-day case gets the grey
        // background, including the due-today case whose text is red.
        val daysRemaining = getDaysRemaining()
        return when {
            daysRemaining > 7 -> android.graphics.Color.parseColor("#1E30AA4C")  // 绿色背景，12%透明度
            daysRemaining > 3 -> android.graphics.Color.parseColor("#1EFF9500")  // 橙色背景，12%透明度
            daysRemaining > 0 -> android.graphics.Color.parseColor("#1EFF4D04")  // 红色背景，12%透明度
            else -> android.graphics.Color.parseColor("#1E999999")  // 灰色背景，12%透明度
        }
    }
}
