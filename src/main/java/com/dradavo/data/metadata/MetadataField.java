/*
 * Column description for tables defined in code, adding type, numeric ID, key, auto-generation,
 * nullability and length settings to the general Field. It only holds values: accessors store and
 * return them without validation, so an unset instance has a null type, zero ID and length, and
 * all flags false.
 */
package com.dradavo.data.metadata;

import com.dradavo.data.general.Field;
import com.dradavo.data.general.GlobalDataType;

/**
 * 代码中定义的表的字段
 */
public class MetadataField extends Field {
    private GlobalDataType dataType;
    private int fieldID;
    private boolean isKey;
    private boolean isAuto;
    private boolean allowNull;
    /**
     * Zero until set; nothing here tells an unset length apart from a real zero.
     */
    private int maxLen;

    public GlobalDataType getDataType() {
        return dataType;
    }

    public void setDataType(GlobalDataType dataType) {
        this.dataType = dataType;
    }

    public int getFieldID() {
        return fieldID;
    }

    public void setFieldID(int fieldID) {
        this.fieldID = fieldID;
    }

    public boolean getIsKey() {
        return isKey;
    }

    public void setIsKey(boolean isKey) {
        this.isKey = isKey;
    }

    public boolean getIsAuto() {
        return isAuto;
    }

    public void setIsAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }

    public boolean getAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }
}
