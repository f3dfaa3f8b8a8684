/*
 * Thread helper for the mediation: one background HandlerThread, started when the object is first
 * used, runs posted work one task at a time in posting order, and the main looper takes UI work
 * and callbacks.
 */
package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs the mediation's work on its own worker thread and UI work on the main thread.
 */
object CASHandler {
    private val thread = HandlerThread("CASHandler").apply { start() }
    private val worker = Handler(thread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Runs the action on the worker thread after the delay in milliseconds. */
    @JvmStatic
    @JvmOverloads
    fun post(delayMs: Long = 0L, action: () -> Unit) {
        worker.postDelayed(action, delayMs)
    }

    /** Runs the action on the main thread after the delay in milliseconds. */
    @JvmStatic
    @JvmOverloads
    fun main(delayMs: Long = 0L, action: () -> Unit) {
        mainHandler.postDelayed(action, delayMs)
    }

    /** Runs the action on the worker thread: at once when called there, else posted to it. */
    @JvmStatic
    fun selft(action: () -> Unit) {
        // When the caller is already on the worker, the action runs before the tasks queued behind
        // the caller.
        if (Looper.myLooper() == thread.looper) action() else post(0L, action)
    }

    /**
     * Runs the action on the main thread and waits for it up to [timeout] seconds.
     * Returns its result, or null when the wait ran out.
     */
    @JvmStatic
    fun <T> awaitMain(timeout: Long, action: Callable<T>): T? {
        // On the main thread it runs directly, because waiting there would block the thread that
        // has to run the task.
        if (Looper.myLooper() == Looper.getMainLooper()) return action.call()
        var result: T? = null
        val done = CountDownLatch(1)
        main {
            try {
                result = action.call()
            } finally {
                done.countDown()
            }
        }
        // After a timeout the result is still null, and the task may still run later.
        done.await(timeout, TimeUnit.SECONDS)
        return result
    }

    /** True when the device has a connected network, or when no activity or connectivity service tells. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        // With no activity set, or with no connectivity service, the answer is true.
        val context = CASWeakActivity.instance?.context ?: return true
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        return manager.activeNetworkInfo?.isConnected == true
    }
}
