/*
 * Combines an app's listing with its remote build, installed version and download or install
 * progress for display.
 */
package net.ralvimex.store.data

data class AppState(
    val app: AppInfo,
    val remoteBuild: BuildInfo? = null,
    val installedVersion: String? = null,
    val installedVersionCode: Long? = null,
    val downloadProgress: Float = -1f, // -1 = not downloading
    val isInstalling: Boolean = false,
    val error: String? = null
) {
    val isInstalled: Boolean get() = installedVersion != null
    val isDownloading: Boolean get() = downloadProgress in 0f..1f
    /**
     * False unless both codes are known; remote 5 against installed 4 reports an update.
     */
    val hasUpdate: Boolean get() {
        val remote = remoteBuild ?: return false
        val installed = installedVersionCode ?: return false
        return remote.versionCode > installed
    }
}
