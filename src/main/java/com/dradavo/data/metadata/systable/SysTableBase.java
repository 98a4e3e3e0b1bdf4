/*
 * Stores the table name for system tables; subclasses still supply the fields, base info, relation
 * and ID field.
 */
package com.dradavo.data.metadata.systable;

/**
 * 系统表基类：数据层按 getTableFields 提供该表，表不存在时创建。
 */
public abstract class SysTableBase implements ISystemTable {

    private final String tableName;

    protected SysTableBase(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
