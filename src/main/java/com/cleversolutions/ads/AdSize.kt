/*
 * Banner dimensions in dp, turned into screen pixels through the display density of a context,
 * with three fixed sizes shared as constants.
 */
package com.cleversolutions.ads

import android.content.Context
import android.util.TypedValue

/**
 * Size of a banner in density-independent pixels; sizes are equal by value.
 */
data class AdSize(val width: Int, val height: Int, val isAdaptive: Boolean = false) {

    /** The width in pixels of the given context's display. */
    fun widthPixels(context: Context): Int = toPixels(context, width)

    /** The height in pixels of the given context's display. */
    fun heightPixels(context: Context): Int = toPixels(context, height)

    /**
     * applyDimension multiplies by the display density and toInt truncates: 50 dp at density 2.625
     * gives 131.25, so 131 pixels.
     */
    private fun toPixels(context: Context, dp: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
    ).toInt()

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
