/*
 * Runs a single-client TCP server on one worker thread. SetServer binds the port, accepts a
 * client, writes the accept byte, and reads one command byte at a time until the client sends 10
 * or closes; it then goes back to accept the next client. Outcomes reach the listener as numbered
 * Messages through the main-looper handler set by init. The closed flag, which CloseServer sets
 * before it closes the sockets, decides whether SetServer's error handlers restart the server.
 */
package com.fenvetix.remotecontrol.wifi

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.BindException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException

class WifiServer{
    private var socketListener: SocketListener?=null
    var socket =Socket()
    lateinit var writeSocket : DataOutputStream
    lateinit var readSocket : DataInputStream
    var server = ServerSocket()
    var closed = false

    private var setServer = SetServer()
    private var closeServer = CloseServer()

    var port =8888

    var ip = "192.168.0.185"



    var mHandler:Handler = Handler()

    fun init(){
        mHandler = object: Handler(Looper.getMainLooper()){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)

                socketListener?.onWifiRecevieData(msg)
            }
        }

    }
    fun setOnSocketListener(listener: SocketListener?){
        this.socketListener = listener
    }

    fun onReceive(msg:ByteArray){
        socketListener?.onReceive(msg)
    }

    fun close(){
        server.close()
        socket.close()
    }

    fun startServer(){
        closed = false
        SetServer().start()
    }
    fun closeServer(){
        CloseServer().start()
    }

    fun sendMsg(msg:ByteArray){
        SendMessage(msg).start()
    }


    inner class SetServer:Thread(){
        override fun run() {
            try {
                Log.d("Server","SetServer run")
                // Each SetServer thread binds the port once; a port already in use throws
                // BindException, which posts 5 and leaves the server stopped.
                server = ServerSocket(port)
                mHandler.obtainMessage(2,"").sendToTarget()
                while (true){
                    Log.d("Server","SetServer while")
                    // Only one client is served at a time: accept is not called again until the
                    // inner loop breaks, and each new client replaces socket and both streams.
                    socket = server.accept()
                    Log.d("Server","SetServer server.accept")
                    writeSocket = DataOutputStream(socket.getOutputStream())
                    readSocket = DataInputStream(socket.getInputStream())
                    // Tell the client that the connection is accepted
                    writeSocket.write(1)
                    mHandler.obtainMessage(13).sendToTarget()
                    while (true){
                        Log.d("Server","SetServer while 2")
                        when(readSocket.read()){
                            2->{
                                // As on the client, one read takes whatever payload bytes have
                                // arrived, at most 1024, and passes on a copy trimmed to the count
                                // read.
                                val buffer = ByteArray(1024)
                                val input = socket.getInputStream()
                                val read = input.read(buffer)
                                if (read > 0) onReceive(buffer.copyOf(read))
                            }
                            10, -1->{
                                // The client has left: close its link and accept the next one
                                mHandler.obtainMessage(16).sendToTarget()
                                socket.close()
                                break
                            }
                        }
                    }
                }
            }catch (e: BindException){
                // BindException is a SocketException, so it has to be caught first; otherwise a
                // bind failure would go through the restart below and rebind in a loop.
                mHandler.obtainMessage(5).sendToTarget()
            }catch (s:SocketException){
                mHandler.obtainMessage(7).sendToTarget()
                // A server stopped by closeServer stays stopped
                if (!closed) {
                    close()
                    startServer()
                }
            }
            catch (e:Exception){
                // Any other failure always closes and restarts the server; closed only decides
                // whether 6 is posted, and it is reset here.
                if(!closed){
                    mHandler.obtainMessage(6).sendToTarget()
                }
                else{
                    closed = false
                }
                close()
                startServer()
            }
        }
    }

    inner class SendMessage(private val msg: ByteArray):Thread(){
        override fun run() {
            Log.d("Server","SendMessage")
            try {
                synchronized(writeSocket) {
                    writeSocket.writeInt(2)
                    writeSocket.write(msg)
                }
            }catch (e:Exception){
                e.printStackTrace()
                mHandler.obtainMessage(12).sendToTarget()
            }

        }
    }

    inner class CloseServer:Thread(){
        override fun run() {
            Log.d("Server","CloseServer")
            try {
                // Set before the sockets are closed, because closing them makes accept or read
                // throw in SetServer, whose handlers read this flag to decide on a restart.
                closed = true
                // runCatching lets the close go ahead when no client ever connected and
                // writeSocket is still unset.
                runCatching { writeSocket.write(10) }
                socket.close()
                server.close()
            }catch (e:Exception){
                e.printStackTrace()
                mHandler.obtainMessage(8).sendToTarget()
            }

        }
    }

}
