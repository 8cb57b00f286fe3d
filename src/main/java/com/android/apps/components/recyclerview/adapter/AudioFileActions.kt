/*
 * Dialog and intent helpers that act on an AudioFile's file on disk. Renaming and deleting each
 * ask the user first, and call the optional callback only when the file operation returns true. A
 * rename also updates the AudioFile's name and path in place, so lists holding the same object
 * show the new values. Sharing hands other apps a content uri from the file provider instead of
 * the raw path.
 */
package com.android.apps.components.recyclerview.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.android.apps.R
import com.android.apps.extensions.onConfirmed
import com.android.apps.extensions.onDenied
import com.android.apps.model.AudioFile
import java.io.File

/**
 * Asks a new name and renames the file on disk, keeping its extension.
 */
fun showRenameDialog(context: Context, file: AudioFile, callback: (() -> Unit)?) {
    val dialogInputName = View.inflate(context, R.layout.dialog_input_name, null)
    val editName = dialogInputName.findViewById<EditText>(R.id.text_input_name)
    editName.setText(file.name)
    AlertDialog.Builder(context)
        .setTitle("Rename")
        .setView(dialogInputName)
        .setPositiveButton("Rename") { _, _ ->
            val source = File(file.path)
            // The typed name gets the old extension added: typing "intro" for /music/song.mp3
            // gives /music/intro.mp3 in the same folder.
            val target = File(source.parent, "${editName.text}.${source.extension}")
            // An empty name or a renameTo that returns false leaves the model unchanged and skips
            // the callback.
            if (editName.text.isNotEmpty() && source.renameTo(target)) {
                file.name = target.nameWithoutExtension
                file.path = target.absolutePath
                callback?.invoke()
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * Asks before deleting the file; only yes deletes it.
 */
fun Context.showDeleteDialog(file: AudioFile, callback: (() -> Unit)?) {
    AlertDialog.Builder(this)
        .setTitle("Delete")
        .setMessage("Delete ${file.name}?")
        .create()
        .onConfirmed {
            // The callback runs only if File.delete reports success; the AudioFile object itself
            // is left as it was.
            if (File(file.path).delete()) callback?.invoke()
        }
        .onDenied { }
        .show()
}

/**
 * Offers the file to other apps through the app's file provider.
 */
fun Context.share(path: String) {
    // The authority is built from the package name, so it has to match the file provider the app
    // declares under that name.
    val uri = FileProvider.getUriForFile(this, "$packageName.provider", File(path))
    val intent = Intent(Intent.ACTION_SEND)
        .setType("audio/*")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Read permission on the uri goes with the intent to whichever app the user picks in the
    // chooser.
    startActivity(Intent.createChooser(intent, "Share"))
}
