/*
 * Shows audio files as list rows with play and pause, multi-select checkboxes, a rename, share,
 * delete and set-as menu, drag reordering and swipe or button deletion. The full list lives in
 * `items`, and the rows show a filtered copy. `forceSubmitList` and `searchFilter` run the filter,
 * whose results go to `submitList`, while removals and moves edit both lists. Selection is kept by
 * id in `selectedState`, so it survives filtering, moves and view recycling.
 * `onAttachedToRecyclerView` must run before rows are bound, since it creates the lateinit
 * ringtone repository and, when sortable, the touch helper.
 */
package com.android.apps.components.recyclerview.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.itemtouch.ItemTouchListener
import com.android.apps.components.itemtouch.SimpleItemTouchHelperCallback
import com.android.apps.components.recyclerview.viewholder.ContentViewHolder
import com.android.apps.extensions.gone
import com.android.apps.extensions.invisible
import com.android.apps.extensions.getPx
import com.android.apps.extensions.toast
import com.android.apps.extensions.visible
import com.android.apps.model.AudioFile
import com.android.apps.repository.MediaPlayerRepository
import com.android.apps.repository.RingtoneRepository
import java.util.Collections

/**
 * The three flags are fixed for the adapter's life: `multipleSelect` swaps the action button for a
 * checkbox, `sortable` replaces the menu with a drag handle, and `deletable` shows a delete button
 * and allows swipe removal.
 */
class AudioItemAdapter(
    private val multipleSelect: Boolean = false,
    private val sortable: Boolean = false,
    private val deletable: Boolean = false
) :
    ListAdapter<AudioFile, RecyclerView.ViewHolder>(DiffItemCallback()),
    MediaPlayerRepository.OnPlaybackStateChangeListener, ItemTouchListener, Filterable {

    /**
     * Created only when `sortable` is true, and read only on rows bound with `sortable` true, so
     * non-sortable adapters never touch it.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper
    private lateinit var ringtoneRepository : RingtoneRepository
    /**
     * A missing id counts as unselected, and unchecking stores false rather than removing the key.
     */
    private val selectedState = mutableMapOf<Long, Boolean>()
    private val mediaPlayerRepository by lazy { MediaPlayerRepository() }
    private var onItemSelectedListener: OnItemSelectedListener? = null
    private var onItemClickedListener: OnItemClickedListener? = null
    /**
     * Read at bind time only, so a change reaches rows bound afterwards and no notify is sent.
     */
    private var showDefault = false
    private var hideActionView = false

    // Keeping the original list. It is replaced, never changed in place, as the filter reads it
    // off the main thread.
    private var items = listOf<AudioFile>()

    init {
        // Row ids come from `AudioFile.id` through `getItemId`, so ids must be unique within the
        // shown list.
        setHasStableIds(true)
    }

    /**
     * Stop MediaPlayerRepository
     */
    fun onStop() {
        mediaPlayerRepository.stop()
    }

    /**
     * For the item that is already current, this only toggles pause and resume and notifies no row
     * here. For any other item, both the new row and the previously playing row are rebound.
     */
    private fun callPlayItem(audio: AudioFile, position: Int) {
        if (mediaPlayerRepository.currentId == audio.id) {
            if (mediaPlayerRepository.isPlaying)
                mediaPlayerRepository.pause()
            else
                mediaPlayerRepository.resume()
        } else {
            // Looked up before `play`, because after it `currentId` points at the new item and the
            // search would find that instead.
            val previousIndex = getPlayingItemPosition()
            mediaPlayerRepository.play(audio)
            notifyItemChanged(position)
            if (previousIndex >= 0)
                notifyItemChanged(previousIndex)
        }
    }

    /**
     * Get Current Playing Item position
     *
     * @return position of current playing item
     */
    private fun getPlayingItemPosition(): Int {
        // Linear scan of the shown list. It returns -1 when nothing is current or the current item
        // is filtered out.
        for ((index, value) in currentList.withIndex()) {
            if (value.id == mediaPlayerRepository.currentId)
                return index
        }
        return -1
    }

    /**
     * Example: `items` [A,B,C], shown [B,C], position 0 removes B, leaving `items` [A,C] and shown
     * [C]. Both lists drop the first element equal to the item.
     */
    private fun removeItem(position: Int) {
        // position indexes the shown list, which a filter may narrow; the item leaves both lists.
        val item = getItem(position)
        items = items - item
        submitList(currentList - item)
    }

    /**
     * Set visibility of actionButton and checkBox
     * According to [multipleSelect] flag
     *
     * @param multipleSelect - flag to check multiple select is enable or not
     */
    private fun setupActionButton(view: View, multipleSelect: Boolean) {
        val imageButtonAction = view.findViewById<ImageView>(R.id.image_button_action)

        // Set visibility to hidden to maintain item alignment
        if (multipleSelect)
            imageButtonAction.invisible()
        else
            imageButtonAction.visible()

        // The invisible button is also disabled, so it cannot take clicks while it keeps its
        // space.
        imageButtonAction.isEnabled = !multipleSelect

        val checkBox = view.findViewById<CheckBox>(R.id.checkbox_select)
        if (multipleSelect)
            checkBox.visible()
        else
            checkBox.gone()

        checkBox.isEnabled = multipleSelect

    }

    /**
     * Setup Popup menu for each item on list
     */
    private fun setupPopupMenu(view: View, file: AudioFile) {
        // A new menu is built on each click and captures the `file` from this bind.
        val popupMenu: (View) -> Unit = {
            PopupMenu(view.context, it).apply {
                menu.add("Rename")
                menu.add("Share")
                menu.add("Delete")
                menu.add("Set as")
                // Dispatch is by title string, so these branches must match the added titles
                // exactly. Every click is reported as handled.
                setOnMenuItemClickListener { item ->
                    when (item.title) {
                        "Rename" -> {
                            // Every row is rebound after a rename, because the renamed row's
                            // position is not tracked here.
                            showRenameDialog(view.context, file) { notifyDataSetChanged() }
                        }
                        "Delete" -> {
                            // The position is looked up when the deletion is confirmed, since rows
                            // may have moved since this bind.
                            view.context.showDeleteDialog(file) { removeItem(currentList.indexOf(file)) }
                        }
                        "Set as" -> {
                            showSetAsDialog(view, file)
                        }
                        "Share" -> {
                            view.context.share(file.path)
                        }
                    }
                    return@setOnMenuItemClickListener true
                }
            }.show()
        }

        view.findViewById<ImageView>(R.id.image_button_action).setOnClickListener(popupMenu)
    }

    private fun showSetAsDialog(itemView: View, item: AudioFile) {

        // Preselects the first option, and each tap in the list updates it.
        var ringtoneModeSelected = 0

        // Setup Dialog
        AlertDialog.Builder(itemView.context).apply {
            setTitle("Set as")
            setSingleChoiceItems(
                arrayOf("Ringtone", "Alarm", "Notification"),
                ringtoneModeSelected
            ) { _, which -> ringtoneModeSelected = which }

            // 0 sets a ringtone, 1 an alarm, and any other index a notification. The chosen method
            // is invoked with the file's path and id. The toast follows whenever the call returns.
            setPositiveButton("Set") { _, _ ->
                when (ringtoneModeSelected) {
                    0 -> ringtoneRepository::setAsRingtone
                    1 -> ringtoneRepository::setAsAlarm
                    else -> ringtoneRepository::setAsNotification
                }.invoke(item.path, item.id)

                itemView.context.toast("Set successfully")

            }
            setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            show()
        }
    }

    /**
     * The list is copied so that later changes to the caller's list cannot alter `items`. The
     * empty query matches every name, because `contains("")` is true, and it clears any earlier
     * search. The shown list updates asynchronously, so `currentList` is not yet new when this
     * returns.
     */
    fun forceSubmitList(list: List<AudioFile>) {
        items = list.toList()
        searchFilter("")
    }

    // One filter for all queries, so a new query drops the pending one and results publish in order.
    private val itemFilter = createFilter()

    override fun getFilter(): Filter = itemFilter

    private fun createFilter(): Filter {
        return object : Filter() {
            @SuppressLint("DefaultLocale")
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = FilterResults()
                results.values = items.filter {
                    it.name.toLowerCase().contains(constraint.toString().toLowerCase())
                }

                return results
            }

            /**
             * Runs on the main thread and submits a fresh copy of the matches to the differ.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                results.values?.let {
                    @Suppress("UNCHECKED_CAST")
                    submitList((it as List<AudioFile>).toMutableList())
                }
            }

        }
    }

    override fun getItemId(position: Int) = getItem(position).id

    /**
     * Walks the full list, so selected items hidden by a filter are still returned, in `items`
     * order.
     */
    fun getSelectedItem(): List<AudioFile> {
        val selectedItems = mutableListOf<AudioFile>()
        items.forEach {
            if (selectedState[it.id] == true)
                selectedItems.add(it)
        }
        return selectedItems
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Both repositories need the list's context or registration before any row can play audio
        // or offer "Set as".
        ringtoneRepository = RingtoneRepository(recyclerView.context)
        mediaPlayerRepository.registerOnPlaybackStateChange(this)

        if (sortable) {

            val simpleItemTouchCallback = SimpleItemTouchHelperCallback(this)
            itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        val item = getItem(position)

        itemView.findViewById<TextView>(R.id.text_title).text = item.name
        itemView.findViewById<TextView>(R.id.text_subtitle).text =
            "${item.getReadableSize(itemView.context)} | ${item.durationString}"

        // Image Thumbnail
        itemView.findViewById<ImageView>(R.id.image_thumbnail).apply {
            ViewCompat.setElevation(this, getPx(5))

            // A real thumbnail clears the 8px padding a recycled row may keep from the placeholder
            // icon.
            if (item.thumbnail != null) {
                setImageBitmap(item.thumbnail)
                setPadding(0, 0, 0, 0)
            } else {
                setImageResource(R.drawable.ic_music_black_24dp)
                val padding = getPx(8).toInt()
                setPadding(padding, padding, padding, padding)
            }
        }

        // Button Playback
        itemView.findViewById<ImageView>(R.id.image_button_playback).apply {
            ViewCompat.setElevation(this, getPx(6))
            // The pause icon appears only while playback runs and this row holds the current item.
            setImageResource(
                if (mediaPlayerRepository.isPlaying && position == getPlayingItemPosition())
                    R.drawable.ic_pause_grey_900_24dp
                else
                    R.drawable.ic_play_arrow_grey_900_24dp
            )
        }.setOnClickListener {
            callPlayItem(item, position)
        }

        val checkbox = itemView.findViewById<CheckBox>(R.id.checkbox_select)
        // The state is restored with no listener attached, so a rebind reports no selection.
        checkbox.setOnCheckedChangeListener(null)
        checkbox.isChecked = selectedState[item.id] ?: false
        checkbox
            .setOnCheckedChangeListener { _, isChecked ->
                selectedState[item.id] = isChecked
                // `total` counts selections over the full list, and `position` is the one captured
                // at this bind.
                onItemSelectedListener?.onSelected(getSelectedItem().size, position, isChecked)
            }


        // Icon Default
        itemView.findViewById<TextView>(R.id.text_default).apply {
            visibility =
                if (showDefault && item.isDefaultRingtone(itemView.context))
                    View.VISIBLE
                else
                    View.GONE
        }

        val imageButtonAction = itemView.findViewById<ImageView>(R.id.image_button_action)
        val imageAction = if (sortable)
            R.drawable.ic_drag_handle_grey_900_24dp
        else
            R.drawable.ic_more_vert_grey_900_24dp

        imageButtonAction.setImageResource(imageAction)

        // The listener returns false so the touch is not consumed and other handlers still see it.
        if (sortable) {
            // Start dragging as soon as the handle is touched
            imageButtonAction.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN)
                    itemTouchHelper.startDrag(holder)
                false
            }
        }

        val buttonDelete = itemView.findViewById<ImageView>(R.id.image_button_delete)
        if (deletable) {
            buttonDelete.visible()
            // The holder's current position, as rows move without being bound again.
            buttonDelete.setOnClickListener { removeItem(holder.adapterPosition) }
        } else {
            buttonDelete.gone()
        }

        // Click event of an item
        itemView.setOnClickListener {
            // Toggling the checkbox fires its listener, so a row tap and a checkbox tap record the
            // selection the same way.
            if (multipleSelect) {
                val itemCheckBox = holder.itemView.findViewById<CheckBox>(R.id.checkbox_select)
                itemCheckBox.isChecked = !itemCheckBox.isChecked
            } else {
                onItemClickedListener?.onClicked(item)
            }
        }

        // Called after the row's own setup so its visibility rules win, and `hideActionView` is
        // applied last to override both.
        setupActionButton(itemView, multipleSelect)
        if (!sortable)
            // Sortable rows keep the drag handle, and no menu click listener is attached here.
            setupPopupMenu(itemView, item)

        if (hideActionView) {
            itemView.findViewById<ImageView>(R.id.image_button_action).gone()
            itemView.findViewById<CheckBox>(R.id.checkbox_select).gone()
        }
    }

    /**
     * `isPlaying` is ignored, because the rebound row reads the state from the repository. Nothing
     * happens when the current item is not shown.
     */
    override fun onChange(isPlaying: Boolean) {
        val playingItemPosition = getPlayingItemPosition()
        // Update Changes
        if (playingItemPosition >= 0)
            notifyItemChanged(playingItemPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_audio_file, parent, false)
        return ContentViewHolder(view)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Playback is released when the list detaches, ending any audio still playing.
        mediaPlayerRepository.release()
    }

    override fun onMove(oldPosition: Int, newPosition: Int) {

        // Positions index the shown list, which a filter may narrow; the two items swap places in
        // the full list too. A copy is submitted, so the differ sees the move and animates it.
        items = items.toMutableList().also { Collections.swap(it, it.indexOf(getItem(oldPosition)), it.indexOf(getItem(newPosition))) }
        // Example: `items` [A,B,C,D], shown [B,D], onMove(0,1) turns `items` into [A,D,C,B] and
        // the shown list into [D,B].
        submitList(currentList.toMutableList().also { Collections.swap(it, oldPosition, newPosition) })
    }

    fun registerOnItemClickedListener(action: OnItemClickedListener) {
        onItemClickedListener = action
    }

    /**
     * Set listener for onSelected event
     */
    fun registerOnItemSelectedListener(action: OnItemSelectedListener) {
        onItemSelectedListener = action
    }

    fun searchFilter(query: String) {
        // Filtering is asynchronous, and a newer query replaces a pending one.
        filter.filter(query)
    }

    /**
     * Set to show Default ringtone icon
     */
    fun setShowDefault(value: Boolean) {
        showDefault = value
    }

    fun setHideActionView(value: Boolean) {
        hideActionView = value
    }

    /**
     * Ids are only marked as selected. Others are not cleared and no row is notified, so only rows
     * bound afterwards show the checks.
     */
    fun setSelectedItem(items: Array<AudioFile>) {
        for (selectedItem in items) {
            selectedState[selectedItem.id] = true
        }
    }

    interface OnItemClickedListener {
        fun onClicked(item: AudioFile)
    }

    interface OnItemSelectedListener {
        fun onSelected(total: Int, selectedIndex: Int, isSelected: Boolean)
    }

    /**
     * DiffUtil Callback to update to new list
     */
    class DiffItemCallback : DiffUtil.ItemCallback<AudioFile>() {

        /**
         * Identity is the id alone, which lets a renamed or re-scanned file keep its row.
         */
        override fun areItemsTheSame(oldItem: AudioFile, newItem: AudioFile): Boolean {
            return oldItem.id == newItem.id
        }

        /**
         * Compares what a row shows, so an item that kept its id but changed its name, size or
         * duration is bound again.
         */
        override fun areContentsTheSame(oldItem: AudioFile, newItem: AudioFile): Boolean =
            oldItem.name == newItem.name && oldItem.size == newItem.size && oldItem.duration == newItem.duration

    }

    /**
     * On a non-deletable adapter a swipe is ignored here and the list is left unchanged.
     */
    override fun swipe(position: Int, direction: Int) {
        if (deletable)
            removeItem(position)
    }

}
