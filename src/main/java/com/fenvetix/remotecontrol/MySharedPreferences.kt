/*
 * Wraps a SharedPreferences file named "prefs" with string properties for the password, version
 * strings and addresses. Each property is read with a default and written asynchronously through
 * apply. It also keeps a list of AutoModeData as Gson JSON under "auto_mode_list" in the default
 * shared preferences, a different store from "prefs". Callers set the start/end and week_day
 * fields, then call autoModeSave, which copies them into autoModeData and appends it to the list
 * loaded from storage.
 */
package com.fenvetix.remotecontrol

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MySharedPreferences(context: Context){
    val PREFS_FILENAME = "prefs"

    val PREF_KEY_PASSWORD = "PREF_KEY_PASSWORD"
    val MANAGER_VERSION = "MANAGER_VERSION"
    val MEDIA_VERSION = "MEDIA_VERSION"
    val MICOM_VERSION = "MICOM_VERSION"
    val MAC_ADDRESS = "MAC_ADDRESS"
    val IP_ADDRESS = "IP_ADDRESS"
    val BLUETOOTH_ADDRESS = "BLUETOOTH_ADDRESS"

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, 0)

    var autoModeDataList = ArrayList<AutoModeData>()
    var autoModeData = AutoModeData()

    /**
     * Staging values that autoModeSave copies into autoModeData; they keep their values after a
     * save.
     */
    var start_time_hour: Int = 0
    var start_time_minute: Int = 0
    var end_time_hour: Int = 23
    var end_time_minute: Int = 59
    var week_day = "월,화,수,목,금"

    /**
     * Falls back to DEFAULT_PASSWORD when nothing has been stored yet.
     */
    var password: String?
        get() = prefs.getString(PREF_KEY_PASSWORD, DEFAULT_PASSWORD)
        set(value) = prefs.edit().putString(PREF_KEY_PASSWORD, value).apply()

    var managerVer: String?
        get() = prefs.getString(MANAGER_VERSION, "0.0.0")
        set(value) = prefs.edit().putString(MANAGER_VERSION, value).apply()

    var mediaVer: String?
        get() = prefs.getString(MEDIA_VERSION, "0.0.0")
        set(value) = prefs.edit().putString(MEDIA_VERSION, value).apply()

    var micomVer: String?
        get() = prefs.getString(MICOM_VERSION, "0.0.0")
        set(value) = prefs.edit().putString(MICOM_VERSION, value).apply()

    var macAddress: String?
        get() = prefs.getString(MAC_ADDRESS, "")
        set(value) = prefs.edit().putString(MAC_ADDRESS, value).apply()

    var ipAddress: String?
        get() = prefs.getString(IP_ADDRESS, "")
        set(value) = prefs.edit().putString(IP_ADDRESS, value).apply()

    var btAddress: String?
        get() = prefs.getString(BLUETOOTH_ADDRESS, "")
        set(value) = prefs.edit().putString(BLUETOOTH_ADDRESS, value).apply()

    fun autoModeSave(context: Context){
        autoModeData.start_time_hour = start_time_hour
        autoModeData.start_time_minute = start_time_minute
        autoModeData.end_time_hour = end_time_hour
        autoModeData.end_time_minute = end_time_minute
        autoModeData.week_day = week_day

        autoModeDataList.clear()
        // The in-memory list is replaced by a fresh load, so unsaved in-memory entries are
        // dropped; a stored list of 2 becomes 3 after the add below.
        autoModeDataList = autoModeLoad(context)
        autoModeDataList.add(autoModeData)


        // Writes to the default shared preferences, not the "prefs" file above; apply stores it
        // asynchronously.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        val gson = Gson()
        val json = gson.toJson(autoModeDataList)
        editor.putString("auto_mode_list", json)
        editor.apply()
    }

    fun autoModeLoad(context: Context): ArrayList<AutoModeData> {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val gson = Gson()
        var json = sharedPrefs.getString("auto_mode_list", null)
        // With no saved list, an empty list is returned rather than null.
        if(json == null){
            return ArrayList<AutoModeData>()
        }
        var type = object: TypeToken<ArrayList<AutoModeData?>?>() {}.type
        // Gson builds a new ArrayList from the JSON, and the type token keeps the element type as
        // AutoModeData.
        return gson.fromJson(json, type)
    }

    fun autoModeDelete(context: Context, idx: Int){
        autoModeDataList = autoModeLoad(context)
        // idx must be in 0 until the stored size, or removeAt throws IndexOutOfBoundsException.
        autoModeDataList.removeAt(idx)

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        val gson = Gson()
        val json = gson.toJson(autoModeDataList)
        editor.putString("auto_mode_list", json)
        editor.apply()
    }

    // Writes the current in-memory list as is; idx is not used
    fun autoModeDelete2(context: Context, idx: Int){
        // The list is not reloaded first, so whatever a caller has already changed in
        // autoModeDataList is what gets stored.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        val gson = Gson()
        val json = gson.toJson(autoModeDataList)
        editor.putString("auto_mode_list", json)
        editor.apply()
    }
}
