/*
 * Checks how MainActivity picks its initial URL from a launch intent and how a link that arrives
 * later is handed on. A VIEW intent's data wins over a URL_SCHEME extra. The extra is used when
 * there is no data, and an intent with neither gives null.
 */
package com.obdavik.pwsf

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import q2.b_2

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val link = Intent(Intent.ACTION_VIEW, Uri.parse("pwsf://exhibition/7"))

    private fun start(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test fun linkOrExtraBecomesInitialUrl() {
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        assertEquals("pwsf://exhibition/7", start(link).get().initialUrl)
        assertEquals("pwsf://exhibition/7", start(Intent(link).putExtra("URL_SCHEME", "pwsf://x")).get().initialUrl)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals("pwsf://x", start(Intent(launcher).putExtra("URL_SCHEME", "pwsf://x")).get().initialUrl)
        assertNull(start(launcher).get().initialUrl)
    }

    @Test fun laterLinkReachesFlutterChannel() {
        val controller = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // The cast fails unless the object at that path is a q2.b_2, whose messages list the
        // checks below read.
        val messenger = controller.get().d.b!!.c!!.h as b_2
        // A MAIN intent with data sends nothing; only the VIEW link is passed on, as one message
        // carrying the URL, and initialUrl stays null afterwards.
        controller.newIntent(Intent(Intent.ACTION_MAIN, Uri.parse("pwsf://ignored")))
        assertEquals(emptyList<b_2.Message>(), messenger.messages)
        controller.newIntent(link)
        assertEquals(listOf(b_2.Message("com.obdavik.pwsf/url", "onUrlReceived", "pwsf://exhibition/7")), messenger.messages)
        assertNull(controller.get().initialUrl)
    }
}
