package com.welrotro.release.common.network

import android.app.Application

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: MyApplication

        fun getInstance(): MyApplication = instance
    }
}
