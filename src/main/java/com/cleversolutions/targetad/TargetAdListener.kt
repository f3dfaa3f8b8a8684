/*
 * Callbacks of a TargetContent: onLoaded and onFailed come from cache updates, the rest from the
 * screen.
 */
package com.cleversolutions.targetad

/**
 * Hears what happens to in-house content: its load and, while shown, the user's actions.
 */
interface TargetAdListener {
    fun onLoaded()
    fun onFailed(message: String)
    fun onShown()
    fun onClicked()
    fun onCompleted()
    fun onClosed()
}
