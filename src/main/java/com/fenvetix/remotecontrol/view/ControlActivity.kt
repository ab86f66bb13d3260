/*
 * Drives a Bluetooth-connected device from one screen. Each control button toggles its selected
 * state, builds a short byte frame that starts with a command code, and sends it through one
 * shared BluetoothClient. One SocketListener object receives the callbacks of both that client and
 * AppController's wifiClient, and replies are dispatched on their first byte. Status frames resync
 * the buttons and counters, info frames are stored in MyApplication.prefs before
 * DeviceInfoActivity opens, and auto-mode pages are saved one by one before AutoModeListActivity
 * opens. AppController.Instance.isConnect is the shared flag: the listener callbacks set and clear
 * it, and onClick checks it before any frame is sent.
 */
package com.fenvetix.remotecontrol.view

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.preference.PreferenceManager
import android.provider.MediaStore.Images
import android.provider.MediaStore.Images.Media
import android.text.Editable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.fenvetix.remotecontrol.AppController
import com.fenvetix.remotecontrol.AutoModeData
import com.fenvetix.remotecontrol.MyApplication
import com.fenvetix.remotecontrol.R
import com.fenvetix.remotecontrol.bluetooth.BTConstant
import com.fenvetix.remotecontrol.bluetooth.BluetoothClient
import com.fenvetix.remotecontrol.bluetooth.SocketListener

import java.util.Calendar

/**
 * The activity itself is the click listener for the thirteen control buttons registered in
 * onCreate, so every one of them passes through the same Bluetooth and connection guards at the
 * top of onClick.
 */
class ControlActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Request code for the video picker opened by the logo tap; onActivityResult matches it,
     * together with RESULT_OK, to read the chosen file's path.
     */
    private val REQ_PICK_VIDEO = 100

    lateinit var cManager: ConnectivityManager
    var isScreenManager = false
    var isConnect = false
    /**
     * The single client instance for this screen. It is handed to AppController.init, used for
     * every sendData call, and disconnected in onDestroy.
     */
    private var btClient = BluetoothClient()
    /**
     * Picker type codes 0, 1 and 2 tell showTimePicker which stored hour/minute pair to open with
     * and which pair to overwrite when the user confirms.
     */
    private var PICKER_TYPE_AUTO_MODE_START_TIME: Int = 0
    private val PICKER_TYPE_AUTO_MODE_END_TIME: Int = 1
    private val PICKER_TYPE_TIME_SETTING: Int = 2

    /**
     * The default auto-mode window is 00:00 to 23:59, so the first start-time picker opens at 0:00
     * and the first end-time picker opens at 23:59.
     */
    private var startTimeHour = 0
    private var startTimeMinute = 0
    private var endTimeHour = 23
    private var endTimeMinute = 59
    /**
     * selectedFullYear keeps four digits, while selectedYear keeps only the last two (2024 is
     * stored as 24) because only that form goes into the time frame. selectedMonth is 1-based.
     */
    private var selectedFullYear: Int = 0
    private var selectedYear = 0
    private var selectedMonth = 0
    private var selectedDay = 0
    private var selectedHour = 0
    private var selectedMinute = 0

    private var weekDay = StringBuilder()
    /**
     * fanLevelCount starts at 1 and cycles through 0..3 on each dust-fan press. volumeLevelCount
     * is bounded to 0..15 by the volume buttons, but incoming status frames overwrite both values
     * directly.
     */
    private var fanLevelCount = 1
    private var volumeLevelCount = 0

    /**
     * These flags remember the mode choices the user made. While sleep mode is selected, the mode
     * buttons are cleared visually but these flags are kept, so turning sleep off can restore the
     * buttons from them.
     */
    private var mIsAutoModeOn = false
    private var mIsAiModeOn = false
    private var mIsLowNoiseModeOn = false
    private var mIsSensingOn = false
    private var mIsDSFanOn = false
    private var mIsMiddleFanOn = false
    private var mIsMonitorOn = false
    private var mIsLedOn = false
    /**
     * mFanLevelBlower becomes the second byte of the frame built by blowerFanDataSend.
     */
    private var mFanLevelBlower = 0
    private var mFanLevelAirCurtain = 0

    private var mDrawerLayout: DrawerLayout? = null
    private var mNavigationView: NavigationView? = null
    private lateinit var pendingIntent: PendingIntent
    private var nfcAdapter: NfcAdapter? = null
    private var tempIPAddress: String = ""

    /**
     * Setup order matters here: views are looked up first, AppController receives btClient, and
     * setListener then wires the wifi client and the drawer menu. The same listener object is then
     * attached to btClient.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApplication.INSTANCE.fullScreen(window)
        setContentView(R.layout.activity_control)
        cManager = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        mDrawerLayout = findViewById(R.id.drawer_layout)
        // The navigation view must be found before setListener runs, because setListener
        // dereferences mNavigationView with !!.
        mNavigationView = findViewById(R.id.nav_view)
        // Checks the Bluetooth permissions; any prompt it raises comes back to
        // onRequestPermissionsResult under request code 0.
        checkPermission()
        // AppController receives the very client this activity sends through, so its connection
        // state and this screen's sends refer to the same socket.
        AppController.Instance.init(this, btClient)
        setListener()
        // The same mOnSocketListener was also given to the wifi client in setListener, so every
        // callback below may be driven by either client.
        btClient.setOnSocketListener(mOnSocketListener)
        // The receiver handles device-discovery broadcasts; this registration is paired with the
        // unregisterReceiver call in onDestroy.
        registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        findViewById<AppCompatButton>(R.id.bt_sleep_mode).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_mode_auto).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_mode_ai).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_mode_sensing).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_mode_low_noise).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_auto_mode_set).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_time_set).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_ds_fan).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_vol_down).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_vol_up).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_monitor).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_led).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_blower_fan).setOnClickListener(this)

        findViewById<AppCompatButton>(R.id.bt_menu).setOnClickListener {
            // The drawer opens from the end edge. Tapping the main view or the drawer's close
            // button closes it again.
            mDrawerLayout!!.openDrawer(Gravity.END)
        }
        findViewById<ConstraintLayout>(R.id.view_main).setOnClickListener {
            mDrawerLayout!!.closeDrawers()
        }
        findViewById<AppCompatButton>(R.id.bt_menu_close).setOnClickListener {
            mDrawerLayout!!.closeDrawers()
        }
        findViewById<ConstraintLayout>(R.id.bt_device_info).setOnClickListener {
            // Device info: if Bluetooth is off, it is switched on and nothing else happens on this
            // tap. If connected, the frame 0x95 0x01 is sent; otherwise a toast asks the user to
            // connect. A reply whose first byte is 0x95 is parsed in the listener and opens
            // DeviceInfoActivity.
            if (!AppController.Instance.isBluetoothOn) {
                AppController.Instance.bluetoothOn()
                return@setOnClickListener
            }
            if (AppController.Instance.isConnect) {
            val byteArray = ByteArray(2)
            byteArray[0] = 0x95.toByte()
            byteArray[1] = 0x01.toByte()
            btClient.sendData(byteArray)

            } else {
                Toast.makeText(this, R.string.network_connect_device_plz, Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<ConstraintLayout>(R.id.bt_as).setOnClickListener {
            MyApplication.INSTANCE.showActivity(this@ControlActivity, ASActivity::class.java)
        }
        findViewById<ConstraintLayout>(R.id.bt_device_connect).setOnClickListener {
            // This requires prefs.btAddress to be non-null, because !! throws otherwise. An empty
            // string leads to the plain connect dialog with a QR scan; any saved address leads to
            // the reconnect dialog, which can reuse it.
            val btAddress = MyApplication.prefs.btAddress!!

            val btAddressLen = btAddress.length
            if (btAddressLen > 0) {
                btReConnectDialogShow()
            } else {
                btConnectDialogShow()
            }
        }
        findViewById<AppCompatButton>(R.id.bt_bluetooth_data_sync)
            .setOnClickListener {
                // Sync uses the same two guards as device info. Only a connected tap reaches the
                // confirm dialog that sends 0x93 0x01, and the reply with status 0x93 then resets
                // the buttons.
                if (!AppController.Instance.isBluetoothOn) {
                    AppController.Instance.bluetoothOn()
                    return@setOnClickListener
                }
                if (AppController.Instance.isConnect) {
                    btDataSyncRequestDialogShow()
                } else {
                    Toast.makeText(this, R.string.network_connect_device_plz, Toast.LENGTH_SHORT)
                        .show()
                }
            }

        findViewById<AppCompatImageView>(R.id.iv_fenvetix_logo).setOnClickListener {
            // Asks the picker for video content; the result arrives in onActivityResult under
            // REQ_PICK_VIDEO, where the file path is passed to sendDataVideo.
            val intent = Intent(Intent.ACTION_PICK, Images.Media.EXTERNAL_CONTENT_URI)
            intent.type = "video/*"
            startActivityForResult(intent, REQ_PICK_VIDEO);
        }
    }

    override fun onResume() {
        super.onResume()
        // Full screen is applied again and Bluetooth is switched on if needed each time the screen
        // returns, not only on first creation.
        MyApplication.INSTANCE.fullScreen(window)
        if (!AppController.Instance.isBluetoothOn) {
            AppController.Instance.bluetoothOn()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered before the Bluetooth client disconnects, so no discovery
        // broadcast can start a new connection while the activity is being torn down.
        unregisterReceiver(receiver)
        btClient.disconnectFromServer()
    }

    /**
     * Only NDEF-discovered intents are handled. Every NDEF message in the extra is passed to
     * showMsg in order, and a null intent or a missing extra does nothing.
     */
    override fun onNewIntent(passedIntent: Intent?) {
        super.onNewIntent(passedIntent)
        val intent = passedIntent ?: return
        if (intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {
            val messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            if (messages != null) {
                for (i in messages.indices) {
                    showMsg(messages[i] as NdefMessage)
                }
            }
        }
    }

    /**
     * Each record whose type equals RTD_URI is opened with ACTION_VIEW, and this activity
     * finishes. Records of any other type are skipped.
     */
    private fun showMsg(mMessage: NdefMessage) {
        val recs: Array<NdefRecord> = mMessage.records
        for (i in recs.indices) {
            val record: NdefRecord = recs[i]
            if (record.getType().contentEquals(NdefRecord.RTD_URI)) {
                val u: Uri = record.toUri()
                val j =
                    Intent(Intent.ACTION_VIEW)
                j.data = u
                startActivity(j)
                finish()
            }
        }
    }

    /**
     * Back exits only when pressed twice within 1500 ms. The first press shows a toast and arms
     * the flag, and runDelayed disarms it again after the delay.
     */
    private var doubleBackToExit = false
    override fun onBackPressed() {
        if (doubleBackToExit) {
            // finishAffinity closes this activity and every activity below it in the same task,
            // not just this screen.
            finishAffinity()
        } else {
            Toast.makeText(
                this,
                getString(R.string.app_finish),
                Toast.LENGTH_SHORT
            ).show()
            doubleBackToExit = true
            runDelayed(1500) {
                doubleBackToExit = false
            }
        }
    }

    fun runDelayed(millis: Long, function: () -> Unit) {
        // The posted block runs on the main thread after the given delay, so UI state can be
        // changed inside it.
        Handler(Looper.getMainLooper()).postDelayed({ function() }, millis)
    }

    /**
     * Every registered button passes two guards first. If Bluetooth is off, it is turned on and
     * the click is dropped. If there is no connection, a toast is shown and nothing is sent, even
     * for the time-set dialog.
     */
    override fun onClick(v: View?) {
        if (!AppController.Instance.isBluetoothOn) {
            AppController.Instance.bluetoothOn()
            return
        }
        if (!AppController.Instance.isConnect) {
            Toast.makeText(this, R.string.network_connect_device_plz, Toast.LENGTH_SHORT)
                .show()
            return
        }
        when (v?.id) {
            // Sleep toggle. Turning it on clears the four mode buttons and sends 0x80 0x10 0x01.
            // Turning it off restores those buttons from the mIs* flags and sends 0x80 0x10 0x00.
            R.id.bt_sleep_mode -> {
                findViewById<AppCompatButton>(R.id.bt_sleep_mode).isSelected =
                    !findViewById<AppCompatButton>(R.id.bt_sleep_mode).isSelected
                if (findViewById<AppCompatButton>(R.id.bt_sleep_mode).isSelected) {
                    findViewById<AppCompatButton>(R.id.bt_mode_auto).isSelected = false
                    findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected = false
                    findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected = false
                    findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected = false
                    val byteArray = ByteArray(3)
                    byteArray[0] = 0x80.toByte()
                    byteArray[1] = 0x10.toByte()
                    byteArray[2] = 0x01.toByte()
                    btClient.sendData(byteArray)
                } else {
                    findViewById<AppCompatButton>(R.id.bt_mode_auto).isSelected = mIsAutoModeOn
                    findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected = mIsAiModeOn
                    findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected =
                        mIsLowNoiseModeOn
                    findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected = mIsSensingOn
                    val byteArray = ByteArray(3)
                    byteArray[0] = 0x80.toByte()
                    byteArray[1] = 0x10.toByte()
                    byteArray[2] = 0x00.toByte()
                    btClient.sendData(byteArray)
                    // The client disconnects right after the sleep-off frame, so the next control
                    // tap hits the not-connected toast until the user reconnects.
                    btClient.disconnectFromServer()
                }
            }
            // Auto mode is not blocked by sleep mode. It sends 0x80 0x01 followed by 1 when
            // selected or 0 when cleared, and stores the new state in mIsAutoModeOn.
            R.id.bt_mode_auto -> {
                findViewById<AppCompatButton>(R.id.bt_mode_auto).isSelected =
                    !findViewById<AppCompatButton>(R.id.bt_mode_auto).isSelected
                mIsAutoModeOn = findViewById<AppCompatButton>(R.id.bt_mode_auto).isSelected
                val byteArray = ByteArray(3)
                byteArray[0] = 0x80.toByte()
                byteArray[1] = 0x01.toByte()

                if (findViewById<AppCompatButton>(R.id.bt_mode_auto).isSelected)
                    byteArray[2] = 0x01.toByte()
                else
                    byteArray[2] = 0x00.toByte()
                btClient.sendData(byteArray)
            }
            R.id.bt_mode_ai -> {
                // The AI, low-noise, sensing and dust-fan buttons ignore clicks while sleep is
                // selected, so no frame is sent and no selection changes.
                if (findViewById<AppCompatButton>(R.id.bt_sleep_mode).isSelected)
                    return

                findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected =
                    !findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected
                mIsAiModeOn = findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected
                // Selecting AI clears low noise and sensing. Clearing AI selects the low-noise
                // button on screen while sensing stays cleared. The frame is 0x80 0x02 plus a 1/0
                // flag.
                if (findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected) {
                    findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected = false
                    findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected = false
                } else {
                    // Only the button's selected state changes here; mIsLowNoiseModeOn keeps its
                    // previous value.
                    findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected = true
                    findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected = false
                }

                val byteArray = ByteArray(3)
                byteArray[0] = 0x80.toByte()
                byteArray[1] = 0x02.toByte()

                if (findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected)
                    byteArray[2] = 0x01.toByte()
                else
                    byteArray[2] = 0x00.toByte()
                btClient.sendData(byteArray)
            }
            R.id.bt_mode_low_noise -> {
                if (findViewById<AppCompatButton>(R.id.bt_sleep_mode).isSelected)
                    return
                findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected =
                    !findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected
                mIsLowNoiseModeOn =
                    findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected
                // Low noise always clears sensing and AI, whichever way it toggles. The frame is
                // 0x80 0x04 plus a 1/0 flag.
                findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected = false
                findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected = false
                val byteArray = ByteArray(3)
                byteArray[0] = 0x80.toByte()
                byteArray[1] = 0x04.toByte()

                if (findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected)
                    byteArray[2] = 0x01.toByte()
                else
                    byteArray[2] = 0x00.toByte()
                btClient.sendData(byteArray)
            }
            R.id.bt_mode_sensing -> {
                if (findViewById<AppCompatButton>(R.id.bt_sleep_mode).isSelected)
                    return
                findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected =
                    !findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected
                mIsSensingOn = findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected
                // Sensing mirrors AI: turning it on clears AI and low noise, and turning it off
                // selects low noise again. The frame is 0x80 0x03 plus a 1/0 flag.
                if (findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected) {
                    findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected = false
                    findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected = false
                } else {
                    findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected = false
                    findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected = true
                }
                val byteArray = ByteArray(3)
                byteArray[0] = 0x80.toByte()
                byteArray[1] = 0x03.toByte()

                if (findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected)
                    byteArray[2] = 0x01.toByte()
                else
                    byteArray[2] = 0x00.toByte()
                btClient.sendData(byteArray)
            }
            R.id.bt_auto_mode_set -> {
                // Loads the stored auto-mode list only to clear it. Gson writes the empty list as
                // the JSON text [] under the auto_mode_list key of the default preferences, so the
                // old entries are wiped before new pages arrive.
                val list: ArrayList<AutoModeData> = MyApplication.prefs.autoModeLoad(this)
                list.clear()
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                val editor = prefs.edit()
                val gson = Gson()
                val json = gson.toJson(list)
                editor.putString("auto_mode_list", json)
                editor.apply()

                val byteArray = ByteArray(1)
                // A one-byte 0x98 frame. Replies with status 0x98 are handled page by page in
                // onReceive, which saves each entry and opens the list after the last page.
                byteArray[0] = 0x98.toByte()
                btClient.sendData(byteArray)
            }
            R.id.bt_led -> {
                findViewById<AppCompatButton>(R.id.bt_led).isSelected =
                    !findViewById<AppCompatButton>(R.id.bt_led).isSelected
                val byteArray = ByteArray(2)
                // LED toggle sends two bytes: 0x50, then 1 when selected or 0 when cleared.
                byteArray[0] = 0x50.toByte()
                if (findViewById<AppCompatButton>(R.id.bt_led).isSelected)
                    byteArray[1] = 0x01.toByte()
                else
                    byteArray[1] = 0x00.toByte()
                btClient.sendData(byteArray)
            }
            R.id.bt_blower_fan -> {
                findViewById<AppCompatButton>(R.id.bt_blower_fan).isSelected =
                    !findViewById<AppCompatButton>(R.id.bt_blower_fan).isSelected
                val byteArray = ByteArray(2)
                // Blower toggle sends 0x31 with a 1/0 flag that matches the button's new selected
                // state.
                byteArray[0] = 0x31.toByte()
                if (findViewById<AppCompatButton>(R.id.bt_blower_fan).isSelected)
                    byteArray[1] = 0x01.toByte()
                else
                    byteArray[1] = 0x00.toByte()
                btClient.sendData(byteArray)
            }
            R.id.bt_ds_fan -> {
                if (findViewById<AppCompatButton>(R.id.bt_sleep_mode).isSelected)
                    return

                // Dust-fan frame is 0x30 followed by the level 0..3. The background drawable is
                // switched to match the level before the frame is sent.
                val byteArray = ByteArray(2)
                byteArray[0] = 0x30.toByte()
                // Levels cycle by wrapping at 4. Starting from 1, presses give 2, 3, 0 (off), 1,
                // and so on.
                fanLevelCount++
                if (fanLevelCount == 4)
                    fanLevelCount = 0

                when (fanLevelCount) {
                    0 -> {
                        findViewById<AppCompatButton>(R.id.bt_ds_fan).background =
                            getDrawable(R.drawable.ds_fan_off)
                        byteArray[1] = 0x00.toByte()
                    }
                    1 -> {
                        findViewById<AppCompatButton>(R.id.bt_ds_fan).background =
                            getDrawable(R.drawable.ds_fan_01)
                        byteArray[1] = 0x01.toByte()
                    }
                    2 -> {
                        findViewById<AppCompatButton>(R.id.bt_ds_fan).background =
                            getDrawable(R.drawable.ds_fan_02)
                        byteArray[1] = 0x02.toByte()
                    }
                    3 -> {
                        findViewById<AppCompatButton>(R.id.bt_ds_fan).background =
                            getDrawable(R.drawable.ds_fan_03)
                        byteArray[1] = 0x03.toByte()
                    }
                }
                btClient.sendData(byteArray)
                // The toast reports the level just sent, for example 0 right after the wrap to
                // off.
                Toast.makeText(this, "집진팬 " + fanLevelCount + "단계", Toast.LENGTH_SHORT).show()
            }
            R.id.bt_time_set -> {
                timeSetDialogShow()
            }
            R.id.bt_vol_up -> {
                // Volume stays within 0..15. Pressing up at 15 or down at 0 sends nothing and
                // shows no toast.
                if (volumeLevelCount < 15) {
                    volumeLevelCount++
                    volumeSizeDataSend()
                }
            }
            R.id.bt_vol_down -> {
                if (volumeLevelCount > 0) {
                    volumeLevelCount--
                    volumeSizeDataSend()
                }
            }
            // Monitor toggle sends 0x40 with a 1/0 flag that follows the button's new selected
            // state.
            R.id.bt_monitor -> {
                findViewById<AppCompatButton>(R.id.bt_monitor).isSelected =
                    !findViewById<AppCompatButton>(R.id.bt_monitor).isSelected
                val byteArray = ByteArray(2)
                byteArray[0] = 0x40.toByte()
                if (findViewById<AppCompatButton>(R.id.bt_monitor).isSelected)
                    byteArray[1] = 0x01.toByte()
                else
                    byteArray[1] = 0x00.toByte()
                btClient.sendData(byteArray)
            }
        }
    }

    /**
    { 송풍팬 높이 값 설정
    }
     */
    private fun blowerFanDataSend() {
        // Two-byte frame: 0x21, then mFanLevelBlower truncated to a byte.
        val byteArray = byteArrayOf(0x21.toByte(), mFanLevelBlower.toByte())
        btClient.sendData(byteArray)
    }

    /**
    {볼륨 크기 설정
    }
     */
    private fun volumeSizeDataSend() {
        val byteArray = ByteArray(2)
        // Frame is 0xA0 followed by the current volume 0..15, so a press from 7 up sends 0xA0
        // 0x07+1 = 0xA0 0x08, and the toast shows the volume label with 8.
        byteArray[0] = 0xA0.toByte()
        byteArray[1] = volumeLevelCount.toByte()
        btClient.sendData(byteArray)
        Toast.makeText(this, "${getString(R.string.volume)} $volumeLevelCount", Toast.LENGTH_SHORT)
            .show()
    }

    private fun showDatePicker() {
        // Calendar months are 0-based, so set(2001, 0, 1) is 1 January 2001, which becomes the
        // earliest date the picker allows.
        val cal2 = Calendar.getInstance()
        cal2.set(2001, 0, 1)
        // The picker opens on the stored date. Its month argument is selectedMonth - 1 because the
        // dialog counts months from 0 while the fields store them from 1 (March is stored as 3 and
        // passed as 2). The listener converts the chosen month back by adding one.
        val datePickerDialog = DatePickerDialog(
            this, R.style.MySpinnerDatePickerStyle,
            OnDateSetListener { datePicker, fullYear, monthOfYear, dayOfMonth ->
                val month = monthOfYear + 1
                selectedFullYear = fullYear
                // Dropping the first two characters turns a four-digit year into its last two
                // digits, so 2024 becomes 24.
                selectedYear = fullYear.toString().removeRange(0, 2).toInt()
                selectedMonth = month
                selectedDay = dayOfMonth
            },
            selectedFullYear,
            selectedMonth - 1,
            selectedDay
        )
        datePickerDialog.datePicker.minDate = cal2.timeInMillis
        datePickerDialog.show()
    }

    /**
     * The type code picks which pair is both the initial value and the destination: 0 is the
     * auto-mode start, 1 is the auto-mode end, and any other value is the selected time. The final
     * true argument makes the dialog use 24-hour view, and tv shows the picked hour and minute.
     */
    private fun showTimePicker(tv: AppCompatTextView, type: Int) {
        val mTimePicker: TimePickerDialog
        mTimePicker = TimePickerDialog(this, R.style.MySpinnerTimePickerStyle, { timePicker, hourOfDay, minute ->
                tv.text = "${hourOfDay}시 ${minute}분"
                if(type == PICKER_TYPE_AUTO_MODE_START_TIME) {
                    startTimeHour = hourOfDay
                    startTimeMinute = minute
                }
                else if(type == PICKER_TYPE_AUTO_MODE_END_TIME) {
                    endTimeHour = hourOfDay
                    endTimeMinute = minute
                }
                else {
                    selectedHour = hourOfDay
                    selectedMinute = minute
                }
            }, if(type == PICKER_TYPE_AUTO_MODE_START_TIME) startTimeHour else if(type == PICKER_TYPE_AUTO_MODE_END_TIME) endTimeHour else selectedHour,
            if(type == PICKER_TYPE_AUTO_MODE_START_TIME) startTimeMinute else if(type == PICKER_TYPE_AUTO_MODE_END_TIME) endTimeMinute else selectedMinute, true
        )
        mTimePicker.show()
    }

    /**
     * Initialises the wifi client and gives it the same listener as btClient. The drawer's first
     * item opens the IP dialog, and the second opens DamdaDataAddActivity.
     */
    private fun setListener() {
        AppController.Instance.wifiClient.init()
        AppController.Instance.wifiClient.setOnSocketListener(mOnSocketListener)
        mNavigationView!!.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.menu_first -> onIpInputDialogShow()
                R.id.menu_second -> MyApplication.INSTANCE.showActivity(this, DamdaDataAddActivity::class.java)
            }
            // Returning true marks the menu item as handled, including for items with any other
            // id.
            true
        }
    }

    /**
     * Clears only sleep, auto, AI and low noise. Sensing, monitor, LED, blower and the dust-fan
     * drawable keep their current look.
     */
    fun disConnectSyncUIData() {
        findViewById<AppCompatButton>(R.id.bt_sleep_mode).isSelected = false
        findViewById<AppCompatButton>(R.id.bt_mode_auto).isSelected = false
        findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected = false
        findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected = false
    }


    fun checkPermission() {
        /* hasPermissions? 런타임에 유저가 직접 수락을 해줘야만 앱사용이 가능하다. */
        val permissionArray = arrayOf(
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN
        )
        // Checks each permission in turn; a denied one requests the whole array under code 0. With
        // both denied, the request is issued once per denied permission.
        for (permission in permissionArray) {
            val permissionCheck = checkCallingOrSelfPermission(permission)
            if(permissionCheck == PackageManager.PERMISSION_DENIED) {
                requestPermissions(permissionArray, 0)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code 0 results are examined. Each result that is not granted starts a TedPermission
        // check for the same two permissions, and its listener does nothing on either outcome.
        if (requestCode == 0) {
            for (grantResult in grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) { // 권한 허가 거부
                    val listener: PermissionListener = object : PermissionListener {
                        override fun onPermissionGranted() {
                        }

                        override fun onPermissionDenied(deniedPermissions: ArrayList<String>?) {
                        }
                    }
                    // The denied message and the go-to-settings button are shown by TedPermission
                    // when the user refuses again.
                    TedPermission(this)
                        .setPermissionListener(listener)
                        .setDeniedMessage("You have permission to set up.")
                        .setPermissions(
                            android.Manifest.permission.BLUETOOTH,
                            android.Manifest.permission.BLUETOOTH_ADMIN
                        )
                        .setGotoSettingButton(true)
                        .check()
                }
            }
        }
    }

    /**
     * Builds an EditText inside a FrameLayout so the dialog_margin dimension can pad it on both
     * sides within the dialog view.
     */
    private fun onIpInputDialogShow() {
        val et = EditText(this)

        val container = FrameLayout(this)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = resources.getDimensionPixelSize(R.dimen.dialog_margin)
        params.rightMargin = resources.getDimensionPixelSize(R.dimen.dialog_margin)
        et.layoutParams = params
        container.addView(et)

        // The field is pre-filled with the saved address, so confirming without editing reconnects
        // to the same IP.
        et.text = Editable.Factory.getInstance().newEditable(MyApplication.prefs.ipAddress)
        val alt_bld = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        alt_bld.setTitle("IP 주소 입력")
            .setMessage("IP 주소를 입력해주세요")
            .setCancelable(false)
            .setView(container)
            .setNegativeButton(
                "취소"
            ) { dialog, id ->
                dialog.dismiss()
            }
            .setPositiveButton(
                "확인"
            ) { dialog, id ->
                val address = et.text.toString()
                // The address is saved to prefs before the client is told to connect, so it is
                // kept even if the connection fails.
                MyApplication.prefs.ipAddress = address
                AppController.Instance.wifiClient.setIpAddress(address)
                AppController.Instance.wifiClient.connectStart()
            }
        val alert = alt_bld.create()
        alert.show() // 다이얼로그 화면에 보여주기
    }

    /**
     * The message and the confirm action both depend on isConnect. When connected, confirm
     * disconnects; otherwise it starts a QR scan, and its result is parsed in onActivityResult as
     * a Bluetooth address.
     */
    private fun btConnectDialogShow() {
        var bodyText = ""
        if(AppController.Instance.isConnect) {
            bodyText = getString(R.string.bt_disconnect)
        }
        else {
            bodyText = getString(R.string.bt_connect)
        }
        // 메시지
        // 다이얼로그 바디 - 다이얼로그창에있어서 '내용'을 뜻함
        val alt_bld = AlertDialog.Builder(this)
        alt_bld.setMessage(bodyText).setCancelable(
            false
        )
            .setNegativeButton(
                getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.dismiss()
                })
            .setPositiveButton(
                getString(R.string.done), // 확인 버튼에 OnClickListener 설정한 모습 -> id를 사용해서 switch문으로도 설정가능하다.
                DialogInterface.OnClickListener { dialog, id ->
                    if (AppController.Instance.isConnect) {
                        btClient.disconnectFromServer()
                    } else {
                        // The scanner is set to make no beep and to follow the device orientation.
                        val intentIntegrator = IntentIntegrator(this)
                        intentIntegrator.setBeepEnabled(false) // baep sound 끄기
                        intentIntegrator.setOrientationLocked(false)
                        intentIntegrator.initiateScan()
                    }
                })
        // Alert를 create하고 보여주기.
        val alert = alt_bld.create()
        alert.show()
    }

    private fun btReConnectDialogShow() {
        var bodyText = ""
        if(AppController.Instance.isConnect) {
            bodyText = getString(R.string.bt_disconnect)
        }
        else {
            bodyText = getString(R.string.bt_reconnect)
        }

        val alt_bld = AlertDialog.Builder(this)
        // When connected, cancel only dismisses and confirm disconnects. When not connected,
        // cancel starts a new QR scan while confirm reconnects to the saved address, so each
        // button leads somewhere different in each state.
        alt_bld.setMessage(bodyText).setCancelable(
            false
        )
            .setNegativeButton(
                getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, id ->
                    if (AppController.Instance.isConnect) {
                        dialog.dismiss()
                    } else {
                        val intentIntegrator = IntentIntegrator(this)
                        intentIntegrator.setBeepEnabled(false) // baep sound 끄기
                        intentIntegrator.setOrientationLocked(false)
                        intentIntegrator.initiateScan()
                    }
                })
            .setPositiveButton(
                getString(R.string.done), // 확인 버튼에 OnClickListener 설정한 모습 -> id를 사용해서 switch문으로도 설정가능하다.
                DialogInterface.OnClickListener { dialog, id ->
                    if (AppController.Instance.isConnect) {
                        btClient.disconnectFromServer()
                    } else {
                        // Builds the device from the address saved in prefs and connects to it;
                        // the outcome is reported through the socket listener's onConnect or
                        // onError.
                        val device = btClient.btAdapter
                            .getRemoteDevice(MyApplication.prefs.btAddress)
                        btClient.connectToServer(device)
                    }
                })
        // Alert를 create하고 보여주기.
        val alert = alt_bld.create()
        alert.show()
    }

    /**
     * Confirmation for a status request. Confirm sends 0x93 0x01, and a status reply with first
     * byte 0x93 then resets every control button.
     */
    private fun btDataSyncRequestDialogShow() {

        val alt_bld = AlertDialog.Builder(this)
        alt_bld.setMessage(getString(R.string.data_sync)).setCancelable(
            false
        )
            .setNegativeButton(
                getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.dismiss()
                })
            .setPositiveButton(
                getString(R.string.done), // 확인 버튼에 OnClickListener 설정한 모습 -> id를 사용해서 switch문으로도 설정가능하다.
                DialogInterface.OnClickListener { dialog, id ->
                    val byteArray = byteArrayOf(0x93.toByte(), 0x01.toByte())
                    btClient.sendData(byteArray)
                })
        // Alert를 create하고 보여주기.
        val alert = alt_bld.create()
        alert.show()
    }

    /**
     * Confirm sends the phone's current local date and time, not a picked one. The selected*
     * fields are overwritten with now, so a later time picker of type 2 opens at that time.
     */
    private fun timeSetDialogShow() {

        val alt_bld = AlertDialog.Builder(this)
        alt_bld.setMessage(getString(R.string.time_set)).setCancelable(
            false
        )
            .setNegativeButton(
                getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.dismiss()
                })
            .setPositiveButton(
                getString(R.string.done), // 확인 버튼에 OnClickListener 설정한 모습 -> id를 사용해서 switch문으로도 설정가능하다.
                DialogInterface.OnClickListener { dialog, id ->
                    val cal: Calendar = Calendar.getInstance()
                    selectedFullYear = cal.get(Calendar.YEAR)
                    selectedYear = selectedFullYear.toString().removeRange(0, 2).toInt()
                    selectedMonth = (cal.get(Calendar.MONTH)+1)
                    selectedDay = cal.get(Calendar.DAY_OF_MONTH)
                    selectedHour = cal.get(Calendar.HOUR_OF_DAY)
                    selectedMinute = cal.get(Calendar.MINUTE)

                    // Frame layout is 0x92, two-digit year, month 1..12, day, hour 0..23, minute.
                    // For example, 5 March 2024 at 14:07 is sent as 0x92, 24, 3, 5, 14, 7.
                    val byteArray = byteArrayOf(0x92.toByte(),
                        selectedYear.toByte(), selectedMonth.toByte(), selectedDay.toByte(),
                        selectedHour.toByte(), selectedMinute.toByte())
                    btClient.sendData(byteArray)
                    Toast.makeText(this, getString(R.string.time_set_complete), Toast.LENGTH_SHORT).show()
                })
        // Alert를 create하고 보여주기.
        val alert = alt_bld.create()
        alert.show()
    }

    private fun onSubtitleInputDialogShow() {
        // Uses the same padded-EditText layout as the IP dialog; confirm sends the typed text as a
        // length-prefixed frame.
        val et = EditText(this)

        val container = FrameLayout(this)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = resources.getDimensionPixelSize(R.dimen.dialog_margin)
        params.rightMargin = resources.getDimensionPixelSize(R.dimen.dialog_margin)
        et.layoutParams = params
        container.addView(et)

        val alt_bld = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        alt_bld.setTitle("자막 입력")
            .setMessage("자막을 입력해주세요")
            .setCancelable(false)
            .setView(container)
            .setNegativeButton(
                "취소"
            ) { dialog, id ->
                dialog.dismiss()
            }
            .setPositiveButton(
                "확인"
            ) { dialog, id ->
                val subtitle = et.text.toString().toByteArray()
                Log.d("subtitle", "subtitle size : ${subtitle.size}")
                // The frame is two bytes longer than the text: 0xC0, a length byte, then the
                // payload. For example, "Hi" becomes C0 02 48 69. Kotlin's toByteArray uses UTF-8,
                // so each Hangul character counts as three bytes.
                val byteArray = ByteArray(subtitle.size+2)
                Log.d("subtitle", "byteArray size : ${byteArray.size}")
                byteArray[0] = 0xC0.toByte()
                // The length goes in a single byte, so only its low eight bits are sent; a
                // 300-byte text would carry 44 here.
                byteArray[1] = subtitle.size.toByte()
                for(b in 2 until byteArray.size) {
                    Log.d("subtitle", "b : ${b}")
                    byteArray[b] = subtitle[b-2]
                }
                btClient.sendData(byteArray)
            }
        val alert = alt_bld.create()
        alert.show() // 다이얼로그 화면에 보여주기
    }

    /**
     * Three kinds of result pass through here in sequence: the Bluetooth enable request, the video
     * pick, and a QR scan. The scan parsing runs for every request code, and it relies on
     * parseActivityResult returning null for codes other than the scanner's.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results of the Bluetooth enable request only show a toast. Nothing else in this activity
        // changes state for them.
        if (requestCode == BTConstant.BT_REQUEST_ENABLE) {
            when (resultCode) {
                RESULT_OK -> // 블루투스 활성화 상태
                    Toast.makeText(applicationContext, "블루투스 활성화", Toast.LENGTH_SHORT)
                        .show()
                RESULT_CANCELED -> //  블루투스 비활성화 상태 (종료)
                    Toast.makeText(applicationContext, "취소", Toast.LENGTH_SHORT).show()
            }
        }
        else if(requestCode == REQ_PICK_VIDEO && resultCode == Activity.RESULT_OK) {
                // This branch requires non-null data, because !! throws when the picker returns no
                // intent.
                val selectedVideoUri = data!!.data
                val uriText = selectedVideoUri.toString()
                // Only URIs whose text contains "video" are looked up. The query asks for the
                // MediaStore DATA column, and the first row's value is the file path handed to
                // sendDataVideo.
                if(uriText.contains("video")) {
                    val proj = arrayOf(Media.DATA)
                    val cursor = contentResolver.query(selectedVideoUri!!, proj, null, null, null)
                    // The path is sent only when the query returns at least one row; the cursor is
                    // closed in either case once it exists.
                    if (cursor!!.moveToFirst()) {
                        val column_index = cursor.getColumnIndexOrThrow(Media.DATA)
                        val selectedVideoPath = cursor.getString(column_index)
                        btClient.sendDataVideo(selectedVideoPath)
                    }
                    cursor.close()
                }
            }
        data?.let {
            //Parse the result into an IntentResult Object
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data) ?: return@let
            if (result.contents == null)  //qr인식 실패 시
                Toast.makeText(applicationContext, "Cancelled", Toast.LENGTH_SHORT).show()
            else {   // qr인식 성공 시
                Toast.makeText(applicationContext, "Scanned : " + result.contents, Toast.LENGTH_SHORT).show()
                Log.d("bluetooth", "Scanned : " + result.contents)
                // The scanned text is used as the Bluetooth address; text that is not one is
                // refused with the connect error.
                if (!BluetoothAdapter.checkBluetoothAddress(result.contents)) {
                    Toast.makeText(applicationContext, R.string.connect_error, Toast.LENGTH_SHORT).show()
                    return@let
                }
                // Only text that passed checkBluetoothAddress reaches here. A valid address is
                // turned into a remote device and connected; the outcome arrives through the
                // socket listener.
                var device = btClient.btAdapter.getRemoteDevice(result.contents);
                btClient.connectToServer(device)
            }
        }
        // The superclass call runs after all three branches, including after an early return from
        // the let block.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shared by btClient and the wifi client. Every frame handler dispatches on the first byte and
     * checks the minimum length for that layout before reading, so shorter frames with a known
     * status are ignored.
     */
    private val mOnSocketListener: SocketListener = object : SocketListener {
        override fun onReceive(msg: ByteArray) {
            Log.d("bluetooth client", "onReceive : " + msg);
            runOnUiThread {
                // UI work is moved to the main thread, since the callback may arrive on a socket
                // thread. An empty frame is dropped.
                if (msg.isEmpty()) return@runOnUiThread
                // Java's %02x prints a negative byte as its unsigned value, so the byte 0x93
                // (signed -109) becomes the text "93". The other fields use %d, which keeps the
                // sign, so a 1 flag compares as "1".
                val status = String.format("%02x", msg[0])
                // Status frames of 11 or more bytes carry auto, AI, sensing, low-noise and sleep
                // flags, then the dust-fan level, LED, volume, monitor and blower, each read from
                // a fixed index 1..10.
                if(status == "93" && msg.size >= 11) {
                    val isModeAutoOn = String.format("%d", msg[1])
                    val isModeAiOn = String.format("%d", msg[2])
                    val isModeSensingOn = String.format("%d", msg[3])
                    val isModeLowVol = String.format("%d", msg[4])
                    val isModeSleepOn = String.format("%d", msg[5])
                    val currDsFanLevel = String.format("%d", msg[6])
                    val isLedOn = String.format("%d", msg[7])
                    val currVolLevel = String.format("%d", msg[8])
                    val isMonitor = String.format("%d", msg[9])
                    val isBlowerOn = String.format("%d", msg[10])
                    findViewById<AppCompatButton>(R.id.bt_mode_auto).isSelected = isModeAutoOn == "1"
                    findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected = isModeAiOn == "1"
                    findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected = isModeSensingOn == "1"
                    findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected = isModeLowVol == "1"
                    findViewById<AppCompatButton>(R.id.bt_sleep_mode).isSelected = isModeSleepOn == "1"
                    // The counters take the device's values, so the next volume or dust-fan press
                    // continues from the reported level rather than the locally counted one.
                    fanLevelCount = currDsFanLevel.toInt()
                    findViewById<AppCompatButton>(R.id.bt_led).isSelected = isLedOn == "1"
                    volumeLevelCount = currVolLevel.toInt()
                    findViewById<AppCompatButton>(R.id.bt_monitor).isSelected = isMonitor == "1"
                    findViewById<AppCompatButton>(R.id.bt_blower_fan).isSelected = isBlowerOn == "1"

                    // Levels 0, 1 and 2 get their own drawables; any other value, such as 3 or 7,
                    // shows the level-3 drawable.
                    if (fanLevelCount == 0) {
                        findViewById<AppCompatButton>(R.id.bt_ds_fan).background =
                            getDrawable(R.drawable.ds_fan_off)
                    } else if (fanLevelCount == 1) {
                        findViewById<AppCompatButton>(R.id.bt_ds_fan).background =
                            getDrawable(R.drawable.ds_fan_01)
                    } else if (fanLevelCount == 2) {
                        findViewById<AppCompatButton>(R.id.bt_ds_fan).background =
                            getDrawable(R.drawable.ds_fan_02)
                    } else {
                        findViewById<AppCompatButton>(R.id.bt_ds_fan).background =
                            getDrawable(R.drawable.ds_fan_03)
                    }
                }
                // Info frames need 13 bytes: manager version from bytes 1..3 and micom version
                // from 4..6, each joined with dots (1, 2, 3 becomes 1.2.3), then six address
                // bytes.
                if(status == "95" && msg.size >= 13) {
                    val managerVer = String.format("%d.%d.%d", msg[1], msg[2], msg[3])
                    val micomVer = String.format("%d.%d.%d", msg[4], msg[5], msg[6])
                    // toUByte().toInt() maps each byte to 0..255 before %02X, so 0xAB prints as AB
                    // instead of a sign-extended value.
                    val macAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                        msg[7].toUByte().toInt(), msg[8].toUByte().toInt(), msg[9].toUByte().toInt(), msg[10].toUByte().toInt(), msg[11].toUByte().toInt(), msg[12].toUByte().toInt())

                    Log.d("MainActivity", "manager ver : $managerVer")
                    Log.d("MainActivity", "micom ver : $micomVer")
                    Log.d("MainActivity", "mac address : $macAddress")
                    MyApplication.prefs.managerVer = managerVer
                    MyApplication.prefs.micomVer = micomVer
                    MyApplication.prefs.macAddress = macAddress
                    // Values are written to prefs before DeviceInfoActivity opens, so the new
                    // screen can read them from there.
                    MyApplication.INSTANCE.showActivity(this@ControlActivity, DeviceInfoActivity::class.java)
                }
                // Auto-mode page of at least 15 bytes: total pages, requested page index, start
                // hour and minute, end hour and minute, then eight day flags (Sunday..Saturday and
                // holiday).
                if(status == "98" && msg.size >= 15) {
                    val totalPageCount = String.format("%d", msg[1])
                    val requestPageCount = String.format("%d", msg[2])
                    val hourStart = String.format("%d",  msg[3])
                    val minuteStart = String.format("%d", msg[4])
                    val hourEnd = String.format("%d", msg[5])
                    val minuteEnd = String.format("%d", msg[6])
                    val isSun = String.format("%d", msg[7])
                    val isMon = String.format("%d", msg[8])
                    val isTue = String.format("%d", msg[9])
                    val isWed = String.format("%d", msg[10])
                    val isThu = String.format("%d", msg[11])
                    val isFri = String.format("%d", msg[12])
                    val isSat = String.format("%d", msg[13])
                    val isHoliday = String.format("%d", msg[14])
                    Log.d("MainActivity", "format2 : $totalPageCount")
                    Log.d("MainActivity", "format3 : $requestPageCount")
                    Log.d("MainActivity", "format4 : $hourStart")
                    Log.d("MainActivity", "format5 : $minuteStart")
                    Log.d("MainActivity", "format6 : $hourEnd")
                    Log.d("MainActivity", "format7 : $minuteEnd")
                    Log.d("MainActivity", "format8 : $isSun")
                    Log.d("MainActivity", "format9 : $isMon")
                    Log.d("MainActivity", "format10 : $isTue")
                    Log.d("MainActivity", "format11 : $isWed")
                    Log.d("MainActivity", "format12 : $isThu")
                    Log.d("MainActivity", "format13 : $isFri")
                    Log.d("MainActivity", "format14 : $isSat")
                    Log.d("MainActivity", "format15 : $isHoliday")
                    // The page's fields go into prefs first, and autoModeSave then stores them as
                    // one entry. The order matters, because each page reuses the same prefs
                    // fields.
                    MyApplication.prefs.start_time_hour = hourStart.toInt()
                    MyApplication.prefs.start_time_minute = minuteStart.toInt()
                    MyApplication.prefs.end_time_hour = hourEnd.toInt()
                    MyApplication.prefs.end_time_minute = minuteEnd.toInt()
                    // Day labels are joined with commas and the trailing comma is removed. For
                    // example, Monday and Wednesday flags give week_day_1's text, a comma, and
                    // week_day_3's text; no flags give an empty string.
                    var day = ""
                    if(isSun.toInt() == 1) {
                        day += getString(R.string.week_day_0) + ","
                    }
                    if(isMon.toInt() == 1) {
                        day += getString(R.string.week_day_1)+ ","
                    }
                    if(isTue.toInt() == 1) {
                        day += getString(R.string.week_day_2)+ ","
                    }
                    if(isWed.toInt() == 1) {
                        day += getString(R.string.week_day_3)+ ","
                    }
                    if(isThu.toInt() == 1) {
                        day += getString(R.string.week_day_4)+ ","
                    }
                    if(isFri.toInt() == 1) {
                        day += getString(R.string.week_day_5)+ ","
                    }
                    if(isSat.toInt() == 1) {
                        day += getString(R.string.week_day_6)+ ","
                    }
                    if(isHoliday.toInt() == 1) {
                        day += getString(R.string.week_day_7)+ ","
                    }
                    day = day.removeSuffix(",")
                    MyApplication.prefs.week_day = day
                    MyApplication.prefs.autoModeSave(this@ControlActivity)
                    // The list screen opens only on the last page: with a total of 3, that is the
                    // page whose requested index is 2.
                    if(totalPageCount.toInt() == requestPageCount.toInt() + 1) {
                        MyApplication.INSTANCE.showActivity(this@ControlActivity, AutoModeListActivity::class.java)
                    }
                }
                // Status 0x99 opens the auto-mode list directly, without any length check or saved
                // data.
                if(status == "99") {
                    MyApplication.INSTANCE.showActivity(this@ControlActivity, AutoModeListActivity::class.java)
                }
            }
        }

        // Second frame layout. Its status frame needs only 9 bytes and has no monitor or blower
        // fields, and its info frame adds a media version, so the address moves to bytes 10..15.
        override fun onReceive2(msg: ByteArray) {
            runOnUiThread {
                if (msg.isEmpty()) return@runOnUiThread
                val status = String.format("%02x", msg[0])
                if(status == "93" && msg.size >= 9) {
                    val isModeAutoOn = String.format("%d", msg[1])
                    val isModeAiOn = String.format("%d", msg[2])
                    val isModeSensingOn = String.format("%d", msg[3])
                    val isModeLowVol = String.format("%d", msg[4])
                    val isModeSleepOn = String.format("%d", msg[5])
                    val currDsFanLevel = String.format("%d", msg[6])
                    val isLedOn = String.format("%d", msg[7])
                    val currVolLevel = String.format("%d", msg[8])

                    findViewById<AppCompatButton>(R.id.bt_mode_auto).isSelected = isModeAutoOn == "1"
                    findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected = isModeAiOn == "1"
                    findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected = isModeSensingOn == "1"
                    findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected = isModeLowVol == "1"
                    findViewById<AppCompatButton>(R.id.bt_sleep_mode).isSelected = isModeSleepOn == "1"
                    // Here the dust-fan button is only marked selected when the level is exactly
                    // 1. fanLevelCount and the fan drawable are left unchanged.
                    findViewById<AppCompatButton>(R.id.bt_ds_fan).isSelected = currDsFanLevel == "1"
                    volumeLevelCount = currVolLevel.toInt()
                }
                if(status == "80") {
                }
                if(status == "95" && msg.size >= 16) {
                    val managerVer = String.format("%d.%d.%d", msg[1], msg[2], msg[3])
                    val micomVer = String.format("%d.%d.%d", msg[4], msg[5], msg[6])
                    val mediaVer = String.format("%d.%d.%d", msg[7], msg[8], msg[9])
                    val macAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                        msg[10].toUByte().toInt(), msg[11].toUByte().toInt(), msg[12].toUByte().toInt(), msg[13].toUByte().toInt(), msg[14].toUByte().toInt(), msg[15].toUByte().toInt())

                    Log.d("MainActivity", "manager ver : $managerVer")
                    Log.d("MainActivity", "micom ver : $micomVer")
                    Log.d("MainActivity", "media ver : $mediaVer")
                    Log.d("MainActivity", "mac address : $macAddress")
                    MyApplication.prefs.managerVer = managerVer
                    // mediaVer is stored only by this layout; the other info handler leaves the
                    // previous saved value in place.
                    MyApplication.prefs.mediaVer = mediaVer
                    MyApplication.prefs.micomVer = micomVer
                    MyApplication.prefs.macAddress = macAddress
                    MyApplication.INSTANCE.showActivity(this@ControlActivity, DeviceInfoActivity::class.java)
                }
            }
        }

        // Sets the shared connection flag so onClick starts sending frames, and switches the
        // drawer label and status text to their connected strings.
        override fun onConnect() {
            runOnUiThread {
                AppController.Instance.isConnect = true
                Toast.makeText(
                    this@ControlActivity,
                    getString(R.string.connect_success),
                    Toast.LENGTH_SHORT
                ).show()
                findViewById<AppCompatTextView>(R.id.tv_menu_01).text = getString(R.string.menu_01_01)
                findViewById<AppCompatTextView>(R.id.tv_connect_status).text = getString(R.string.bluetooth_connected)
            }
        }

        override fun onSend(msg: String?) {
            Log.d("bluetooth client", "onSend : " + msg)
        }

        override fun onDisconnect() {
            runOnUiThread {
                // Clears the flag and every control button, and shows the off drawable for the
                // dust fan. fanLevelCount, volumeLevelCount and the mIs* flags keep their values.
                AppController.Instance.isConnect = false
                Toast.makeText(
                    this@ControlActivity,
                    getString(R.string.connect_close),
                    Toast.LENGTH_SHORT
                ).show()
                findViewById<AppCompatTextView>(R.id.tv_menu_01).text = getString(R.string.menu_01)
                findViewById<AppCompatTextView>(R.id.tv_connect_status).text = getString(R.string.bluetooth_not_connected)
                findViewById<AppCompatButton>(R.id.bt_mode_auto).isSelected = false
                findViewById<AppCompatButton>(R.id.bt_mode_sensing).isSelected = false
                findViewById<AppCompatButton>(R.id.bt_mode_ai).isSelected = false
                findViewById<AppCompatButton>(R.id.bt_mode_low_noise).isSelected = false
                findViewById<AppCompatButton>(R.id.bt_sleep_mode).isSelected = false
                findViewById<AppCompatButton>(R.id.bt_ds_fan).background = getDrawable(R.drawable.ds_fan_off)
                findViewById<AppCompatButton>(R.id.bt_monitor).isSelected = false
                findViewById<AppCompatButton>(R.id.bt_led).isSelected = false
                findViewById<AppCompatButton>(R.id.bt_blower_fan).isSelected = false
            }
        }

        override fun onError(e: Exception?) { // 에러 발생하면 종료하는 것이 아니라 팝업냄
            runOnUiThread {
                // Only the flag and the two status labels are reset; the control buttons keep
                // whatever selection they had.
                AppController.Instance.isConnect = false
                Toast.makeText(
                    this@ControlActivity,
                    getString(R.string.connect_error),
                    Toast.LENGTH_SHORT
                ).show()
                findViewById<AppCompatTextView>(R.id.tv_menu_01).text = getString(R.string.menu_01)
                findViewById<AppCompatTextView>(R.id.tv_connect_status).text = getString(R.string.bluetooth_not_connected)
            }
        }

        override fun onLogPrint(msg: String?) {
        }

        // Wifi events arrive as Message codes. Codes 1, 4, 7, 15, 16 and 18 mark the link as down
        // and clear the mode buttons; 11 and 13 mark it as up and retitle the first drawer item;
        // the others only show a toast. Unknown codes and a null message do nothing.
        override fun onWifiRecevieData(msg: Message?) {
            val msgID = msg?.what
            when(msgID) {
                1 -> {
                    AppController.Instance.isConnect = false
                    disConnectSyncUIData()
                    Toast.makeText(this@ControlActivity, "IP 주소가 잘못되었거나 서버의 포트가 개방되지 않았습니다.", Toast.LENGTH_SHORT).show()
                }
                3 -> {
                    // Code 3 shows msg.obj as text, so it requires a non-null message with a
                    // non-null obj.
                    Toast.makeText(this@ControlActivity, msg!!.obj.toString(), Toast.LENGTH_SHORT).show()
                }
                4 -> {
                    AppController.Instance.isConnect = false
                    disConnectSyncUIData()
                    Toast.makeText(
                        this@ControlActivity,
                        "연결이 종료되었습니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                5 -> {
                    Toast.makeText(
                        this@ControlActivity,
                        "이미 사용중인 포트입니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                6 -> {
                    Toast.makeText(this@ControlActivity, "서버 준비에 실패하였습니다.", Toast.LENGTH_SHORT).show()
                }
                7 -> {
                    AppController.Instance.isConnect = false
                    disConnectSyncUIData()
                    Toast.makeText(
                        this@ControlActivity,
                        "서버가 종료되었습니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                8 -> {
                    Toast.makeText(
                        this@ControlActivity,
                        "서버가 정상적으로 닫히는데 실패하였습니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                9 -> {
                    Toast.makeText(
                        this@ControlActivity,
                        "담다 데이터 전송 완료",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                11 -> {
                    AppController.Instance.isConnect = true
                    // The first drawer item's title changes to the connected string, but nothing
                    // shown here sets it back when the link drops.
                    mNavigationView!!.menu.getItem(0).title = getString(R.string.menu_first_connect)
                    Toast.makeText(
                        this@ControlActivity,
                        "서버에 접속하였습니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                12 -> {
                    Toast.makeText(
                        this@ControlActivity,
                        "메시지 전송에 실패하였습니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                13 -> {
                    AppController.Instance.isConnect = true
                    mNavigationView!!.menu.getItem(0).title = getString(R.string.menu_first_connect)
                    Toast.makeText(
                        this@ControlActivity,
                        "클라이언트와 연결되었습니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                14 -> {
                    Toast.makeText(
                        this@ControlActivity,
                        "서버에서 응답이 없습니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                15 -> {
                    AppController.Instance.isConnect = false
                    disConnectSyncUIData()
                    Toast.makeText(
                        this@ControlActivity,
                        "서버와의 연결을 종료합니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                16 -> {
                    AppController.Instance.isConnect = false
                    disConnectSyncUIData()
                    Toast.makeText(
                        this@ControlActivity,
                        "클라이언트와의 연결을 종료합니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                17 -> {
                    Toast.makeText(
                        this@ControlActivity,
                        "포트가 이미 닫혀있습니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                18 -> {
                    AppController.Instance.isConnect = false
                    disConnectSyncUIData()
                    // If a Damda screen is registered in AppController, it is finished and the
                    // reference is cleared, so a second code 18 does not finish it again.
                    if(AppController.Instance.damdaActivity != null) {
                        MyApplication.INSTANCE.finishActivity(AppController.Instance.damdaActivity!!)
                        AppController.Instance.damdaActivity = null
                    }
                    Toast.makeText(
                        this@ControlActivity,
                        "서버와의 연결이 끊어졌습니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }



    /**
     * Reacts only to discovery broadcasts while no connection is up. A found device whose address
     * equals BTConstant.DEVICE_ADDRESS is connected at once, and every other device is only
     * logged.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            val action = intent?.action
            when (action) {
                BluetoothDevice.ACTION_FOUND -> {
                    if(!AppController.Instance.isConnect) {
                        // Discovery has found a device. Get the BluetoothDevice
                        // object and its info from the Intent.
                        val device: BluetoothDevice =
                            intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!!
                        val deviceName = device.name
                        val deviceHardwareAddress = device.address // MAC address
                        Log.d("ControlActivity", "BluetoothDevice.ACTION_FOUND deviceName : " + deviceName);
                        Log.d("ControlActivity", "BluetoothDevice.ACTION_FOUND deviceHardwareAddress : " + deviceHardwareAddress);
                        // The address is compared as exact text, so letter case must match the
                        // constant.
                        if (device.address == BTConstant.DEVICE_ADDRESS) {
                            btClient.connectToServer(device)
                        }
                    }
                }
            }
        }
    }
}
