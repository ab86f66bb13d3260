/*
 * Robolectric tests drive the control screen through its views and check the frames it writes to
 * the Bluetooth socket and the state it takes from replies. Each test opens the screen with
 * startControl, links with connect, then taps a view and drains the socket with sent, so every
 * assertion sees only the bytes written since the previous drain. Replies are fed into the socket
 * and read on the client's own thread, so their effects are checked through waitFor. In these
 * frames 0x80 marks modes, 0x30 the fan, 0x50 the LED, 0xA0 volume, 0x93 status, 0x95 device info
 * and 0x98 schedules.
 */
package com.fenvetix.remotecontrol.view

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.fenvetix.remotecontrol.AppController
import com.fenvetix.remotecontrol.MyApplication
import com.fenvetix.remotecontrol.R
import com.fenvetix.remotecontrol.TestLink
import com.fenvetix.remotecontrol.TestLink.clickDialog
import com.fenvetix.remotecontrol.TestLink.connect
import com.fenvetix.remotecontrol.TestLink.reply
import com.fenvetix.remotecontrol.TestLink.sent
import com.fenvetix.remotecontrol.TestLink.startControl
import com.fenvetix.remotecontrol.TestLink.string
import com.fenvetix.remotecontrol.TestLink.waitFor
import com.fenvetix.remotecontrol.bluetooth.BluetoothClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ControlActivityTest {

    private fun ControlActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun ControlActivity.selected(id: Int) = findViewById<View>(id).isSelected
    private fun ControlActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun bluetoothOffAsksToSwitchItOnAndToastsTheAnswer() {
        val activity = startControl(bluetoothOn = false)
        // startControl drained only the plain queue, so the enable request, made for a result, is
        // still waiting here.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(1, request.requestCode)

        // An OK answer with no data is enough for the screen to toast that Bluetooth is on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("블루투스 활성화", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scannedAddressConnectsAndIsSaved() {
        val activity = startControl()
        connect(activity)
        assertEquals(string(R.string.bluetooth_connected), activity.text(R.id.tv_connect_status))
        assertEquals(string(R.string.menu_01_01), activity.text(R.id.tv_menu_01))
        // The scanned address is stored once the link succeeds, and a later start offers to
        // reconnect to it.
        assertEquals(TestLink.ADDRESS, MyApplication.prefs.btAddress)
    }

    @Test
    fun savedAddressReconnectsAndConnectedItemDisconnects() {
        // With a saved address the connect item asks to reconnect instead of opening the scanner.
        MyApplication.prefs.btAddress = TestLink.ADDRESS
        val activity = startControl()
        activity.tap(R.id.bt_device_connect)
        assertEquals(string(R.string.bt_reconnect), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).message)
        clickDialog()
        TestLink.waitForLink()

        // The same item, tapped while linked, asks to disconnect; confirming drops the link and
        // puts back the texts shown when not connected.
        activity.tap(R.id.bt_device_connect)
        clickDialog()
        waitFor { !AppController.Instance.isConnect }
        assertEquals(string(R.string.bluetooth_not_connected), activity.text(R.id.tv_connect_status))
        assertEquals(string(R.string.menu_01), activity.text(R.id.tv_menu_01))
    }

    @Test
    fun discoveredPurifierIsConnected() {
        val activity = startControl()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestLink.ADDRESS)
        // A discovery broadcast for the device starts the link on its own, with no scan or dialog.
        activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        TestLink.waitForLink()
        assertEquals(string(R.string.bluetooth_connected), activity.text(R.id.tv_connect_status))
    }

    @Test
    fun failedConnectShowsErrorAndNotConnected() {
        val uncaught = mutableListOf<Throwable>()
        // Collects exceptions that escape the client's background threads; the test ends by
        // expecting none.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        val activity = startControl()
        // a scanned text that is not an address is refused
        TestLink.scan(activity, "not an address")
        // The refusal is toasted without waiting, unlike the socket failures below, which are
        // reported from the client's thread.
        assertEquals(string(R.string.connect_error), ShadowToast.getTextOfLatestToast())

        // no socket can be made for the device
        val device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestLink.ADDRESS))
        // Makes the shadow device throw when a socket is created, so the app's attempt fails on
        // its worker thread.
        device.setShouldThrowSecurityExceptions(true)
        ShadowToast.reset()
        TestLink.scan(activity)
        waitFor { ShadowToast.getTextOfLatestToast() == string(R.string.connect_error) }
        device.setShouldThrowSecurityExceptions(false)

        ShadowToast.reset()
        // Closed here, so the app's first connect on this shared socket fails.
        TestLink.socket().close()
        // Bluetooth goes off while connecting, so the fallback socket fails too
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        TestLink.scan(activity)
        waitFor { ShadowToast.getTextOfLatestToast() == string(R.string.connect_error) }
        assertFalse(AppController.Instance.isConnect)
        assertEquals(string(R.string.bluetooth_not_connected), activity.text(R.id.tv_connect_status))
        // Waits for the last connect thread to end, so any exception it throws is caught before
        // the handler is removed.
        val clientThread = BluetoothClient::class.java.getDeclaredField("clientThread").apply { isAccessible = true }
        (clientThread.get(AppController.Instance.bluetoothClient) as Thread).join(5000)
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun modeButtonsSendModeFrames() {
        val activity = startControl()
        val socket = connect(activity)
        for (id in listOf(R.id.bt_mode_auto, R.id.bt_mode_ai, R.id.bt_mode_sensing, R.id.bt_mode_low_noise)) activity.tap(id)
        // Each mode tap writes three bytes: 0x80, the mode number 1 to 4 in tap order, and 1 for
        // on.
        assertEquals(listOf(0x80, 0x01, 1, 0x80, 0x02, 1, 0x80, 0x03, 1, 0x80, 0x04, 1), sent(socket))
        // The last mode tapped stays selected and the one before it is cleared.
        assertTrue(activity.selected(R.id.bt_mode_low_noise))
        assertFalse(activity.selected(R.id.bt_mode_sensing))
    }

    @Test
    fun sleepModeRules() {
        val activity = startControl()
        val socket = connect(activity)
        // Auto and AI are switched on first, and their frames drained, so that sleep's clearing of
        // both can be seen.
        activity.tap(R.id.bt_mode_auto)
        activity.tap(R.id.bt_mode_ai)
        sent(socket)

        activity.tap(R.id.bt_sleep_mode)
        assertEquals(listOf(0x80, 0x10, 1), sent(socket))
        assertFalse(activity.selected(R.id.bt_mode_auto) || activity.selected(R.id.bt_mode_ai))
        // While asleep, AI, low noise, sensing and the fan are ignored; auto is not
        for (id in listOf(R.id.bt_mode_ai, R.id.bt_mode_low_noise, R.id.bt_mode_sensing, R.id.bt_ds_fan)) activity.tap(id)
        assertEquals(emptyList<Int>(), sent(socket))
        activity.tap(R.id.bt_mode_auto)
        assertEquals(listOf(0x80, 0x01, 1), sent(socket))

        // Leaving sleep sends sleep off, then drops the link, which clears the buttons
        activity.tap(R.id.bt_sleep_mode)
        assertEquals(listOf(0x80, 0x10, 0), sent(socket))
        waitFor { !AppController.Instance.isConnect }
        assertEquals(string(R.string.bluetooth_not_connected), activity.text(R.id.tv_connect_status))
    }

    @Test
    fun fanLedMonitorAndBlowerFrames() {
        val activity = startControl()
        val socket = connect(activity)
        val fans = listOf(R.drawable.ds_fan_02, R.drawable.ds_fan_03, R.drawable.ds_fan_off, R.drawable.ds_fan_01)
        // The fan starts at level 1, so four taps step it to 2, 3, 0 and 1. Each tap writes a
        // two-byte 0x30 frame, sets the matching background and toasts the level.
        for ((level, drawable) in listOf(2, 3, 0, 1).zip(fans)) {
            activity.tap(R.id.bt_ds_fan)
            assertEquals(listOf(0x30, level), sent(socket))
            assertEquals(drawable, shadowOf(activity.findViewById<View>(R.id.bt_ds_fan).background).createdFromResId)
            assertEquals("집진팬 ${level}단계", ShadowToast.getTextOfLatestToast())
        }
        activity.tap(R.id.bt_led)
        activity.tap(R.id.bt_monitor)
        activity.tap(R.id.bt_blower_fan)
        activity.tap(R.id.bt_led)
        // The LED toggles, so its first tap sends 0x50 1 and its second 0x50 0; monitor 0x40 and
        // blower 0x31 send 1 on their first tap.
        assertEquals(listOf(0x50, 1, 0x40, 1, 0x31, 1, 0x50, 0), sent(socket))
    }

    @Test
    fun volumeStaysWithinZeroAndFifteen() {
        val activity = startControl()
        val socket = connect(activity)
        // Volume starts at 0, so stepping down writes nothing.
        activity.tap(R.id.bt_vol_down)
        assertEquals(emptyList<Int>(), sent(socket))
        repeat(16) { activity.tap(R.id.bt_vol_up) }
        val frames = sent(socket).chunked(2)
        // Sixteen taps from 0 write fifteen frames, 0xA0 1 through 0xA0 15; the tap at 15 writes
        // nothing.
        assertEquals((1..15).map { listOf(0xA0, it) }, frames)
        activity.tap(R.id.bt_vol_down)
        assertEquals(listOf(0xA0, 14), sent(socket))
        assertEquals("${string(R.string.volume)} 14", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun timeSetSendsThePhonesClock() {
        val activity = startControl()
        val socket = connect(activity)
        activity.tap(R.id.bt_time_set)
        clickDialog()
        val now = java.util.Calendar.getInstance()
        val frame = sent(socket)
        // The date part is the year's last two digits, the month counted from 1, and the day, all
        // read from the phone's calendar.
        assertEquals(listOf(0x92, now.get(java.util.Calendar.YEAR) % 100, now.get(java.util.Calendar.MONTH) + 1,
            now.get(java.util.Calendar.DAY_OF_MONTH)), frame.take(4))
        // The last two bytes are checked only through the frame's length of six.
        assertEquals(6, frame.size)
        assertEquals(string(R.string.time_set_complete), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun statusSyncRequestsAndAppliesTheReply() {
        val activity = startControl()
        val socket = connect(activity)
        activity.tap(R.id.bt_bluetooth_data_sync)
        clickDialog()
        assertEquals(listOf(0x93, 0x01), sent(socket))

        // auto, AI, sensing, low noise, sleep, fan level, LED, volume, monitor, blower
        reply(socket, 0x93, 1, 0x81, 0, 1, 0, 2, 1, 5, 1, 1)
        waitFor { activity.selected(R.id.bt_mode_auto) }
        assertFalse("0x81 is not on", activity.selected(R.id.bt_mode_ai))
        assertTrue(activity.selected(R.id.bt_mode_low_noise) && activity.selected(R.id.bt_led))
        assertTrue(activity.selected(R.id.bt_monitor) && activity.selected(R.id.bt_blower_fan))
        assertEquals(R.drawable.ds_fan_02, shadowOf(activity.findViewById<View>(R.id.bt_ds_fan).background).createdFromResId)
        activity.tap(R.id.bt_ds_fan)
        activity.tap(R.id.bt_vol_up)
        // The next steps start from the reply's values: the fan goes from 2 to 3 and the volume
        // from 5 to 6.
        assertEquals(listOf(0x30, 3, 0xA0, 6), sent(socket))
    }

    @Test
    fun shortRepliesAreIgnored() {
        val activity = startControl()
        val socket = connect(activity)
        // each frame a byte short, delivered one at a time
        for (frame in listOf(intArrayOf(0x93, 1, 1, 1, 1, 1, 1, 1, 1, 1), intArrayOf(0x95, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11),
                intArrayOf(0x98, 1, 0, 1, 2, 3, 4, 1, 1, 1, 1, 1, 1))) {
            // In the other tests a full status, device-info and schedule reply is 11, 13 and 15
            // bytes long; none of these frames reaches that length.
            reply(socket, *frame)
            // The pause lets the client read each frame on its own before the next one arrives, so
            // no two frames combine into a full one.
            Thread.sleep(150)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(activity.selected(R.id.bt_mode_auto))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // Nothing was stored and no screen opened, so a short schedule page is dropped rather than
        // saved.
        assertEquals(0, MyApplication.prefs.autoModeLoad(activity).size)
    }

    @Test
    fun deviceInfoRequestAndReplyOpenInfoScreen() {
        val activity = startControl()
        val socket = connect(activity)
        activity.tap(R.id.bt_device_info)
        assertEquals(listOf(0x95, 0x01), sent(socket))

        // After the type come two versions of three bytes each, then the six MAC bytes.
        reply(socket, 0x95, 1, 2, 3, 4, 0x81, 6, 0x22, 0x22, 0xDC, 0x3D, 0, 0x0A)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        waitFor { app.nextStartedActivity?.also { next = it } != null }
        assertEquals(DeviceInfoActivity::class.java.name, next!!.component!!.className)
        val info = org.robolectric.Robolectric.buildActivity(DeviceInfoActivity::class.java, next).setup().get()
        fun text(id: Int) = info.findViewById<TextView>(id).text.toString()
        assertEquals("1.2.3", text(R.id.tv_ver_01))
        // 0x81 reads as the signed byte -127, so the middle part of this version shows as
        // negative.
        assertEquals("4.-127.6", text(R.id.tv_ver_02))
        assertEquals("1.0.0", text(R.id.tv_ver_03))
        // The MAC is shown as upper-case hex pairs joined by colons.
        assertEquals("22:22:DC:3D:00:0A", text(R.id.tv_mac_address))
        assertEquals("FENVETIX-" + string(R.string.model_info_10), text(R.id.tv_model_info_data))
    }

    @Test
    fun schedulePagesAreStoredAndTheLastOpensTheList() {
        val activity = startControl()
        // A schedule is stored before the request, to show that asking for schedules empties the
        // local list.
        MyApplication.prefs.autoModeSave(activity)
        val socket = connect(activity)
        activity.tap(R.id.bt_auto_mode_set)
        assertEquals(listOf(0x98), sent(socket))
        assertEquals(0, MyApplication.prefs.autoModeLoad(activity).size)

        // page 0 of 3: 07:30-22:00, Mon and Wed; page 1: 00:00-23:59, Sun, Sat and holiday; page 2: no day
        reply(socket, 0x98, 3, 0, 7, 30, 22, 0, 0, 1, 0, 1, 0, 0, 0, 0)
        waitFor { MyApplication.prefs.autoModeLoad(activity).size == 1 }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // No list opens until the page whose index is the count minus one arrives.
        assertNull(app.nextStartedActivity)
        reply(socket, 0x98, 3, 1, 0, 0, 23, 59, 1, 0, 0, 0, 0, 0, 1, 1)
        waitFor { MyApplication.prefs.autoModeLoad(activity).size == 2 }
        reply(socket, 0x98, 3, 2, 8, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        var next: Intent? = null
        waitFor { app.nextStartedActivity?.also { next = it } != null }
        assertEquals(AutoModeListActivity::class.java.name, next!!.component!!.className)
        val list = MyApplication.prefs.autoModeLoad(activity)
        assertEquals(listOf("월,수", "일,토,공휴일", ""), list.map { it.week_day })
        assertEquals(listOf(7, 30, 22, 0), list[0].let { listOf(it.start_time_hour, it.start_time_minute, it.end_time_hour, it.end_time_minute) })

        // A bare 0x99 opens the list too, without any pages.
        reply(socket, 0x99)
        waitFor { app.nextStartedActivity?.also { next = it } != null }
        assertEquals(AutoModeListActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun buttonsNeedBluetoothOnAndALink() {
        val activity = startControl()
        activity.tap(R.id.bt_mode_auto)
        assertEquals(string(R.string.network_connect_device_plz), ShadowToast.getTextOfLatestToast())
        // Without a link the tap only toasts, and the button keeps its state.
        assertFalse(activity.selected(R.id.bt_mode_auto))

        val socket = connect(activity)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        activity.tap(R.id.bt_led)
        // With the link up but Bluetooth off, the tap asks to enable Bluetooth again and writes
        // nothing.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals(emptyList<Int>(), sent(socket))
    }

    @Test
    fun pickedVideoIsStreamedOverTheLink() {
        val activity = startControl()
        val socket = connect(activity)
        activity.tap(R.id.iv_fenvetix_logo)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)

        val file = java.io.File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(2500) { it.toByte() }) }
        val uri = android.net.Uri.parse("content://com.fenvetix.test/video/7")
        // The picked uri resolves through this cursor to the temporary file's path, which the app
        // then reads.
        shadowOf(activity.contentResolver).setCursor(uri, object : org.robolectric.fakes.BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndexOrThrow(column: String) = 0
            override fun getString(index: Int) = file.path
            override fun close() {}
        })
        // readBytes returns only at the end of the stream, so it runs on its own thread and its
        // result is awaited for up to five seconds.
        val received = java.util.concurrent.FutureTask { shadowOf(socket).outputStreamSink.readBytes() }
        Thread(received).start()
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        org.junit.Assert.assertArrayEquals(file.readBytes(), received.get(5, java.util.concurrent.TimeUnit.SECONDS))
    }

    @Test
    fun permissionsAreRequestedAndADenialShowsThePrompt() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN)
        val activity = startControl()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(0, request.requestCode)
        assertEquals(listOf(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN), request.requestedPermissions.toList())

        // -1 is PackageManager.PERMISSION_DENIED; a denial shows the prompt that leads to the
        // app's settings page.
        activity.onRequestPermissionsResult(0, arrayOf(android.Manifest.permission.BLUETOOTH), intArrayOf(-1))
        val prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("You have permission to set up.", shadowOf(prompt).message)
        clickDialog()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
