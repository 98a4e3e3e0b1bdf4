/*
 * Helpers for the platform server over HttpURLConnection. One opens a connection to a path
 * relative to the configured server URL, and the other reads a whole stream into a UTF-8 string.
 */
package com.dradavo.gis.util;

import com.dradavo.core.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 平台服务连接：服务器地址取自设置 platform.server.url
 */
public class ConnectionUtil {

    public static HttpURLConnection getConnection(String relativeUrl, String verb) throws IOException {
        // The relative URL is appended as is, so the slash between the server URL and the path
        // must come from one of the two strings.
        HttpURLConnection conn = (HttpURLConnection) new URL(Config.get("platform.server.url") + relativeUrl).openConnection();
        conn.setRequestMethod(verb);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        return conn;
    }

    public static String getResponseFromInputStreamBytes(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads 1024-byte chunks until read returns -1; a short final chunk writes only its n
        // bytes.
        for (int n; (n = is.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
