/*
 * Wraps the compose test rule so each test runs against a freshly started CloudStub. Before the
 * wrapped statement, it registers ComponentActivity with Robolectric's package manager and points
 * the app's cloud URL and the update manifest at the stub. It stops the stub in a finally block.
 * register and signIn drive the app's real ApiClient against the stub, taking the mailed code from
 * stub.codes.
 */
package com.dorberix

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.dorberix.update.VersionApi
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import stubserver.CloudStub

/**
 * The screen tests' setup around their [compose] rule: a fresh [CloudStub] that the app's settings
 * point at, the host activity the compose rule starts, and the stub stopped after the test.
 */
class CloudStubRule(private val compose: TestRule) : TestRule {
    private val app: QuizApplication = ApplicationProvider.getApplicationContext()
    /**
     * The stub starts when the rule is constructed, so stub.url exists before apply runs; it is
     * stopped only in evaluate.
     */
    val stub = CloudStub().start()

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            app.settings.cloudUrl = stub.url
            VersionApi.manifestUrl = stub.url + "/download/app-version.json"
            try { compose.apply(base, description).evaluate() } finally { stub.stop() }
        }
    }

    /** Registers [email] with the mailed code. */
    fun register(email: String, pin: String) = runBlocking {
        // getValue throws if the stub recorded no code for this email, and check fails if either
        // the send or the registration is refused.
        check(app.apiClient.sendCode(email).first && app.apiClient.register(email, pin, stub.codes.getValue(email)).success)
    }

    /** Registers and logs in, keeping the session as the login screen does. */
    fun signIn(email: String, pin: String, vip: Boolean) {
        register(email, pin)
        // VIP has to be set before login, because the stored VIP flag is taken from the login
        // answer.
        if (vip) stub.setVip(email, true)
        val r = runBlocking { app.apiClient.login(email, pin) }
        app.settings.run { authEmail = email; authToken = r.token; isVip = r.isVip }
    }
}
