package com.dorberix

/** 恢复华为内购时不处理的文本回调。 */
internal val ignoreHuaweiRestoreMessage: (String) -> Unit = { }
