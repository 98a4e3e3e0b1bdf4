/*
 * Acts only when the filter is a QueryFilter with addCaptionField set and there is a result. For
 * each field with a code list it reads each row's value through valueOf and, when the value
 * matches a code, stores that code's caption. A single result is treated as a one-element list and
 * rows that are not RowBase are skipped; valueOf also reads Feature attributes, so map-service
 * features get captions too.
 */
package com.dradavo.data.general.interceptor;

import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.Field;
import com.dradavo.data.general.IQueryFilter;
import com.dradavo.data.general.ITable;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.gis.Feature;
import com.dradavo.data.interceptor.DbSelectType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.springframework.stereotype.Component;

/**
 * 查询后将代码字段的名称写入行的 currentObjects，键为 "<字段>_DESC"。
 */
@Component("convertCaptionInterceptor")
public class ConvertCaptionDbSelectInterceptor extends AbstractDbSelectInterceptor {

    @Override
    public void afterDbSelectOption(ITable table, IQueryFilter queryFilter, DbSelectType selectType, Object t, PageInfo pageInfo) {
        if (!(queryFilter instanceof QueryFilter) || !((QueryFilter) queryFilter).getAddCaptionField() || t == null) {
            return;
        }
        List rows = t instanceof List ? (List) t : Collections.singletonList(t);
        Field[] fields;
        try {
            fields = table.getFields();
        } catch (ServiceException e) {
            // The hook declares no checked exceptions, so a metadata failure surfaces unchecked
            // and fails the select.
            throw new IllegalStateException(e);
        }
        for (Field field : fields) {
            if (field.getCodeList() == null) {
                continue;
            }
            for (Object row : rows) {
                if (!(row instanceof RowBase)) {
                    continue;
                }
                Object code = valueOf((RowBase) row, field.getFieldName());
                // Compared as trimmed strings, so an Integer 2 matches code "2"; no match leaves
                // the row without a caption key.
                String caption = code == null ? null : captionOf(field.getCodeList(), code.toString());
                if (caption != null) {
                    ((RowBase) row).getCurrentObjects().put(field.getFieldName() + "_DESC", caption);
                }
            }
        }
    }

    /** 行中字段的值：新值、读出的值，或 Feature 的属性 */
    static Object valueOf(RowBase row, String fieldName) {
        // Pending and read values come first; Feature attributes are looked up by exact name only
        // when those give null.
        Object value = row.getByFieldName(fieldName);
        if (value == null && row instanceof Feature) {
            Object attributes = ((Feature) row).getAttributes();
            if (attributes instanceof Map) {
                value = ((Map) attributes).get(fieldName);
            } else if (attributes instanceof Element) {
                value = ((Element) attributes).elementText(fieldName);
            }
        }
        return value;
    }

    private static String captionOf(String codeList, String code) {
        // Splits pairs on commas and each pair on its first '=' only; pairs without '=' are
        // skipped and the first matching code wins. E.g. "1=A,2=B=C" with code "2" gives "B=C".
        for (String pair : codeList.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(code.trim())) {
                return kv[1].trim();
            }
        }
        return null;
    }

    @Override
    public String getInterceptorName() {
        return "convertCaption";
    }
}
