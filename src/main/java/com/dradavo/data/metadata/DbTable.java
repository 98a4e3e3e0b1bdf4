/*
 * Serves one database table through the workspace's JdbcTemplate, building SQL from the filter
 * objects. select runs the registered before-select interceptors, assembles and runs the query,
 * then the after-select interceptors on the result; the three read methods differ only in the
 * select kind they pass, and pageSelect then slices in memory. save writes a row's current values,
 * choosing UPDATE when the row has read values and INSERT otherwise, then rewrites its child rows
 * through their own tables. LayerTable overrides select but keeps the metadata and interceptor
 * parts.
 */
package com.dradavo.data.metadata;

import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.Field;
import com.dradavo.data.general.IQueryFilter;
import com.dradavo.data.general.IRow;
import com.dradavo.data.general.ITable;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.general.UpdateFilter;
import com.dradavo.data.general.interceptor.IDbSelectInterceptor;
import com.dradavo.data.interceptor.DbSelectType;
import com.dradavo.data.interceptor.InterceptorRegister;
import com.dradavo.data.metadata.systable.ISystemTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * 数据库中的表
 */
public class DbTable implements IMetadataTable, ITable {

    protected final MetadataWorkspace workspace;
    protected final String tableName;
    private final ISystemTable systemTable;

    public DbTable(MetadataWorkspace workspace, String tableName, ISystemTable systemTable) {
        this.workspace = workspace;
        // Upper-cased once; every SQL statement, metadata lookup and interceptor sees this form.
        this.tableName = tableName.toUpperCase();
        this.systemTable = systemTable;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public ITable getTable() {
        return this;
    }

    @Override
    public IMetadataWorkspace getWorkspace() {
        return workspace;
    }

    /** 字段取自 FS_DATA_TABLEMETADATA，未登记时取系统表定义或表的列 */
    @Override
    public Field[] getFields() throws ServiceException {
        List<Field> fields = new ArrayList<Field>();
        for (Map<String, Object> meta : workspace.jdbcTemplate.queryForList(
                "SELECT * FROM FS_DATA_TABLEMETADATA WHERE S_TABLEID = ? ORDER BY I_FIELDID", tableName)) {
            Field field = new Field();
            field.setFieldName((String) meta.get("S_FIELDNAME"));
            field.setFieldAliasName((String) meta.get("S_FIELDALIASNAME"));
            // Shown only when I_CANSHOW is the number 1; null or any other value hides the field.
            field.setCanShow(meta.get("I_CANSHOW") != null && ((Number) meta.get("I_CANSHOW")).intValue() == 1);
            field.setCodeList((String) meta.get("S_CODELIST"));
            fields.add(field);
        }
        // The fallbacks apply only when the metadata table has no rows for this table.
        if (fields.isEmpty() && systemTable != null) {
            fields.addAll(systemTable.getTableFields().values());
        } else if (fields.isEmpty()) {
            // Catalogue columns get alias equal to name, no code list, and are all shown.
            for (String column : columns()) {
                Field field = new Field();
                field.setFieldName(column);
                field.setFieldAliasName(column);
                field.setCanShow(true);
                fields.add(field);
            }
        }
        return fields.toArray(new Field[0]);
    }

    private List<String> columns() {
        // Used by getFields and by save, which keeps only keys that appear in this list.
        return workspace.jdbcTemplate.queryForList("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION", String.class, tableName);
    }

    /**
     * The system table's id field if there is one, else the first primary-key column the catalogue
     * returns, or null when the table has none.
     */
    private String keyField() {
        if (systemTable != null) {
            return systemTable.getIDFieldName();
        }
        List<String> keys = workspace.jdbcTemplate.queryForList("SELECT K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.CONSTRAINT_NAME = C.CONSTRAINT_NAME"
                + " WHERE C.TABLE_NAME = ? AND C.CONSTRAINT_TYPE = 'PRIMARY KEY'", String.class, tableName);
        return keys.isEmpty() ? null : keys.get(0);
    }

    protected void beforeSelect(IQueryFilter queryFilter, DbSelectType selectType, PageInfo pageInfo) {
        // Every registered interceptor runs in list order; return values are ignored and an
        // exception stops the select.
        for (IDbSelectInterceptor interceptor : InterceptorRegister.dbSelectInterceptor) {
            interceptor.beforeDbSelectOption(this, queryFilter, selectType, pageInfo);
        }
    }

    protected void afterSelect(IQueryFilter queryFilter, DbSelectType selectType, List rows, PageInfo pageInfo) {
        for (IDbSelectInterceptor interceptor : InterceptorRegister.dbSelectInterceptor) {
            // rows is the list the caller gets, so keys interceptors add to its rows reach the
            // caller.
            interceptor.afterDbSelectOption(this, queryFilter, selectType, rows, pageInfo);
        }
    }

    protected List select(QueryFilter queryFilter, DbSelectType selectType, PageInfo pageInfo) throws ServiceException {
        if (queryFilter == null) {
            queryFilter = new QueryFilter();
        }
        // Runs before the SQL is built so interceptors can still change the filter, e.g. set a
        // security filter.
        beforeSelect(queryFilter, selectType, pageInfo);
        String fields = queryFilter.getSelectFields();
        // E.g. fields "A,B", where "X = ?" and security filter "ORG = 1" give SELECT A,B FROM T
        // WHERE (X = ?) AND (ORG = 1).
        StringBuilder sql = new StringBuilder("SELECT ").append(fields == null || fields.trim().equals("") ? "*" : fields)
                .append(" FROM ").append(tableName)
                .append(where(queryFilter.getWhereString(), queryFilter.getSecurityFilter()));
        if (queryFilter.getOrderByString() != null && !queryFilter.getOrderByString().trim().equals("")) {
            sql.append(" ORDER BY ").append(queryFilter.getOrderByString());
        }
        // whereParams bind in order to the ? marks of the assembled SQL.
        List rows = workspace.getDataTable(sql.toString(), queryFilter.getWhereParams());
        afterSelect(queryFilter, selectType, rows, pageInfo);
        return rows;
    }

    /**
     * Joins the non-blank conditions, each parenthesised, with AND; when all are blank it returns
     * "" and no WHERE is emitted.
     */
    private static String where(String... conditions) {
        StringBuilder where = new StringBuilder();
        for (String condition : conditions) {
            if (condition != null && !condition.trim().equals("")) {
                where.append(where.length() == 0 ? " WHERE (" : " AND (").append(condition).append(")");
            }
        }
        return where.toString();
    }

    /** 当前页的行，pageInfo 记下总行数 */
    @Override
    public List pageSelect(QueryFilter queryFilter, PageInfo pageInfo) throws ServiceException {
        // The full result is loaded and every row passes the interceptors before slicing.
        List rows = select(queryFilter, DbSelectType.PageSelect, pageInfo);
        pageInfo.setRowCount(rows.size());
        // pageIndex must be at least 1. E.g. 25 rows, size 10: page 3 gives rows 20 to 24; page 5
        // clamps begin to 25 and returns an empty page.
        int begin = Math.min((pageInfo.getPageIndex() - 1) * pageInfo.getPageSize(), rows.size());
        int end = Math.min(begin + pageInfo.getPageSize(), rows.size());
        return new ArrayList(rows.subList(begin, end));
    }

    @Override
    public List getDataTable(QueryFilter queryFilter) throws ServiceException {
        return select(queryFilter, DbSelectType.DataTable, null);
    }

    @Override
    public List getEntityList(QueryFilter queryFilter) throws ServiceException {
        return select(queryFilter, DbSelectType.EntityList, null);
    }

    @Override
    public int delete(QueryFilter queryFilter) throws ServiceException {
        // A null or blank whereString deletes every row; whereParams are not bound.
        return workspace.jdbcTemplate.update("DELETE FROM " + tableName + where(queryFilter.getWhereString()));
    }

    @Override
    public int update(UpdateFilter updateFilter) throws ServiceException {
        return workspace.jdbcTemplate.update("UPDATE " + tableName + " SET " + updateFilter.getSetFields()
                + where(updateFilter.getWhereString()));
    }

    @Override
    public void save(IRow row) throws ServiceException {
        // Keys are upper-cased and kept only if they name a column, so extra keys such as caption
        // entries like ZT_DESC are dropped unless such a column exists.
        List<String> columns = columns();
        final Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Object entry : row.getCurrentObjects().entrySet()) {
            String column = String.valueOf(((Map.Entry) entry).getKey()).toUpperCase();
            if (columns.contains(column)) {
                values.put(column, ((Map.Entry) entry).getValue());
            }
        }
        String key = keyField();
        Object keyValue = values.get(key);
        // Read values mark an existing row, which is updated by key; an empty originalObjects
        // means a new row to insert.
        if (!row.getOriginalObjects().isEmpty()) {
            // The read key wins over a pending one, so a row whose key was changed in
            // currentObjects still updates the row it was read from.
            if (row.getOriginalObjects().get(key) != null) {
                keyValue = row.getOriginalObjects().get(key);
            }
            values.remove(key);
            // With nothing to set no UPDATE runs, but child rows are still rewritten.
            if (!values.isEmpty()) {
                StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
                for (String column : values.keySet()) {
                    sql.append(column).append(" = ?, ");
                }
                sql.setLength(sql.length() - 2);
                List<Object> args = new ArrayList<Object>(values.values());
                args.add(keyValue);
                workspace.jdbcTemplate.update(sql.append(" WHERE ").append(key).append(" = ?").toString(), args.toArray());
            }
        } else {
            keyValue = insert(values, key);
        }
        // Child rows are handled only when there is a key column to link them by.
        if (row instanceof RowBase && key != null) {
            HashMap<?, ?> childValues = ((RowBase) row).getChildValues();
            for (Map.Entry<?, ?> child : childValues.entrySet()) {
                IMetadataTable childTable = workspace.openTable(String.valueOf(child.getKey()));
                // For an existing parent, every child row holding its key is deleted first, so the
                // list replaces them; the child table must have a column named like the parent's
                // key.
                if (!row.getOriginalObjects().isEmpty()) {
                    workspace.jdbcTemplate.update("DELETE FROM " + childTable.getTable().getTableName()
                            + " WHERE " + key + " = ?", keyValue);
                }
                // Each child row gets the parent key in its current values before its own table
                // saves it.
                for (Object childRow : (List) child.getValue()) {
                    ((IRow) childRow).getCurrentObjects().put(key, keyValue);
                    childTable.save((IRow) childRow);
                }
            }
        }
    }

    private Object insert(final Map<String, Object> values, final String key) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableName).append(" (");
        StringBuilder marks = new StringBuilder();
        for (String column : values.keySet()) {
            sql.append(column).append(", ");
            marks.append("?, ");
        }
        // With no values, one row is inserted with the key at its default: INSERT INTO T (ID)
        // VALUES (DEFAULT).
        if (values.isEmpty()) {
            sql.append(key).append(") VALUES (DEFAULT)");
        } else {
            sql.setLength(sql.length() - 2);
            marks.setLength(marks.length() - 2);
            sql.append(") VALUES (").append(marks).append(")");
        }
        final String statement = sql.toString();
        // With no key column, or a key supplied by the caller, a plain insert suffices and that
        // key (or null) is returned.
        if (key == null || values.get(key) != null) {
            workspace.jdbcTemplate.update(statement, values.values().toArray());
            return key == null ? null : values.get(key);
        }
        // Otherwise the database generates the key; naming the key column in prepareStatement asks
        // the JDBC driver to return its value.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        workspace.jdbcTemplate.update((Connection con) -> {
            PreparedStatement ps = con.prepareStatement(statement, new String[]{key});
            int i = 1;
            for (Object value : values.values()) {
                ps.setObject(i++, value);
            }
            return ps;
        }, keyHolder);
        // The first value of the returned key map, or null when the driver returned no keys.
        return keyHolder.getKeys() == null ? null : keyHolder.getKeys().values().iterator().next();
    }
}
