/*
 * Sends a blocking HTTP GET to a full URL and returns the body, decoded as UTF-8, together with
 * the URL's path. The input stream is closed by try-with-resources, and the connection is
 * disconnected in finally, even when reading throws.
 */
package com.dradavo.gis.http;

import com.dradavo.gis.util.ConnectionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单的 HTTP GET 请求
 */
public class HttpRequest {

    public HttpRespons sendGet(String url) throws IOException {
        URL address = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) address.openConnection();
        conn.setRequestMethod("GET");
        try (InputStream in = conn.getInputStream()) {
            return new HttpRespons(ConnectionUtil.getResponseFromInputStreamBytes(in), address.getPath());
        } finally {
            conn.disconnect();
        }
    }
}
