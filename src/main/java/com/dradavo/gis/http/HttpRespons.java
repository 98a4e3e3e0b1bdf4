/*
 * Immutable pair of a response body and the path of the requested URL, both set once in the
 * constructor.
 */
package com.dradavo.gis.http;

/**
 * HTTP 响应：正文与请求地址的路径
 */
public class HttpRespons {
    private final String content;
    private final String path;

    public HttpRespons(String content, String path) {
        this.content = content;
        this.path = path;
    }

    public String getContent() {
        return content;
    }

    public String getPath() {
        return path;
    }
}
