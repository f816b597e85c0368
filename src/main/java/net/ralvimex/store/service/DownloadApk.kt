/*
 * Downloads the APK for one app build on the IO dispatcher and streams it into an "apks" folder
 * under the cache dir. The same derived file name forms both the download URL under the app's dist
 * path and the local file. While writing, it hashes the bytes with SHA-256 and reports fractional
 * progress on the main thread. It throws on a non-success HTTP status, a missing body, a name that
 * resolves outside the folder, or a digest that differs from a non-empty published checksum.
 */
package net.ralvimex.store.service

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralvimex.store.data.AppInfo
import net.ralvimex.store.data.BuildInfo
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Download an APK from the distribution server.
 * Saves into the app's cache dir.
 */
suspend fun DistService.downloadApk(
    app: AppInfo,
    buildInfo: BuildInfo,
    onProgress: (Float) -> Unit
): File = withContext(Dispatchers.IO) {
    // For example, id "notes" and version "1.2" give "notes-v1.2.apk".
    val apkName = "${app.id}-v${buildInfo.version}.apk"
    val url = "${DistService.baseUrl}/${app.distPath}/$apkName"

    Log.d("DistService", "Downloading: $url")

    val request = Request.Builder()
        .url(url)
        .build()

    val response = client.newCall(request).execute()
    if (!response.isSuccessful) {
        response.close()
        throw Exception("Download failed: HTTP ${response.code}")
    }

    val body = response.body ?: throw Exception("Empty response body")

    // Get content length for progress reporting
    val contentLength = body.contentLength()

    // Save to cache/apks/ directory
    val apkDir = File(context.cacheDir, "apks")
    apkDir.mkdirs()
    val apkFile = File(apkDir, apkName)
    // Comparing canonical paths rejects names whose id or version contain ".." or separators that
    // would escape apkDir. The trailing separator stops a sibling folder such as "apks2" from
    // passing the prefix check.
    if (!apkFile.canonicalPath.startsWith(apkDir.canonicalPath + File.separator)) {
        body.close()
        throw Exception("Invalid APK file name: $apkName")
    }

    var bytesRead = 0L
    val digest = MessageDigest.getInstance("SHA-256")
    body.byteStream().use { input ->
        FileOutputStream(apkFile).use { output ->
            val buffer = ByteArray(8192)
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                output.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                bytesRead += read

                // contentLength is -1 when the length is unknown, so progress is then skipped.
                if (contentLength > 0) {
                    withContext(Dispatchers.Main) {
                        onProgress(bytesRead.toFloat() / contentLength)
                    }
                }
            }
        }
    }

    // A published sha256 must match the bytes.
    val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
    // An empty published checksum skips the check, and ignoring case lets an uppercase published
    // hex match the lowercase computed one.
    if (buildInfo.sha256.isNotEmpty() && !buildInfo.sha256.equals(sha256, ignoreCase = true)) {
        throw Exception("Checksum mismatch: $apkName")
    }

    Log.d("DistService", "Downloaded ${apkFile.length()} bytes → ${apkFile.absolutePath}")
    apkFile
}
