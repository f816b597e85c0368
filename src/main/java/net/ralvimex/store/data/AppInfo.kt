/*
 * Describes a listed app and maps its icon key to a drawable.
 */
package net.ralvimex.store.data

import net.ralvimex.store.R

data class AppInfo(
    val id: String,
    val name: String,
    val description: String,
    val platform: String,
    val distPath: String,
    val packageName: String,
    val icon: String = ""
) {
    /**
     * Unrecognised keys, including the empty default, resolve to the generic icon.
     */
    val iconRes: Int get() = when (icon) {
        "terminal" -> R.drawable.ic_terminal
        "store"    -> R.drawable.ic_store
        else       -> R.drawable.ic_app_default
    }
}
