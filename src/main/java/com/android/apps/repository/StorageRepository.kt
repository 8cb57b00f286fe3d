package com.android.apps.repository

import android.os.Environment
import java.io.File

/**
 * The app's two output folders under external storage, made when missing.
 */
class StorageRepository {

    private val root: File get() = File(Environment.getExternalStorageDirectory(), "RingtoneMaker")

    val cutPath: String get() = folder("cut")

    val mergePath: String get() = folder("merge")

    private fun folder(name: String): String =
        File(root, name).apply { mkdirs() }.absolutePath
}
