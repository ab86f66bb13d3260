/*
 * Shows a full-screen splash that plays a bundled video once, then opens ControlActivity and
 * finishes itself so the splash is not left on the back stack.
 */
package com.fenvetix.remotecontrol.view

import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.fenvetix.remotecontrol.MyApplication
import com.fenvetix.remotecontrol.R

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApplication.INSTANCE.fullScreen(window)

        setContentView(R.layout.activity_splash)

        val url = "android.resource://$packageName/${R.raw.logo_ani}"
        findViewById<VideoView>(R.id.video_view).setVideoURI(Uri.parse(url))
        // The completion listener is the only path onward, so the next screen opens only after the
        // video has played to its end.
        findViewById<VideoView>(R.id.video_view).setOnCompletionListener {
            MyApplication.INSTANCE.showActivity(this,ControlActivity::class.java)
            finish()
        }
        findViewById<VideoView>(R.id.video_view).start()
    }
}
