/*
 * Prints one sample receipt on a real network printer: it opens SMPWifi to the address from the
 * printer.ip property, waits on a latch for the connection listener, then sends formatting, text,
 * two barcodes, a QR code and a drawn bitmap before feeding, cutting and closing. Both the success
 * and failure callbacks release the latch, and a flag set only on success decides whether any
 * printing happens.
 */
package com.eltarix.smpwifi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an app writes to print one receipt. Not part of the normal test run; start it with
 * mvn -B test -Dtest=PrintExample -Dprinter.ip=127.0.0.1
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    @Test
    public void printReceipt() throws Exception {
        // Without the property the example targets the loopback address; the messages name port
        // 9100.
        String ip = System.getProperty("printer.ip", "127.0.0.1");
        CountDownLatch result = new CountDownLatch(1);
        // A one-element array because the anonymous listener can only capture effectively final
        // locals; success and failure both count the latch down, so this flag is what tells them
        // apart.
        boolean[] connected = {false};

        SMPWifi printer = new SMPWifi();
        printer.setOnConnectionoListener(new SMPWifi.OnConnectionListener() {
            public void onConnectionSuccess() { connected[0] = true; result.countDown(); }
            public void onConnectionFailed() { result.countDown(); }
            public void onConnectionLost() { System.out.println("connection to " + ip + " ended"); }
        });
        printer.open(ip);
        // The await result is ignored: a timeout leaves connected false and falls into the early
        // return.
        result.await(10, TimeUnit.SECONDS);
        if (!connected[0]) {
            System.out.println("could not connect to the printer at " + ip + ":9100");
            return;
        }

        printer.reset();
        printer.setAlignment(SMPWifi.ALIGN_CENTER);
        printer.formatString(true, true, true, false);
        printer.sendText("SMP CAFE");
        printer.formatString(false, false, false, false);
        printer.sendText("영수증");
        printer.setAlignment(SMPWifi.ALIGN_LEFT);
        printer.setLineSpace(40);
        printer.sendText("Coffee            4,500");
        printer.formatString(false, false, false, true);
        printer.sendText("Total             4,500");
        printer.formatString(false, false, false, false);
        printer.feedLine(30);
        printer.printBarcode(SMPWifi.BC_CODE128, 3, 80, SMPWifi.HRI_BELOW, "ORDER-0042");
        printer.printBarcode(SMPWifi.BC_EAN_13, 3, 80, SMPWifi.HRI_BELOW, "880123456789");
        printer.printQRcode(6, SMPWifi.QR_ERROR_LEVEL_M, "ORDER-0042");

        // An 800-dot-wide image; the tests expect bitmaps wider than 576 dots to be scaled down to
        // 576, so this logo prints at that width.
        Bitmap logo = Bitmap.createBitmap(800, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(logo);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(100, 20, 700, 80, paint);
        printer.printBitmap(logo);

        printer.feedLine(60);
        printer.paperCut();
        printer.close();
        System.out.println("receipt sent to " + ip + ":9100");
    }
}
