/*
 * Tests the schedule screens against the shared preferences and the Bluetooth link. A schedule is
 * stored by setting fields on MyApplication.prefs and calling autoModeSave, which appends one
 * entry built from the current fields. Fields a test leaves alone keep their earlier values. The
 * list screen shows entries by position, and deleting or adding an entry both updates the store
 * and writes a frame to the socket.
 */
package com.fenvetix.remotecontrol.view

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvetix.remotecontrol.MyApplication
import com.fenvetix.remotecontrol.R
import com.fenvetix.remotecontrol.TestLink.connect
import com.fenvetix.remotecontrol.TestLink.sent
import com.fenvetix.remotecontrol.TestLink.startControl
import com.fenvetix.remotecontrol.TestLink.string
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {

    private fun store(hour: Int, days: String) {
        // Only the hour and the days change; the minutes and end time stay as prefs holds them,
        // which the rows show as 00 and 23:59.
        MyApplication.prefs.start_time_hour = hour
        MyApplication.prefs.week_day = days
        MyApplication.prefs.autoModeSave(RuntimeEnvironment.getApplication())
    }

    private fun rows(list: RecyclerView): List<String> {
        // A RecyclerView that is not attached creates no rows until it is measured and laid out.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { i ->
            listOf(R.id.tv_item_no, R.id.tv_item_start_time, R.id.tv_item_end_time, R.id.tv_item_weekday)
                .joinToString(" ") { list.getChildAt(i).findViewById<TextView>(it).text }
        }
    }

    @Test
    fun listShowsStoredSchedulesAndDeletesByIndex() {
        val socket = connect(startControl())
        store(7, "월,수"); store(8, "화"); store(9, "공휴일")
        val screen = Robolectric.buildActivity(AutoModeListActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.listview_auto_mode)
        // Each row reads number, start, end and days, with numbering counted from 1.
        assertEquals(listOf("1 07:00 23:59 월,수", "2 08:00 23:59 화", "3 09:00 23:59 공휴일"), rows(list))

        list.getChildAt(1).findViewById<View>(R.id.bt_item_delete).performClick()
        // Deleting the second row sends 0x97 with its zero-based index 1, and the remaining rows
        // are renumbered.
        assertEquals(listOf(0x97, 1), sent(socket))
        assertEquals(listOf("1 07:00 23:59 월,수", "2 09:00 23:59 공휴일"), rows(list))
        assertEquals(listOf("월,수", "공휴일"), MyApplication.prefs.autoModeLoad(screen).map { it.week_day })
        assertEquals(string(R.string.delete_complete), ShadowToast.getTextOfLatestToast())
    }

    private fun pickTime(screen: AutoModeAddActivity, button: Int, hour: Int, minute: Int) {
        screen.findViewById<View>(button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Sets the picker as a user would; the positive click hands the time to the screen's
        // listener.
        dialog.updateTime(hour, minute)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun addStoresTheScheduleAndSendsIt() {
        val socket = connect(startControl())
        val list = Robolectric.buildActivity(AutoModeListActivity::class.java).setup().get()
        list.findViewById<View>(R.id.bt_auto_add).performClick()
        val open = shadowOf(list).nextStartedActivity
        assertEquals(AutoModeAddActivity::class.java.name, open.component!!.className)

        val screen = Robolectric.buildActivity(AutoModeAddActivity::class.java, open).setup().get()
        screen.findViewById<View>(R.id.bt_add).performClick()
        assertEquals(string(R.string.weekday_select), ShadowToast.getTextOfLatestToast())
        // Without a weekday the add is refused: the screen toasts and no frame is written.
        assertEquals(emptyList<Int>(), sent(socket))

        pickTime(screen, R.id.bt_start_time_set, 7, 5)
        pickTime(screen, R.id.bt_end_time_set, 22, 0)
        assertEquals("07:05", screen.findViewById<TextView>(R.id.bt_start_time_set).text.toString())
        screen.findViewById<View>(R.id.bt_weekday_set_01).performClick()
        screen.findViewById<View>(R.id.bt_weekday_set_03).performClick()
        screen.findViewById<View>(R.id.bt_add).performClick()
        // Traced: 0x94, start 7:05, end 22:00, then eight day flags with Monday and Wednesday on,
        // in the order Sunday to Saturday and then holiday.
        assertEquals(listOf(0x94, 7, 5, 22, 0, 0, 1, 0, 1, 0, 0, 0, 0), sent(socket))
        val stored = MyApplication.prefs.autoModeLoad(screen).single()
        assertEquals(listOf(7, 5, 22, 0), listOf(stored.start_time_hour, stored.start_time_minute, stored.end_time_hour, stored.end_time_minute))
        assertEquals("월,수", stored.week_day)
        assertEquals(string(R.string.audo_mode_save), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
