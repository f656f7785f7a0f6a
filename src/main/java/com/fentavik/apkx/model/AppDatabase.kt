/*
 * Room database exposing one DAO through a lazily built singleton. On every open, the callback
 * launches an IO coroutine that clears the app table, then reinserts one App row per installed app
 * whose source path is outside /system and /vendor, excluding this app. Each row holds the package
 * name, label, APK path, an export path under external storage and a formatted size.
 */
package com.fentavik.apkx.model

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Environment
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import app.db.App
import app.db.AppDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.Vector

abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao


    class WordDatabaseCallback(private val context: Context, private val scope: CoroutineScope) : RoomDatabase.Callback() {
        /**
         * Incremented once per populateDatabase run.
         */
        var populate = 0
        /**
         * Read once, when the callback is constructed.
         */
        val EXTERNAL_DIR = Environment.getExternalStorageDirectory().toString()

        // Refills the table from the installed apps each time the database is opened.
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            // While the singleton is still unset, this open triggers no refresh.
            instance?.let { database ->
                scope.launch(Dispatchers.IO) { populateDatabase(database.appDao()) }
            }
        }

        // Replaces the stored entries with the installed non-system apps
        suspend fun populateDatabase(db:AppDao){
            // Rows are cleared first, so after insertAll the table holds only this run's list.
            db.deleteAll()
            val packageManager = context.packageManager
            val packages = packageManager.getInstalledApplications(0)
            populate++
            val apps = Vector<ApplicationInfo>()
            for (i in 0..packages.size - 1){
                val ai = packages[i]
                val sourceDir = ai.sourceDir
                // This is a substring test: "/system/app/X/base.apk" is dropped and
                // "/data/app/X/base.apk" is kept.
                if(!sourceDir.contains("/system")){
                    apps.add(packages[i])
                }
            }
            var appList:ArrayList<App> = arrayListOf()
            for (i in 0..apps.size - 1){
                try{
                    val app = apps[i]
                    val sizeMB = try {
                        // The result is decimal megabytes: 25,000,000 bytes gives 25.0f, formatted
                        // below as "25.00 MB".
                        File(app.publicSourceDir).length() / 1000000.0f
                    } catch (e:Exception){
                        0.0f
                    }
                    try {
                        val sourceDir = app.sourceDir
                        // This adds the /vendor and own-package exclusions to the earlier /system
                        // filter.
                        if(!sourceDir.contains("/system") && !sourceDir.contains("/vendor") && app.packageName != context.packageName){
                            val appName = packageManager.getApplicationLabel(app).toString()
                            val packageName = app.packageName
                            var versionCode = 0L
                            // longVersionCode exists from API 28; older versions widen the int
                            // versionCode.
                            versionCode = if(Build.VERSION.SDK_INT >= 28) packageManager.getPackageInfo(packageName, 0).longVersionCode else packageManager.getPackageInfo(packageName, 0).versionCode.toLong()
                            // Export path of the APK: <external dir>/<own package>/<label>-<version>.apk
                            appList.add(App(packageName,appName,app.publicSourceDir,"${EXTERNAL_DIR}/${context.packageName}/${fileNameOf(appName)}-${versionCode}.apk",String.format("%.2f MB", sizeMB)))
                        }
                    } catch (e:Exception){
                    }
                } catch (e:Exception) {
                }
            }
            db.insertAll(appList)
        }

        /**
         * Makes a label usable as one path segment. For example, "A/B" becomes "A_B", and "." or
         * ".." become "_" or "__".
         */
        private fun fileNameOf(label: String): String {
            val name = label.replace('/', '_').replace('\\', '_').replace('\u0000', '_')
            return if (name == "." || name == "..") name.replace('.', '_') else name
        }



    }

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the recheck
         * inside synchronized ensures only one database is built.
         */
        fun getInstance(context: Context, scope: CoroutineScope): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "app_database")
                    .addCallback(WordDatabaseCallback(context.applicationContext, scope))
                    .build()
                    .also { instance = it }
            }
        }
    }
}
