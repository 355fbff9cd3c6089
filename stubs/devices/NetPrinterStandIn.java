// Stand-in of a network printer (a device): a listener on 127.0.0.1:9100 that prints, per connection,
// the bytes it received in hex, and keeps them for the tests.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NetPrinterStandIn {
    public static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private static ServerSocket server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        ServerSocket listening = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"));
        server = listening;
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = listening.accept(); InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // Data is recorded only once the app closes its side, and nothing is ever
                    // written back, whereas a port-9100 printer prints as bytes arrive and may
                    // answer status requests.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    StringBuilder hex = new StringBuilder();
                    for (byte b : bytes.toByteArray()) {
                        hex.append(String.format("%02x ", b));
                    }
                    System.out.println("net printer <<< " + hex.toString().trim());
                    received.add(hex.toString().trim());
                } catch (IOException e) {
                    return;
                }
            }
        }, "net-printer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops listening, so connections are refused until the next start. */
    public static synchronized void stop() throws IOException {
        server.close();
        server = null;
    }
}
