/*
 * Runs one FFmpeg audio job as background work: either a cut of a single file between a start and
 * end value, or a merge of several files, chosen by an action string in the input data. startWork
 * hands the job to the repository together with a response handler, and wraps it in a
 * ListenableFuture through CallbackToFutureAdapter. That future is completed only from the
 * handler's onSuccess or onFailure callbacks. Each callback also replaces one notification under a
 * fixed id, and a success additionally asks the media scanner to index the output path.
 */
package com.android.apps.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.android.apps.R
import com.android.apps.repository.FFmpegRepository
import com.github.kohiyadav.libffmpeg.FFmpegExecuteResponseHandler
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.Date

class AudioProcessingWorker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
    companion object {
        const val PREFIX = "com.android.apps.work.AudioProcessingWorker"

        /**
         * startWork reads this key and matches its value against ACTION_CUT or ACTION_MERGE. Every
         * key carries PREFIX so it stays distinct inside the worker's input Data.
         */
        const val KEY_ACTION = "${PREFIX}.ACTION"
        const val ACTION_CUT = "${PREFIX}.ACTION_CUT"
        const val ACTION_MERGE = "${PREFIX}.ACTION_MERGE"

        /**
         * FILE, START and END are read only by the cut branch and FILES only by the merge branch.
         * NAME is read by both.
         */
        const val ARGS_KEY_FILE = "${PREFIX}.FILE"
        const val ARGS_KEY_START = "${PREFIX}.START"
        const val ARGS_KEY_END = "${PREFIX}.END"
        const val ARGS_KEY_FILES = "${PREFIX}.FILES"
        const val ARGS_KEY_NAME = "${PREFIX}.NAME"

        const val NOTIFICATION_CHANNEL_ID = "${PREFIX}.Channel"
        /**
         * All four notify methods post under this one id, so each update replaces the previous
         * notification instead of adding another.
         */
        const val NOTIFICATION_ID = 9918
    }

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Runs during construction, so the channel already exists before startWork posts anything. On
     * API 26+ a notification posted to a missing channel is not shown.
     */
    init {
        createNotificationChannel(context)
    }

    private fun notifyStart() {
        val builder = NotificationCompat.Builder(
            applicationContext,
            NOTIFICATION_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_content_cut_black_24dp)
        builder.setContentTitle("Ringtone Maker")
        builder.setContentText("Start converting")
        // Indeterminate mode shows an animated bar; the 100 and 0 values are ignored while it is
        // set.
        builder.setProgress(100, 0, true)
        builder.priority = NotificationCompat.PRIORITY_HIGH
        val notification = builder.build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun notifyProcess() {
        val builder = NotificationCompat.Builder(
            applicationContext,
            NOTIFICATION_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_content_cut_black_24dp)
        builder.setContentTitle("Ringtone Maker")
        builder.setContentText("Converting...")
        builder.setProgress(100, 0, true)
        // onProgress calls this for every progress message FFmpeg reports, so this update is
        // posted at low priority, unlike the start and end notices.
        builder.priority = NotificationCompat.PRIORITY_LOW
        val notification = builder.build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun notifySuccess() {
        val builder = NotificationCompat.Builder(
            applicationContext,
            NOTIFICATION_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_content_cut_black_24dp)
        builder.setContentTitle("Ringtone Maker")
        // No setProgress call here, so replacing the earlier notification also removes its
        // progress bar.
        builder.setContentText("Convert successfully")
        builder.priority = NotificationCompat.PRIORITY_HIGH
        val notification = builder.build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun notifyFailed() {
        val builder = NotificationCompat.Builder(
            applicationContext,
            NOTIFICATION_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_content_cut_black_24dp)
        builder.setContentTitle("Ringtone Maker")
        builder.setContentText("Failed to convert")
        builder.priority = NotificationCompat.PRIORITY_HIGH
        val notification = builder.build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun addToLibrary(path: String) {
        // Asks the media scanner to index the file at this path so it shows up in the device's
        // media library.
        applicationContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
            data = Uri.fromFile(File(path))
        })
    }

    private fun createNotificationChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Audio Processing"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
                description = name
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Calling this again with an existing channel id does not create a duplicate channel.
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * A new handler is built for each job. Path is only used after success, for the media scan.
     */
    private fun createExecuteHandler(completer: CallbackToFutureAdapter.Completer<Result>,
                                     path: String) = object : FFmpegExecuteResponseHandler {
        override fun onFailure(s: String) {
            Log.w("FFmpeg", "Failure:$s")
            // Completing the future exceptionally makes WorkManager record this work as failed.
            completer.setException(FFmpegRepository.FFmpegExecuteException(s))
            notifyFailed()
        }

        // This callback does not settle the future; only onSuccess and onFailure do.
        override fun onFinish() {
            Log.w("FFmpeg", "Finish")

        }

        override fun onProgress(s: String) {
            Log.w("FFmpeg", "Progress:$s")
            notifyProcess()
        }

        override fun onStart() {
            Log.w("FFmpeg", "Start")
            notifyStart()
        }

        override fun onSuccess(s: String) {
            Log.w("FFmpeg", "Success:$s")
            // The future is completed before the notification and media scan, so the work result
            // does not wait on them.
            completer.set(Result.success())
            notifySuccess()
            addToLibrary(path)
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            val ffmpeg = FFmpegRepository.getInstance(applicationContext)
            inputData.getString(KEY_ACTION)?.let { action ->
                when(action) {
                    ACTION_MERGE -> {
                        // Expects an Array<String> stored under this key, for example from
                        // workDataOf(ARGS_KEY_FILES to arrayOf("a.mp3", "b.mp3")).
                        val files = inputData.keyValueMap[ARGS_KEY_FILES] as Array<String>
                        // Without a name, the output is called "output_" followed by the current
                        // time in milliseconds.
                        val name = inputData.getString(ARGS_KEY_NAME) ?: "output_${Date().time}"
                        // Passes true here and false in the cut branch. The resulting path is used
                        // only for the media scan after success.
                        val path = ffmpeg.getFilePath(true, name)
                        ffmpeg.merge(files.toList(), name, createExecuteHandler(completer, path))
                    }
                    ACTION_CUT -> {
                        // A missing file falls back to an empty string, and missing start or end
                        // values default to 0.
                        val file = inputData.getString(ARGS_KEY_FILE) ?: ""
                        val start = inputData.getLong(ARGS_KEY_START, 0)
                        val end = inputData.getLong(ARGS_KEY_END, 0)
                        val name = inputData.getString(ARGS_KEY_NAME) ?: "output_${Date().time}"
                        val path = ffmpeg.getFilePath(false, name)
                        ffmpeg.cut(file, start, end, name, createExecuteHandler(completer, path))
                    }
                }
            }
        }
    }
}
