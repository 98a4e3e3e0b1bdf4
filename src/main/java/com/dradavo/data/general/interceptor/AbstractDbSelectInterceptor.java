/*
 * No-op base for select interceptors, so subclasses override only the hooks they need and supply
 * getInterceptorName.
 */
package com.dradavo.data.general.interceptor;

import com.dradavo.data.general.IQueryFilter;
import com.dradavo.data.general.ITable;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.interceptor.DbSelectType;

public abstract class AbstractDbSelectInterceptor implements IDbSelectInterceptor {

    @Override
    public Object beforeDbSelectOption(ITable table, IQueryFilter queryFilter, DbSelectType selectType, PageInfo pageInfo) {
        // DbTable ignores this return value.
        return null;
    }

    @Override
    public void afterDbSelectOption(ITable table, IQueryFilter queryFilter, DbSelectType selectType, Object t, PageInfo pageInfo) {
    }
}
