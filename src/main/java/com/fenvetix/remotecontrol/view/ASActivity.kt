/*
 * Full-screen page that shows the activity_as layout with a single back button. Closing goes
 * through MyApplication.finishActivity, the same path the other screens use.
 */
package com.fenvetix.remotecontrol.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.fenvetix.remotecontrol.MyApplication
import com.fenvetix.remotecontrol.R

class ASActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MyApplication.INSTANCE.fullScreen(window)
        setContentView(R.layout.activity_as)

        findViewById<AppCompatButton>(R.id.bt_back).setOnClickListener {
            MyApplication.INSTANCE.finishActivity(this)
        }
    }
}
