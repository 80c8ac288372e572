// Stand-in for the program on the other end of the app's socket, a caller-ID display with a licence
// server, which can't be had here. Start: java stubs/DisplayServer.java PORT. It listens on 127.0.0.1;
// a line "LICENSE^<device id>" gets one line back that refuses the licence for that device, and any
// other line, a caller's number sent by the app's CallService, is printed as received.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DisplayServer {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket client = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                     PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("LICENSE^")) {
                            out.println("No licence for device " + line.substring("LICENSE^".length()));
                        } else {
                            System.out.println(line);
                        }
                    }
                } catch (IOException e) {
                    System.err.println("Connection error: " + e.getMessage());
                }
            }
        }
    }
}
