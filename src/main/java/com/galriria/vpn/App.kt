package com.galriria.vpn

import android.app.Application
import android.content.pm.PackageManager
import android.net.ConnectivityManager

/** The application: the app-wide handles that the data and core layers reach through. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: App
            private set

        val connectivity: ConnectivityManager
            get() = instance.getSystemService(ConnectivityManager::class.java)!!

        val packageManager: PackageManager
            get() = instance.packageManager
    }
}
