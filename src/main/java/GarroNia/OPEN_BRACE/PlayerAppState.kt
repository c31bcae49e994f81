package GarroNia.OPEN_BRACE

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/**
 * The host app as the library sees it: the activity in front, and the library's lifecycle
 * callbacks that keep it so.
 */
object PlayerAppState {
    lateinit var currentActivity: Activity
    var activityCallbacks: Application.ActivityLifecycleCallbacks? = null
}

/**
 * Declared in the library's manifest, so Android creates it as the host app starts: it registers
 * the callbacks that keep PlayerAppState.currentActivity on the activity in front. It holds no data.
 */
class PlayerStateProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                PlayerAppState.currentActivity = activity
            }

            override fun onActivityStarted(activity: Activity) {
                PlayerAppState.currentActivity = activity
            }

            override fun onActivityResumed(activity: Activity) {
                PlayerAppState.currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        PlayerAppState.activityCallbacks = callbacks
        (context?.applicationContext as? Application)?.registerActivityLifecycleCallbacks(callbacks)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
