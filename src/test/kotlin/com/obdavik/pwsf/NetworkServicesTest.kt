/*
 * Robolectric tests for the two exhibition clients, the suspending ExhibitionNetworkService object
 * and the blocking NetworkService class. Each test first points both clients at a server through
 * the pwsf.api.url system property, using the startApi, mockApi or apiDown helpers. A mock server
 * answers its queued responses strictly in order, so every fetch uses up the next one. The
 * assertions therefore pin the request body each client sends, how it treats each answer code,
 * HTTP status and empty body, and which records and dates it keeps.
 */
package com.obdavik.pwsf

import com.obdavik.pwsf.newwidget.network.ExhibitionNetworkService
import com.obdavik.pwsf.widget.network.NetworkService
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkServicesTest {
    private val upcoming = listOf("102", "103", "104")

    @Test fun bothServicesReadTheApiStandIn() = runBlocking {
        val api = startApi()
        // The finally block stops the server even when an assertion fails, so its port is not left
        // open.
        try {
            assertEquals(upcoming, ExhibitionNetworkService.fetchExhibitions().map { it.id })
            assertEquals(upcoming, NetworkService().fetchExhibitions().map { it.id.toString() })
            assertTrue(ExhibitionNetworkService.testConnection())
        } finally {
            api.stop()
        }
        // Port 1 on loopback has no listener, so the connection check must report false.
        apiDown()
        assertFalse(ExhibitionNetworkService.testConnection())
    }

    @Test fun exhibitionServiceRequestAndAnswers() = runBlocking {
        // The queue is: code 1 with one record, then code 7, then null data. The 500 and the empty
        // 200 are queued below.
        val server = mockApi(answer(record("1", "甲", 5), code = 1), answer(code = 7), """{"code":0,"message":"ok","data":null}""")
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse())
        // Code 1 still yields its record here, while code 7 raises an error on the next call.
        assertEquals(listOf("甲"), ExhibitionNetworkService.fetchExhibitions().map { it.title })
        // This takes the request made by the first fetch, the one that got the code-1 answer.
        val request = server.takeRequest()
        assertEquals("POST /api/exhibition/getAllList", "${request.method} ${request.path}")
        val body = JSONObject(request.body.readUtf8())
        assertEquals(listOf(1, 3, false), listOf(body["current"], body["pageSize"], body["isHistory"]))
        assertEquals("API error: code=7, message=m7", assertThrows(IOException::class.java) { runBlocking { ExhibitionNetworkService.fetchExhibitions() } }.message)
        // A null data field gives an empty list, not an error.
        assertEquals(emptyList<Any>(), ExhibitionNetworkService.fetchExhibitions())
        assertEquals("HTTP error: 500", assertThrows(IOException::class.java) { runBlocking { ExhibitionNetworkService.fetchExhibitions() } }.message)
        assertEquals("Empty response body", assertThrows(IOException::class.java) { runBlocking { ExhibitionNetworkService.fetchExhibitions() } }.message)
        server.shutdown()
    }

    @Test fun networkServiceRequestAndErrors() {
        // The same record comes first with code 0 and then with code 1. NetworkService accepts
        // only the first, unlike ExhibitionNetworkService.
        val server = mockApi(answer(record("1", "甲", 5)), answer(record("1", "甲", 5), code = 1))
        // A 204 has no body, and it is still reported as an HTTP error.
        server.enqueue(MockResponse().setResponseCode(204))
        NetworkService().fetchExhibitions()
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(listOf(1, 3, false, false, "deadline_date", "asc"),
            listOf("current", "pageSize", "allData", "isHistory", "sortField", "sortOrder").map { body[it] })
        assertEquals("Failed to parse exhibition data: API error: m1", assertThrows(Exception::class.java) { NetworkService().fetchExhibitions() }.message)
        assertEquals("HTTP error: 204", assertThrows(Exception::class.java) { NetworkService().fetchExhibitions() }.message)
        server.shutdown()
    }

    @Test fun networkServiceParsesRecords() {
        // Id "x" is not numeric and record 2 has an empty title, so both are dropped. Record 3 has
        // two organizers and a null deadline, and record 4 has a null organizer.
        val server = mockApi(answer(
            record("x", "无编号", 5), record("2", "", 5),
            record("3", "两家", null, organizer = "[\"甲\",\"乙\"]"), record("4", "无主办", 5, organizer = "null"),
            """{"id":"5","exhibition_title":"带时区","deadline_date":"2031-01-15T10:00:00.000+0800"}""",
            """{"id":"6","exhibition_title":"带秒","deadline_date":"2031-01-15 10:00:00"}""",
            """{"id":"7","exhibition_title":"坏日期","deadline_date":"明天"}"""))
        val list = NetworkService().fetchExhibitions()
        assertEquals(listOf(3L, 4L, 5L, 6L, 7L), list.map { it.id })
        assertEquals(listOf("甲、乙", ""), list.take(2).map { it.subtitle })
        // list[0] is record 3, whose null deadline stays null.
        assertNull(list[0].deadlineDate)
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // list[2] is record 5: 10:00 at +0800 is 02:00 UTC.
        assertEquals("2031-01-15 02:00", utc.format(list[2].deadlineDate!!))
        // list[3] is record 6, read in the default time zone like this local parse.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2031-01-15 10:00:00"), list[3].deadlineDate)
        // An unparseable date gives a null deadline, but the record is kept.
        assertNull(list[4].deadlineDate)
        server.shutdown()
    }
}
