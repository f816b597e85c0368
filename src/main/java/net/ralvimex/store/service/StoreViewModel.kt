/*
 * Keeps a StateFlow list of app states that refresh fills in two passes. The first pass lists
 * discovered apps with their installed versions, and the second adds each app's remote build info.
 * downloadAndInstall looks an app up by id, then downloads and installs it. It reports each stage
 * back into that app's entry through updateApp, which swaps one element in a copied list. refresh
 * runs once when the view model is created.
 */
package net.ralvimex.store.service

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.ralvimex.store.data.AppState

/**
 * Discovers the distributed apps, tracks their installed and remote builds,
 * and downloads, installs and launches them.
 */
class StoreViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "StoreVM"
    }

    private val distService = DistService(application)

    private val _apps = MutableStateFlow<List<AppState>>(emptyList())
    val apps: StateFlow<List<AppState>> = _apps

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            Log.d(TAG, "Discovering apps...")
            RemoteLogger.log(TAG, "Refresh started")

            // Phase 1: Discover apps
            val discovered = distService.discoverApps()
            Log.d(TAG, "Discovered ${discovered.size} apps")

            val appStates = discovered.map { app ->
                val installed = distService.getInstalledVersion(app.packageName)
                AppState(
                    app = app,
                    installedVersion = installed?.first,
                    installedVersionCode = installed?.second
                )
            }
            // Publishing here lets collectors show the discovered apps before any remote build
            // info is fetched.
            _apps.value = appStates

            // Phase 2: Fetch remote build info for each app
            val updated = appStates.map { state ->
                val remoteBuild = distService.fetchBuildInfo(state.app)
                // The installed version is read again, so a change since the first pass shows up
                // in the result.
                val installed = distService.getInstalledVersion(state.app.packageName)
                // A failed fetch keeps the earlier remoteBuild and sets the error text, while a
                // successful fetch clears any earlier error.
                state.copy(
                    remoteBuild = remoteBuild ?: state.remoteBuild,
                    installedVersion = installed?.first,
                    installedVersionCode = installed?.second,
                    error = if (remoteBuild == null) "Failed to fetch info" else null
                )
            }
            _apps.value = updated
            _isRefreshing.value = false
            Log.d(TAG, "Refresh complete: ${updated.size} apps")
            RemoteLogger.log(TAG, "Refresh complete: ${updated.size} apps")
        }
    }

    fun downloadAndInstall(appId: String) {
        val idx = _apps.value.indexOfFirst { it.app.id == appId }
        if (idx < 0) return
        val state = _apps.value[idx]
        // Without remote build info there is nothing to download, so the call returns without
        // launching anything.
        val buildInfo = state.remoteBuild ?: return

        viewModelScope.launch {
            // A progress of 0 starts a download, and -1f is written once downloading ends, whether
            // it succeeds or fails.
            updateApp(appId) { it.copy(downloadProgress = 0f, error = null) }
            try {
                val apkFile = distService.downloadApk(state.app, buildInfo) { progress ->
                    updateApp(appId) { it.copy(downloadProgress = progress) }
                }
                updateApp(appId) { it.copy(downloadProgress = -1f, isInstalling = true) }
                distService.installApk(apkFile)
                // Wait before clearing the installing state
                kotlinx.coroutines.delay(3000)
                // The installing flag is cleared after a fixed three-second wait, whatever
                // installApk did.
                updateApp(appId) { it.copy(isInstalling = false) }
            } catch (e: Exception) {
                Log.e(TAG, "Download failed: ${e.message}", e)
                RemoteLogger.error(TAG, "Download failed: ${e.message}", e)
                updateApp(appId) { it.copy(downloadProgress = -1f, error = e.message) }
            }
        }
    }

    fun launchApp(packageName: String) {
        distService.launchApp(packageName)
    }

    /**
     * The entry is found by id on each call, so it still works if refresh has replaced the list
     * meanwhile. An unknown id changes nothing.
     */
    private fun updateApp(appId: String, transform: (AppState) -> AppState) {
        val list = _apps.value.toMutableList()
        val index = list.indexOfFirst { it.app.id == appId }
        if (index in list.indices) {
            list[index] = transform(list[index])
            _apps.value = list
        }
    }
}
