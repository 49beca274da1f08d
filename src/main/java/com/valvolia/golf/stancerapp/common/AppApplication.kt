/*
 * Application subclass that, on process start, publishes itself through the companion's instance,
 * initializes SystemController with itself and registers an inner lifecycle handler. The handler
 * keeps four counters that only ever increase, and the two visibility queries compare them in
 * pairs instead of tracking individual activities. onCreate must finish before either query or
 * instance is used, since both rely on lateinit fields.
 */
package com.valvolia.golf.stancerapp.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.valvolia.golf.stancerapp.MainActivity

class AppApplication : Application() {

    private lateinit var sys: SystemController
    private lateinit var myLifecycleHandler: MyLifecycleHandler

    companion object {
        lateinit var instance: AppApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before sys.init so instance is already set while SystemController initializes.
        instance = this
        this.sys = SystemController.getInstance()
        sys.init(this)
        this.myLifecycleHandler = MyLifecycleHandler()
        registerActivityLifecycleCallbacks(myLifecycleHandler)
    }

    fun isApplicationVisible(): Boolean {
        return this.myLifecycleHandler.isApplicationVisible()
    }
    fun isApplicationInForeground(): Boolean {
        return this.myLifecycleHandler.isApplicationInForeground()
    }

    var main: MainActivity?= null

    inner class MyLifecycleHandler : Application.ActivityLifecycleCallbacks {
        private var running = 0
        private var paused = 0
        private var resumed = 0
        private var stopped = 0
        // visible while more activities have been started than stopped
        fun isApplicationVisible(): Boolean {
            // Example: A started, B started, A stopped gives running 2 and stopped 1, so the app
            // still counts as visible.
            return running > stopped
        }
        // here it is clever again, app will be foreground only when "isApplicationVisible" and not paused
        fun isApplicationInForeground(): Boolean {
            return resumed > paused
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }
        override fun onActivityDestroyed(activity: Activity) {
        }
        override fun onActivityPaused(activity: Activity) {
            ++paused
        }
        override fun onActivityResumed(activity: Activity) {
            ++resumed
        }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }
        override fun onActivityStarted(activity: Activity) {
            ++running
        }
        override fun onActivityStopped(activity: Activity) {
            ++stopped
        }
    }

}
