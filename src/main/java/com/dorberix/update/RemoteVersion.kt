/*
 * One update entry read from the manifest's website object by VersionApi.
 */
package com.dorberix.update

data class RemoteVersion(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val size: Long,
    val notes: String,
    val force: Boolean
)
