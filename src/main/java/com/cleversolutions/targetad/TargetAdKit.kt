/*
 * Builds what an in-house placement shows from its mediation settings; the loader keys shared
 * content by alias and url.
 */
package com.cleversolutions.targetad

import com.cleversolutions.ads.mediation.MediationInfo

/**
 * What an in-house placement shows: the app it advertises and the address of its page.
 *
 * @param alias the package name of the advertised app.
 * @param url the address of the playable page; empty in demo mode, where the shipped page is used.
 * @param suffix the part of the placement label after its last "_".
 */
class TargetAdKit(val alias: String, val url: String, val suffix: String) {
    companion object {
        /** The kit of a placement's settings "alias" and "url". */
        @JvmStatic
        fun from(info: MediationInfo) = TargetAdKit(
            info.getString("alias", DEMO_ALIAS, ""),
            info.getString("url", "", ""),
            info.label.substringAfterLast('_', "")
        )

        /**
         * getString returns this in demo mode whatever the settings hold; a live placement without
         * "alias" gets the empty string instead.
         */
        const val DEMO_ALIAS = "com.VelveLia.BirthdayParty"
    }
}
