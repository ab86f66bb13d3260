/*
 * Stand-in for the purifier's Wi-Fi side (a device), for running the app's Wi-Fi link on this
 * machine. Run: java stubs/purifier-wifi/PurifierWifi.java
 * Listens on 127.0.0.1:2222. On a connection it writes 1 (accepted). It then reads what
 * WifiClient.sendMsg2 writes, an int code and a UTF string, prints the record, and answers 3
 * (received). A lone byte 10 (the app's disconnect) or the end of the stream closes that link,
 * and it waits for the next.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PurifierWifi {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(2222, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("purifier listening on 127.0.0.1:2222");
            while (true) {
                try (Socket link = server.accept()) {
                    DataInputStream in = new DataInputStream(link.getInputStream());
                    DataOutputStream out = new DataOutputStream(link.getOutputStream());
                    out.write(1);
                    out.flush();
                    System.out.println("app connected");
                    // An int code starts with a zero byte; the disconnect is the single byte 10
                    while (in.read() == 0) {
                        int code = (in.read() << 16) | (in.read() << 8) | in.read();
                        String record = in.readUTF();
                        System.out.println("code " + code + ": " + record);
                        out.write(3);
                        out.flush();
                    }
                    System.out.println("app disconnected");
                } catch (IOException e) {
                    System.out.println("link lost: " + e.getMessage());
                }
            }
        }
    }
}
