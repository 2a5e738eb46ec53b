package com.obdavik.pwsf

import android.appwidget.AppWidgetManager
import android.content.Intent
import com.obdavik.pwsf.newwidget.ExhibitionWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExhibitionWidgetTest {
    private val api = startApi()

    @Before fun setUp() { initWorkManager() }
    @After fun tearDown() = api.stop()

    @Test fun placedWidgetShowsLoadingThenExhibitions() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(ExhibitionWidget::class.java, R.layout.widget_exhibition_final)
        println("after create: " + manager.getViewFor(id).text(R.id.update_time))
        waitFor { manager.getViewFor(id).text(R.id.update_time).startsWith("更新于") }
        val view = manager.getViewFor(id)
        println(view.text(R.id.exhibition_title_1) + " " + view.text(R.id.exhibition_time_1))
        // tap
        val i = Intent(app, ExhibitionWidget::class.java).setAction("com.obdavik.pwsf.action.OPEN_APP")
        app.sendBroadcast(i)
        waitFor { true }
        println("started: " + shadowOf(app).nextStartedActivity)
    }
}
