/*
 * Receives row drags as old and new adapter positions, and swipes as a position plus a direction.
 */
package com.android.apps.components.itemtouch

interface ItemTouchListener {
    fun onMove(oldPosition: Int, newPosition: Int)

    fun swipe(position: Int, direction: Int)
}
