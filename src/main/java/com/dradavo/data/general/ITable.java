/*
 * Read-side table contract that DbTable implements and LayerTable inherits; the select methods
 * return raw lists of rows or features, and pageSelect also takes paging state.
 */
package com.dradavo.data.general;

import com.dradavo.core.exception.ServiceException;

import java.util.List;

/**
 * 数据表：数据库表返回数据行，注册的地图服务图层返回 Feature。
 */
public interface ITable {

    String getTableName();

    Field[] getFields() throws ServiceException;

    List pageSelect(QueryFilter queryFilter, PageInfo pageInfo) throws ServiceException;

    List getDataTable(QueryFilter queryFilter) throws ServiceException;

    List getEntityList(QueryFilter queryFilter) throws ServiceException;
}
