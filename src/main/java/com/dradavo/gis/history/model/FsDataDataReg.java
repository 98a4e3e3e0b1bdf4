/*
 * Plain holder for one data-registration record: IDs for the table, its connection and its
 * service, plus the table name, alias and group name, all held as strings. Accessors store and
 * return values without checks, so unset fields stay null. FsHistoryProject reuses it unchanged.
 */
package com.dradavo.gis.history.model;

public class FsDataDataReg {
    private String tableId;
    private String tableName;
    private String tableAliasName;
    /**
     * The accessors copy this spelling exactly (getI_GroupName), so renaming the field alone does
     * not change how the value is read or written.
     */
    private String I_GroupName;
    private String connectionID;
    private String serviceID;

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableAliasName() {
        return tableAliasName;
    }

    public void setTableAliasName(String tableAliasName) {
        this.tableAliasName = tableAliasName;
    }

    public String getI_GroupName() {
        return I_GroupName;
    }

    public void setI_GroupName(String I_GroupName) {
        this.I_GroupName = I_GroupName;
    }

    public String getConnectionID() {
        return connectionID;
    }

    public void setConnectionID(String connectionID) {
        this.connectionID = connectionID;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }
}
