/*
 * Holds a build's metadata; every field has a default, so missing values become empty strings or
 * zero.
 */
package net.ralvimex.store.data

data class BuildInfo(
    val app: String = "",
    val version: String = "",
    val versionCode: Int = 0,
    val sha256: String = "",
    val commit: String = "",
    val branch: String = "",
    val buildType: String = "",
    val date: String = ""
)
