/*
 * Formats a Date with a pattern, building a new SimpleDateFormat on each call, so no formatter
 * instance is shared between threads.
 */
package com.dradavo.data.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String getStringTime(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
