/*
 * Performs a blocking HTTP GET and returns the response body decoded as UTF-8. It returns an empty
 * string when the status is not 200 or when an exception occurs before decoding. Because it does
 * network I/O, it must run off the Android main thread.
 */
package com.galsavo.remote.utils.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCheckUtils {
    public static String http_get(String url_str) {
        URL url = null;
        InputStream is = null;
        String res = "";
        try {
            url = new URL(url_str);
            HttpURLConnection http = (HttpURLConnection) url
                    .openConnection();
            // The status comes from one connection and the body from a second connection opened on
            // the same URL, so the server receives two requests.
            if (http.getResponseCode() == 200) {
                is = url.openConnection().getInputStream();
            } else {
                return res;
            }
            int length = -1;
            // Each read fills up to 512000 bytes, and the loop appends every chunk until the
            // stream reports its end.
            int size = 512 * 1000;
            byte[] buf = new byte[size];

            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            while ((length = is.read(buf)) != -1) {
                builder.write(buf, 0, length);
            }
            res = builder.toString("utf-8");
            Log.e("32******", res+"**********");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }
}
