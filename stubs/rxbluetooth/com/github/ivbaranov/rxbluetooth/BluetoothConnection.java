/*
 * Stand-in for the com.github.ivbaranov:rxbluetooth library, which the package registry does not
 * serve. Written from the app's calls (Lifecare10Activity): only the members it uses, over a
 * connected BluetoothSocket and RxJava 1.
 */
package com.github.ivbaranov.rxbluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rx.Emitter;
import rx.Observable;
import rx.schedulers.Schedulers;

public class BluetoothConnection {
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private Observable<Byte> observeInputStream;
    private volatile boolean connected = true;

    public BluetoothConnection(BluetoothSocket socket) throws Exception {
        this.socket = socket;
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    /**
     * Every byte read from the socket, read on an io thread. The stream is shared, so all
     * subscribers get the bytes of one reader. It completes at the end of the stream; a read error
     * goes to onError unless the connection was closed here.
     */
    public synchronized Observable<Byte> observeByteStream() {
        if (observeInputStream == null) {
            observeInputStream = Observable.create((Emitter<Byte> emitter) -> {
                byte[] buffer = new byte[1024];
                try {
                    int bytes;
                    while ((bytes = inputStream.read(buffer)) != -1) {
                        for (int i = 0; i < bytes; i++) {
                            emitter.onNext(buffer[i]);
                        }
                    }
                    emitter.onCompleted();
                } catch (IOException e) {
                    if (connected) {
                        emitter.onError(e);
                    }
                }
            }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).share();
        }
        return observeInputStream;
    }

    /**
     * Writes and flushes the bytes; false if the socket refused them.
     */
    public boolean send(byte[] bytes) {
        try {
            outputStream.write(bytes);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void closeConnection() {
        connected = false;
        try {
            socket.close();
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
