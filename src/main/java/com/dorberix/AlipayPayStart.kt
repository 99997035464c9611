package com.dorberix

import android.app.Activity

import com.dorberix.pay.PayFactory

/** 通过 PayFactory 启动支付宝支付，返回结果 map */
suspend fun startAlipayPayment(activity: Activity, orderString: String): Map<String, String>? =
    PayFactory.alipayPayer().start(activity, orderString)
