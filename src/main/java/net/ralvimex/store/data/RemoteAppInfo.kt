/*
 * Remote listing entry for an app; every field defaults to empty.
 */
package net.ralvimex.store.data

data class RemoteAppInfo(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val packageName: String = "",
    val icon: String = ""
)
