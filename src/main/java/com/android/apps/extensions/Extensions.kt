/*
 * Top-level helpers for Android screens. They convert between dp and px with the system display
 * density, look up resources while swallowing lookup errors, switch view visibility, walk a
 * JSONArray by index, check permissions, open a store page, chain dialog buttons and show short
 * toasts.
 */
package com.android.apps.extensions

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import androidx.core.content.ContextCompat

import org.json.JSONArray

/**
 * Scales by the system-wide density rather than an app context's, so 10 at density 2.0 gives 20
 * px.
 */
fun getPx(value: Float): Float = value * Resources.getSystem().displayMetrics.density

fun getPx(value: Int): Float = value * Resources.getSystem().displayMetrics.density

/**
 * Any exception from the lookup yields null instead of propagating.
 */
fun getDrawable(@DrawableRes value: Int, context: Context): Drawable? =
        try {
            ContextCompat.getDrawable(context, value)
        } catch (e: Exception) {
            null
        }

/**
 * Inverse of getPx: 20 px at density 2.0 gives 10 dp.
 */
fun getDp(value: Float): Float = value / Resources.getSystem().displayMetrics.density

fun getDp(value: Int): Float = value / Resources.getSystem().displayMetrics.density

/**
 * A missing resource or a format mismatch with the extra arguments returns an empty string rather
 * than throwing.
 */
fun getString(@StringRes value: Int, context: Context, vararg extra: Any): String =
        try {
            context.getString(value, *extra)
        } catch (e: Exception) {
            ""
        }

/**
 * View Extensions
 */

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

//<editor-fold desc="JSON Array forEach, map">
fun JSONArray.forEach(body: (Any?) -> Unit) {
    (0 until length())
            .asSequence()
            .map {
                get(it)
            }
            .forEach(
                    body
            )
}

/**
 * Visits indexes 0 until length() in order and collects into a list, so the result keeps the
 * array's order.
 */
fun <R> JSONArray.map(transform: (Any?) -> R): List<R> =
        (0 until length())
                .asSequence()
                .map {
                    transform(get(it))
                }
                .toList()
//</editor-fold>

/**
 * Context and Dialog Extensions
 */
fun Context.isPermissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context.
 */
fun Context.goStore(packageId: String) =
        startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageId"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )

/**
 * Returns the same dialog so onConfirmed and onDenied can be chained.
 */
fun AlertDialog.onConfirmed(action: () -> Unit): AlertDialog {

    setButton(
            DialogInterface.BUTTON_POSITIVE,
            context.getString(android.R.string.yes)
    ) { _, _ -> action() }

    return this
}

fun AlertDialog.onDenied(action: () -> Unit): AlertDialog {

    setButton(
            DialogInterface.BUTTON_NEGATIVE,
            context.getString(android.R.string.no)
    ) { _, _ -> action() }

    return this
}

/**
 * A non-blank message wins over messageId, so toast("Hi", R.string.x) shows "Hi", and toast() with
 * neither set throws.
 */
fun Context.toast(message: String = "", @StringRes messageId: Int = -1) {
    when {
        message.isNotBlank() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        messageId != -1 -> Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show()
        else -> throw IllegalArgumentException("You have not set any message.")
    }
}
