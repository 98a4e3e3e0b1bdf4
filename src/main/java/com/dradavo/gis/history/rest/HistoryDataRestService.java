/*
 * Provides JAX-RS endpoints, each returning a JSON string, that list and save history projects,
 * save and query history records with their child items, and delete records. Each handler builds a
 * QueryFilter, opens a table through BaseService or uses an injected registration or metadata
 * table, and copies each row's original column values into model objects. fastjson then serializes
 * those objects under a key equal to the table name. Client-supplied query conditions go through
 * setWhere, which accepts only a small grammar over a fixed column list and passes every value as
 * a bound parameter.
 */
package com.dradavo.gis.history.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.IRow;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.metadata.IMetadataTable;
import com.dradavo.data.metadata.entity.DataDataRegTable;
import com.dradavo.data.metadata.entity.DataTableTable;
import com.dradavo.data.service.BaseService;
import com.dradavo.gis.history.model.FsDataDataReg;
import com.dradavo.gis.history.model.FsHistoryInfo;
import com.dradavo.gis.history.model.FsHistoryItem;
import com.dradavo.gis.history.model.FsHistoryProject;
import com.dradavo.gis.service.HistoryDataService;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Spring-managed controller mounted at the root path; it keeps no per-request state, only the
 * injected tables and services.
 */
@Controller
@Path("/")
public class HistoryDataRestService {

    /**
     * Registration table, queried by S_TABLENAME both when listing registrations and when saving a
     * project.
     */
    @Autowired
    DataDataRegTable dataRegTable;
    /**
     * Metadata table, used only to keep registrations whose table id also appears among rows with
     * I_TABLETYPE = 1.
     */
    @Autowired
    DataTableTable metadataTable;
    @Autowired(required = false)
    HistoryDataService historyDataService;
    @Autowired
    BaseService baseService;

    @GET
    @Path("/getFsHistoryProject")
    public String getFsDataDataReg() throws ServiceException {
        List<FsDataDataReg> dataDataRegs = new ArrayList<>();
        List<FsHistoryProject> historyProject = new ArrayList<>();
        QueryFilter queryFilter = new QueryFilter();
        queryFilter.setWhereString("S_TABLENAME NOT LIKE '%_B'");
        List rows = this.dataRegTable.getEntityList(queryFilter);


        // The extra I_TABLETYPE = 1 condition is what makes the join below a filter: a
        // registration is kept only if its S_TABLEID appears in this result.
        QueryFilter queryFilter2 = new QueryFilter();
        queryFilter2.setWhereString("S_TABLENAME NOT LIKE '%_B' AND I_TABLETYPE = 1");
        List tableRows = this.metadataTable.getEntityList(queryFilter2);

        // Nested-loop join on S_TABLEID, and the break keeps each registration at most once even
        // if metadata repeats an id. Example: with three registrations and metadata holding the
        // ids of the first and third, two entries are produced.
        for (Object row : rows) {
            IRow entity = (IRow) row;
            HashMap record = entity.getOriginalObjects();
            // toString throws NullPointerException if a registration row has no S_TABLEID value.
            String tableId = record.get("S_TABLEID").toString();

            for (Object row2 : tableRows) {
                IRow entity2 = (IRow) row2;
                HashMap record2 = entity2.getOriginalObjects();
                String tableId2 = record2.get("S_TABLEID").toString();
                if (tableId.equals(tableId2)) {
                    FsDataDataReg dataReg = new FsDataDataReg();
                    dataReg.setTableId((String) record.get("S_TABLEID"));
                    dataReg.setTableName((String) record.get("S_TABLENAME"));
                    dataReg.setTableAliasName((String) record.get("S_TABLEALIASNAME"));
                    dataReg.setI_GroupName((String) record.get("I_GROUPNAME"));
                    dataReg.setConnectionID((String) record.get("S_CONNECTIONID"));
                    dataReg.setServiceID((String) record.get("S_SERVICEID"));
                    dataDataRegs.add(dataReg);
                    break;
                }
            }

        }
        // An empty filter reads every row of FS_HISTORY_PROJECT.
        queryFilter = new QueryFilter();
        IMetadataTable iTable = baseService.openTable("FS_HISTORY_PROJECT");
        List<RowBase> projects = iTable.getEntityList(queryFilter);
        for (RowBase rowBase : projects) {
            FsHistoryProject item = new FsHistoryProject();
            HashMap originalObj = rowBase.getOriginalObjects();

            item.setTableId((String) originalObj.get("S_TABLEID"));
            item.setTableName((String) originalObj.get("S_TABLENAME"));
            item.setTableAliasName((String) originalObj.get("S_TABLEALIASNAME"));
            item.setI_GroupName((String) originalObj.get("I_GROUPNAME"));
            item.setConnectionID((String) originalObj.get("S_CONNECTIONID"));
            item.setServiceID((String) originalObj.get("S_SERVICEID"));

            historyProject.add(item);
        }

        // Parsing "{}" yields an empty JSONObject, and the two lists are serialized when
        // toJSONString runs.
        JSONObject model = JSON.parseObject("{}");
        model.put("FS_DATA_DATAREG", dataDataRegs);
        model.put("FS_HISTORY_PROJECT", historyProject);

        return model.toJSONString();
    }

    @POST
    @Path("/historyProject/save/{historyProject}")
    public String saveFsHistoryProject(@PathParam("historyProject") String historyProject) throws ServiceException {
        // An empty filter deletes every project row, so the request body is a full replacement of
        // the project, not an addition to it.
        QueryFilter queryFilter = new QueryFilter();
        IMetadataTable iTable = baseService.openTable("FS_HISTORY_PROJECT");
        iTable.delete(queryFilter);

        JSONObject result = JSON.parseObject(historyProject);
        // Expects a body of the form {"historyProject":[...]}, where each array element is used as
        // a table name in the lookup below.
        JSONArray jsonArray = (JSONArray) result.get("historyProject");
        for (Object tableId : jsonArray
        ) {
            // Only current values are set on this row. The update path in saveFsHistoryInfo also
            // sets original values.
            IRow projectRow = new RowBase();
            queryFilter = new QueryFilter();
            // 单引号转义，防止表名拼接进SQL时被注入
            queryFilter.setWhereString("S_TABLENAME ='" + String.valueOf(tableId).replace("'", "''") + "'");
            List rows = this.dataRegTable.getEntityList(queryFilter);
            // 未注册的表不能加入工程
            if (rows.isEmpty()) {
                continue;
            }
            // If several registrations share the name, only the first is used. Repeated names in
            // the request are not merged, so each one saves another row.
            IRow entity = (IRow) rows.get(0);
            HashMap record = entity.getOriginalObjects();

            projectRow.getCurrentObjects().put("S_TABLEID", (String) record.get("S_TABLEID"));
            projectRow.getCurrentObjects().put("S_TABLENAME", (String) record.get("S_TABLENAME"));
            projectRow.getCurrentObjects().put("S_TABLEALIASNAME", (String) record.get("S_TABLEALIASNAME"));
            projectRow.getCurrentObjects().put("I_GROUPNAME", (String) record.get("I_GROUPNAME"));
            projectRow.getCurrentObjects().put("S_CONNECTIONID", (String) record.get("S_CONNECTIONID"));
            projectRow.getCurrentObjects().put("S_SERVICEID", (String) record.get("S_SERVICEID"));
            iTable.save(projectRow);

        }

        // Reports only success; any failure reaches the caller as the thrown ServiceException.
        return "SUCCESS";
    }

    @POST
    @Path("/historyInfo/save/{historyInfo}/{isNew}")
    public String saveFsHistoryInfo(@PathParam("historyInfo") String historyInfo, @PathParam("isNew") String isNew) throws ServiceException {
        // Expects {"historyInfo":{"gdDate":{parent columns},"historyItem":{"name":child
        // table,"gdDate":[child rows]}}}. A missing key makes a later cast or call fail with an
        // exception.
        IMetadataTable iTable = baseService.openTable("FS_HISTORY_INFO");
        JSONObject result = JSON.parseObject(historyInfo);
        JSONObject primaryTable = (JSONObject) result.get("historyInfo");

        //父表中的表数据
        JSONObject primaryTableDate = (JSONObject) primaryTable.get("gdDate");
        //将父表中的表数据转换为HashMap
        HashMap<String, Object> primaryDateJson = ObjectToMap(primaryTableDate);
        RowBase projectRow = new RowBase();
        projectRow.setCurrentObjects(primaryDateJson);

        //isNew为“false”或“FALSE”时代表修改已有数据，需设置原始值
        if (isNew.equals("false") || isNew.equals("FALSE")) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("I_GDID", primaryDateJson.get("I_GDID"));
            map.put("S_GDNAME", "");
            map.put("D_GDSJ", "");
            projectRow.setOriginalObjects(map);
        }


        //子表对象，表名由请求中的name给出
        JSONObject foreignTable = (JSONObject) primaryTable.get("historyItem");
        //子表中数据项为数组格式
        JSONArray foreignTableDateArr = (JSONArray) foreignTable.get("gdDate");

        //childRowArr存储所有子表中的数据项
        ArrayList<RowBase> childRowArr = new ArrayList<>();

        // Each array element becomes one child row holding only current values. An empty array
        // gives an empty child list.
        for (int i = 0; i < foreignTableDateArr.size(); i++) {
            RowBase childRow = new RowBase();
            HashMap<String, Object> foreignDateJson = ObjectToMap(foreignTableDateArr.getJSONObject(i));
            childRow.setCurrentObjects(foreignDateJson);
            //将数据项通过迭代插入到数组中
            childRowArr.add(childRow);
        }

        //foreignTableDate的key为子表名，value为子表所有数据项
        HashMap<String, ArrayList<RowBase>> foreignTableDate = new HashMap<>();
        // Child rows are keyed by the table name sent in historyItem.name, then attached to the
        // parent so that the single save below receives both.
        foreignTableDate.put(foreignTable.getString("name"), childRowArr);
        //将子表添加到父表中
        projectRow.setChildValues(foreignTableDate);

        iTable.save(projectRow);

        return "SUCCESS";
    }


    /**
     * JSONObject转HashMap
     */
    public HashMap<String, Object> ObjectToMap(JSONObject jsonObject) {
        // Copies the top-level keys only, so nested JSONObject or JSONArray values go into the map
        // as the same objects. A null argument throws NullPointerException.
        HashMap<String, Object> jsonMap = new HashMap<>();

        //keySet方法可以将JSONObject中key值转换Set格式
        Set<String> keys = jsonObject.keySet();

        //foreach循环遍历Set并赋值给HashMap
        for (String key : keys
        ) {
            jsonMap.put(key, jsonObject.get(key));
        }


        return jsonMap;
    }


    @GET
    @Path("/historyInfo/delete/{gdId}")
    public String deleteFsHistoryInfo(@PathParam("gdId") String gdId) throws ServiceException {
        QueryFilter queryFilter = new QueryFilter();
        // Long.parseLong rejects anything but an optionally signed integer, so the SQL text only
        // ever gets a number; for example " 42 " becomes I_GDID=42.
        queryFilter.setWhereString("I_GDID=" + Long.parseLong(gdId.trim()));
        IMetadataTable iTable = baseService.openTable("FS_HISTORY_INFO");
        iTable.delete(queryFilter);

        return "SUCCESS";
    }

    /** 字段 比较符 值，以 AND 或 OR 相连 */
    private static final Pattern CONDITION = Pattern.compile(
            "\\s*(\\w+)\\s*(=|<>|!=|>=|<=|>|<|(?i:like))\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?)\\s*((?i:and|or)\\s|$)");

    /**
     * 把请求中的条件设为查询条件：字段只能是给出的列，值作为参数传入
     */
    private static void setWhere(QueryFilter queryFilter, String whereString, String... columns) throws ServiceException {
        // Each condition is a column, an operator (=, <>, !=, >=, <=, >, < or LIKE in any case)
        // and either a quoted literal using '' for a quote or a decimal number. It must be
        // followed by AND/OR plus whitespace, or by the end of input. Example: "S_GDNAME like
        // 'a''b' and I_GDID>=5" yields "S_GDNAME like ? and I_GDID >= ? " with params ["a'b", 5].
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        Matcher matcher = CONDITION.matcher(whereString);
        // lookingAt anchors each match at the current position, so no text can be skipped, and
        // unmatched leftovers throw. Every match consumes at least a column name, so the position
        // always advances and the loop ends.
        for (int at = 0; at < whereString.length(); at = matcher.end()) {
            matcher.region(at, whereString.length());
            // The column is upper-cased before the check, so lowercase names are accepted, but the
            // allowed list must be given in upper case.
            if (!matcher.lookingAt() || !Arrays.asList(columns).contains(matcher.group(1).toUpperCase())) {
                throw new ServiceException("查询条件不合法: " + whereString);
            }
            String value = matcher.group(3);
            where.append(matcher.group(1).toUpperCase()).append(' ').append(matcher.group(2)).append(" ? ").append(matcher.group(4));
            // Quoted values lose their outer quotes and have '' turned back into '. Numbers become
            // BigDecimal, for example "-3.5".
            params.add(value.startsWith("'") ? value.substring(1, value.length() - 1).replace("''", "'") : new BigDecimal(value));
        }
        // The operator and the AND/OR joiner keep the case the client typed, and only the column
        // and the placeholders are normalized.
        queryFilter.setWhereString(where.toString());
        queryFilter.setWhereParams(params.toArray());
    }

    @GET
    @Path("/getFsHistoryInfo/{whereString}")
    public String getFsHistoryInfo(@PathParam("whereString") String whereString) throws ServiceException, ParseException {
        List<FsHistoryInfo> historyInfoList = new ArrayList<>();
        QueryFilter queryFilter = new QueryFilter();
        if (whereString != null && !whereString.equals("")) {
            // Maps client field names to column names before validation. Any column left outside
            // the three listed ones makes setWhere throw.
            whereString = whereString.replaceAll("gdName", "S_GDNAME");
            whereString = whereString.replaceAll("gdSJ", "D_GDSJ");
            whereString = whereString.replaceAll("gdID", "I_GDID");

            setWhere(queryFilter, whereString, "S_GDNAME", "D_GDSJ", "I_GDID");
        }
        IMetadataTable iTable = baseService.openTable("FS_HISTORY_INFO");
        List<RowBase> historyInfos = iTable.getEntityList(queryFilter);

        //日期值按字符串解析
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        for (RowBase rowBase : historyInfos) {
            FsHistoryInfo item = new FsHistoryInfo();
            HashMap originalObj = rowBase.getOriginalObjects();
            item.setGdName((String) originalObj.get("S_GDNAME"));
            // Concatenating "" turns a null into "null", which makes parse throw ParseException.
            // Text that begins with year-month-day parses because parse reads only that prefix.
            item.setGdSJ(df.parse(originalObj.get("D_GDSJ") + ""));
            // The value is read through its string form, so an integral number parses, while
            // fractional text or null throws NumberFormatException.
            item.setGdID(Long.parseLong(originalObj.get("I_GDID") + ""));
            historyInfoList.add(item);
        }

        HashMap model = new HashMap<>();
        // Serializing and reparsing produces a JSONArray, so the model holds plain JSON values
        // rather than FsHistoryInfo objects.
        JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(historyInfoList));
        model.put("FS_HISTORY_INFO", jsonArray);
        return JSON.toJSONString(model);
    }

    @GET
    @Path("/getProjectByWhereString/{whereString}")
    public String getProjectByWhereString(@PathParam("whereString") String whereString) throws ServiceException, ParseException {

        QueryFilter queryFilter = new QueryFilter();
        if (whereString != null && !whereString.equals("")) {
            // Maps the client's property names to the six project columns that setWhere accepts.
            whereString = whereString.replaceAll("tableId", "S_TABLEID");
            whereString = whereString.replaceAll("tableName", "S_TABLENAME");
            whereString = whereString.replaceAll("tableAliasName", "S_TABLEALIASNAME");
            whereString = whereString.replaceAll("I_GroupName", "I_GROUPNAME");
            whereString = whereString.replaceAll("connectionID", "S_CONNECTIONID");
            whereString = whereString.replaceAll("ServiceID", "S_SERVICEID");
            setWhere(queryFilter, whereString, "S_TABLEID", "S_TABLENAME", "S_TABLEALIASNAME", "I_GROUPNAME", "S_CONNECTIONID", "S_SERVICEID");

        }
        // With no conditions the filter stays empty and every project row is returned.
        IMetadataTable iTable = baseService.openTable("FS_HISTORY_PROJECT");
        List<RowBase> projects = iTable.getEntityList(queryFilter);
        List<FsHistoryProject> historyProject = new ArrayList<>();
        for (RowBase rowBase : projects) {
            FsHistoryProject item = new FsHistoryProject();
            HashMap originalObj = rowBase.getOriginalObjects();

            item.setTableId((String) originalObj.get("S_TABLEID"));
            item.setTableName((String) originalObj.get("S_TABLENAME"));
            item.setTableAliasName((String) originalObj.get("S_TABLEALIASNAME"));
            item.setI_GroupName((String) originalObj.get("I_GROUPNAME"));
            item.setConnectionID((String) originalObj.get("S_CONNECTIONID"));
            item.setServiceID((String) originalObj.get("S_SERVICEID"));

            historyProject.add(item);
        }

        HashMap model = new HashMap<>();
        JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(historyProject));
        model.put("FS_HISTORY_PROJECT", jsonArray);
        return JSON.toJSONString(model);
    }

    @GET
    @Path("/getFsHistoryItem/{gdId}")
    public String getFsHistoryItem(@PathParam("gdId") String gdId) throws ServiceException {
        List<FsHistoryItem> historyItemList = new ArrayList<>();
        QueryFilter queryFilter = new QueryFilter();
        // Same integer guard as in deleteFsHistoryInfo: a non-numeric gdId throws before any query
        // runs.
        queryFilter.setWhereString(" I_GDID =" + Long.parseLong(gdId.trim()));

        IMetadataTable iTable = baseService.openTable("FS_HISTORY_ITEM");
        List<RowBase> historyInfos = iTable.getEntityList(queryFilter);
        for (RowBase rowBase : historyInfos) {
            FsHistoryItem item = new FsHistoryItem();
            HashMap originalObj = rowBase.getOriginalObjects();

            // I_ID and I_GDID go through their string form, so a null column becomes "null" and
            // throws NumberFormatException.
            item.setI_ID(Long.parseLong(originalObj.get("I_ID") + ""));
            item.setGdID(Long.parseLong(originalObj.get("I_GDID") + ""));
            item.setUrl((String) originalObj.get("S_URL"));
            item.setUrlGroup((String) originalObj.get("S_URL_GROUP"));
            item.setTableName((String) originalObj.get("S_TABLENAME"));
            item.setTableAliasName((String) originalObj.get("S_TABLEALIASENAME"));
            item.setTableId((String) originalObj.get("S_TABLEID"));
            item.setoTableName((String) originalObj.get("S_OTABLENAME"));
            item.setoTableAliasName((String) originalObj.get("S_OTABLEALIASENAME"));
            item.setoTableId((String) originalObj.get("S_OTABLEID"));
            item.setFwlx((String) originalObj.get("S_FWLX"));
            item.setFwfl((String) originalObj.get("S_FWFL"));
            item.setIdentifyId((String) originalObj.get("S_IDENTIFYID"));
            item.setQueryId((String) originalObj.get("S_QUERYID"));

            historyItemList.add(item);
        }
        // Serialized under FS_HISTORY_ITEM, with an empty list when the record has no items.
        JSONObject model = JSON.parseObject("{}");
        model.put("FS_HISTORY_ITEM", historyItemList);
        return JSON.toJSONString(model);
    }


}
