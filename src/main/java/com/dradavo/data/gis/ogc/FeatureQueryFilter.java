/*
 * LayerTable reads and edits queryParams in place and sends its entries as request parameters;
 * when a FeatureQueryFilter is passed, its inherited whereString is not used, only the where entry
 * in queryParams.
 */
package com.dradavo.data.gis.ogc;

import com.dradavo.data.general.QueryFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * 地图服务查询条件：queryParams 为发给服务的参数（where、GIS_TYPE、queryType、geometry、StartFeature、
 * MAXFEATURE、OPERATION、TABLENAME 等）。
 */
public class FeatureQueryFilter extends QueryFilter implements IFeatureQueryFilter {
    private Map<String, Object> queryParams = new HashMap<String, Object>();
    private boolean isSetAfterAuth;
    private String captionFields;
    private String filter;

    @Override
    public Map<String, Object> getQueryParams() {
        return queryParams;
    }

    @Override
    public void setQueryParams(Map queryParams) {
        // Takes the map by reference, so LayerTable's edits (e.g. where set to "") show in the
        // caller's map.
        this.queryParams = queryParams;
    }

    public boolean getisSetAfterAuth() {
        return isSetAfterAuth;
    }

    public void setisSetAfterAuth(boolean isSetAfterAuth) {
        this.isSetAfterAuth = isSetAfterAuth;
    }

    public void setCaptionFields(String captionFields) {
        this.captionFields = captionFields;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
