/*
 * One field's metadata: name, display alias, visibility flag and optional code list. DbTable fills
 * it from metadata rows or catalogue columns, and ConvertCaptionDbSelectInterceptor reads the code
 * list to add captions.
 */
package com.dradavo.data.general;

/**
 * 字段元数据；新建的字段不显示。
 */
public class Field {
    private String fieldName;
    private String fieldAliasName;
    private boolean canShow;
    /** 代码值与名称，形如 "1=住宅,2=商业"；无代码时为 null */
    private String codeList;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldAliasName() {
        return fieldAliasName;
    }

    public void setFieldAliasName(String fieldAliasName) {
        this.fieldAliasName = fieldAliasName;
    }

    public boolean getCanShow() {
        return canShow;
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }

    public String getCodeList() {
        return codeList;
    }

    public void setCodeList(String codeList) {
        this.codeList = codeList;
    }
}
