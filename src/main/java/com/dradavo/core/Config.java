/*
 * Loads config.properties from the classpath root once, at class initialisation, into a shared
 * Properties object; get looks each key up with a JVM system property of the same name taking
 * precedence, and the other getters call get with fixed keys.
 */
package com.dradavo.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 系统配置，读取类路径上的 config.properties；系统属性同名时优先。
 */
public class Config {

    private static final Properties props = new Properties();

    static {
        try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String get(String key) {
        String value = System.getProperty(key, props.getProperty(key));
        // Blank or whitespace-only values count as absent and give null; others come back trimmed,
        // so " a " returns "a".
        return (value == null || value.trim().equals("")) ? null : value.trim();
    }

    public static String getSystemCode() {
        return get("system.code");
    }

    /** "xmin,ymin,xmax,ymax", or null when the settings leave it out */
    public static String getMaxExtent() {
        return get("map.maxExtent");
    }

    public static String getWkid() {
        return get("map.wkid");
    }

    public static String getGeometryServiceUrl() {
        return get("geometry.service.url");
    }
}
