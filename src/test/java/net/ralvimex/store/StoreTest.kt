package net.ralvimex.store

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import net.ralvimex.store.service.RemoteLogger
import net.ralvimex.store.service.StoreViewModel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

/** The tests' dist and log server at dist.url: [files] by path, POST bodies in [logs]. */
object TestServer {
    // an app with build-info.json and its APK, an app without, a folder with none
    val files = hashMapOf(
        "/" to """<a href="../">..</a><a href="term/">term</a><a href="notes/">notes</a><a href="docs/">docs</a>""",
        "/term/android/app-info.json" to """{"id":"term","name":"Terminal","packageName":"net.test.term"}""",
        "/term/android/build-info.json" to """{"version":"2.0","versionCode":2,"sha256":"10afe906c21b884d05e639938df0779bf1bb5c0c68bcf34b1c2c1fc84e65bc85"}""",
        "/term/android/term-v2.0.apk" to "APK",
        "/notes/android/app-info.json" to """{"id":"notes","name":"Notes","packageName":"net.test.notes"}"""
    )
    val logs = LinkedBlockingQueue<String>()

    init {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().apply {
                if (request.method == "POST") logs.add(request.body.readUtf8())
                else files[request.path]?.let { setBody(it) } ?: setResponseCode(404)
            }
        }
        System.setProperty("dist.url", server.url("").toString().trimEnd('/'))
    }

    /** Waits for a log line that holds all [parts]. */
    fun awaitLog(vararg parts: String) {
        do { val line = logs.poll(10, SECONDS)!! } while (!parts.all { it in line })
    }
}

/** Runs the main looper until [done], for at most 10 s. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun serve() = TestServer.logs.clear() // starts the server before the application logs
    }

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun refreshed() = StoreViewModel(app).also { waitFor { !it.isRefreshing.value } }

    @Test
    fun `refresh lists each app with installed and published versions`() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "net.test.term"
            versionName = "1.0"
            longVersionCode = 1
        })
        val apps = refreshed().apps.value
        assertEquals(listOf("Terminal", "Notes"), apps.map { it.app.name })
        assertEquals(listOf("2.0", null), apps.map { it.remoteBuild?.version })
        assertEquals(listOf("1.0", null), apps.map { it.installedVersion })
        assertEquals(listOf(true, false), apps.map { it.hasUpdate })
        assertEquals(listOf(null, "Failed to fetch info"), apps.map { it.error })
    }

    @Test
    fun `a failed or altered download shows on the row`() {
        val viewModel = refreshed()
        val apk = "/term/android/term-v2.0.apk"
        for ((body, error) in listOf(null to "Download failed: HTTP 404", "APX" to "Checksum mismatch: term-v2.0.apk")) {
            TestServer.files.compute(apk) { _, _ -> body }
            viewModel.downloadAndInstall("term")
            waitFor { viewModel.apps.value[0].error != null }
            assertEquals(error, viewModel.apps.value[0].error)
        }
        TestServer.files[apk] = "APK"
    }

    @Test
    fun `open starts the installed app's launch intent`() {
        val main = ComponentName("net.test.term", "net.test.term.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        val launcher = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        shadowOf(app.packageManager).addIntentFilterForActivity(main, launcher)
        StoreViewModel(app).launchApp("net.test.term")
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun `start-up, errors and crashes reach the log server`() {
        TestServer.awaitLog(""""version":"1.0"""", """"tag":"App"""", """"message":"onCreate"""")
        RemoteLogger.error("Test", "boom", IllegalStateException("bad"))
        TestServer.awaitLog(""""level":"error"""", """"message":"boom"""", "IllegalStateException: bad\\n\\tat ")
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        thread { handler.uncaughtException(Thread.currentThread(), RuntimeException("crashed")) }
        TestServer.awaitLog(""""level":"crash"""", "RuntimeException: crashed\\n\\tat ")
    }
}
