package com.dorberix

/**
 * User-facing text shown when a Huawei payment fails.
 */
private const val HUAWEI_PAY_FAIL_HINT = "暂时无法完成支付，请稍后重试。若已扣款但未到账，下次进入本页会自动补发，仍未到账请联系客服 support@mail.example"

// 跳过的题目所记录的答案值
const val SKIPPED_ANS = -1
