/*
 * Finds the servlet request bound to the current thread through Spring's RequestContextHolder, and
 * that request's session.
 */
package com.dradavo.core.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前线程正在处理的请求及其会话
 */
public class CurrentSessionHelper {

    public static HttpServletRequest getCurrentRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // No attributes, as on a thread not serving a request, or non-servlet attributes give
        // null.
        if (attributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) attributes).getRequest();
        }
        return null;
    }

    /** the session of the request being served, or null when no request is */
    public static HttpSession getCurrentSession() {
        HttpServletRequest request = getCurrentRequest();
        // getSession() creates a session when the request has none, so null comes only from a
        // missing request.
        return request == null ? null : request.getSession();
    }
}
