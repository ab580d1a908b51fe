package com.eltarix.smpwifi.WifiService;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.eltarix.smpwifi.SMPWifi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Holds one raw TCP connection to the printer. It is used as a plain object built by SMPWifi, not
 * bound as an Android service.
 */
public class WifiService extends Service {
    private Handler mHandler;

    // 소켓 연결된후 데이터를 주고 받기 위한 객체
    private ConnectedThread mConnectedThread;
    private String mIP = "";

    public WifiService() {
    }

    /**
     * Starts connecting right away on a separate thread, and the constructor returns before the
     * result is known. The listener is set before that thread starts, so no report is missed.
     */
    public WifiService(String IP, SMPWifi.OnConnectionListener listener){
        mIP = IP;
        mOnConnectionListener = listener;
        /// Connect to remote host
        mConnectThread = new ConnectThread();
        mConnectThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Only tears down an established connection. Before success there is nothing to close.
     */
    public void close(){
        if(mConnectedThread != null){
            mConnectedThread.closePort();
        }
    }

    /** 소켓 연결을 위한 스레드 */
    private ConnectThread mConnectThread;
    private class ConnectThread extends Thread {
        private Socket mWifiSocket;
        @Override
        public void run() {
            Socket tmp = null;
            try {
                // Port 9100 is the raw printing port. A failed connect reports onConnectionFailed
                // and ends the thread.
                tmp = new Socket(mIP , 9100);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("ManageConnectedSocket", "연결실패!!!");
                if(mOnConnectionListener != null){
                    mOnConnectionListener.onConnectionFailed();
                }
                return;
            }

            mWifiSocket = tmp;

            // Do work to manage the connection
            ManageConnectedSocket(mWifiSocket);
        }
    }

    private void ManageConnectedSocket(Socket socket){
        // 연결 성공
        Log.d("ManageConnectedSocket", "연결성공!!");
        // Gives the connect thread a Looper. Looper.loop() blocks afterwards, so this thread stays
        // alive until closePort quits the looper.
        Looper.prepare();
        mHandler = new Handler(Looper.myLooper());

        // 소켓이 연결 되었으므로 데이터를 주고 받기 위한 스레드
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        if(mOnConnectionListener != null){
            mOnConnectionListener.onConnectionSuccess();
        }
        Looper.loop();
    }

    /** 연결 후 실제 데이터 입/출력이 이루어지는 스레드 */
    private class ConnectedThread extends Thread {
        Socket mSocket;
        OutputStream mOutputStream;
        InputStream mInputStream;

        public ConnectedThread(Socket socket) {
            mSocket = socket;

            try {
                mOutputStream = socket.getOutputStream();
                mInputStream = socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            int bytes; // bytes returned from read()

            // Keep listening to the InputStream until the stream ends or an exception occurs
            while (true) {
                try {
                    Log.d("ConnectedThread - run", "read");

                    // Read from the InputStream
                    byte[] buff = new byte[64];
                    bytes = mInputStream.read(buff);
                    Log.d("ConnectedThread - run", "len:" + bytes);

                    if ( bytes == -1 ) {
                        // 연결끊김
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("ConnectedThread - run", "연결끊김");
                    break;
                }
            }

            // On end of stream or a read error, closes the port, which also reports
            // onConnectionLost.
            closePort();
        }

        /* Sends data to the remote device */
        private void writeData(byte[] data) {
            try {
                mOutputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void writeData(byte[] data, int length){
            try{
                mOutputStream.write(data, 0, length);
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        /* Shuts down the connection */
        private synchronized void closePort() {
            // Fires onConnectionLost once a connection: whichever of the reader and close() comes
            // first reports it, and the socket it nulls keeps the other from reporting again.
            if(mOnConnectionListener != null && mSocket != null){
                mOnConnectionListener.onConnectionLost();
            }
            if(mHandler != null){
                mHandler.getLooper().quit();
            }
            try {
                // The stream is closed but kept, so a later write fails with an IOException.
                if(mOutputStream != null){
                    mOutputStream.close();
                }


                if(mSocket != null){
                    mSocket.close();
                    mSocket = null;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private SMPWifi.OnConnectionListener mOnConnectionListener;
    public void setOnConnectionListener(SMPWifi.OnConnectionListener listener){
        mOnConnectionListener = listener;
    }

    public void write(byte[] data) {
        mConnectedThread.writeData(data);
    }

    public void write(byte[] data, int length){
        mConnectedThread.writeData(data, length);
    }

    public boolean isConnected(){
        // Returns false until the connect thread has finished and after closePort has nulled the
        // socket.
        if(mConnectedThread != null && mConnectedThread.mSocket != null && mConnectedThread.mSocket.isConnected()){
            return true;
        }else{
            return false;
        }
    }


}
