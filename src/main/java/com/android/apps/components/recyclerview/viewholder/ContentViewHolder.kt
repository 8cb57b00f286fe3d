/*
 * Plain view holder that only wraps a row view for RecyclerView adapters.
 */
package com.android.apps.components.recyclerview.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view)
