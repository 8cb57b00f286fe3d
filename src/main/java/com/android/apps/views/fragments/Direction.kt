package com.android.apps.views.fragments

import android.os.Bundle
import androidx.navigation.NavDirections

/**
 * A navigation action of the graph with its arguments, as the Directions classes hand them on.
 */
data class Direction(private val actionId: Int, private val arguments: Bundle) : NavDirections {
    override fun getActionId(): Int = actionId

    override fun getArguments(): Bundle = arguments
}
