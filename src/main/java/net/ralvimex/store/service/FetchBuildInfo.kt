/*
 * Fetches and parses build-info.json under an app's dist path on the IO dispatcher. It returns
 * null when the GET yields nothing or when any step throws, and thrown failures are logged both
 * locally and through RemoteLogger.
 */
package net.ralvimex.store.service

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralvimex.store.data.AppInfo
import net.ralvimex.store.data.BuildInfo

/**
 * Fetch build-info.json for an app.
 * Returns null if fetch fails.
 */
suspend fun DistService.fetchBuildInfo(app: AppInfo): BuildInfo? = withContext(Dispatchers.IO) {
    try {
        val url = "${DistService.baseUrl}/${app.distPath}/build-info.json"
        // A null from httpGet returns null here without reaching either log.
        val json = httpGet(url) ?: return@withContext null
        val buildInfo = gson.fromJson(json, BuildInfo::class.java)
        Log.d("DistService", "${app.id}: remote v${buildInfo.version} (code ${buildInfo.versionCode})")
        buildInfo
    } catch (e: Exception) {
        Log.e("DistService", "${app.id}: fetch build-info failed: ${e.message}")
        RemoteLogger.error("DistService", "${app.id}: fetch build-info failed: ${e.message}", e)
        null
    }
}
