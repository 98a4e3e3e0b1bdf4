/*
 * Opens metadata tables by name and runs raw SQL with parameters, returning either rows or an
 * integer result.
 */
package com.dradavo.data.metadata;

import com.dradavo.core.exception.ServiceException;

import java.util.List;

/**
 * 元数据工作空间
 */
public interface IMetadataWorkspace {

    IMetadataTable openTable(String tableName) throws ServiceException;

    /** 执行查询，返回数据行 */
    List getDataTable(String sql, Object params);

    /** 执行语句；查询语句返回首行首列的整数值，其他语句返回影响的行数 */
    int executeSql(String sql, Object params);
}
