package com.android.apps

import android.app.Application
import androidx.work.Configuration

/**
 * WorkManager initialises itself on demand from this configuration (library manifests, and so
 * their start-up provider, are not merged into the app's).
 */
class App : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setDefaultProcessName(packageName).build()
}
