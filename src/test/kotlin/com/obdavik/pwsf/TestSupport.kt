package com.obdavik.pwsf

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import api.ExhibitionsApiServer
import com.obdavik.pwsf.widget.data.ExhibitionCache
import java.io.File
import java.time.LocalDate
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

fun initWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds: background coroutines post their results to it. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Starts the API stand-in on the shipped data file and points both services at it. */
fun startApi(): ExhibitionsApiServer =
    ExhibitionsApiServer(ExhibitionsApiServer.load(File("stubs/api/exhibitions.json"))).start()
        .also { System.setProperty("pwsf.api.url", it.url) }

/** A mock server answering [bodies] in turn, with the services pointed at it. */
fun mockApi(vararg bodies: String): MockWebServer = MockWebServer().apply {
    bodies.forEach { enqueue(MockResponse().setBody(it)) }
    start()
    System.setProperty("pwsf.api.url", url("/api").toString())
}

/** Points the services at a port nothing listens on. */
fun apiDown() = System.setProperty("pwsf.api.url", "http://127.0.0.1:1/api")

fun record(id: String, title: String, daysAhead: Long?, organizer: String = "[\"主办方\"]") =
    """{"id":"$id","exhibition_title":"$title","organizer":$organizer,"radius":"北京",""" +
        """"deadline_date":${daysAhead?.let { "\"${LocalDate.now().plusDays(it)}\"" }}}"""

fun answer(vararg records: String, code: Int = 0) =
    """{"code":$code,"message":"m$code","data":{"records":[${records.joinToString(",")}],""" +
        """"total":"${records.size}","size":"3","current":"1","pages":"1"}}"""

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun View.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

/**
 * Robolectric hands an explicit broadcast to every receiver whose filter matches its action, not
 * only to the named one as a device does: keep just [receivers] of the manifest's receivers.
 */
fun onlyReceivers(vararg receivers: Class<*>) = shadowOf(app).registeredReceivers
    .filter { it.broadcastReceiver.javaClass !in receivers }
    .forEach { app.unregisterReceiver(it.broadcastReceiver) }

/** The views of a test screen built in code: the children of its one layout. */
fun Activity.screenViews(): List<TextView> {
    val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    return (0 until root.childCount).map { root.getChildAt(it) as TextView }
}

fun Activity.press(label: String) = screenViews().first { it is Button && it.text == label }.performClick()

/** The first row of a list widget (R.layout.exhibition_widget) shows the first cached exhibition. */
fun assertFirstItemIsFirstCached(view: View) {
    val first = ExhibitionCache(app).getExhibitions()[0]
    assertEquals(listOf("当代水墨邀请展", "水墨研究会、东方画院", "截止日期：${first.getDeadline()}", first.getRemainingDaysText()),
        listOf("title", "organizer", "deadline", "remaining").map { view.text(res("exhibition_${it}_1")) })
}

fun res(idName: String) = app.resources.getIdentifier(idName, "id", app.packageName)

/** A widget test: the API stand-in running, WorkManager ready, and only [receiver] of the widgets. */
abstract class WidgetTest(private val receiver: Class<*>) {
    protected val api = startApi()
    protected val manager get() = shadowOf(AppWidgetManager.getInstance(app))
    protected val workManager get() = WorkManager.getInstance(app)

    @Before fun setUpWidget() {
        initWorkManager()
        onlyReceivers(receiver)
    }

    @After fun stopApi() = api.stop()
}
