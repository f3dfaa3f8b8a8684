/*
 * Holds one placement's network, label and JSON settings and answers typed lookups, in which demo
 * mode always wins over the stored values. The settings text is parsed once, on first use, so
 * malformed JSON fails only when a value is first read.
 */
package com.cleversolutions.ads.mediation

import org.json.JSONObject
import java.lang.reflect.Modifier

/**
 * One placement of the configuration: its network, label and settings.
 *
 * @param settings the placement's settings as JSON text.
 * @param isDemo true in demo ad mode, where the demo values of the adapters are used.
 */
class MediationInfo(
    val net: String,
    val label: String,
    val settings: String,
    val isDemo: Boolean
) {
    private val json: JSONObject by lazy { JSONObject(settings) }
    private var loadingModeDefault = 0

    /**
     * When the placement is requested: at 3 or more as soon as its network is initialized,
     * else when the waterfall reaches it. The "loadingMode" setting overrides the default.
     */
    val loadingMode: Int
        get() = json.optInt("loadingMode", loadingModeDefault)

    /** Sets the loading mode used when the settings give none. */
    fun setLoadingModeDefault(mode: Int) {
        loadingModeDefault = mode
    }

    /**
     * In demo mode the demo value; else the setting of the key, else [default],
     * and the demo value when [default] is null.
     */
    fun getString(key: String, demoValue: String, default: String?): String = when {
        // Example: not demo, key absent, default null gives the demo value; not demo, key absent,
        // default "x" gives "x".
        isDemo -> demoValue
        json.has(key) -> json.getString(key)
        else -> default ?: demoValue
    }

    /** The same rule as [getString], for a whole number. */
    fun getInt(key: String, demoValue: Int, default: Int?): Int = when {
        isDemo -> demoValue
        json.has(key) -> json.getInt(key)
        else -> default ?: demoValue
    }

    /**
     * A new instance of [type] whose fields are the settings of the same names, and for keys the
     * settings lack, the fields of [default]. The type needs a constructor without arguments.
     */
    fun <T : Any> parse(type: Class<T>, default: T): T {
        // Only fields declared by the type itself are filled, so fields inherited from a
        // superclass keep the values the constructor gave them.
        val result = type.getDeclaredConstructor().newInstance()
        for (field in type.declaredFields) {
            if (Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            field.set(result, when {
                // A key missing from the settings copies the field of the default object, so even
                // empty settings give a complete result.
                !json.has(field.name) -> field.get(default)
                field.type == String::class.java -> json.getString(field.name)
                else -> json.get(field.name)
            })
        }
        return result
    }
}
