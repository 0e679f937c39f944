/*
 * Supplies the process-wide React host and starts React Native and NodexWidgets when the
 * application is created. Widget instances are refreshed on every configuration change.
 */
package com.cyvofen

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

    /**
     * Built once on first access, from the autolinked package list with NodexPackage appended.
     */
    override val reactHost: ReactHost by lazy {
        val packages = PackageList(this).packages
        packages.add(NodexPackage())

        DefaultReactHost.getDefaultReactHost(
            context = applicationContext,
            packageList = packages,
        )
    }

    override fun onCreate() {
        super.onCreate()
        loadReactNative(this)
        NodexWidgets.initialize(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        NodexWidgets.refreshInstances()
    }
}
