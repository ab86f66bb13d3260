/*
 * Test helpers open the control screen and drive a link the way a user would. The usual order is
 * startControl, then scan or connect, then sent and reply on the returned socket. The socket comes
 * from Robolectric's shadow for one fixed address and is the same one the app connects on, so the
 * app's writes show up in sent. Waits run the main looper over and over, because the client
 * reports its results from its own threads.
 */
package com.fenvetix.remotecontrol

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.Looper
import com.fenvetix.remotecontrol.bluetooth.BTConstant
import com.fenvetix.remotecontrol.bluetooth.BluetoothClient
import com.fenvetix.remotecontrol.view.ControlActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Test helpers: the control screen as the app opens it, and the purifier's end of the
 * Bluetooth link (Robolectric's socket: its feeder plays replies, its sink takes the frames).
 */
object TestLink {
    const val ADDRESS = "22:22:DC:3D:00:00"

    fun startControl(bluetoothOn: Boolean = true): ControlActivity {
        // Cleared first, since the singleton may still hold what an earlier test left.
        AppController.Instance.isConnect = false
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
        return Robolectric.buildActivity(ControlActivity::class.java).setup().get().also {
            // Drains only the plain queue of started activities. Requests made for a result sit in
            // a separate queue, which is how a test with Bluetooth off can still read the enable
            // request.
            while (shadowOf(it).nextStartedActivity != null) { }
        }
    }

    /** Runs the main looper until the condition holds, while the client's threads work. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // Idling before each check lets work that the client's threads posted to the main
            // thread run first.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        // Checked once more, so a condition met right at the deadline still passes.
        assertTrue("timed out", condition())
    }

    fun clickDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Asks to connect as a user does: the menu's connect item, its dialog, then the QR scan's answer. */
    fun scan(activity: ControlActivity, address: String = ADDRESS) {
        activity.findViewById<android.view.View>(R.id.bt_device_connect).performClick()
        clickDialog()
        // Takes the scan request from the for-result queue, then drops its entry from the plain
        // queue so that later checks see only new starts.
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            android.content.Intent().putExtra("SCAN_RESULT", address))
    }

    fun connect(activity: ControlActivity): BluetoothSocket {
        scan(activity)
        waitForLink()
        return socket()
    }

    fun waitForLink() {
        val stream = BluetoothClient::class.java.getDeclaredField("outputStream").apply { isAccessible = true }
        // Waits for the private output stream as well as the flag, since the app's writes go
        // through that stream.
        waitFor { AppController.Instance.isConnect && stream.get(AppController.Instance.bluetoothClient) != null }
    }

    fun socket(): BluetoothSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
        .createRfcommSocketToServiceRecord(BTConstant.BLUETOOTH_UUID_SPP)

    /** The bytes the app has written since the last call. */
    fun sent(socket: BluetoothSocket): List<Int> {
        val sink = shadowOf(socket).outputStreamSink
        // Reads only what is already in the sink. Masking turns signed bytes into 0 to 255, so a
        // written 0x80 compares equal to the literal 0x80 rather than -128.
        return ByteArray(sink.available()).also { sink.read(it) }.map { it.toInt() and 0xFF }
    }

    fun reply(socket: BluetoothSocket, vararg bytes: Int) {
        shadowOf(socket).inputStreamFeeder.write(ByteArray(bytes.size) { bytes[it].toByte() })
    }

    fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)
}
