package com.dorberix.update

import android.app.Activity

/** 渠道更新能力，各渠道各自实现。 */
interface ChannelUpdater {

    /** 能否应用内下载并安装。 */
    val supportsInAppInstall: Boolean

    /** 入口是否走商店更新组件，而非解析 APK 链接。 */
    val usesStoreComponent: Boolean

    /** 是否应在启动时自动检查更新。 */
    val selfCheckOnStartup: Boolean

    /** 用户可读的渠道名。 */
    val channelLabel: String

    /** 商店标签。 */
    val storeLabel: String

    /** 应用内下载 APK 并安装。 */
    suspend fun downloadAndInstall(
        activity: Activity,
        remote: RemoteVersion,
        onProgress: (Int) -> Unit,
    ): InstallOutcome

    /** 打开更新页面。 */
    fun openUpdatePage(activity: Activity)

    /** 触发商店更新组件检查更新。 */
    fun checkViaStoreComponent(activity: Activity)
}
