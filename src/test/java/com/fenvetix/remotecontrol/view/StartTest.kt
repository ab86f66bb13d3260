/*
 * Starts the app from its manifest launcher rather than a named class and follows it to the
 * control screen. The completion listener is called directly, so no real playback is needed.
 */
package com.fenvetix.remotecontrol.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import com.fenvetix.remotecontrol.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: the manifest's launcher plays the clip, and when it
 * completes the control screen opens. Prints the screen it lands on and the text it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherPlaysClipThenOpensControlScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher's class is looked up at run time, so the test follows whatever activity the
        // manifest names.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val video = shadowOf(splash.findViewById<VideoView>(R.id.video_view))
        assertEquals("android.resource://${app.packageName}/${R.raw.logo_ani}", video.videoURIString)

        video.onCompletionListener.onCompletion(null)

        // The start is read from the application's queue, where activity starts made by any screen
        // land.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ControlActivity::class.java.name, next.component!!.className)
        val control = Robolectric.buildActivity(ControlActivity::class.java, next).setup().get()
        println("Landed on: " + control.javaClass.simpleName)
        println("Shows: " + texts(control.findViewById(R.id.drawer_layout)).joinToString(" | "))
    }

    /**
     * Collects TextView texts depth-first in child order; other leaf views add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
