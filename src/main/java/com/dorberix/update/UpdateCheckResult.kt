/*
 * Version check outcome: up to date, newer RemoteVersion available, or failure message.
 */
package com.dorberix.update

internal sealed interface UpdateCheckResult {
    data object UpToDate : UpdateCheckResult
    data class Available(val remote: RemoteVersion) : UpdateCheckResult
    data class Failed(val message: String) : UpdateCheckResult
}
