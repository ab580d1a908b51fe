/*
 * Builds printer command byte sequences and sends them through one WifiService, which connects to
 * the given IP on port 9100 on its own thread. open creates that service and closes any earlier
 * one. Every other sending method writes straight to that service, so open must run and the
 * listener's onConnectionSuccess must fire before any send, because until then the service has no
 * connected thread to write with. Text is encoded with the charset in mLanguage. Bitmaps are
 * padded to 24-row bands and packed into column bytes, and barcode and QR calls clamp their
 * numeric arguments before sending.
 */
package com.eltarix.smpwifi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.StrictMode;

import com.eltarix.smpwifi.WifiService.WifiService;

import java.io.UnsupportedEncodingException;

public class SMPWifi {
    /**
     * Null until open runs; each open replaces it.
     */
    private WifiService mWifiService;
    /**
     * Charset name that sendText passes to String.getBytes; callers may change it before sending
     * text.
     */
    public String mLanguage = "EUC-KR";
    /*
     * 텍스트 정렬
     **/
    public static final int ALIGN_LEFT = 0x00;
    public static final int ALIGN_CENTER = 0x01;
    public static final int ALIGN_RIGHT = 0x02;

    //QR Code 복원 수준 L ~ H
    public static final int QR_ERROR_LEVEL_L = 0x30;
    public static final int QR_ERROR_LEVEL_M = 0x31;
    public static final int QR_ERROR_LEVEL_Q = 0x32;
    /**
     * printQRcode clamps errLevel between QR_ERROR_LEVEL_L and this value.
     */
    public static final int QR_ERROR_LEVEL_H = 0x33;

    //Barcode Type
    public static final int BC_UPC_A = 0x41;
    public static final int BC_UPC_E = 0x42;
    public static final int BC_EAN_13 = 0x43;
    public static final int BC_EAN_8 = 0x44;
    public static final int BC_CODE39 = 0x45;
    public static final int BC_ITF = 0x46;
    public static final int BC_CODABAR = 0x47;
    public static final int BC_CODE93 = 0x48;
    /**
     * Only this type makes printBarcode send a two-byte code set prefix, which the prefix's own
     * length byte also counts.
     */
    public static final int BC_CODE128 = 0x49;

    //HRI(Human Readable Interpretation)
    public static final int HRI_NONE = 0x00;
    public static final int HRI_ABOVE = 0x01;
    public static final int HRI_BELOW = 0x02;
    /**
     * printBarcode replaces any hri outside HRI_NONE to this value with HRI_NONE.
     */
    public static final int HRI_ABOVE_AND_BELOW = 0x03;

    public OnConnectionListener mConnectionListener;

    /**
     * Stores the listener and passes it to a service that already exists. open also hands it to
     * each new service, so it may be set before or after open.
     */
    public void setOnConnectionoListener(OnConnectionListener listener){
        mConnectionListener = listener;
        if(mWifiService != null){
            mWifiService.setOnConnectionListener(mConnectionListener);
        }
    }

    public void open(String ip) {
        // Permits everything under StrictMode for the calling thread. The write methods run on the
        // caller's thread, so network writes from the main thread are not rejected.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if(mWifiService != null){
            // The earlier connection is closed before it is replaced, which also reports
            // onConnectionLost if its socket was still open.
            mWifiService.close();
        }
        // Connecting starts in the background, and this returns before the result is known.
        mWifiService = new WifiService(ip, mConnectionListener);

        if(mConnectionListener != null){
            mWifiService.setOnConnectionListener(mConnectionListener);
        }
    }

    public void close(){
        // Requires an earlier open, since mWifiService is used unchecked.
        mWifiService.close();
    }

    public boolean isConnected(){
        // False when open was never called or the socket has not connected yet.
        if(mWifiService != null && mWifiService.isConnected()){
            return mWifiService.isConnected();
        }else{
            return false;
        }
    }

    public void sendData(byte[] data) {
        mWifiService.write(data);
    }

    public void reset(){
        byte[] buff = {
                0x1B, 0x40  // Reset the printer
        };
        mWifiService.write(buff);
    }

    public void formatString(boolean width, boolean height, boolean bold, boolean underline){
        // Builds one mode byte in which each flag ORs in its own bit. Width and bold give
        // 0x20|0x08 = 0x28, and all flags false send 0x00, clearing the four styles together.
        byte[] value = new byte[3];
        value[0] = 0x1B;
        value[1] = 0x21;
        value[2] = 0x00;
        if(width)
            value[2] |= 0x20;
        if(height)
            value[2] |= 0x10;
        if(bold)
            value[2] |= 0x08;
        if(underline)
            value[2] |= 0x80;
        mWifiService.write(value);
    }

    private void setBold() {
        byte[] vBold = new byte[3];
        vBold[0] = 0x1B;
        vBold[1] = 0x47;
        vBold[2] = 0x01;
        mWifiService.write(vBold);
    }

    public void sendText(String text){
        byte[] data = null;
        try {
            // A 0x0A byte follows the encoded text, so each call ends its own line.
            data = text.getBytes(mLanguage);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        mWifiService.write(data);
        mWifiService.write(new byte[]{0x0A});
    }

    public void paperCut() {
        byte[] data = {
                0x1D, 0x56, 66, 0x0A
        };

        mWifiService.write(data);
    }

    /*
    * 이미지 출력
    **/
    public void printBitmap(Bitmap bitmap){
        // A null bitmap sends nothing.
        if(bitmap != null){
            byte[] data = new byte[3];
            data[0] = 0x1B;
            // These are the same three bytes that setLineSpace(0) sends, written before any band.
            data[1] = 0x33;
            data[2] = 0x00;
            mWifiService.write(data);

            // 이미지 사이즈 체크 및 수정
            int max = 576;
            // Only images wider than 576 are scaled; narrower ones keep their width.
            if(bitmap.getWidth() > max){

                float width = bitmap.getWidth();
                float height = bitmap.getHeight();

                // Example: an 800x600 image is scaled by 576/800 to whole pixels, giving 576x432.
                height = Math.round(height * max / width);
                width = max;


                // 높이는 24의 배수로 만듬
                int bitCount = 24;
                // Rounds the height up to the next multiple of 24. For a 1000x700 image,
                // 700*576/1000 = 403.2 rounds to 403, and 403 becomes 16*24+24 = 408.
                if(height % bitCount != 0){
                    int temp  = (int)(height);
                    height = (temp / bitCount) * bitCount + bitCount;
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int)height, true);
            }

            int bitCount = 24;

            // 이미지 높이가 24의 배수가 아닌 경우 이미지 수정
            if(bitmap.getHeight() % bitCount != 0){
                int tmpHeight = bitmap.getHeight();
                tmpHeight = ((tmpHeight / bitCount) * bitCount + bitCount);

                Bitmap tmpBit = Bitmap.createBitmap(bitmap.getWidth(), tmpHeight, Bitmap.Config.ARGB_8888);
                Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Canvas canvas = new Canvas(tmpBit);
                // Both branches draw over a white ARGB_8888 canvas, so transparent pixels, whose
                // color channels read as zero and would count as dark, come out white.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, rect, rect, null);
                bitmap = tmpBit;
            } else {
                Bitmap tmpBit = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Canvas canvas = new Canvas(tmpBit);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, rect, rect, null);
                bitmap = tmpBit;
            }

            int tHeight = bitmap.getHeight();

            // Sends one 24-row band per pass. tHeight is a multiple of 24 here, so no band reads
            // past the bitmap.
            for (int lineCount = 0; lineCount < tHeight; lineCount += bitCount) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                height -= lineCount;
                if(height != bitCount)
                    height = bitCount;
                // Holds five header bytes and then three bytes per column, so a 576-wide band
                // takes 5+576*3 = 1733 bytes.
                byte[] lineData = new byte[5 + (width * (bitCount / 8))];
                lineData[0] = 0x1b;
                lineData[1] = 0x2a;
                lineData[2] = 0x21;
                // The width is split low byte first, so 576 gives nL 64 and nH 2.
                lineData[3] = (byte) (width % 256);         // nL
                lineData[4] = (byte) (width / 256);         // nH
                // Bitmap 데이터 읽기 좌상단 부터 Width 길이 만큼 24
                int[] pixels = new int[width * bitCount];

                int red = 0;
                int green = 0;
                int blue = 0;
                int pixel = 0;
                int dataIndex = 5;

                // Copies the band row by row, so row j of column i is pixels[j*width+i].
                bitmap.getPixels(pixels, 0, width, 0, lineCount, width, bitCount);
                int pCount = 0;
                // Each column fills three bytes from the top down, most significant bit first.
                // Rows 0-7 use masks 0x80 to 0x01 in the first byte, and the ninth row moves
                // dataIndex to the next byte.
                for (int i = 0; i < width; i++) {
                    pCount = 0;
                    for (int j = 0; j < bitCount; j++) {
                        pCount++;
                        if(pCount > 8){
                            pCount = 1;
                            dataIndex++;
                        }
                        pixel = pixels[j * width + i];
                        byte mask = (byte) (0x01 << (8 - pCount));
                        red = Color.red(pixel);
                        green = Color.green(pixel);
                        blue = Color.blue(pixel);
                        // A pixel is marked when its channel mean is below 128. (100,120,140)
                        // averages 120 and sets its bit, while (200,200,200) leaves it clear.
                        if ( (red + green + blue)/3 < 128) {
                            lineData[dataIndex] |= 0xff & mask;
                        }
                    }
                    // Moves dataIndex to the next column's first byte, since the inner loop stops
                    // on the current column's third byte.
                    dataIndex = 5 + (((i+1) * (bitCount / 8)));
                }

                mWifiService.write(lineData);
                mWifiService.write(new byte[]{0x0a});
            }
            // Sent once, after the last band.
            mWifiService.write(new byte[]{0x1b, 0x32});
        }
    }

    public void setAlignment(int type){
        byte[] data = new byte[3];
        data[0] = 0x1B;
        data[1] = 0x61;
        // type is cast to a byte without checks; the ALIGN_ constants give 0, 1 or 2.
        data[2] = (byte) type;

        mWifiService.write(data);
    }

    public void setLineSpace(int space) {
        // Values above 255 send nothing instead of being clamped, unlike feedLine.
        if(space > 255){
            return;
        }

        byte[] data = {
                27, 51, (byte) space
        };

        mWifiService.write(data);
    }

    public void feedLine(int line) {
        // Negative counts send nothing, while counts above 255 are clamped, so 300 sends 255.
        if(line < 0){
            return;
        }

        if(line > 255){
            line = 255;
        }

        byte[] data = {
                27, 74, (byte) line
        };

        mWifiService.write(data);
    }

    /*
    * 바코드 출력
    **/
    public void printBarcode(int type, int width, int height, int hri, String data){
        byte[] buff = null;

        // 바코드 폭 설정
        if(width < 2 || width > 6){
            width = 3;
        }

        buff = new byte[3];
        buff[0] = 0x1D;
        buff[1] = 0x77;
        buff[2] = (byte)width;
        mWifiService.write(buff, 3);

        // 바코드 높이 설정
        if(height <= 0 || height > 255){
            height = 0xA2;
        }

        buff = new byte[3];
        buff[0] = 0x1D;
        buff[1] = 0x68;
        buff[2] = (byte)height;
        mWifiService.write(buff, 3);

        // HRI 출력 여부 설정
        if(hri < HRI_NONE || hri > HRI_ABOVE_AND_BELOW){
            hri = HRI_NONE;
        }

        buff = new byte[3];
        buff[0] = 0x1D;
        buff[1] = 0x48;
        buff[2] = (byte)hri;
        mWifiService.write(buff, 3);

        // For CODE128 the length byte counts the data plus the two code set bytes, so "ABC123"
        // sends 8. Other types send the bare length, which is 6 for the same data.
        if(type == BC_CODE128){
            // CODE128 출력
            buff = new byte[6];
            buff[0] = 0x1D;
            buff[1] = 0x6B;
            buff[2] = (byte)type;
            buff[3] = (byte)(data.length() + 2);
            buff[4] = 0x7B;   // CODE128 코드셋
            buff[5] = 0x42;   // Code Set B
            mWifiService.write(buff, 6);
        }else{
            // 바코드 출력
            buff = new byte[4];
            buff[0] = 0x1D;
            buff[1] = 0x6B;
            buff[2] = (byte)type;
            // data.length() counts chars, which matches the bytes written next only when each char
            // encodes to one byte in the default charset.
            buff[3] = (byte)data.length();
            mWifiService.write(buff, 4);
        }

        // 입력받은 바코드 데이터를 출력
        mWifiService.write(data.getBytes(), data.length());

    }

    /*
    * QR code 출력
    **/
    public void printQRcode(int size, int errLevel, String qrData){
        // QR code 모듈 크기 설정
        byte[] data = new byte[8];

        // Module size is clamped to 1..16, so 0 sends 1 and 20 sends 16.
        if(size < 1){
            size = 1;
        }

        if(size > 16){
            size = 16;
        }

        // The buffer is reused for four 8-byte commands sent in order: size, error level, the
        // store header followed by the data, then the last command. Only bytes 3, 4, 6 and 7
        // change between them.
        data[0] = 0x1D;
        data[1] = 0x28;
        data[2] = 0x6B;
        data[3] = 0x03;
        data[4] = 0x00;
        data[5] = 0x31;
        data[6] = 0x43;
        data[7] = (byte)size;
        mWifiService.write(data, 8);

        // A level below L becomes L and one above H becomes H; for example, 0 sends 0x30.
        if(errLevel < QR_ERROR_LEVEL_L){
            errLevel = QR_ERROR_LEVEL_L;
        }

        if(errLevel > QR_ERROR_LEVEL_H){
            errLevel = QR_ERROR_LEVEL_H;
        }

        data[0] = 0x1D;
        data[1] = 0x28;
        data[2] = 0x6B;
        data[3] = 0x03;
        data[4] = 0x00;
        data[5] = 0x31;
        data[6] = 0x45;
        data[7] = (byte)errLevel;
        mWifiService.write(data, 8);

        data[0] = 0x1D;
        data[1] = 0x28;
        data[2] = 0x6B;
        // pL and pH count the encoded data bytes plus 3 (cn, fn, m). For example, 10 ASCII characters
        // give pL 13 and pH 0.
        data[3] = (byte)((qrData.getBytes().length + 3) % 256);
        data[4] = (byte)((qrData.getBytes().length + 3) / 256);
        data[5] = 0x31;
        data[6] = 0x50;
        data[7] = 0x30;
        mWifiService.write(data, 8);

        // One default-charset encoding gives both the count in pL/pH and the bytes sent, so the
        // two agree even for multi-byte characters.
        mWifiService.write(qrData.getBytes(), qrData.getBytes().length);

        // Sent only after the data bytes, ending the sequence.
        data[0] = 0x1D;
        data[1] = 0x28;
        data[2] = 0x6B;
        data[3] = 0x03;
        data[4] = 0x00;
        data[5] = 0x31;
        data[6] = 0x51;
        data[7] = 0x30;
        mWifiService.write(data, 8);
    }

    /**
     * Callbacks run on the service's threads, not the caller's. Success and failure come from the
     * connecting thread, and lost comes from the reading thread or from the thread calling close.
     */
    public interface OnConnectionListener{
        void onConnectionSuccess();
        void onConnectionFailed();
        void onConnectionLost();
    }
}
