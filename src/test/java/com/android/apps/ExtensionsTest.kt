/*
 * Pins the behaviour of the app's extension helpers. This covers how toast chooses between a text
 * and a resource id, which value types Bundle.init keeps and how Bundle.get falls back to a
 * default. It also covers JSONArray forEach, map and iteration, and that onConfirmed and onDenied
 * fire only for their own dialog button.
 */
package com.android.apps

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.android.apps.extensions.forEach
import com.android.apps.extensions.getString
import com.android.apps.extensions.iterator
import com.android.apps.extensions.map
import com.android.apps.extensions.onConfirmed
import com.android.apps.extensions.onDenied
import com.android.apps.extensions.toast
import com.android.apps.utils.bundle.get
import com.android.apps.utils.bundle.init
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun toastTakesTheMessageThenTheIdAndThrowsWithNeither() {
        // A non-blank message wins over the id.
        app.toast("hello", R.string.app_name)
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        // A blank message falls back to the resource id, whose text is "Ringtone Maker".
        app.toast(" ", R.string.app_name)
        assertEquals("Ringtone Maker", ShadowToast.getTextOfLatestToast())
        try {
            // With neither a message nor an id, toast must throw IllegalArgumentException. The
            // AssertionError that follows catches the case where no exception is thrown.
            app.toast()
            throw AssertionError("no message did not throw")
        } catch (expected: IllegalArgumentException) {
        }
        // Resource id 0 gives an empty string.
        assertEquals("", getString(0, app))
    }

    @Test
    fun bundleKeepsItsTypesAndSkipsTheRest() {
        // The Double value and the Array that mixes a String with an Int are left out of the
        // bundle. Only the listed types, including a String array, are stored.
        val bundle = Bundle().init(
            "byte" to 1.toByte(), "int" to 2, "float" to 3f, "long" to 4L, "string" to "s", "boolean" to true,
            "strings" to arrayOf("a", "b"), "mixed" to arrayOf("a", 1), "double" to 5.0
        )
        assertEquals(setOf("byte", "int", "float", "long", "string", "boolean", "strings"), bundle.keySet())
        assertEquals(1.toByte(), bundle.getByte("byte"))
        assertEquals(4L, bundle.getLong("long"))
        assertArrayEquals(arrayOf("a", "b"), bundle.getStringArray("strings"))
        // get returns the stored value when the key exists. It returns the default when the key is
        // missing, as with 7, or when the stored value is null, as with "d".
        assertEquals(2, bundle.get("int", 0))
        assertEquals(7, bundle.get("missing", 7))
        assertEquals("d", Bundle().apply { putString("null", null) }.get("null", "d"))
    }

    @Test
    fun jsonArrayForEachMapAndIterator() {
        val array = JSONArray("""[{"n":1},{"n":2}]""")
        val seen = mutableListOf<Any?>()
        array.forEach { seen += it }
        assertEquals(2, seen.size)
        // Both elements are JSONObjects, so map reads n from each in order and gives 1 then 2.
        assertEquals(listOf(1, 2), array.map { (it as org.json.JSONObject).getInt("n") })
        val names = mutableListOf<Int>()
        // The iterator yields objects on which getInt can be called directly, in array order.
        for (item in array) names += item.getInt("n")
        assertEquals(listOf(1, 2), names)
    }

    @Test
    fun confirmedAndDeniedRunOnTheirOwnButton() {
        val activity = startApp().get()
        val calls = mutableListOf<String>()
        // Builds and shows a fresh dialog on each call, so each button click runs against its own
        // pair of handlers. The dialog has to be shown before getButton returns its buttons.
        fun dialog() = AlertDialog.Builder(activity).create()
            .onConfirmed { calls += "yes" }
            .onDenied { calls += "no" }
            .apply { show() }
        // The positive button runs only the confirm handler. The negative button on the second
        // dialog then adds only "no".
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("yes"), calls)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("yes", "no"), calls)
    }
}
