/*
 * Fetches a URI with an HTTP GET, using a new client for each call. It either reads the whole
 * response body into a byte array or returns the open body stream, which the caller must read and
 * close.
 */
package com.oblatix.news.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;

import lombok.NonNull;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadUtil {
    public static byte[] download(@NonNull URI uri) throws IOException {
        HttpGet httpGet = new HttpGet(uri);
        HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
        InputStream is = httpResponse.getEntity().getContent();
        try {
            int growStep = 10240;
            byte[] buffer = new byte[growStep];
            int total = 0;
            // Each read fills the unused tail of the buffer. When the buffer is full its capacity
            // doubles (10240, then 20480, then 40960), and the final copy trims it to the bytes
            // actually read.
            for (int len = is.read(buffer, total, buffer.length - total);
                 len != -1;
                 len = is.read(buffer, total, buffer.length - total)) {
                total += len;
                if (total == buffer.length) buffer = Arrays.copyOf(buffer, buffer.length * 2);
            }
            return Arrays.copyOf(buffer, total);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static InputStream getStream(@NonNull URI uri) throws IOException {
        HttpGet httpGet = new HttpGet(uri);
        HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
        return httpResponse.getEntity().getContent();
    }
}
