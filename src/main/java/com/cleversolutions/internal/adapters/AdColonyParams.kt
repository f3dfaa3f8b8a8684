package com.cleversolutions.internal.adapters

/**
 * The AdColony ids of a placement; `MediationInfo.parse` fills them from its settings.
 */
class AdColonyParams(
    val appId: String = "",
    val banner_Id: String = "",
    val inter_Id: String = "",
    val reward_Id: String = ""
)
