/*
 * Typed row for bookmark records. Each getter reads one named column through the inherited
 * getValue as GlobalDataType.String and casts the result to String, and each setter writes the
 * value back under the same column name. The three name constants match columns that
 * BookMarkService declares for the bookmark table.
 */
package com.dradavo.gis;

import com.dradavo.data.general.GlobalDataType;
import com.dradavo.data.general.RowBase;

public class BookMarkEntity extends RowBase<Object>
{
    private static final long serialVersionUID = 1L;
    //字段名称
    public static final String FIELD_S_BOOK_NAME = "S_BOOK_NAME";  //书签名称 -字段名称
    public static final String FIELD_S_EXTENT = "S_EXTENT";  //范围 -字段名称
    public static final String FIELD_STATE = "STATE";  //记录状态 -字段名称

    public String getBOOK_NAME() {
        return (String) this.getValue(GlobalDataType.String, FIELD_S_BOOK_NAME);
    }

    public void setBOOK_NAME(String bOOK_NAME) {
        this.setValue(FIELD_S_BOOK_NAME, bOOK_NAME);
    }	
    public String getS_EXTENT() {
        return (String) this.getValue(GlobalDataType.String, FIELD_S_EXTENT);
    }

    public void setS_EXTENT(String s_EXTENT) {
        this.setValue(FIELD_S_EXTENT, s_EXTENT);
    }	
    public String getSTATE() {
        return (String) this.getValue(GlobalDataType.String, FIELD_STATE);
    }

    public void setSTATE(String sTATE) {
        this.setValue(FIELD_STATE, sTATE);
    }	
}
