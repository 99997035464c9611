package com.dorberix

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.CloudStub

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun appStarts() {
        val app = ApplicationProvider.getApplicationContext<QuizApplication>()
        val stub = CloudStub().start()
        assertTrue(app.settings.cloudUrl.isNotEmpty() && stub.url.startsWith("http://127.0.0.1"))
        stub.stop()
    }
}
