/*
 * Used around caption conversion for features: call convertShortCaptionField, run caption
 * conversion on the same list, then, only when the returned array is not null, pass it to hyData.
 * Both methods change the features' currentObjects in place.
 */
package com.dradavo.data.general.interceptor;

import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.Field;
import com.dradavo.data.general.ITable;
import com.dradavo.data.gis.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图服务返回的属性名可能是字段名的短名（shapefile 的字段名最多 10 个字符）。
 * convertShortCaptionField 先把短名属性的值按完整字段名放入 currentObjects，供代码转换使用；
 * hyData 在转换后还原：去掉临时值，把 "<字段>_DESC" 改挂到短名下。
 */
public class ConvertCaptionFieldShortCodeUtil {

    static final int SHORT_NAME_LENGTH = 10;

    /** "短名=字段名" 对，无需转换时为 null */
    public static String[] convertShortCaptionField(ITable table, List<Feature> features) throws ServiceException {
        List<String> pairs = new ArrayList<String>();
        for (Field field : table.getFields()) {
            String name = field.getFieldName();
            // Only coded names longer than ten characters can differ from their short form.
            if (field.getCodeList() == null || name.length() <= SHORT_NAME_LENGTH) {
                continue;
            }
            // E.g. "S_LANDUSETYPE" gives short name "S_LANDUSET".
            String shortName = name.substring(0, SHORT_NAME_LENGTH);
            boolean used = false;
            for (Feature feature : features) {
                Object value = ConvertCaptionDbSelectInterceptor.valueOf(feature, shortName);
                // Copies only where the full name yields nothing, so features already carrying it
                // keep their own value.
                if (value != null && ConvertCaptionDbSelectInterceptor.valueOf(feature, name) == null) {
                    feature.getCurrentObjects().put(name, value);
                    used = true;
                }
            }
            if (used) {
                pairs.add(shortName + "=" + name);
            }
        }
        return pairs.isEmpty() ? null : pairs.toArray(new String[0]);
    }

    public static void hyData(List<Feature> features, String[] pairs) {
        for (String pair : pairs) {
            String shortName = pair.split("=")[0];
            String name = pair.split("=")[1];
            for (Feature feature : features) {
                // The full-name value is removed from every feature in the list.
                feature.getCurrentObjects().remove(name);
                // E.g. S_LANDUSETYPE_DESC moves to S_LANDUSET_DESC; features with no caption keep
                // none.
                Object caption = feature.getCurrentObjects().remove(name + "_DESC");
                if (caption != null) {
                    feature.getCurrentObjects().put(shortName + "_DESC", caption);
                }
            }
        }
    }
}
