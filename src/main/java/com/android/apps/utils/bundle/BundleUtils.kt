/*
 * Extension helpers for Bundle: a read that falls back to a default value, and a bulk writer that
 * sends each value to the put method for its type and returns the same bundle so calls can be
 * chained.
 */
package com.android.apps.utils.bundle

import android.os.Bundle

fun <T> Bundle.get(key: String, default: T): T {
    // A missing key or a stored null gives back default.
    @Suppress("UNCHECKED_CAST")
    return get(key) as? T ?: default
}

fun Bundle.init(vararg data: Pair<String, Any>): Bundle {
    data.forEach {
        val key = it.first
        val value = it.second
        when (value) {
            is Byte -> {
                putByte(key, value)
            }
            is Int -> {
                putInt(key, value)
            }
            is Float -> {
                putFloat(key, value)
            }
            is Long -> {
                putLong(key, value)
            }
            is String -> {
                putString(key, value)
            }
            is Boolean -> {
                putBoolean(key, value)
            }
            is Array<*> -> {
                // Arrays that hold any non-String element are not stored, and neither are values
                // of types not listed above.
                if (value.all { v -> v is String }) {
                    @Suppress("UNCHECKED_CAST")
                    putStringArray(key, value as Array<String>)
                }
            }
        }
    }
    return this
}
