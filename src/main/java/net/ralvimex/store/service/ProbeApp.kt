/*
 * Checks whether a server directory hosts an Android app by fetching its android/app-info.json on
 * the IO dispatcher. The parsed remote record becomes an AppInfo whose distPath points at that
 * android subfolder; otherwise the result is null.
 */
package net.ralvimex.store.service

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralvimex.store.data.AppInfo
import net.ralvimex.store.data.RemoteAppInfo

/**
 * Probe for an app at <dir>/android/app-info.json
 * Returns AppInfo if found, null otherwise.
 */
suspend fun DistService.probeApp(dir: String): AppInfo? = withContext(Dispatchers.IO) {
    try {
        val infoUrl = "${DistService.baseUrl}/$dir/android/app-info.json"
        val json = httpGet(infoUrl) ?: return@withContext null
        val remote = gson.fromJson(json, RemoteAppInfo::class.java)
        // A record without an id or package name counts as no app, while a blank name falls back
        // to dir.
        if (remote.id.isBlank() || remote.packageName.isBlank()) return@withContext null

        Log.d("DistService", "  ✅ $dir → ${remote.name} (${remote.packageName})")
        AppInfo(
            id          = remote.id,
            name        = remote.name.ifBlank { dir },
            description = remote.description,
            platform    = "android",
            distPath    = "$dir/android",
            packageName = remote.packageName,
            icon        = remote.icon,
        )
    } catch (e: Exception) {
        // Any exception, such as a failed request or malformed JSON, yields null with no logging.
        null
    }
}
