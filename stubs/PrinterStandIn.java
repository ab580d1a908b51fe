// Stand-in for the network receipt printer, which is a device and is not rebuilt here. It listens
// on port 9100 of this machine, takes connections one after another, appends every byte it
// receives to FILE and prints one line per connection. It sends no replies and renders nothing.
// Run: java stubs/PrinterStandIn.java FILE

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStandIn {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(9100, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket client = server.accept();
                     InputStream in = client.getInputStream();
                     OutputStream out = new FileOutputStream(args[0], true)) {
                    long count = in.transferTo(out);
                    System.out.println("connection from " + client.getRemoteSocketAddress() + ": " + count + " bytes");
                }
            }
        }
    }
}
