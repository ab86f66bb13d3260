/*
 * Runs the client end of a TCP link in which each operation gets its own thread, and outcomes come
 * back as numbered Messages that the main-looper handler built by init forwards to the listener.
 * Connect opens the socket and waits for the server's accept byte before it starts ClientSocket.
 * ClientSocket then reads one command byte at a time until it sees 10 or end of stream. All
 * threads share the socket and stream fields, so a send made before Connect has set writeSocket
 * fails and posts 12.
 */
package com.fenvetix.remotecontrol.wifi

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.fenvetix.remotecontrol.bluetooth.SocketListener
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException

class WifiClient {

    private var socketListener: SocketListener? = null
    var socket: Socket? = null
    lateinit var readSocket: DataInputStream
    lateinit var writeSocket: DataOutputStream
    var server = ServerSocket()
    var closed = false

    private var connect = Connect()
    private var disconnect = DisConnect()
    private var sendMessage = SendMessage(ByteArray(0))

    var ip = "192.168.219.158"
    var port = 2222

    /**
     * Until init replaces it, this handler's handleMessage does nothing, so posted codes never
     * reach the listener.
     */
    var mHandler = Handler()

    fun init(){
        mHandler = object:Handler(Looper.getMainLooper()){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)

                socketListener?.onWifiRecevieData(msg)
            }
        }
    }

    fun setOnSocketListener(listener: SocketListener?){
        this.socketListener = listener
    }

    fun setIpAddress(address:String){
        this.ip = address
    }

    fun close() {
        socket?.close()
        server.close()
        socket = null
    }


    /**
     * Blocks the calling thread for 500 ms so the DisConnect thread can close the old socket
     * before Connect assigns a new one; nothing else orders the two threads.
     */
    fun connectStart() {
        disconnectStart()
        Thread.sleep(500)
        Connect().start()
    }

    fun disconnectStart() {
        DisConnect().start()
    }

    fun onReceive(msg:ByteArray){
        socketListener?.onReceive2(msg)
    }

    fun sendMsg(msg:ByteArray){
        SendMessage(msg).start()
    }

    fun sendMsg2(msg:String,value:Int){
        SendMessage2(value, msg).start()
    }


    inner class Connect : Thread() {
        override fun run() {
            try {
                socket = Socket(ip, port)
                writeSocket = DataOutputStream(socket!!.getOutputStream())
                readSocket = DataInputStream(socket!!.getInputStream())
                // The server answers 1 when it accepts the connection
                if (readSocket.read() == 1) {
                    mHandler.obtainMessage(11).sendToTarget()
                    ClientSocket().start()
                } else {
                    mHandler.obtainMessage(14).sendToTarget()
                    disconnectStart()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mHandler.obtainMessage(1).sendToTarget()
                disconnectStart()
            }
        }
    }

    inner class SendMessage(private val msg: ByteArray) : Thread() {
        override fun run() {
            try {
                // The lock on the stream keeps a concurrent send from interleaving its bytes with
                // this frame: the int 2 as four big-endian bytes, then the raw payload with no
                // length field.
                synchronized(writeSocket) {
                    writeSocket.writeInt(2)
                    writeSocket.write(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mHandler.obtainMessage(12).sendToTarget()
            }
        }
    }
    inner class SendMessage2(private val value: Int, private val data: String) : Thread() {
        override fun run() {
            try {
                synchronized(writeSocket) {
                    // For example, value 5 and "ab" go out as 00 00 00 05, then writeUTF's
                    // two-byte length 00 02, then the two bytes of "ab".
                    writeSocket.writeInt(value)
                    writeSocket.writeUTF(data)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mHandler.obtainMessage(12).sendToTarget()
            }
        }
    }


    inner class ClientSocket : Thread() {
        override fun run() {
            try {
                while (true) {
                    when (readSocket.read()) {
                        2 -> {
                            // The payload carries no length, so one read takes whatever has
                            // arrived, at most 256 bytes; if 5 bytes arrived, a 5-byte copy goes
                            // to onReceive.
                            val buffer = ByteArray(256)
                            val input = socket!!.getInputStream()
                            val read = input.read(buffer)
                            if (read > 0) onReceive(buffer.copyOf(read))
                        }
                        3 -> {
                            mHandler.obtainMessage(9).sendToTarget()
                        }
                        // 10 is the byte DisConnect sends and -1 means the peer closed the stream;
                        // command bytes other than those handled here are skipped.
                        10, -1 -> {
                            mHandler.obtainMessage(18).sendToTarget()
                            disconnectStart()
                            break
                        }
                    }
                }
            } catch (e: SocketException) {
                // When DisConnect closes the socket, the blocked read throws here, so an ordinary
                // disconnect also posts 15 and starts a second DisConnect.
                e.printStackTrace()
                mHandler.obtainMessage(15).sendToTarget()
                disconnectStart()
            }
        }
    }



    inner class DisConnect : Thread() {
        override fun run() {
            try {
                // runCatching absorbs the failure when writeSocket was never set or its stream is
                // already closed, so the socket still gets closed below.
                runCatching { writeSocket.write(10) }
                if (socket != null) {
                    socket?.close()
                }
                socket = null
            } catch (e: Exception) {
            }
        }
    }


}
