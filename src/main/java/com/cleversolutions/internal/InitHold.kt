/*
 * A shared synchronized set of network names; the manager keeps checking it and delays the
 * initialization of any network listed there.
 */
package com.cleversolutions.internal

import java.util.Collections

/**
 * Networks whose initialization must wait: the manager starts a held network once it is removed.
 */
object InitHold {
    private val held = Collections.synchronizedSet(HashSet<String>())

    /** The names of the held networks, as in the configuration. */
    @JvmStatic
    fun heldNetworks(): MutableSet<String> = held
}
