/*
 * Application subclass that publishes itself and a MySharedPreferences instance through companion
 * fields, and offers helpers for screen transitions. INSTANCE is set during construction, but
 * prefs is assigned only in onCreate, so prefs must not be read before the application has been
 * created. The launch helpers start an activity from the application context with a fade
 * animation. showMenuActivity also passes an Int "type" extra, and finishActivity closes an
 * activity with the same fade.
 */
package com.fenvetix.remotecontrol

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import android.view.Window

class MyApplication : Application() {

    companion object {
        lateinit var INSTANCE: MyApplication
        lateinit var prefs: MySharedPreferences
    }

    init {
        INSTANCE = this
    }

    override fun onCreate() {
        super.onCreate()
        prefs = MySharedPreferences(applicationContext)
    }

    fun fullScreen(window: Window) {
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    fun showActivity(curActivity: Activity, cls: Class<*>){
        var intent = Intent(curActivity, cls)
        // NEW_TASK is required because startActivity here runs on the application context, not on
        // the calling activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        curActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    fun showMenuActivity(curActivity: Activity, cls: Class<*>, type: Int){
        var intent = Intent(curActivity, cls)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("type", type)
        startActivity(intent)
        curActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    fun finishActivity(activity: Activity){
        activity.finish()
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    fun getPackageVersionInfo(context: Context, packageName: String): String
    {
        try
        {
            val pi: PackageInfo? = context.packageManager?.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            if(pi != null)
            {
                return pi.versionName
            }
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            Log.e("checkPackage", "Package $packageName Not Installed")
        }
        // Reached when the package is not found or no PackageInfo is returned, so callers get
        // "0.0.0" instead of an exception.
        return "0.0.0"
    }

}
