/*
 * Lists saved auto-mode entries in a RecyclerView. Its add button opens AutoModeAddActivity only
 * after the same Bluetooth-on and connected checks that the add screen performs.
 */
package com.fenvetix.remotecontrol.view

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.fenvetix.remotecontrol.AppController
import com.fenvetix.remotecontrol.MyApplication
import com.fenvetix.remotecontrol.R
import unnamed.AutoModeDataAdapter

class AutoModeListActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MyApplication.INSTANCE.fullScreen(window)
        setContentView(R.layout.activity_auto_mode_list)
        findViewById<AppCompatButton>(R.id.bt_auto_back).setOnClickListener {
            MyApplication.INSTANCE.finishActivity(this)
        }

        findViewById<AppCompatButton>(R.id.bt_auto_add).setOnClickListener {

            // When Bluetooth is off this only requests it and returns; the user taps add again
            // once it is on.
            if (!AppController.Instance.isBluetoothOn()) {
                AppController.Instance.bluetoothOn()
                return@setOnClickListener
            }

            if (!AppController.Instance.isConnect()) {
                Toast.makeText(this, R.string.network_connect_device_plz, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            MyApplication.INSTANCE.showActivity(this, AutoModeAddActivity::class.java)
        }
    }

    /**
     * The list is reloaded from prefs and given a new adapter on every resume, so an entry saved
     * in AutoModeAddActivity shows up when that screen closes and this one comes back.
     */
    override fun onResume() {
        super.onResume()

        val listAutoModeInformation = MyApplication.prefs.autoModeLoad(this)
        val listView                = findViewById<RecyclerView>(R.id.listview_auto_mode)
        val listViewAdapter         = AutoModeDataAdapter(listAutoModeInformation)
        listView.adapter            = listViewAdapter
    }

}
