/*
 * Access to the parameter map that LayerTable sends to a map service.
 */
package com.dradavo.data.gis.ogc;

import java.util.Map;

/**
 * 空间查询条件
 */
public interface IFeatureQueryFilter {

    Map<String, Object> getQueryParams();

    void setQueryParams(Map<String, Object> queryParams);
}
