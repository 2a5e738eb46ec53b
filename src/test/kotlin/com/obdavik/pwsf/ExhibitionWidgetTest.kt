/*
 * Tests the exhibition widget that fetches on placement: drawing three items from the cache and
 * falling back to cached or empty views when the fetch fails. It also covers refreshing every
 * instance from one tap, its 30-minute periodic work, the worker's retry rule and its test screen.
 * waitForTime polls the update-time text because drawing happens off the test thread. The prefix
 * it waits for tells which state the widget reached.
 */
package com.obdavik.pwsf

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.obdavik.pwsf.newwidget.ExhibitionRefreshWorker
import com.obdavik.pwsf.newwidget.ExhibitionWidget
import com.obdavik.pwsf.newwidget.data.ExhibitionCache
import com.obdavik.pwsf.newwidget.test.ExhibitionWidgetTestActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExhibitionWidgetTest : WidgetTest(ExhibitionWidget::class.java) {
    /**
     * The titles expected from the default answer; the tests compare sets, since the order of the
     * slots is not asserted.
     */
    private val titles = setOf("当代水墨邀请展", "国际版画双年展", "城市摄影年度展")

    /** The widget draws from a background thread; a launcher shows each update whole, so the host swaps it in whole. */
    @Before fun wholeUpdates() = manager.setAlwaysRecreateViewsDuringUpdate(true)

    private fun periodicWork() = workManager.getWorkInfosForUniqueWork("exhibition_widget_refresh_worker").get()

    private fun place() = manager.createWidget(ExhibitionWidget::class.java, R.layout.widget_exhibition_final)

    private fun waitForTime(id: Int, prefix: String): View {
        waitFor { manager.getViewFor(id).text(R.id.update_time).startsWith(prefix) }
        return manager.getViewFor(id)
    }

    @Test fun placedWidgetFetchesCachesAndShowsThree() {
        val view = waitForTime(place(), "更新于 ")
        // Slot 1's time text and colour must equal the pair the cached model gives for the same
        // title, and its location slot shows that model's radius.
        assertEquals(titles, (1..3).map { view.text(res("exhibition_title_$it")) }.toSet())
        val shown = ExhibitionCache.getCachedExhibitions(app).first { it.title == view.text(R.id.exhibition_title_1) }
        val time = view.findViewById<TextView>(R.id.exhibition_time_1)
        assertEquals(shown.getRemainingTimeInfo(), time.text.toString() to time.currentTextColor)
        assertEquals(shown.radius, view.text(R.id.exhibition_location_1))
        // Placing the widget also leaves exactly one periodic record waiting.
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork().single().state)
    }

    @Test fun failedFetchShowsCacheOrEmptyState() {
        val server = mockApi()
        // The 300 ms header delay holds the 500 answer back, so the loading text is still shown
        // when it is checked right after placement.
        server.enqueue(MockResponse().setResponseCode(500).setHeadersDelay(300, TimeUnit.MILLISECONDS))
        val id = place()
        assertEquals("加载中...", manager.getViewFor(id).text(R.id.update_time))
        val empty = waitForTime(id, "暂无数据")
        server.shutdown()
        apiDown()
        assertTrue(empty.shown(R.id.empty_layout) && !empty.shown(R.id.exhibitions_container))
        // Saving one model to the cache lets a new widget, whose fetch now fails, draw it under
        // the cached-time prefix with slots 2 and 3 hidden.
        ExhibitionCache.saveExhibitions(app, listOf(com.obdavik.pwsf.newwidget.data.ExhibitionModel("9", "旧展", null, "西安")))
        val cached = waitForTime(place(), "缓存 ")
        assertEquals(listOf("旧展", "西安"), listOf(cached.text(R.id.exhibition_title_1), cached.text(R.id.exhibition_location_1)))
        assertTrue(!cached.shown(R.id.exhibition_item_2) && !cached.shown(R.id.exhibition_item_3))
        // The simple layout is checked on its own, by applying the RemoteViews to a view.
        val simple = RemoteViews(app.packageName, R.layout.widget_exhibition_simple)
        simple.setTextViewText(R.id.simple_text, "数据加载失败: x")
        assertEquals("数据加载失败: x", simple.apply(app, null).text(R.id.simple_text))
    }

    @Test fun timeTapRefreshesEveryInstanceAndWidgetTapOpensApp() {
        val ids = listOf(place(), place())
        val view = waitForTime(ids[0], "更新于 ")
        waitForTime(ids[1], "更新于 ")
        apiDown()
        // One tap on the time of the first widget refreshes both, and with apiDown() each falls
        // back to its cache.
        view.findViewById<View>(R.id.update_time).performClick()
        ids.forEach { waitForTime(it, "缓存 ") }
        view.findViewById<View>(R.id.widget_container).performClick()
        idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals("pwsf://exhibition", started.dataString)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(started, 0)!!.activityInfo.name)
    }

    @Test fun enableSchedulesAndDisableCancelsRefresh() {
        val component = ComponentName(app, ExhibitionWidget::class.java)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component))
        idle()
        // 30 * 60_000 ms is 1,800,000 ms, a 30-minute repeat.
        assertEquals(30 * 60_000L, periodicWork().single().periodicityInfo!!.repeatIntervalMillis)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(component))
        idle()
        assertEquals(WorkInfo.State.CANCELLED, periodicWork().single().state)
    }

    @Test fun workerRefreshesCacheAndPlacedWidgets() {
        apiDown()
        val id = place()
        waitForTime(id, "暂无数据")
        System.setProperty("pwsf.api.url", api.url)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val work = periodicWork().single().id
        // Under the test driver, periodic work runs only once both its constraints and its period
        // delay are marked met.
        driver.setAllConstraintsMet(work)
        driver.setPeriodDelayMet(work)
        waitForTime(id, "更新于 ")
        assertEquals(titles, ExhibitionCache.getCachedExhibitions(app).map { it.title }.toSet())
    }

    @Test fun workerRetriesOnEmptyListOrError() = runBlocking {
        val worker = TestListenableWorkerBuilder<ExhibitionRefreshWorker>(app).build()
        // The first run succeeds; an empty answer and a failed fetch both give retry, and neither
        // clears the three cached entries.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        mockApi(answer())
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        apiDown()
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        assertEquals(3, ExhibitionCache.getCachedExhibitions(app).size)
    }

    @Test fun testScreenButtons() {
        val activity = Robolectric.buildActivity(ExhibitionWidgetTestActivity::class.java).setup().get()
        // screenViews() index 1 holds the status text and index 2 the cache info, which later
        // presses rewrite.
        val (status, info) = activity.screenViews().let { it[1] to it[2] }
        activity.press("测试网络连接")
        waitFor { status.text == "状态: ✓ 网络连接正常" }
        activity.press("获取展览数据")
        waitFor { status.text == "状态: ✓ 成功获取3条展览数据" }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1. 当代水墨邀请展\n   地点: 上海\n   时间: 剩余"))
        assertTrue(info.text.startsWith("缓存信息:\nCached exhibitions: 3\n"))
        activity.press("刷新Widget")
        assertEquals("状态: ✓ Widget已触发刷新", status.text)
        activity.press("清除缓存")
        assertEquals(0, ExhibitionCache.getCachedExhibitions(app).size)
        assertTrue(info.text.startsWith("缓存信息:\nCached exhibitions: 0\n"))
    }
}
