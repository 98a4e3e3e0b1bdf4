/*
 * Supplies the metadata for the flight-route table FS_SYS_FLY. The private constructor hands the
 * table name to SysTableBase, and getTableFields lazily builds and caches nine column definitions
 * keyed by upper-cased name. The remaining overrides give a caption, a null relation node and
 * OBJECTID as the ID column, matching the field marked as key in the map.
 */
package com.dradavo.gis;

import com.dradavo.data.general.GlobalDataType;
import com.dradavo.data.metadata.MetadataField;
import com.dradavo.data.metadata.RelationNode;
import com.dradavo.data.metadata.systable.ISystemTable;
import com.dradavo.data.metadata.systable.SysTableBase;

import java.util.HashMap;

import org.springframework.stereotype.Component;

/**
 * 地图飞行路线
 */
@Component("FlyService")
public class FlyDataService extends SysTableBase implements ISystemTable 
{
    /**
     * Holds the column definitions once built. It is null before the first getTableFields call.
     */
    private HashMap<String, MetadataField> fields;
    public static final String TABLE_NAME="FS_SYS_FLY";
    /**
     * Spring can instantiate this component despite the private constructor, because it creates
     * beans through reflection.
     */
    private FlyDataService(){
        super(TABLE_NAME);
    }
    @Override
    public HashMap<String, MetadataField> getTableFields() 
    { 
        // Built only on the first call. Later calls skip straight to the return and share one map
        // instance, so edits to it are visible to every later caller.
        if (fields==null){
            this.fields = new HashMap<String,MetadataField>();
            MetadataField itemField;
            //主键 -字段说明
            itemField=new MetadataField();
            itemField.setFieldName("OBJECTID");
            itemField.setDataType(GlobalDataType.Int32);
            itemField.setFieldID(1);
            itemField.setFieldAliasName("主键");
            // OBJECTID is the only key and auto-increment field, and unlike the others it never
            // sets AllowNull to true.
            itemField.setIsKey(true);
            itemField.setIsAuto(true);
            itemField.setCanShow(true);
            // Each key is toUpperCase().trim() of the field name. All nine names are already
            // upper-case, so each is stored exactly as written.
            this.fields.put(itemField.getFieldName().toUpperCase().trim(),itemField);
            //版本 -字段说明
            itemField=new MetadataField();
            itemField.setFieldName("I_VERSION");
            itemField.setDataType(GlobalDataType.Int32);
            itemField.setFieldID(2);
            itemField.setFieldAliasName("版本");
            itemField.setCanShow(true);
            itemField.setAllowNull(true);
            this.fields.put(itemField.getFieldName().toUpperCase().trim(),itemField);
            //飞行路线名称 -字段说明
            itemField=new MetadataField();
            itemField.setFieldName("FLY_NAME");
            itemField.setDataType(GlobalDataType.String);
            // Field IDs follow declaration order from 1 to 9. FLY_NAME is 3 and FLY_PARAMS is 4.
            itemField.setFieldID(3);
            itemField.setFieldAliasName("飞行路线名称");
            itemField.setCanShow(true);
            itemField.setAllowNull(true);
            this.fields.put(itemField.getFieldName().toUpperCase().trim(),itemField);
            //飞行参数 -字段说明
            itemField=new MetadataField();
            itemField.setFieldName("FLY_PARAMS");
            itemField.setDataType(GlobalDataType.String);
            itemField.setFieldID(4);
            itemField.setFieldAliasName("飞行参数");
            // FLY_PARAMS alone carries a maximum length, 4000, which suits longer parameter text
            // than the other string columns.
            itemField.setMaxLen(4000);
            itemField.setCanShow(true);
            itemField.setAllowNull(true);
            this.fields.put(itemField.getFieldName().toUpperCase().trim(),itemField);
            //记录状态 -字段说明
            itemField=new MetadataField();
            itemField.setFieldName("STATE");
            itemField.setDataType(GlobalDataType.String);
            itemField.setFieldID(5);
            itemField.setFieldAliasName("记录状态");
            itemField.setCanShow(true);
            itemField.setAllowNull(true);
            this.fields.put(itemField.getFieldName().toUpperCase().trim(),itemField);
            //创建人ID -字段说明
            itemField=new MetadataField();
            itemField.setFieldName("CREATE_USERID");
            itemField.setDataType(GlobalDataType.String);
            itemField.setFieldID(6);
            itemField.setFieldAliasName("创建人ID");
            itemField.setCanShow(true);
            itemField.setAllowNull(true);
            this.fields.put(itemField.getFieldName().toUpperCase().trim(),itemField);
            //创建时间 -字段说明
            itemField=new MetadataField();
            // The two timestamp columns use DateTime, and the two user ID columns are strings.
            itemField.setFieldName("CREATE_DATE");
            itemField.setDataType(GlobalDataType.DateTime);
            itemField.setFieldID(7);
            itemField.setFieldAliasName("创建时间");
            itemField.setCanShow(true);
            itemField.setAllowNull(true);
            this.fields.put(itemField.getFieldName().toUpperCase().trim(),itemField);
            //最后修改人ID -字段说明
            itemField=new MetadataField();
            itemField.setFieldName("UPDATE_USERID");
            itemField.setDataType(GlobalDataType.String);
            itemField.setFieldID(8);
            itemField.setFieldAliasName("最后修改人ID");
            itemField.setCanShow(true);
            itemField.setAllowNull(true);
            this.fields.put(itemField.getFieldName().toUpperCase().trim(),itemField);
            //最后修改时间 -字段说明
            itemField=new MetadataField();
            itemField.setFieldName("UPDATE_DATE");
            itemField.setDataType(GlobalDataType.DateTime);
            itemField.setFieldID(9);
            itemField.setFieldAliasName("最后修改时间");
            itemField.setCanShow(true);
            itemField.setAllowNull(true);
            this.fields.put(itemField.getFieldName().toUpperCase().trim(),itemField);
        }
        return this.fields; }

    @Override
    public String getBaseInfo() { 
        // Caption returned for the table.
        return "飞行路线";
    }

    @Override
    public RelationNode getTableRelation() {
        // This table has no relation node.
        return null;
    }
    @Override
    public String getIDFieldName() {
        // This must match the key field's name in getTableFields for the ID column and the field
        // map to agree.
        return "OBJECTID"; 
    }	

}
