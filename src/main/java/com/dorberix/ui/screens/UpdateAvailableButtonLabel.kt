/*
 * Picks the bold text for the update dialog's confirm button from the updater's capabilities and
 * the remote version.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.dorberix.update.ChannelUpdater
import com.dorberix.update.RemoteVersion

/**
 * 更新弹窗"立即更新"按钮的文字：能 in-app 装就显示"立即更新"；否则显示前往应用商店。
 */
internal class UpdateAvailableButtonLabel(
    private val updater: ChannelUpdater,
    private val remote: RemoteVersion,
) {
    @Composable
    fun RowScope.Label() {
        // The in-app text needs both supportsInAppInstall and a non-blank apkUrl.
        // UpdateAvailableClick uses the same test to choose between downloading and opening the
        // store, so the label matches the action taken.
        Text(
            if (updater.supportsInAppInstall && remote.apkUrl.isNotBlank()) "立即更新"
            else "前往${updater.storeLabel}更新",
            fontWeight = FontWeight.Bold,
        )
    }
}
