/*
 * Downloads the release APK for the website channel into the app cache with OkHttp, then hands it
 * to the system package installer, reporting each result as an InstallOutcome. downloadAndInstall
 * first checks the unknown-sources permission. It then streams the file on the IO dispatcher while
 * reporting percentages, and only after a complete download does it build a FileProvider URI and
 * start the installer. The update page is derived from VersionApi.manifestUrl, and the
 * store-component check does nothing because this channel has none.
 */
package com.dorberix.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** 官网渠道：应用内下载 APK 并交给系统安装器；启动时自检，没有商店更新组件。 */
internal class ChannelUpdaterImpl : ChannelUpdater {
    override val supportsInAppInstall = true
    override val usesStoreComponent = false
    override val selfCheckOnStartup = true
    override val channelLabel = "官网"
    override val storeLabel = "官网"

    /**
     * One client serves every download. The read timeout bounds each wait for data rather than the
     * whole transfer, so a large APK on a slow but steady link is not cut off at 30 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override suspend fun downloadAndInstall(
        activity: Activity,
        remote: RemoteVersion,
        onProgress: (Int) -> Unit,
    ): InstallOutcome {
        // 未授权「安装未知应用」时先打开系统授权页
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            // On Android O and later, a missing grant opens the settings page and returns
            // NeedInstallPermission without downloading; the caller has to start again once the
            // user comes back.
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName))
            )
            return InstallOutcome.NeedInstallPermission
        }
        // The file name carries versionCode, so downloading the same release again overwrites the
        // same file under cacheDir/update.
        val apk = File(activity.cacheDir, "update/update-${remote.versionCode}.apk")
        try {
            withContext(Dispatchers.IO) {
                apk.parentFile?.mkdirs()
                client.newCall(Request.Builder().url(remote.apkUrl).build()).execute().use { response ->
                    val body = response.body
                    // A non-2xx status or a missing body throws, and the catch below turns that
                    // into Failed.
                    if (!response.isSuccessful || body == null) throw IllegalStateException("HTTP ${response.code}")
                    // When the server sends no length, the manifest's size is used instead; if
                    // that is also zero or less, no progress is reported until the final 100.
                    val total = if (body.contentLength() > 0) body.contentLength() else remote.size
                    body.byteStream().use { input ->
                        apk.outputStream().use { output ->
                            val buf = ByteArray(8192)
                            var done = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                done += n
                                // Multiplying before dividing keeps the percentage exact in Long
                                // arithmetic: 4,096,000 of 8,192,000 bytes gives 50.
                                if (total > 0) onProgress((done * 100 / total).toInt())
                            }
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            // Every throwable, including I/O errors and coroutine cancellation, ends as the same
            // download-failure message.
            return InstallOutcome.Failed("下载失败，请检查网络后重试")
        }
        // This is sent once the file is complete, even when no total was known.
        onProgress(100)
        // The authority must match the provider declared for the app. The installer reads the APK
        // through this URI using the read permission granted on the intent.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apk)
        return try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            // This reports only that the installer was started; the install itself is not
            // observed.
            InstallOutcome.InstallerLaunched
        } catch (_: Throwable) {
            InstallOutcome.Failed("无法打开系统安装器")
        }
    }

    /** 下载页与版本清单同在网站的下载目录。 */
    override fun openUpdatePage(activity: Activity) {
        // For a manifest at .../download/app-version.json, this opens .../download/.
        openBrowser(activity, VersionApi.manifestUrl.substringBeforeLast('/') + "/")
    }

    // 官网渠道没有商店更新组件，启动自检由 UpdateCheckOnStart 完成
    override fun checkViaStoreComponent(activity: Activity) {}
}
