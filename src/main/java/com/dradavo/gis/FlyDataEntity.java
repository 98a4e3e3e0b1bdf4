/*
 * Typed row for flight-route records. Each getter reads one named column as GlobalDataType.String
 * through the inherited getValue and casts it to String. Each setter stores the value under the
 * same name. The constants match column names declared by FlyDataService for FS_SYS_FLY.
 */
package com.dradavo.gis;

import com.dradavo.data.general.GlobalDataType;
import com.dradavo.data.general.RowBase;

public class FlyDataEntity extends RowBase<Object>
{
    private static final long serialVersionUID = 1L;
    //字段名称
    public static final String FIELD_FLY_NAME = "FLY_NAME";  //飞行路线名称 -字段名称
    public static final String FIELD_FLY_PARAMS = "FLY_PARAMS";  //飞行参数 -字段名称
    public static final String FIELD_STATE = "STATE";  //记录状态 -字段名称

    public String getFLY_NAME() {
        return (String) this.getValue(GlobalDataType.String, FIELD_FLY_NAME);
    }

    public void setFLY_NAME(String fLY_NAME) {
        this.setValue(FIELD_FLY_NAME, fLY_NAME);
    }	
    public String getFLY_PARAMS() {
        return (String) this.getValue(GlobalDataType.String, FIELD_FLY_PARAMS);
    }

    public void setFLY_PARAMS(String fLY_PARAMS) {
        this.setValue(FIELD_FLY_PARAMS, fLY_PARAMS);
    }	
    public String getSTATE() {
        return (String) this.getValue(GlobalDataType.String, FIELD_STATE);
    }

    public void setSTATE(String sTATE) {
        this.setValue(FIELD_STATE, sTATE);
    }	
}
