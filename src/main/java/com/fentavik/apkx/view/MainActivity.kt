/*
 * Shows installed apps in a RecyclerView fed by the apps LiveData of AppViewModel, and gives each
 * row a popup menu to extract, inspect or share that app's APK. Text typed into the toolbar
 * SearchView, or a search intent, replaces the LiveData value with the view model's search result,
 * and the observer pushes that list into the adapter. Extract and share both need the storage
 * write permission; when it is missing they send request code 100, whose result only shows a
 * toast, so the user must pick the action again. onCreate also counts launches in shared
 * preferences to start the in-app review flow.
 */
package com.fentavik.apkx.view

import android.annotation.SuppressLint
import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.play.core.review.ReviewManagerFactory
import com.fentavik.apkx.R

import app.db.App
import app.review.RateUtils
import app.review.ReviewFlowStarter
import app.ui.AppListAdapter
import app.ui.AppListAdapter.AppViewHolder
import app.ui.AppListAdapter.OnItemClickListener
import app.ui.BackupResultCallback
import app.viewmodel.AppViewModel

import java.io.File

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; onCreateOptionsMenu and onNewIntent read it, so they depend on
     * onCreate having run first.
     */
    lateinit var appViewModel: AppViewModel
    lateinit var adapter: AppListAdapter

    /**
     * Non-null only during the 1200 ms window after a first Back press; onBackPressed uses it to
     * tell a first press from a second.
     */
    var exitTimer: CountDownTimer? = null

    /**
     * The returned LiveData is observed with this activity as lifecycle owner, so
     * BackupResultCallback stops receiving results once the activity is destroyed.
     */
    private fun startExtraction(activity: MainActivity, app: App) {
        Toast.makeText(activity, "Apk Extraction Started", Toast.LENGTH_SHORT).show()
        val apkResult = activity.appViewModel.extractApk(app)
        apkResult.observe(activity,BackupResultCallback(activity))
    }

    /**
     * super is never called, so a single Back press never closes the activity; only a press made
     * while exitTimer is set does.
     */
    override fun onBackPressed() {
        if (exitTimer != null) {
            Toast.makeText(this, "Have a Nice Day!!!", Toast.LENGTH_SHORT).show()
            exitTimer = null
            exitApp()
        } else {
            Toast.makeText(this, "Please press \"Back\" again to Exit.", Toast.LENGTH_SHORT).show()
            // The tick interval equals the total length, so onTick has nothing to do. onFinish
            // clears the field, so a second press at 1500 ms opens a new window instead of
            // exiting.
            exitTimer = object : CountDownTimer(1200, 1200) {
                override fun onTick(s: Long) {

                }

                override fun onFinish() {
                    exitTimer = null
                }
            }
            exitTimer?.start()
        }

    }

    // Closes the activity; the second Back press within 1200 ms calls it.
    fun exitApp() {
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        // Each row click builds a fresh popup for that row's app, anchored on the row's size view.
        adapter = AppListAdapter(this, object : OnItemClickListener {
            @SuppressLint("RestrictedApi")
            override fun onItemClick(app: App, holder: AppViewHolder) {
                val popup = PopupMenu(this@MainActivity, holder.sizeView)
                val inflater = popup.menuInflater
                inflater.inflate(R.menu.menu_ctx, popup.menu)
                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        // The permission is checked at click time. When it is denied, the request
                        // is sent instead of extracting, and extraction does not start on its own
                        // after the permission is granted.
                        R.id.extract -> if (ContextCompat.checkSelfPermission(
                                this@MainActivity, "android.permission.WRITE_EXTERNAL_STORAGE"
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // The request goes through the activity that hosts the row's views.
                            val activity = holder.nameView.context as Activity
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
                                100
                            )
                        } else {
                            startExtraction(this@MainActivity, app)
                        }
                        R.id.info -> {
                            val intent = Intent()
                            // Opens the system details screen for app.pkg, using a "package:" URI
                            // built by Uri.fromParts.
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri =
                                Uri.fromParts("package", app.pkg, null)
                            intent.data = uri
                            startActivity(intent)
                        }
                        R.id.share -> if (ContextCompat.checkSelfPermission(
                                this@MainActivity, "android.permission.WRITE_EXTERNAL_STORAGE"
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            val activity = holder.nameView.context as Activity
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
                                100
                            )
                        } else {
                            // app.backup is the path of the extracted APK. A missing or
                            // zero-length file counts as not yet extracted and leads to the toast
                            // below.
                            val file = File(app.backup)
                            if (file.exists() && file.length() != 0L) {
                                // The authority must match a FileProvider declared by this app
                                // under packageName + ".fileproviders", or getUriForFile fails.
                                val uri = FileProvider.getUriForFile(
                                    this@MainActivity,
                                    packageName + ".fileproviders",
                                    file
                                )
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "application/vnd.android.package-archive"
                                intent.putExtra(Intent.EXTRA_STREAM, uri)
                                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                // Read access is granted on the URI to every package that can
                                // handle this send intent, so whichever target is chosen can open
                                // the file.
                                val resInfoList =
                                    packageManager.queryIntentActivities(
                                        intent,
                                        PackageManager.MATCH_DEFAULT_ONLY
                                    )
                                for (resolveInfo in resInfoList) {
                                    // This local shadows the activity's own packageName inside the
                                    // loop.
                                    val packageName = resolveInfo.activityInfo.packageName
                                    grantUriPermission(
                                        packageName,
                                        uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    )
                                }
                                val shareIntent = Intent.createChooser(intent, "Share File")
                                // Assigning flags replaces any flags the chooser intent already
                                // had.
                                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(shareIntent)
                            } else {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Please \"Extract APK\" first",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        else -> return@setOnMenuItemClickListener false
                    }
                    // Returning true marks the click as handled; unknown item ids fall through to
                    // false above.
                    true
                }
                // Shown through MenuPopupHelper so the menu items display their icons.
                val menuHelper = MenuPopupHelper(this@MainActivity, popup.menu as MenuBuilder, holder.sizeView)
                // Forcing icons relies on a restricted AppCompat API, which is why onItemClick
                // carries SuppressLint.
                menuHelper.setForceShowIcon(true)
                menuHelper.show()
            }
        })
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.isNestedScrollingEnabled = false
        // The listener overrides only onTouchEvent, with an empty body, so it does not change how
        // rows respond to touches.
        recyclerView.addOnItemTouchListener(NoOpTouchListener())
        // Get a new or existing ViewModel from the ViewModelProvider.
        appViewModel = ViewModelProvider(this).get(
            AppViewModel::class.java
        )
        // Add an observer on the app list LiveData.
        // The onChanged() method fires when the observed data changes and the activity is
        // in the foreground.
        appViewModel.apps.observe(this, Observer { apps -> // Update the cached copy of the apps in the adapter.
            if (apps != null) {
                // The whole list is replaced and every row is rebound, with no item-level diffing.
                adapter.apps = apps
                adapter.notifyDataSetChanged()
            }
        })
        Toast.makeText(this, "Welcome", Toast.LENGTH_SHORT).show()
        //Rate Dialog
        val sharedPreferences = this.getSharedPreferences("Review_pref_data", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // The stored count cycles as previous % 3 + 1. Launches read 0, 1, 2, 3, 1, 2, 3, and so
        // on, so rem is 0 on the first launch and on every third launch after it.
        val rate_val = sharedPreferences.getInt("core_count", 0)
        val rem = rate_val % 3
        editor.putInt("core_count", rem + 1)
        editor.apply()
        // This excludes the first launch (read 0). The review flow therefore starts on launches 4,
        // 7, 10 and so on, when 3 is read back.
        if (rate_val != 0) {
            if (rem == 0) {
                val manager = ReviewManagerFactory.create(this)
                val request = manager.requestReviewFlow()
                // ReviewFlowStarter receives the completed request task together with the manager
                // and this activity.
                request.addOnCompleteListener(ReviewFlowStarter(manager, this))
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // setOptionalIconsVisible is a restricted MenuBuilder API, so onCreateOptionsMenu carries
        // SuppressLint; it makes overflow items show their icons.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        val myActionMenuItem = menu.findItem(R.id.search)
        val searchView = myActionMenuItem.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submit is consumed without further work, because filtering already happens on
                // each text change.
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every keystroke, including clearing the field to an empty string, overwrites the
                // LiveData value; the observer in onCreate then refreshes the adapter.
                appViewModel.apps.value = appViewModel.search(newText)
                return true
            }
        })
        return true
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without a query is treated as an empty search string.
        val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
        appViewModel.apps.value = appViewModel.search(query)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_more -> {
                val moreUri = "https://play.google.com/store/apps/developer?id=SampleStudio"
                val moreIntent = Intent(Intent.ACTION_VIEW, Uri.parse(moreUri))
                val install =
                    packageManager.queryIntentActivities(moreIntent, 0)
                // The activity is started only if some app resolves the link; otherwise the toast
                // stands in for an error.
                if (install.size > 0) {
                    startActivity(moreIntent)
                } else {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
                true
            }
            R.id.action_rate -> {
                val rtIntent = Intent(Intent.ACTION_VIEW, RateUtils.getStoreUri(this))
                // Whether the store intent could be handled is recorded through
                // RateUtils.setRated: true when it launched, false otherwise.
                if (RateUtils.canHandle(this, rtIntent)) {
                    startActivity(rtIntent)
                    RateUtils.setRated(this, true)
                } else {
                    RateUtils.setRated(this, false)
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
                true
            }
            R.id.action_share -> {
                val appName = this.resources.getString(R.string.app_name)
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName)
                val playStoreUri = "market://details?id=$packageName"
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "$appName: FREE Backup & Share for your apps. Get it Now!\n$playStoreUri"
                )
                sendIntent.type = "text/plain"
                val share = Intent.createChooser(sendIntent, appName)
                val shareTargets = packageManager.queryIntentActivities(share, 0)
                // The chooser is queried before starting it; when nothing matches, the click is
                // consumed silently.
                if (shareTargets.size > 0) {
                    startActivity(share)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // 100 is the request code sent by both the extract and share items. Only the first
            // result is checked, and an empty result array, as from an interrupted request, counts
            // as denied.
            100 ->
                Toast.makeText(
                    this, if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        "Please provide Storage Permission to Extract/Share apk"
                    else
                        "Now you can Extract/Share Apk", Toast.LENGTH_LONG
                ).show()
        }
    }
}
