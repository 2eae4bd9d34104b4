/*
 * Application subclass whose onCreate sets up MMKV once per process, right after the platform's
 * own setup.
 */
package com.example.androidemptyproject

import android.app.Application
import com.tencent.mmkv.MMKV

/** Initialises MMKV before JournalPrefs or UserPrefs are read. */
class JournalApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
    }
}
