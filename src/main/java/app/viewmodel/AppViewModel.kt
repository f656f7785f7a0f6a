/*
 * Backs the app list screen: it exposes the stored apps as LiveData, filters them for search, and
 * copies an APK to its export path. Rows flow from the DAO's sorted query through a
 * MediatorLiveData, which also keeps the latest list in loaded for search to read. The database is
 * opened with this view model's own coroutine scope, and the same scope runs the APK copies on the
 * IO dispatcher.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.db.App
import app.db.AppRepository
import com.fentavik.apkx.model.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // Lives as long as the process: the database's callback keeps it to refill the table.
    private val scope = CoroutineScope(SupervisorJob())

    private val repository = AppRepository(AppDatabase.getInstance(application, scope).appDao())

    // The stored apps as last loaded; search filters this list.
    private var loaded: List<App> = emptyList()

    // The list shown: the stored apps, or a search result written by the activity.
    val apps: MutableLiveData<List<App>> = MediatorLiveData<List<App>>().apply {
        // Every change to the App table replaces both loaded and the shown list, overwriting any
        // search result then on screen.
        addSource(repository.appDao.getAlphabetizedApps()) { stored ->
            loaded = stored
            value = stored
        }
    }

    // The loaded apps whose label or package contains text, ignoring case.
    fun search(text: String): List<App> =
        loaded.filter { it.name.contains(text, true) || it.pkg.contains(text, true) }

    // Copies the app's APK to its export path off the main thread. The result is that path, or
    // null when the copy failed.
    fun extractApk(app: App): LiveData<String?> {
        val result = MutableLiveData<String?>()
        scope.launch(Dispatchers.IO) {
            // Uses postValue because this runs off the main thread; the observer then gets the
            // path or null.
            result.postValue(
                try {
                    // A missing source APK throws NoSuchFileException, which is an IOException, so
                    // the result is null. An existing export file is replaced.
                    File(app.loc).copyTo(File(app.backup), overwrite = true)
                    app.backup
                } catch (e: IOException) {
                    null
                }
            )
        }
        return result
    }
}
