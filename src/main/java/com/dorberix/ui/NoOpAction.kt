package com.dorberix.ui

/** 空操作回调。 */
internal object NoOpAction : () -> Unit { override operator fun invoke() {} }
