/*
 * Shows a list of auto-mode time schedules. Each row gives its 1-based number, zero-padded start
 * and end times, weekday text and a delete button. The adapter itself handles delete clicks: every
 * button carries its row position in its tag, and onClick uses it to remove the entry from the
 * backing list, from stored preferences and on the connected device. A delete only goes ahead once
 * Bluetooth is on and a device is connected.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvetix.remotecontrol.AppController
import com.fenvetix.remotecontrol.AutoModeData
import com.fenvetix.remotecontrol.MyApplication
import com.fenvetix.remotecontrol.R

/**
 * dataList is the backing list; onClick changes it directly, so the row count and positions follow
 * it.
 */
class AutoModeDataAdapter(private val dataList: ArrayList<AutoModeData>) : RecyclerView.Adapter<AutoModeDataAdapter.ViewHolder>(), View.OnClickListener {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_auto_mode_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = dataList[position]
        var str_start_time_hour = ""
        var str_start_time_minute = ""
        var str_end_time_hour = ""
        var str_end_time_minute = ""
        var str_weekday = ""

        // Values below 10 get a leading zero so times read as HH:MM; for example, hour 7 and
        // minute 5 give "07:05", and values of 10 or more print as they are.
        if (data.start_time_hour < 10) {
            str_start_time_hour = "0" + data.start_time_hour.toString()
        } else {
            str_start_time_hour = data.start_time_hour.toString()
        }

        if (data.start_time_minute < 10) {
            str_start_time_minute = "0" + data.start_time_minute.toString()
        } else {
            str_start_time_minute = data.start_time_minute.toString()
        }

        if (data.end_time_hour < 10) {
            str_end_time_hour = "0" + data.end_time_hour.toString()
        } else {
            str_end_time_hour = data.end_time_hour.toString()
        }

        if (data.end_time_minute < 10) {
            str_end_time_minute = "0" + data.end_time_minute.toString()
        } else {
            str_end_time_minute = data.end_time_minute.toString()
        }

        str_weekday = data.week_day


        // The row number is position plus one, so the first entry shows "1".
        holder.tvItemNo.text = (position + 1).toString()
        holder.tvStartTime.text = "$str_start_time_hour:$str_start_time_minute"
        holder.tvEndTime.text = "$str_end_time_hour:$str_end_time_minute"
        holder.tvWeekDay.text = str_weekday
        // One listener instance serves every row, and the tag set next tells the rows apart; both
        // are set again on each bind because views are recycled.
        holder.btDelete.setOnClickListener(this)
        holder.btDelete.tag = position
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Only the delete button id is handled; clicks from any other view do nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bt_item_delete -> {
                // If Bluetooth is off, it asks to turn it on and drops this click, so the user
                // must tap again.
                if (AppController.Instance.isBluetoothOn() == false) {
                    AppController.Instance.bluetoothOn()
                    return
                }
                if (AppController.Instance.isConnect() == false) {
                    Toast.makeText(v.context, R.string.network_connect_device_plz, Toast.LENGTH_SHORT).show()
                    return
                }

                dataList.removeAt(v.tag as Int)
                // notifyDataSetChanged rebinds all rows, which resets every button tag so the
                // positions after the removed row move down by one.
                notifyDataSetChanged()
                MyApplication.prefs.autoModeDelete(v.context, v.tag as Int)
                Toast.makeText(v.context, v.context.getString(R.string.delete_complete), Toast.LENGTH_SHORT).show()

                // Tell the device which entry was removed
                var byteArray:ByteArray = ByteArray(2)
                byteArray[0] = 0x97.toByte()
                // The second byte is the removed index; toByte keeps only the low 8 bits, so index
                // 3 sends 0x03.
                byteArray[1] = (v.tag as Int).toByte()
                AppController.Instance.bluetoothClient.sendData(byteArray)
            }
        }
    }

    /**
     * Looks up the row's views once per holder so that binding does not search the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvItemNo: AppCompatTextView = view.findViewById(R.id.tv_item_no)
        val tvStartTime: AppCompatTextView = view.findViewById(R.id.tv_item_start_time)
        val tvEndTime: AppCompatTextView = view.findViewById(R.id.tv_item_end_time)
        val tvWeekDay: AppCompatTextView = view.findViewById(R.id.tv_item_weekday)
        val btDelete: AppCompatButton = view.findViewById(R.id.bt_item_delete)
    }
}
