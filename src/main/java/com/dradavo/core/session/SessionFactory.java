/*
 * Wraps the current HTTP session in a Session whose methods prefix every attribute name with this
 * class's name; with no current request, reads return null and writes and removals do nothing.
 */
package com.dradavo.core.session;

import javax.servlet.http.HttpSession;

/**
 * 当前用户的会话对象（权限中心写入的 SQLList、Function、ScopeList、LayerList 等）
 */
public class SessionFactory {

    /**
     * E.g. name "Function" is stored under "com.dradavo.core.session.SessionFactory.Function",
     * apart from other session attributes.
     */
    private static final String PREFIX = SessionFactory.class.getName() + ".";

    public static Session getSession() {
        return new Session(CurrentSessionHelper.getCurrentSession());
    }

    public static class Session {
        private final HttpSession httpSession;

        Session(HttpSession httpSession) {
            this.httpSession = httpSession;
        }

        public Object getObject(String name) {
            return httpSession == null ? null : httpSession.getAttribute(PREFIX + name);
        }

        public void setObject(String name, Object value) {
            if (httpSession != null) {
                httpSession.setAttribute(PREFIX + name, value);
            }
        }

        public void removeObject(String name) {
            if (httpSession != null) {
                httpSession.removeAttribute(PREFIX + name);
            }
        }
    }
}
