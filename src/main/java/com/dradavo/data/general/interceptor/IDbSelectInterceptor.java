/*
 * Hooks that DbTable calls on every registered interceptor around a select: before with the table,
 * filter, select kind and paging state, after with the result list as well.
 */
package com.dradavo.data.general.interceptor;

import com.dradavo.data.general.IQueryFilter;
import com.dradavo.data.general.ITable;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.interceptor.DbSelectType;

/**
 * 数据查询前、后拦截
 */
public interface IDbSelectInterceptor {

    Object beforeDbSelectOption(ITable table, IQueryFilter queryFilter, DbSelectType selectType, PageInfo pageInfo);

    void afterDbSelectOption(ITable table, IQueryFilter queryFilter, DbSelectType selectType, Object t, PageInfo pageInfo);

    String getInterceptorName();
}
