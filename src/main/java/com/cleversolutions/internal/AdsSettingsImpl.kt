/*
 * Settings behind the ads settings interface: the observable options tell every listener only when
 * a value really changes, while the test device set and the refresh interval are plain fields that
 * tell no one.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdsSettings
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.properties.Delegates

/**
 * The settings of `CAS.settings`: each change of a value is told to every listener.
 */
internal class AdsSettingsImpl : AdsSettings {
    /**
     * A copy-on-write set lets listeners be added or removed during a notification and ignores
     * duplicate listeners.
     */
    override val optionChangedEvent: MutableCollection<AdsSettings.OptionsListener> =
        CopyOnWriteArraySet()

    private fun <T> option(initial: T, tell: AdsSettings.OptionsListener.(T) -> Unit) =
        Delegates.observable(initial) { _, old, new ->
            if (old != new) optionChangedEvent.forEach { it.tell(new) }
        }

    override var debugMode by option(false) { onDebugModeChanged(it) }
    override var mutedAdSounds by option(false) { onMuteAdSoundsChanged(it) }
    override var consent: Boolean? by option(null) { onGDPRStateChanged(it) }
    override var doNotSell: Boolean? by option(null) { onCCPAStateChanged(it) }
    override var isTaggedForChildren: Boolean? by option(null) { onTaggedForChildrenChanged(it) }
    override var testDeviceIDs: MutableSet<String> = CopyOnWriteArraySet()
    override var bannerRefreshInterval = 30
}
