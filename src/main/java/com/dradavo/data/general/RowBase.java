/*
 * Reads prefer a pending value over a read one, and writes go only to the pending map, so
 * DbTable.save can still tell an existing row, which has read values, from a new one. DbTable.save
 * stores child rows after the parent, each carrying the parent's key.
 */
package com.dradavo.data.general;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 数据行：originalObjects 为读出的列值，currentObjects 为新值，childValues 为子表名到子表行的映射。
 */
public class RowBase<T> implements IRow, Serializable {
    private static final long serialVersionUID = 1L;

    private HashMap originalObjects = new HashMap();
    private HashMap currentObjects = new HashMap();
    private HashMap childValues = new HashMap();

    @Override
    public HashMap getOriginalObjects() {
        return originalObjects;
    }

    public void setOriginalObjects(HashMap originalObjects) {
        this.originalObjects = originalObjects;
    }

    @Override
    public HashMap getCurrentObjects() {
        return currentObjects;
    }

    public void setCurrentObjects(HashMap currentObjects) {
        this.currentObjects = currentObjects;
    }

    public HashMap getChildValues() {
        return childValues;
    }

    public void setChildValues(HashMap childValues) {
        this.childValues = childValues;
    }

    /** 新值优先，否则取读出的值 */
    public Object getByFieldName(String fieldName) {
        // containsKey, not a null check: after setValue("A", null), getByFieldName("A") is null
        // even if the table held a value.
        if (currentObjects.containsKey(fieldName)) {
            return currentObjects.get(fieldName);
        }
        return originalObjects.get(fieldName);
    }

    public void setValue(String fieldName, Object value) {
        currentObjects.put(fieldName, value);
    }

    /**
     * dataType is not used; same lookup as getByFieldName.
     */
    public Object getValue(GlobalDataType dataType, String fieldName) {
        return getByFieldName(fieldName);
    }
}
