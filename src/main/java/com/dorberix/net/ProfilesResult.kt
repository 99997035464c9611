package com.dorberix.net

/** 云端档案列表结果 */
data class ProfilesResult(
    val success: Boolean = false,
    val profiles: List<CloudProfile> = emptyList(),
    val isVip: Boolean = false,
    val maxProfiles: Int = 3,
    val error: String? = null,
    val unauthorized: Boolean = false,
)
