/*
 * Sets the main layout and calls FFmpegRepository.init with this activity each time the activity
 * is created, including after configuration changes.
 */
package com.android.apps.views

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.android.apps.R
import com.android.apps.repository.FFmpegRepository

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        FFmpegRepository.init(this)
    }
}
