/*
 * Shows a list of contacts in a RecyclerView, each with a thumbnail, name, ringtone title and a
 * default-ringtone label, and filters them by name. submitList stores a copy of the full list in
 * items, then runs the filter with an empty query. That copies every contact into itemsFiltered
 * and refreshes the view. Counting, ids and binding all read itemsFiltered, so what is shown
 * changes only when a filter result is published. The click listener is read at click time, so it
 * can be registered before or after data arrives.
 */
package com.android.apps.components.recyclerview.adapter

import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.recyclerview.viewholder.ContentViewHolder
import com.android.apps.extensions.getPx
import com.android.apps.model.Contact

class ContactItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    interface OnItemClickListener {
        fun onClick(item: Contact, position: Int)
    }

    init {
        // Ids come from contact ids in getItemId, so contacts in one list need distinct ids.
        setHasStableIds(true)
    }

    private val VIEW_HOLDER_TYPE_HEADER = 1
    private val VIEW_HOLDER_TYPE_ITEM = 2

    // Replaced, never changed in place, as the filter reads it off the main thread.
    private var items: List<Contact> = emptyList()
    private var itemsFiltered: List<Contact> = emptyList()

    private var listener: OnItemClickListener? = null

    private fun getLayoutIdByViewType(viewType: Int): Int {
        return when (viewType) {
            VIEW_HOLDER_TYPE_HEADER -> R.layout.item_simple_header
            VIEW_HOLDER_TYPE_ITEM -> R.layout.item_contact
            else -> -1
        }
    }

    // One filter for all queries, so a new query drops the pending one and results publish in order.
    private val itemFilter: Filter = object : Filter() {

        // Case-insensitive match of the query against contact names
        override fun performFiltering(constraint: CharSequence): FilterResults {
            // An empty query keeps every contact, since any name contains the empty string; for
            // example, "an" matches "Anna" once both sides are lowercased.
            val searchString = constraint.toString()
            val results = FilterResults()

            results.values = items.filter {
                it.name.toLowerCase().contains(searchString.toLowerCase())
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Swaps the whole list reference on the main thread before redrawing.
            itemsFiltered = results.values as List<Contact>
            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter = itemFilter

    fun getItem(position: Int): Contact = itemsFiltered[position]

    override fun getItemCount(): Int = itemsFiltered.size

    /**
     * getItemViewType returns the item type for every position, so each row's id is its contact's
     * id.
     */
    override fun getItemId(position: Int): Long {
        return when (getItemViewType(position)) {
            VIEW_HOLDER_TYPE_ITEM -> getItem(position).id
            else -> position.toLong()
        }
    }

    override fun getItemViewType(position: Int): Int = VIEW_HOLDER_TYPE_ITEM

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val item = getItem(holder.adapterPosition)
        val imageView = view.findViewById<ImageView>(R.id.image_thumbnail)

        // getPx converts the 5 and 8 values to pixels; outline clipping is set only on API 21 and
        // above.
        ViewCompat.setElevation(imageView, getPx(5))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.clipToOutline = true
        }

        // Padding is set in both branches because recycled views may keep the other branch's
        // padding.
        if (item.thumbnailUri != null) {
            imageView.setImageURI(Uri.parse(item.thumbnailUri))
            imageView.setPadding(0, 0, 0, 0)
        } else {
            imageView.setImageResource(R.drawable.ic_user_grey_24dp)
            val padding = getPx(8).toInt()
            imageView.setPadding(padding, padding, padding, padding)
        }

        val nameTextView = view.findViewById<TextView>(R.id.text_name)
        nameTextView.text = item.name

        val defaultTextView = view.findViewById<TextView>(R.id.text_default)
        defaultTextView.visibility = when (item.ringtone.isDefault) {
            true -> View.VISIBLE
            else -> View.GONE
        }

        val descriptionTextView = view.findViewById<TextView>(R.id.text_description)
        descriptionTextView.text = item.ringtone.getTitle()

        // The item and position are captured at bind time, while the listener is looked up only
        // when the row is clicked.
        view.setOnClickListener { listener?.onClick(item, position) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutId = getLayoutIdByViewType(viewType)
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ContentViewHolder(view)
    }

    fun submitList(newList: List<Contact>) {
        // Copying means later changes to the caller's list do not reach the filter.
        items = newList.toList()
        // The filter runs in the background, so getItemCount reports the old list until results
        // are published.
        searchFilter("")
    }

    fun registerOnItemClickListener(action: OnItemClickListener) {
        listener = action
    }

    fun searchFilter(query: String) {
        filter.filter(query)
    }

}
