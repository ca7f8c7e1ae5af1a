/*
 * Keeps a static reference to the running application and, at process start, launches a background
 * migration of stored login data.
 */
package com.welrotro.release.common.network

import android.app.Application
import com.welrotro.release.common.token.DataMigration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, so getInstance works once onCreate has begun. Earlier calls throw because
        // instance is lateinit.
        instance = this

        // 旧版 SharedPreferences 登录数据一次性迁移到 UserPreferences
        CoroutineScope(Dispatchers.IO).launch {
            val migration = DataMigration(this@MyApplication)
            // Old data is removed only after a successful migration, so a failure leaves it for
            // the next start.
            if (migration.needsMigration() && migration.migrateData().isSuccess) {
                migration.cleanupOldData()
            }
        }
    }

    companion object {
        private lateinit var instance: MyApplication

        fun getInstance(): MyApplication = instance
    }
}
