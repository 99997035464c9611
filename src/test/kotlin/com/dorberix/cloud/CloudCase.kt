/*
 * Base class for the cloud tests under Robolectric. Before each test, it starts a CloudStub,
 * points the settings and the update manifest at it, and empties the local database; after each
 * test, it stops the stub. signUp and signIn follow the app's login path against the stub. until
 * pumps the main looper, so view-model results posted back from IO threads get delivered.
 */
package com.dorberix.cloud

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorberix.QuizApplication
import com.dorberix.QuizViewModel
import com.dorberix.update.VersionApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.CloudStub

/** The app as it joins its parts, pointed at a fresh [CloudStub]; signs in as the login screen does. */
@RunWith(RobolectricTestRunner::class)
abstract class CloudCase {
    protected val email = "kid@example.com"
    protected val pin = "pin-0123456789"
    protected lateinit var app: QuizApplication
    protected lateinit var stub: CloudStub
    /**
     * These are getters because app is assigned only in startCloud.
     */
    protected val settings get() = app.settings
    protected val api get() = app.apiClient

    @Before fun startCloud() {
        app = ApplicationProvider.getApplicationContext()
        stub = CloudStub().start()
        settings.cloudUrl = stub.url
        VersionApi.manifestUrl = stub.url + "/download/app-version.json"
        // Room's database is a process-wide singleton: start from an empty one.
        runBlocking { app.repository.clearAllLocalData() }
    }

    @After fun stopCloud() = stub.stop()

    /** Registers with the mailed code and logs in, then saves the session as LoginSubmitAction does. */
    protected fun signUp(vip: Boolean = false) = runBlocking {
        check(api.sendCode(email, "register").first)
        check(api.register(email, pin, stub.codes.getValue(email)).success)
        if (vip) stub.setVip(email, true)
        val r = api.login(email, pin)
        settings.authEmail = email
        settings.authToken = r.token
        settings.userId = r.userId
        settings.isVip = r.isVip
        settings.vipExpires = r.vipExpires
        // Guest mode is cleared, so the signed-in code paths are taken.
        settings.isGuest = false
    }

    protected fun signIn(vip: Boolean = false): QuizViewModel {
        signUp(vip)
        // The view model is built after the session is saved, so it reads the signed-in settings
        // from the start.
        return QuizViewModel(app)
    }

    /** Runs the main looper until [done] holds (the network work runs on IO threads meanwhile). */
    protected fun until(done: () -> Boolean) {
        // until fails with "timed out" after 10 s. Between checks it sleeps 10 ms so the IO
        // threads can make progress.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
