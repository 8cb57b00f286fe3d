/*
 * Builds FFmpeg argument arrays that trim one audio file or join several into one, and passes each
 * array with the caller's response handler to a single FFmpeg object. Output files go under
 * directories supplied by StorageRepository, and getFilePath rebuilds the same paths so callers
 * can find the results. init only logs the stages of loading the binary, and nothing here makes
 * cut or merge wait until loading has finished.
 */
package com.android.apps.repository

import android.content.Context
import android.util.Log
import com.github.kohiyadav.libffmpeg.FFmpeg
import com.github.kohiyadav.libffmpeg.FFmpegExecuteResponseHandler
import com.github.kohiyadav.libffmpeg.FFmpegLoadBinaryResponseHandler
import java.io.File

class FFmpegRepository(context: Context) {

    companion object {

        const val TAG = "FFmpeg"

        private var instance: FFmpegRepository? = null

        fun getInstance(context: Context): FFmpegRepository {
            // Later calls return the first instance and ignore their own context argument.
            return instance ?: synchronized(FFmpegRepository::class.java) {
                instance ?: FFmpegRepository(context).apply {
                    instance = this
                }
            }
        }

        fun init(context: Context) {
            FFmpeg.getInstance(context).loadBinary(object : FFmpegLoadBinaryResponseHandler {
                override fun onFinish() {
                    Log.w(TAG, "Finish load binary")
                }

                override fun onSuccess() {
                    Log.w(TAG, "Success load binary")
                }

                override fun onFailure() {
                    Log.w(TAG, "Failed load binary")
                }

                override fun onStart() {
                    Log.w(TAG, "Start load binary")
                }
            })
        }

    }

    private val storageRepository = StorageRepository()

    private val ffmpegInstance = FFmpeg.getInstance(context)

    fun cut(
        file: String,
        from: Long,
        to: Long,
        outputName: String,
        handler: FFmpegExecuteResponseHandler
    ) {
        // "-c copy" copies the stream without re-encoding it, and from and to are written as bare
        // numbers, which FFmpeg reads as seconds.
        ffmpegInstance.execute(mutableListOf("-i", file).apply {
            add("-ss")
            add("$from")
            add("-to")
            add(to.toString())
            add("-c")
            add("copy")
            // The ".mp3" suffix is appended to outputName, so getFilePath(false, outputName)
            // returns this same path.
            add(File(storageRepository.cutPath, "$outputName.mp3").absolutePath)
        }.toTypedArray(), handler)
    }

    fun getFilePath(isMerge: Boolean, name: String): String {
        val file = if (isMerge) {
            File(storageRepository.mergePath, "$name.mp3")
        } else {
            File(storageRepository.cutPath, "$name.mp3")
        }
        return file.absolutePath
    }

    fun merge(files: List<String>, title: String, handler: FFmpegExecuteResponseHandler) {
        ffmpegInstance.execute(
            mutableListOf<String>().apply {
                files.forEach { path ->
                    add("-i")
                    add(path)
                }
                add("-filter_complex")
                // For three files this builds "[0:0][1:0][2:0]concat=n=3:v=0:a=1[out]", which
                // joins stream 0 of each input in order as audio only, and "-map [out]" writes
                // that joined stream.
                add(
                    "${files.mapIndexed { index, _ -> "[${index}:0]" }.joinToString("")}concat=n=${files.size}:v=0:a=1[out]"
                )
                add("-map")
                add("[out]")
                add(File(storageRepository.mergePath, "$title.mp3").absolutePath)
            }.toTypedArray(), handler
        )
    }

    class FFmpegExecuteException(message: String?) : Exception(message)

}
