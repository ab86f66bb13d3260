/*
 * Robolectric tests cover the screens and receivers around the control screen: NFC tags handed to
 * the running screen, storage broadcasts, the ASActivity screen and the back-press exit. Each test
 * drives an Android entry point directly (newIntent, a broadcast, a click or onBackPressed) and
 * checks the toast or started activity that follows.
 */
package com.fenvetix.remotecontrol.view

import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import com.fenvetix.remotecontrol.R
import com.fenvetix.remotecontrol.update.ExternalMemoryReceiver
import com.fenvetix.remotecontrol.TestLink.startControl
import com.fenvetix.remotecontrol.TestLink.string
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Wraps one record in the intent that NFC dispatch delivers for an NDEF tag.
     */
    private fun tag(record: NdefRecord) = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(record)))

    @Test
    fun nfcUriTagOpensItsUri() {
        val controller = Robolectric.buildActivity(ControlActivity::class.java).setup()
        // Drains the starts made while the screen opened, so only the tag's effect is checked.
        while (shadowOf(controller.get()).nextStartedActivity != null) { }
        controller.newIntent(tag(NdefRecord.createTextRecord("ko", "공기청정기")))
        // A text record starts nothing, while the URI record below opens a view and closes the
        // screen.
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        controller.newIntent(tag(NdefRecord.createUri("https://example.com/as")))
        val opened = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.com/as"), opened.data)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun storageVolumesAreToasted() {
        val app = RuntimeEnvironment.getApplication()
        fun broadcast(action: String, data: String) {
            // Robolectric drops the manifest filter's data scheme, so the broadcast names the receiver
            app.sendBroadcast(Intent(action, Uri.parse(data)).setClass(app, ExternalMemoryReceiver::class.java))
            // Idling runs the receiver, which the broadcast only queues.
            shadowOf(Looper.getMainLooper()).idle()
        }
        broadcast(Intent.ACTION_MEDIA_MOUNTED, "file:///mnt/usb")
        // The /mnt path gets no toast, and the /storage path does.
        assertNull(ShadowToast.getTextOfLatestToast())
        broadcast(Intent.ACTION_MEDIA_MOUNTED, "file:///storage/usb0")
        assertEquals("ACTION_MEDIA_MOUNTED", ShadowToast.getTextOfLatestToast())
        broadcast(Intent.ACTION_MEDIA_UNMOUNTED, "file:///storage/usb0")
        assertEquals("ACTION_MEDIA_UNMOUNTED", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun asScreenOpensAndCloses() {
        val activity = startControl()
        activity.findViewById<View>(R.id.bt_as).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(ASActivity::class.java.name, open.component!!.className)
        val screen = Robolectric.buildActivity(ASActivity::class.java, open).setup().get()
        screen.findViewById<View>(R.id.bt_back).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backTwiceWithinOneAndAHalfSecondsLeaves() {
        val activity = startControl()
        activity.onBackPressed()
        assertEquals(string(R.string.app_finish), ShadowToast.getTextOfLatestToast())
        // After 1.5 seconds the first press has expired, so the next press starts the count again.
        // Only the third press, right after it, closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
