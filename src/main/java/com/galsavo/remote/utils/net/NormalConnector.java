/*
 * Fetches one application's icon over an already open pair of streams. getBitmapBytes sends a
 * frame carrying the path length and the path, then reads the reply in order: a 4-byte total
 * length, a 6-byte code, a 4-byte path length, the echoed path, a 4-byte icon length and the icon
 * bytes. readBytes does the exact-length reads and returns null on an early end of stream. The
 * method returns the icon bytes, or null on a negative path length, a short stream or any
 * exception.
 */
package com.galsavo.remote.utils.net;

import android.util.Log;

import com.galsavo.remote.utils.ReceiveDataUtils;
import com.galsavo.remote.utils.SendDataUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class NormalConnector {
    private int times = 0;

    public byte[] getBitmapBytes(String appPath, OutputStream os,
                                 InputStream receiveStream) {
        times = 0;
        byte[] result = null;
        ArrayList slist = new ArrayList<>();
        byte[] sendData = null;

        // The length goes first as a decimal string tagged Integer, then the path itself, and
        // ParseSendData packs both into one frame.
        slist.add(SendDataUtils.pacString("Integer", "" + appPath.length()));
        slist.add(SendDataUtils.pacString("String", appPath));

        sendData = SendDataUtils.ParseSendData(slist,
                (short) 264);
        try {

            if (null != os)
                os.write(sendData);
            if (null != os)
                os.flush();
            byte[] sumlen = new byte[4];
            // DataInputStream adds no buffering, so a fresh wrapper on each read loses no bytes.
            // readFully blocks until the buffer is full or throws EOFException.
            if (null != receiveStream)
                new DataInputStream(receiveStream).readFully(sumlen);
            // The total length is only logged, and the reads below are driven by the inner length
            // fields.
            int sumL = ReceiveDataUtils.bytesToInt(sumlen, 0);
            Log.e("------sumLen------", appPath + " : " + sumL);
            // The 6-byte code is read only to advance the stream and is not checked.
            byte[] code = new byte[6];
            if (null != receiveStream)
                new DataInputStream(receiveStream).readFully(code);
            byte[] pathLenBytes = new byte[4];
            if (null != receiveStream)
                new DataInputStream(receiveStream).readFully(pathLenBytes);
            int appPathLen = ReceiveDataUtils.bytesToInt(pathLenBytes, 0);
            Log.e("------appPathLen------", appPath + " : " + appPathLen);
            // A negative path length stops the method before any further read.
            if (appPathLen < 0) {
                return null;
            }
            byte[] pathBytes = null;
            if (null != receiveStream)
                pathBytes = readBytes(receiveStream, appPathLen);
            byte[] iconLenBytes = new byte[4];
            if (null != receiveStream)
                new DataInputStream(receiveStream).readFully(iconLenBytes);
            int iconLen = ReceiveDataUtils.bytesToInt(iconLenBytes, 0);
            Log.e("------appIconLen------", appPath + " : " + iconLen);
            byte[] bytes = readBytes(receiveStream, iconLen);
            // stream ended before the whole icon arrived
            if (bytes == null) {
                return null;
            }
            result = bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads exactly len bytes; for len 20000 with full reads, that is 8192, then 8192, then 3616.
     * A len of 0 yields an empty array, and a negative len or an early end of stream yields null.
     */
    private static byte[] readBytes(InputStream in, int len) throws IOException {
        if (len < 0) {
            return null;
        }
        // Initial capacity is capped at 8192, so a large claimed length allocates nothing up front
        // and the buffer grows only as data arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] buf = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int size = in.read(buf, 0, Math.min(remaining, buf.length));
            if (size < 0) {
                return null;
            }
            out.write(buf, 0, size);
            remaining -= size;
        }
        return out.toByteArray();
    }
}
