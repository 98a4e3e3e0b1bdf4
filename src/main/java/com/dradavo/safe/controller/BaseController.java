/*
 * Base for controllers that write a map to the servlet response as JSON using fastjson. Errors go
 * through the same writer as a single error entry with status 500.
 */
package com.dradavo.safe.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.dom4j.Node;

/**
 * 控制器基类：以 JSON 输出结果
 */
public class BaseController {

    /** 要素的 XML 属性（dom4j 节点）以其 XML 文本输出 */
    private static final ValueFilter XML_AS_TEXT = new ValueFilter() {
        @Override
        public Object process(Object object, String name, Object value) {
            // Any dom4j Node is replaced by its XML string before serialization; all other values
            // pass through unchanged.
            return value instanceof Node ? ((Node) value).asXML() : value;
        }
    };

    protected void OutputData(Map map, HttpServletResponse response) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JSON.toJSONString(map, XML_AS_TEXT));
    }

    protected void OutputError(String message, HttpServletResponse response) throws IOException {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("error", message);
        // The status is set before the body is written, because once output is committed the
        // status can no longer change.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        OutputData(map, response);
    }
}
