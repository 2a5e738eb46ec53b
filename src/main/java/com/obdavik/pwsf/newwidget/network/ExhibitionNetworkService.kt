/*
 * Fetches the first page of current exhibitions from a JSON POST API and turns it into a list of
 * ExhibitionModel, and separately checks whether the API host answers a HEAD request. Both suspend
 * functions switch to Dispatchers.IO so the blocking OkHttp execute calls run off the caller's
 * thread, and both share one lazily built client. fetchExhibitions logs and rethrows every
 * failure, while testConnection reports any failure as false.
 */
package com.obdavik.pwsf.newwidget.network

import android.util.Log
import com.google.gson.Gson
import com.obdavik.pwsf.newwidget.data.ExhibitionModel
import com.obdavik.pwsf.newwidget.data.ExhibitionResponse
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ExhibitionNetworkService {
    private const val TAG = "ExhibitionNetworkService"
    /**
     * This is a getter rather than a stored value, so the system property is read on every access
     * and a changed pwsf.api.url applies to the next request.
     */
    private val BASE_URL get() = System.getProperty("pwsf.api.url", "https://exhibitions.example/api")
    private const val API_ENDPOINT = "/exhibition/getAllList"
    
    // 网络超时设置（秒）
    private const val CONNECT_TIMEOUT = 15L
    private const val READ_TIMEOUT = 30L
    private const val WRITE_TIMEOUT = 30L
    
    private val gson = Gson()
    
    // 延迟初始化OkHttpClient
    private val client by lazy { createClient() }
    
    private fun createClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .build()
    }
    
    // 创建一个新的OkHttpClient
    fun buildClient(): OkHttpClient {
        // Each call returns a new client, separate from the shared lazy one, built with the same
        // timeouts.
        return createClient()
    }
    
    suspend fun fetchExhibitions(): List<ExhibitionModel> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Starting to fetch exhibitions from API")
            // Requests page 1 at a page size of 3 and leaves out history exhibitions.
            val requestBody = JSONObject().apply {
                put("current", 1)
                put("pageSize", 3)
                put("isHistory", false) // 非历史展览
            }
            
            Log.d(TAG, "Request body: $requestBody")
            
            val request = Request.Builder()
                .url("$BASE_URL$API_ENDPOINT")
                .post(requestBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "Android/ExhibitionWidget")
                .build()
            
            Log.d(TAG, "Sending request to: ${request.url}")
            
            val response = client.newCall(request).execute()
            
            // A non-2xx status becomes an IOException. The response is closed first because its
            // body is not read on this path.
            if (!response.isSuccessful) {
                val errorMsg = "HTTP error: ${response.code}"
                Log.e(TAG, errorMsg)
                response.close()
                throw IOException(errorMsg)
            }
            
            val responseBody = response.body?.string()
            // A missing body and an empty string both count as failure, so an empty list comes
            // back only from JSON that parsed.
            if (responseBody.isNullOrEmpty()) {
                val errorMsg = "Empty response body"
                Log.e(TAG, errorMsg)
                throw IOException(errorMsg)
            }
            
            Log.d(TAG, "Response received (length: ${responseBody.length})")
            Log.d(TAG, "Response preview: ${responseBody.take(500)}")
            
            // Malformed JSON makes Gson throw a non-IO exception, which reaches the second catch
            // below.
            val exhibitionResponse = gson.fromJson(responseBody, ExhibitionResponse::class.java)
            
            // The API treats both 0 and 1 as success. Any other code, for example 500, becomes an
            // IOException that carries the server message.
            if (exhibitionResponse.code != 0 && exhibitionResponse.code != 1) {
                val errorMsg = "API error: code=${exhibitionResponse.code}, message=${exhibitionResponse.message}"
                Log.e(TAG, errorMsg)
                throw IOException(errorMsg)
            }
            
            // A null data object or null records gives an empty list rather than an error.
            val exhibitions = exhibitionResponse.data?.records ?: emptyList()
            Log.d(TAG, "Successfully parsed ${exhibitions.size} exhibitions")
            
            // 记录每个展览的基本信息
            exhibitions.forEachIndexed { index, exhibition ->
                Log.d(TAG, "Exhibition $index: ${exhibition.title}, deadline: ${exhibition.deadlineDate}")
            }
            
            exhibitions
        } catch (e: IOException) {
            Log.e(TAG, "Network error while fetching exhibitions: ${e.message}", e)
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing exhibitions: ${e.message}", e)
            throw e
        }
    }
    
    // 简单的网络连接测试
    suspend fun testConnection(): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(BASE_URL)
                .head() // 只请求头部
                .build()
                
            val response = client.newCall(request).execute()
            // use closes the response once the status is read. Only a 2xx answer to a HEAD on the
            // bare base URL counts as success.
            val isSuccessful = response.use { it.isSuccessful }
            Log.d(TAG, "Connection test: ${if (isSuccessful) "Success" else "Failed"}")
            isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "Connection test failed: ${e.message}", e)
            false
        }
    }
}
