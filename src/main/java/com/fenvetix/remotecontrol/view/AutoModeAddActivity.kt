/*
 * Lets the user build an auto-mode schedule from a start time and an end time, set through
 * time-picker dialogs, and eight weekday toggle buttons. All button clicks route through one
 * onClick. Weekday buttons only flip their selected state, which is read back later as the record
 * of the chosen days. On add it checks that Bluetooth is on and a device is connected, and it
 * requires at least one weekday. It then stores the times and a comma-joined weekday label string
 * on MyApplication.prefs, saves them, sends the schedule to the device as a 13-byte packet and
 * closes.
 */
package com.fenvetix.remotecontrol.view

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.fenvetix.remotecontrol.AppController
import com.fenvetix.remotecontrol.MyApplication
import com.fenvetix.remotecontrol.R

class AutoModeAddActivity: AppCompatActivity(), View.OnClickListener {

    /**
     * Picker type codes choose which pair of time fields showTimePicker reads and writes; any
     * other code falls through to selectedHour and selectedMinute.
     */
    private var PICKER_TYPE_AUTO_MODE_START_TIME = 0
    private val PICKER_TYPE_AUTO_MODE_END_TIME   = 1

    /**
     * The start time defaults to 00:00, so adding without opening the start picker schedules from
     * midnight.
     */
    private var startTimeHour   = 0
    private var startTimeMinute = 0

    /**
     * The end time defaults to 23:59; together with the start default, an untouched schedule
     * covers the whole day.
     */
    private var endTimeHour     = 23
    private var endTimeMinute   = 59

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MyApplication.INSTANCE.fullScreen(window)
        setContentView(R.layout.activity_auto_mode_add)

        findViewById<AppCompatButton>(R.id.bt_back            ).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_start_time_set  ).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_end_time_set    ).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_weekday_set_01  ).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_weekday_set_02  ).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_weekday_set_03  ).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_weekday_set_04  ).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_weekday_set_05  ).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_weekday_set_06  ).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_weekday_set_07  ).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_weekday_set_00  ).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.bt_add             ).setOnClickListener(this)
    }

    /**
     * v can be null; v?.id is then null and matches no branch, so nothing happens.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.bt_back -> {
                MyApplication.INSTANCE.finishActivity(this)
            }
            R.id.bt_add -> {

                // If Bluetooth is off, this only asks to turn it on and stops; the user must tap
                // add again once it is on.
                if (!AppController.Instance.isBluetoothOn()) {
                    AppController.Instance.bluetoothOn()
                    return
                }

                // Nothing is saved or sent unless a device is connected.
                if (!AppController.Instance.isConnect()) {
                    Toast.makeText(this, R.string.network_connect_device_plz, Toast.LENGTH_SHORT).show()
                    return
                }

                // At least one of the eight weekday buttons must be selected. This guarantees that
                // weekDay below is not empty, so dropping its last character is valid.
                if (!findViewById<AppCompatButton>(R.id.bt_weekday_set_00).isSelected &&
                    !findViewById<AppCompatButton>(R.id.bt_weekday_set_01).isSelected &&
                    !findViewById<AppCompatButton>(R.id.bt_weekday_set_02).isSelected &&
                    !findViewById<AppCompatButton>(R.id.bt_weekday_set_03).isSelected &&
                    !findViewById<AppCompatButton>(R.id.bt_weekday_set_04).isSelected &&
                    !findViewById<AppCompatButton>(R.id.bt_weekday_set_05).isSelected &&
                    !findViewById<AppCompatButton>(R.id.bt_weekday_set_06).isSelected &&
                    !findViewById<AppCompatButton>(R.id.bt_weekday_set_07).isSelected) {
                    Toast.makeText(this, getString(R.string.weekday_select), Toast.LENGTH_SHORT).show()
                    return
                }

                // Labels are appended in button order 00 to 07, each followed by a comma. For
                // example, buttons 01 and 03 give week_day_1 + "," + week_day_3 + "," before the
                // trailing comma is trimmed.
                var weekDay        = ""

                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_00).isSelected) weekDay += (getString(R.string.week_day_0) + ",")
                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_01).isSelected) weekDay += (getString(R.string.week_day_1) + ",")
                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_02).isSelected) weekDay += (getString(R.string.week_day_2) + ",")
                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_03).isSelected) weekDay += (getString(R.string.week_day_3) + ",")
                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_04).isSelected) weekDay += (getString(R.string.week_day_4) + ",")
                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_05).isSelected) weekDay += (getString(R.string.week_day_5) + ",")
                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_06).isSelected) weekDay += (getString(R.string.week_day_6) + ",")
                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_07).isSelected) weekDay += (getString(R.string.week_day_7) + ",")
                // drop the trailing ","
                weekDay = weekDay.removeRange(weekDay.length - 1, weekDay.length)

                // Times and the label string are set on prefs before autoModeSave is called below.
                MyApplication.prefs.start_time_hour   = startTimeHour
                MyApplication.prefs.start_time_minute = startTimeMinute
                MyApplication.prefs.end_time_hour     = endTimeHour
                MyApplication.prefs.end_time_minute   = endTimeMinute
                MyApplication.prefs.week_day          = weekDay

                MyApplication.prefs.autoModeSave(this)

                // The packet is command byte 0x94, then start hour, start minute, end hour and end
                // minute, then one 0/1 flag per weekday button in order 00 to 07, for 13 bytes in
                // all. Hours (0–23) and minutes (0–59) each fit in one byte. Example: 07:30 to
                // 18:00 with only button 01 selected gives 94 07 1E 12 00 00 01 00 00 00 00 00 00.
                AppController.Instance.bluetoothClient.sendData(
                        byteArrayOf(
                                (0x94).toByte(), startTimeHour.toByte(),
                                startTimeMinute.toByte(),
                                endTimeHour.toByte(),
                                endTimeMinute.toByte(),
                                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_00).isSelected) 1 else 0,
                                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_01).isSelected) 1 else 0,
                                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_02).isSelected) 1 else 0,
                                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_03).isSelected) 1 else 0,
                                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_04).isSelected) 1 else 0,
                                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_05).isSelected) 1 else 0,
                                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_06).isSelected) 1 else 0,
                                if (findViewById<AppCompatButton>(R.id.bt_weekday_set_07).isSelected) 1 else 0
                        )
                )

                // The toast shows and the screen closes as soon as sendData returns; no reply from
                // the device is awaited here.
                Toast.makeText(this, getString(R.string.audo_mode_save), Toast.LENGTH_SHORT).show()
                MyApplication.INSTANCE.finishActivity(this)
            }

            // The tapped button is passed in so the picker can write the chosen time onto it as
            // its label.
            R.id.bt_start_time_set -> {
                val holder = findViewById<AppCompatButton>(R.id.bt_start_time_set)
                showTimePicker(holder, PICKER_TYPE_AUTO_MODE_START_TIME)
            }
            R.id.bt_end_time_set -> {
                val holder = findViewById<AppCompatButton>(R.id.bt_end_time_set)
                showTimePicker(holder, PICKER_TYPE_AUTO_MODE_END_TIME)
            }

            // Each weekday button toggles only its own selected state; the add branch reads these
            // states for both the label string and the packet flags.
            R.id.bt_weekday_set_00 -> {
                findViewById<AppCompatButton>(R.id.bt_weekday_set_00).isSelected = !findViewById<AppCompatButton>(R.id.bt_weekday_set_00).isSelected
            }
            R.id.bt_weekday_set_01 -> {
                findViewById<AppCompatButton>(R.id.bt_weekday_set_01).isSelected = !findViewById<AppCompatButton>(R.id.bt_weekday_set_01).isSelected
            }
            R.id.bt_weekday_set_02 -> {
                findViewById<AppCompatButton>(R.id.bt_weekday_set_02).isSelected = !findViewById<AppCompatButton>(R.id.bt_weekday_set_02).isSelected
            }
            R.id.bt_weekday_set_03 -> {
                findViewById<AppCompatButton>(R.id.bt_weekday_set_03).isSelected = !findViewById<AppCompatButton>(R.id.bt_weekday_set_03).isSelected
            }
            R.id.bt_weekday_set_04 -> {
                findViewById<AppCompatButton>(R.id.bt_weekday_set_04).isSelected = !findViewById<AppCompatButton>(R.id.bt_weekday_set_04).isSelected
            }
            R.id.bt_weekday_set_05 -> {
                findViewById<AppCompatButton>(R.id.bt_weekday_set_05).isSelected = !findViewById<AppCompatButton>(R.id.bt_weekday_set_05).isSelected
            }
            R.id.bt_weekday_set_06 -> {
                findViewById<AppCompatButton>(R.id.bt_weekday_set_06).isSelected = !findViewById<AppCompatButton>(R.id.bt_weekday_set_06).isSelected
            }
            R.id.bt_weekday_set_07 -> {
                findViewById<AppCompatButton>(R.id.bt_weekday_set_07).isSelected = !findViewById<AppCompatButton>(R.id.bt_weekday_set_07).isSelected
            }
        }
    }

    /**
     * Fallback time for picker types other than start and end; showTimePicker reads and writes
     * selectedHour and selectedMinute.
     */
    private var selectedYear     = 0
    private var selectedMonth    = 0
    private var selectedFullYear = 0
    private var selectedDay      = 0
    private var selectedHour     = 0
    private var selectedMinute   = 0

    /**
     * Opens a 24-hour time picker in the MySpinnerTimePickerStyle theme, preloaded with the
     * current value for the given type. On confirm it writes the time to bt's label as zero-padded
     * HH:mm and stores the hour and minute in the fields for that type.
     */
    private fun showTimePicker(bt: AppCompatButton, type: Int) {
        // Hour and minute are each zero-padded to two digits: hour 7, minute 5 gives "07:05"; hour
        // 14, minute 30 gives "14:30".
        val onTimeSetLister: TimePickerDialog.OnTimeSetListener = TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
            if (hour < 10) {
                if (minute < 10) {
                    bt.text = "0" + hour.toString() + ":0" + minute.toString()
                }else{
                    bt.text = "0" + hour.toString() + ":"  + minute.toString()
                }
            } else {
                if (minute < 10) {
                    bt.text = "" + hour.toString() + ":0" + minute.toString()
                }else{
                    bt.text = "" + hour.toString() + ":"  + minute.toString()
                }
            }

            // The label and the stored fields change together and only when the dialog is
            // confirmed; cancelling it leaves both as they were.
            if (type == PICKER_TYPE_AUTO_MODE_START_TIME) {
                startTimeHour   = hour
                startTimeMinute = minute
            } else if (type == PICKER_TYPE_AUTO_MODE_END_TIME) {
                endTimeHour   = hour
                endTimeMinute = minute
            } else {
                selectedHour   = hour
                selectedMinute = minute
            }
        }
        // The initial hour and minute come from the same field pair the listener writes, so
        // reopening a picker shows the last chosen time, or 00:00 and 23:59 by default. The final
        // true selects 24-hour mode.
        TimePickerDialog(this,
                R.style.MySpinnerTimePickerStyle,
                onTimeSetLister,
                if (type == PICKER_TYPE_AUTO_MODE_START_TIME) startTimeHour else if(type == PICKER_TYPE_AUTO_MODE_END_TIME) endTimeHour else selectedHour,
                if (type == PICKER_TYPE_AUTO_MODE_START_TIME) startTimeMinute else if(type == PICKER_TYPE_AUTO_MODE_END_TIME) endTimeMinute else selectedMinute,
                true).show()
    }
}
