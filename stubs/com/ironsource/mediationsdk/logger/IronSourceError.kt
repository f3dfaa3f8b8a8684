// Stand-in for the IronSource SDK's logger types. No network calls.
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String?)

object IronSourceLogger {
    enum class IronSourceTag { API, ADAPTER_API, NATIVE }
}

interface LogListener {
    fun onLog(tag: IronSourceLogger.IronSourceTag?, message: String?, level: Int)
}
