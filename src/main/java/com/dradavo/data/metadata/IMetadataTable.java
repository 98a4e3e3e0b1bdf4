/*
 * Contract for one metadata table: filtered reads, deletes and updates, plus a save for a single
 * row. Each table also exposes the general ITable beneath it and the workspace that opened it, so
 * callers can reach paging or raw SQL from a table handle.
 */
package com.dradavo.data.metadata;

import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.IRow;
import com.dradavo.data.general.ITable;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.UpdateFilter;

import java.util.List;

/**
 * 元数据中的表
 */
public interface IMetadataTable {

    List getEntityList(QueryFilter queryFilter) throws ServiceException;

    int delete(QueryFilter queryFilter) throws ServiceException;

    /** 无原始值时插入，否则按主键更新；子表行以主表主键列关联后一并保存 */
    void save(IRow row) throws ServiceException;

    int update(UpdateFilter updateFilter) throws ServiceException;

    ITable getTable();

    IMetadataWorkspace getWorkspace();
}
