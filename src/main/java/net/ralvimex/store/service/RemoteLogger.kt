package net.ralvimex.store.service

import android.util.Log
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.concurrent.thread

/**
 * Sends log lines and crash reports as JSON to POST <dist.url>/log, each on a thread of its own.
 * Never throws: a failed send is only logged locally.
 */
object RemoteLogger {
    private val client = OkHttpClient()
    private val gson = Gson()
    private var version = "unknown"

    fun init(version: String) { this.version = version }

    fun log(tag: String, message: String) = send("info", tag, message, null)

    fun error(tag: String, message: String, throwable: Throwable) = send("error", tag, message, throwable)

    fun crash(throwable: Throwable) = send("crash", "Crash", throwable.toString(), throwable)

    private fun send(level: String, tag: String, message: String, throwable: Throwable?) {
        val json = gson.toJson(mapOf(
            "version" to version,
            "level" to level,
            "tag" to tag,
            "message" to message,
            "stackTrace" to throwable?.let { Log.getStackTraceString(it) }
        ))
        thread {
            try {
                val request = Request.Builder()
                    .url("${DistService.baseUrl}/log")
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(request).execute().close()
            } catch (e: Exception) {
                Log.w("RemoteLogger", "send failed: ${e.message}")
            }
        }
    }
}
