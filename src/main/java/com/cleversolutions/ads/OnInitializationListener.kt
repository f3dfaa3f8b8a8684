package com.cleversolutions.ads

/**
 * Hears once that the mediation manager has finished its initialization.
 */
fun interface OnInitializationListener {
    /**
     * @param success true when at least one network is initialized.
     * @param error the reason of a failure, null on success.
     */
    fun onInitialization(success: Boolean, error: String?)
}
