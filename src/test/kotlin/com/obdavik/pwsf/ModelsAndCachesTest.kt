/*
 * Unit tests for the two exhibition models' texts and colours, the two caches and the per-widget
 * preferences. Deadlines are built relative to now, so the expected day counts hold on any run.
 * Cache ageing is simulated by writing an older timestamp straight into each cache's
 * SharedPreferences.
 */
package com.obdavik.pwsf

import android.content.Context
import android.graphics.Color
import com.obdavik.pwsf.newwidget.data.ExhibitionModel
import com.obdavik.pwsf.widget.data.Exhibition
import com.obdavik.pwsf.widget.utils.WidgetPreferences
import java.time.LocalDate
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.obdavik.pwsf.newwidget.data.ExhibitionCache as ModelCache
import com.obdavik.pwsf.widget.data.ExhibitionCache as ListCache

@RunWith(RobolectricTestRunner::class)
class ModelsAndCachesTest {
    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000.
     */
    private val day = 24 * 3600 * 1000L

    private fun model(deadline: String?, organizer: List<String>? = null) =
        ExhibitionModel("1", "展", organizer, "北京", deadline)

    /**
     * ISO date text, such as today plus 10 days, used as the model's deadline string.
     */
    private fun inDays(days: Long) = LocalDate.now().plusDays(days).toString()

    @Test fun exhibitionModelTexts() {
        // 10 days and 5 days each have their own colour, 2 days and the deadline day share a
        // third, and a past or missing deadline shares a fourth with its own text.
        assertEquals(Pair("剩余10天", Color.parseColor("#30AA4C")), model(inDays(10)).getRemainingTimeInfo())
        assertEquals(Pair("剩余5天", Color.parseColor("#FF9500")), model(inDays(5)).getRemainingTimeInfo())
        assertEquals(Pair("剩余2天", Color.parseColor("#FF4D04")), model(inDays(2)).getRemainingTimeInfo())
        assertEquals(Pair("今日截止", Color.parseColor("#FF4D04")), model(inDays(0)).getRemainingTimeInfo())
        assertEquals(Pair("已截止", Color.parseColor("#999999")), model(inDays(-1)).getRemainingTimeInfo())
        assertEquals(Pair("已截止", Color.parseColor("#999999")), model(null).getRemainingTimeInfo())
        // Each expected background carries alpha 0x1E, which is 30 of 255, in front of a six-digit
        // colour.
        assertEquals(listOf(Color.parseColor("#1E30AA4C"), Color.parseColor("#1EFF9500"), Color.parseColor("#1EFF4D04"), Color.parseColor("#1E999999")),
            listOf(10L, 5L, 2L, 0L).map { model(inDays(it)).getRemainingTimeBgColor() })
        // Both an ISO timestamp and a spaced date-time keep only the date part.
        assertEquals("截止: 2031-01-15", model("2031-01-15T10:00:00.000+0000").getDeadlineText())
        assertEquals("截止: 2031-01-15", model("2031-01-15 10:00").getDeadlineText())
        assertEquals("截止日期未知", model("").getDeadlineText())
        assertEquals("甲、乙", model(null, listOf("甲", "乙")).getOrganizerText())
        assertEquals("未知主办方", model(null, emptyList()).getOrganizerText())
    }

    /**
     * Sets the deadline offset milliseconds from now; null means no deadline.
     */
    private fun exhibition(offset: Long?) = Exhibition(1, "展", "主办", "北京", offset?.let { Date(System.currentTimeMillis() + it) })

    @Test fun exhibitionTextsAndColours() {
        // Offsets carry an extra hour beyond whole days so that none lands on a day boundary; for
        // example, one day plus an hour reads as the next-day text, and five days plus an hour as
        // five remaining.
        val cases = mapOf(
            null to ("无截止日期" to "#9E9E9E"), -3 * day - 3600_000 to ("已截止3天" to "#FF5252"),
            3600_000L to ("今日截止" to "#FF9800"), day + 3600_000 to ("明日截止" to "#FF9800"),
            5 * day + 3600_000 to ("剩余5天" to "#FFC107"), 40 * day + 3600_000 to ("剩余40天" to "#4CAF50"))
        for ((offset, expected) in cases) {
            val e = exhibition(offset)
            assertEquals(expected.first, e.getRemainingTimeText())
            assertEquals(Color.parseColor(expected.second), e.getRemainingTimeColor())
        }
        assertTrue(exhibition(-3600_000).isExpired())
        assertFalse(exhibition(null).isExpired())
        // A fixed date shows the year, month and day layout with a two-digit month and day.
        val fixed = Exhibition(1, "展", "", "", java.text.SimpleDateFormat("yyyy-MM-dd").parse("2031-01-15"))
        assertEquals("2031年01月15日", fixed.getDeadline())
        assertEquals("无截止日期", exhibition(null).getFormattedDeadlineDetail())
    }

    @Test fun modelCacheSavesExpiresAndClears() {
        // An empty model cache counts as expired; saving one item makes it fresh, and the item
        // read back equals the one saved.
        assertTrue(ModelCache.isCacheExpired(app))
        ModelCache.saveExhibitions(app, listOf(model("2031-01-15", listOf("甲"))))
        assertEquals(listOf(model("2031-01-15", listOf("甲"))), ModelCache.getCachedExhibitions(app))
        assertFalse(ModelCache.isCacheExpired(app))
        assertTrue(ModelCache.getCacheInfo(app).startsWith("Cached exhibitions: 1\nLast updated: "))
        // Ages the save by 31 minutes, by writing last_updated directly, which is enough for the
        // model cache to report expired.
        app.getSharedPreferences("exhibition_widget_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_updated", System.currentTimeMillis() - 31 * 60_000).commit()
        assertTrue(ModelCache.isCacheExpired(app))
        ModelCache.clearCache(app)
        // After clearing, the info text reports zero items, Never, and expired.
        assertEquals("Cached exhibitions: 0\nLast updated: Never\nIs expired: true", ModelCache.getCacheInfo(app))
    }

    @Test fun listCacheWithholdsExpiredData() {
        val cache = ListCache(app)
        assertTrue(cache.isCacheExpired())
        // Remaining time is in seconds: a fresh save leaves 1790 to 1800, so the window is 1800 s,
        // and moving cache_time 10 minutes back leaves 1800 - 600 = 1200.
        assertEquals(0L, cache.getCacheRemainingTime())
        cache.saveExhibitions(listOf(exhibition(5 * day)))
        assertEquals(listOf("展"), cache.getExhibitions().map { it.title })
        assertTrue(cache.getCacheRemainingTime() in 1790..1800)
        assertEquals(cache.getCacheTime(), cache.getLastUpdated()!!.time)
        app.getSharedPreferences("exhibition_widget_cache", Context.MODE_PRIVATE).edit()
            .putLong("cache_time", System.currentTimeMillis() - 10 * 60_000).commit()
        assertTrue(cache.getCacheRemainingTime() in 1190..1200)
        app.getSharedPreferences("exhibition_widget_cache", Context.MODE_PRIVATE).edit()
            .putLong("cache_time", System.currentTimeMillis() - 31 * 60_000).commit()
        // Past 31 minutes, the list cache is expired and getExhibitions returns an empty list even
        // though data is stored; clearCache then leaves no last-updated date.
        assertTrue(cache.isCacheExpired())
        assertEquals(emptyList<Exhibition>(), cache.getExhibitions())
        cache.clearCache()
        assertNull(cache.getLastUpdated())
    }

    @Test fun widgetPreferencesArePerWidget() {
        val prefs = WidgetPreferences(app)
        // Defaults for any id: auto refresh on, show expired off, not configured.
        assertEquals(listOf(true, false, false), listOf(prefs.isAutoRefreshEnabled(1), prefs.isShowExpiredEnabled(1), prefs.isWidgetConfigured(1)))
        prefs.setAutoRefreshEnabled(1, false)
        prefs.setShowExpiredEnabled(1, true)
        prefs.setWidgetConfigured(1, true)
        prefs.setShowExpiredEnabled(2, true)
        assertEquals(listOf(false, true, true), listOf(prefs.isAutoRefreshEnabled(1), prefs.isShowExpiredEnabled(1), prefs.isWidgetConfigured(1)))
        // Settings for id 1 do not touch id 2, and clearing id 1 restores its defaults while id 2
        // keeps its own.
        assertEquals(listOf(true, true, false), listOf(prefs.isAutoRefreshEnabled(2), prefs.isShowExpiredEnabled(2), prefs.isWidgetConfigured(2)))
        prefs.clearWidgetPreferences(1)
        assertEquals(listOf(true, false, false), listOf(prefs.isAutoRefreshEnabled(1), prefs.isShowExpiredEnabled(1), prefs.isWidgetConfigured(1)))
        assertTrue(prefs.isShowExpiredEnabled(2))
    }
}
