/*
 * Copies the tables listed for one archive batch in FS_HISTORY_ITEM and registers each copy, then
 * records item and batch status. For each item not yet archived (I_GDZT other than 1),
 * copyHistoryData clears what an earlier run left under the backup name. It then optionally adds a
 * service connection row and duplicates the source's rows in the data-reg, table and
 * table-metadata registries under the backup name. Last, it builds the physical copy with CREATE
 * TABLE AS SELECT. Items end at status 1 on success or 2 on failure, with failures rolled back
 * through deldata. The batch row in FS_HISTORY_INFO gets 1 only when no item of the batch is left
 * at another status. delHistoryData undoes archived items the same way.
 */
package com.dradavo.gis.service;

import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.GlobalDataType;
import com.dradavo.data.general.IRow;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.general.UpdateFilter;
import com.dradavo.data.metadata.IMetadataTable;
import com.dradavo.data.metadata.IMetadataWorkspace;
import com.dradavo.data.metadata.entity.DataConnectionTable;
import com.dradavo.data.metadata.entity.DataDataRegTable;
import com.dradavo.data.metadata.entity.DataTableMetadataTable;
import com.dradavo.data.metadata.entity.DataTableRelationTable;
import com.dradavo.data.metadata.entity.DataTableTable;
import com.dradavo.data.util.DateUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("historyDataService")
public class HistoryDataService {

    Logger logger = Logger.getLogger(HistoryDataService.class);

    /**
     * Registry tables that copies are added to and removed from; the delete helpers match rows by
     * the backup name in S_TABLEID, while connectionTable rows are matched by S_URL_CONNECTIONID.
     */
    @Autowired
    DataConnectionTable connectionTable;
    @Autowired
    DataDataRegTable dataRegTable;
    @Autowired
    DataTableTable metadataTable;
    @Autowired
    DataTableMetadataTable tableMetadataTable;
    @Autowired
    DataTableRelationTable tableRelationTable;

    /**
     * Opens tables by name; its tables are used both for status updates and as a handle to a
     * workspace that runs raw SQL.
     */
    @Autowired
    IMetadataWorkspace metadataWorkspace;

    private IMetadataTable openTable(String tableName) throws ServiceException {
        return metadataWorkspace.openTable(tableName);
    }

    /**
     * Passes the id through BigDecimal so only a plain number is put into the where strings, e.g.
     * " 007 " becomes "7"; a non-numeric id throws NumberFormatException and a null id throws
     * NullPointerException.
     */
    private String toNumericId(String gdID) {
        return new BigDecimal(gdID.trim()).toPlainString();
    }

    /**
     * 复制历史数据
     *
     * @return
     * @throws ServiceException
     */
    public String copyHistoryData(String gdID) throws ServiceException {

        // Items already at status 1 are skipped, so running the batch again only retries items
        // that failed or were never tried.
        gdID = toNumericId(gdID);
        QueryFilter queryFilter = new QueryFilter();
        queryFilter.setWhereString(" I_GDID ='" + gdID + "'");
        IMetadataTable iTable = null;
        try {
            // If the item table cannot be opened, "fail" is returned before any item or batch
            // status is changed.
            iTable = openTable("FS_HISTORY_ITEM");
        } catch (ServiceException e) {

            e.printStackTrace();
            return "fail";
        }
        List<RowBase> rows = iTable.getEntityList(queryFilter);

        for (RowBase rowBase : rows) {
            HashMap originalObj = rowBase.getOriginalObjects();
            // The status column is read as BigDecimal; a row whose I_GDZT is null throws
            // NullPointerException out of the method and stops the whole batch.
            BigDecimal BigGdzt = (BigDecimal) originalObj.get("I_GDZT");
            int gdzt = BigGdzt.intValue();
            if (gdzt == 1) {
                continue;
            }
            String s_TableName = (String) originalObj.get("S_OTABLENAME");
            String new_TableName = (String) originalObj.get("S_TABLENAME");
            String new_Url = (String) originalObj.get("S_URL");

            // 时间加上条目编号，各条目的服务编号与组名互不相同
            String randomTime = DateUtil.getStringTime("yyyyMMddHHmmssSSS", new Date()) + "_" + originalObj.get("I_ID");
            // The 17-digit timestamp plus "_" and the item's I_ID, e.g. "History_<timestamp>_5",
            // keeps group and service ids apart for items handled in the same millisecond.
            String groupName = "History_" + randomTime;

            String s_urlID = null;

            logger.debug("将表(" + s_TableName + ")备份为表( " + new_TableName + ")...");

            // Removes registry rows and any table already under the backup name so the inserts and
            // CREATE TABLE below do not collide with a previous run; s_urlID is still null, so no
            // connection row is touched here.
            deldata(gdID, s_TableName, new_TableName, null);

            try {
                // A connection row is created only for a non-empty S_URL; otherwise s_urlID stays
                // null and the data-reg copy keeps the source's S_SERVICEID.
                if (new_Url != null && !new_Url.equals("")) {
                    s_urlID = "URL_" + randomTime;
                    this.toFsDataService(originalObj, s_urlID);
                }
                // Registry rows come first and the physical table last, so a failure in any step
                // leaves no table behind; any exception marks the item 2 and removes everything
                // created so far, including the connection row via s_urlID.
                this.toFsDataDataReg(s_TableName, new_TableName, groupName, s_urlID);
                this.toFsDataTable(s_TableName, new_TableName, groupName);
                this.toFsDataTableMetadata(s_TableName, new_TableName);
                this.createPhysicsTable(s_TableName, new_TableName);

            } catch (Exception e) {
                e.printStackTrace();
                setItemGdztFail(gdID, s_TableName, new_TableName, s_urlID);
                continue;
            }

            setItemGdztSuccess(gdID, new_TableName);
        }

        // The batch counts as done only when a fresh query finds no item of this gdID with status
        // other than 1, which includes items that failed in earlier runs.
        if (checkItemsGdzt(gdID)) {
            setInfoGdztSuccess(gdID);
            return "success";
        }

        setInfoGdztFail(gdID);
        return "fail";
    }

    public String delHistoryData(String gdID) throws ServiceException {
        // Only archived items (status 1) are undone. Each is set to 2 and its copies are deleted.
        // The batch is always set to 2 and "delSuccess" is returned. Unlike copyHistoryData, a
        // failure to open the item table propagates as ServiceException.
        gdID = toNumericId(gdID);
        QueryFilter queryFilter = new QueryFilter();
        queryFilter.setWhereString(" I_GDID ='" + gdID + "'");
        IMetadataTable iTable = openTable("FS_HISTORY_ITEM");
        List<RowBase> rows = iTable.getEntityList(queryFilter);

        for (RowBase rowBase : rows) {
            HashMap originalObj = rowBase.getOriginalObjects();
            BigDecimal BigGdzt = (BigDecimal) originalObj.get("I_GDZT");
            int gdzt = BigGdzt.intValue();
            // 只删除已归档的副本
            if (gdzt != 1) {
                continue;
            }
            String new_TableName = (String) originalObj.get("S_TABLENAME");
            String s_TableName = (String) originalObj.get("S_OTABLENAME");

            // Passes no connection id, so deldata leaves the connection table untouched for these
            // items.
            setItemGdztFail(gdID, s_TableName, new_TableName, null);

        }

        setInfoGdztFail(gdID);
        return "delSuccess";
    }

    /**
     * @param gdID
     * @return
     * @throws ServiceException
     */
    private boolean checkItemsGdzt(String gdID) throws ServiceException {

        QueryFilter queryFilter = new QueryFilter();
        // True when no row of the batch has a status other than 1; a batch with no items at all
        // therefore also counts as complete.
        queryFilter.setWhereString("I_GDID = " + gdID + " AND I_GDZT !=1");
        IMetadataTable iTable = openTable("FS_HISTORY_ITEM");
        List<RowBase> rows = iTable.getEntityList(queryFilter);
        if (rows.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * @param gdID
     * @param new_TableName
     * @throws ServiceException
     */
    private void setItemGdztFail(String gdID, String s_TableName, String new_TableName,
                                 String s_urlID) throws ServiceException {
        // The item is found by batch id and backup table name; after the status is set to 2, all
        // registrations and the table for that backup name are removed.
        String whereString = "I_GDID = " + gdID + " AND S_TABLENAME = '" + new_TableName + "'";
        UpdateFilter updateFilter = new UpdateFilter();
        updateFilter.setWhereString(whereString);
        updateFilter.setSetFields("I_GDZT = 2");
        IMetadataTable iTable = openTable("FS_HISTORY_ITEM");
        iTable.update(updateFilter);
        deldata(gdID, s_TableName, new_TableName, s_urlID);
    }

    /**
     * 备份失败时删除备份数据
     *
     * @param gdID
     * @param new_TableName
     * @throws ServiceException
     */
    private void deldata(String gdID, String s_TableName, String new_TableName,
                         String s_urlID) throws ServiceException {
        // 删除服务表中服务记录
        if (s_urlID != null) {
            this.delFsDataService(s_urlID);
        }
        // 删除dm表中注册记录
        this.delFsDataDataReg(new_TableName);
        // 删除zt表中注册记录
        this.delFsDataTable(new_TableName);
        // 删除zt子表中注册记录
        this.delFsDataTableMetadata(new_TableName);
        // 删除备份表
        this.delTable(s_TableName, new_TableName);
    }

    /**
     * 删除备份表
     *
     * @param newTableName
     * @throws ServiceException
     */
    private void delTable(String s_TableName, String newTableName) throws ServiceException {
        String SQL;
        // The source table is opened only to reach its workspace; the lookup in user_tables
        // compares names exactly, so newTableName must match the stored table name's case to be
        // found.
        IMetadataTable iTable = openTable(s_TableName);
        // 查询删除表是否存在
        SQL = "select table_name from user_tables where table_name = '" + newTableName + "'";
        List list = iTable.getWorkspace().getDataTable(SQL, null);
        // DROP runs only when the lookup found the table, so a first run with no earlier backup
        // does not fail here.
        if (list.size() > 0) {
            // 如果表存在，删除表
            SQL = "DROP TABLE " + newTableName;
            iTable.getWorkspace().executeSql(SQL, null);
        }
    }

    /**
     * Deletes every table-registry row whose S_TABLEID equals the backup name; zero matches
     * deletes nothing.
     */
    private void delFsDataTable(String newTableName) throws ServiceException {
        QueryFilter queryFilter = new QueryFilter();
        queryFilter.setWhereString("S_TABLEID = '" + newTableName + "'");
        metadataTable.delete(queryFilter);
    }

    /**
     * Removes data-reg rows by S_TABLEID, which toFsDataDataReg sets to the backup name on each
     * copy.
     */
    private void delFsDataDataReg(String newTableName) throws ServiceException {
        QueryFilter queryFilter = new QueryFilter();
        String whereStr = "S_TABLEID = '" + newTableName + "'";
        queryFilter.setWhereString(whereStr);
        dataRegTable.delete(queryFilter);
    }

    /**
     * Removes the connection row created by toFsDataService for this item, matched by its
     * generated id.
     */
    private void delFsDataService(String s_urlID) throws ServiceException {
        QueryFilter queryFilter = new QueryFilter();
        queryFilter.setWhereString("S_URL_CONNECTIONID = '" + s_urlID + "'");
        connectionTable.delete(queryFilter);
    }

    /**
     * 删除zt子表中注册记录
     *
     * @param newTableName
     */
    private void delFsDataTableMetadata(String newTableName) throws ServiceException {
        QueryFilter queryFilter = new QueryFilter();
        queryFilter.setWhereString("S_TABLEID = '" + newTableName + "'");
        tableMetadataTable.delete(queryFilter);
    }

    /**
     * @param gdID
     * @param new_TableName
     * @throws ServiceException
     */
    private void setItemGdztSuccess(String gdID, String new_TableName) throws ServiceException {
        // Marks only the item whose backup name matches, leaving other items of the batch as they
        // are.
        String whereString = "I_GDID = " + gdID + " AND S_TABLENAME = '" + new_TableName + "'";
        UpdateFilter updateFilter = new UpdateFilter();
        updateFilter.setWhereString(whereString);
        updateFilter.setSetFields("I_GDZT = 1");
        IMetadataTable iTable = openTable("FS_HISTORY_ITEM");
        iTable.update(updateFilter);
    }

    /**
     * @param gdID
     * @throws ServiceException
     */
    private void setInfoGdztSuccess(String gdID) throws ServiceException {
        // Sets the batch-level row in FS_HISTORY_INFO to archived; called only after
        // checkItemsGdzt finds every item at 1.
        UpdateFilter updateFilter = new UpdateFilter();
        updateFilter.setWhereString("I_GDID = " + gdID);
        updateFilter.setSetFields("I_GDZT = 1");
        IMetadataTable iTable = openTable("FS_HISTORY_INFO");
        iTable.update(updateFilter);
    }

    /**
     * @param gdID
     * @throws ServiceException
     */
    private void setInfoGdztFail(String gdID) throws ServiceException {
        // Sets the batch row to 2; used both when any item is not archived and after a delete.
        UpdateFilter updateFilter = new UpdateFilter();
        updateFilter.setWhereString("I_GDID = " + gdID);
        updateFilter.setSetFields("I_GDZT = 2");
        IMetadataTable iTable = openTable("FS_HISTORY_INFO");
        iTable.update(updateFilter);
    }

    /**
     * 向fs_data_dataReg表中插入数据
     *
     * @param s_TableName
     * @param new_TableName
     * @param groupName
     * @param urlIDTemp
     * @throws ServiceException
     */
    private void toFsDataDataReg(String s_TableName, String new_TableName, String groupName,
                                 String urlIDTemp) throws ServiceException {

        // Takes the first data-reg row registered for the source name; if none exists, rows.get(0)
        // throws IndexOutOfBoundsException, which copyHistoryData catches and treats as a failed
        // item. Every field is copied except the three name fields, which get the backup name.
        // OBJECTID is then dropped so the copy does not carry the source's key.
        QueryFilter queryFilter = new QueryFilter();
        queryFilter.setWhereString("S_TABLENAME ='" + s_TableName + "'");
        List rows = dataRegTable.getEntityList(queryFilter);
        RowBase newRowBase = new RowBase();
        IRow entity = (IRow) rows.get(0);
        HashMap record = entity.getOriginalObjects();
        Set recordSet = record.keySet();
        for (Object fieldName : recordSet) {
            if (fieldName.equals("S_TABLENAME") || fieldName.equals("S_TABLEALIASNAME")
                    || fieldName.equals("S_TABLEID")) {
                newRowBase.getCurrentObjects().put(fieldName, new_TableName);
            } else {
                newRowBase.getCurrentObjects().put(fieldName, record.get(fieldName));
            }
        }
        if (urlIDTemp != null) {
            newRowBase.getCurrentObjects().put("S_SERVICEID", urlIDTemp);
        }
        newRowBase.getCurrentObjects().put("I_GROUPNAME", groupName);
        newRowBase.getCurrentObjects().remove("OBJECTID");

        dataRegTable.save(newRowBase);
    }

    /**
     * @param originalObj
     * @param urlID
     * @throws ServiceException
     */
    private void toFsDataService(HashMap originalObj, String urlID) throws ServiceException {
        // The key S_TABLEALIASENAME is read exactly as spelled; if the row has no such key the
        // service name is stored as null.
        String new_TableAliasName = (String) originalObj.get("S_TABLEALIASENAME");
        String new_TableName = (String) originalObj.get("S_TABLENAME");
        String new_Url = (String) originalObj.get("S_URL");
        int queryType = 1;

        // The first matching substring decides the type, default 1, and the match is
        // case-sensitive; e.g. a URL containing both "geoserver" and "arcgis" gets 1.
        if (new_Url.indexOf("arcgis") > -1) {
            queryType = 1;
        } else if (new_Url.indexOf("geoserver") > -1) {
            queryType = 3;
        } else if (new_Url.indexOf("mapzone") > -1) {
            queryType = 4;
        }
        RowBase newRowBase = new RowBase();
        newRowBase.getCurrentObjects().put("S_URL_CONNECTIONID", urlID);
        newRowBase.getCurrentObjects().put("S_SERVICENAME", new_TableAliasName);
        newRowBase.getCurrentObjects().put("I_QUERYTYPE", queryType);
        newRowBase.getCurrentObjects().put("S_SERVICEURL", new_Url);
        newRowBase.getCurrentObjects().remove("OBJECTID");

        connectionTable.save(newRowBase);
    }

    /**
     * @param s_TableName
     * @param new_TableName
     * @param tableGroup
     */
    private void toFsDataTable(String s_TableName, String new_TableName,
                               String tableGroup) throws ServiceException {

        // Copies the first table-registry row of the source, renaming S_TABLEID and
        // S_TABLEALIASNAME to the backup name and placing it in the item's group; a missing source
        // row throws IndexOutOfBoundsException.
        QueryFilter queryFilter = new QueryFilter();
        queryFilter.setWhereString("S_TABLEID ='" + s_TableName + "'");
        List rows = metadataTable.getEntityList(queryFilter);
        RowBase newRowBase = new RowBase();
        IRow entity = (IRow) rows.get(0);
        HashMap record = entity.getOriginalObjects();

        Set recordSet = record.keySet();
        for (Object fieldName : recordSet) {
            if (fieldName.equals("S_TABLEID") || fieldName.equals("S_TABLEALIASNAME")) {
                newRowBase.getCurrentObjects().put(fieldName, new_TableName);
            } else {
                newRowBase.getCurrentObjects().put(fieldName, record.get(fieldName));
            }
        }
        newRowBase.getCurrentObjects().put("S_TABLEGROUP", tableGroup);
        newRowBase.getCurrentObjects().remove("OBJECTID");

        metadataTable.save(newRowBase);

    }

    /**
     * Copies every metadata row of the source, one new row each, with only S_TABLEID changed; if
     * the source has no metadata rows nothing is saved and no error occurs.
     */
    private void toFsDataTableMetadata(String s_TableName,
                                       String new_TableName) throws ServiceException {
        QueryFilter queryFilter = new QueryFilter();
        queryFilter.setWhereString("S_TABLEID ='" + s_TableName + "'");
        List rows = tableMetadataTable.getEntityList(queryFilter);

        for (Object rows1 : rows) {
            RowBase newRowBase = new RowBase();
            IRow entity = (IRow) rows1;
            HashMap record = entity.getOriginalObjects();

            Set recordSet = record.keySet();
            for (Object fieldName : recordSet) {
                if (fieldName.equals("S_TABLEID")) {
                    newRowBase.getCurrentObjects().put(fieldName, new_TableName);
                } else {
                    newRowBase.getCurrentObjects().put(fieldName, record.get(fieldName));
                }
            }
            newRowBase.getCurrentObjects().remove("OBJECTID");

            tableMetadataTable.save(newRowBase);
        }
    }

    /**
     * For each relation where the source is parent, the child gets a time-suffixed name, e.g.
     * ROADS at 14:05:09 becomes ROADS_140509_BAK. Its relation row is re-pointed to both new
     * names, and its registry rows and physical table are copied in the same way as the parent.
     */
    private void toFsDataTableRelation(String s_TableName, String new_TableName,
                                       String groupName) throws ServiceException {
        QueryFilter queryFilter = new QueryFilter();
        queryFilter.setWhereString("S_PTABLEID ='" + s_TableName + "'");
        List rows = tableRelationTable.getEntityList(queryFilter);

        for (Object rows1 : rows) {
            RowBase newRowBase = new RowBase();
            IRow entity = (IRow) rows1;
            HashMap record = entity.getOriginalObjects();
            Set recordSet = record.keySet();
            String s_childTableName = (String) record.get("S_CTABLEID");
            String new_childTableName = s_childTableName + "_"
                    + DateUtil.getStringTime("HHmmss", new Date()) + "_BAK";
            for (Object fieldName : recordSet) {
                newRowBase.getCurrentObjects().put(fieldName, record.get(fieldName));
            }
            newRowBase.getCurrentObjects().put("S_PTABLEID", new_TableName);
            newRowBase.getCurrentObjects().put("S_CTABLEID", new_childTableName);
            newRowBase.getCurrentObjects().remove("OBJECTID");

            tableRelationTable.save(newRowBase);

            this.toFsDataTable(s_childTableName, new_childTableName, groupName);
            this.toFsDataTableMetadata(s_childTableName, new_childTableName);
            this.createPhysicsTable(s_childTableName, new_childTableName);
        }
    }

    private void createPhysicsTable(String s_TableName,
                                    String new_TableName) throws ServiceException {
        // CREATE TABLE AS SELECT copies columns and all current rows; it runs on the workspace of
        // the source table, so both names must be reachable there.
        String sqlString = "CREATE TABLE " + new_TableName + " AS SELECT * FROM " + s_TableName;
        IMetadataTable iTable = openTable(s_TableName);
        iTable.getWorkspace().executeSql(sqlString, null);
    }

    /**
     * Matches only the exact upper-case strings INT32, STRING and DATE; any other value, including
     * null, yields null.
     */
    private GlobalDataType getDataType(String dataType) {
        GlobalDataType globalDataType = null;
        if ("INT32".equals(dataType)) {
            globalDataType = GlobalDataType.Int32;
        } else if ("STRING".equals(dataType)) {
            globalDataType = GlobalDataType.String;
        } else if ("DATE".equals(dataType)) {
            globalDataType = GlobalDataType.Date;
        }
        return globalDataType;
    }

    public String checkHistoryData() throws ServiceException {
        // FS_HISTORY_INFO is opened only to reach a workspace. The message chosen depends on
        // whether the int returned by executeSql for the count query is above zero.
        String sqlString = "select count(*) from user_tables where table_name = 'FS_APP_PICTURE'";

        String tableName = "FS_HISTORY_INFO";

        IMetadataTable iTable = openTable(tableName);

        int i = iTable.getWorkspace().executeSql(sqlString, null);
        if (i > 0) {
            return "表存在";
        }
        return "表不存在";
    }
}
