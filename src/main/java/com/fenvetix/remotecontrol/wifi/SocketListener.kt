/*
 * Callbacks through which received payload bytes and main-thread handler messages reach their
 * consumer.
 */
package com.fenvetix.remotecontrol.wifi

import android.os.Message

interface SocketListener {
    fun onReceive(msg:ByteArray)
    fun onWifiRecevieData(msg:Message)
}
