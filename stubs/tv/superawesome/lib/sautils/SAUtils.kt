// Stand-in for the SuperAwesome SDK's utilities.
package tv.superawesome.lib.sautils

import kotlin.random.Random

object SAUtils {
    /** A random whole number from min to max, both included. */
    @JvmStatic
    fun randomNumberBetween(min: Int, max: Int) = Random.nextInt(min, max + 1)
}
