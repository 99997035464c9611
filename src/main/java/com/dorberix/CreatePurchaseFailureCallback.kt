/*
 * Function object that stores a failure code and message in the caller's Ref holders, so they can
 * be read after the suspending call returns.
 */
package com.dorberix

import kotlin.jvm.internal.Ref

/** createPurchaseIntent 失败回调，记录失败的 code 与 msg */
class CreatePurchaseFailureCallback(
    private val createFailCode: Ref.ObjectRef<Int?>,
    private val createFailMsg: Ref.ObjectRef<String?>
) : (Int?, String?) -> Unit {
    /**
     * Each call overwrites both holders, so only the last reported failure is kept.
     */
    override fun invoke(code: Int?, msg: String?) {
        createFailCode.element = code
        createFailMsg.element = msg
    }
}
