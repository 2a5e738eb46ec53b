/*
 * Tests the configurable exhibition widget. It covers the refresh that runs after placement, tap
 * handling with an async broadcast, the per-widget setting that shows expired entries, and the
 * empty and error views. It also covers worker scheduling and results, the configuration screen
 * and a data test screen. placeAndRefresh places a widget and drives its queued immediate work to
 * completion, so the first two tests build on it. Settings are stored per widget id in
 * WidgetPreferences and read again when the widget is redrawn.
 */
package com.obdavik.pwsf

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.obdavik.pwsf.widget.config.ExhibitionWidgetConfigActivity
import com.obdavik.pwsf.widget.data.ExhibitionCache
import com.obdavik.pwsf.widget.provider.ExhibitionWidgetProvider
import com.obdavik.pwsf.widget.test.WidgetDataTestActivity
import com.obdavik.pwsf.widget.utils.WidgetPreferences
import com.obdavik.pwsf.widget.utils.WidgetUpdater
import com.obdavik.pwsf.widget.worker.ExhibitionRefreshWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigurableWidgetTest : WidgetTest(ExhibitionWidgetProvider::class.java) {
    private fun immediateWork() = workManager.getWorkInfosForUniqueWork("ExhibitionRefreshWork_immediate").get()

    /** Places a widget, checks its loading state, then lets the refresh it enqueued run. */
    private fun placeAndRefresh(): Int {
        val id = manager.createWidget(ExhibitionWidgetProvider::class.java, R.layout.exhibition_widget)
        val view = manager.getViewFor(id)
        assertTrue(view.shown(R.id.loading_layout) && !view.shown(R.id.exhibition_item_1))
        // onUpdate and the update broadcast's own branch each enqueue it, the second replacing the first.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        waitFor {
            // Each poll releases whichever single record is waiting. singleOrNull skips a poll
            // while none, or more than one, is enqueued. runCatching lets the loop go on if that
            // record was replaced between the lookup and the release.
            immediateWork().singleOrNull { it.state == WorkInfo.State.ENQUEUED }?.let { runCatching { driver.setAllConstraintsMet(it.id) } }
            !manager.getViewFor(id).shown(R.id.loading_layout)
        }
        return id
    }

    @Test fun refreshShowsListAndTapRefreshesAgain() {
        val view = manager.getViewFor(placeAndRefresh())
        assertTrue(view.text(R.id.refresh_time).startsWith("更新于 "))
        assertFirstItemIsFirstCached(view)
        // The remaining-days badge colour is read from the TextView's ColorDrawable background;
        // the default answer's first item is expected in the normal colour.
        val badge = view.findViewById<TextView>(R.id.exhibition_remaining_1).background as ColorDrawable
        assertEquals(app.getColor(R.color.remaining_days_normal), badge.color)
        assertTrue(view.shown(R.id.exhibition_item_3))

        // Tapping the widget queues a new refresh and redraws the loading view before that refresh
        // runs.
        view.findViewById<View>(R.id.widget_layout).performClick()
        waitFor { immediateWork().singleOrNull()?.state == WorkInfo.State.ENQUEUED }
        assertTrue(view.shown(R.id.loading_layout) && !view.shown(R.id.exhibition_item_1))
        val receiver = shadowOf(shadowOf(app).registeredReceivers.single().broadcastReceiver)
        assertTrue("the tap's broadcast is held until the refresh is queued", receiver.wentAsync())
        // Waiting for the held PendingResult's future to finish makes sure the receiver has
        // completed the broadcast before the test ends.
        waitFor { shadowOf(receiver.originalPendingResult).future.isDone }
    }

    @Test fun showExpiredSettingFiltersAndEmptyAndErrorStates() {
        // Two records, with -2 and 2 as their third argument; with the setting off, only the one
        // with 2 is drawn, in the urgent colour, and the second slot is hidden.
        val server = mockApi(answer(record("1", "已过", -2), record("2", "将至", 2)))
        val id = placeAndRefresh()
        var view = manager.getViewFor(id)
        assertEquals("将至", view.text(R.id.exhibition_title_1))
        assertFalse(view.shown(R.id.exhibition_item_2))
        assertEquals(app.getColor(R.color.remaining_days_urgent), (view.findViewById<TextView>(R.id.exhibition_remaining_1).background as ColorDrawable).color)

        // The ACTION_UPDATE_COMPLETED broadcast below is how the test makes the provider redraw
        // with the new setting, after which the expired record leads the list in the expired
        // colour.
        WidgetPreferences(app).setShowExpiredEnabled(id, true)
        app.sendBroadcast(Intent(app, ExhibitionWidgetProvider::class.java).setAction(ExhibitionWidgetProvider.ACTION_UPDATE_COMPLETED))
        waitFor { manager.getViewFor(id).shown(R.id.exhibition_item_2) }
        view = manager.getViewFor(id)
        assertEquals(listOf("已过", "将至"), listOf(view.text(R.id.exhibition_title_1), view.text(R.id.exhibition_title_2)))
        assertEquals(app.getColor(R.color.remaining_days_expired), (view.findViewById<TextView>(R.id.exhibition_remaining_1).background as ColorDrawable).color)

        // updateWidgetUI and showErrorState are called directly and have drawn by the time they
        // return. An empty list gives the empty view, and an error shows its message after the
        // fixed prefix while hiding the empty view.
        WidgetUpdater(app).updateWidgetUI(intArrayOf(id), emptyList())
        view = manager.getViewFor(id)
        assertTrue(view.shown(R.id.empty_layout) && !view.shown(R.id.exhibition_item_1))
        assertEquals("刚刚更新", view.text(R.id.refresh_time))
        WidgetUpdater(app).showErrorState(intArrayOf(id), "超时")
        view = manager.getViewFor(id)
        assertTrue(view.shown(R.id.error_layout) && !view.shown(R.id.empty_layout))
        assertEquals("加载失败: 超时", view.text(R.id.error_text))
        server.shutdown()
    }

    @Test fun workerSchedulingAndResults() = runBlocking {
        // setupPeriodicRefresh and cancelPeriodicRefresh act on the periodic unique name only;
        // triggerRefresh then queues one record under the immediate name.
        ExhibitionRefreshWorker.setupPeriodicRefresh(app)
        val periodic = { workManager.getWorkInfosForUniqueWork("ExhibitionRefreshWork").get().single() }
        assertEquals(WorkInfo.State.ENQUEUED, periodic().state)
        ExhibitionRefreshWorker.cancelPeriodicRefresh(app)
        assertEquals(WorkInfo.State.CANCELLED, periodic().state)
        ExhibitionRefreshWorker.triggerRefresh(app)
        assertEquals(WorkInfo.State.ENQUEUED, immediateWork().single().state)

        // refreshImmediately has finished fetching, caching and broadcasting by the time it
        // returns, as the checks right after it show.
        ExhibitionRefreshWorker.refreshImmediately(app)
        assertEquals(3, ExhibitionCache(app).getExhibitions().size)
        assertEquals(ExhibitionWidgetProvider.ACTION_UPDATE_COMPLETED, shadowOf(app).broadcastIntents.last().action)
        val worker = TestListenableWorkerBuilder<ExhibitionRefreshWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // A direct doWork also broadcasts, giving two completion broadcasts in all; with apiDown()
        // it returns failure, not retry.
        assertEquals(2, shadowOf(app).broadcastIntents.count { it.action == ExhibitionWidgetProvider.ACTION_UPDATE_COMPLETED })
        apiDown()
        assertEquals(ListenableWorker.Result.failure(), worker.doWork())
    }

    /**
     * Builds the configuration screen from an ACTION_APPWIDGET_CONFIGURE intent whose extras the
     * caller may add, and runs it through setup().
     */
    private fun configure(extras: Intent.() -> Unit = {}) = Robolectric.buildActivity(
        ExhibitionWidgetConfigActivity::class.java, Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).apply(extras)
    ).setup().get()

    @Test fun configScreenStoresSettingsAndReturnsResult() {
        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        assertEquals(ExhibitionWidgetConfigActivity::class.java.name, app.packageManager.resolveActivity(configure, 0)!!.activityInfo.name)
        // Without an app widget id extra, the screen finishes at once.
        assertTrue(configure().isFinishing)

        val prefs = WidgetPreferences(app)
        // This value is stored before the screen opens, so the switches must show the saved value
        // for id 7 rather than the defaults.
        prefs.setAutoRefreshEnabled(7, false)
        val activity = configure { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7) }
        val auto = activity.findViewById<Switch>(R.id.auto_refresh_switch)
        val expired = activity.findViewById<Switch>(R.id.show_expired_switch)
        assertEquals(listOf(false, false), listOf(auto.isChecked, expired.isChecked))
        expired.isChecked = true
        activity.findViewById<Button>(R.id.add_widget_button).performClick()
        // Confirming stores the switch states for id 7, marks it configured and returns RESULT_OK
        // with EXTRA_APPWIDGET_ID set, as an app widget configuration result carries.
        assertEquals(listOf(true, false, true), listOf(prefs.isWidgetConfigured(7), prefs.isAutoRefreshEnabled(7), prefs.isShowExpiredEnabled(7)))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(7, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals("小组件添加成功", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        // Id 8 has nothing stored, so its auto-refresh switch shows the default of on; cancelling
        // returns RESULT_CANCELED and stores no configured flag.
        val cancelled = configure { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8) }
        assertTrue(cancelled.findViewById<Switch>(R.id.auto_refresh_switch).isChecked)
        cancelled.findViewById<Button>(R.id.cancel_button).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertFalse(prefs.isWidgetConfigured(8))
    }

    @Test fun dataTestScreenButtons() {
        val activity = Robolectric.buildActivity(WidgetDataTestActivity::class.java).setup().get()
        // The screen reports in its last view, which the checks read after each button press.
        val result = activity.screenViews().last()
        activity.press("从网络获取展览数据")
        waitFor { result.text.startsWith("成功获取 3 条展览数据\n数据已保存到缓存\n\n展览 1:\n  标题: 当代水墨邀请展\n") }
        assertEquals(3, ExhibitionCache(app).getExhibitions().size)
        activity.press("查看缓存数据")
        assertTrue(result.text.startsWith("缓存中有 3 条展览数据\n是否过期: 否\n"))
        activity.press("清除缓存")
        assertEquals("缓存已清除", result.text)
        assertEquals(0L, ExhibitionCache(app).getCacheTime())
        // With apiDown(), the same fetch button shows the failure text instead.
        apiDown()
        activity.press("从网络获取展览数据")
        waitFor { result.text.startsWith("获取数据失败:\n错误信息: ") }
    }
}
