/*
 * Checks SMPWifi byte for byte. Each test binds a loopback ServerSocket on port 9100, lets the
 * printer connect to it, runs calls through a Job lambda, closes the printer and compares
 * everything read from the accepted socket with an expected array. Listener callbacks are counted
 * with semaphores and an atomic counter, so success, failure and loss can be asserted with
 * timeouts rather than races. The print helper relies on close ending the stream.
 */
package com.eltarix.smpwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives SMPWifi as an app does, against a ServerSocket on 127.0.0.1:9100 that plays the printer. */
@RunWith(RobolectricTestRunner.class)
public class SMPWifiTest {
    interface Job { void run(SMPWifi printer); }

    private ServerSocket server;
    private final SMPWifi printer = new SMPWifi();
    private final Semaphore success = new Semaphore(0);
    private final Semaphore failed = new Semaphore(0);
    private final AtomicInteger lost = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket();
        // Lets each test bind port 9100 again right after the previous test closed it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9100));
        // accept throws after 5 seconds instead of hanging when the printer never connects.
        server.setSoTimeout(5000);
        // Semaphores count success and failure reports and lost counts losses, since the callbacks
        // may come from another thread.
        printer.setOnConnectionoListener(new SMPWifi.OnConnectionListener() {
            public void onConnectionSuccess() { success.release(); }
            public void onConnectionFailed() { failed.release(); }
            public void onConnectionLost() { lost.incrementAndGet(); }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private Socket connect() throws Exception {
        printer.open("127.0.0.1");
        Socket peer = server.accept();
        // Waits up to 5 seconds for the success callback; tryAcquire consumes one permit, so each
        // connect needs its own report.
        assertTrue(success.tryAcquire(5, TimeUnit.SECONDS));
        return peer;
    }

    /** Connects, runs the job, closes, and returns every byte the printer received. */
    private byte[] print(Job job) throws Exception {
        Socket peer = connect();
        job.run(printer);
        printer.close();
        peer.setSoTimeout(5000);
        InputStream in = peer.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to end of stream, so the loop only ends once printer.close has closed the socket;
        // the 5 second timeout turns a missing close into an exception.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        peer.close();
        return out.toByteArray();
    }

    /**
     * Casts each int to a byte so expected values above 0x7F can be listed without casts, e.g.
     * 0xA8 becomes (byte) -88.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void connectReportsSuccessAndOneLossOnClose() throws Exception {
        Socket first = connect();
        assertTrue(printer.isConnected());
        // Opening while already connected must drop the first socket: the first peer reads end of
        // stream, and together with the later close this gives two losses.
        Socket second = connect();
        first.setSoTimeout(5000);
        assertEquals(-1, first.getInputStream().read());
        printer.close();
        assertEquals(-1, second.getInputStream().read());
        // The pause gives loss reports that arrive after close returns time to be counted.
        Thread.sleep(300);
        assertEquals(2, lost.get());
        assertFalse(printer.isConnected());
    }

    @Test
    public void printerDroppingReportsOneLoss() throws Exception {
        connect().close();
        // Polls up to 50 times 20 ms, one second, for the loss report after the peer hangs up.
        for (int i = 0; i < 50 && lost.get() == 0; i++) {
            Thread.sleep(20);
        }
        assertFalse(printer.isConnected());
        // Sending and closing after the drop must not add a second loss, so the count stays at 1.
        printer.sendText("after the drop");
        printer.close();
        Thread.sleep(300);
        assertEquals(1, lost.get());
    }

    @Test
    public void nothingListeningReportsFailure() throws Exception {
        // With the server closed nothing listens on 9100, so open must end in the failure
        // callback.
        server.close();
        printer.open("127.0.0.1");
        assertTrue(failed.tryAcquire(5, TimeUnit.SECONDS));
        assertFalse(printer.isConnected());
    }

    @Test
    public void printsText() throws Exception {
        byte[] got = print(p -> {
            p.setAlignment(SMPWifi.ALIGN_CENTER);
            p.formatString(true, false, true, true);
            p.sendText("A\uAC00");
        });
        // The text ends with 0x0A, and the Korean character becomes the two bytes 0xB0 0xA1 while
        // 'A' stays one byte.
        assertArrayEquals(bytes(0x1B, 0x61, 0x01, 0x1B, 0x21, 0xA8, 'A', 0xB0, 0xA1, 0x0A), got);
    }

    @Test
    public void controlsPaperAndPrinter() throws Exception {
        byte[] got = print(p -> {
            p.reset();
            p.setLineSpace(30);
            p.feedLine(4);
            p.sendData(bytes(0x01, 0x02));
            p.paperCut();
        });
        // sendData passes its two bytes through unchanged, in call order between the other
        // commands.
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x33, 30, 0x1B, 0x4A, 4, 0x01, 0x02, 0x1D, 0x56, 66, 0x0A), got);
    }

    @Test
    public void clampsAndFallBacks() throws Exception {
        byte[] got = print(p -> {
            // Line space 256 and feed -1 send nothing at all, while feed 300 is clamped to 255.
            p.setLineSpace(256);
            p.feedLine(-1);
            p.feedLine(300);
            // Barcode width 2 stays and 7 becomes 3; heights 0 and 256 both fall back to 0xA2
            // (162), and HRI positions 4 and -1 to 0.
            p.printBarcode(SMPWifi.BC_EAN_8, 2, 0, 4, "1");
            p.printBarcode(SMPWifi.BC_EAN_8, 7, 256, -1, "1");
            p.printQRcode(10, 0x29, "");
            p.printQRcode(17, 0x34, "");
            p.printQRcode(0, SMPWifi.QR_ERROR_LEVEL_M, "");
        });
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.write(bytes(0x1B, 0x4A, 255));
        want.write(bytes(0x1D, 0x77, 2, 0x1D, 0x68, 0xA2, 0x1D, 0x48, 0, 0x1D, 0x6B, 0x44, 1, '1'));
        want.write(bytes(0x1D, 0x77, 3, 0x1D, 0x68, 0xA2, 0x1D, 0x48, 0, 0x1D, 0x6B, 0x44, 1, '1'));
        // Expected QR size and error level per call: size 10 stays, 17 clamps to 16 and 0 to 1;
        // level 0x29 falls back to 0x30 and 0x34 to 0x33. Empty data leaves a store command with
        // length 3 and no payload.
        int[][] qr = {{10, 0x30}, {16, 0x33}, {1, 0x31}};
        for (int[] q : qr) {
            want.write(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, q[0], 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, q[1],
                    0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x50, 0x30, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30));
        }
        assertArrayEquals(want.toByteArray(), got);
    }

    @Test
    public void printsBitmapInBands() throws Exception {
        // 2 by 24 pixels is exactly one band: pixel (0,0) sets bit 0x80 of the first column's
        // first byte and pixel (1,23) sets bit 0x01 of the second column's last byte.
        Bitmap bitmap = Bitmap.createBitmap(2, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 23, Color.BLACK);
        byte[] got = print(p -> {
            // A null bitmap must send nothing; only the second call produces output.
            p.printBitmap(null);
            p.printBitmap(bitmap);
        });
        assertArrayEquals(bytes(0x1B, 0x33, 0, 0x1B, 0x2A, 0x21, 2, 0, 0x80, 0, 0, 0, 0, 0x01, 0x0A, 0x1B, 0x32), got);
    }

    @Test
    public void padsWithWhiteAndScalesWideBitmaps() throws Exception {
        // 30 rows need two 24-row bands; row 29 is the sixth row of the second band, bit 0x04 of
        // its first byte, and rows past 30 are padded as white. Transparent pixels also print as
        // white.
        Bitmap tall = Bitmap.createBitmap(1, 30, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.TRANSPARENT);
        tall.setPixel(0, 29, Color.BLACK);
        byte[] got = print(p -> p.printBitmap(tall));
        assertArrayEquals(bytes(0x1B, 0x33, 0, 0x1B, 0x2A, 0x21, 1, 0, 0, 0, 0, 0x0A,
                0x1B, 0x2A, 0x21, 1, 0, 0x04, 0, 0, 0x0A, 0x1B, 0x32), got);

        // Expected band counts come from scaling to 576 dots: 600*576/800 = 432 rows, 18 bands of
        // 24; 1080*576/1920 = 324 rows, 13.5 bands, rounded up to 14.
        int[][] sizes = {{800, 600, 18}, {1920, 1080, 14}};
        for (int[] size : sizes) {
            Bitmap wide = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            got = print(p -> p.printBitmap(wide));
            // Each band is a 5-byte header, 3 bytes for each of 576 columns and a line feed; the 3
            // and 2 added around the bands are the leading and trailing commands seen in the small
            // bitmap test.
            int band = 5 + 576 * 3 + 1;
            assertEquals(3 + size[2] * band + 2, got.length);
            // Width 576 sits in the first band header as low byte 64 then high byte 2.
            assertEquals(576 % 256, got[3 + 3] & 0xFF);
            assertEquals(576 / 256, got[3 + 4]);
        }
    }

    @Test
    public void printsBarcodes() throws Exception {
        byte[] got = print(p -> p.printBarcode(SMPWifi.BC_CODE128, 4, 80, SMPWifi.HRI_BELOW, "AB"));
        // Code 128 data gets '{' 'B' in front, so two characters give a length of 4.
        assertArrayEquals(bytes(0x1D, 0x77, 4, 0x1D, 0x68, 80, 0x1D, 0x48, 2,
                0x1D, 0x6B, 0x49, 4, '{', 'B', 'A', 'B'), got);
    }

    @Test
    public void printsQRcode() throws Exception {
        byte[] got = print(p -> p.printQRcode(4, SMPWifi.QR_ERROR_LEVEL_Q, "hi"));
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 4, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x32,
                0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 'h', 'i', 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30), got);

        // 253 characters plus the 3 fixed bytes make 256, which the length field must carry as low
        // byte 0 and high byte 1; bytes 16 to 24 skip the two 8-byte size and level commands.
        String data = new String(new char[253]).replace('\0', 'x');
        got = print(p -> p.printQRcode(4, SMPWifi.QR_ERROR_LEVEL_Q, data));
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 0, 1, 0x31, 0x50, 0x30), java.util.Arrays.copyOfRange(got, 16, 24));

        // The Korean character is sent as three bytes, giving length 3 + 3 = 6.
        got = print(p -> p.printQRcode(4, SMPWifi.QR_ERROR_LEVEL_Q, "\uD55C"));
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 6, 0, 0x31, 0x50, 0x30, 0xED, 0x95, 0x9C, 0x1D),
                java.util.Arrays.copyOfRange(got, 16, 28));
    }
}
