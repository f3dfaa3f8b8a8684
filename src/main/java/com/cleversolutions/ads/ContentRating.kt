package com.cleversolutions.ads

/**
 * Content class of the app, checked by `CAS.validateIntegration`.
 */
enum class ContentRating {
    /** Content for all ages, with no child-directed treatment required. */
    General,

    /** Content directed at children: ads must be tagged for children. */
    Children
}
