/*
 * Initializes DiditSdk once per process, before any activity is created.
 */
package com.brilelia.nativeapp

import android.app.Application
import me.didit.sdk.DiditSdk

class GabbarApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        DiditSdk.initialize(this)
    }
}
