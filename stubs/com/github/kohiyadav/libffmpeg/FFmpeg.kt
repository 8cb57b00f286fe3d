/*
 * Stand-in for the FFmpeg wrapper library com.github.kohiyadav.libffmpeg, which no reachable
 * registry serves. It has only the members this app calls, and runs the ffmpeg program installed
 * on the machine (Debian's package) instead of a bundled binary.
 */
package com.github.kohiyadav.libffmpeg

import android.content.Context
import kotlin.concurrent.thread

interface FFmpegLoadBinaryResponseHandler {
    fun onStart()
    fun onSuccess()
    fun onFailure()
    fun onFinish()
}

interface FFmpegExecuteResponseHandler {
    fun onStart()
    fun onProgress(s: String)
    fun onSuccess(s: String)
    fun onFailure(s: String)
    fun onFinish()
}

class FFmpeg private constructor() {

    companion object {
        private val instance = FFmpeg()

        @JvmStatic
        fun getInstance(context: Context): FFmpeg = instance
    }

    /** Reports success when `ffmpeg -version` runs and exits with 0. */
    fun loadBinary(handler: FFmpegLoadBinaryResponseHandler) {
        thread {
            handler.onStart()
            val loaded = try {
                ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start().run {
                    inputStream.readBytes()
                    waitFor() == 0
                }
            } catch (e: Exception) {
                false
            }
            if (loaded) handler.onSuccess() else handler.onFailure()
            handler.onFinish()
        }
    }

    /** Runs ffmpeg with [cmd] off the calling thread, each line of its output is a progress report. */
    fun execute(cmd: Array<String>, handler: FFmpegExecuteResponseHandler) {
        thread {
            handler.onStart()
            val output = StringBuilder()
            val exitCode = try {
                val process = ProcessBuilder(listOf("ffmpeg") + cmd).redirectErrorStream(true).start()
                process.outputStream.close()
                process.inputStream.bufferedReader().forEachLine {
                    output.appendLine(it)
                    handler.onProgress(it)
                }
                process.waitFor()
            } catch (e: Exception) {
                output.appendLine(e.toString())
                -1
            }
            if (exitCode == 0) handler.onSuccess(output.toString()) else handler.onFailure(output.toString())
            handler.onFinish()
        }
    }
}
