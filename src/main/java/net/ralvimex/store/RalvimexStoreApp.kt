/*
 * At process start, reads the installed version name, sets up remote logging with it, and wraps
 * the default uncaught-exception handler so crashes are reported before normal handling.
 */
package net.ralvimex.store

import android.app.Application
import net.ralvimex.store.service.RemoteLogger

class RalvimexStoreApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // Falls back to "unknown" when the version name is null or the lookup throws.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) { "unknown" }

        RemoteLogger.init(version)
        RemoteLogger.log("App", "onCreate")

        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            RemoteLogger.crash(throwable)
            // Pause briefly before handing off to the previous handler
            try { Thread.sleep(2000) } catch (_: Exception) {}
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
