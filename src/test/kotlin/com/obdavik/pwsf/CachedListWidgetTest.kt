/*
 * Exercises the cached-list exhibition widget: placement and its loading view, the refresh work it
 * enqueues and the list drawn from the cache afterwards. It also covers periodic work tied to the
 * enable and disable broadcasts, the refresh worker's results and the buttons of its test screen.
 * Work is driven through WorkManager's test driver, and widget views are read back from the test
 * host.
 */
package com.obdavik.pwsf

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.obdavik.pwsf.widget.ExhibitionRefreshWorker
import com.obdavik.pwsf.widget.ExhibitionWidgetProvider
import com.obdavik.pwsf.widget.data.ExhibitionCache
import com.obdavik.pwsf.widget.test.WidgetTestActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CachedListWidgetTest : WidgetTest(ExhibitionWidgetProvider::class.java) {
    @Test fun placedWidgetShowsLoadingThenCachedList() {
        // With apiDown() in effect before placement, the widget is still in its loading state when
        // first drawn and shows no refresh time.
        apiDown()
        val id = manager.createWidget(ExhibitionWidgetProvider::class.java, R.layout.exhibition_widget)
        var view = manager.getViewFor(id)
        assertEquals("正在加载展览数据...", view.text(R.id.loading_text))
        assertTrue(view.shown(R.id.loading_layout) && !view.shown(R.id.exhibitions_container))
        assertEquals("", view.text(R.id.refresh_time))

        System.setProperty("pwsf.api.url", api.url)
        // Picks the non-periodic records tagged with the worker's class name that are still
        // waiting to run; first() below fails if placing the widget queued none.
        val oneTime = { workManager.getWorkInfosByTag(ExhibitionRefreshWorker::class.java.name).get()
            .filter { it.periodicityInfo == null && it.state == WorkInfo.State.ENQUEUED } }
        // The queued one-time refresh only runs once the test driver marks its constraints met,
        // and pwsf.api.url has been set to api.url just before.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(oneTime().first().id)
        waitFor { manager.getViewFor(id).shown(R.id.exhibitions_container) }
        assertEquals("the finished refresh starts no other", 0, oneTime().size)
        view = manager.getViewFor(id)
        assertTrue(!view.shown(R.id.loading_layout) && view.text(R.id.refresh_time).startsWith("更新于 "))
        assertFirstItemIsFirstCached(view)

        // A tap on the whole widget starts MainActivity, while a tap on the retry text leaves
        // exactly one record under the immediate-refresh unique name.
        view.findViewById<View>(R.id.widget_layout).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        view.findViewById<View>(R.id.retry_text).performClick()
        idle()
        assertEquals(1, workManager.getWorkInfosForUniqueWork("exhibition_widget_immediate_refresh").get().size)
    }

    @Test fun enableStartsAndDisableStopsPeriodicRefresh() {
        val component = ComponentName(app, ExhibitionWidgetProvider::class.java)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component))
        idle()
        // single() also asserts that the enable broadcast created exactly one record under this
        // unique name, and that disable cancels that record rather than adding another.
        val periodic = { workManager.getWorkInfosForUniqueWork("exhibition_widget_refresh").get().single() }
        assertTrue(periodic().periodicityInfo != null)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(component))
        idle()
        assertEquals(WorkInfo.State.CANCELLED, periodic().state)
    }

    @Test fun workerCachesNotifiesAndRetriesOnlyNetworkErrors() = runBlocking {
        val worker = TestListenableWorkerBuilder<ExhibitionRefreshWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(3, ExhibitionCache(app).getExhibitions().size)
        val update = shadowOf(app).broadcastIntents.last()
        assertEquals(ExhibitionWidgetProvider.ACTION_UPDATE_COMPLETED, update.action)
        assertEquals(ExhibitionWidgetProvider::class.java.name, update.component!!.className)
        ExhibitionCache(app).clearCache()
        // Neither of the two queued answers, the second with code = 3, makes the worker fail: each
        // run returns success and the cleared cache stays empty, while only apiDown() leads to
        // retry.
        mockApi(answer(), answer(code = 3))
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(0, ExhibitionCache(app).getExhibitions().size)
        apiDown()
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
    }

    @Test fun testScreenButtons() {
        val activity = Robolectric.buildActivity(WidgetTestActivity::class.java).setup().get()
        activity.press("更新小组件显示")
        assertEquals("没有找到已添加的小组件", ShadowToast.getTextOfLatestToast())
        activity.press("刷新展览数据")
        // Refreshing reports later, so the test polls until four toasts in all exist, the one from
        // the earlier press included, before looking for the success text.
        waitFor { ShadowToast.shownToastCount() == 4 }
        assertTrue(ShadowToast.showedToast("成功获取 3 条展览数据"))
        activity.press("查看缓存状态")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("缓存中有 3 条展览数据\n是否过期: 否\n"))
        // Once a widget exists, the update button reports one updated instance; clearing then
        // resets the stored cache time to 0.
        manager.createWidget(ExhibitionWidgetProvider::class.java, R.layout.exhibition_widget)
        activity.press("更新小组件显示")
        assertEquals("已更新 1 个小组件", ShadowToast.getTextOfLatestToast())
        activity.press("清除缓存")
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast())
        assertEquals(0L, ExhibitionCache(app).getCacheTime())
    }
}
