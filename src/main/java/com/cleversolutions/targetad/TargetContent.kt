/*
 * Holds the per-content state of in-house ads. Each TargetContent owns a store of caches, created
 * by type on first lookup, and each cache keeps a load status, a message and a value. The loader
 * subscribes the content to its playable cache's event set, so every update reaches the content's
 * current listener. listen covers a listener that arrives after the result.
 */
package com.cleversolutions.targetad

import com.cleversolutions.ads.AdType

/** The key under which a cache holds content. */
interface TargetAdKey

/**
 * The content of one kit for one ad type; its own key in its caches.
 */
class TargetContent(val kit: TargetAdKit, val type: AdType) : TargetAdKey {
    private val store = TargetCacheStore(this)

    /** Hears the load and the user's actions. */
    @Volatile
    var listener: TargetAdListener? = null

    fun cacheStore(): TargetCacheStore? = store

    /** Sets the listener and tells it at once when the page has loaded or failed already. */
    fun listen(listener: TargetAdListener) {
        this.listener = listener
        val cache = store.getCache(TargetCache.PLAYABLE)!!
        // Without this replay, an agent subscribing to content loaded by an earlier request would
        // never hear onLoaded; an empty or LOADING cache reports nothing now and waits for update.
        if (cache.status == TargetCache.LOADED) listener.onLoaded()
        else if (cache.status == TargetCache.FAILED) listener.onFailed(cache.message)
    }
}

/** The caches of one content, by cache type. */
class TargetCacheStore(private val owner: TargetContent) {
    private val caches = HashMap<Int, TargetCache>()

    /**
     * Synchronized so two threads asking for the same type get one cache.
     */
    @Synchronized
    fun getCache(type: Int): TargetCache? = caches.getOrPut(type) { TargetCache(type, owner) }
}

/**
 * One cached value of a content, such as the playable's WebView (type 8), with its load status:
 * 0 empty, [LOADING], [LOADED] or [FAILED]. [getEvent] holds the contents told when it changes.
 */
class TargetCache(private val type: Int, private val key: TargetAdKey) {
    private val events: MutableSet<TargetContent> = java.util.concurrent.CopyOnWriteArraySet()

    @Volatile
    var status = 0
        private set
    var message = ""
        private set

    @Volatile
    private var value: Any? = null

    fun type() = type

    fun typeName() = if (type == PLAYABLE) "Playable" else "Type $type"

    /**
     * Only the owning content receives the value; any other key reads null.
     */
    operator fun get(key: TargetAdKey): Any? = if (key == this.key) value else null

    fun getEvent(): MutableSet<TargetContent>? = events

    /** Sets the status and value, then tells each content of [getEvent] a load or a failure. */
    fun update(status: Int, message: String, value: Any?) {
        this.status = status
        this.message = message
        this.value = value
        // Updates to LOADING or 0 notify no one; the copy-on-write set iterates a snapshot, so
        // contents added meanwhile raise no error.
        for (content in events) {
            if (status == LOADED) content.listener?.onLoaded()
            else if (status == FAILED) content.listener?.onFailed(message)
        }
    }

    companion object {
        const val PLAYABLE = 8
        const val LOADING = 1
        const val LOADED = 2
        const val FAILED = -1
    }
}
