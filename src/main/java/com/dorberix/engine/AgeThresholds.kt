package com.dorberix.engine

// "掌握"与"熟练"两级阈值(毫秒)
data class AgeThresholds(val masterMs: Long, val fluentMs: Long)
