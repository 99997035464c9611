/*
 * Install attempt results: installer launched, install permission needed, or failure message.
 */
package com.dorberix.update

sealed interface InstallOutcome {
    data object InstallerLaunched : InstallOutcome
    data object NeedInstallPermission : InstallOutcome
    data class Failed(val message: String) : InstallOutcome
}
