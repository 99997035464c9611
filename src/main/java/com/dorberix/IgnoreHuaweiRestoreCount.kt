package com.dorberix

/** 恢复华为内购时不处理的数字回调。 */
internal val ignoreHuaweiRestoreCount: (Int) -> Unit = { }
