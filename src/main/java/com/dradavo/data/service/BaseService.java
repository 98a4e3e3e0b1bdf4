/*
 * Spring service registered as baseService that gives generic access to any table by name. It
 * opens tables through the injected metadata workspace, lists entities with a filter, and runs
 * paged selects.
 */
package com.dradavo.data.service;

import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.metadata.IMetadataTable;
import com.dradavo.data.metadata.IMetadataWorkspace;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 通用数据服务
 */
@Service("baseService")
public class BaseService {

    @Autowired
    IMetadataWorkspace metadataWorkspace;

    public IMetadataTable openTable(String tableName) throws ServiceException {
        return metadataWorkspace.openTable(tableName);
    }

    public List getEntityList(String tableName, QueryFilter queryFilter) throws ServiceException {
        return openTable(tableName).getEntityList(queryFilter);
    }

    /** [当前页的行, 记下总行数的 PageInfo] */
    public List<Object> pageSelect(String tableName, QueryFilter queryFilter, PageInfo pageInfo) throws ServiceException {
        List<Object> results = new ArrayList<Object>();
        // The same pageInfo instance is passed to the query and then placed at index 1. Callers
        // therefore read whatever the query recorded in it, next to the page rows at index 0.
        results.add(openTable(tableName).getTable().pageSelect(queryFilter, pageInfo));
        results.add(pageInfo);
        return results;
    }
}
