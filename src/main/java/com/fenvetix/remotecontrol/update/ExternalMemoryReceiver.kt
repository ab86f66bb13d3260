/*
 * Reacts to removable media being mounted or unmounted. On mount it finds the "/storage..." part
 * of the intent's data string, logs that path and shows a toast. On unmount it only logs and shows
 * a toast. The extracted path is logged and not passed on.
 */
package com.fenvetix.remotecontrol.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

class ExternalMemoryReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        Log.e("ExternalMemoryReceiver action=", intent.action)

        when (intent.action) {
            Intent.ACTION_MEDIA_MOUNTED -> {
                val dataString = intent.dataString
                // A mount intent is assumed to carry data; a null data string makes !! throw
                // NullPointerException.
                var index = dataString!!.indexOf(FILE_PATH_STORAGE)
                Log.e("ExternalMemoryReceiver", "Find File : onReceive [" + dataString + "] index=" + index)

                if(index < 0)
                    return
                else {
                   // include the '/' in front of "storage"
                   index -= 1
                }

                val sdPath = dataString.substring(index)
                Log.e("ExternalMemoryReceiver", sdPath)

                Toast.makeText(context, "ACTION_MEDIA_MOUNTED", Toast.LENGTH_SHORT).show()
            }
            Intent.ACTION_MEDIA_UNMOUNTED -> {
                Log.d("ExternalMemoryReceiver", "android.intent.action.MEDIA_UNMOUNTED")

                Toast.makeText(context, "ACTION_MEDIA_UNMOUNTED", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
