/*
 * Shows a device information screen. It displays the app's own package version from MyApplication,
 * managerVer, micomVer and macAddress from MyApplication.prefs, and a model label made of
 * "FENVETIX-" plus a string resource. The back button closes the screen through MyApplication.
 */
package com.fenvetix.remotecontrol.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.fenvetix.remotecontrol.MyApplication
import com.fenvetix.remotecontrol.R

class DeviceInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_info)

        findViewById<AppCompatButton>(R.id.bt_back).setOnClickListener {
            MyApplication.INSTANCE.finishActivity(this)
        }

        // All values are read once in onCreate, so changes to prefs while the screen is open are
        // not shown until it is reopened.
        val packageVer = MyApplication.INSTANCE.getPackageVersionInfo(this, "com.fenvetix.remotecontrol")
        findViewById<AppCompatTextView>(R.id.tv_ver_03).text = packageVer
        findViewById<AppCompatTextView>(R.id.tv_ver_01).text = MyApplication.prefs.managerVer
        findViewById<AppCompatTextView>(R.id.tv_ver_02).text = MyApplication.prefs.micomVer
        findViewById<AppCompatTextView>(R.id.tv_mac_address).text = MyApplication.prefs.macAddress

        findViewById<AppCompatTextView>(R.id.tv_model_info_data).text = "FENVETIX-" + getString(R.string.model_info_10)
    }
}
