/*
 * Owns the app-wide repository, settings and API client, each built lazily on first access, and
 * guards two once-per-process checks with volatile flags. maybeCheckAppUpdate requires privacy
 * agreement and a resolvable activity before it marks the check as done, so a failed activity
 * lookup leaves the check open for a later call.
 */
package com.dorberix

import android.app.Application
import android.content.Context
import android.util.Log
import com.dorberix.data.AppDatabase
import com.dorberix.data.QuizRepository
import com.dorberix.net.ApiClient
import com.dorberix.update.ChannelUpdaterFactory
import com.dorberix.update.findActivity

/**
 * 应用入口 Application
 * 懒加载持有 [QuizRepository] / [SettingsManager] / [ApiClient] 三个单例。
 */
class QuizApplication : Application() {
    @Volatile private var selfUpdateChecked = false
    @Volatile private var updateChecked = false

    val repository: QuizRepository by lazy {
        QuizRepository(AppDatabase.getInstance(this))
    }
    val settings: SettingsManager by lazy {
        SettingsManager(this)
    }
    val apiClient: ApiClient by lazy {
        // The cloud URL is read once, when the client is first built; later changes to
        // settings.cloudUrl do not reach this instance.
        ApiClient(settings.cloudUrl)
    }

    fun maybeCheckAppUpdate(context: Context) {
        if (!settings.privacyAgreed || updateChecked) return
        val activity = context.findActivity()
        if (activity == null) {
            Log.w("QuizApp", "maybeCheckAppUpdate: 未能解析到 Activity，跳过本次版本检查")
            return
        }
        // 进程内只检查一次
        updateChecked = true
        ChannelUpdaterFactory.get().checkViaStoreComponent(activity)
    }

    /** 返回 true 表示本进程生命周期内第一次调用 */
    fun claimSelfUpdateCheck(): Boolean {
        // The first call sets the flag and returns true; every later call in the same process
        // returns false.
        if (selfUpdateChecked) return false
        selfUpdateChecked = true
        return true
    }
}
