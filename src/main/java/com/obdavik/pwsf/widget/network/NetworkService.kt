/*
 * Fetches the exhibition list from a remote JSON API over HttpURLConnection and turns each record
 * into an Exhibition. fetchExhibitions posts a fixed paging and sort body, reads the body only on
 * HTTP 200, and passes the text to parseExhibitionResponse. That parser checks the envelope code,
 * walks data.records, and uses parseDate to try several timestamp layouts in turn. Network and
 * parse failures reach the caller as exceptions, while a record without a numeric id or a title is
 * skipped rather than failing the batch. The call blocks its thread for up to the connect and read
 * timeouts.
 */
package com.obdavik.pwsf.widget.network

import android.util.Log

import com.obdavik.pwsf.widget.data.Exhibition

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * 网络服务类
 */
class NetworkService {

    companion object {
        private const val TAG = "NetworkService"
        /**
         * This is a getter, so the system property is read on every access, and the built-in
         * default address applies when the property is unset.
         */
        private val BASE_URL get() = System.getProperty("pwsf.api.url", "https://widget-data.example/api")
        private const val EXHIBITION_LIST_ENDPOINT = "/exhibition/getAllList"
        private const val CONNECT_TIMEOUT = 15000
        private const val READ_TIMEOUT = 30000
    }

    /**
     * 解析日期字符串
     */
    private fun parseDate(dateString: String): Date? {
        // Order matters here. SimpleDateFormat.parse accepts a match at the start of the text, so
        // a shorter layout such as yyyy-MM-dd would succeed on a full timestamp and drop the time.
        // Longer layouts therefore come first.
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        )

        for (format in formats) {
            try {
                val dateFormat = SimpleDateFormat(format, Locale.getDefault())
                // Layouts containing Z take the offset written in the text. The others are read in
                // the device zone, so a bare date becomes local midnight.
                dateFormat.timeZone = if (format.contains("Z")) {
                    TimeZone.getTimeZone("UTC")
                } else {
                    TimeZone.getDefault()
                }
                dateFormat.parse(dateString)?.let { return it }
            } catch (e: Exception) {
                // parse throws on a mismatch, which moves on to the next layout. If all six fail,
                // the method returns null and the deadline stays unset.
                continue
            }
        }

        return null
    }

    /**
     * 解析API响应数据
     */
    private fun parseExhibitionResponse(responseData: String): List<Exhibition> {
        return try {
            val jsonResponse = JSONObject(responseData)

            // 检查API响应状态
            val code = jsonResponse.optInt("code", -1)
            // Any code other than 0 is treated as failure, including a missing code, which
            // defaults to -1. The catch below rethrows it wrapped.
            if (code != 0) {
                val message = jsonResponse.optString("message", "Unknown error")
                throw Exception("API error: $message")
            }

            // 获取data对象里的records数组
            val dataObject = jsonResponse.getJSONObject("data")
            // getJSONObject and getJSONArray throw when the key is absent, so a response without
            // data.records fails the whole parse.
            val recordsArray = dataObject.getJSONArray("records")

            val exhibitions = mutableListOf<Exhibition>()

            for (i in 0 until recordsArray.length()) {
                val item = recordsArray.getJSONObject(i)

                // The id is read as text and then converted, so a numeric JSON id works too. A
                // missing or non-numeric id skips the record.
                val idLong = item.optString("id", "").toLongOrNull() ?: continue
                val title = item.optString("exhibition_title", "")
                if (title.isEmpty()) continue

                val organizerArray = item.optJSONArray("organizer")
                val organizers = if (organizerArray != null) {
                    val organizerList = mutableListOf<String>()
                    for (j in 0 until organizerArray.length()) {
                        val organizer = organizerArray.optString(j, "")
                        organizerList.add(organizer)
                    }
                    // The organizer entries are joined with 、 and stored as the subtitle. A
                    // missing array gives an empty subtitle.
                    organizerList.joinToString("、")
                } else {
                    ""
                }

                val location = item.optString("radius", "")
                val deadlineStr = item.optString("deadline_date", "")

                // Both an empty deadline string and an unparseable one end up as a null deadline.
                val deadlineDate = if (deadlineStr.isNotEmpty()) {
                    parseDate(deadlineStr)
                } else {
                    null
                }

                exhibitions.add(Exhibition(idLong, title, organizers, location, deadlineDate))
            }

            exhibitions
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse exhibition response", e)
            // Every failure above, including the API-error exception, is logged here and rethrown
            // with the original exception as its cause.
            throw Exception("Failed to parse exhibition data: ${e.message}", e)
        }
    }

    /**
     * 获取展览列表（同步方法）
     */
    fun fetchExhibitions(): List<Exhibition> {
        Log.d(TAG, "Fetching exhibitions from server")

        // BASE_URL is re-read here, so a changed property takes effect on the next fetch.
        val url = URL("$BASE_URL$EXHIBITION_LIST_ENDPOINT")
        val connection = url.openConnection() as HttpURLConnection

        return try {
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Android/11")
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                // doOutput and the other settings must be applied before outputStream is
                // requested, because opening the stream starts the request.
                doOutput = true
            }

            // 构建请求参数
            val jsonParams = JSONObject().apply {
                // Requests page 1 with three records, sorted by deadline_date ascending, excluding
                // history.
                put("current", 1)
                put("pageSize", 3)
                put("allData", false)
                put("isHistory", false)
                put("sortField", "deadline_date")
                put("sortOrder", "asc")
            }

            Log.d(TAG, "Request parameters: $jsonParams")

            // 发送请求
            connection.outputStream.use { outputStream ->
                outputStream.write(jsonParams.toString().toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode completes the request and waits for the status, bounded by the
            // connect and read timeouts.
            val responseCode = connection.responseCode
            Log.d(TAG, "Response code: $responseCode")

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 逐行读取响应，行之间不保留换行符
                val response = BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                    val builder = StringBuilder()
                    // Dropping line breaks is harmless for JSON, since newlines between tokens are
                    // only whitespace.
                    while (true) {
                        val line = reader.readLine() ?: break
                        builder.append(line)
                    }
                    builder.toString()
                }
                parseExhibitionResponse(response)
            } else {
                // Any status other than 200, including other 2xx codes, is treated as a failure
                // without reading the error body.
                throw Exception("HTTP error: $responseCode")
            }
        } finally {
            // This runs on both success and failure, so the connection is released either way.
            connection.disconnect()
        }
    }
}
