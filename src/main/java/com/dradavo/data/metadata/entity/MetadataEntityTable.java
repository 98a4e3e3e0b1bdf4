/*
 * Base for Spring beans that each stand for one named metadata table; subclasses only pass the
 * name. Every operation reopens the table through the injected workspace and delegates to it, so
 * no table handle is kept between calls. The workspace arrives by field injection, so an instance
 * created outside the container has it null and every call fails.
 */
package com.dradavo.data.metadata.entity;

import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.IRow;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.metadata.IMetadataWorkspace;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 元数据表的访问 bean
 */
public abstract class MetadataEntityTable {

    @Autowired
    IMetadataWorkspace metadataWorkspace;

    private final String tableName;

    protected MetadataEntityTable(String tableName) {
        this.tableName = tableName;
    }

    public List getEntityList(QueryFilter queryFilter) throws ServiceException {
        return metadataWorkspace.openTable(tableName).getEntityList(queryFilter);
    }

    public int delete(QueryFilter queryFilter) throws ServiceException {
        return metadataWorkspace.openTable(tableName).delete(queryFilter);
    }

    public void save(IRow row) throws ServiceException {
        metadataWorkspace.openTable(tableName).save(row);
    }
}
