/*
 * Covers the paid features against the stub: a refused redeem code, Alipay orders that end unpaid
 * or name an unknown plan, the VIP refresh, the promo endpoint and the update manifest. View-model
 * calls report through callbacks or state flows, so each is followed by until before its
 * assertions.
 */
package com.dorberix.cloud

import android.app.Activity
import com.dorberix.update.UpdateCheckResult
import com.dorberix.update.VersionApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubserver.CloudStub

class BillingUpdateTest : CloudCase() {
    @Test fun redeemRefusedAndAlipayOrderLeftUnpaid() {
        val vm = signIn()
        var res: Pair<Boolean, String?>? = null
        // The spaces around the code do not change the outcome; the stub refuses it as invalid or
        // already used.
        vm.redeemVip(" VIP-2024-ABCD ") { ok, e -> res = ok to e }
        until { res != null }
        assertEquals(false to "兑换码无效或已使用", res)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        res = null
        // The year order ends as cancelled and the unknown plan is refused, so VIP is never
        // granted.
        vm.startAlipayPay(activity, "year") { ok, e -> res = ok to e }
        until { res != null }
        assertEquals(false to "已取消支付", res)
        res = null
        vm.startAlipayPay(activity, "forever") { ok, e -> res = ok to e }
        until { res != null }
        assertEquals(false to "套餐无效", res)
        assertFalse(settings.isVip)
    }

    @Test fun vipStatusRefreshFollowsTheCloud() {
        val vm = signIn()
        stub.setVip(email, true, "2099-12-31")
        vm.refreshVipFromCloud()
        until { settings.isVip }
        assertEquals("2099-12-31", settings.vipExpires)
        assertTrue(settings.deviceId.isNotEmpty())
        // vipTick advances on each refresh, so waiting for it to pass the old value detects a
        // refresh even when isVip ends up off.
        val tick = vm.vipTick.value
        // A past expiry date makes the app drop VIP, even though the stub still flags the account.
        stub.setVip(email, true, "2001-01-01")
        vm.refreshVipFromCloud()
        until { vm.vipTick.value > tick }
        assertFalse(settings.isVip)
    }

    @Test fun promoAndUpdateManifest() = runBlocking {
        assertFalse(api.fetchPromo().active)
        stub.promo = CloudStub.Promo(true, 3, "", listOf("三天半价", "送错题本"))
        val promo = api.fetchPromo()
        assertEquals(listOf(true, 3, listOf("三天半价", "送错题本")), listOf(promo.active, promo.days, promo.texts))

        val found = VersionApi.fetch() as UpdateCheckResult.Available
        // These values come from the stub's default release. Lowering versionCode to 88 then
        // reports UpToDate.
        assertEquals(89 to "2.0.1", found.remote.versionCode to found.remote.versionName)
        assertEquals(stub.url + "/download/app.apk", found.remote.apkUrl)
        stub.release = CloudStub.Release(versionCode = 88)
        assertEquals(UpdateCheckResult.UpToDate, VersionApi.fetch())
    }
}
